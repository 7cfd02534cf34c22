/*
 * Holds fixed screen and event labels for analytics, plus one builder that makes a fresh name for
 * a car's map screen. Most constants are complete names such as "car_search_sheet". Those starting
 * with an underscore are fragments, and nothing in this class joins them to anything.
 * getScreenCarMap takes flags and the id from a CarAd and adds a random nine-digit number from
 * generateRandomWithDigit. So two calls for the same car give different strings.
 */
package com.alnoro.caraffinity.analytics;

import com.alnoro.caraffinity.entities.CarAd;

import java.util.Random;

public class GoogleAnalyticsConfig {

    /**
     * Tracker identifier for the Android app, kept as an opaque string and not built from other
     * values.
     */
    public static final String ANDROID_TRACKER_ID = "UA-42545534-3";

    public static final String SCREEN_HOME = "home";

    public static final String SCREEN_PROFILE = "profile_sheet";
    public static final String SCREEN_PROFILE_LOGOUT = "profile_sheet_logout";

    public static final String SCREEN_LOGIN = "login";
    public static final String SCREEN_LOGIN_FB = "login_fb";
    public static final String SCREEN_REGISTRATION = "registration";
    public static final String SCREEN_REGISTRATION_FB = "registration_fb";

    public static final String SCREEN_EDIT_PROFILE = "profile_edit";

    public static final String SCREEN_GARAGE_1 = "garage_1";
    public static final String SCREEN_GARAGE_2 = "garage_2";
    public static final String SCREEN_GARAGE_3 = "garage_3";
    public static final String SCREEN_GARAGE_MY_CARS = "garage_car";
    /**
     * Shares its start with garage_1 to garage_3, garage_car and garage_sell, which are also full
     * constants here.
     */
    public static final String SCREEN_GARAGE_PREFIX = "garage_";
    public static final String SCREEN_GARAGE_SELL_CAR ="garage_sell";
    /**
     * The garage constants from here down start with an underscore and no screen word, so on their
     * own they are fragments, not full names.
     */
    public static final String SCREEN_GARAGE_SELL ="_edit_car_click_sell";
    public static final String SCREEN_GARAGE_SAVE_EDIT ="_edit_car_click_save";
    public static final String SCREEN_GARAGE_DELETE="_delete";
    public static final String SCREEN_GARAGE_EDIT ="_edit_car_click";
    public static final String SCREEN_GARAGE_ARTICLE_LIST = "_article_list";

    /**
     * Also a leading-underscore fragment, like the garage edit ones above.
     */
    public static final String SCREEN_INSERT_SELL_CAR ="_insert_car_click_sell";
    public static final String SCREEN_INSERT_CAR ="_insert_car_click_save";

    public static final String SCREEN_MAGAZINE = "magazine_list";
    public static final String SCREEN_MAGAZINE_SEARCH = "magazine_search";
    public static final String SCREEN_ARTICLE = "magazine_article";
    public static final String SCREEN_BLOGGER = "blogger_sheet";

    public static final String SCREEN_DREAM_CARS = "car_dream_list";
    public static final String SCREEN_NEXT_CARS = "car_next_list";
    public static final String SCREEN_DREAM_CARS_SHEET = "car_dream_list_sheet";
    public static final String SCREEN_NEXT_CARS_SHEET = "car_next_list_sheet";

    public static final String SCREEN_SAVED_SEARCHES = "saved_searches";
    public static final String SCREEN_SAVED_SEARCHES_LAUNCH = "saved_searches_launch";
    public static final String SCREEN_SAVED_SEARCHES_SAVE = "saved_searches_save";
    public static final String SCREEN_SAVED_SEARCHES_EDIT = "saved_searches_edit";
    public static final String SCREEN_SAVED_SEARCHES_DELETE = "saved_searches_delete";

    public static final String SCREEN_SEARCH_CAR = "car_search";
    public static final String SCREEN_SEARCH_CAR_RESULTS = "car_search_result";
    public static final String SCREEN_SEARCH_CAR_NEXT_PAGE = "car_search_result_next";

    public static final String SCREEN_CAR = "car_search_sheet";

    public static final String SCREEN_CAR_ARTICLE_LIST = "car_search_sheet_article_list";
    public static final String SCREEN_CAR_ARTICLE = "car_search_sheet_article";
    public static final String SCREEN_CAR_SAVE_NEXT = "car_search_sheet_save_next";
    public static final String SCREEN_CAR_SAVE_DREAM = "car_search_sheet_save_dream";
    public static final String SCREEN_CAR_CALL = "car_search_sheet_call";
    public static final String SCREEN_CAR_MAIL = "car_search_sheet_mail";

    public static final String SCREEN_FRIENDS = "friends";
    public static final String SCREEN_FRIENDS_FB_CONNECT = "friends_fb_connect";
    public static final String SCREEN_FRIENDS_BLOGGER= "friends_blogger";
    public static final String SCREEN_FRIENDS_INVITE= "friends_invite";

    /**
     * Builds "map_<word>_<flag>_<car id>_<9 random digits>". The word comes from getIsDealer().
     * The flag is 1 when getMaxContractLevel() is above zero, else 0. Example: id 42,
     * getIsDealer() true and level 3 give "map_concessionario_1_42_" plus nine digits. The random
     * tail makes each call a different name. A null car throws NullPointerException.
     */
    public static final String getScreenCarMap (CarAd car) {
        return "map_" + (car.getIsDealer() ? "concessionario" : "privato")+"_"+(car.getMaxContractLevel() > 0 ? 1 : 0)+"_"+car.getId()+"_"+generateRandomWithDigit(9);
    }
    /**
     * The double parameter goes through Math.pow, and the bounds work only up to 9 digits. 10^9
     * still fits in an int, but 10^10 does not: intValue saturates at Integer.MAX_VALUE, and the
     * range then shrinks.
     */
    private static String generateRandomWithDigit(double digit) {

        // With digit 9 this gives min 100000000, the smallest nine-digit number.
        int min = Double.valueOf(Math.pow(10, digit - 1)).intValue();
        // With digit 9 this gives max 1000000000, the smallest ten-digit number, used as an
        // exclusive bound.
        int max = Double.valueOf(Math.pow(10, digit)).intValue();

        // A new Random on each call, with the default seed, so there is no shared generator state
        // between calls.
        Random r = new Random();
        // nextInt(max - min) returns 0 to max - min - 1, so adding min puts the result in [min,
        // max), which has exactly digit digits.
        return String.valueOf(r.nextInt(max - min) + min);

    }
}
