/*
 * Turns a decoded JSON map into a blog article and moves it between components through a Parcel.
 * The constructor picks one of two init paths; both start with initCommonValues for id, title,
 * excerpt, the five photo sizes and the ratings, then read keys specific to their shape. The
 * search-result path fills the modified, creation and approval dates. The sheet path fills the
 * body, URL and picture list instead. writeToParcel and the Parcel constructor must keep the same
 * field order. Neither myEvaluation nor the public map field is written, so both are null after
 * unparceling. Through EntityWithPhoto, list code can read the photo sizes and store the row image
 * in photoAndroidListRow.
 */
package com.alnoro.caraffinity.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.caraffinity.ui.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blog article read from one of two server map shapes, chosen by mapShape, and passed between
 * components as a Parcelable.
 */
public class BlogArticle implements EntityWithPhoto, Parcelable {

    private static final String TAG = "BlogArticle";
    //helpers
    public static final int SHEET_INPUT_MAP = 0;
    public static final int SEARCH_RESULT_INPUT_MAP = 1;
    public Map<String, Object> map;
    Integer id;
    String title;
    String blogCode;
    String bloggerName;
    String excerpt;
    Float evaluationAverage;
    Integer viewCount;
    String category;

    Float myEvaluation;
    Date modifiedDateUTC;
    Date creationDateUTC;
    Date approvationDateUTC;
    String photoBig;
    String photoArticle;
    String photoMedium;
    String photoSmall;
    String photoThumb;
    String photoAndroidListRow;
    String bodyPlain;
    /**
     * Filled only by the sheet path, always as a non-null list there; it stays null for
     * search-result articles.
     */
    List<String> photoUrls;
    String url;

    /**
     * A mapShape other than the two constants leaves every field null.
     */
    public BlogArticle(Map<String, Object> map, int mapShape) {

        if (mapShape == SEARCH_RESULT_INPUT_MAP) {

            initFromSearchResultMap(map);

        } else if (mapShape == SHEET_INPUT_MAP) {

            initFromSheetMap(map);
        }

    }


    /**
     * The category comes from the nested BlogType map, so a missing BlogType throws
     * NullPointerException. bodyPlain, url and photoUrls are not read here and stay null.
     */
    private void initFromSearchResultMap(Map<String, Object> map) {
        initCommonValues(map);

        bloggerName = (String) map.get("BloggerName");
        viewCount = (Integer) map.get("ViewCount");
        blogCode = (String) map.get("BlogCode");
        category = (String) (((Map<String, Object>) map.get("BlogType")).get("TypeName"));
        creationDateUTC =
                Utils.getDateFromSerializedDate((String) map.get("CreationDateUTC"));
        approvationDateUTC =
                Utils.getDateFromSerializedDate((String) map.get("ApprovationDateUTC"));
        modifiedDateUTC =
                Utils.getDateFromSerializedDate((String) map.get("ModifiedDateUTC"));
    }

    /**
     * Only PublishedUTC is read as a date, so the modified and approval dates stay null and
     * getApprovationDateUTCString() returns an empty string for sheet articles. A missing Blogger
     * map throws NullPointerException.
     */
    private void initFromSheetMap(Map<String, Object> map) {
        initCommonValues(map);

        bloggerName = (String) ((Map<String, Object>) map.get("Blogger")).get("Name");
        viewCount = (Integer) map.get("TotalViews");
        blogCode = (String) map.get("BlogTypeCode");
        category = (String) map.get("BlogTypeName");
        creationDateUTC =
                Utils.getDateFromSerializedDate((String) map.get("PublishedUTC"));
        bodyPlain = (String) map.get("BodyPlain");
        url = (String) map.get("Url");
        initPhotos(map);

    }

    /**
     * Numeric conversion is left to Utils.handleJSONNumber, so the id keeps whatever that helper
     * returns for the JSON number type.
     */
    private void initId(Map<String, Object> map) {
        id = Utils.handleJSONNumber(map.get("Id"));
    }

    /**
     * The mere presence of the EvaluationAverage key decides which key is used, even when its
     * value is null, and then AverageEvaluation is never tried. Only Integer and Double values are
     * converted; for example, 4 becomes 4.0f and 3.75 becomes 3.75f. Any other type, such as Long,
     * leaves the average null.
     */
    private void initEvaluationAverage(Map<String, Object> map) {
        if (map.containsKey("EvaluationAverage")) {
            if (map.get("EvaluationAverage") instanceof Integer) {
                this.evaluationAverage = new Float((Integer) map.get("EvaluationAverage"));
            } else if (map.get("EvaluationAverage") instanceof Double) {
                this.evaluationAverage = new Float((Double) map.get("EvaluationAverage"));
            }
        } else {
            if (map.get("AverageEvaluation") instanceof Integer) {
                this.evaluationAverage = new Float((Integer) map.get("AverageEvaluation"));
            } else if (map.get("AverageEvaluation") instanceof Double) {
                this.evaluationAverage = new Float((Double) map.get("AverageEvaluation"));
            }
        }

        // MyEvaluation is taken only as an Integer, so a fractional rating that arrives as a
        // Double is ignored and the field stays null.
        if (map.containsKey("MyEvaluation")) {
            if (map.get("MyEvaluation") instanceof Integer) {
                this.myEvaluation = new Float((Integer) map.get("MyEvaluation"));
            }
        }
    }

