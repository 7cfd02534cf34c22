/*
 * Serves lookup data for the app's pickers as a process-wide singleton over the packaged SQLite
 * file "car.sqlite", opened through SQLiteAssetHelper. The data covers car brands, families and
 * versions, colors, provinces, postal codes, optionals and typed key/value lists from the
 * Orderings table. The constructor deletes the on-disk copy whenever the release number stored in
 * Prefs is below 41, so the helper copies the asset again. It then keeps one readable connection
 * for all queries. List queries return cursors already at their first row, and the caller must
 * close them. Single-value lookups return null when no row matches. The update methods replace the
 * brands, families and versions tables wholesale from maps built from server data.
 */
package com.alnoro.caraffinity.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.alnoro.caraffinity.ui.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalDatabase extends SQLiteAssetHelper {


    private static final String TAG = "LocalDatabase";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "car.sqlite";

    private static final String COLORS_TABLE = "Colors";
    private static final String COLOR_NAME = "color";

    public static final String BRANDS_TABLE = "Brands";
    private static final String BRAND_NAME = "brand";
    private static final String BRAND_EXT_ID = "id_brand";

    public static final String BRAND_FAMILIES_TABLE = "BrandFamilies";
    private static final String BRAND_FAMILY_EXT_ID = "idFamily";
    private static final String BRAND_FAMILY = "family";

    public static final String CAR_VERSIONS_TABLE = "CaModels";
    private static final String CAR_VERSION = "DesModCA";

    /**
     * Aliases id as _id, the column name Android cursor adapters expect. TABLES_ID_FOR_SELECTION
     * refers to that alias in WHERE clauses.
     */
    private static final String TABLES_ID = "id AS _id";
    private static final String TABLES_ID_FOR_SELECTION = "_id";

    public static final String KEYS_VALUES_TABLE = "Orderings";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String KEYS_VALUES_TYPE = "type";
    /**
     * Used as an ORDER BY clause: rows sort by order_position, and key breaks ties.
     */
    private static final String KEY_VALUE_ORDER_POSITION = "order_position, key";

    /**
     * These strings are matched against the type column of Orderings. The exceptions are
     * TYPE_COLOR, TYPE_PROVINCE and the two optional types, which getKeysValuesFromDb sends to
     * their own tables.
     */
    public static final String TYPE_YEAR = "registryYear";
    public static final String TYPE_MONTH = "registrationMonth";
    public static final String TYPE_PREVIOUS_OWNERS = "___PREVIOUS_OWNERS___";
    public static final String TYPE_COLOR = "___COLORS___";
    public static final String TYPE_PROVINCE = "___PROVINCES___";
    public static final String TYPE_DISTANCE = "distance";
    public static final String TYPE_PRICE = "price";
    public static final String TYPE_MILEAGE = "kilometer";
    public static final String TYPE_CAR_TYPE = "bodyWork";
    public static final String TYPE_PLACE = "place";
    public static final String TYPE_ONLINE_FROM = "onlineFrom";
    public static final String TYPE_ORDER_BY = "orderByCars";
    public static final String TYPE_POWER_RANGE = "powerRange";
    public static final String TYPE_FUEL = "fuel";
    public static final String TYPE_GEAR = "gearType";
    public static final String TYPE_OFFER_TYPE = "offerType";
    public static final String TYPE_OWNERS = "previousOwner";

    public static final String OPTIONAL_GLO_KEY = "codGlo";
    public static final String OPTIONAL_QRN_KEY = "codQrn";
    private static final String OPTIONAL_NAME = "desNor";
    public static final String OPTIONALS_TABLE = "Optionals";

    public static final String TYPE_OPTIONAL_GLO = "___OPTIONALSGLO___";
    public static final String TYPE_OPTIONAL_QRN = "___OPTIONALSQRN___";

    public static final String TYPE_AUTO = "typeAuto";
    /**
     * This is the same string as TYPE_CAR_TYPE, so both constants select the same Orderings rows.
     */
    public static final String TYPE_BODY_WORK = "bodyWork";
    public static final String TYPE_TRACTION = "traction";

    public static final String TYPE_ORDER_BY_MAGAZINE = "orderByBlog";

    public static final String PROVINCES_TABLE = "Provinces";
    private static final String PROVINCE_VALUE = "name";
    private static final String PROVINCE_KEY = "id";

    public static final String LOCATIONS_TABLE = "Locations";
    private static final String CAP_VALUE = "cap";

    /**
     * getKeysValuesFromDb reads the key column of these types as int; every other type is read as
     * a string.
     */
    public static final List<String> integerKeyTypes = new ArrayList<>();
    /**
     * Filled in the static block with five entries, whose keys are the Integers 0 to 4 and whose
     * labels are the same numbers as strings.
     */
    public static final List<AbstractMap.SimpleEntry<Object, String>> previousOwnerValues =
            new ArrayList<>();

    /**
     * Opened once in the constructor and shared by every query and update.
     */
    private SQLiteDatabase mDatabase;

    static {
        integerKeyTypes.add(LocalDatabase.TYPE_DISTANCE);
        integerKeyTypes.add(LocalDatabase.TYPE_PRICE);
        integerKeyTypes.add(LocalDatabase.TYPE_MILEAGE);
        integerKeyTypes.add(LocalDatabase.TYPE_YEAR);
        integerKeyTypes.add(LocalDatabase.TYPE_MONTH);
        integerKeyTypes.add(LocalDatabase.TYPE_OPTIONAL_QRN);

        // Builds (0,"0"), (1,"1") up to (4,"4").
        for (Integer i = 0; i < 5; i++) {
            previousOwnerValues.add(new AbstractMap.SimpleEntry<Object, String>(i, i.toString()));
        }
    }

    /**
     * getInstance creates it lazily, and it is kept for the life of the process.
     */
    private static LocalDatabase mInstance = null;

    private LocalDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // The delete must come before getReadableDatabase. For example, a stored value of 0
        // (nothing saved yet) is below 41, so the file is deleted and 41 is saved. Later launches
        // read 41 and keep the file.
        if(checkIsNewDbRelease(context)) {
            context.deleteDatabase(DATABASE_NAME);
            setNewDbRelease(context);
        }
        // Opening the database makes SQLiteAssetHelper copy the asset if no database file exists.
        mDatabase = getReadableDatabase();
    }

    public boolean checkIsNewDbRelease(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(Prefs.FILENAME, Context.MODE_PRIVATE);
        int dbRelease = preferences.getInt(Prefs.DB_RELEASE, 0);
        // This threshold must match the value written in setNewDbRelease; otherwise the database
        // would be deleted on every launch.
        if(41 > dbRelease) {
            return true;
        } else {
            return false;
        }
    }

    public void setNewDbRelease(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(Prefs.FILENAME, Context.MODE_PRIVATE);
        preferences.edit().putInt(Prefs.DB_RELEASE, 41).apply();
    }

    /**
     * Copies src to dst in 1024-byte chunks until read reports end of stream, then closes both
     * streams.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    public static LocalDatabase getInstance(Context context) {
        if (mInstance == null) {
            // The application context is stored, not the caller's, so the singleton does not hold
            // on to an activity.
            mInstance = new LocalDatabase(context.getApplicationContext());
        }
        return mInstance;
    }

    public Cursor getBrands() {
        String[] tablesAllColumns = {TABLES_ID, BRAND_NAME};
        Cursor c = mDatabase.query(false, BRANDS_TABLE, tablesAllColumns, null, null, null,
                null, BRAND_NAME, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getFamousBrands() {
        String[] tablesAllColumns = {TABLES_ID, BRAND_NAME};
        // is_famous holds 1 for true, because updateBrandsTable stores a Boolean, which SQLite
        // keeps as 1 or 0.
        String selection = "is_famous = 1";
        Cursor c = mDatabase.query(false, BRANDS_TABLE, tablesAllColumns, selection, null, null,
                null, BRAND_NAME, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getBrands(String filter) {
        String[] tablesAllColumns = {TABLES_ID, BRAND_NAME};
        String selection = BRAND_NAME + " LIKE ?";
        // The % wildcards let the filter match anywhere in the name; for example, "ia" matches any
        // brand containing "ia". Binding it as an argument keeps quotes in the filter out of the
        // SQL text.
        String[] selectionArgs = {"%" + filter + "%"};
        Cursor c = mDatabase.query(false, BRANDS_TABLE, tablesAllColumns, selection, selectionArgs, null,
                null, BRAND_NAME, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getFamousBrands(String filter) {
        String[] tablesAllColumns = {TABLES_ID, BRAND_NAME};
        String selection = "is_famous = 1 AND " + BRAND_NAME + " LIKE ?";
        String[] selectionArgs = {"%" + filter + "%"};
        Cursor c = mDatabase.query(false, BRANDS_TABLE, tablesAllColumns, selection, selectionArgs, null,
                null, BRAND_NAME, null);
        c.moveToFirst();
        return c;
    }

    public String getBrand(String id) {
        String[] tablesAllColumns = {TABLES_ID, BRAND_NAME};
        // id is placed in the SQL without quotes, so it must be numeric text.
        String selection = TABLES_ID_FOR_SELECTION + " = " + id;
        Cursor c = mDatabase.query(false, BRANDS_TABLE, tablesAllColumns, selection, null, null,
                null, null, null);
        c.moveToFirst();
        // The cursor is closed here because only the name leaves the method.
        String name = c.getCount() == 0 ? null : c.getString(1);
        c.close();
        return name;
    }

    public Cursor getFamilies(String brandId) {
        String[] tablesAllColumns = {TABLES_ID, BRAND_FAMILY};
        // Families link to a brand through id_brand, which updateFamiliesTable fills from CodMar.
        String selection = BRAND_EXT_ID + " = " + brandId;
        Cursor c = mDatabase.query(false, BRAND_FAMILIES_TABLE, tablesAllColumns,
                selection, null, null, null, BRAND_FAMILY, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getVersions(String familyId) {
        String[] tablesAllColumns = {TABLES_ID, CAR_VERSION};
        // Versions link to a family through idFamily. updateVersionsTable writes it as IdFamily,
        // and SQLite column names ignore case.
        String selection = BRAND_FAMILY_EXT_ID + " = \"" + familyId + "\"";
        Cursor c = mDatabase.query(false, CAR_VERSIONS_TABLE, tablesAllColumns,
                selection, null, null, null, CAR_VERSION, null);
        c.moveToFirst();
        return c;
    }

    public String getFamily(String id) {
        String[] tablesAllColumns = {TABLES_ID, BRAND_FAMILY};
        String selection = TABLES_ID_FOR_SELECTION + " = " + id;
        Cursor c = mDatabase.query(false, BRAND_FAMILIES_TABLE, tablesAllColumns,
                selection, null, null, null, null, null);
        c.moveToFirst();
        String name = c.getCount() == 0 ? null : c.getString(1);
        c.close();
        return name;
    }

    public String getVersion(String id) {
        String[] tablesAllColumns = {TABLES_ID, CAR_VERSION};
        String selection = TABLES_ID_FOR_SELECTION + " = " + id;
        Cursor c = mDatabase.query(false, CAR_VERSIONS_TABLE, tablesAllColumns,
                selection, null, null, null, null, null);
        c.moveToFirst();
        String name = c.getCount() == 0 ? null : c.getString(1);
        c.close();
        return name;
    }

    public Cursor getDefaultList(String type) {
        String[] tablesAllColumns = {KEY, VALUE};
        // Returns the key and value columns of every Orderings row of the given type, sorted by
        // order_position and then key.
        String selection = KEYS_VALUES_TYPE + " = \"" + type + "\"";
        Cursor c = mDatabase.query(false, KEYS_VALUES_TABLE, tablesAllColumns,
                selection, null, null, null, KEY_VALUE_ORDER_POSITION, null);
        c.moveToFirst();
        return c;
    }

    public Cursor getYearsListDesc(String type) {
        // this order must be DESC
        String[] tablesAllColumns = {KEY, VALUE};
        String selection = KEYS_VALUES_TYPE + " = \"" + type + "\"";
        // Unlike getDefaultList, there is no key tiebreak. getKeysValuesFromDb uses this order
        // only for TYPE_YEAR.
        Cursor c = mDatabase.query(false, KEYS_VALUES_TABLE, tablesAllColumns,
                selection, null, null, null,
                "order_position DESC", null);
        c.moveToFirst();
        return c;
    }

    public String getValueFromKeyValuesTable(String requestType, String id) {
        String value = null;
        // The == checks compare references, so only the constants themselves, or equal interned
        // literals, route to provinces or colors. An equal string built at runtime falls through
        // to the Orderings query.
        if (requestType == TYPE_PROVINCE) {
            value = getProvince(id);
        } else if (requestType == TYPE_COLOR) {
            value = getColor(id);
        } else {
            String[] tablesAllColumns = {KEY, VALUE};
            // Selects the row whose type and key both match, and returns its value column.
            String selection = KEYS_VALUES_TYPE + " = \"" + requestType + "\" AND " + KEY + " = \"" + id + "\"";
            Cursor c = mDatabase.query(false, KEYS_VALUES_TABLE, tablesAllColumns,
                    selection, null, null, null, KEY_VALUE_ORDER_POSITION, null);
            c.moveToFirst();
            // value stays null when no row matches.
            if (c.getCount() != 0) {
                value = c.getString(1);
            }
        }
        return value;
    }

    /**
     * Reverse lookup: finds the year row whose label equals value and returns its key as an
     * Integer, or null when none matches.
     */
    public Integer getYearFromValue(String value) {
        String[] tablesAllColumns = {KEY, VALUE};
        String selection = KEYS_VALUES_TYPE + " = \"" + TYPE_YEAR + "\" AND " + VALUE + " = \"" + value + "\"";
        Cursor c = mDatabase.query(false, KEYS_VALUES_TABLE, tablesAllColumns,
                selection, null, null, null, KEY_VALUE_ORDER_POSITION, null);
        c.moveToFirst();
        if (c.getCount() == 0) return null;
        return c.getInt(0);
    }

    /**
     * Same reverse lookup as getYearFromValue, for TYPE_MONTH rows.
     */
    public Integer getMonthFromValue(String value) {
        String[] tablesAllColumns = {KEY, VALUE};
        String selection = KEYS_VALUES_TYPE + " = \"" + TYPE_MONTH + "\" AND " + VALUE + " = \"" + value + "\"";
        Cursor c = mDatabase.query(false, KEYS_VALUES_TABLE, tablesAllColumns,
                selection, null, null, null, KEY_VALUE_ORDER_POSITION, null);
        c.moveToFirst();
        if (c.getCount() == 0) return null;
        return c.getInt(0);
    }

    public Cursor getDefaultColors() {
        String[] tablesAllColumns = {TABLES_ID, COLOR_NAME};

        Cursor c = mDatabase.query(false, COLORS_TABLE, tablesAllColumns, null, null, null,
                null, COLOR_NAME, null);
        c.moveToFirst();

        return c;
    }

    public String getColor(String id) {
        String[] tablesAllColumns = {TABLES_ID, COLOR_NAME};
        // Matches the color id as a quoted value and returns its name, or null when absent.
        String selection = TABLES_ID_FOR_SELECTION + " = " + "\"" + id + "\"";
        Cursor c = mDatabase.query(false, COLORS_TABLE, tablesAllColumns, selection, null, null,
                null, COLOR_NAME, null);
        c.moveToFirst();

        if (c.getCount() == 0) return null;
        return c.getString(1);
    }

    public Cursor getOptionals(String type) {
        // type is put directly into the column list as the key column, so only column names such
        // as OPTIONAL_GLO_KEY or OPTIONAL_QRN_KEY work.
        String[] tablesAllColumns = {type, OPTIONAL_NAME};

        Cursor c = mDatabase.query(false, OPTIONALS_TABLE, tablesAllColumns, null, null, null,
                null, OPTIONAL_NAME, null);
        c.moveToFirst();
        return c;
    }


    public Cursor getProvinces() {
        // Provinces use their id column as key and their name as label, sorted by name.
        String[] tablesAllColumns = {PROVINCE_KEY, PROVINCE_VALUE};

        Cursor c = mDatabase.query(false, PROVINCES_TABLE, tablesAllColumns, null, null, null,
                null, PROVINCE_VALUE, null);
        c.moveToFirst();
        return c;
    }

    public String getProvince(String id) {
        String[] tablesAllColumns = {PROVINCE_KEY, PROVINCE_VALUE};
        String selection = PROVINCE_KEY + " = " + "\"" + id + "\"";
        Cursor c = mDatabase.query(false, PROVINCES_TABLE, tablesAllColumns, selection, null, null,
                null, PROVINCE_VALUE, null);
        c.moveToFirst();
        if (c.getCount() == 0) return null;
        return c.getString(1);
    }

    public boolean capExists(String cap) {
        // Null or shorter than five characters returns false without any query.
        if (cap == null || cap.length() < 5) return false;
        String[] tablesAllColumns = {CAP_VALUE};
        String selection = CAP_VALUE + " = ?";
        Cursor c = mDatabase.query(false, LOCATIONS_TABLE, tablesAllColumns, selection, new String[]{cap}, null,
                null, null, null);
        if (c.getCount() >= 1) {
            return true;
        } else {
            // fall back to a prefix match on all but the last digit
            String preCap = cap.substring(0, cap.length() - 1);
            selection = CAP_VALUE + " LIKE ?";
            // For example, if "00199" is not stored, the pattern "0019%" accepts any stored code
            // starting with "0019".
            c = mDatabase.query(false, LOCATIONS_TABLE, tablesAllColumns, selection, new String[]{preCap + "%"},
                    null, null, null, null);
            if (c.getCount() >= 1) return true;
        }
        return false;
    }

    /**
     * Returns true when at least one version row belongs to the family.
     */
    public boolean carVersionExists(Integer familyId) {
        if (familyId == null) return false;
        String[] tablesAllColumns = {CAR_VERSION};
        String selection = BRAND_FAMILY_EXT_ID + " = \"" + familyId + "\"";
        Cursor c = mDatabase.query(false, CAR_VERSIONS_TABLE, tablesAllColumns, selection, null, null,
                null, null, null);
        if (c.getCount() >= 1) return true;
        return false;
    }

    /**
     * Builds a list of key/label pairs for a type, reading column 0 as key and column 1 as label.
     * Colors, provinces and the two optional types come from their own tables, years come in
     * descending order, and everything else comes from Orderings.
     */
    public List<AbstractMap.SimpleEntry<Object, String>> getKeysValuesFromDb(String type) {
        Cursor c;
        if (type == TYPE_COLOR) {
            c = getDefaultColors();
        } else if (type == TYPE_PROVINCE) {
            c = getProvinces();
        } else if (type == TYPE_OPTIONAL_GLO) {
            c = getOptionals(OPTIONAL_GLO_KEY);
        } else if (type == TYPE_OPTIONAL_QRN) {
            c = getOptionals(OPTIONAL_QRN_KEY);
        } else if (type == TYPE_YEAR) {
            c = mInstance.getYearsListDesc(type);
        } else {
            c = mInstance.getDefaultList(type);
        }

        List<AbstractMap.SimpleEntry<Object, String>> keysValuesList = new ArrayList<>();

        c.moveToFirst();
        // The body runs before moveToNext is checked, so the query must return at least one row;
        // on an empty cursor the first read throws.
        do {
            Object key;
            if (integerKeyTypes.contains(type)) {
                key = c.getInt(0);
            } else {
                key = c.getString(0);
            }
            // An int key is boxed and is never null, so only rows with a null string key are
            // skipped.
            if (key != null) {
                keysValuesList.add(new AbstractMap.SimpleEntry<>(key, c.getString(1)));
            }
        } while (c.moveToNext());
        c.close();

        // Gear and offer type get an extra first entry with key -1 and label "Entrambi"; owners
        // get key -1 with "Qualsiasi".
        if (type == TYPE_GEAR || type == TYPE_OFFER_TYPE) {
            keysValuesList.add(0, new AbstractMap.SimpleEntry<Object, String>(-1, "Entrambi"));
        }

        if (type == TYPE_OWNERS) {
            keysValuesList.add(0, new AbstractMap.SimpleEntry<Object, String>(-1, "Qualsiasi"));
        }

        return keysValuesList;
    }

    /**
     * Deletes every brand and then inserts listSize entries. valuesMap holds "listSize" plus one
     * map per entry under the keys "0", "1" and so on. No transaction wraps these steps, so an
     * exception partway leaves only the rows inserted so far.
     */
    public void updateBrandsTable(Map<String, Object> valuesMap) {
        mDatabase.delete(LocalDatabase.BRANDS_TABLE, null, null);

        int listSize = Utils.handleJSONNumber(valuesMap.get("listSize"));
        for (Integer i = 0; i < listSize; i++) {
            Map<String, Object> currentMap = (Map<String, Object>) valuesMap.get(i.toString());

            ContentValues values = new ContentValues();
            values.put("id", Utils.handleJSONNumber(currentMap.get("Id")));
            values.put("brand", (String) currentMap.get("DesMar"));
            values.put("cod_brand", Utils.handleJSONNumber(currentMap.get("CodMar")));
            // Unboxing the cast means a missing IsFamous value throws NullPointerException.
            values.put("is_famous", (boolean) (Boolean) (currentMap.get("IsFamous")));
            // insert returns -1 when a row fails. The failure is logged, and the loop goes on with
            // the next entry.
            if (mDatabase.insert(LocalDatabase.BRANDS_TABLE, null, values) == -1) {
                Log.e("LocalDatabase", "DB UPDATE: SOMETHING WRONG BRANDS");
            }
        }
    }

    public void updateFamiliesTable(Map<String, Object> valuesMap) {
        mDatabase.delete(LocalDatabase.BRAND_FAMILIES_TABLE, null, null);

        int listSize = Utils.handleJSONNumber(valuesMap.get("listSize"));
        for (Integer i = 0; i < listSize; i++) {
            Map<String, Object> currentMap = (Map<String, Object>) valuesMap.get(i.toString());

            ContentValues values = new ContentValues();
            values.put("id", Utils.handleJSONNumber(currentMap.get("Id")));
            values.put("family", (String) currentMap.get("DesFamilyCA"));
            values.put("cod_brand", Utils.handleJSONNumber(currentMap.get("CodMar")));
            // id_brand and cod_brand both take CodMar, and getFamilies filters on id_brand.
            values.put("id_brand", Utils.handleJSONNumber(currentMap.get("CodMar")));
            if (mDatabase.insert(LocalDatabase.BRAND_FAMILIES_TABLE, null, values) == -1) {
                Log.e("LocalDatabase", "DB UPDATE: SOMETHING WRONG FAMILIES");
            }
        }
    }

    public void updateVersionsTable(Map<String, Object> valuesMap) {
        mDatabase.delete(LocalDatabase.CAR_VERSIONS_TABLE, null, null);

        int listSize = Utils.handleJSONNumber(valuesMap.get("listSize"));
        for (Integer i = 0; i < listSize; i++) {
            Map<String, Object> currentMap = (Map<String, Object>) valuesMap.get(i.toString());

            ContentValues values = new ContentValues();
            values.put("id", Utils.handleJSONNumber(currentMap.get("Id")));
            values.put("DesModCA", (String) currentMap.get("DesModCA"));
            // getVersions and carVersionExists match this column as idFamily.
            values.put("IdFamily", Utils.handleJSONNumber(currentMap.get("IdFamily")));

            if (mDatabase.insert(LocalDatabase.CAR_VERSIONS_TABLE, null, values) == -1) {
                Log.e("LocalDatabase", "DB UPDATE: SOMETHING WRONG VERSIONS");
            }
        }
    }

}
