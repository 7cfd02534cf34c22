/*
 * Robolectric tests for the magazine list, an article screen, blogger profiles and the friends
 * list. The helpers articles, count and article read BlogActivity's list while skipping its header
 * views, so test indexes count articles only. Each test signs in, builds its activities, and waits
 * with Jobs.await for background loads. Taps on menus, dialogs and rows go through Screens.
 */
package com.alnoro.caraffinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alnoro.caraffinity.Jobs;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.Screens;
import com.alnoro.caraffinity.entities.BlogArticle;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Jobs E1-E4: the magazine, an article, blogger profiles and friends. */
@RunWith(RobolectricTestRunner.class)
public class MagazineJobsTest {

    private static ListView articles(BlogActivity blog) {
        return (ListView) blog.findViewById(R.id.article_list);
    }

    /** The articles listed, leaving out the search header. */
    private static int count(BlogActivity blog) {
        // For example, 11 adapter items with one header view give 10 articles.
        return articles(blog).getAdapter().getCount() - articles(blog).getHeaderViewsCount();
    }

    private static BlogArticle article(BlogActivity blog, int i) {
        // Shifts the index past the headers, so i = 0 is the first article rather than the search
        // header.
        return (BlogArticle) articles(blog).getAdapter().getItem(i + articles(blog).getHeaderViewsCount());
    }

    @Test
    public void theMagazinePagesSortsAndFindsByKeyword() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        final BlogActivity blog = Robolectric.buildActivity(BlogActivity.class).setup().get();
        // The first page holds ten articles.
        Jobs.await(() -> count(blog) == 10);
        assertEquals("La mia 500: un anno insieme", article(blog, 0).getTitle());
        // Selecting the last adapter position brings the list's end into view, which is expected
        // to fetch the next page: 13 articles in all.
        articles(blog).setSelection(articles(blog).getAdapter().getCount() - 1);
        Jobs.await(() -> count(blog) == 13);

        // Opens the sort menu and chooses most-read, which reloads a first page of ten in that
        // order.
        blog.findViewById(R.id.action_bar_iv_first_right_action).performClick();
        Screens.tapItems("Più letti");
        Jobs.await(() -> count(blog) == 10);
        assertEquals("Golf, otto generazioni di successi", article(blog, 0).getTitle());

        EditText keyword = (EditText) blog.findViewById(R.id.blog_et_search);
        // A keyword search narrows the list to three while keeping the most-read order.
        keyword.setText("prova");
        blog.findViewById(R.id.blog_iv_launch_search).performClick();
        Jobs.await(() -> count(blog) == 3);
        // still the most read first
        assertEquals("BMW Serie 3 Touring: la prova", article(blog, 0).getTitle());

