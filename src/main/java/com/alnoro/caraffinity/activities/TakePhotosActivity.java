/*
 * Lets the user fill eight fixed photo slots for a car from the camera or the gallery, and scales
 * each chosen image into a new 1024x768 JPEG file. It then either returns the slot-to-path map to
 * the caller or uploads everything to the server. Slot codes 0 to 7 are the keys of takenPhotos
 * and also serve as startActivityForResult request codes, and static tables map each code to its
 * ImageView id and each view id to a placeholder drawable. On request it downloads the car's
 * online photos into the slots and queues online positions for deletion in
 * toBeRemovedPhotoPositions. Calls must run in order: startTakePhotoDialog sets
 * photoSelectionRequestCode, the chosen source sets requestType and mCurrentPhotoPathUri, and
 * onActivityResult reads all three. The save task writes the car data, replaces or deletes online
 * photos, and then uploads the local ones.
 */
package com.alnoro.caraffinity.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.ImageSource;
import com.alnoro.caraffinity.ui.Utils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TakePhotosActivity extends BaseActivity {
    /**
     * Extra keys of the result intent built by the back button: the first carries takenPhotos, the
     * second the queued online positions to delete.
     */
    public static final String TAKEN_PHOTOS_HASH_MAP = "hashMap";
    public static final String REMOVED_PHOTOS_LIST = "removed_list";
    /**
     * Boolean extras read both in setUpViews and in SaveCarForSaleTask; ONLY_UPDATE_PHOTOS makes
     * the save task skip the car data call and take the car id from the "IdCar" extra.
     */
    public static final String FETCH_ONLINE_PHOTOS = "fetchonlinephotos";
    public static final String ONLY_UPDATE_PHOTOS = "onlyUpdatePhotos";
    /**
     * Exact output size of resizePhoto, which scales to both values regardless of the source's
     * shape, so a 4000x3000 source and a 3000x4000 source both end up 1024x768.
     */
    public static final int PHOTO_WIDTH = 1024;
    public static final int PHOTO_HEIGHT = 768;

    /**
     * Values of requestType; onActivityResult uses them to tell a camera result from a gallery
     * result, because its requestCode carries the slot code instead.
     */
    protected static final int CAMERA_REQUEST = 0;
    protected static final int GALLERY_PICTURE = 1;

    /**
     * Request codes for ActivityCompat.requestPermissions, returned to onRequestPermissionsResult;
     * they travel through a different callback from the activity request codes, so sharing the
     * value 1 with GALLERY_PICTURE does not clash.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA_ROLL = 1;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 2;

    private static final String TAG = "TakePhotosActivity";


    /**
     * I due tipi di request per la gallery e la camera.
     */
    private int requestType; //0 per camera, 1 per gallery

    /**
     * Slot code of the dialog currently open; it is passed as the activity request code, so
     * onActivityResult gets it back as requestCode and knows which slot to fill.
     */
    private int photoSelectionRequestCode;

    /**
     * Path URI string of the destination file made by Utils.createImageFile; the camera writes
     * into it, resizePhoto writes the scaled JPEG into it, and onActivityResult sets it back to
     * null after each handled result.
     */
    private String mCurrentPhotoPathUri;
    /**
     * Slot code to path URI of each local photo; setUpViews may replace the whole map with the
     * "carPhotos" extra.
     */
    private HashMap<Integer, String> takenPhotos = new HashMap<>();
    /**
     * Car data sent by the save task; a non-null "IdCar" entry selects an update instead of an
     * insert, and also supplies the car id for fetching online photos.
     */
    private HashMap<String, Object> mRequestForSaleMap = new HashMap<>();

    /**
     * Lista di chiavi per le 8 foto di una vettura.
     * A ogni chiave è associato un id per una imageView e un path dell'immagine nel dispositivo.
     */
    public static final SimpleEntry<Integer, Integer> REQUEST_PHOTO_FRONT_SIDE = new SimpleEntry<>(0, R.id.take_photos_iv_front_side);
    /**
     * Each entry pairs a slot code (key) with its ImageView id (value); the codes run 0 to 7
     * without gaps.
     */
    public static final SimpleEntry<Integer, Integer> REQUEST_PHOTO_BACK_SIDE = new SimpleEntry<>(1, R.id.take_photos_iv_back_side);
    public static final SimpleEntry<Integer, Integer> REQUEST_PHOTO_FRONT = new SimpleEntry<>(2, R.id.take_photos_iv_front);
    public static final SimpleEntry<Integer, Integer> REQUEST_PHOTO_BACK = new SimpleEntry<>(3, R.id.take_photos_iv_back);
    public static final SimpleEntry<Integer, Integer> REQUEST_PHOTO_INSIDE_FRONT = new SimpleEntry<>(4, R.id.take_photos_iv_inside_front);
    public static final SimpleEntry<Integer, Integer> REQUEST_PHOTO_INSIDE_SIDE = new SimpleEntry<>(5, R.id.take_photos_iv_inside_side);
    public static final SimpleEntry<Integer, Integer> REQUEST_PHOTO_SIDE = new SimpleEntry<>(6, R.id.take_photos_iv_side);
    public static final SimpleEntry<Integer, Integer> REQUEST_PHOTO_MISC = new SimpleEntry<>(7, R.id.take_photos_iv_misc);

    /**
     * Mantiene l'ordine in cui vengono salvate le foto in base all'importanza (v. EditCarActivity)
     */
    public static ArrayList<SimpleEntry<Integer, Integer>> PHOTO_ORDERED_KEYS = new ArrayList<>();

    /**
     * Lega il request code di ogni foto all'id della sua imageView.
     */
    public static LinkedHashMap<Integer, Integer> PHOTOS_REQ_CODES_IDS;
    /**
     * View id to placeholder drawable, used to reset a slot when its photo is deleted.
     */
    public static LinkedHashMap<Integer, Integer> PHOTOS_IDS_IMAGES;

    /**
     * Number of online photos whose prefetch has not yet succeeded; set to the list size in
     * FetchOnlinePhotosTask and counted down in each success callback, showing the photos once it
     * reaches zero.
     */
    private Integer onlinePhotoStillToFetch = 0;

    /**
     * Parallel lists in server order: index i gives the URL and the server id of the i-th online
     * photo, and the positions in toBeRemovedPhotoPositions index into onlinePhotoIds.
     */
    private ArrayList<String> onlinePhotoUrls = new ArrayList<>();
    private ArrayList<String> onlinePhotoIds = new ArrayList<>();

    /**
     * Online positions queued for deletion; position 0 is the main photo, which
     * replaceMainPhotoIfNecessary handles differently.
     */
    private ArrayList<Integer> toBeRemovedPhotoPositions = new ArrayList<>();
    /**
     * Online position whose photo the next camera or gallery result will replace, or -1 when none;
     * onActivityResult moves it into toBeRemovedPhotoPositions on success.
     */
    private Integer onlinePhotoToBeRemovedPosition = -1;

    /**
     * Makes onWindowFocusChanged wire the preloaded photos once, so a later focus change does not
     * overwrite listeners set since then by onActivityResult or the online photo setup.
     */
    private boolean mInitialized = false;

    /**
     * On the first focus change, shows each preloaded photo from takenPhotos in its slot and
     * replaces the slot's take-photo listener with the edit dialog.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Iterator<Integer> iterator = takenPhotos.keySet().iterator();
        Integer currentReqCode;
        ImageView currentImageView;
        Integer currentId;
        if (!mInitialized) {
            while (iterator.hasNext()) {
                currentReqCode = iterator.next();
                currentId = PHOTOS_REQ_CODES_IDS.get(currentReqCode);
                currentImageView = (ImageView) findViewById(currentId);
                if (findViewById(currentId) != null)
                    Log.d(TAG, "trovata " + currentId.toString() + " " + takenPhotos.get(currentId));
                Utils.setPictureFromPathUri(takenPhotos.get(currentReqCode), currentImageView);
                // Copied into a final local because the anonymous listener can only capture
                // effectively final values.
                final Integer finalCurrentReqCode = currentReqCode;
                findViewById(currentId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showEditPhotoDialog(finalCurrentReqCode);
                    }
                });
            }
            mInitialized = true;
        }
    }

    static {
        // Upload order by importance, which differs from code order: SIDE (code 6) comes fourth,
        // ahead of BACK (code 3).
        PHOTO_ORDERED_KEYS.add(REQUEST_PHOTO_FRONT_SIDE);
        PHOTO_ORDERED_KEYS.add(REQUEST_PHOTO_BACK_SIDE);
        PHOTO_ORDERED_KEYS.add(REQUEST_PHOTO_FRONT);
        PHOTO_ORDERED_KEYS.add(REQUEST_PHOTO_SIDE);
        PHOTO_ORDERED_KEYS.add(REQUEST_PHOTO_BACK);
        PHOTO_ORDERED_KEYS.add(REQUEST_PHOTO_INSIDE_FRONT);
        PHOTO_ORDERED_KEYS.add(REQUEST_PHOTO_INSIDE_SIDE);
        PHOTO_ORDERED_KEYS.add(REQUEST_PHOTO_MISC);

        // Inserted in code order 0 to 7; showOnlinePhotos relies on this order to put the i-th
        // online photo into the slot with code i.
        PHOTOS_REQ_CODES_IDS = new LinkedHashMap<>();
        PHOTOS_REQ_CODES_IDS.put(REQUEST_PHOTO_FRONT_SIDE.getKey(), REQUEST_PHOTO_FRONT_SIDE.getValue());
        PHOTOS_REQ_CODES_IDS.put(REQUEST_PHOTO_BACK_SIDE.getKey(), REQUEST_PHOTO_BACK_SIDE.getValue());
        PHOTOS_REQ_CODES_IDS.put(REQUEST_PHOTO_FRONT.getKey(), REQUEST_PHOTO_FRONT.getValue());
        PHOTOS_REQ_CODES_IDS.put(REQUEST_PHOTO_BACK.getKey(), REQUEST_PHOTO_BACK.getValue());
        PHOTOS_REQ_CODES_IDS.put(REQUEST_PHOTO_INSIDE_FRONT.getKey(), REQUEST_PHOTO_INSIDE_FRONT.getValue());
        PHOTOS_REQ_CODES_IDS.put(REQUEST_PHOTO_INSIDE_SIDE.getKey(), REQUEST_PHOTO_INSIDE_SIDE.getValue());
        PHOTOS_REQ_CODES_IDS.put(REQUEST_PHOTO_SIDE.getKey(), REQUEST_PHOTO_SIDE.getValue());
        PHOTOS_REQ_CODES_IDS.put(REQUEST_PHOTO_MISC.getKey(), REQUEST_PHOTO_MISC.getValue());

        // Keyed by view id rather than by slot code, so a delete first looks up the view id in
        // PHOTOS_REQ_CODES_IDS.
        PHOTOS_IDS_IMAGES = new LinkedHashMap<>();
        PHOTOS_IDS_IMAGES.put(REQUEST_PHOTO_FRONT_SIDE.getValue(), R.drawable.pics_front_side);
        PHOTOS_IDS_IMAGES.put(REQUEST_PHOTO_BACK_SIDE.getValue(), R.drawable.pics_back_side);
        PHOTOS_IDS_IMAGES.put(REQUEST_PHOTO_FRONT.getValue(), R.drawable.pics_front);
        PHOTOS_IDS_IMAGES.put(REQUEST_PHOTO_SIDE.getValue(), R.drawable.pics_side);
        PHOTOS_IDS_IMAGES.put(REQUEST_PHOTO_BACK.getValue(), R.drawable.pics_back);
        PHOTOS_IDS_IMAGES.put(REQUEST_PHOTO_INSIDE_FRONT.getValue(), R.drawable.pics_inside_front);
        PHOTOS_IDS_IMAGES.put(REQUEST_PHOTO_INSIDE_SIDE.getValue(), R.drawable.pics_front_side);
        PHOTOS_IDS_IMAGES.put(REQUEST_PHOTO_MISC.getValue(), R.drawable.pics_gallery);
    }

    /**
     * Resumes the source the user picked once the permission prompt is answered. Only the first
     * result, READ_EXTERNAL_STORAGE, is checked, since it was requested first, and an empty array
     * counts as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // A denied request opens neither source.
            case MY_PERMISSIONS_REQUEST_CAMERA_ROLL: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onChoosePhotoFromGallery();
                break;
            }
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onCapturePhoto();
                break;
            }

            // Codes that are not this activity's permission requests go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * requestCode is the slot code, because both sources start their activity with
     * photoSelectionRequestCode. Both branches scale the image into mCurrentPhotoPathUri, show it,
     * make a click open the edit dialog, record the slot in takenPhotos and clear the path.
     * Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestType == CAMERA_REQUEST) {
                // The camera wrote the full-size image into mCurrentPhotoPathUri, so here the
                // source and destination are the same file and the scaled JPEG overwrites it.
                if (!resizePhoto(mCurrentPhotoPathUri)) {
                    Utils.showToast(this, "Qualcosa è andato storto, controlla di avere spazio libero sulla memoria di massa esterna.");
                    mCurrentPhotoPathUri = null;
                } else {
                    Utils.setPictureFromPathUri(mCurrentPhotoPathUri, (ImageView) findViewById(PHOTOS_REQ_CODES_IDS.get(requestCode)));
                    findViewById(PHOTOS_REQ_CODES_IDS.get(requestCode)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showEditPhotoDialog(requestCode);
                        }
                    });
                    // The slot is recorded only after a successful resize, so a failure leaves any
                    // earlier photo of the slot in takenPhotos.
                    takenPhotos.put(requestCode, mCurrentPhotoPathUri);
                    mCurrentPhotoPathUri = null;

                    // If this result replaced an online photo, its position is queued for
                    // deletion. For position 0, the main photo, the slot's click goes back to the
                    // source dialog instead of the edit dialog.
                    if (onlinePhotoToBeRemovedPosition != -1) {
                        toBeRemovedPhotoPositions.add(onlinePhotoToBeRemovedPosition);
                        if (onlinePhotoToBeRemovedPosition == 0) {
                            findViewById(PHOTOS_REQ_CODES_IDS.get(requestCode)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startTakePhotoDialog(requestCode);
                                }
                            });
                        }
                        onlinePhotoToBeRemovedPosition = -1;
                    }
                }
            } else if (requestType == GALLERY_PICTURE) {
                // A null intent, for example when no picker result data came back, is ignored
                // without a message.
                if (data != null) {
                    Uri selectedImage = data.getData();
                    // Turns the picked content URI into a file path through the MediaStore DATA
                    // column; a null or empty cursor, or a missing column, shows a toast and logs
                    // a PhotoHandlingException.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor == null || cursor.getCount() < 1) {
                        if (cursor != null)
                            cursor.close();
                        Utils.showToast(this, "Qualcosa è andato storto.");
                        Crashlytics.getInstance().core.logException(
                                new PhotoHandlingException(cursor == null ?
                                        "Cursore per immagine da gallery nullo"
                                        : "Cursore per immagine da gallery non nullo, ma vuoto", null));
                    } else {
                        // Cannot fail here because the count was checked to be at least one.
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (columnIndex < 0) {
                            cursor.close();
                            Utils.showToast(this, "Qualcosa è andato storto.");
                            Crashlytics.getInstance().core.logException(
                                    new PhotoHandlingException("Colonna richiesta (nel cursore) non presente", null));
                        } else {
                            // The cursor is closed before resizing. The picked file is only read,
                            // and the scaled copy goes into the file created in
                            // onChoosePhotoFromGallery, so the gallery original is left as it was.
                            String picturePath = cursor.getString(columnIndex);
                            cursor.close();
                            if (!resizePhoto(picturePath)) {
                                Utils.showToast(this, "Qualcosa è andato storto, controlla di avere spazio libero sulla memoria di massa esterna.");
                                mCurrentPhotoPathUri = null;
                            } else {
                                Utils.setPictureFromPathUri(mCurrentPhotoPathUri, (ImageView) findViewById(PHOTOS_REQ_CODES_IDS.get(requestCode)));
                                findViewById(PHOTOS_REQ_CODES_IDS.get(requestCode)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showEditPhotoDialog(requestCode);
                                    }
                                });
                                takenPhotos.put(requestCode, mCurrentPhotoPathUri);
                                mCurrentPhotoPathUri = null;
                                // Same online-replacement handling as in the camera branch above.
                                if (onlinePhotoToBeRemovedPosition != -1) {
                                    toBeRemovedPhotoPositions.add(onlinePhotoToBeRemovedPosition);
                                    if (onlinePhotoToBeRemovedPosition == 0) {
                                        findViewById(PHOTOS_REQ_CODES_IDS.get(requestCode)).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                startTakePhotoDialog(requestCode);
                                            }
                                        });
                                    }
                                    onlinePhotoToBeRemovedPosition = -1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setUpViews may start the online fetch, and setUpListeners installs the default
        // take-photo listeners. Listeners set later by the fetch callbacks and by
        // onWindowFocusChanged override these defaults, which works because both run on the main
        // thread after onCreate returns.
        setContentView(R.layout.activity_take_photos);
        mDrawerLayout = Utils.setUpDrawer(this);
        Utils.setUpActionBarBack(this, mDrawerLayout, "Gestisci foto");
        setUpViews();
        setUpListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Scegli foto con la camera
     */
    private void dispatchTakePictureIntent(int requestCodeLocal) {
        // Creates the destination file before launching the camera, so the camera writes the full
        // image there through EXTRA_OUTPUT and onActivityResult finds its path in
        // mCurrentPhotoPathUri. If no app handles the intent, only a toast is shown.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile;
            try {
                AbstractMap.SimpleEntry<String, File> imageFileInfo = Utils.createImageFile(this);
                photoFile = imageFileInfo.getValue();
                mCurrentPhotoPathUri = imageFileInfo.getKey();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, Utils.Errors.PHOTOS_IO_EXCEPTION, ex);
                Crashlytics.getInstance().core.logException(ex);
                Utils.showToast(this, "Non è stato possibile predisporre il file per la foto da scattare. Controlla spazio disponibile nello storage locale.");
                return;
            }
            // Continue only if the File was successfully created
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            // requestCodeLocal is the slot code, and onActivityResult receives it back.
            startActivityForResult(takePictureIntent, requestCodeLocal);
        } else {
            Utils.showToast(this, "Non è stata trovata nessuna applicazione in grado di restituire un'immagine.");
        }
    }

    /**
     * Scegli direttamente una foto nel rullino
     */
    private void onChoosePhotoFromGallery() {
        // Creates an empty destination file up front; the picked image is later scaled into it. If
        // creation fails, the method returns before requestType changes and no picker opens.
        try {
            AbstractMap.SimpleEntry<String, File> imageFileInfo = Utils.createImageFile(this);
            mCurrentPhotoPathUri = imageFileInfo.getKey();
        } catch (IOException ex) {
            // Error occurred while creating the File
            Log.e(TAG, Utils.Errors.PHOTOS_IO_EXCEPTION, ex);
            Crashlytics.getInstance().core.logException(ex);
            Utils.showToast(this, "Non è stato possibile predisporre il file per la foto. Controlla spazio disponibile nello storage locale.");
            return;
        }
        // Set only once the file exists, so onActivityResult never takes the gallery branch
        // without a destination path.
        requestType = GALLERY_PICTURE;
        Intent pictureActionIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(pictureActionIntent,
                photoSelectionRequestCode);
    }


    /**
     * Scatta una foto
     */
    private void onCapturePhoto() {
        // Set before dispatching. If the dispatch stops early, no result arrives and the value is
        // simply overwritten by the next choice.
        requestType = CAMERA_REQUEST;
        dispatchTakePictureIntent(photoSelectionRequestCode);
    }

    /**
     * Records the slot for the coming result and clears any pending online replacement. Callers
     * replacing an online photo must therefore set onlinePhotoToBeRemovedPosition after calling
     * this, as the online listeners do. The positive button is Gallery and the negative button is
     * Camera.
     */
    private void startTakePhotoDialog(final int requestCode) {
        photoSelectionRequestCode = requestCode;
        onlinePhotoToBeRemovedPosition = -1;
        final Context context = new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light);
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);

        myAlertDialog.setTitle("Carica Foto");
        myAlertDialog.setMessage("Seleziona una sorgente per la foto.");

        myAlertDialog.setPositiveButton("Gallery",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons check and request the same two storage permissions; only
                        // the request code tells onRequestPermissionsResult which source to open
                        // afterwards.
                        if ((ContextCompat.checkSelfPermission(TakePhotosActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                                (ContextCompat.checkSelfPermission(TakePhotosActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                            ActivityCompat.requestPermissions(TakePhotosActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_CAMERA_ROLL);

                        } else onChoosePhotoFromGallery();
                    }
                });

        myAlertDialog.setNegativeButton("Camera",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if ((ContextCompat.checkSelfPermission(TakePhotosActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                                (ContextCompat.checkSelfPermission(TakePhotosActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                            ActivityCompat.requestPermissions(TakePhotosActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_CAMERA);

                        } else {
                            onCapturePhoto();
                        }


                    }
                });

        myAlertDialog.show();
    }

    private void setUpViews() {
        // Reads three optional extras: "carPhotos" preloads the slots (shown on the first focus
        // change), "forSaleMap" supplies the car data and swaps in the for-sale button, and
        // FETCH_ONLINE_PHOTOS starts the download of the car's online photos.
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            if (intent.getExtras().getSerializable("carPhotos") != null) {
                takenPhotos = (HashMap<Integer, String>) intent.getExtras().getSerializable("carPhotos");
            }
            if (intent.getExtras().getSerializable("forSaleMap") != null) {
                mRequestForSaleMap = (HashMap) intent.getExtras().getSerializable("forSaleMap");
                //Nascondi "< indietro" e mostra "METTI IN VENDITA"
                showForSaleButton();
            }
            if (intent.getExtras().getBoolean(FETCH_ONLINE_PHOTOS, false)) {
                Integer idCar;
                // The car id comes from the for-sale map when it has one; otherwise from the int
                // extra, which Bundle.getInt returns as 0 when absent.
                if (mRequestForSaleMap.get("IdCar") != null)
                    idCar = (Integer) mRequestForSaleMap.get("IdCar");
                else idCar = intent.getExtras().getInt("IdCar");
                new FetchOnlinePhotosTask().execute(idCar);
            }
        }
    }

    private void setUpListeners() {
        // By default each slot opens the source dialog with its own code; later steps replace
        // these listeners for slots that already hold a photo.
        findViewById(R.id.take_photos_iv_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startTakePhotoDialog(REQUEST_PHOTO_BACK.getKey());
            }
        });
        findViewById(R.id.take_photos_iv_front).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startTakePhotoDialog(REQUEST_PHOTO_FRONT.getKey());
            }
        });
        findViewById(R.id.take_photos_iv_back_side).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startTakePhotoDialog(REQUEST_PHOTO_BACK_SIDE.getKey());
            }
        });
        findViewById(R.id.take_photos_iv_front_side).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startTakePhotoDialog(REQUEST_PHOTO_FRONT_SIDE.getKey());
            }
        });
        findViewById(R.id.take_photos_iv_inside_side).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startTakePhotoDialog(REQUEST_PHOTO_INSIDE_SIDE.getKey());
            }
        });
        findViewById(R.id.take_photos_iv_inside_front).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startTakePhotoDialog(REQUEST_PHOTO_INSIDE_FRONT.getKey());
            }
        });
        findViewById(R.id.take_photos_iv_misc).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startTakePhotoDialog(REQUEST_PHOTO_MISC.getKey());
            }
        });
        findViewById(R.id.take_photos_iv_side).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startTakePhotoDialog(REQUEST_PHOTO_SIDE.getKey());
            }
        });
        // Returns the local photos and the queued online positions to the caller as RESULT_OK,
        // without contacting the server.
        findViewById(R.id.take_photos_bt_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(TAKEN_PHOTOS_HASH_MAP, takenPhotos);
                intent.putExtra(REMOVED_PHOTOS_LIST, toBeRemovedPhotoPositions);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.take_photos_bt_for_sale).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown instead of the back button when a for-sale map was passed; it saves the
                // car and uploads the photos in the background.
                new SaveCarForSaleTask().execute();
            }
        });
    }

    /**
     * Cambia il tasto "indietro" con "metti in vendita", se arrivo dalla pagina "metti l'auto in vendita
     */
    private void showForSaleButton() {
        findViewById(R.id.take_photos_bt_back).setVisibility(View.GONE);
        findViewById(R.id.take_photos_bt_for_sale).setVisibility(View.VISIBLE);
    }

    /**
     * Ridimensiona immagine in dimensioni desiderate.
     * Source is the source path uri of the photo.
     * Destination is the path uri in mCurrentPhotoPathUri.
     */
    private boolean resizePhoto(String photoSrcPathUri) {
        // Returns false after logging when either path is null, when decoding fails, or when
        // writing fails. Utils.getResizedImageBitmap decodes with the target bounds, and
        // createScaledBitmap then forces the exact size without filtering.
        if (mCurrentPhotoPathUri == null || photoSrcPathUri == null) {
            Crashlytics.getInstance().core.logException(
                    new PhotoHandlingException("Stringa path vuota", photoSrcPathUri));
            return false;
        }
        Bitmap bmp = Utils.getResizedImageBitmap(photoSrcPathUri, PHOTO_WIDTH, PHOTO_HEIGHT);
        if (bmp == null) {
            Crashlytics.getInstance().core.logException(
                    new PhotoHandlingException("Bitmap originale nullo", photoSrcPathUri));
            return false;
        }
        bmp = Bitmap.createScaledBitmap(bmp, PHOTO_WIDTH, PHOTO_HEIGHT, false);
        if (bmp == null) {
            Crashlytics.getInstance().core.logException(
                    new PhotoHandlingException("Bitmap ridimensionato nullo", photoSrcPathUri));
            return false;
        }
        FileOutputStream fileOut = null;
        try {
            // Uri.parse(...).getPath() turns the stored file URI string into a file system path.
            // JPEG quality 100 keeps the most detail the format allows.
            fileOut = new FileOutputStream(Uri.parse(mCurrentPhotoPathUri).getPath());
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.getInstance().core.logException(ex);
            return false;
        } finally {
            // The stream is closed in every case, but a failed close only prints the error and the
            // method still returns true.
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private void showOnlinePhotos() {
        // Puts the i-th online URL into the slot with code i by walking PHOTOS_REQ_CODES_IDS in
        // insertion order; URLs beyond the eighth are skipped once the iterator runs out. Only
        // position 0, the main photo, is made non-deletable.
        Iterator<Integer> keyIterator = PHOTOS_REQ_CODES_IDS.keySet().iterator();
        Integer imageViewId;
        for (int i = 0; i < onlinePhotoUrls.size(); i++) {
            if (keyIterator.hasNext()) {
                imageViewId = PHOTOS_REQ_CODES_IDS.get(keyIterator.next());
                Picasso.with(this).load(onlinePhotoUrls.get(i)).into((ImageView) findViewById(imageViewId));
                setUpListenerForOnlinePhoto(imageViewId, i, i != 0);
            }
        }
    }

    /**
     * Finds the slot code for the view by scanning PHOTO_ORDERED_KEYS, with 0 as the default if no
     * entry matches.
     */
    private void setUpListenerForOnlinePhoto(Integer viewId, Integer curPos, boolean deletable) {
        Integer reqCode = 0;
        for (SimpleEntry<Integer, Integer> current : PHOTO_ORDERED_KEYS) {
            if (current.getValue().equals(viewId))
                reqCode = current.getKey();
        }
        final Integer code = reqCode;
        final boolean finalDeletable = deletable;
        final Integer finalCurPos = curPos;
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-deletable photo can only be replaced, so the click goes straight to the
                // source dialog; the position is set after that call because startTakePhotoDialog
                // resets it to -1.
                if (!finalDeletable) {
                    startTakePhotoDialog(code);
                    onlinePhotoToBeRemovedPosition = finalCurPos;
                } else showEditOnlinePhotoDialog(code, finalCurPos);
            }
        });
    }

    /**
     * Edit dialog for a local photo. "Aggiorna Foto" reopens the source dialog for the same slot,
     * and the new result overwrites the slot's entry in takenPhotos.
     */
    private void showEditPhotoDialog(final int reqCode) {
        final Context context = new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light);
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);

        myAlertDialog.setTitle("Modifica Foto");
        myAlertDialog.setMessage("Cosa vuoi fare?");


        myAlertDialog.setPositiveButton("Aggiorna Foto",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startTakePhotoDialog(reqCode);
                    }
                });

        myAlertDialog.setNegativeButton("Elimina Foto",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A slot below the online photo count held an online photo, whose server
                        // position is queued once. The local photo is dropped either way, and the
                        // slot gets its placeholder back.
                        if (reqCode < onlinePhotoUrls.size() && !toBeRemovedPhotoPositions.contains(reqCode))
                            toBeRemovedPhotoPositions.add(reqCode);
                        takenPhotos.remove(reqCode);
                        // The placeholder is reached in two steps, slot code to view id to
                        // drawable, because PHOTOS_IDS_IMAGES is keyed by view id.
                        Integer currentId = PHOTOS_REQ_CODES_IDS.get(reqCode);
                        Integer currentDrawable = PHOTOS_IDS_IMAGES.get(currentId);
                        ((ImageView) findViewById(currentId)).setImageDrawable(getResources().getDrawable(currentDrawable));
                    }
                });

        myAlertDialog.show();
    }

    /**
     * Edit dialog for a deletable online photo at online position curPos.
     */
    private void showEditOnlinePhotoDialog(final int reqCode, final int curPos) {
        final Context context = new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light);
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);

        myAlertDialog.setTitle("Modifica Foto");
        myAlertDialog.setMessage("Cosa vuoi fare?");


        myAlertDialog.setPositiveButton("Aggiorna Foto",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startTakePhotoDialog(reqCode);
                        // Set after startTakePhotoDialog, which clears it; onActivityResult then
                        // queues curPos only if a new photo actually arrives.
                        onlinePhotoToBeRemovedPosition = curPos;

                    }
                });

        myAlertDialog.setNegativeButton("Elimina Foto",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion is only queued here and is sent to the server by
                        // SaveCarForSaleTask.removePhotos.
                        toBeRemovedPhotoPositions.add(curPos);
                        Integer currentId = PHOTOS_REQ_CODES_IDS.get(reqCode);
                        Integer currentDrawable = PHOTOS_IDS_IMAGES.get(currentId);
                        ((ImageView) findViewById(currentId)).setImageDrawable(getResources().getDrawable(currentDrawable));
                        // The emptied slot now opens the source dialog directly, so the next click
                        // adds a new local photo instead of editing the removed online one.
                        findViewById(currentId).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startTakePhotoDialog(reqCode);
                            }
                        });
                    }
                });

        myAlertDialog.show();
    }

    /**
     * Downloads the car's photo list off the main thread behind a non-cancelable spinner, then
     * fills the online URL and id lists and prefetches each image before displaying them.
     */
    private class FetchOnlinePhotosTask extends AsyncTask<Integer, String, Integer> {

        private static final int FAIL = -1;
        private static final int SUCCESS = 1;
        private static final int NO_INTERNET = -2;
        String mErrorMessage;
        Map<String, Object> mPhotoMap = new HashMap<>();
        Integer mCarId;
        ProgressDialog mProgressDialog;
        List<HashMap<String, Object>> mPhotoList;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(TakePhotosActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setTitle("Caricamento foto");
            mProgressDialog.setMessage("Download in corso...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            // Exactly one car id is expected; any other count returns FAIL.
            if (integers.length != 1) return FAIL;
            try {
                mPhotoList = mNetHelper.getMyCarPhotos(integers[0]);
            } catch (Exception ex) {
                // A missing connection gets its own result, so the user sees a specific message;
                // any other exception becomes FAIL.
                if (ex instanceof CarAffinityNetHelper.NoInternetException)
                    return NO_INTERNET;
                else return FAIL;
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            if (result == SUCCESS) {
                // With an empty list the counter starts at zero, no callback runs and the slots
                // keep their placeholders.
                onlinePhotoStillToFetch = mPhotoList.size();
                for (HashMap<String, Object> currentMap : mPhotoList) {
                    String url = (String) currentMap.get("picture_url_medium");
                    String id = (String) currentMap.get("id");
                    onlinePhotoUrls.add(url);
                    onlinePhotoIds.add(id);
                    // Prefetches each image into Picasso's disk cache while skipping the memory
                    // cache; once the last one succeeds, showOnlinePhotos loads them into the
                    // slots.
                    Picasso.with(TakePhotosActivity.this).load(url).memoryPolicy(MemoryPolicy.NO_CACHE).fetch(new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            synchronized (onlinePhotoStillToFetch) {
                                onlinePhotoStillToFetch--;
                                if (onlinePhotoStillToFetch == 0) {
                                    showOnlinePhotos();
                                    mProgressDialog.dismiss();
                                }
                            }

                        }

                        @Override
                        public void onError() {

                        }
                    });

                }
            } else if (result == FAIL) {
                // Any failure closes the screen, since editing without the online list would queue
                // positions that cannot be resolved to ids.
                Utils.showToast(TakePhotosActivity.this, Utils.Errors.GENERIC_ERROR);
                finish();
            } else if (result == NO_INTERNET) {
                Utils.showToast(TakePhotosActivity.this, "Connettività internet assente.");
                finish();
            }
        }
    }

    /**
     * Maps online positions to server ids through onlinePhotoIds; each position must be below the
     * number of fetched photos.
     */
    public ArrayList<String> getPhotosListIds(ArrayList<Integer> sourcePhotos) {
        ArrayList<String> result = new ArrayList<>();
        String currentPhotoId;
        for (Integer current : sourcePhotos) {
            currentPhotoId = onlinePhotoIds.get(current);
            result.add(currentPhotoId);
        }
        return result;
    }

    /**
     * Saves the car and syncs its photos in a fixed order: car data first (giving mCarId), then
     * main photo replacement and queued deletions, then the upload of the remaining local photos.
     */
    private class SaveCarForSaleTask extends AsyncTask<String, String, Integer> {

        protected static final int FAIL = -1;
        protected static final int SUCCESS = 1;
        protected static final int NO_INTERNET = -2;
        String mErrorMessage;
        Map<String, Object> mPhotoMap = new HashMap<>();
        Integer mCarId;
        ProgressDialog mProgressDialog;
        List<ImageSource> mPhotoList;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(TakePhotosActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setTitle("Caricamento Auto");
            mProgressDialog.setMessage("Caricamento informazioni...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        /**
         * Reuses mPhotoMap, overwriting FileName and FileToUpload for each photo in the order
         * given by EditCarActivity.getOrderedPhotosByImportance. Only index 0 is flagged as main,
         * and only when firstIsMainPhoto is true; a failed upload throws and stops the loop.
         */
        protected void uploadPhotos(boolean firstIsMainPhoto) throws Exception {
            //I dati della macchina devono essere già stati caricati
            String photoStr;

            mPhotoMap.put("IdCar", mCarId);
            mPhotoList = EditCarActivity.getOrderedPhotosByImportance(takenPhotos);

            for (int i = 0; i < mPhotoList.size(); i++) {
                publishProgress("Caricamento foto " + (i + 1) + " di " + mPhotoList.size() + "...");
                photoStr = EditCarActivity.getBase64EncodedPhoto(mPhotoList.get(i));
                mPhotoMap.put("FileName", mPhotoList.get(i).getFileName());
                mPhotoMap.put("FileToUpload", photoStr);
                mNetHelper.uploadPhoto(mPhotoMap, ((i == 0) && firstIsMainPhoto));
            }
        }

        /**
         * Ritorna true se rimpiazza la foto principale; false se ne rimane una già online
         **/
        protected boolean replaceMainPhotoIfNecessary() throws Exception {
            // Looks for the queued main photo position 0. If found, it uploads the local photo of
            // slot 0 as the new main photo, then removes slot 0 from takenPhotos and the entry
            // from the queue, so uploadPhotos does not send it again and removePhotos does not
            // delete position 0.
            for (int i = 0; i < toBeRemovedPhotoPositions.size(); i++) {
                Integer current = toBeRemovedPhotoPositions.get(i);
                if (current == 0) {
                    ImageSource newMainPhoto = new ImageSource(takenPhotos.get(0), ImageSource.URI_PATH_TYPE);
                    String newMainPhotoStr = EditCarActivity.getBase64EncodedPhoto(newMainPhoto);
                    Map<String, Object> currentPhotoMap = new HashMap<>();
                    currentPhotoMap.put("IdCar", mCarId);
                    currentPhotoMap.put("FileName", newMainPhoto.getFileName());
                    currentPhotoMap.put("FileToUpload", newMainPhotoStr);
                    mNetHelper.uploadPhoto(currentPhotoMap, true);

                    takenPhotos.remove(0);
                    // remove(int) removes by index i, not by value; returning right after keeps
                    // the loop from continuing over the changed list.
                    toBeRemovedPhotoPositions.remove(i);
                    currentPhotoMap.remove(0);

                    return true;
                }
            }
            return false;
        }

        /**
         * Deletes each queued online photo by its server id, one at a time; the first failure
         * throws and the remaining deletions are not attempted.
         */
        protected void removePhotos() throws Exception {
            String currentPhotoId;
            for (Integer current : toBeRemovedPhotoPositions) {
                currentPhotoId = onlinePhotoIds.get(current);
                mNetHelper.deletePhoto(mCarId, currentPhotoId);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                boolean firstPhotoIsMain = true;
                // Only when online photos were loaded does an empty front-side slot mean the
                // existing online main photo stays, so the first upload must not be flagged as
                // main.
                if (getIntent().getExtras().getBoolean(FETCH_ONLINE_PHOTOS, false)) { //Ho presente la MainPhoto?
                    if (takenPhotos.get(REQUEST_PHOTO_FRONT_SIDE.getKey()) == null) {
                        firstPhotoIsMain = false;
                    }
                }
                // The car id is needed before any photo call. Insert or update returns it, and a
                // photo-only update reads it from the extras.
                if (!getIntent().getExtras().getBoolean(ONLY_UPDATE_PHOTOS, false)) {
                    //Devo aggiornare i dati della macchina
                    if (mRequestForSaleMap.get("IdCar") != null)
                        mCarId = mNetHelper.updateMyCarForSale(mRequestForSaleMap);
                    else mCarId = mNetHelper.insertMyCarForSale(mRequestForSaleMap);
                } else {
                    //Mi trovo già l'idCar se sono alla pagina di update delle foto
                    mCarId = getIntent().getExtras().getInt("IdCar");
                }
                // When removals are queued, a replaced main photo is already uploaded, and an
                // online main photo that stays keeps its place: the first upload is main in neither case.
                if (toBeRemovedPhotoPositions.size() > 0) {
                    firstPhotoIsMain = !replaceMainPhotoIfNecessary() && firstPhotoIsMain;
                    // Runs after the main photo check, which may have removed position 0 from the
                    // queue.
                    removePhotos();
                }
                uploadPhotos(firstPhotoIsMain);
            } catch (Exception ex) {
                // Server changes made before the exception, such as saved car data or deletions,
                // stay in place.
                if (ex instanceof CarAffinityNetHelper.NoInternetException)
                    return NO_INTERNET;
                else return FAIL;
            }
            return SUCCESS;
        }


        @Override
        protected void onPostExecute(Integer result) {
            // On success it opens MyCarsActivity and closes this screen; the toast is shown only
            // when the screen was opened just to update photos.
            mProgressDialog.dismiss();
            if (result == SUCCESS) {
                //Controlla se ero arrivato dall'apposita schermata di modifica foto:
                if (getIntent().getExtras().getBoolean(ONLY_UPDATE_PHOTOS, false))
                    Utils.showToast(TakePhotosActivity.this, "Foto aggiornate");
                Intent intent = new Intent();
                intent.setClass(TakePhotosActivity.this, MyCarsActivity.class);
                startActivity(intent);
                finish();
            } else if (result == FAIL) {
                Utils.showToast(TakePhotosActivity.this, Utils.Errors.GENERIC_ERROR);
                finish();
            } else if (result == NO_INTERNET) {
                Utils.showToast(TakePhotosActivity.this, "Connettività internet assente.");
                finish();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Shows the per-photo message published by uploadPhotos, for example "Caricamento foto
            // 2 di 5...".
            mProgressDialog.setMessage(values[0]);
        }
    }

    /**
     * Logged to Crashlytics for photo-handling failures. It stores the source path and copies
     * mCurrentPhotoPathUri when constructed, which happens before onActivityResult clears that
     * path.
     */
    private class PhotoHandlingException extends Exception {
        private String photoSrcPathUri;
        private String currentPhotoPathUri = mCurrentPhotoPathUri;

        PhotoHandlingException(String msg, String photoSrcPathUri) {
            super(msg);
            this.photoSrcPathUri = photoSrcPathUri;
        }
    }
}
