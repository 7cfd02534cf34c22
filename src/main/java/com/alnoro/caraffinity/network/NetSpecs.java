/*
 * Names the backend endpoint paths as string constants and, when the class loads, builds
 * RESOURCES, a lookup from each registered path to a Resource. A Resource pairs a path with an
 * HTTP method and a map of default request values. It turns its path into a full address by
 * prefixing PROTOCOL and SERVER_NAME and appending an optional sub-path set just before use.
 * dbUpdateMappingMap adds one step in front of that lookup, from a data-set name to one of those
 * paths. Field initializers and both static blocks run once, top to bottom, at class load, and
 * every caller shares the maps and Resource objects they build.
 */
package com.alnoro.caraffinity.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Contiene le URL dei web service
 */
@SuppressWarnings({"unused", "SpellCheckingInspection", "WeakerAccess"})
public class NetSpecs {

    private static final boolean DEV = false;
    // Sent as the Source value in the map-view and dealer-phone logging defaults below.
    public static final String SOURCE = "app";
    // Reused in several default maps: as AppRegistrationChannel for registration and Facebook
    // login, as App in both logging maps, and as PhoneOS when the push token is sent.
    public static final String APP = "android";
    // Used as DeviceRegistrationChannel in the registration and Facebook login defaults, and as
    // Device in the dealer-phone log.
    public static final String DEVICE = "smartphone";
    public static final String REQUESTS_CONTENT_TYPE = "application/json; charset=UTF-8";
    public static final String CHARSET = "UTF-8";
    // Maps a data-set name to the path that refreshes it. The three values put here are also keys
    // of RESOURCES, so a name leads to a path and then to a GET Resource. The map is public and
    // mutable, so anything added later is visible to every reader.
    public static final Map<String, String> dbUpdateMappingMap = new HashMap<>();

    static {

        // This block sits above the constants it reads. That works only because they are
        // compile-time constant strings, which are set before any static code runs. If one became
        // a computed value, it would still be null at this point and the map would store null.
        // Example: get("Brands") gives "/infocar/cabrands", and RESOURCES.get of that path gives
        // the updateBrands resource.
        dbUpdateMappingMap.put("Brands", NetSpecs.RES_DB_UPDATE_BRANDS);
        dbUpdateMappingMap.put("BrandFamilies", NetSpecs.RES_DB_UPDATE_FAMILIES);
        dbUpdateMappingMap.put("CaModels", NetSpecs.RES_DB_UPDATE_VERSIONS);
    }

    // PROTOCOL already carries "://" and SERVER_NAME holds only a host with an optional port, so
    // getUrl joins them with no separator. SERVER_NAME is read from the system property once, when
    // the class loads; changing the property afterwards does not change it.
    public static final String PROTOCOL = "https://";
    // The system property "caraffinity.server" (host:port) points the app at another server.
    public static final String SERVER_NAME = System.getProperty("caraffinity.server", "api.autoportal.example");

    //car
    public static final String RES_TOTAL_CARS = "/car/carsforsaletotal";
    public static final String RES_MY_CAR_MORE_INFO = "/car/management";
    public static final String RES_MY_CAR_PRICE_INFO = "/car/";
    public static final String RES_MY_CAR_FOR_SALE_MORE_INFO = "/car/forsale";
    public static final String RES_MY_CAR_FOR_SALE_STATS = "/car/stats";
    public static final String RES_SAVE_CAR_SEARCH_NOTIFICATIONS = "/people/savedsearchnotification";
    public static final String RES_SAVE_MY_CAR_FOR_SALE = "/car/editforsale";
    public static final String RES_SAVE_CAR_INTO_GARAGE = "/car/saveintogarage";
    public static final String RES_SAVE_MY_CAR = "/car/updatemanagement";

    //people
    public static final String RES_COUNT_PUSH = "/people/pushcount";
    public static final String RES_LIST_PUSH = "/people/pushnotifications";
    public static final String RES_MARK_ALL_READ_PUSH = "/people/readallpushnotification";
    public static final String RES_MARK_READ_PUSH = "/people/readpushnotifications";
    public static final String RES_GARAGE = "/people/garage";
    public static final String RES_BLOGGER = "/people/blogger";
    public static final String RES_REGISTRATION = "/people/registration";
    public static final String RES_LOGIN = "/people/login";
    public static final String RES_FB_LINK = "/people/facebooklink";
    public static final String RES_FB_LOGIN = "/people/facebooklogin";
    public static final String RES_FRIENDS = "/people/friends";
    public static final String RES_SEND_GCM_TOKEN = "/people/updatetokenphone";
    public static final String RES_UPDATE_CAP = "/people/updatecap";
    public static final String RES_UPDATE_COLOR = "/infocar/colors";