        // A keyword with no match is expected to show the dialog tagged "noArticlesDialog" instead
        // of a list.
        keyword.setText("introvabile");
        blog.findViewById(R.id.blog_iv_launch_search).performClick();
        Jobs.await(() -> blog.getSupportFragmentManager().findFragmentByTag("noArticlesDialog") != null);
    }

    /**
     * Counts the adapter's star ImageViews whose drawable was created from blog_value_active.
     * Every other drawable counts as unlit.
     */
    private static int litStars(View row) {
        int lit = 0;
        for (int star : com.alnoro.caraffinity.adapters.BlogArticleAdapter.STAR_IDS) {
            android.graphics.drawable.Drawable d = ((android.widget.ImageView) row.findViewById(star)).getDrawable();
            lit += shadowOf(d).getCreatedFromResId() == R.drawable.blog_value_active ? 1 : 0;
        }
        return lit;
    }

    @Test
    public void theStarsShowTheAverageRating() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        final BlogActivity blog = Robolectric.buildActivity(BlogActivity.class).setup().get();
        Jobs.await(() -> count(blog) == 10);
        // Scans the first page for article 302. The adapter position is i + 1 because of the one
        // header view.
        for (int i = 0; i < 10; i++) {
            if (article(blog, i).getId() == 302) {
                // one vote of 3 stars: three lit, two not
                View row = articles(blog).getAdapter().getView(i + 1, null, articles(blog));
                assertEquals(3, litStars(row));
                // the next article has no vote: the same row, recycled for it, lights none
                assertEquals(null, article(blog, i + 1).getEvaluationAverage());
                // Passing the same row back as the view to recycle checks that the adapter clears
                // stars lit for the previous article.
                assertEquals(0, litStars(articles(blog).getAdapter().getView(i + 2, row, articles(blog))));
            }
        }
    }

    @Test
    public void aCarsReviewsFallBackToItsBrand() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        // The search map holds a brand code and a family id. SEARCH_RETRY_ONLY_BRAND lets the
        // screen search again by the brand alone when the family has no articles.
        HashMap<String, Object> tipo = new HashMap<>();
        tipo.put("CodMar", 1);
        tipo.put("IdFamily", 103);
        Intent reviews = new Intent(RuntimeEnvironment.getApplication(), BlogActivity.class)
                .putExtra(BlogActivity.SEARCH_MAP, tipo).putExtra(BlogActivity.SEARCH_RETRY_ONLY_BRAND, true);
        final BlogActivity blog = Robolectric.buildActivity(BlogActivity.class, reviews).setup().get();
        // no article on the Tipo: the Fiat ones are listed
        Jobs.await(() -> count(blog) == 2);
    }

    @Test
    public void anArticleOpensFromTheListAndALinkIsSharedAndRated() throws Exception {
        CarAffinityNetHelper net = Jobs.signIn("luca.verdi@example.com", "segreta3");
        final BlogActivity blog = Robolectric.buildActivity(BlogActivity.class).setup().get();
        Jobs.await(() -> count(blog) == 10);
        Screens.tapRow(articles(blog), 1);
        // Robolectric only records the intent the list starts, so the article screen is built from
        // that recorded intent.
        final ArticleActivity fromList = Robolectric.buildActivity(ArticleActivity.class,
                Jobs.started(ArticleActivity.class)).setup().get();
        final TextView body = (TextView) fromList.findViewById(R.id.article_tv_article);
        Jobs.await(() -> body.getText().toString().startsWith("Dopo un anno"));
        // Sizes are in sp, so scaledDensity converts them to the pixels TextView reports. At
        // density 1, 18 sp is 18 pixels, and one tap on the font button makes it 20.
        float sp = fromList.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(18 * sp, body.getTextSize(), 0.1f);
        fromList.findViewById(R.id.article_tv_font).performClick();
        assertEquals(20 * sp, body.getTextSize(), 0.1f);

        // A VIEW link with the article's path opens article 303 directly, without the list.
        final ArticleActivity fromLink = Robolectric.buildActivity(ArticleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.autodealer.example/magazine/303"))).setup().get();
        final TextView title = (TextView) fromLink.findViewById(R.id.article_tv_title);
        Jobs.await(() -> "Il Salone dell'auto di Torino".equals(title.getText().toString()));
        fromLink.findViewById(R.id.action_bar_iv_first_right_action).performClick();
        // Sharing goes through a chooser. The link itself is the EXTRA_TEXT of the intent wrapped
        // inside it.
        Intent share = shadowOf(fromLink).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.autodealer.example/magazine/303", share.getStringExtra(Intent.EXTRA_TEXT));

        // Rates 5 through the rating dialog's bar and OK. After the thank-you toast, the server
        // must report 5 as this user's evaluation.
        fromLink.findViewById(R.id.article_rating_button).performClick();
        ((RatingBar) Screens.dialog().findViewById(R.id.article_rating)).setRating(5);
        Screens.ok();
        Jobs.await(() -> fromLink.getString(R.string.grazie_vota).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Float.valueOf(5), net.getArticle(303).getMyEvaluation());
    }

    @Test
    public void aLinkedArticleWaitsForItsLoadAndStopsWithItsScreen() throws Exception {
        Jobs.signIn("luca.verdi@example.com", "segreta3");
        // Holds background tasks so the article cannot finish loading while the screen is in use.
        // The finally block always releases them, so later tests are not left blocked.
        java.util.concurrent.CountDownLatch hold = Jobs.holdTasks();
        org.robolectric.android.controller.ActivityController<ArticleActivity> link;
        try {
            link = Robolectric.buildActivity(ArticleActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.autodealer.example/magazine/303"))).setup();
            // share and rate wait for the article
            link.get().findViewById(R.id.action_bar_iv_first_right_action).performClick();
            link.get().findViewById(R.id.article_rating_button).performClick();
            // With the article not yet loaded, neither share nor rate may start anything.
            assertEquals(null, shadowOf(link.get()).getNextStartedActivity());
            // Tears the screen down while its load is still held back. The release in finally then
            // lets the load end after the screen is gone.
            link.pause().stop().destroy();
        } finally {
            Jobs.release(hold);
        }
        // the load that ends after the screen has gone starts no timer
        Jobs.assertCancelled(link.get().swipeTimer);
    }

    /**
     * Builds a profile screen and waits until the name is filled, which marks the profile as
     * loaded.
     */
    private static BloggerActivity profile(Intent intent) throws Exception {
        final BloggerActivity blogger = Robolectric.buildActivity(BloggerActivity.class, intent).setup().get();
        final TextView name = (TextView) blogger.findViewById(R.id.profile_tv_name);
        Jobs.await(() -> name.getText().length() > 0);
        return blogger;
    }

    @Test
    public void friendsAreListedAndTheirProfilesShowArticlesAndCars() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        // Started with no extras, the profile screen shows the signed-in user's own profile.
        BloggerActivity own = profile(new Intent(RuntimeEnvironment.getApplication(), BloggerActivity.class));
        assertEquals("Mario Rossi", ((TextView) own.findViewById(R.id.profile_tv_name)).getText().toString());
        // The right-hand action is visible on the user's own profile, and the last assertion
        // checks it is not visible on a friend's.
        assertEquals(View.VISIBLE, own.findViewById(R.id.action_bar_right_text).getVisibility());

        final FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        final ListView list = (ListView) friends.findViewById(R.id.list_car_ad_lv);
        // The four entries are an invite row at position 0 and three friends.
        Jobs.await(() -> list.getAdapter().getCount() == 4);
        View invite = list.getAdapter().getView(0, null, list);
        invite.findViewById(R.id.invite_button).performClick();
        // The invite button starts a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(friends).getNextStartedActivity().getAction());
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("Giulia Bianchi", ((TextView) first.findViewById(R.id.row_friend_name)).getText().toString().trim());
        // Sara has no car: her row, recycled from Luca's, shows none
        View sara = list.getAdapter().getView(3, list.getAdapter().getView(2, null, list), list);
        assertEquals("", ((TextView) sara.findViewById(R.id.row_friend_brand)).getText().toString());
        // Clicks the first friend's row, which opens that friend's profile from the recorded
        // intent.
        list.performItemClick(first, 1, 1);
        BloggerActivity giulia = profile(Jobs.started(BloggerActivity.class));
        assertEquals("Giulia Bianchi", ((TextView) giulia.findViewById(R.id.profile_tv_name)).getText().toString());
        // The profile lists five article rows and the car the friend drives.
        assertEquals(5, ((ViewGroup) giulia.findViewById(R.id.profile_l_user_articles)).getChildCount());
        assertEquals("Volkswagen Golf 1.6 TDI 115 CV Comfortline",
                ((TextView) giulia.findViewById(R.id.profile_tv_drives)).getText().toString());
        assertNotEquals(View.VISIBLE, giulia.findViewById(R.id.action_bar_right_text).getVisibility());
    }
}
