/*
 * Drives the car sheet, CarActivity, through its ways in: a tap on a result row, a shared link, a
 * notification intent and the owner's preview. Helpers list one dealer's cars on SearchCarActivity
 * and open a sheet from a row or a link. They wait in sheet until user reviews are shown, which
 * the tests take as the sign that the sheet is filled. Each test then taps a control and checks
 * the started intent, the toast, or what the server holds, read through the CarAffinityNetHelper
 * from Jobs.signIn.
 */
package com.alnoro.caraffinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.caraffinity.Jobs;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.daimajia.slider.library.SliderLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs C1-C7 on a dealer's car (1001) and a private seller's car (1002). */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {

    /**
     * Prefix of a shared car link; appending an id, as in LINK + 1002, gives the ACTION_VIEW data
     * from which the sheet finds its car.
     */
    private static final String LINK = "https://www.autodealer.example/car/";

    /**
     * Looked up fresh on each call, so a wait sees the list as it is at that moment; callers test
     * it for null before using its adapter.
     */
    private static ListView results(SearchCarActivity search) {
        return (ListView) search.findViewById(R.id.list);
    }

    /** The dealer's other cars, as the sheet's "offers" button lists them. */
    private static SearchCarActivity dealerCars(int dealerId) throws Exception {
        // The "dealerCars" action with the IdDealer extra makes SearchCarActivity list one
        // dealer's cars; the helper returns once at least one row is present.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchCarActivity.class).setAction("dealerCars")
                .putExtra("IdDealer", dealerId);
        final SearchCarActivity search = Robolectric.buildActivity(SearchCarActivity.class, intent).setup().get();
        Jobs.await(() -> results(search) != null && results(search).getAdapter().getCount() > 0);
        return search;
    }

    /** Opens a car sheet by a tap on its row in a results list. */
    private static CarActivity fromResults(SearchCarActivity search, int carId) throws Exception {
        ListView list = results(search);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows hold CarAd objects, so the car is matched by its id rather than by a fixed
            // position.
            if (((CarAd) list.getAdapter().getItem(i)).getId() == carId) {
                com.alnoro.caraffinity.Screens.tapRow(list, i);
                return sheet(Jobs.started(CarActivity.class));
            }
        }
        // Throwing here instead of returning null names the car the list lacked.
        throw new AssertionError("car " + carId + " not listed");
    }

    private static CarActivity sheet(Intent intent) throws Exception {
        final CarActivity car = Robolectric.buildActivity(CarActivity.class, intent).setup().get();
        // The null check on the reviews layout comes first, so getChildCount is never called on a
        // missing layout.
        Jobs.await(() -> car.findViewById(R.id.car_ad_l_user_reviews) != null
                && car.findViewById(R.id.car_ad_tv_user_reviews_header).getVisibility() == View.VISIBLE
                && ((ViewGroup) car.findViewById(R.id.car_ad_l_user_reviews)).getChildCount() > 0);
        return car;
    }

    private static CarActivity fromLink(int carId) throws Exception {
        return sheet(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + carId)));
    }

    private static String text(CarActivity car, int id) {
        return ((TextView) car.findViewById(id)).getText().toString();
    }

    @Test
    public void sheetsShowTheCarFromAResultALinkAndANotification() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        // Dealer 501's list holds car 1001. Its sheet must show the dealer seller type and the
        // button for the dealer's other offers.
        CarActivity dealer = fromResults(dealerCars(501), 1001);
        assertEquals("Fiat Panda 1.2 69 CV Easy", text(dealer, R.id.car_ad_tv_name));
        assertEquals("\u20ac 7.900", text(dealer, R.id.car_ad_tv_price));
        assertTrue(((ListView) dealer.findViewById(R.id.car_ad_lv_tech_info)).getAdapter().getCount() > 5);
        assertEquals("Panda in ottime condizioni, tagliandi certificati.", text(dealer, R.id.car_ad_tv_description));
        assertEquals(1, ((ViewGroup) dealer.findViewById(R.id.car_ad_l_optionals)).getChildCount());
        // The expected dealer name keeps its trailing space, matching the text exactly as the
        // sheet sets it.
        assertEquals("Autosalone Navigli ", text(dealer, R.id.car_ad_tv_dealer_name));
        assertEquals(dealer.getString(R.string.venditore), text(dealer, R.id.car_ad_tv_seller_type));
        assertEquals(View.VISIBLE, dealer.findViewById(R.id.car_ad_dealer_button_offerte).getVisibility());

        // Car 1002, opened by link, belongs to a private seller, so the sheet shows the private
        // type and hides the offers button.
        CarActivity owner = fromLink(1002);
        assertEquals("Fiat Panda 1.3 MJT 95 CV Cross", text(owner, R.id.car_ad_tv_name));
        assertEquals("Luca Verdi", text(owner, R.id.car_ad_tv_dealer_name));
        assertEquals(owner.getString(R.string.privato), text(owner, R.id.car_ad_tv_seller_type));
        assertEquals(View.GONE, owner.findViewById(R.id.car_ad_dealer_button_offerte).getVisibility());

        // A notification opens the sheet with the carId extra and the notification flag, instead
        // of a link.
        CarActivity notified = sheet(new Intent(RuntimeEnvironment.getApplication(), CarActivity.class)
                .putExtra("carId", 1001).putExtra("notification", true));
        assertEquals("Fiat Panda 1.2 69 CV Easy", text(notified, R.id.car_ad_tv_name));
    }

    /**
     * A down and an up event 50 ms apart at the same point must count as a tap on the photo pager.
     * The tap opens GalleryActivity with the car's three photos, and the slider has a current
     * slide.
     */
    @Test
    public void aTapOnThePhotosOpensTheGallery() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        CarActivity car = fromLink(1002);
        View pager = car.findViewById(R.id.car_ad_vp_photos);
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The start is awaited rather than read at once, since it may be queued after the touch
        // events return.
        Jobs.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent open = Jobs.started(GalleryActivity.class);
        assertEquals(3, open.getStringArrayExtra("photos").length);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        assertNotNull(((SliderLayout) gallery.findViewById(R.id.slider)).getCurrentSlider());
    }

    /**
     * Both cars must dial their seller's number and be marked as called on the server. Car 1013
     * has no phone, so the tap shows a toast instead.
     */
    @Test
    public void callingTheSellerDialsAndIsLogged() throws Exception {
        CarAffinityNetHelper net = Jobs.signIn("mario.rossi@example.com", "segreta1");
        for (int carId : new int[] {1001, 1002}) {
            CarActivity car = fromLink(carId);
            car.findViewById(R.id.car_ad_iv_contact_seller).performClick();
            // The dial intent is read from the sheet's own shadow, while the helpers read activity
            // starts from the application's queue.
            Intent dial = shadowOf(car).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(carId == 1001 ? "tel:0255501234" : "tel:3391112233", dial.getDataString());
            // The loop variable is effectively final on each turn, so the lambda can capture
            // carId.
            Jobs.await(() -> called(net, carId));
        }
        CarActivity noPhone = fromLink(1013);
        noPhone.findViewById(R.id.car_ad_iv_contact_seller).performClick();
        assertEquals("Nessun numero di telefono disponibile", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Any failure while fetching the car counts as not called, so the wait keeps polling.
     */
    private static boolean called(CarAffinityNetHelper net, int carId) {
        try {
            return net.getCarInfo(carId).isAlreadyCalled;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The message screen opens with a greeting already filled in and at least two destinations. A
     * short text is refused with a toast and leaves the screen open. A longer text is sent and
     * marks car 1002 as mailed on the server.
     */
    @Test
    public void aMessageGoesToTheSeller() throws Exception {
        Jobs.signIn("giulia.bianchi@example.com", "segreta2");
        CarActivity car = fromLink(1002);
        car.findViewById(R.id.car_ad_iv_send_email).performClick();
        final SendMessageActivity message = Robolectric.buildActivity(SendMessageActivity.class,
                Jobs.started(SendMessageActivity.class)).setup().get();
        final EditText text = (EditText) message.findViewById(R.id.message_et);
        Jobs.await(() -> text.getText().toString().startsWith("Salve, sono interessato"));
        assertTrue(((ViewGroup) message.findViewById(R.id.destination_container)).getChildCount() >= 2);
        text.setText("Troppo corto");
        message.findViewById(R.id.send_message_bt).performClick();
        // Only the presence of some toast text is checked for the refused message, not its
        // wording.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).length() > 0);
        assertTrue(!message.isFinishing());
        text.setText("Buongiorno, la Panda Cross è ancora disponibile per una prova?");
        message.findViewById(R.id.send_message_bt).performClick();
        Jobs.await(() -> "Messaggio inviato correttamente".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(CarAffinityNetHelper.getInstance(message).getCarInfo(1002).isAlreadyMailed);
    }

    /**
     * Linear search by id; an empty list gives false.
     */
    private static boolean listed(List<CarAd> cars, int id) {
        for (CarAd c : cars) {
            if (c.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * From the sheet, car 1003 is added to both the dream-car and next-car lists. Then the save
     * icon on result row 1 adds that row's car, and a tap on a fresh row removes it again.
     */
    @Test
    public void carsAreSavedFromTheSheetAndFromAResultRowAndUnsaved() throws Exception {
        final CarAffinityNetHelper net = Jobs.signIn("luca.verdi@example.com", "segreta3");
        SearchCarActivity search = dealerCars(502);
        CarActivity car = fromResults(search, 1003);
        car.findViewById(R.id.car_ad_iv_dream_car).performClick();
        Jobs.await(() -> "Auto aggiunta alle auto che sogno".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(listed(net.getDreamCars(), 1003));
        car.findViewById(R.id.car_ad_iv_next_car).performClick();
        Jobs.await(() -> "Auto aggiunta alle auto che cerco".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(listed(net.getNextCars(), 1003));

        ListView list = results(search);
        View row = list.getAdapter().getView(1, null, list);
        // The id is read before the tap so the later checks know which car the row's save
        // targeted.
        final int other = ((CarAd) list.getAdapter().getItem(1)).getId();
        // Clears earlier toasts so the wait below cannot be met by the identical toast from the
        // sheet's save.
        ShadowToast.reset();
        row.findViewById(R.id.row_car_ad_iv_save_search).performClick();
        // scrolled away before the answer: the row shows an unsaved car, which keeps its icon
        list.getAdapter().getView(2, row, list);
        Jobs.await(() -> "Auto aggiunta alle auto che cerco".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(nextHas(net, other));
        android.widget.ImageView icon = (android.widget.ImageView) row.findViewById(R.id.row_car_ad_iv_save_search);
        // getCreatedFromResId gives the resource the icon's drawable was made from, which must
        // still be save_car after the answer for the other car arrives.
        assertEquals(R.drawable.save_car, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A fresh row for position 1 shows the car as saved now, and tapping its icon again
        // removes it from the next-car list.
        row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.row_car_ad_iv_save_search).performClick();
        Jobs.await(() -> !nextHas(net, other));
    }

    /**
     * Tears the sheet down while tasks are held through Jobs.holdTasks, then checks that its
     * swipeTimer was cancelled. The latch is released in finally, so held work is freed even if
     * setup or teardown throws.
     */
    @Test
    public void aSheetClosedBeforeItsCarArrivesStartsNoTimer() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        java.util.concurrent.CountDownLatch hold = Jobs.holdTasks();
        org.robolectric.android.controller.ActivityController<CarActivity> sheet;
        try {
            sheet = Robolectric.buildActivity(CarActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + 1002))).setup();
            sheet.pause().stop().destroy();
        } finally {
            Jobs.release(hold);
        }
        Jobs.assertCancelled(sheet.get().swipeTimer);
    }

    /**
     * A null list or any exception gives false.
     */
    private static boolean nextHas(CarAffinityNetHelper net, int id) {
        try {
            List<CarAd> next = net.getNextCars();
            return next != null && listed(next, id);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The map button must start the maps app with a geo query built from the dealer's address. The
     * offers button must open SearchCarActivity for dealer 501, where every listed car has that
     * dealer.
     */
    @Test
    public void theMapAndTheDealersOtherCars() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        CarActivity car = fromLink(1001);
        car.findViewById(R.id.car_ad_dealer_button_map).performClick();
        Intent map = shadowOf(car).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", map.getPackage());
        // The data string doubles as the failure message, so a mismatch shows the actual query.
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:0,0?q=Via Vigevano 12, 20122, Milano"));
        car.findViewById(R.id.car_ad_dealer_button_offerte).performClick();
        Intent others = Jobs.started(SearchCarActivity.class);
        assertEquals(501, others.getIntExtra("IdDealer", 0));
        SearchCarActivity search = Robolectric.buildActivity(SearchCarActivity.class, others).setup().get();
        Jobs.await(() -> results(search) != null && results(search).getAdapter().getCount() > 0);
        for (int i = 0; i < results(search).getAdapter().getCount(); i++) {
            // getDealerId returns an Integer, so the expected value is boxed and compared with
            // equals rather than by reference.
            assertEquals(Integer.valueOf(501), ((CarAd) results(search).getAdapter().getItem(i)).getDealerId());
        }
    }

    /**
     * The first review row opens its article, whose title is checked from the parcel. The
     * all-reviews button opens BlogActivity with a search map whose IdFamily is 101.
     */
    @Test
    public void reviewsOpenTheArticleAndTheFullList() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        CarActivity car = fromLink(1002);
        ((ViewGroup) car.findViewById(R.id.car_ad_l_user_reviews)).getChildAt(0).performClick();
        Intent article = Jobs.started(ArticleActivity.class);
        assertEquals("Prova su strada: Fiat Panda Cross",
                ((com.alnoro.caraffinity.entities.BlogArticle) article.getParcelableExtra("article")).getTitle());
        car.findViewById(R.id.car_ad_iv_all_reviews).performClick();
        Intent blog = Jobs.started(BlogActivity.class);
        assertEquals(101, ((java.util.Map<?, ?>) blog.getSerializableExtra("searchMap")).get("IdFamily"));
    }

    /**
     * The owner's preview passes the car as a Parcelable with isMyCar set. The sheet then shows
     * the stats block and hides the view with id linearLayout. It fills the suggested price later,
     * which the wait detects by its euro sign and space prefix.
     */
    @Test
    public void theOwnerSeesTheSaleStats() throws Exception {
        CarAffinityNetHelper net = Jobs.signIn("luca.verdi@example.com", "segreta3");
        Intent preview = new Intent(RuntimeEnvironment.getApplication(), CarActivity.class)
                .putExtra("car", (android.os.Parcelable) net.getCarInfo(1002)).putExtra("isMyCar", true);
        final CarActivity car = sheet(preview);
        assertEquals(View.VISIBLE, car.findViewById(R.id.car_ad_l_stats).getVisibility());
        assertEquals(View.GONE, car.findViewById(R.id.linearLayout).getVisibility());
        Jobs.await(() -> text(car, R.id.car_ad_tv_stats_suggested_price).startsWith("\u20ac "));
    }
}
