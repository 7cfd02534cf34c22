/*
 * Robolectric tests for the user's own cars: adding and editing a car, building a sale ad, and
 * taking, replacing and deleting its photos. newBmw fills the add-car form the way a user does,
 * and three tests build on it. MediaScanner and installCamera give the device a media store and a
 * camera, so shoot and fromGallery can write real JPEG files and hand results back to
 * TakePhotosActivity. After each save, the tests read the garage back from CarAffinityNetHelper
 * and find the car by its all-id or its id.
 */
package com.alnoro.caraffinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alnoro.caraffinity.Jobs;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.Screens;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.views.CarAffinityFormItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs D3-D6: my cars, their ads and photos. */
@RunWith(RobolectricTestRunner.class)
public class MyCarJobsTest {

    /**
     * Scans the account's garage for the id, skipping null entries. Returns null when no car
     * matches.
     */
    static CarAd myCar(CarAffinityNetHelper net, int id) throws Exception {
        for (CarAd car : net.getGarage().getMyCars()) {
            if (car != null && car.getId() == id) {
                return car;
            }
        }
        return null;
    }

    /**
     * Focuses the form item's inner EditText, sets the text, then clears focus. This follows the
     * order of a user's typing, so any handling tied to focus changes runs.
     */
    static void typeInto(android.app.Activity a, int item, String text) {
        EditText field = (EditText) ((CarAffinityFormItem) a.findViewById(item)).findViewById(R.id.form_item_value);
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    /** A new BMW 320d on the add-car screen, with every field filled as the user does. */
    static EditCarActivity newBmw(String km) throws Exception {
        // Keeps the controller, because Screens.pick needs it to deliver the brand and family
        // choices back to this screen.
        ActivityController<EditCarActivity> form = Robolectric.buildActivity(EditCarActivity.class).setup();
        final EditCarActivity add = form.get();
        // Saving an empty form first checks validation: a toast asks for a brand.
        add.findViewById(R.id.edit_car_l_save_car).performClick();
        assertEquals("Seleziona un Brand", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.form_brand).performClick();
        Screens.pick(form, CarBrandsActivity.class, R.id.brands_lv_simple_brands, "BMW");
        Screens.pick(form, CarFamiliesActivity.class, R.id.families_lv_families, "Serie 3");
        // Accepts the month and year dialog as it opens.
        add.findViewById(R.id.form_month_year).performClick();
        Screens.ok();
        typeInto(add, R.id.form_km, km);
        add.findViewById(R.id.form_fuel).performClick();
        // With the first fuel chosen, opening the equipment choice shows the "noAll" dialog,
        // meaning there is no trim to pick. The fuel is then changed before a trim can be chosen.
        Screens.tapItems("GPL");
        add.findViewById(R.id.form_equipment).performClick();
        Jobs.await(() -> add.getSupportFragmentManager().findFragmentByTag("noAll") != null);
        add.findViewById(R.id.form_fuel).performClick();
        Screens.tapItems("Diesel");
        add.findViewById(R.id.form_equipment).performClick();
        // Waits until the trim dialog lists exactly one trim for the chosen brand, family and
        // fuel.
        Jobs.await(() -> Screens.dialog() != null && Screens.dialog().getListView() != null
                && Screens.dialog().getListView().getAdapter().getCount() == 1);
        Screens.tapItems("320d 190 CV Sport");
        return add;
    }

    @Test
    public void aCarIsAddedWithItsTrimAndAnotherEdited() throws Exception {
        CarAffinityNetHelper net = Jobs.signIn("luca.verdi@example.com", "segreta3");
        final EditCarActivity add = newBmw("15000");
        add.findViewById(R.id.edit_car_l_save_car).performClick();
        Jobs.started(MyCarsActivity.class);
        List<CarAd> mine = net.getGarage().getMyCars();
        CarAd added = null;
        for (CarAd c : mine) {
            // Keeps the last car whose all-id is 30111, the value the added car is expected to
            // carry. The null check comes first because getAllId returns a boxed Integer.
            added = c != null && c.getAllId() != null && c.getAllId() == 30111 ? c : added;
        }
        assertNotNull(added);
        assertEquals(Integer.valueOf(15000), added.getMileage());

        // Opens the edit screen for car 1010, passed as the "Car" parcelable extra, so the form
        // starts filled from that car.
        Intent editIntent = new Intent(RuntimeEnvironment.getApplication(), EditCarActivity.class)
                .putExtra("Car", (Parcelable) myCar(net, 1010));
        final EditCarActivity edit = Robolectric.buildActivity(EditCarActivity.class, editIntent).setup().get();
        assertEquals("Giulietta", ((CarAffinityFormItem) edit.findViewById(R.id.form_family)).getFieldValue());
        typeInto(edit, R.id.form_km, "125000");
        edit.findViewById(R.id.edit_car_l_save_car).performClick();
        // The mileage is only read back from the server after the "Dati aggiornati" toast confirms
        // the update.
        Jobs.await(() -> "Dati aggiornati".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Integer.valueOf(125000), myCar(net, 1010).getMileage());
    }

    @Test
    public void anOpenChoiceIsDroppedWhenTheAdIsRebuilt() throws Exception {
        CarAffinityNetHelper net = Jobs.signIn("luca.verdi@example.com", "segreta3");
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditCarOnSaleActivity.class)
                .putExtra("Car", (Parcelable) myCar(net, 1002));
        final ActivityController<EditCarOnSaleActivity> ad = Robolectric.buildActivity(EditCarOnSaleActivity.class, edit).setup();
        // The same check runs for three choice items: open the choice, recreate the activity, and
        // expect no dialog fragment.
        for (final int item : new int[] {R.id.form_previous_owners, R.id.form_month_year, R.id.form_color}) {
            // the colours come from the server: their choice opens once they are in
            Jobs.await(() -> {
                // The tap is repeated inside the wait, because a tap before the colours arrive
                // opens nothing.
                ad.get().findViewById(item).performClick();
                return Screens.dialog() != null && Screens.dialog().isShowing();
            });
            // a rotation rebuilds the screen; the choice, which has lost its answer, is not shown again
            ad.recreate();
            Screens.assertNoDialogFragmentShown(ad.get());
        }
    }