    public static final String RES_PROFILE = "/people/getprofile";
    public static final String RES_PROFILE_EMAIL = "/people/getpeopleemail";
    public static final String RES_EDIT_PROFILE = "/people/editprofile";
    public static final String RES_CHANGE_EMAIL = "/people/changeemail";
    public static final String RES_SAVED_CARS = "/people/savedcars";
    public static final String RES_SAVED_SEARCH_PRE_COND = "/people/savedsearch";
    public static final String RES_SAVED_CAR_SEARCHES = "/people/savedsearches";
    public static final String RES_DELETE_SAVED_CAR = "/people/deletesavedcar";
    public static final String RES_DELETE_SAVED_CAR_SEARCH = "/people/deletesavedsearch";
    public static final String RES_SAVE_CAR_SEARCH = "/people/savesearch";

    //gps
    public static final String RES_LOG_GMAPS = "/people/googlemaps";
    public static final String RES_LOG_DEALER_PHONE = "/car/statlogtelephonedealer";

    public static final String RES_SEND_MESSAGE = "/people/sendmessage";
    public static final String RES_SEND_MESSAGE_INFO = "/people/sendmessagecar";
    public static final String RES_REMOVE_MY_CAR_FROM_SALE = "/car/offline";
    public static final String RES_DELETE_MY_CAR = "/car/delete";

    public static final String RES_SEARCH_CAR = "/car/search";

    public static final String RES_UPLOAD_PHOTO= "/upload/carphotoadd";
    public static final String RES_UPLOAD_MAIN_PHOTO = "/upload/carphotochangemain";
    public static final String RES_DELETE_MY_CAR_PHOTO = "/upload/carphotodelete";

    //magazine
    public static final String RES_ARTICLE = "/magazine/sheet";
    public static final String RES_SEARCH_ARTICLE = "/magazine/search";
    public static final String RES_EVALUATE_ARTICLE = "/magazine/evaluate";
    public static final String RES_MY_CAR_PHOTOS = "/car/pictures";

    public static final String RES_DB_MAPPINGS = "/infoCar/dbMappings";
    public static final String RES_ADD_SIM_PHONE_NUMBER = "/people/recovercellnumber";
    public static final String RES_DB_UPDATE_BRANDS = "/infocar/cabrands";
    public static final String RES_DB_UPDATE_FAMILIES = "/infocar/families";
    public static final String RES_DB_UPDATE_VERSIONS = "/infocar/camodels";
    public static final String RES_DB_UPDATE_CAPS = "/infocar/caps";
    public static final String RES_DB_UPDATE_ORDER_BY_CAR_SEARCH = "infocar/orderbycarssearch";
    public static final String RES_DB_UPDATE_OPTIONALS = "infocar/optionals";
    public static final String RES_DB_UPDATE_DISTANCES = "infocar/distances";
    public static final String RES_DB_UPDATE_ONLINE_FROM = "infocar/onlinefroms";

    public static final String RES_CAR = "/car/sheet";
    public static final String RES_DEALER = "/dealer/sheet";
    public static final String RES_CAR_EQUIPMENTS = "/infocar/performances";

    public static final String WILDCARD_TOKEN = "YOUR_WILDCARD_TOKEN";

    // Describes one endpoint: its path, the HTTP method as text, a map of default request values
    // and a sub-path for extra path segments. The instances built below live in RESOURCES and are
    // shared, so a sub-path set by one caller stays on the object until the next setSubPath call.
    public static class Resource {
        /**
         * The endpoint path, such as "/car/sheet". getUrl places it right after the host, and it
         * equals this object's key in RESOURCES.
         */
        private final String name;
        /**
         * Holds "GET" or "POST" for every resource built in this class; nothing here checks the
         * value.
         */
        private final String reqMethod;
        /**
         * Default request values. An entry may hold null, which keeps the key present with no
         * value set.
         */
        private final Map<String, Object> defaultMap;
        /**
         * Either empty or one or more segments, each with a leading "/". It is the only field that
         * changes after construction.
         */
        private String subPath;

