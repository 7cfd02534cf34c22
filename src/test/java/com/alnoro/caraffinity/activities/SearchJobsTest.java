/*
 * Robolectric tests that sign a user in through Jobs and then drive SearchCarActivity and
 * SavedSearchesActivity as a user would: they fill the form, use the pickers and dialogs, page and
 * reorder the results, and save, edit, run and delete searches. Checks read the live count on the
 * fire button, list adapters, toasts and fragments, and also query the network helper to see what
 * the server holds. Screens change asynchronously, so nearly every check polls with Jobs.await
 * rather than asserting straight away. The fixed counts (5, 4, 3, 2, 27, 8) hold only for the data
 * the backend answers with; allUsed() gives the starting count, so that figure can change without
 * touching the tests.
 */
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

    /**
     * The fire button's label is the count followed by " Risultati", so an expected "5" waits for
     * "5 Risultati". Polling lets the count arrive late, after the form's request returns.
     */
    private static void awaitCount(SearchCarActivity search, String expected) throws Exception {
        final TextView fire = (TextView) search.findViewById(R.id.search_car_bt_fire);
        Jobs.await(() -> (expected + " Risultati").equals(fire.getText().toString()));
    }

    /** Sets the price range by the positions of its two wheels. */
    private static void pickPrices(SearchCarActivity search, int from, int to) {
        search.findViewById(R.id.form_price).performClick();
        Screens.dialog();
        // The cast needs the fragment tagged "PriceDialog" to be a NumberPickerPairDialog. If no
        // fragment has that tag, findFragmentByTag gives null and the setValue calls throw
        // NullPointerException. The values set are wheel positions, not euros.
        com.alnoro.caraffinity.dialogs.NumberPickerPairDialog prices = (com.alnoro.caraffinity.dialogs.NumberPickerPairDialog)
                search.getSupportFragmentManager().findFragmentByTag("PriceDialog");
        prices.getNpFrom().setValue(from);
        prices.getNpTo().setValue(to);
        Screens.ok();
    }

    /** The used cars from 1,000 euros on, which the form counts before any choice. */
    private static int allUsed() throws Exception {
        // This asks the server directly rather than reading the screen, so the expected first
        // count follows whatever data the backend holds. The call blocks and any network failure
        // is thrown to the test.
        java.util.Map<String, Object> q = new java.util.HashMap<>();
        q.put("PriceStart", 1000);
        return com.alnoro.caraffinity.network.CarAffinityNetHelper.getInstance(
                org.robolectric.RuntimeEnvironment.getApplication()).getSearchResultsCount(q);
    }

    private static String value(Activity a, int item) {
        // Casts the view to CarAffinityFormItem, so an id that names another kind of view throws
        // ClassCastException.
        return ((CarAffinityFormItem) a.findViewById(item)).getFieldValue();
    }

    @Test
    public void formFiltersShowTheLiveCount() throws Exception {
        // The sign-in comes before the activity is built, so the form's first requests are made as
        // this user.
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        SearchCarActivity search = Robolectric.buildActivity(SearchCarActivity.class).setup().get();
        awaitCount(search, String.valueOf(allUsed()));

        search.findViewById(R.id.form_fuel).performClick();
        Screens.tapItems("Benzina");
        Screens.ok();
        // The filters stack: Benzina brings 5 results, adding Manuale brings 4, and price
        // positions 3 to 5 bring 3. Unlike the fuel choice, the gear choice is not followed by
        // Screens.ok.
        awaitCount(search, "5");
        search.findViewById(R.id.form_gear).performClick();
        Screens.tapItems("Manuale");
        awaitCount(search, "4");
        assertEquals("Benzina", value(search, R.id.form_fuel));

        pickPrices(search, 3, 5);
        awaitCount(search, "3");

        search.findViewById(R.id.form_position).performClick();
        // With no location and an empty CAP field, confirming the position dialog gives the "Cap
        // non valido" toast.
        Screens.ok();
        assertEquals("Cap non valido", ShadowToast.getTextOfLatestToast());
        // Grants the permission and simulates a fix at 45.47 N, 9.18 E, so that the myLocation
        // button has a position to turn into a CAP.
        shadowOf(search.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location milan = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        milan.setLatitude(45.47);
        milan.setLongitude(9.18);
        shadowOf((android.location.LocationManager) search.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(milan);
        search.findViewById(R.id.form_position).performClick();
        final EditText cap = (EditText) Screens.dialog().findViewById(R.id.dialog_et);
        Screens.dialog().findViewById(R.id.myLocation).performClick();
        // Waits until the position dialog's text field reads 20121, filled from the simulated fix.
        Jobs.await(() -> "20121".equals(cap.getText().toString()));
        Screens.ok();
        // The radius list follows the CAP dialog. With 50 km the count falls to 2, and the item
        // summary joins the CAP and the radius.
        Screens.tapItems("50 km");
        awaitCount(search, "2");
        assertEquals("Cap: 20121, 50 km", value(search, R.id.form_position));

        search.findViewById(R.id.form_more_options).performClick();
        assertEquals(android.view.View.VISIBLE, search.findViewById(R.id.more_options_layout).getVisibility());
    }

    @Test
    public void brandFamilyAndVersionsComeFromThePickers() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        // The controller is kept, and not only the activity, because Screens.pick takes the
        // controller to finish each picker.
        org.robolectric.android.controller.ActivityController<SearchCarActivity> form =
                Robolectric.buildActivity(SearchCarActivity.class).setup();
        SearchCarActivity search = form.get();
        awaitCount(search, String.valueOf(allUsed()));
        search.findViewById(R.id.form_brand).performClick();
        Screens.pick(form, CarBrandsActivity.class, R.id.brands_lv_simple_brands, "Fiat");
        assertEquals("Fiat", value(search, R.id.form_brand));
        // No click on form_family comes before this pick; the test relies on the family picker
        // following the brand choice.
        Screens.pick(form, CarFamiliesActivity.class, R.id.families_lv_families, "Panda");
        assertEquals("Panda", value(search, R.id.form_family));
        awaitCount(search, "3");
        // The version item is checked as visible only once a family has been chosen.
        assertEquals(android.view.View.VISIBLE, search.findViewById(R.id.form_version).getVisibility());
        search.findViewById(R.id.form_version).performClick();
        Screens.pick(form, CarVersionsActivity.class, R.id.families_lv_families, "Panda 1.2 Easy", "Panda 0.9 TwinAir Lounge");
        // The versions are tapped as 1.2 Easy and then 0.9 TwinAir, but the summary is expected to
        // list 0.9 TwinAir first.
        assertEquals("Panda 0.9 TwinAir Lounge, Panda 1.2 Easy", value(search, R.id.form_version));
        awaitCount(search, "2");
    }

    private static ListView results(SearchCarActivity search) {
        return (ListView) search.findViewById(R.id.list);
    }

    private static int price(ListView list, int row) {
        // Casts the adapter item to CarAd and truncates its price to an int.
        return ((com.alnoro.caraffinity.entities.CarAd) list.getAdapter().getItem(row)).getPrice().intValue();
    }

    @Test
    public void resultsPageOnScrollReorderAndShowNoResults() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        final SearchCarActivity search = Robolectric.buildActivity(SearchCarActivity.class).setup().get();
        awaitCount(search, String.valueOf(allUsed()));
        search.findViewById(R.id.form_more_options).performClick();
        // The search is started with the extra options panel open.
        search.findViewById(R.id.search_car_bt_fire).performClick();
        // two featured cars come first, then the first page of 25
        Jobs.await(() -> results(search) != null && results(search).getAdapter().getCount() == 27);
        // the row's texts stand beside the photo, not squeezed out by the icons
        Jobs.await(() -> results(search).getChildCount() > 0);
        // Width is measured in pixels after layout. A price text of 100 pixels or less fails the
        // test.
        assertTrue(results(search).getChildAt(0).findViewById(R.id.row_car_tv_price).getWidth() > 100);
        // Selecting row 26, the last of the 27, scrolls to the end so that the next page loads.
        // The expected total of two featured rows plus allUsed() holds only while all the used
        // cars fit in two pages of 25, that is allUsed() at most 50.
        results(search).setSelection(26);
        final int pagesOneAndTwo = allUsed() + 2;
        Jobs.await(() -> results(search).getAdapter().getCount() == pagesOneAndTwo);

        search.findViewById(R.id.action_bar_right_text).performClick();
        Screens.tapItems("Prezzo crescente");
        // After an ascending reorder the list is back to 27 rows. Row 2 is the first row after the
        // two featured ones and must cost 6900.
        Jobs.await(() -> results(search).getAdapter().getCount() == 27 && price(results(search), 2) == 6900);
        assertTrue(price(results(search), 3) <= price(results(search), 4));

        // a reorder that fails offline, then a new search from the form: its results are listed
        Jobs.online(false);
        search.findViewById(R.id.action_bar_right_text).performClick();
        Screens.tapItems("Prezzo decrescente");
        // A reorder made while offline gives the no-connectivity toast.
        Jobs.await(() -> "Connettività internet assente.".equals(ShadowToast.getTextOfLatestToast()));
        Jobs.online(true);
        // Going back shows the form again; form_price reappears in the same activity.
        search.onBackPressed();
        Jobs.await(() -> search.findViewById(R.id.form_price) != null);
        search.findViewById(R.id.search_car_bt_fire).performClick();
        Jobs.await(() -> results(search) != null && results(search).getAdapter().getCount() == 27);

        search.onBackPressed();
        Jobs.await(() -> search.findViewById(R.id.form_price) != null);
        search.findViewById(R.id.form_more_options).performClick();
        assertEquals(android.view.View.VISIBLE, search.findViewById(R.id.more_options_layout).getVisibility());
        // Both wheels at position 1 leave no matching cars, so firing the search shows the dialog
        // tagged "nocarsDialog".
        pickPrices(search, 1, 1);
        search.findViewById(R.id.search_car_bt_fire).performClick();
        Jobs.await(() -> search.getSupportFragmentManager().findFragmentByTag("nocarsDialog") != null);
    }

    @Test
    public void anOpenChoiceIsDroppedWhenTheFormIsRebuilt() throws Exception {
        Jobs.signIn("mario.rossi@example.com", "segreta1");
        final org.robolectric.android.controller.ActivityController<SearchCarActivity> form =
                Robolectric.buildActivity(SearchCarActivity.class).setup();
        // The loop variable is final because the lambdas passed to Jobs.await capture it.
        for (final int item : new int[] {R.id.form_gear, R.id.form_fuel, R.id.form_price}) {
            Jobs.await(() -> form.get().findViewById(item) != null);
            form.get().findViewById(item).performClick();
            assertTrue(Screens.dialog().isShowing());
            // a rotation rebuilds the screen; the choice, which has lost its answer, is not shown again
            form.recreate();
            Jobs.await(() -> form.get().findViewById(item) != null);
            Screens.assertNoDialogFragmentShown(form.get());
        }
    }

    private static java.util.List<java.util.Map<String, Object>> searchesOf(com.alnoro.caraffinity.network.CarAffinityNetHelper net) throws Exception {
        // Reads only page 1 of the saved searches. The tests here expect at most one saved search,
        // so that page is enough.
        return net.getSavedSearches(1).getList();
    }

    private static String actionText(Activity a) {
        return ((TextView) a.findViewById(R.id.action_bar_right_text)).getText().toString();
    }

    @Test
    public void aSearchIsSavedEditedAndDeleted() throws Exception {
        // signIn gives back the network helper signed in as this user; searchesOf uses it later to
        // see the server's saved searches.
        com.alnoro.caraffinity.network.CarAffinityNetHelper net = Jobs.signIn("luca.verdi@example.com", "segreta3");
        SearchCarActivity search = Robolectric.buildActivity(SearchCarActivity.class).setup().get();
        awaitCount(search, String.valueOf(allUsed()));
        search.findViewById(R.id.form_fuel).performClick();
        Screens.tapItems("Diesel");
        Screens.ok();
        search.findViewById(R.id.search_car_bt_fire).performClick();
        Jobs.await(() -> results(search) != null && results(search).getAdapter().getCount() > 0);
        search.findViewById(R.id.action_bar_iv_first_right_action).performClick();
        // The save icon opens a dialog, and Screens.ok confirms it.
        Screens.ok();
        Jobs.await(() -> search.getString(R.string.ricerca_salvata).equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one saved search is expected, so this account must start with none.
        assertEquals(1, searchesOf(net).size());
        // The Id is read as a Number and converted with intValue, so any boxed numeric type the
        // parser gives works.
        final int id = ((Number) searchesOf(net).get(0).get("Id")).intValue();

        Intent editIntent = new Intent(search, SearchCarActivity.class).setAction(SearchCarActivity.EDIT_SAVED_SEARCH)
                .putExtra("savedSearchId", id);
        org.robolectric.android.controller.ActivityController<SearchCarActivity> editForm =
                Robolectric.buildActivity(SearchCarActivity.class, editIntent).setup();
        final SearchCarActivity edit = editForm.get();
        // Opening with EDIT_SAVED_SEARCH is checked by the action-bar text "Salva" and by the form
        // being rebuilt with the saved fuel, Diesel.
        Jobs.await(() -> edit.findViewById(R.id.form_brand) != null && "Salva".equals(actionText(edit)));
        assertEquals("Diesel", value(edit, R.id.form_fuel));
        edit.findViewById(R.id.form_brand).performClick();
        Screens.pick(editForm, CarBrandsActivity.class, R.id.brands_lv_simple_brands, "BMW");
        Screens.pick(editForm, CarFamiliesActivity.class, R.id.families_lv_families, "Serie 3");
        assertEquals("Salva", actionText(edit));
        // Clears the toast from the first save. Without this, the await below would match the old
        // "ricerca salvata" toast before the edit is saved.
        ShadowToast.reset();
        edit.findViewById(R.id.action_bar_right_text).performClick();
        Jobs.await(() -> edit.getString(R.string.ricerca_salvata).equals(ShadowToast.getTextOfLatestToast()));
        java.util.Map<?, ?> criteria = (java.util.Map<?, ?>) searchesOf(net).get(0).get("SearchEngineSerialized");
        // assertEquals receives Object arguments here, so it passes only if the stored value
        // equals Integer 301; a Long 301 would not be equal.
        assertEquals(301, criteria.get("IdFamily"));

        Intent runIntent = new Intent(search, SearchCarActivity.class).setAction(SearchCarActivity.RETRIEVE_SAVED_SEARCH)
                .putExtra("savedSearchId", id);
        final SearchCarActivity run = Robolectric.buildActivity(SearchCarActivity.class, runIntent).setup().get();
        Jobs.await(() -> results(run) != null && results(run).getAdapter().getCount() > 0);
        run.findViewById(R.id.action_bar_iv_first_right_action).performClick();
        // The menu entry "Modifica la ricerca salvata" takes the running search back to its form.
        // There the gear is changed and the search is run again.
        Screens.tapItems("Modifica la ricerca salvata");
        Jobs.await(() -> run.findViewById(R.id.form_gear) != null);
        run.findViewById(R.id.form_gear).performClick();
        Screens.tapItems("Automatico");
        run.findViewById(R.id.search_car_bt_fire).performClick();
        Jobs.await(() -> results(run) != null);
        run.onBackPressed();
        Jobs.await(() -> run.findViewById(R.id.form_gear) != null);
        // After going back, the changed gear stays on the form and the action still reads "Salva".
        assertEquals("Automatico", value(run, R.id.form_gear));
        assertEquals("Salva", actionText(run));

        Robolectric.buildActivity(SearchCarActivity.class, runIntent).setup();
        // This extra launch only waits for some toast to appear; which toast it is is not checked.
        Jobs.await(() -> ShadowToast.getLatestToast() != null);
        final SearchCarActivity again = Robolectric.buildActivity(SearchCarActivity.class, runIntent).setup().get();
        Jobs.await(() -> results(again) != null && results(again).getAdapter().getCount() > 0);
        again.findViewById(R.id.action_bar_iv_first_right_action).performClick();
        Screens.tapItems("Elimina la ricerca salvata");
        Jobs.await(() -> "Ricerca Eliminata".equals(ShadowToast.getTextOfLatestToast()));
        // After "Ricerca Eliminata", the server's first page of saved searches must be empty.
        assertTrue(searchesOf(net).isEmpty());
    }

    @Test
    public void savedSearchesAreListedToggledRunAndDeleted() throws Exception {
        com.alnoro.caraffinity.network.CarAffinityNetHelper seller = Jobs.signIn("giulia.bianchi@example.com", "segreta2");
        com.alnoro.caraffinity.network.CarAffinityNetHelper net = Jobs.signIn("mario.rossi@example.com", "segreta1");
        java.util.Map<String, Object> criteria = new java.util.HashMap<>();
        criteria.put("CodMar", 4);
        // The saved search holds only the brand code 4, and it is saved while mario is signed in.
        net.saveSearch(criteria);
        // a Giulietta goes on sale after the search was saved
        Thread.sleep(5);
        java.util.Map<String, Object> ad = new java.util.HashMap<>();
        String[][] fields = {{"Name", "Giulia"}, {"Cap", "00184"}, {"Province", "RM"}, {"City", "Roma"}, {"Mobile", "3337654321"}};
        for (String[] f : fields) {
            ad.put(f[0], f[1]);
        }
        ad.put("CodMar", 4);
        ad.put("IdFamily", 401);
        ad.put("CodAll", 40111);
        ad.put("Mileage", "41000");
        ad.put("Price", 10900);
        ad.put("IdColor", 2);
        // The seller helper's token is cleared before signing giulia in again to insert the ad;
        // mario is then signed back in for the screens.
        seller.setCurrentToken(null);
        Jobs.signIn("giulia.bianchi@example.com", "segreta2").insertMyCarForSale(ad);
        Jobs.signIn("mario.rossi@example.com", "segreta1");

        final SavedSearchesActivity saved = Robolectric.buildActivity(SavedSearchesActivity.class).setup().get();
        final ListView list = (ListView) saved.findViewById(R.id.list_car_ad_lv);
        Jobs.await(() -> list.getAdapter().getCount() == 1);
        // Each row is built again through getView rather than read from the ListView, so the check
        // sees the adapter's current state.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.row_news_image).getVisibility());
        // With brand 4 the saved search finds 8 cars, and the "new" image is shown because one of
        // them was added after the save.
        assertEquals("8 auto trovate", ((TextView) row.findViewById(R.id.row_ss_auto_trovate)).getText().toString());

        // The action-bar text switches the list to its editing layout, so the row is built again
        // to see row_layout_dark2.
        saved.findViewById(R.id.action_bar_right_text).performClick();
        row = list.getAdapter().getView(0, null, list);
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.row_layout_dark2).getVisibility());
        row.findViewById(R.id.row_ss_toggle_push).performClick();
        // The result is read back from the server through first(). The await keeps polling until
        // the toggle's request has stored false.
        Jobs.await(() -> Boolean.FALSE.equals(first(net).get("IsNotificationPushActive")));

        Screens.tapRow(list, 0);
        // Robolectric records started activities without launching them, so the intent from the
        // row tap is used to build the results screen here.
        Intent runIntent = Jobs.started(SearchCarActivity.class);
        final SearchCarActivity run = Robolectric.buildActivity(SearchCarActivity.class, runIntent).setup().get();
        Jobs.await(() -> results(run) != null && results(run).getAdapter().getCount() == 8);
        int newRows = 0;
        for (int i = 0; i < 8; i++) {
            android.view.View r = results(run).getAdapter().getView(i, null, results(run));
            newRows += r.findViewById(R.id.row_car_ad_iv_new_auto).getVisibility() == android.view.View.VISIBLE ? 1 : 0;
        }
        // Only one of the 8 results, the ad inserted after the save, carries the new-car icon.
        assertEquals(1, newRows);

        // The delete control is clicked on the row view built at the editing step. Its dialog is
        // confirmed, and both the list and the server must end up empty.
        row.findViewById(R.id.row_ss_delete).performClick();
        Screens.ok();
        Jobs.await(() -> list.getAdapter().getCount() == 0);
        assertTrue(searchesOf(net).isEmpty());
    }

    private static java.util.Map<String, Object> first(com.alnoro.caraffinity.network.CarAffinityNetHelper net) {
        // Any failure, including an empty list's IndexOutOfBoundsException, gives an empty map.
        // The await at the push toggle then keeps polling instead of throwing.
        try {
            return searchesOf(net).get(0);
        } catch (Exception e) {
            return new java.util.HashMap<>();
        }
    }
}
