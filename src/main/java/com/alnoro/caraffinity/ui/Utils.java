/*
 * Static helpers shared by the screens. Errors holds user-facing texts, and showToast and
 * handleError show them. Further helpers convert the server's JSON numbers, "/Date(ms)/" strings
 * and link ids, and wire the left icon and title of the custom action bar and the drawer list.
 * Photo helpers pick a size by screen density and decode or load local files. Form connects
 * CarAffinityFormItem views to the request map of a FormProxy. Each picker writes its choice under
 * the item's field key, or removes that key when the choice is empty, and may clear dependent
 * items.
 */
package com.alnoro.caraffinity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.activities.BaseActivity;
import com.alnoro.caraffinity.activities.CarBrandsActivity;
import com.alnoro.caraffinity.activities.CarFamiliesActivity;
import com.alnoro.caraffinity.activities.CarVersionsActivity;
import com.alnoro.caraffinity.adapters.BlogArticleAdapter;
import com.alnoro.caraffinity.adapters.DrawerAdapter;
import com.alnoro.caraffinity.dialogs.MultipleChoiceListDialog;
import com.alnoro.caraffinity.dialogs.NumberPickerDialog;
import com.alnoro.caraffinity.dialogs.SingleChoiceListDialog;
import com.alnoro.caraffinity.entities.BlogArticle;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.entities.EntityWithPhoto;
import com.alnoro.caraffinity.storage.LocalDatabase;
import com.alnoro.caraffinity.views.CarAffinityFormItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers of the screens: toasts and errors, JSON numbers and dates, the drawer and the
 * action bar, photos, and the form wiring of Utils.Form.
 */
public class Utils {

    private static final String TAG = "Utils";
    /**
     * Finds "/Date(" then an optionally negative number, and ignores whatever follows the number
     * up to ")", such as a time-zone offset.
     */
    private static final Pattern SERIALIZED_DATE = Pattern.compile("/Date\\((-?\\d+)[^)]*\\)/");
    /**
     * Matches a run of digits with no digit anywhere after it, that is, the last number in the
     * text.
     */
    private static final Pattern LAST_NUMBER = Pattern.compile("(\\d+)(?!.*\\d)");
    /**
     * One shared generator for every randInt call.
     */
    private static final Random RANDOM = new Random();

    public static class Errors {
        public static final String GENERIC_ERROR = "Si è verificato un errore, riprova più tardi.";
        public static final String WS_NULL_OUTPUT_MAP = "Il server non ha restituito dati.";
        /**
         * Ends in a space so the name of a task can be appended.
         */
        public static final String AT_WRONG_ARGS_NUMBER = "Numero di argomenti errato nel task ";
        public static final String PHOTOS_IO_EXCEPTION = "Errore di lettura o scrittura della foto";
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** Logs a programming error and tells the user that something went wrong. */
    public static void handleError(Context context, String message) {
        Log.e(TAG, message);
        showToast(context, Errors.GENERIC_ERROR);
    }