        /**
         * Keeps the given map itself rather than a copy, so a change made through either reference
         * shows in getDefaultMap. The sub-path starts empty, so getUrl gives host plus path until
         * setSubPath is called.
         */
        public Resource(final String name, final String reqMethod, final Map<String, Object> defaultMap) {
            this.name = name;
            this.reqMethod = reqMethod;
            this.defaultMap = defaultMap;
            subPath = "";
        }

        public String getName() {
            return name;
        }

        public String getReqMethod() {
            return reqMethod;
        }

        /**
         * Returns the live map held by this shared Resource, so a caller that puts request values
         * into it changes the defaults that every later use of the same Resource sees.
         */
        public Map<String, Object> getDefaultMap() {
            return defaultMap;
        }

        public String getSubPath() {
            return subPath;
        }

        /**
         * Prefixes each argument with "/" in the order given and replaces any earlier sub-path
         * instead of adding to it. Example: setSubPath("42", "photos") gives "/42/photos".
         * setSubPath() with no arguments leaves the result at its empty start, which clears the
         * sub-path.
         */
        public void setSubPath(String... params) {
            String res = "";
            for (final String s : params) {
                res += "/" + s;
            }

            subPath = res;
        }

        public String getUrl() {
            if (subPath == null)
                subPath = "";

            return PROTOCOL + SERVER_NAME + name + subPath;
        }
    }

    // Registry from endpoint path to its Resource, filled once by the block below. A path that is
    // never put here, such as RES_DB_UPDATE_CAPS, gets null from get. The map must be created
    // above that block, because class initialization runs in textual order.
    public static final Map<String, Resource> RESOURCES = new HashMap<>();