    /** The device's media store: it hands a scanned file back as it is, and lists the gallery's one picture. */
    public static class MediaScanner extends android.content.ContentProvider {
        /**
         * Set by fromGallery and read by query. It is static because Robolectric creates the
         * provider instance itself.
         */
        static java.io.File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new java.io.File(arg)));
            return out;
        }

        @Override
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(p);
            c.addRow(new Object[] {picture.getAbsolutePath()});
            return c;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** A camera app on the device, which writes a real JPEG where it is asked to. */
    private static void installCamera() {
        // Registers MediaScanner under the media store's authority, so the screen's media store
        // calls reach it.
        Robolectric.buildContentProvider(MediaScanner.class).create(android.provider.MediaStore.AUTHORITY);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Makes the image-capture intent resolve to an activity, so the screen offers the camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Taps the slot, picks the camera (after "Aggiorna Foto" on a photo already there) and takes a shot. */
    private static void shoot(TakePhotosActivity photos, int slot, boolean replace) throws Exception {
        // Grants storage permissions before the tap, so no permission request comes between the
        // tap and the choice dialogs.
        shadowOf(photos).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photos.findViewById(slot).performClick();
        // A slot that already has a photo first asks what to do; OK is "Aggiorna Foto". The
        // negative button of the next dialog then picks the camera.
        if (replace) {
            Screens.ok();
        }
        Screens.button(android.content.DialogInterface.BUTTON_NEGATIVE);
        org.robolectric.shadows.ShadowActivity.IntentForResult shot;
        // Skips any other started-for-result intents until the image-capture one.
        do {
            shot = shadowOf(photos).getNextStartedActivityForResult();
        } while (!android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.intent.getAction()));
        android.net.Uri out = shot.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // Writes a 1600 × 1200 JPEG at the EXTRA_OUTPUT path, just as a camera app would, before
        // reporting success.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(1600, 1200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "jpg", new java.io.File(out.getPath()));
        // The data is null because the photo is already at the output path.
        shadowOf(photos).receiveResult(shot.intent, android.app.Activity.RESULT_OK, null);
    }

    /** Taps the slot, picks the gallery and chooses its picture. */
    private static void fromGallery(TakePhotosActivity photos, int slot) throws Exception {
        shadowOf(photos).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 1200 × 900 JPEG in a new temp file becomes the gallery's only picture, which the
        // provider's query returns.
        MediaScanner.picture = java.io.File.createTempFile("gallery", ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(1200, 900, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", MediaScanner.picture);
        photos.findViewById(slot).performClick();
        // OK in the source dialog picks the gallery.
        Screens.ok();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick;
        do {
            pick = shadowOf(photos).getNextStartedActivityForResult();
        } while (!Intent.ACTION_PICK.equals(pick.intent.getAction()));
        // The returned content URI is resolved by the screen through MediaScanner's query, which
        // gives the temp file's path.
        shadowOf(photos).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void anAdIsMadeWithThreePhotosThenOneReplacedAndOneDeleted() throws Exception {
        CarAffinityNetHelper net = Jobs.signIn("mario.rossi@example.com", "segreta1");
        installCamera();
        EditCarActivity add = newBmw("20000");
        // Putting the car up for sale opens the ad screen.
        add.findViewById(R.id.edit_car_l_car_for_sale).performClick();
        final EditCarOnSaleActivity sale = Robolectric.buildActivity(EditCarOnSaleActivity.class,
                Jobs.started(EditCarOnSaleActivity.class)).setup().get();
        // Waits for the ad form to fill the user's name from the account; the month and year show
        // the value chosen on the car form.
        Jobs.await(() -> "Mario".equals(((CarAffinityFormItem) sale.findViewById(R.id.form_user_name)).getFieldValue()));
        assertEquals("Gennaio 2026", ((CarAffinityFormItem) sale.findViewById(R.id.form_month_year)).getFieldValue());
        typeInto(sale, R.id.form_price, "18500");
        typeInto(sale, R.id.form_mobile_phone, "3330001111");
        // Taps the colour item until its dialog holds the colour list, because colours load from
        // the server.
        Jobs.await(() -> { sale.findViewById(R.id.form_color).performClick(); return Screens.dialog() != null
                && Screens.dialog().findViewById(R.id.listColor) != null; });
        ListView colors = (ListView) Screens.dialog().findViewById(R.id.listColor);
        // Picks the colour at row 1, which the ad reloaded later must show as "Nero".
        colors.getAdapter().getView(1, null, colors).findViewById(R.id.colorName).performClick();
        sale.findViewById(R.id.new_car_for_sale_l_proceed).performClick();
        TakePhotosActivity photos = Robolectric.buildActivity(TakePhotosActivity.class,
                Jobs.started(TakePhotosActivity.class)).setup().get();
        // Three photos: two shots and one gallery pick.
        shoot(photos, R.id.take_photos_iv_front_side, false);
        shoot(photos, R.id.take_photos_iv_back_side, false);
        fromGallery(photos, R.id.take_photos_iv_front);
        photos.findViewById(R.id.take_photos_bt_for_sale).performClick();
        Jobs.started(MyCarsActivity.class);
        CarAd ad = null;
        for (CarAd c : net.getGarage().getMyCars()) {
            ad = c != null && c.getAllId() != null && c.getAllId() == 30111 ? c : ad;
        }
        assertNotNull(ad);
        assertEquals(Integer.valueOf(18500), ad.getPrice());
        List<?> online = net.getMyCarPhotos(ad.getId());
        assertEquals(3, online.size());

        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditCarOnSaleActivity.class)
                .putExtra("Car", (Parcelable) myCar(net, ad.getId())).putExtra("fetchonlinephotos", true);
        final EditCarOnSaleActivity editSale = Robolectric.buildActivity(EditCarOnSaleActivity.class, edit).setup().get();
        Jobs.await(() -> "Nero".equals(((CarAffinityFormItem) editSale.findViewById(R.id.form_color)).getFieldValue()));
        TakePhotosActivity again = onlinePhotos(editSale);
        // Replaces the back-side photo, then taps the front slot and presses the negative button,
        // "Elimina Foto", to delete that photo.
        shoot(again, R.id.take_photos_iv_back_side, true);
        again.findViewById(R.id.take_photos_iv_front).performClick();
        Screens.button(android.content.DialogInterface.BUTTON_NEGATIVE);
        again.findViewById(R.id.take_photos_bt_for_sale).performClick();
        Jobs.started(MyCarsActivity.class);
        List<?> after = net.getMyCarPhotos(ad.getId());
        assertEquals(2, after.size());
        // Each online photo is a map with an "id". The first entry is expected to be the main
        // photo, which keeps its id while the others change.
        Object main = ((java.util.Map<?, ?>) after.get(0)).get("id");
        assertEquals(((java.util.Map<?, ?>) online.get(0)).get("id"), main);

        // a shot that replaces a photo, then "Elimina Foto" on it: neither the old nor the new one stays;
        // a shot over the main photo takes its place
        TakePhotosActivity third = onlinePhotos(editSale);
        // Shoots over the back-side photo, then deletes the new shot, so neither the old nor the
        // new back-side photo remains.
        shoot(third, R.id.take_photos_iv_back_side, true);
        third.findViewById(R.id.take_photos_iv_back_side).performClick();
        Screens.button(android.content.DialogInterface.BUTTON_NEGATIVE);
        // Shoots over the main photo. The one photo left must then have a new id.
        shoot(third, R.id.take_photos_iv_front_side, true);
        third.findViewById(R.id.take_photos_bt_for_sale).performClick();
        Jobs.started(MyCarsActivity.class);
        List<?> last = net.getMyCarPhotos(ad.getId());
        assertEquals(1, last.size());
        assertNotEquals(main, ((java.util.Map<?, ?>) last.get(0)).get("id"));
    }

    /** The ad's photo screen, once the ad's online photos are in their slots. */
    private static TakePhotosActivity onlinePhotos(EditCarOnSaleActivity sale) throws Exception {
        // Opens the photo screen from the ad, then waits until the back-side slot's click listener
        // differs from the one set during setup. The change marks the online photos as bound to
        // their slots.
        sale.findViewById(R.id.new_car_for_sale_l_proceed).performClick();
        TakePhotosActivity photos = Robolectric.buildActivity(TakePhotosActivity.class,
                Jobs.started(TakePhotosActivity.class)).setup().get();
        final android.widget.ImageView slot = (android.widget.ImageView) photos.findViewById(R.id.take_photos_iv_back_side);
        final View.OnClickListener initial = shadowOf(slot).getOnClickListener();
        Jobs.await(() -> shadowOf(slot).getOnClickListener() != initial);
        return photos;
    }

    /** One visit to the photo screen from the car's screen: a shot in the slot, then back with the photos. */
    private static void photoVisit(EditCarActivity car, int slot) throws Exception {
        // Robolectric does not return results on its own, so the photo screen's result code and
        // intent are handed back to the car screen by hand.
        car.findViewById(R.id.add_photos).performClick();
        Intent request = Jobs.started(TakePhotosActivity.class);
        TakePhotosActivity photos = Robolectric.buildActivity(TakePhotosActivity.class, request).setup().get();
        shoot(photos, slot, false);
        photos.findViewById(R.id.take_photos_bt_back).performClick();
        shadowOf(car).receiveResult(request, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void photosTakenInTwoVisitsAreAllSaved() throws Exception {
        // A new account, so the garage holds only the car this test saves.
        CarAffinityNetHelper net = CarAffinityNetHelper.getInstance(Jobs.app());
        net.signUp("due.visite@example.com", "Elena");
        net.setCurrentToken(net.getToken());
        installCamera();
        EditCarActivity car = newBmw("30000");
        photoVisit(car, R.id.take_photos_iv_front_side);
        photoVisit(car, R.id.take_photos_iv_back_side);
        // The label is the count followed by the R.string.foto text. "2" shows that the second
        // visit added to the first instead of replacing it.
        assertEquals("2" + car.getString(R.string.foto),
                ((android.widget.TextView) car.findViewById(R.id.edit_car_tv_photos_number)).getText().toString());
        car.findViewById(R.id.edit_car_l_save_car).performClick();
        Jobs.started(MyCarsActivity.class);
        CarAd saved = null;
        // Keeps the last non-null car; the new account has only this one.
        for (CarAd c : net.getGarage().getMyCars()) {
            saved = c != null ? c : saved;
        }
        // Both photos, one from each visit, must be saved with the car.
        assertEquals(2, net.getMyCarPhotos(saved.getId()).size());
    }
}