    /**
     * A null address counts as invalid rather than throwing.
     */
    public static boolean isEmailValid(String email) {
        return email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** JSON integers come as Integer or Long; anything else is not a number here. */
    public static Integer handleJSONNumber(Object number) {
        // A Long is cut to its low 32 bits by intValue, so a value outside the int range comes
        // back changed. A Double or String gives null.
        if (number instanceof Integer) {
            return (Integer) number;
        }
        if (number instanceof Long) {
            return ((Long) number).intValue();
        }
        return null;
    }

    /** Groups thousands with dots, e.g. 12500 gives "12.500"; null gives "". */
    public static String getBulletedString(Integer number) {
        if (number == null) {
            return "";
        }
        return NumberFormat.getIntegerInstance(Locale.ITALY).format(number);
    }

    /** Reads the server's "/Date(ms)/" form; null for anything else. */
    public static Date getDateFromSerializedDate(String serializedDate) {
        if (serializedDate == null) {
            return null;
        }
        Matcher m = SERIALIZED_DATE.matcher(serializedDate);
        // For "/Date(1000+0100)/" this gives the Date 1000 ms after the epoch, with the offset
        // dropped. A number too large for a long makes parseLong throw NumberFormatException.
        return m.find() ? new Date(Long.parseLong(m.group(1))) : null;
    }

    /** The id of a car or article link is its last number, e.g. ".../car/fiat-panda-123" gives 123. */
    public static Integer getElementIdFromUrl(String url) {
        if (url == null) {
            return null;
        }
        Matcher m = LAST_NUMBER.matcher(url);
        // For "a/12/b34" the result is 34. A final number longer than an int can hold makes
        // Integer.valueOf throw NumberFormatException.
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }

    /**
     * Hex MD5 of the UTF-8 bytes, with null hashed as empty text.
     */
    public static String md5(String text) {
        if (text == null) {
            text = "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger drops leading zero bytes, so %032x pads back to the full 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Only an unchecked exception leaves here, for a missing MD5 algorithm or UTF-8
            // charset.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Both ends are included: randInt(1, 6) adds nextInt(6), which is 0..5, to 1. min must not
     * exceed max, or nextInt throws on the non-positive bound.
     */
    public static int randInt(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    public static void hideKeyboard(Activity activity) {
        // Does nothing when no view has focus, since there is then no window token to hide from.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * The returned DrawerLayout is what the caller passes to setUpActionBar so that the left icon
     * can open the drawer.
     */
    public static DrawerLayout setUpDrawer(BaseActivity activity) {
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) activity.findViewById(R.id.drawer_list);
        DrawerAdapter adapter = new DrawerAdapter(activity, DrawerAdapter.entries);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(adapter.getOnDrawerItemClickListener());
        return drawerLayout;
    }

    /** Title, and a left icon that opens the drawer. */
    public static void setUpActionBar(Activity activity, final DrawerLayout drawerLayout, String title) {
        setActionBarTitle(activity, title);
        activity.findViewById(R.id.action_bar_iv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null drawer leaves the icon with a listener that does nothing.
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
    }

    /** Title, and a left icon that closes the screen. */
    public static void setUpActionBarBack(final Activity activity, DrawerLayout drawerLayout, String title) {
        setActionBarTitle(activity, title);
        setUpActionBarIcon(activity, activity.getResources().getDrawable(R.drawable.close_black), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so the icon behaves exactly like the Back key,
                // including any override the screen has.
                activity.onBackPressed();
            }
        });
    }

    /**
     * Both the icon and its listener are replaced, overriding what setUpActionBar or
     * setUpActionBarBack set before.
     */
    public static void setUpActionBarIcon(Activity activity, Drawable icon, View.OnClickListener listener) {
        ImageView left = (ImageView) activity.findViewById(R.id.action_bar_iv_left);
        left.setImageDrawable(icon);
        left.setOnClickListener(listener);
    }

    /**
     * Every screen using these helpers must contain the action_bar_tv_title view, or the cast
     * target is null and setText throws.
     */
    public static void setActionBarTitle(Activity activity, String title) {
        ((TextView) activity.findViewById(R.id.action_bar_tv_title)).setText(title);
    }

    /**
     * Up to DENSITY_MEDIUM, the medium photo is used. Up to DENSITY_XHIGH, the big one. Above
     * that, the article photo. A 480 dpi screen takes getPhotoArticle, and when that is null it
     * falls back to getPhotoBig, which may itself be null.
     */
    private static String photoForDensity(Context context, EntityWithPhoto entity) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        String photo;
        if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            photo = entity.getPhotoMedium();
        } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
            photo = entity.getPhotoBig();
        } else {
            photo = entity.getPhotoArticle();
        }
        return photo != null ? photo : entity.getPhotoBig();
    }

    /**
     * Both wrappers share photoForDensity's density rule, so cars and articles choose photos the
     * same way.
     */
    public static String getCarPhotoForCurrentScreen(Context context, CarAd car) {
        return photoForDensity(context, car);
    }

    public static String getArticlePhotoForCurrentScreen(Context context, BlogArticle article) {
        return photoForDensity(context, article);
    }