    static {
        // Every Resource below gets its own new map, even when the map stays empty, so values
        // added to one resource's defaults never show up in another's.
        final Map<String, Object> totalCarsDefaultMap = new HashMap<>();
        final Resource totalCars = new Resource(RES_TOTAL_CARS, "GET", totalCarsDefaultMap);

        final Map<String, Object> registrationDefaultMap = new HashMap<>();
        // Email and Name are present as keys but hold null. The two consent flags start false, and
        // the two channel entries come from APP and DEVICE.
        registrationDefaultMap.put("Email", null);
        registrationDefaultMap.put("Name", null);
        registrationDefaultMap.put("GeneralConditions", false);
        registrationDefaultMap.put("DataProtection", false);
        registrationDefaultMap.put("RedirectUrl", "notNull");
        registrationDefaultMap.put("AppRegistrationChannel", APP);
        registrationDefaultMap.put("DeviceRegistrationChannel", DEVICE);
        final Resource registration = new Resource(RES_REGISTRATION, "POST", registrationDefaultMap);

        final Map<String, Object> loginDefaultMap = new HashMap<>();
        loginDefaultMap.put("Email", null);
        loginDefaultMap.put("Password", null);
        // Both login fields start as keys with null values, so the map already lists every field
        // this request expects.
        final Resource login = new Resource(RES_LOGIN, "POST", loginDefaultMap);

        final Map<String, Object> fbLoginDefaultMap = new HashMap<>();
        // RememberMe is true by default for both Facebook login and Facebook linking. Only the
        // login map also carries the two channel values.
        fbLoginDefaultMap.put("RememberMe", true);
        fbLoginDefaultMap.put("AppRegistrationChannel", APP);
        fbLoginDefaultMap.put("DeviceRegistrationChannel", DEVICE);
        final Resource fbLogin = new Resource(RES_FB_LOGIN, "POST", fbLoginDefaultMap);

        final Map<String, Object> fbLinkDefaultMap = new HashMap<>();
        fbLinkDefaultMap.put("RememberMe", true);
        final Resource fbLink = new Resource(RES_FB_LINK, "POST", fbLinkDefaultMap);

        final Map<String, Object> friendsDefaultMap = new HashMap<>();
        final Resource friends = new Resource(RES_FRIENDS, "POST", friendsDefaultMap);

        final Map<String, Object> sendGcmTokenDefaultMap = new HashMap<>();
        // PhoneOS is filled from APP, so the token update reports "android".
        sendGcmTokenDefaultMap.put("PhoneOS", APP);
        final Resource sendGcmToken = new Resource(RES_SEND_GCM_TOKEN, "POST", sendGcmTokenDefaultMap);

        final Map<String, Object> updateCapDefaultMap = new HashMap<>();
        final Resource updateCap = new Resource(RES_UPDATE_CAP, "POST", updateCapDefaultMap);

        final Map<String, Object> updateColorDefaultMap = new HashMap<>();
        final Resource updateColor = new Resource(RES_UPDATE_COLOR, "GET", updateColorDefaultMap);

        final Map<String, Object> updateCountNotificationsDefaultMap = new HashMap<>();
        final Resource updateCountNotifications = new Resource(RES_COUNT_PUSH, "GET", updateCountNotificationsDefaultMap);

        final Map<String, Object> fetchNotificationsDefaultMap = new HashMap<>();
        final Resource fetchNotifications = new Resource(RES_LIST_PUSH, "POST", fetchNotificationsDefaultMap);

        final Map<String, Object> markAsReadNotificationDefaultMap = new HashMap<>();
        final Resource markAsReadNotification = new Resource(RES_MARK_READ_PUSH, "GET", markAsReadNotificationDefaultMap);

        final Map<String, Object> markAllAsReadNotificationsDefaultMap = new HashMap<>();
        final Resource markAllAsReadNotifications = new Resource(RES_MARK_ALL_READ_PUSH, "POST", markAllAsReadNotificationsDefaultMap);

        final Map<String, Object> profileDefaultMap = new HashMap<>();
        final Resource profile = new Resource(RES_PROFILE, "GET", profileDefaultMap);

        final Map<String, Object> profileEmailDefaultMap = new HashMap<>();
        final Resource profileEmail = new Resource(RES_PROFILE_EMAIL, "GET", profileEmailDefaultMap);

        final Map<String, Object> editProfileDefaultMap = new HashMap<>();
        final Resource editProfile = new Resource(RES_EDIT_PROFILE, "POST", editProfileDefaultMap);

        final Map<String, Object> changeEmailDefaultMap = new HashMap<>();
        final Resource changeEmail = new Resource(RES_CHANGE_EMAIL, "POST", changeEmailDefaultMap);

        final Map<String, Object> addSimPhoneNumberMap = new HashMap<>();
        final Resource addSimPhone = new Resource(RES_ADD_SIM_PHONE_NUMBER, "POST", addSimPhoneNumberMap);

        final Map<String, Object> bloggerDefaultMap = new HashMap<>();
        final Resource blogger = new Resource(RES_BLOGGER, "GET", bloggerDefaultMap);

        final Map<String, Object> garageDefaultMap = new HashMap<>();
        final Resource garage = new Resource(RES_GARAGE, "GET", garageDefaultMap);


        final Map<String, Object> myCarMoreInfoDefaultMap = new HashMap<>();
        final Resource myCarMoreInfo = new Resource(RES_MY_CAR_MORE_INFO, "GET", myCarMoreInfoDefaultMap);

        final Map<String, Object> myCarPriceInfoDefaultMap = new HashMap<>();
        final Resource myCarPriceInfo = new Resource(RES_MY_CAR_PRICE_INFO, "GET", myCarPriceInfoDefaultMap);

        final Map<String, Object> myCarForSaleMoreInfoDefaultMap = new HashMap<>();
        final Resource myCarForSaleMoreInfo = new Resource(RES_MY_CAR_FOR_SALE_MORE_INFO, "GET", myCarForSaleMoreInfoDefaultMap);

        final Map<String, Object> myCarForSaleStatsDefaultMap = new HashMap<>();
        final Resource myCarForSaleStats = new Resource(RES_MY_CAR_FOR_SALE_STATS, "GET", myCarForSaleStatsDefaultMap);

        final Map<String, Object> savedCarsDefaultMap = new HashMap<>();
        final Resource savedCars = new Resource(RES_SAVED_CARS, "POST", savedCarsDefaultMap);

        final Map<String, Object> removeMyCarFromSaleDefaultMap = new HashMap<>();
        final Resource removeMyCarFromSale = new Resource(RES_REMOVE_MY_CAR_FROM_SALE, "POST", removeMyCarFromSaleDefaultMap);

        final Map<String, Object> deleteMyCarDefaultMap = new HashMap<>();
        final Resource deleteMyCar = new Resource(RES_DELETE_MY_CAR, "POST", deleteMyCarDefaultMap);

        final Map<String, Object> deleteSavedCarDefaultMap = new HashMap<>();
        final Resource deleteSavedCar = new Resource(RES_DELETE_SAVED_CAR, "POST", deleteSavedCarDefaultMap);

        final Map<String, Object> deleteSavedCarSearchDefaultMap = new HashMap<>();
        final Resource deleteSavedCarSearch = new Resource(RES_DELETE_SAVED_CAR_SEARCH, "POST", deleteSavedCarSearchDefaultMap);

        final Map<String, Object> searchCarDefaultMap = new HashMap<>();
        // Starting search values are IsUsed true, OrderBy "standard", Page 1 and Take 25. Through
        // autoboxing, the numbers are stored as Integer and the flag as Boolean, so a reader must
        // cast them to those wrapper types.
        searchCarDefaultMap.put("IsUsed", true);
        searchCarDefaultMap.put("Take", 25);
        searchCarDefaultMap.put("Page", 1);
        searchCarDefaultMap.put("OrderBy", "standard");
        final Resource searchCar = new Resource(RES_SEARCH_CAR, "POST", searchCarDefaultMap);

        final Map<String, Object> savedSearchPreCondDefaultMap = new HashMap<>();
        final Resource savedSearchPreCond = new Resource(RES_SAVED_SEARCH_PRE_COND, "GET", savedSearchPreCondDefaultMap);

        final Map<String, Object> savedCarSearchesDefaultMap = new HashMap<>();
        // Saved searches start at Page 1 and, unlike car search, set no Take value of their own.
        savedCarSearchesDefaultMap.put("Page", 1);
        final Resource savedCarSearches = new Resource(RES_SAVED_CAR_SEARCHES, "POST", savedCarSearchesDefaultMap);

        final Map<String, Object> carInfoDefaultMap = new HashMap<>();
        final Resource carInfo = new Resource(RES_CAR, "GET", carInfoDefaultMap);

        final Map<String, Object> dealerInfoDefaultMap = new HashMap<>();
        final Resource dealerInfo = new Resource(RES_DEALER, "GET", dealerInfoDefaultMap);

        final Map<String, Object> carEquipmentsDefaultMap = new HashMap<>();
        final Resource carEquipments = new Resource(RES_CAR_EQUIPMENTS, "POST", carEquipmentsDefaultMap);

        final Map<String, Object> logGmapsViewDefaultMap = new HashMap<>();
        // Both logging maps share Source, App and MacroElementType "car". Their SubElement
        // differs, "map" here and "telephone" for the dealer call, and only the phone-call map
        // adds Device.
        logGmapsViewDefaultMap.put("Source", SOURCE);
        logGmapsViewDefaultMap.put("App", APP);
        logGmapsViewDefaultMap.put("MacroElementType", "car");
        logGmapsViewDefaultMap.put("SubElement", "map");
        final Resource logGmapsView = new Resource(RES_LOG_GMAPS, "POST", logGmapsViewDefaultMap);

        final Map<String, Object> logDealerPhoneCallDefaultMap = new HashMap<>();
        logDealerPhoneCallDefaultMap.put("Source", SOURCE);
        logDealerPhoneCallDefaultMap.put("Device", DEVICE);
        logDealerPhoneCallDefaultMap.put("App", APP);
        logDealerPhoneCallDefaultMap.put("MacroElementType", "car");
        logDealerPhoneCallDefaultMap.put("SubElement", "telephone");
        final Resource logDealerPhoneCall = new Resource(RES_LOG_DEALER_PHONE, "POST", logDealerPhoneCallDefaultMap);

        final Map<String, Object> sendMessageDefaultMap = new HashMap<>();
        final Resource sendMessage = new Resource(RES_SEND_MESSAGE, "POST", sendMessageDefaultMap);

        final Map<String, Object> sendMessageInfoDefaultMap = new HashMap<>();
        final Resource sendMessageInfo = new Resource(RES_SEND_MESSAGE_INFO, "GET", sendMessageInfoDefaultMap);

        final Map<String, Object> saveCarIntoGarageDefaultMap = new HashMap<>();
        final Resource saveCarIntoGarage = new Resource(RES_SAVE_CAR_INTO_GARAGE, "POST", saveCarIntoGarageDefaultMap);

        final Map<String, Object> saveMyCarDefaultMap = new HashMap<>();
        final Resource saveMyCar = new Resource(RES_SAVE_MY_CAR, "POST", saveMyCarDefaultMap);

        final Map<String, Object> saveMyCarForSaleDefaultMap = new HashMap<>();
        final Resource saveMyCarForSale = new Resource(RES_SAVE_MY_CAR_FOR_SALE, "POST", saveMyCarForSaleDefaultMap);

        final Map<String, Object> saveSearchDefaultMap = new HashMap<>();
        final Resource saveCarSearch = new Resource(RES_SAVE_CAR_SEARCH, "POST", saveSearchDefaultMap);

        final Map<String, Object> saveSearchNotificationsDefaultMap = new HashMap<>();
        final Resource saveCarSearchNotifications = new Resource(RES_SAVE_CAR_SEARCH_NOTIFICATIONS, "POST", saveSearchNotificationsDefaultMap);

        //magazine

        final Map<String, Object> articleDefaultMap = new HashMap<>();
        final Resource article = new Resource(RES_ARTICLE, "GET", articleDefaultMap);

        final Map<String, Object> searchArticleDefaultMap = new HashMap<>();
        // Article search starts at Page 1, ordered by "MoreRecent"; no Take value is set, unlike
        // car search.
        searchArticleDefaultMap.put("OrderBy", "MoreRecent");
        searchArticleDefaultMap.put("Page", 1);
        final Resource searchArticle = new Resource(RES_SEARCH_ARTICLE, "POST", searchArticleDefaultMap);

        final Map<String, Object> evaluateArticleDefaultMap = new HashMap<>();
        final Resource evaluateArticle = new Resource(RES_EVALUATE_ARTICLE, "POST", evaluateArticleDefaultMap);

        //upload

        final Map<String, Object> myCarPhotosDefaultMap = new HashMap<>();
        final Resource myCarPhotos = new Resource(RES_MY_CAR_PHOTOS, "GET", myCarPhotosDefaultMap);

        final Map<String, Object> uploadPhotoDefaultMap = new HashMap<>();
        final Resource uploadPhoto = new Resource(RES_UPLOAD_PHOTO, "POST", uploadPhotoDefaultMap);

        final Map<String, Object> uploadMainPhotoDefaultMap = new HashMap<>();
        final Resource uploadMainPhoto = new Resource(RES_UPLOAD_MAIN_PHOTO, "POST", uploadMainPhotoDefaultMap);

        final Map<String, Object> deletePhotoDefaultMap = new HashMap<>();
        final Resource deletePhoto = new Resource(RES_DELETE_MY_CAR_PHOTO, "POST", deletePhotoDefaultMap);

        final Map<String, Object>dbMappingsDefaultMap = new HashMap<>();
        final Resource dbMappings = new Resource(RES_DB_MAPPINGS, "GET", dbMappingsDefaultMap);

        // The three data-set refresh resources use GET with no defaults. Their paths are exactly
        // the values stored in dbUpdateMappingMap, which is what lets a data-set name reach one of
        // them.
        final Map<String, Object>updateBrandsDefaultMap = new HashMap<>();
        final Resource updateBrands = new Resource(RES_DB_UPDATE_BRANDS, "GET", updateBrandsDefaultMap);

        final Map<String, Object>updateFamiliesDefaultMap = new HashMap<>();
        final Resource updateFamilies = new Resource(RES_DB_UPDATE_FAMILIES, "GET", updateFamiliesDefaultMap);

        final Map<String, Object>updateVersionsDefaultMap = new HashMap<>();
        final Resource updateVersions = new Resource(RES_DB_UPDATE_VERSIONS, "GET", updateVersionsDefaultMap);

        //todo attenzione se uno stesso resource viene chiamato con path diversi
        // e il server non distingue i due servizi!!! generare nuova chiavi univoche tipo RES_
        RESOURCES.put(RES_TOTAL_CARS, totalCars);
        // Each entry is keyed by the same constant its Resource was built with, so
        // RESOURCES.get(r.getName()) returns r itself. A second put with an equal path would
        // silently replace the first entry, so each key must stay a distinct path.
        RESOURCES.put(RES_REGISTRATION, registration);
        RESOURCES.put(RES_LOGIN, login);
        RESOURCES.put(RES_FB_LOGIN, fbLogin);
        RESOURCES.put(RES_FB_LINK, fbLink);
        RESOURCES.put(RES_FRIENDS, friends);
        RESOURCES.put(RES_SEND_GCM_TOKEN, sendGcmToken);
        RESOURCES.put(RES_UPDATE_CAP, updateCap);
        RESOURCES.put(RES_COUNT_PUSH, updateCountNotifications);
        RESOURCES.put(RES_LIST_PUSH, fetchNotifications);
        RESOURCES.put(RES_MARK_READ_PUSH, markAsReadNotification);
        RESOURCES.put(RES_MARK_ALL_READ_PUSH, markAllAsReadNotifications);
        RESOURCES.put(RES_UPDATE_COLOR, updateColor);
        RESOURCES.put(RES_PROFILE, profile);
        RESOURCES.put(RES_PROFILE_EMAIL, profileEmail);
        RESOURCES.put(RES_EDIT_PROFILE, editProfile);
        RESOURCES.put(RES_CHANGE_EMAIL, changeEmail);
        RESOURCES.put(RES_ADD_SIM_PHONE_NUMBER, addSimPhone);
        RESOURCES.put(RES_BLOGGER, blogger);
        RESOURCES.put(RES_GARAGE, garage);
        RESOURCES.put(RES_MY_CAR_MORE_INFO, myCarMoreInfo);
        RESOURCES.put(RES_MY_CAR_PRICE_INFO, myCarPriceInfo);
        RESOURCES.put(RES_MY_CAR_FOR_SALE_MORE_INFO, myCarForSaleMoreInfo);
        RESOURCES.put(RES_MY_CAR_FOR_SALE_STATS, myCarForSaleStats);
        RESOURCES.put(RES_SAVED_CARS, savedCars);
        RESOURCES.put(RES_SEARCH_CAR, searchCar);
        RESOURCES.put(RES_SAVED_SEARCH_PRE_COND, savedSearchPreCond);
        RESOURCES.put(RES_SAVED_CAR_SEARCHES, savedCarSearches);
        RESOURCES.put(RES_CAR, carInfo);
        RESOURCES.put(RES_DEALER, dealerInfo);
        RESOURCES.put(RES_CAR_EQUIPMENTS, carEquipments);
        RESOURCES.put(RES_LOG_GMAPS, logGmapsView);
        RESOURCES.put(RES_LOG_DEALER_PHONE, logDealerPhoneCall);
        RESOURCES.put(RES_SEND_MESSAGE, sendMessage);
        RESOURCES.put(RES_SEND_MESSAGE_INFO, sendMessageInfo);
        RESOURCES.put(RES_SAVE_CAR_INTO_GARAGE, saveCarIntoGarage);
        RESOURCES.put(RES_SAVE_MY_CAR, saveMyCar);
        RESOURCES.put(RES_SAVE_MY_CAR_FOR_SALE, saveMyCarForSale);
        RESOURCES.put(RES_SAVE_CAR_SEARCH, saveCarSearch);
        RESOURCES.put(RES_SAVE_CAR_SEARCH_NOTIFICATIONS, saveCarSearchNotifications);
        RESOURCES.put(RES_REMOVE_MY_CAR_FROM_SALE, removeMyCarFromSale);
        RESOURCES.put(RES_DELETE_MY_CAR, deleteMyCar);
        RESOURCES.put(RES_DELETE_SAVED_CAR, deleteSavedCar);
        RESOURCES.put(RES_DELETE_SAVED_CAR_SEARCH, deleteSavedCarSearch);
        RESOURCES.put(RES_ARTICLE, article);
        RESOURCES.put(RES_SEARCH_ARTICLE, searchArticle);
        RESOURCES.put(RES_EVALUATE_ARTICLE, evaluateArticle);
        RESOURCES.put(RES_MY_CAR_PHOTOS, myCarPhotos);
        RESOURCES.put(RES_UPLOAD_PHOTO, uploadPhoto);
        RESOURCES.put(RES_UPLOAD_MAIN_PHOTO, uploadMainPhoto);
        RESOURCES.put(RES_DELETE_MY_CAR_PHOTO, deletePhoto);
        // The refresh resources registered from here on are the targets that dbUpdateMappingMap's
        // paths resolve to. Removing one of these puts would make that data-set name resolve to a
        // path with no Resource.
        RESOURCES.put(RES_DB_MAPPINGS, dbMappings);
        RESOURCES.put(RES_DB_UPDATE_BRANDS, updateBrands);
        RESOURCES.put(RES_DB_UPDATE_FAMILIES, updateFamilies);
        RESOURCES.put(RES_DB_UPDATE_VERSIONS, updateVersions);
    }
}
