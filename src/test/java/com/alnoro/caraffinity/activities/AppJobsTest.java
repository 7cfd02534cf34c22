/*
 * Exercises app-wide behaviour under Robolectric. This covers the notification badge and list, the
 * drawer for guests and signed-in users, and a refresh of the local brands database. It also
 * covers push token registration, position reporting by LocationService, analytics screen names
 * and the error shown after a crash restart. Each test signs in or prepares the app through Jobs,
 * acts on a built screen, then waits for a stored or server-side result. That result is often read
 * back through the CarAffinityNetHelper that Jobs.signIn returns. The drawer helpers step the
 * drawer's slide by hand, because it moves only as frames are computed.
 */
package com.alnoro.caraffinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.caraffinity.Jobs;
import com.alnoro.caraffinity.PlayServicesPresent;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.services.LocationService;
import com.alnoro.caraffinity.services.RegistrationIntentService;
import com.alnoro.caraffinity.storage.LocalDatabase;
import com.alnoro.caraffinity.ui.Utils;
import com.facebook.login.widget.LoginButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;

/** Jobs A7-A13: notifications, drawer, brands database, push, position, analytics, crash restart. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Removes and returns the next activity start from the application-wide queue, whichever
     * screen made it.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Opens the drawer, taps the row at the position, and waits until the drawer is no longer
     * visible, so the caller checks the started screen with the drawer closed.
     */
    private static void pickDrawerItem(BaseActivity activity, int position) throws Exception {
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer slides as frames are drawn; here each wait step draws one.
        drawer.openDrawer(Gravity.LEFT);
        Jobs.await(() -> frame(drawer) && drawer.isDrawerOpen(Gravity.LEFT));
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        // No row view is passed; the position and the id are both the index.
        list.performItemClick(null, position, position);
        Jobs.await(() -> frame(drawer) && !drawer.isDrawerVisible(Gravity.LEFT));
        Jobs.await(() -> true);
    }

    /**
     * Advances the drawer's scroller one step as a side effect and always returns true, so it can
     * lead an && inside a wait condition and run once per check.
     */
    private static boolean frame(DrawerLayout drawer) {
        drawer.computeScroll();
        return true;
    }

    /**
     * The signed-in user has two unread notifications. Opening the first starts CarActivity for
     * car 1001 and lowers the server's unread count to 1, and the bar's right action marks the
     * rest read, bringing it to 0.
     */
    @Test
    public void notificationsBadgeListOpenAndMarkAllRead() throws Exception {
        final CarAffinityNetHelper net = Jobs.signIn("mario.rossi@example.com", "segreta1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final TextView badge = (TextView) home.findViewById(R.id.notification_badge_text);
        Jobs.await(() -> "2".equals(badge.getText().toString()));
        home.findViewById(R.id.home_notification).performClick();
        Intent open = Jobs.started(NotificationsActivity.class);

        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        final ListView list = (ListView) notifications.findViewById(R.id.list_car_ad_lv);
        Jobs.await(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 0, 0);
        Intent car = Jobs.started(CarActivity.class);
        assertEquals(1001, car.getIntExtra("carId", 0));
        // count gives -1 while the request fails, so the wait keeps polling instead of ending the
        // test.
        Jobs.await(() -> count(net) == 1);

        notifications.findViewById(R.id.action_bar_right_text).performClick();
        Jobs.await(() -> count(net) == 0);
    }

    /**
     * Reads TotNotifications as any Number, so either an integer or a long value works; any
     * exception becomes -1, a value no wait condition asks for.
     */
    private static int count(CarAffinityNetHelper net) {
        try {
            return ((Number) net.getCountNotifications().get("TotNotifications")).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A user with no notifications must get the empty-list toast instead of rows.
     */
    @Test
    public void noNotificationsShowsItsMessage() throws Exception {
        Jobs.signIn("giulia.bianchi@example.com", "segreta2");
        Robolectric.buildActivity(NotificationsActivity.class).setup();
        Jobs.await(() -> "Non ci sono notifiche.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * As a guest, drawer row 3 on home must lead to registration, and row 1 on the notifications
     * screen must lead to login. After sign-in, rows 7 and 6 must open saved searches and the
     * garage in its dream-car mode.
     */
    @Test
    public void drawerOpensScreensAndSendsGuestsAway() throws Exception {
        Jobs.app();
        HomeActivity guestHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        pickDrawerItem(guestHome, 3);
        Jobs.started(RegistrationActivity.class);
        // This drawer's row is tapped without opening the drawer first, since only the item click
        // is being checked.
        NotificationsActivity guestScreen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ((ListView) guestScreen.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        Jobs.started(LoginActivity.class);

        Jobs.signIn("luca.verdi@example.com", "segreta3");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        pickDrawerItem(home, 7);
        Jobs.started(SavedSearchesActivity.class);
        pickDrawerItem(home, 6);
        Intent dream = Jobs.started(GarageActivity.class);
        assertEquals(GarageActivity.ACTION_VIEW_DREAM_CARS, dream.getAction());
    }

    /**
     * A fake brand 99 is inserted first, so the refresh is seen to drop rows the server does not
     * send. Afterwards brand 1 must be Fiat with three families, and the stored update stamp must
     * be fresh.
     */
    @Test
    public void brandsDatabaseIsRefreshedFromTheDrawer() throws Exception {
        Jobs.signIn("luca.verdi@example.com", "segreta3");
        Context app = RuntimeEnvironment.getApplication();
        LocalDatabase db = LocalDatabase.getInstance(app);
        db.getWritableDatabase().execSQL("INSERT INTO Brands VALUES (99, 'Vecchia', 99, 0)");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home's monthly check stored its next date, so it asks for no update before then
        assertTrue(app.getSharedPreferences("carAffPrefs", 0).getLong("databaseUpdate", -1) > System.currentTimeMillis());
        assertFalse(home.isDatabaseUpdateRequired());
        ((ListView) home.findViewById(R.id.drawer_list)).performItemClick(null, 10, 10);
        // The drawer row opens a confirmation dialog, and its positive button starts the update.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.await(() -> "Database aggiornato".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(db.getBrand("99"));
        assertEquals("Fiat", db.getBrand("1"));
        Cursor families = db.getFamilies("1");
        assertEquals(3, families.getCount());
        long stamp = app.getSharedPreferences("generalPreferences", Context.MODE_PRIVATE).getLong("timestampLastUpdateDB", 0);
        // The 5000 ms bound leaves room for the download while still proving this refresh wrote
        // the stamp, rather than leaving the default 0.
        assertTrue(System.currentTimeMillis() - stamp < 5000);
    }

    /**
     * With Play services shadowed as present, home starts RegistrationIntentService. The test then
     * runs the push setup directly, waits for the local "registrationComplete" broadcast, and
     * checks that the token was marked as sent.
     */
    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void pushRegistrationSendsTheDeviceToken() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        // A one-element array lets the anonymous receiver set a flag that the wait's lambda reads,
        // since both must hold an effectively final reference.
        final boolean[] done = {false};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter("registrationComplete"));
        RegistrationIntentService.configurePushServices(RuntimeEnvironment.getApplication());
        Jobs.await(() -> done[0]);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("carAffPrefs", 0).getBoolean("sentTokenToServer", false));
    }

    /**
     * A GPS fix at the given coordinates must be stored on the profile as postcode "10121". The
     * service stops itself when done, and destroying it must remove its location listener.
     */
    @Test
    public void positionIsSentAsPostcode() throws Exception {
        CarAffinityNetHelper net = Jobs.signIn("giulia.bianchi@example.com", "segreta2");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled and the fine-location permission granted so the service can
        // register for GPS updates.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        org.robolectric.android.controller.ServiceController<LocationService> started =
                Robolectric.buildService(LocationService.class).create();
        LocationService service = started.get();
        Location turin = new Location(LocationManager.GPS_PROVIDER);
        turin.setLatitude(45.07);
        turin.setLongitude(7.68);
        service.onLocationChanged(turin);
        // Waiting until the service stops itself gives its lookup time to finish before the
        // profile is read.
        Jobs.await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("10121", net.getProfile().getCap());
        started.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Once the login screen is set up, the value its tracker holds under "&cd" must be "login".
     */
    @Test
    public void screensSendTheirNameToAnalytics() throws Exception {
        Jobs.app();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("login", login.mTracker.get("&cd"));
    }

    /**
     * A token for an existing Facebook user must log in rather than sign up, switching the
     * tracker's "&cd" value to "login_fb". The property is cleared in finally because this class
     * has no tearDown that does it.
     */
    @Test
    public void aKnownFacebookUserIsTrackedAsALogin() throws Exception {
        Jobs.app();
        System.setProperty(LoginButton.TOKEN_PROPERTY, "fb-luca");
        try {
            final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(R.id.login_button).performClick();
            Jobs.await(() -> "login_fb".equals(login.mTracker.get("&cd")));
        } finally {
            System.clearProperty(LoginButton.TOKEN_PROPERTY);
        }
    }

    /**
     * Builds the intent of a restart after a crash, carrying the uncaught-exception flag and the
     * exception's class name. Home must show the generic error toast, and a default uncaught
     * exception handler must be set.
     */
    @Test
    public void aRestartAfterACrashShowsTheGenericError() throws Exception {
        Jobs.app();
        Intent restart = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(BaseActivity.UNCAUGHT_EXCEPTION, true).putExtra(BaseActivity.EX, "java.lang.RuntimeException");
        Robolectric.buildActivity(HomeActivity.class, restart).setup();
        assertEquals(Utils.Errors.GENERIC_ERROR, ShadowToast.getTextOfLatestToast());
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
    }
}