    /** Binds an article row as BlogArticleAdapter binds its rows. */
    public static void fillArticleRow(Activity activity, BlogArticle article, RelativeLayout row) {
        ((TextView) row.findViewById(R.id.row_blog_tv_title)).setText(article.getTitle());
        ((TextView) row.findViewById(R.id.row_blog_tv_category)).setText(article.getCategory());
        ((TextView) row.findViewById(R.id.row_blog_tv_view_count)).setText(
                activity.getString(R.string.visite) + getBulletedString(article.getViewCount()));
        ((TextView) row.findViewById(R.id.row_blog_tv_date)).setText(article.getApprovationDateUTCString());
        // Star i is active when the average reaches i+1, so an average of 3 lights the first three
        // stars. With a null average the loop does not run and the stars keep the images they had.
        for (int i = 0; i < BlogArticleAdapter.STAR_IDS.length && article.getEvaluationAverage() != null; i++) {
            ((ImageView) row.findViewById(BlogArticleAdapter.STAR_IDS[i])).setImageResource(
                    article.getEvaluationAverage() >= i + 1 ? R.drawable.blog_value_active : R.drawable.blog_value_stand);
        }
        // A blog code with no entry in ICON_MAPPINGS leaves the icon view as it was.
        Integer iconId = BlogArticleAdapter.ICON_MAPPINGS.get(article.getBlogCode());
        if (iconId != null) {
            ((ImageView) row.findViewById(R.id.row_blog_iv_icon)).setImageResource(iconId);
        }
        // The placeholder shows until Picasso finishes loading the photo into the row.
        Picasso.with(activity).load(article.getPhotoAndroidListRow()).placeholder(R.drawable.placeholder_photo)
                .into((ImageView) row.findViewById(R.id.row_blog_iv_photo));
    }

