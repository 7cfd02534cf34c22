package com.alnoro.caraffinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alnoro.caraffinity.activities.HomeActivity;
import com.alnoro.caraffinity.activities.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

    @Test
    public void homeShowsTilesAndSendsGuestsToRegistration() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CarAffinityApplication);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int[] tiles = {R.id.home_cerca_auto_rl, R.id.home_auto_che_cerco_rl, R.id.home_auto_dei_sogni_rl,
                R.id.home_blog_rl, R.id.home_profilo_utente_rl, R.id.home_mia_auto_rl};
        for (int tile : tiles) {
            assertEquals(View.VISIBLE, home.findViewById(tile).getVisibility());
        }
        home.findViewById(R.id.home_cerca_auto_rl).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
    }
}
