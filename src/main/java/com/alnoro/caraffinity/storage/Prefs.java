/*
 * Names the shared-preferences file and the keys stored in it. LocalDatabase uses FILENAME with
 * DB_RELEASE to record which packaged database release was last installed.
 */
package com.alnoro.caraffinity.storage;

public class Prefs {
    public static final String FILENAME = "carAffPrefs";

    public static final String USER_AUTHENTICATED = "userAuthenticated";
    public static final String USERID = "user_id";
    public static final String TOKEN = "token";

    public static final String USER_PROFILE_POPUP_SHOWN = "userProfilePopup";
    public static final String DATABASE_UPDATE = "databaseUpdate";

    public static final String CONFIRMATION_CODE = "confirmation_code";

    public static final String DB_RELEASE = "db_release";
}