    private void initCommonValues(Map<String, Object> map) {
        initId(map);
        this.title = (String) map.get("Title");
        this.excerpt = (String) map.get("Excerpt");
        this.photoBig = (String) map.get("Photo");
        this.photoArticle = (String) map.get("PhotoArticle");
        this.photoMedium = (String) map.get("PhotoMedium");
        this.photoSmall = (String) map.get("PhotoSmall");
        this.photoThumb = (String) map.get("PhotoThumb");
        initEvaluationAverage(map);
    }

    /**
     * Both a plain null and org.json's JSONObject.NULL sentinel count as having no pictures and
     * leave an empty list. Each picture map must hold its URL as a String under picture_url, or
     * the cast throws.
     */
    private void initPhotos(Map<String, Object> map) {

        photoUrls = new ArrayList<>();
        // CHECK FOR NUL POINTERS

        if (map.get("Pictures") != null && map.get("Pictures") != JSONObject.NULL) {
            List<Map<String, Object>> photoList = (List<Map<String, Object>>) map.get("Pictures");

            for (Map<String, Object> photo : photoList) {
                //TODO fallo strong typed
                photoUrls.add((String) photo.get("picture_url"));
            }

        }
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBloggerName() {
        return bloggerName;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public Float getEvaluationAverage() {
        return evaluationAverage;
    }

    public Float getMyEvaluation() {
        return myEvaluation;
    }

    public Date getModifiedDateUTC() {
        return modifiedDateUTC;
    }

    public Date getCreationDateUTC() {
        return creationDateUTC;
    }

    public Date getApprovationDateUTC() {
        return approvationDateUTC;
    }

    /**
     * Formats as two-digit day and month with a four-digit year, in the device's default time
     * zone, not UTC. A missing approval date gives an empty string.
     */
    public String getApprovationDateUTCString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return approvationDateUTC != null ? simpleDateFormat.format(approvationDateUTC) : "";
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getPhotoBig() {
        return photoBig;
    }

    @Override
    public String getPhotoArticle() {
        return photoArticle;
    }

    @Override
    public String getPhotoMedium() {
        return photoMedium;
    }

    @Override
    public String getPhotoSmall() {
        return photoSmall;
    }

    @Override
    public String getPhotoThumb() {
        return photoThumb;
    }

    @Override
    public String getPhotoAndroidListRow() {
        // It might be null until it is set.
        return photoAndroidListRow;
    }

    public String getCategory() {
        return category;
    }

    public String getBlogCode() {
        return blogCode;
    }

    public Integer getViewCount() {
        return viewCount;
    }


    public String getBodyPlain() {
        return bodyPlain;
    }

    /**
     * Unlike the approval variant, this has no null check, so it expects a creation date to be
     * present. Same pattern and time-zone rule.
     */
    public String getCreationDateUTCString() {
        return new SimpleDateFormat("dd/MM/yyyy").format(getCreationDateUTC());
    }

    public List<String> getPhotoUrls() {
        return photoUrls;
    }

    @Override
    public void setPhotoAndroidListRow(String photoAndroidListRow) {
        this.photoAndroidListRow = photoAndroidListRow;
    }


    public void setMyEvaluation(Float myEvaluation) {
        this.myEvaluation = myEvaluation;
    }




    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue tags each value with its type, so null fields survive the round trip. The order
     * here is the read order of the Parcel constructor, and adding a field means adding it at the
     * same place in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(title);
        dest.writeValue(blogCode);
        dest.writeValue(bloggerName);
        dest.writeValue(excerpt);
        dest.writeValue(evaluationAverage);
        dest.writeValue(viewCount);
        dest.writeValue(category);
        dest.writeValue(modifiedDateUTC);
        dest.writeValue(creationDateUTC);
        dest.writeValue(approvationDateUTC);
        dest.writeValue(photoBig);
        dest.writeValue(photoArticle);
        dest.writeValue(photoMedium);
        dest.writeValue(photoSmall);
        dest.writeValue(photoThumb);
        dest.writeValue(photoAndroidListRow);
        dest.writeValue(bodyPlain);
        dest.writeValue(photoUrls);
        dest.writeValue(url);
    }

    /**
     * Reads fields in exactly the write order; readValue with a null class loader suffices for the
     * boxed numbers, strings, Date and list of strings written here. myEvaluation is not restored.
     */
    public  BlogArticle(Parcel in) {
        id = (Integer) in.readValue(null);
        title = (String) in.readValue(null);
        blogCode = (String) in.readValue(null);
        bloggerName = (String) in.readValue(null);
        excerpt = (String) in.readValue(null);
        evaluationAverage = (Float) in.readValue(null);
        viewCount = (Integer) in.readValue(null);
        category = (String) in.readValue(null);
        modifiedDateUTC = (Date) in.readValue(null);
        creationDateUTC = (Date) in.readValue(null);
        approvationDateUTC = (Date) in.readValue(null);
        photoBig = (String) in.readValue(null);
        photoArticle = (String) in.readValue(null);
        photoMedium = (String) in.readValue(null);
        photoSmall = (String) in.readValue(null);
        photoThumb = (String) in.readValue(null);
        photoAndroidListRow = (String) in.readValue(null);
        bodyPlain = (String) in.readValue(null);
        photoUrls = (List<String>) in.readValue(null);
        url = (String) in.readValue(null);
    }

    /**
     * Required by Parcelable so the framework can rebuild articles and arrays of them from a
     * Parcel.
     */
    public static final Parcelable.Creator<BlogArticle> CREATOR = new Parcelable.Creator<BlogArticle>() {
        @Override
        public BlogArticle createFromParcel(Parcel in) {
            return new  BlogArticle(in);
        }

        @Override
        public BlogArticle[] newArray(int size) {
            return new BlogArticle[size];
        }
    };
}
