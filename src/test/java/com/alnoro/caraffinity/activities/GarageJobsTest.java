/*
 * Robolectric tests that drive the garage screen in its dream-car and next-car modes, and the
 * my-cars screen that hands off to the website. Each test signs an account in through Jobs or
 * CarAffinityNetHelper, then builds the activity from an intent whose action picks the mode.
 * Because lists load in the background, the tests wait with Jobs.await before asserting. The
 * dream-car test takes one row through edit mode, email sharing, opening and removal, then polls
 * the server through contains until the removed car is gone.
 */
package com.alnoro.caraffinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.alnoro.caraffinity.Jobs;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.dialogs.ImageDialog;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Jobs D1-D2: the dream and next car lists, and the website's garage. */
@RunWith(RobolectricTestRunner.class)
public class GarageJobsTest {

    /**
     * Sets the activity up fully, from create through resume, so its views exist and its first
     * load has been started before the caller touches it.
     */
    private static GarageActivity garage(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GarageActivity.class).setAction(action);
        return Robolectric.buildActivity(GarageActivity.class, intent).setup().get();
    }

    @Test
    public void dreamCarsAreListedEditedRemovedSharedAndOpened() throws Exception {
        CarAffinityNetHelper net = Jobs.signIn("giulia.bianchi@example.com", "segreta2");
        // Adds one more dream car before the screen opens; the wait below expects two entries in
        // all.
        net.saveDreamCar(1008);
        final GarageActivity garage = garage(GarageActivity.ACTION_VIEW_DREAM_CARS);
        final ListView list = (ListView) garage.findViewById(R.id.list_car_ad_lv);
        // Waits for laid-out children as well as the adapter count, because the width check below
        // needs a measured row.
        Jobs.await(() -> list.getAdapter().getCount() == 2 && list.getChildCount() > 0);
        assertTrue(list.getChildAt(0).findViewById(R.id.row_car_tv_price).getWidth() > 100);

        // The right-hand action bar text toggles edit mode. Each time, the row is rebuilt from the
        // adapter with no view to recycle, so it shows the mode the adapter is in now.
        garage.findViewById(R.id.action_bar_right_text).performClick();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.bottom_wrapper).getVisibility());
        garage.findViewById(R.id.action_bar_right_text).performClick();
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.bottom_wrapper).getVisibility());

        row.findViewById(R.id.row_car_ad_iv_send_email).performClick();
        // The email action starts a chooser, and the actual mail intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(garage).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The car link sits inside the mail intent's data string, so it is compared in its
        // URI-encoded form. The data string is also the failure message.
        assertTrue(mail.getDataString(), mail.getDataString().contains(Uri.encode("https://www.autodealer.example/car/")));

        row.findViewById(R.id.car_row).performClick();
        assertTrue(Jobs.started(CarActivity.class).hasExtra("car"));

        // Reads the id before the removal, since item 0 is a different car afterwards.
        final int removed = ((CarAd) list.getAdapter().getItem(0)).getId();
        // The list drops the row at once, but the server side is checked by polling, because the
        // removal finishes asynchronously.
        row.findViewById(R.id.bottom_wrapper).performClick();
        assertEquals(1, list.getAdapter().getCount());
        Jobs.await(() -> !contains(net, removed));
    }

    /**
     * Reports whether the account's dream cars include the id. A null list counts as empty. Any
     * failure of the call counts as still present, so the wait keeps polling instead of passing on
     * an error.
     */
    private static boolean contains(CarAffinityNetHelper net, int id) {
        try {
            List<CarAd> cars = net.getDreamCars();
            for (CarAd c : cars == null ? java.util.Collections.<CarAd>emptyList() : cars) {
                if (c.getId() == id) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    @Test
    public void anEmptyListShowsItsImageAndBackLeaves() throws Exception {
        CarAffinityNetHelper net = CarAffinityNetHelper.getInstance(Jobs.app());
        // Signs up a new account that has no cars, and makes its token the current one.
        net.signUp("garage.vuoto@example.com", "Paolo");
        net.setCurrentToken(net.getToken());
        final GarageActivity garage = garage(GarageActivity.ACTION_VIEW_NEXT_CARS);
        // An empty next-car list shows an ImageDialog tagged "nocarsDialog". The test waits for
        // that dialog rather than for a list count.
        Jobs.await(() -> garage.getSupportFragmentManager().findFragmentByTag("nocarsDialog") != null);
        ImageDialog dialog = (ImageDialog) garage.getSupportFragmentManager().findFragmentByTag("nocarsDialog");
        assertFalse(garage.isFinishing());
        // Cancelling the image dialog is what has to make the screen finish; it is still open just
        // before this step.
        dialog.getDialog().cancel();
        Jobs.await(() -> true);
        assertTrue(garage.isFinishing());
    }

    @Test
    public void myGarageAndSellOpenTheWebsite() throws Exception {
        CarAffinityNetHelper net = Jobs.signIn("luca.verdi@example.com", "segreta3");
        // A null action is expected to send the user to the website's garage, and ACTION_SELL to
        // its sell page. Both cases must open a VIEW intent and finish the screen.
        for (String action : new String[] {null, MyCarsActivity.ACTION_SELL}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyCarsActivity.class).setAction(action);
            MyCarsActivity cars = Robolectric.buildActivity(MyCarsActivity.class, intent).setup().get();
            Intent web = shadowOf(cars).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            // The expected link carries MD5 digests of the current token and the confirmation
            // code, plus a "tor" value that follows the action.
            assertEquals("https://www.autodealer.example/people/redirectfromapp/?id=3&t=" + Utils.md5(net.getToken())
                    + "&c=" + Utils.md5(net.getConfirmationCode()) + "&tor=" + (action == null ? "garage" : "sellcar"), web.getDataString());
            assertTrue(cars.isFinishing());
        }
    }
}
