/*
 * Parses a notification map from the server into fields, keeping dates as the server's strings,
 * and moves notifications through a Parcel. The map constructor gives up early when Id is missing,
 * logging to Logcat and Crashlytics and leaving every other field null. markAsRead only stamps the
 * local readDateUTC with the current UTC time. Parcelling writes the three ids and the type as
 * primitives and a name, so they must all be set before writeToParcel.
 */
package com.alnoro.caraffinity.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.alnoro.caraffinity.ui.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class Notification implements Parcelable {
    private static final String TAG = Notification.class.getSimpleName();
    private Integer id;
    private Integer recipientId;
    private Integer subjectId;
    private String message;
    private NotificationType notificationType;
    private String thumbnailURLString;
    private String creationDateUTC;
    private String formattedDateCreated;
    private String readDateUTC;
    private String sentDateUTC;
    private String formattedDateSent;

    public Notification(Map<String, Object> map) {
        try {
            id = Utils.handleJSONNumber(map.get("Id"));
            // Missing or unconvertible Id: the exception is built only to carry the map contents
            // into the log and the crash report, and the early return keeps all other fields null.
            if (id == null) {
                Exception e = new Exception("Mappa per Notification senza campo 'Id'." +
                        "Mappa:"+map.toString());
                Log.e(TAG, "Mappa per Notification senza campo Id", e);
                Crashlytics.getInstance().core.logException(e);
                return;
            }
            recipientId = Utils.handleJSONNumber(map.get("IdPeopleRecipient"));
            subjectId = Utils.handleJSONNumber(map.get("IdReference"));
            message = getString(map, "Message");
            // valueOf needs the exact enum constant name, case included. An unknown name throws
            // IllegalArgumentException and a missing one NullPointerException, and the catch below
            // does not stop either.
            notificationType = NotificationType.valueOf(getString(map, "NotificationType"));
            thumbnailURLString = getString(map, "PhotoPreview");
            creationDateUTC = getString(map, "CreationDateUTC");
            formattedDateCreated = getString(map, "CreationDateFormatted");
            readDateUTC = getString(map, "ReadDateUTC");
            sentDateUTC = getString(map, "SendingDateUTC");
        } catch (ClassCastException e) {
            Log.e(TAG, "Notification ClassCastException:", e);
            Crashlytics.getInstance().core.logException(e);
        }

    }

    private String getString(Map<String, Object> map, String key) {
        return (String) map.get(key);
    }

    public Integer getId() {
        return id;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public String getMessage() {
        return message;
    }

    public String getCreationDateUTC() {
        return creationDateUTC;
    }

    public Integer getSubjectId() {
        return subjectId;
    }

    /**
     * Constant names are matched against the server's NotificationType strings by valueOf, so
     * renaming one breaks parsing of that type.
     */
    public enum NotificationType {
        magazine,
        price_changes_next,
        saved_searches
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public String getThumbnailURLString() {
        return thumbnailURLString;
    }

    public String getReadDateUTC() {
        return readDateUTC;
    }

    public String getSentDateUTC() {
        return sentDateUTC;
    }

    public String getFormattedDateCreated() {
        return formattedDateCreated;
    }

    public String getFormattedDateSent() {
        return formattedDateSent;
    }

    /**
     * Minute precision with the zone offset, which is always +0000 here. Nothing is sent or saved
     * by this method.
     */
    public void markAsRead() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
// The Z at the end appends the zone offset; the formatter itself is set to UTC.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        df.setTimeZone(tz);
        readDateUTC = df.format(new Date());
    }



    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeInt unboxes id, recipientId and subjectId, and name() is called on the type, so a null
     * in any of these throws NullPointerException. Write order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(recipientId);
        dest.writeInt(subjectId);
        dest.writeString(message);
        dest.writeString(notificationType.name());
        dest.writeString(thumbnailURLString);
        dest.writeString(creationDateUTC);
        dest.writeString(formattedDateCreated);
        dest.writeString(readDateUTC);
        dest.writeString(sentDateUTC);
        dest.writeString(formattedDateSent);
    }

    /**
     * Reads in the write order; valueOf reverses the name() written for the type.
     */
    protected Notification( Parcel in){
        id = in.readInt();
        recipientId = in.readInt();
        subjectId = in.readInt();
        message = in.readString();
        notificationType = NotificationType.valueOf(in.readString()); // TODO EXCEPTION HANDLING IS A MUST
        thumbnailURLString = in.readString();
        creationDateUTC = in.readString();
        formattedDateCreated = in.readString();
        readDateUTC = in.readString();
        sentDateUTC = in.readString();
        formattedDateSent = in.readString();
    }


    /**
     * Required by Parcelable so the framework can rebuild notifications from a Parcel.
     */
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
