/*
 * Holds a user's account and profile data. The map constructor reads the profile keys from a
 * decoded JSON map: strings by cast, ids through handleJSONNumber and the notification flags as
 * Boolean. The protected constructor sets only the id, email, name and the two tokens, leaving the
 * rest null. Name, email and id are final. Of the other fields, only the Facebook token has a
 * setter.
 */
package com.alnoro.caraffinity.entities;

import android.util.Log;

import java.util.Map;

public class User {

    private static final String TAG = "User";
    private final String name;
    private final String email;
    private final Integer id;
    public Map<String ,Object> map;
    private String cap;
    private String token;
    private String fbToken;
    private String surname;
    private String profession;
    private String province;
    private String city;
    private Integer maritalStatusId;
    private String claim;
    private String photoArticle;
    private Integer fbId;
    private Boolean emailNotificationsDisabled;
    private Boolean pushNotificationsDisabled;



    /**
     * TokenWCF becomes the token. fbToken is not read from the map and stays null until
     * setFbToken. Absent keys give null fields.
     */
    public User (Map<String ,Object >inputMap){
        this.token = getString(inputMap, "TokenWCF");
        this.email = getString(inputMap, "Email");
        this.name = getString(inputMap, "Name");
        this.surname = getString(inputMap, "Surname");
        this.cap = getString(inputMap, "Cap");
        this.id = handleJSONNumber(inputMap.get("IdPeople"));
        this.profession = getString(inputMap, "Profession");
        this.province = getString(inputMap, "Province");
        this.city = getString(inputMap, "City");
        this.maritalStatusId = handleJSONNumber(inputMap.get("IdMaritalStatus"));
        this.claim = getString(inputMap, "Claim");
        this.photoArticle = getString(inputMap, "PhotoArticle");
        this.fbId = handleJSONNumber(inputMap.get("IdFaceBookUser"));
        // Both flags must be Boolean or absent; any other type throws ClassCastException.
        this.emailNotificationsDisabled = (Boolean) inputMap.get("IsNotificationEmailProfileDisabled");
        this.pushNotificationsDisabled = (Boolean) inputMap.get("IsNotificationPushProfileDisabled");

    }

    /**
     * The cast keeps only the low 32 bits of the id, so values above Integer.MAX_VALUE wrap.
     */
    protected User(long id, String email, String name, String registrationToken, String fbToken) {
        this.id = (int) id;
        this.email = email;
        this.name = name;
        this.token = registrationToken;
        this.fbToken = fbToken;

    }



    public String getFbToken() {
        return fbToken;
    }

    public void setFbToken(String fbToken) {
        this.fbToken = fbToken;
    }

    public String getSurname() {
        return surname;
    }

    public Boolean getPushNotificationsDisabled() {
        return pushNotificationsDisabled;
    }

    public Integer getFbId() {
        return fbId;
    }

    public Boolean getEmailNotificationsDisabled() {
        return emailNotificationsDisabled;
    }

    public String getCap(){
        return cap;
    }

    public Integer getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public String getPhotoArticle() {
        return photoArticle;
    }

    public Integer getMaritalStatusId() {
        return maritalStatusId;
    }

    public String getCity() {
        return city;
    }

    public String getClaim() {
        return claim;
    }

    public String getProvince() {
        return province;
    }

    public String getProfession() {
        return profession;
    }

    private String getString(Map<String, Object> map, String key){
        return (String) map.get(key);
    }
    private Boolean getBoolean(Map<String, Object> map, String key){
        Log.d("User","getBool,mappa:"+ map.toString());
        return (Boolean) map.get(key);
    }
    private Integer getInteger(Map<String, Object> map, String key){
        return (Integer) map.get(key);
    }

    /**
     * Long values are narrowed with intValue, so 5L gives 5, but 4294967301L (2^32 + 5) also gives
     * 5. Integers pass through, and any other type, such as Double or String, gives null.
     */
    public Integer handleJSONNumber(Object number){
        if (number == null) return null;
        else if (number instanceof Long) return ((Long) number).intValue();
        else if (number instanceof Integer) return (Integer) number;
        return null;
    }
}
