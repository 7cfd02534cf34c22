/*
 * Drives the account screens under Robolectric the way a user would. Each test prepares the app
 * through Jobs, builds a screen, types into fields and taps buttons. It then waits, through
 * Jobs.await, for the shared preferences, the latest toast or the next started activity to show
 * the outcome. The "carAffPrefs" file is the state the tests read back, where "userAuthenticated",
 * "token" and "user_id" show whether a session was stored. Facebook login is steered by a system
 * property holding a token, which tearDown clears after each test so it cannot carry into the next
 * one.
 */
package com.alnoro.caraffinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.caraffinity.CarAffinityApplication;
import com.alnoro.caraffinity.Jobs;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.services.LocationService;
import com.facebook.login.widget.LoginButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs A1-A6: start, sign up, log in, Facebook, session check, profile and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @After
    public void tearDown() {
        System.clearProperty(LoginButton.TOKEN_PROPERTY);
    }

    /**
     * Looks the file up by name on every call, so a wait condition sees values that were committed
     * after the wait began.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Takes the start from the application-wide queue and removes it, so successive calls return
     * starts in the order they happened, whichever screen made them.
     */
    private static Intent nextStarted(Activity a) {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Sets the text straight on the EditText, which is what the screens read when the form is
     * submitted; no key events are sent.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Checks that all six home tiles are visible and waits for the counter. Its text must be the
     * helper's count for cars on sale, formatted by Utils.getBulletedString. A guest tapping the
     * search tile must then be sent to registration.
     */
    @Test
    public void homeShowsTilesAndTheServersCountAndSendsGuestsToRegistration() throws Exception {
        Jobs.app();
        assertTrue(RuntimeEnvironment.getApplication() instanceof CarAffinityApplication);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int tile : new int[] {R.id.home_cerca_auto_rl, R.id.home_auto_che_cerco_rl, R.id.home_auto_dei_sogni_rl,
                R.id.home_blog_rl, R.id.home_profilo_utente_rl, R.id.home_mia_auto_rl}) {
            assertEquals(View.VISIBLE, home.findViewById(tile).getVisibility());
        }
        final TextView counter = (TextView) home.findViewById(R.id.home_tv_counter);
        // The counter is filled from the server's answer, so the test waits for it to become
        // visible before it compares the count.
        Jobs.await(() -> counter.getVisibility() == View.VISIBLE);
        int forSale = CarAffinityNetHelper.getInstance(home).getTotalCarForSales();
        assertTrue(forSale >= 36);
        assertEquals(com.alnoro.caraffinity.ui.Utils.getBulletedString(forSale), counter.getText().toString());
        home.findViewById(R.id.home_cerca_auto_rl).performClick();
        Jobs.started(RegistrationActivity.class);
    }

    /**
     * Walks the form's checks in order. With only an email typed, the name check fires and shows
     * its toast. Once a name is typed, the submit goes to the server, and the test waits for the
     * session flag before it reads the token and the started home screen.
     */
    @Test
    public void signUpStoresTheSessionAndOpensHome() throws Exception {
        Jobs.app();
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The login link must open LoginActivity before any field is touched; consuming that start
        // here lets the later nextStarted call see home.
        reg.findViewById(R.id.registration_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(reg).getComponent().getClassName());

        type(reg, R.id.registration_email, "anna.neri@example.com");
        reg.findViewById(R.id.registration_bt_fire).performClick();
        assertEquals(reg.getString(R.string.inserisci_nome), ShadowToast.getTextOfLatestToast());
        type(reg, R.id.registration_name, "Anna");
        reg.findViewById(R.id.registration_bt_fire).performClick();
        // The flag is polled because the sign-up request finishes later; the token is read only
        // once the flag is true.
        Jobs.await(() -> prefs().getBoolean("userAuthenticated", false));
        assertNotNull(prefs().getString("token", null));
        Intent home = nextStarted(reg);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    /**
     * Covers each failing branch before success: an empty email, an email with nothing after the
     * at sign, and a wrong password whose server message appears as a toast while the flag stays
     * false. Only the right password stores user_id 1 and starts both home and LocationService.
     */
    @Test
    public void loginChecksFieldsShowsTheServerMessageAndOpensHome() throws Exception {
        Jobs.app();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_bt_fire).performClick();
        assertEquals(login.getString(R.string.inserisci_email), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_et_email, "mario.rossi@");
        login.findViewById(R.id.login_bt_fire).performClick();
        assertEquals(login.getString(R.string.inserisci_email_valida), ShadowToast.getTextOfLatestToast());

        type(login, R.id.login_et_email, "mario.rossi@example.com");
        type(login, R.id.login_et_password, "sbagliata");
        login.findViewById(R.id.login_bt_fire).performClick();
        // String.valueOf turns a missing toast into the text "null", so contains stays false until
        // the server's message is shown instead of throwing.
        Jobs.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Email o password errati"));
        assertFalse(prefs().getBoolean("userAuthenticated", false));

        type(login, R.id.login_et_password, "segreta1");
        login.findViewById(R.id.login_bt_fire).performClick();
        Jobs.await(() -> prefs().getBoolean("userAuthenticated", false));
        assertEquals(1, prefs().getInt("user_id", -1));
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // A successful login also starts location tracking, which is checked through the next
        // started service.
        assertEquals(LocationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * The token property makes the Facebook button log in a user who has no email. A session is
     * stored, and the app then asks for the address on MissingEmailActivity, which is built from
     * the intent the login started.
     */
    @Test
    public void facebookLoginWithoutEmailAsksForItThenOpensHome() throws Exception {
        Jobs.app();
        System.setProperty(LoginButton.TOKEN_PROPERTY, "fb-new-user");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        Jobs.await(() -> prefs().getBoolean("userAuthenticated", false));
        // Both waits are needed, because the flag can turn true before the next screen is queued,
        // and nextStarted would then return null.
        Jobs.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent missing = nextStarted(login);
        assertEquals(MissingEmailActivity.class.getName(), missing.getComponent().getClassName());

        MissingEmailActivity ask = Robolectric.buildActivity(MissingEmailActivity.class, missing).setup().get();
        type(ask, R.id.registration_email, "fb.user@example.com");
        type(ask, R.id.registration_confirm_email, "fb.user@example.com");
        ask.findViewById(R.id.registration_bt_fire).performClick();
        // The email is read from the application's login info map once the server accepts the
        // address, and the helper's profile must hold the same value.
        Jobs.await(() -> "fb.user@example.com".equals(CarAffinityApplication.getInstance().getLoginInfoMap().get("Email")));
        assertEquals(HomeActivity.class.getName(), nextStarted(ask).getComponent().getClassName());
        assertEquals("fb.user@example.com", CarAffinityNetHelper.getInstance(ask).getProfileEmail());
    }

    /**
     * Plants a session whose token the server rejects. Home's session check must clear the flag
     * and queue LoginActivity, possibly behind other starts. The loop drains the queue until it
     * finds login or runs out, so a null here means login never started.
     */
    @Test
    public void anInvalidStoredSessionLogsOutAndOpensLogin() throws Exception {
        Jobs.app();
        prefs().edit().putBoolean("userAuthenticated", true).putString("token", "expired").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Jobs.await(() -> !prefs().getBoolean("userAuthenticated", false));
        Jobs.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = nextStarted(home);
        while (next != null && !next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            next = nextStarted(home);
        }
        assertNotNull(next);
    }

    /**
     * Reaches profile editing through the settings button on the blogger screen, waiting until
     * that button becomes visible. It then changes the city and saves. Logging out must clear the
     * session and finish the screen.
     */
    @Test
    public void editProfileShowsSavesAndLogsOut() throws Exception {
        Jobs.signIn("luca.verdi@example.com", "segreta3");
        BloggerActivity blogger = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        final View settings = blogger.findViewById(R.id.action_bar_right_text);
        Jobs.await(() -> settings.getVisibility() == View.VISIBLE);
        settings.performClick();
        Intent edit = nextStarted(blogger);
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());

        final EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        final EditText city = (EditText) profile.findViewById(R.id.profile_et_city);
        // The form is filled from the server, so the edit waits until the stored city shows;
        // otherwise a late fill could replace the typed value.
        Jobs.await(() -> "Torino".equals(city.getText().toString()));
        city.setText("Asti");
        profile.findViewById(R.id.profile_bt_save).performClick();
        Jobs.await(() -> "Profilo aggiornato".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Asti", CarAffinityNetHelper.getInstance(profile).getProfile().getCity());

        profile.findViewById(R.id.profile_bt_logout).performClick();
        assertFalse(BaseActivity.isAuthenticated(profile));
        assertTrue(profile.isFinishing());
    }
}
