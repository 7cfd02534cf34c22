/*
 * Shows one blog article: a header filled at once from an article passed in the intent, then the
 * full article fetched by id in a background task, a photo pager that advances every five seconds,
 * a font-size cycle button, a rating dialog and a share action. onCreate runs setUpViews before
 * choosing the id to load, so a passed article's id wins over one parsed from an ACTION_VIEW link.
 * ArticleTask replaces mArticle and then calls updateUi, which fills every field, appends photos
 * and starts the swipe timer. EvaluateTask sends a vote and redraws the stars, and onDestroy
 * cancels the load and the timer.
 */
package com.alnoro.caraffinity.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.adapters.ImagePagerAdapter;
import com.alnoro.caraffinity.entities.BlogArticle;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.ImageSource;
import com.alnoro.caraffinity.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ArticleActivity extends BaseActivity {
    /**
     * ARTICLE is the extras key for a parcelable BlogArticle, read in setUpViews.
     */
    public static final String ARTICLE_ID = "articleId";
    public static final String ARTICLE = "article";
    private GoogleApiClient client;

    /**
     * Null until a passed article is read in setUpViews or ArticleTask finishes; the share and
     * rating handlers check it before use.
     */
    private BlogArticle mArticle;
    /**
     * Pager sources in display order: the passed article's cover photo at index 0 when there is
     * one, then the loaded photo URLs that updateUi appends.
     */
    private List<ImageSource> mArticlePhotos = new ArrayList<>();
    private ViewPager mPager;
    private ImagePagerAdapter mImageAdapter;
    /**
     * Created while the activity is constructed on the main thread, so its posts run there; the
     * timer thread uses it to change pages.
     */
    Handler mHandler = new Handler();
    /**
     * Replaced on every restart rather than reused, because a cancelled Timer refuses new tasks.
     */
    Timer swipeTimer = new Timer();
    /**
     * Kept so onDestroy can cancel a load still running.
     */
    AsyncTask<Integer, Integer, Integer> mArticleTask;

    /**
     * Current text sizes in sp; the font button raises all three by 2 and later resets them to
     * these starting values.
     */
    int sizeTitle = 26;
    int sizeSubTitle = 22;
    int sizeArticle = 18;
    /**
     * The user's own vote, set from the loaded article or from the dialog, and used to prefill the
     * dialog.
     */
    float myEvaluation = 0;

    /**
     * Order matters: setUpViews may set mArticle from the extras, and setUpImageAdapter must
     * follow it so the adapter is built on the list that already holds the cover photo. Without a
     * passed article or a VIEW link no id is found and nothing is loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_article);

        setUpActionBarAndDrawer();
        setUpViews();
        setUpImageAdapter();

        final Integer articleId;
        // Only ACTION_VIEW intents carry an id, parsed from the data URL by
        // Utils.getElementIdFromUrl.
        if (getIntent().getAction() != null) {
            if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                articleId = Utils.getElementIdFromUrl(getIntent().getDataString());
            } else {
                articleId = null;
            }
        } else {
            articleId = null;
        }

        final Integer articleIdToLoad = mArticle != null ? mArticle.getId() : articleId;

        if (articleIdToLoad != null) {

            // Signed-in users call the API with the token stored under "token" in carAffPrefs;
            // everyone else uses the fixed guest token string.
            if (isAuthenticated(this)) {
                SharedPreferences prefs = getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
                String token = prefs.getString("token", null);
                mNetHelper.setCurrentToken(token);
            } else {
                mNetHelper.setCurrentToken("YOUR_GUEST_TOKEN");
            }

            mArticleTask = new ArticleTask().execute(articleIdToLoad);
        }

    }


    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);

        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
        }
    }

    /**
     * Adds a share icon in the action bar's first right slot; setUpViews wires its click handler.
     */
    @Override
    protected void setUpActionBarAndDrawer(){
        super.setUpActionBarAndDrawer();
        Utils.setUpActionBar(this, mDrawerLayout, getResources().getString(R.string.blog));

        // setto visible il secondo tasto
        findViewById(R.id.action_bar_iv_first_right_action).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.action_bar_iv_first_right_action)).setImageResource(R.drawable.share_car);
    }

    /**
     * Binds views and click handlers. With an article in the extras, the header fields are filled
     * right away, before the network load; the body text waits for updateUi.
     */
    private void setUpViews() {
        mPager = (ViewPager) findViewById(R.id.article_vp_photos);

        if (getIntent().getExtras() != null) {

            if (getIntent().getExtras().getParcelable(ARTICLE) != null) {
                mArticle = getIntent().getExtras().getParcelable(ARTICLE);
                Utils.setActionBarTitle(this, mArticle.getTitle());

                updateTitle();
                updateSubtitle();
                updateAuthor();
                updateCategory();
                updateViewCount();
                updateDate();
                updateRating();

                // The cover photo goes first so the pager has an image before the load finishes.
                mArticlePhotos.add(new ImageSource(Utils.getArticlePhotoForCurrentScreen(this, mArticle), 0));
            }
        }

        findViewById(R.id.article_tv_font).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click adds 2 until the title exceeds 36. Starting from 26/22/18, the sixth
                // click reaches 38/34/30 and the seventh returns to 26/22/18.
                if (sizeTitle > 36) {
                    sizeTitle = 26;
                    sizeSubTitle = 22;
                    sizeArticle = 18;
                } else {
                    sizeTitle = sizeTitle + 2;
                    sizeSubTitle = sizeSubTitle + 2;
                    sizeArticle = sizeArticle + 2;
                }

                ((TextView) findViewById(R.id.article_tv_title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeTitle);
                ((TextView) findViewById(R.id.article_tv_subtitle)).setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSubTitle);
                ((TextView) findViewById(R.id.article_tv_article)).setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeArticle);
            }
        });

        // Tints the third layer of the rating bar's progress drawable light orange.
        LayerDrawable stars = (LayerDrawable) ((RatingBar) findViewById(R.id.article_rating)).getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.light_orange), PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.article_rating_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to login instead of voting; the vote waits until the article has
                // loaded.
                if (!isAuthenticated(ArticleActivity.this)) {
                    Intent intent = new Intent(ArticleActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else if (mArticle != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ArticleActivity.this);
                    LayoutInflater inflater = getLayoutInflater();

                    builder.setTitle(getString(R.string.vota));
                    View viewDialog = inflater.inflate(R.layout.rating_dialog, null);

                    final RatingBar rateView = (RatingBar) viewDialog.findViewById(R.id.article_rating);
                    // The dialog is prefilled with the user's own vote only when the article has
                    // an average.
                    if (mArticle.getEvaluationAverage() != null) {
                        rateView.setRating(myEvaluation);
                    }
                    builder.setView(viewDialog);

                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The vote is kept here and stored on mArticle only after EvaluateTask
                            // succeeds. The int cast drops any fraction, so 3.5 stars is sent as
                            // 3.
                            myEvaluation = rateView.getRating();
                            new EvaluateTask().execute((int) rateView.getRating());
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });


        findViewById(R.id.action_bar_iv_first_right_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares plain text, with the title as subject and the article URL as body, once
                // the article has loaded.
                if (mArticle == null)
                    return;
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, mArticle.getTitle());
                i.putExtra(Intent.EXTRA_TEXT, mArticle.getUrl());
                startActivity(Intent.createChooser(i, getString(R.string.condividi_articolo)));
            }
        });
    }

    /**
     * Must run after setUpViews, which sets mPager and may put the cover photo into
     * mArticlePhotos.
     */
    private void setUpImageAdapter() {
        mImageAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mArticlePhotos);
        mPager.setAdapter(mImageAdapter);
    }

    /**
     * Runs on the main thread after a successful load. It fills every field including the body,
     * appends the loaded photo URLs after any cover photo, notifies the adapter and then starts
     * the automatic swiping.
     */
    private void updateUi() {
        updateTitle();
        updateSubtitle();
        updateArticle();
        updateViewCount();
        updateAuthor();
        updateCategory();
        updateDate();
        updateRating();

        mArticlePhotos.addAll(ImageSource.getImageSourceList(mArticle.getPhotoUrls(), 0));

        mImageAdapter.notifyDataSetChanged();
        final GestureDetectorCompat tapGestureDetector = new GestureDetectorCompat(this, new TapGestureListener());
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector only reacts to a confirmed single tap; returning false lets the
                // pager still handle swipes.
                tapGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // The first swipe comes after 5 s and then every 5 s. Selecting any page, by hand or by
        // the timer, restarts that wait.
        restartViewPagerTimer(5000);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                restartViewPagerTimer(5000);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void updateTitle() {
        ((TextView) findViewById(R.id.article_tv_title)).setText(mArticle.getTitle());
    }

    private void updateSubtitle() {
        ((TextView) findViewById(R.id.article_tv_subtitle)).setText(mArticle.getExcerpt());
    }

    private void updateViewCount() {
        ((TextView) findViewById(R.id.article_tv_view_count)).setText("Visite: " + mArticle.getViewCount().toString());
    }

    private void updateAuthor() {
        ((TextView) findViewById(R.id.article_tv_author)).setText(mArticle.getBloggerName());
    }

    private void updateArticle() {
        ((TextView) findViewById(R.id.article_tv_article)).setText(mArticle.getBodyPlain());
    }

    private void updateCategory() {
        ((TextView) findViewById(R.id.article_tv_category)).setText(mArticle.getCategory());
    }

    /**
     * Prefers the approval date and falls back to the creation date; when both are null the text
     * stays as laid out.
     */
    private void updateDate() {
        if (mArticle.getApprovationDateUTC() != null) {
            ((TextView) findViewById(R.id.article_tv_date)).setText(mArticle.getApprovationDateUTCString());
        } else if (mArticle.getCreationDateUTC() != null) {
            ((TextView) findViewById(R.id.article_tv_date)).setText(mArticle.getCreationDateUTCString());
        }
    }

    /**
     * Both values go to the same bar, so when both are set the average is applied last and is the
     * one left on screen.
     */
    private void updateRating() {
        if (mArticle.getMyEvaluation() != null)
            ((RatingBar) findViewById(R.id.article_rating)).setRating(mArticle.getMyEvaluation());
        if (mArticle.getEvaluationAverage() != null)
            ((RatingBar) findViewById(R.id.article_rating)).setRating(mArticle.getEvaluationAverage());
    }

    /**
     * BaseActivity.onCreate sends this as the analytics screen name.
     */
    @Override
    String getScreenName() {
        return "magazine_article";
    }

    /**
     * Loads the full article for the single id passed to execute. doInBackground returns a result
     * code and onPostExecute acts on it on the main thread: success redraws the page, a generic
     * failure closes the activity, and no connectivity only shows a toast.
     */
    private class ArticleTask extends AsyncTask<Integer, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;

        String mErrorMessage;

        protected void onPreExecute() {

        }

        protected Integer doInBackground(Integer... params) {

            if (params.length != 1)
                Utils.handleError(ArticleActivity.this, Utils.Errors.AT_WRONG_ARGS_NUMBER + getClass().toString());

            try {
                // Replaces mArticle, including one passed in the intent, with the server's
                // version, and copies the user's own evaluation into myEvaluation for the rating
                // dialog.
                mArticle = mNetHelper.getArticle(params[0]);
                if (mArticle.getMyEvaluation() != null) {
                    myEvaluation = mArticle.getMyEvaluation();
                }
            } catch (Exception e) {
                // NoInternetException from the net helper is told apart from every other failure.
                if (e instanceof CarAffinityNetHelper.NoInternetException) {
                    return NO_INTERNET;
                } else {
                    return FAIL;
                }
            }

            return SUCCESS;
        }

        protected void onPostExecute(Integer result) {
            if (result == SUCCESS) {
                updateUi();
            } else if (result == FAIL) {
                Utils.showToast(ArticleActivity.this, Utils.Errors.GENERIC_ERROR);
                finish();
            } else if (result == NO_INTERNET) {
                Utils.showToast(ArticleActivity.this, "Connettività internet assente.");
            }
        }


    }


    /**
     * Sends the user's vote for the current article, taking the star count as its single argument.
     * On success the kept vote is stored on mArticle and the stars are redrawn; a failure closes
     * the activity just as ArticleTask does.
     */
    private class EvaluateTask extends AsyncTask<Integer, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;

        String mErrorMessage;

        protected void onPreExecute() {

        }

        protected Integer doInBackground(Integer... params) {

            try {
                mNetHelper.sendEvaluation(mArticle.getId(), params[0]);
            } catch (Exception e) {
                if (e instanceof CarAffinityNetHelper.NoInternetException) {
                    return NO_INTERNET;
                } else {
                    return FAIL;
                }
            }

            return SUCCESS;
        }

        protected void onPostExecute(Integer result) {
            if (result == SUCCESS) {
                Toast.makeText(ArticleActivity.this, getString(R.string.grazie_vota), Toast.LENGTH_LONG).show();
                mArticle.setMyEvaluation(myEvaluation);
                updateRating();
            } else if (result == FAIL) {
                Utils.showToast(ArticleActivity.this, Utils.Errors.GENERIC_ERROR);
                finish();
            } else if (result == NO_INTERNET) {
                Utils.showToast(ArticleActivity.this, "Connettività internet assente.");
            }
        }


    }

    /**
     * Opens GalleryActivity with every pager source as a string array under "photos" and the
     * current page under "curPos", so the gallery can open on the same photo.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Intent intent = new Intent();
            intent.setClass(ArticleActivity.this, GalleryActivity.class);
            String[] urls = new String[mArticlePhotos.size()];
            for (int i = 0; i < mArticlePhotos.size(); i++) {
                urls[i] = mArticlePhotos.get(i).getSourceString();
            }
            int curPos = mPager.getCurrentItem();
            intent.putExtra("photos", urls);
            intent.putExtra("curPos", curPos);
            startActivity(intent);
            return true;
        }

    }


    /**
     * run executes on the Timer's own thread, so it only posts the page change to mHandler for the
     * main thread.
     */
    private TimerTask getTimerTaskForViewPager() {
        return new TimerTask() {
            @Override
            public void run() {
                if(mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mPager != null && mArticlePhotos != null) {
                                int currentPage = mPager.getCurrentItem();
                                // On the last page it jumps back to the first without animation.
                                // With 3 photos, page 2 goes to 0, while pages 0 and 1 slide
                                // forward by one.
                                if (currentPage == mArticlePhotos.size() - 1) {
                                    mPager.setCurrentItem(0, false);
                                } else {
                                    mPager.setCurrentItem(currentPage + 1, true);
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * delay is the wait in ms before the first swipe; after that the new timer repeats every 5000
     * ms.
     */
    private void restartViewPagerTimer(int delay) {
        swipeTimer.cancel();
        swipeTimer = new Timer();
        swipeTimer.schedule(getTimerTaskForViewPager(), delay, 5000);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so it no longer posts page changes after the activity is gone. A
        // load still running is cancelled, so its result starts no new timer.
        if (mArticleTask != null)
            mArticleTask.cancel(false);
        swipeTimer.cancel();
    }

}
