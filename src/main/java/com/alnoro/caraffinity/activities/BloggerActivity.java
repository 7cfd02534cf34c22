/*
 * Shows a blogger's profile: name, claim, city, profession, photo, ranking, article rows and the
 * first car in each garage list. With no BLOGGER_ID extra the viewer is treated as the current
 * user: GetBloggerTask fetches the own profile and uses its id; otherwise it fetches the blogger
 * with the given id. The task runs from onCreate and again from every onResume, and on success
 * calls updateUi, while failures close the activity. setUpActionBarAndDrawer must run before the
 * task starts, because it sets isCurrentUser, which the background thread reads.
 */
package com.alnoro.caraffinity.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.entities.BlogArticle;
import com.alnoro.caraffinity.entities.Blogger;
import com.alnoro.caraffinity.entities.User;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.Utils;
import com.squareup.picasso.Picasso;

public class BloggerActivity extends BaseActivity {

    /**
     * intent extra
     **/
    public static final String CURRENT_USER = "currentUser";
    /**
     * Read as an int extra with default -1, so an absent extra, or an explicit -1, means the
     * current user's own profile.
     */
    public static final String BLOGGER_ID = "bloggerId";

    public static final String TAG = "BloggerActivity";

    private Blogger mBlogger;
    private User mUser;
    /**
     * Written on the UI thread in setUpActionBarAndDrawer and read by GetBloggerTask in the
     * background to choose which profile to load.
     */
    private boolean isCurrentUser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_user_profile);

        setUpActionBarAndDrawer();

        // Android calls onResume right after onCreate, so a fresh launch starts this task and a
        // second one from onResume.
        new GetBloggerTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads every time the screen comes back to the front, for example after
        // EditProfileActivity, so edits made there are shown.
        new GetBloggerTask().execute();
    }

    @Override
    protected void setUpActionBarAndDrawer() {

        // Same -1 test as getScreenName; only in this case is the settings icon shown and wired to
        // EditProfileActivity.
        isCurrentUser = getIntent().getIntExtra(BLOGGER_ID, -1) == -1;

        mDrawerLayout = Utils
                .setUpDrawer(this);

        Utils.setUpActionBar(
                this,
                mDrawerLayout,
                getResources().getString(R.string.app_name));

        if (isCurrentUser) {
            TextView rightActionText = (TextView) findViewById(R.id.action_bar_right_text);
            rightActionText.setVisibility(View.VISIBLE);
            // The text is emptied so only the left compound drawable, the settings icon, is
            // visible.
            rightActionText.setText("");
            rightActionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setting, 0, 0, 0);
            rightActionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent editProfile = new Intent();
                    editProfile.setClass(BloggerActivity.this, EditProfileActivity.class);
                    startActivity(editProfile);
                }
            });
        } else
            findViewById(R.id.action_bar_right_text).setVisibility(View.INVISIBLE);
    }

    /**
     * Needs a loaded mBlogger whose article list and garage lists are non-null; the surname is
     * appended with a leading space only when present, so "Anna" plus null gives "Anna".
     */
    private void updateUi() {
        ((TextView) findViewById(R.id.profile_tv_name)).setText(
                mBlogger.getName()
                        + (mBlogger.getSurname() != null ? " " + mBlogger.getSurname() : ""));

        ((TextView) findViewById(R.id.profile_tv_claim)).setText(
                mBlogger.getClaim() == null ? "" : mBlogger.getClaim());

        ((TextView) findViewById(R.id.profile_tv_location)).setText(
                mBlogger.getCity() == null ? "" : mBlogger.getCity());

        ((TextView) findViewById(R.id.profile_tv_profession)).setText(
                mBlogger.getProfession() == null ? "" : mBlogger.getProfession());

        // Picasso loads the photo asynchronously, so the image can appear after the rest of the
        // profile.
        Picasso.with(this).load(mBlogger.getPhotoArticle()).into(((ImageView) findViewById(R.id.profile_iv_photo)));

        ((TextView) findViewById(R.id.profile_tv_articles_number)).setText(
                String.valueOf(mBlogger.getArticleList().size()));

        // With a ranking of 5 the label shows "#5"; with null the view keeps its layout text.
        if (mBlogger.getRanking() != null) {
            ((TextView) findViewById(R.id.profile_tv_ranking)).setText(
                    "#" + mBlogger.getRanking());
        }

        if (mBlogger.getArticleList().size() != 0) {
            LinearLayout userReviewsContainer = (LinearLayout) findViewById(R.id.profile_l_user_articles);
            // updateUi runs after every reload, so old rows are removed first; without this each
            // resume would append a duplicate set of articles.
            userReviewsContainer.removeAllViews();
            RelativeLayout articleRow;


            for (BlogArticle article : mBlogger.getArticleList()) {
                articleRow = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_row_article, null);
                Utils.fillArticleRow(this, article, articleRow);
                setUpArticleListener(article, articleRow);

                userReviewsContainer.addView(articleRow);
            }

        } else {
            findViewById(R.id.placeholder_no_articoli).setVisibility(View.VISIBLE);
        }

        // Only the first car of each list is shown, and only when its name is non-null; otherwise
        // the view keeps its previous text.
        if (mBlogger.getGarage().getDreamCars().size() != 0 && mBlogger.getGarage().getDreamCars().get(0).getCarName() != null) {
            ((TextView) findViewById(R.id.profile_tv_dreams)).setText(
                    mBlogger.getGarage().getDreamCars().get(0).getCarName());
        }

        if (mBlogger.getGarage().getMyCars().size() != 0 && mBlogger.getGarage().getMyCars().get(0).getCarName() != null) {
            ((TextView) findViewById(R.id.profile_tv_drives)).setText(
                    mBlogger.getGarage().getMyCars().get(0).getCarName());
        }

        if (mBlogger.getGarage().getNextCars().size() != 0 && mBlogger.getGarage().getNextCars().get(0).getCarName() != null) {
            ((TextView) findViewById(R.id.profile_tv_searches_car)).setText(
                    mBlogger.getGarage().getNextCars().get(0).getCarName());
        }

        // mUser is filled only in the current-user branch, so this title appears only on one's own
        // profile.
        if (mUser != null)
            Utils.setActionBarTitle(this, "Profilo Personale");

    }

    /**
     * Passes the whole article as an intent extra, so ArticleActivity opens without a further
     * fetch by id.
     */
    private void setUpArticleListener(final BlogArticle review, RelativeLayout reviewRow) {
        reviewRow.setClickable(true);
        reviewRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BloggerActivity.this, ArticleActivity.class);
                intent.putExtra("article", review);
                startActivity(intent);
            }
        });
    }

    private class GetBloggerTask extends AsyncTask<Integer, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        private static final int INTERRUPTED = -3;
        private static final int UPDATE_CAR_INFO = 0;

        String mErrorMessage;
        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(BloggerActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) interrupts the background thread, and the activity closes even
                    // when a profile from an earlier load is already on screen.
                    cancel(true);
                    finish();
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            try {
                Integer bloggerId;
                if (isCurrentUser) {
                    mUser = mNetHelper.getProfile();
                    bloggerId = mUser.getId();
                } else {
                    bloggerId = getIntent().getIntExtra(BLOGGER_ID, -1);
                    // The throw is caught below and returns FAIL, which shows a generic error and
                    // closes the activity.
                    if (bloggerId == -1) {
                        Log.e(TAG, "Molto strano. Prima blogger ID c'era.");
                        throw new Exception();
                    }
                }

                // Checked between the two network calls so a cancelled task skips the blogger
                // fetch.
                if (isCancelled())// (condizione d'uscita)
                    return INTERRUPTED;

                mBlogger = mNetHelper.getBlogger(bloggerId);

            } catch (Exception e) {
                // Only NoInternetException gets its own message; any other exception, including a
                // null profile, ends as FAIL.
                if (e instanceof CarAffinityNetHelper.NoInternetException)
                    return NO_INTERNET;
                else
                    return FAIL;
            }

            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            // A cancelled task does not reach onPostExecute, so only SUCCESS, FAIL and NO_INTERNET
            // arrive here.
            if (result == SUCCESS) {
                updateUi();
            } else if (result == FAIL) {
                Utils.showToast(BloggerActivity.this, Utils.Errors.GENERIC_ERROR);
                finish();
            } else if (result == NO_INTERNET) {
                Utils.showToast(BloggerActivity.this, "Connettivit\u00e0 internet assente.");
                finish();
            }
        }
    }

    @Override
    String getScreenName() {
        // Uses the same -1 test as isCurrentUser to pick the analytics screen name.
        return (getIntent().getIntExtra(BLOGGER_ID, -1) == -1 ? "profile_sheet" : "blogger_sheet");
    }
}
