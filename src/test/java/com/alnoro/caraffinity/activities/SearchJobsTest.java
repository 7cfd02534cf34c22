package com.alnoro.caraffinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.caraffinity.Jobs;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.Screens;
import com.alnoro.caraffinity.views.CarAffinityFormItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs B1-B5: search form, pickers, results, saving and saved searches. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    private static void awaitCount(SearchCarActivity search, String expected) throws Exception {
        final TextView fire = (TextView) search.findViewById(R.id.search_car_bt_fire);
        Jobs.await(() -> (expected + " Risultati").equals(fire.getText().toString()));
    }

    private static String value(Activity a, int item) {
        return ((CarAffinityFormItem) a.findViewById(item)).getFieldValue();
    }

    @Test
    public void formFiltersShowTheLiveCount() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        SearchCarActivity search = Robolectric.buildActivity(SearchCarActivity.class).setup().get();
        awaitCount(search, "10");

        search.findViewById(R.id.form_fuel).performClick();
        Screens.tapItems("Benzina");
        Screens.ok();
        awaitCount(search, "5");
        search.findViewById(R.id.form_gear).performClick();
        Screens.tapItems("Manuale");
        awaitCount(search, "4");
        assertEquals("Benzina", value(search, R.id.form_fuel));

        search.findViewById(R.id.form_price).performClick();
        Screens.dialog();
        com.alnoro.caraffinity.dialogs.NumberPickerPairDialog prices = (com.alnoro.caraffinity.dialogs.NumberPickerPairDialog)
                search.getSupportFragmentManager().findFragmentByTag("PriceDialog");
        prices.getNpFrom().setValue(3);
        prices.getNpTo().setValue(5);
        Screens.ok();
        awaitCount(search, "3");

        search.findViewById(R.id.form_position).performClick();
        Screens.ok();
        assertEquals("Cap non valido", ShadowToast.getTextOfLatestToast());
        search.findViewById(R.id.form_position).performClick();
        ((EditText) Screens.dialog().findViewById(R.id.dialog_et)).setText("20121");
        Screens.ok();
        Screens.tapItems("50 km");
        awaitCount(search, "2");
        assertEquals("Cap: 20121, 50 km", value(search, R.id.form_position));

        search.findViewById(R.id.form_more_options).performClick();
        assertEquals(android.view.View.VISIBLE, search.findViewById(R.id.more_options_layout).getVisibility());
    }

    /** Taps the row with the given name on a picker screen and hands its answer back to the form. */
    private static Activity pick(SearchCarActivity search, Class<? extends Activity> picker, int listId, String... names) {
        Intent request = Jobs.started(picker);
        Activity screen = Robolectric.buildActivity(picker, request).setup().get();
        ListView list = (ListView) screen.findViewById(listId);
        for (String name : names) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                if (name.equals(row.getTag(R.id.tag_row_name))) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
            }
        }
        if (!screen.isFinishing()) {
            screen.findViewById(R.id.action_bar_right_text).performClick();
        }
        shadowOf(search).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    @Test
    public void brandFamilyAndVersionsComeFromThePickers() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        SearchCarActivity search = Robolectric.buildActivity(SearchCarActivity.class).setup().get();
        awaitCount(search, "10");
        search.findViewById(R.id.form_brand).performClick();
        pick(search, CarBrandsActivity.class, R.id.brands_lv_simple_brands, "Fiat");
        assertEquals("Fiat", value(search, R.id.form_brand));
        pick(search, CarFamiliesActivity.class, R.id.families_lv_families, "Panda");
        assertEquals("Panda", value(search, R.id.form_family));
        awaitCount(search, "3");
        assertEquals(android.view.View.VISIBLE, search.findViewById(R.id.form_version).getVisibility());
        search.findViewById(R.id.form_version).performClick();
        pick(search, CarVersionsActivity.class, R.id.families_lv_families, "Panda 1.2 Easy", "Panda 0.9 TwinAir Lounge");
        assertEquals("Panda 0.9 TwinAir Lounge, Panda 1.2 Easy", value(search, R.id.form_version));
        awaitCount(search, "2");
    }
}