    /** A new JPEG file in the app's pictures folder: its "file://" URI and the file. */
    public static AbstractMap.SimpleEntry<String, File> createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // getExternalFilesDir returns null when shared storage is unavailable, and the app's
        // internal files folder is used then.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            storageDir = context.getFilesDir();
        }
        // The result of mkdirs is not checked. If the folder still does not exist, createTempFile
        // throws IOException to the caller.
        storageDir.mkdirs();
        // createTempFile adds random characters after the prefix, so two photos taken in the same
        // second still get different names.
        File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
        return new AbstractMap.SimpleEntry<>(Uri.fromFile(image).toString(), image);
    }

    private static String toFilePath(String pathOrUri) {
        return pathOrUri.startsWith("file:") ? Uri.parse(pathOrUri).getPath() : pathOrUri;
    }

    /** Decodes a photo given by path or "file://" URI, subsampled to about the given size. */
    public static Bitmap getResizedImageBitmap(String pathOrUri, int width, int height) {
        String path = toFilePath(pathOrUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds, only the image size is read into options; no pixels are
        // decoded.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Halves while the halved size still covers the target. For a 4000x3000 photo and a
        // 1000x750 target, sample goes 1, 2, 4 and stops before 8, since 4000/8 = 500 < 1000. That
        // gives about 1000x750. When the size cannot be read, outWidth is -1, so sample stays 1
        // and the second decode returns null.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Loads the whole file; the overload below also resizes it.
     */
    public static void setPictureFromPathUri(String pathUri, ImageView imageView) {
        Picasso.with(imageView.getContext()).load(new File(toFilePath(pathUri)))
                .placeholder(R.drawable.placeholder_photo).into(imageView);
    }

    public static void setPictureFromPathUri(String pathUri, ImageView imageView, int width, int height) {
        // centerInside scales the photo to fit within width x height while keeping its aspect
        // ratio.
        Picasso.with(imageView.getContext()).load(new File(toFilePath(pathUri))).resize(width, height)
                .centerInside().placeholder(R.drawable.placeholder_photo).into(imageView);
    }

    /** What a form needs from its screen: the screen, the request map the form fills, and the local database. */
    public interface FormProxy {
        FragmentActivity getActivity();

        Map<String, Object> getMap();

        LocalDatabase getDb();
    }

    /**
     * Wires the screens' CarAffinityFormItems to the request map: each item writes its value under
     * its field key.
     */
    public static class Form {

        /**
         * These request codes tell onActivityResult which picker answered: brand, family or
         * version.
         */
        public static final int REQ_BRAND_SELECTION = 0;
        public static final int REQ_FAMILY_SELECTION = 1;
        public static final int REQ_VERSION_SELECTION = 2;
        /**
         * Every range string is built and split around this separator, so both must change
         * together.
         */
        private static final String RANGE_SEPARATOR = " - ";

        /**
         * The form items are looked up in the activity's view tree each time, even when the proxy
         * is a fragment.
         */
        private static CarAffinityFormItem item(FormProxy proxy, int itemId) {
            return (CarAffinityFormItem) proxy.getActivity().findViewById(itemId);
        }

        /** Starts a picker from the fragment when the form is one, so that its onActivityResult gets the answer. */
        private static void startForResult(FormProxy proxy, Intent intent, int requestCode) {
            if (proxy instanceof Fragment) {
                ((Fragment) proxy).startActivityForResult(intent, requestCode);
            } else {
                proxy.getActivity().startActivityForResult(intent, requestCode);
            }
        }

        /**
         * Sets what the item shows and mirrors value into the map. A null value or empty
         * collection removes the key, so the request never carries an empty filter. Then the items
         * in clearIds are cleared, for example the dependent choices that no longer fit.
         */
        public static void setUpFormField(FormProxy proxy, Object value, String displayedValue, int fieldId, int... clearIds) {
            CarAffinityFormItem formItem = item(proxy, fieldId);
            formItem.setFieldValue(value, displayedValue);
            if (value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                proxy.getMap().remove(formItem.getFieldKey());
            } else {
                proxy.getMap().put(formItem.getFieldKey(), value);
            }
            clearFormFields(proxy, clearIds);
        }

        /**
         * Clears both what each item shows and its key in the map, so the view and the request
         * stay in step.
         */
        public static void clearFormFields(FormProxy proxy, int... itemIds) {
            for (int id : itemIds) {
                CarAffinityFormItem formItem = item(proxy, id);
                formItem.clearFieldValue();
                proxy.getMap().remove(formItem.getFieldKey());
            }
        }

        public static void setUpBrandFormItemListener(final FormProxy proxy) {
            item(proxy, R.id.form_brand).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startForResult(proxy, new Intent(proxy.getActivity(), CarBrandsActivity.class), REQ_BRAND_SELECTION);
                }
            });
        }

        public static void setUpFamilyFormItemListener(final FormProxy proxy, final boolean allFamilies) {
            item(proxy, R.id.form_family).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A family can be picked only after a brand is in the map. Otherwise the user
                    // is told the brand is required.
                    if (proxy.getMap().get(item(proxy, R.id.form_brand).getFieldKey()) == null) {
                        showToast(proxy.getActivity(), proxy.getActivity().getString(R.string.marca) + ": "
                                + proxy.getActivity().getString(R.string.obbligatorio));
                    } else {
                        startCarFamilyActivity(proxy, allFamilies);
                    }
                }
            });
        }

        public static void startCarFamilyActivity(FormProxy proxy, boolean allFamilies) {
            Intent intent = new Intent(proxy.getActivity(), CarFamiliesActivity.class);
            // The brand is sent only when its stored value is an Integer or Long. With anything
            // else, the family screen gets no brandId extra.
            Integer brandId = handleJSONNumber(proxy.getMap().get(item(proxy, R.id.form_brand).getFieldKey()));
            if (brandId != null) {
                intent.putExtra("brandId", brandId.intValue());
            }
            // allModels passes on the caller's allFamilies choice to the family screen.
            intent.putExtra("allModels", allFamilies);
            startForResult(proxy, intent, REQ_FAMILY_SELECTION);
        }

        public static void setUpVersionFormItemListener(final FormProxy proxy, boolean unused) {
            item(proxy, R.id.form_version).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(proxy.getActivity(), CarVersionsActivity.class);
                    Integer familyId = handleJSONNumber(proxy.getMap().get(item(proxy, R.id.form_family).getFieldKey()));
                    // -1 stands for no family when the family key is missing or not an integer.
                    intent.putExtra("familyId", familyId == null ? -1 : familyId.intValue());
                    ArrayList<Integer> predef = new ArrayList<>();
                    Object chosen = proxy.getMap().get(item(proxy, R.id.form_version).getFieldKey());
                    if (chosen instanceof List) {
                        for (Object id : (List<?>) chosen) {
                            // Stored ids may be numbers or text. A Number goes through intValue,
                            // anything else through Integer.valueOf, which throws
                            // NumberFormatException for non-numeric text.
                            predef.add(id instanceof Number ? ((Number) id).intValue() : Integer.valueOf(id.toString()));
                        }
                    }
                    // predef carries the versions already chosen, so the picker can open with them
                    // preselected.
                    intent.putIntegerArrayListExtra("predef", predef);
                    startForResult(proxy, intent, REQ_VERSION_SELECTION);
                }
            });
        }

        /** Typed text goes into the map when the field loses focus or Enter is pressed; empty text removes the key. */
        public static void setUpFormItemEditableListener(final FormProxy proxy, int itemId) {
            final CarAffinityFormItem formItem = item(proxy, itemId);
            // Without a field key there is nothing to store under, so no listeners are added.
            if (formItem.getFieldKey() == null) {
                return;
            }
            formItem.setEditableOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        storeTypedValue(proxy, formItem);
                    }
                }
            });
            formItem.setEditableOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Stores on the release of every key, not only Enter, so the map follows the
                    // text as it is typed.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        storeTypedValue(proxy, formItem);
                    }
                    // Returning false lets the key event go on to the text field, so typing still
                    // works.
                    return false;
                }
            });
        }

        private static void storeTypedValue(FormProxy proxy, CarAffinityFormItem formItem) {
            // Surrounding spaces are dropped, so text of only spaces removes the key as empty text
            // does.
            String text = formItem.getFieldValue().trim();
            if (text.isEmpty()) {
                proxy.getMap().remove(formItem.getFieldKey());
            } else {
                proxy.getMap().put(formItem.getFieldKey(), text);
            }
        }

        public static void setUpFormItemListenerSingleChoiceListDialog(final FormProxy proxy, final int itemId,
                final String dbType, final SingleChoiceListDialog.Options options, final int... clearIds) {
            item(proxy, itemId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choices are read from the database on every tap, so they are always
                    // current.
                    List<AbstractMap.SimpleEntry<Object, String>> list = proxy.getDb().getKeysValuesFromDb(dbType);
                    boolean hasEmpty = false;
                    for (AbstractMap.SimpleEntry<Object, String> e : list) {
                        // Checks whether the database list already has an entry with the empty
                        // entry's key, to avoid listing it twice.
                        hasEmpty |= options.emptyEntry != null && e.getKey().equals(options.emptyEntry.getKey());
                    }
                    if (options.emptyEntry != null && !hasEmpty) {
                        // The empty entry goes first, as the way to clear the item.
                        list.add(0, options.emptyEntry);
                    }
                    // The same options object is reused and mutated on every tap, so keyValueList
                    // always holds the latest list.
                    options.keyValueList = list;
                    SingleChoiceListDialog.getInstance(options, new SingleChoiceListDialog.ListDialogListener() {
                        @Override
                        public void onItemClick(SingleChoiceListDialog dialog, int position) {
                            AbstractMap.SimpleEntry<Object, String> chosen = dialog.getKeyValueList().get(position);
                            Object key = chosen.getKey();
                            // Picking key -1 or the empty entry clears the item instead of storing
                            // that key.
                            if (Integer.valueOf(-1).equals(key)
                                    || (options.emptyEntry != null && key.equals(options.emptyEntry.getKey()))) {
                                clearFormFields(proxy, itemId);
                            } else {
                                setUpFormField(proxy, key, chosen.getValue(), itemId);
                            }
                            // Dependent items are cleared whatever was picked, including a cleared
                            // choice.
                            clearFormFields(proxy, clearIds);
                        }
                    }).show(proxy.getActivity().getSupportFragmentManager(), options.dialogName);
                }
            });
        }

        public static void setUpFormItemListenerMultipleChoiceListDialog(final FormProxy proxy, final int itemId,
                final String dbType, final MultipleChoiceListDialog.Options options) {
            item(proxy, itemId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is reloaded on each tap, like the single-choice picker.
                    options.keyValueList = proxy.getDb().getKeysValuesFromDb(dbType);
                    // A copy, in the key type of the list, because the dialog changes the list it gets.
                    List<Object> selected = new ArrayList<>();
                    Object current = proxy.getMap().get(item(proxy, itemId).getFieldKey());
                    if (current instanceof List) {
                        for (Object key : (List<?>) current) {
                            for (AbstractMap.SimpleEntry<Object, String> e : options.keyValueList) {
                                // Keys are compared as strings, so a stored "3" matches a database
                                // key 3. The database's own key object is kept.
                                if (e.getKey().toString().equals(key.toString())) {
                                    selected.add(e.getKey());
                                }
                            }
                        }
                    }
                    options.selectedKeys = selected;
                    MultipleChoiceListDialog.getInstance(options, new MultipleChoiceListDialog.ListDialogListener() {
                        @Override
                        public void onDialogPositiveClick(MultipleChoiceListDialog dialog) {
                            // Confirming with nothing selected removes the key instead of storing
                            // an empty list.
                            if (dialog.getSelectedKeys().isEmpty()) {
                                clearFormFields(proxy, itemId);
                            } else {
                                // A new list is stored so the map does not share the dialog's own
                                // list. The shown text joins the chosen labels with ", ".
                                setUpFormField(proxy, new ArrayList<>(dialog.getSelectedKeys()),
                                        android.text.TextUtils.join(", ", dialog.getSelectedValues()), itemId);
                            }
                        }

                        // Cancelling leaves the map and the item as they were.
                        @Override
                        public void onDialogNegativeClick(MultipleChoiceListDialog dialog) {
                        }
                    }).show(proxy.getActivity().getSupportFragmentManager(), options.dialogName);
                }
            });
        }

        public static void setUpFormItemListenerNumberPickerDialog(final FormProxy proxy, final int itemId,
                final String dbType, final NumberPickerDialog.Options options) {
            item(proxy, itemId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    options.keyValueList = proxy.getDb().getKeysValuesFromDb(dbType);
                    // The current value, if any, is passed so the picker can open on it.
                    options.selectedKey = proxy.getMap().get(item(proxy, itemId).getFieldKey());
                    NumberPickerDialog.getInstance(options, new NumberPickerDialog.NumberPickerDialogListener() {
                        @Override
                        public void onDialogPositiveClick(NumberPickerDialog dialog) {
                            // The picker's value is used as an index into keyValueList, so the two
                            // must stay in the same order.
                            AbstractMap.SimpleEntry<Object, String> chosen =
                                    dialog.getKeyValueList().get(dialog.getNp().getValue());
                            // Key -1 stands for no choice and clears the item.
                            if (Integer.valueOf(-1).equals(chosen.getKey())) {
                                clearFormFields(proxy, itemId);
                            } else {
                                setUpFormField(proxy, chosen.getKey(), chosen.getValue(), itemId);
                            }
                        }

                        @Override
                        public void onDialogNegativeClick(NumberPickerDialog dialog) {
                        }
                    }).show(proxy.getActivity().getSupportFragmentManager(), options.dialogName);
                }
            });
        }

        /** "A - B", "A - " or " - B"; "" when both ends are open. */
        public static String getRangeStr(String start, String end) {
            if (start == null && end == null) {
                return "";
            }
            return (start == null ? "" : start) + RANGE_SEPARATOR + (end == null ? "" : end);
        }

        public static String removeStartValueFromRangeStr(String text) {
            // "10 - 20" gives " - 20". "10 - " gives "", because its end is empty and both ends
            // are then open. Text without the separator, or null, also gives "".
            int i = text == null ? -1 : text.indexOf(RANGE_SEPARATOR);
            return i < 0 ? "" : getRangeStr(null, emptyToNull(text.substring(i + RANGE_SEPARATOR.length())));
        }

        public static String removeEndValueFromRangeStr(String text) {
            // "10 - 20" gives "10 - ", and " - 20" gives "", since its start is empty.
            int i = text == null ? -1 : text.indexOf(RANGE_SEPARATOR);
            return i < 0 ? "" : getRangeStr(emptyToNull(text.substring(0, i)), null);
        }

        /**
         * Maps an empty end to null so getRangeStr treats it as open.
         */
        private static String emptyToNull(String s) {
            return s.isEmpty() ? null : s;
        }
    }
}
