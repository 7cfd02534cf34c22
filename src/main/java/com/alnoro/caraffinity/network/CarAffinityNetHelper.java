package com.alnoro.caraffinity.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.alnoro.caraffinity.CarAffinityApplication;
import com.alnoro.caraffinity.entities.BlogArticle;
import com.alnoro.caraffinity.entities.Blogger;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.entities.CarEquipment;
import com.alnoro.caraffinity.entities.EntityWithPhoto;
import com.alnoro.caraffinity.entities.Garage;
import com.alnoro.caraffinity.entities.MessageInfo;
import com.alnoro.caraffinity.entities.Notification;
import com.alnoro.caraffinity.entities.User;
import com.alnoro.caraffinity.storage.LocalDatabase;
import com.alnoro.caraffinity.ui.TelephoneUtils;
import com.alnoro.caraffinity.ui.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * L'oggetto che si occupa di gestire le chiamate di rete
 * Implementa la logica di interazione con le chiamate di rete passando per NetHelper
 * Fornisce una serie di metodi che si interfacciano al resto dell'applicazione
 */
public class CarAffinityNetHelper {

    /**
     * Network facade over NetHelper, kept as a singleton. Each method builds the input map or URL
     * sub-path for one endpoint. Transport failures (IOException, JSONException) are logged and
     * rethrown as Exception(GENERIC_ERROR), and a null response becomes
     * Exception(WS_NULL_OUTPUT_MAP). Session state (token, user id, confirmation code) lives here
     * and is reloaded from preferences when it is missing.
     */
    private static final String TAG = "CarAffinityNetHelper";

    private static final String LOGIN_FAILED = "Login fallito : ";
    private static final String LOGIN_OK = "Login ok : ";
    private static final String EMPTY_MAP = "Response Map vuota";
    private static final String JSON_E = "Eccezione Json";
    private static final String IO_E = "Eccezione IO";
    private static final String CAST_E = "Eccezione di casting";

    private static CarAffinityNetHelper instance;

    /**
     * Selector values for getSavedCars. They map to the garage codes "D" and "N".
     */
    private static final int DREAM_CARS = 0;
    private static final int LOOKINGFOR_CARS = 1;

    private NetHelper netHelper;
    private String currentToken;

    private String confirmationCode;
    private Integer userId;
    private Context mContext;

    /**
     * Return codes of the login and save calls.
     */
    public static final int SUCCESS = 0;
    public static final int FAIL = SUCCESS + 1;
    public static final int FB_KNOWN_USER = FAIL + 2;
    public static final int FB_NEW_USER = SUCCESS + 2;

    public static final String GENERIC_ERROR = "Qualcosa è andato storto, controlla di avere una connessione ad internet funzionante.";
    public static final String NO_INTERNET = "Connettività internet assente.";
    public static final String WELCOME = "Benvenuto in CarAffinity!";

    public boolean authenticatedUser = false;

    public static int TEST_STATIC = 0;

    /**
     * Last connectivity result, written by checkInternetConnection and read by
     * isInternetAvailable.
     */
    private boolean internetConnection = false;

    private CarAffinityNetHelper(Context ctx) {
        netHelper = NetHelper.getInstance();
        this.init(ctx);
    }

    /**
     * Crea una nuova istanza di CarAffinityNetHelper
     * Utilizza il pattern Singleton per assicurare una sola istanza della classe a runtime
     *
     * @param ctx Il contesto dell'applicazione Android
     * @return L'istanza di CarAffinityNetHelper per utilizzare questa classe
     */
    public static CarAffinityNetHelper getInstance(Context ctx) {
        // A new instance is built only when none exists or the stored context is null. Otherwise
        // the ctx passed here is ignored, so the first non-null context stays in use for every
        // later caller.
        if (instance == null || instance.mContext == null) {
            instance = new CarAffinityNetHelper(ctx);
        }
        return instance;
    }

    /**
     * Controlla che tipo di dispositivo sia
     *
     * @param context Il contesto dell'applicazione Android
     * @return La tipologia del dispositivo (tablet o smartphone)
     */
    private static String getDeviceType(Context context) {
        String deviceType = null;
        // Only the size bits of screenLayout are compared. A size outside the four listed ones,
        // such as undefined, leaves deviceType null.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                deviceType = "tablet";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                deviceType = "smartphone";
                break;
        }
        return deviceType;
    }

    /**
     * Imposta il contesto su cui viene invocata l'istanza stessa
     *
     * @param context
     */
    public void init(Context context) {
        this.mContext = context;
    }

    /**
     * Preleva il totale delle macchine in vendita presenti nel database
     *
     * @return Il totale delle macchine in vendita
     */
    public int getTotalCarForSales() throws Exception {
        checkInternetConnection();
        // Every GET-style endpoint follows the same order. The sub-path is first set on the shared
        // entry in NetSpecs.RESOURCES, and then performRequest is called with the same key.
        // Swapping the two steps, or using a different key in each, sends the request without the
        // intended path segments.
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/car/carsforsaletotal");
        resource.setSubPath("YOUR_PUBLIC_API_TOKEN");
        Map<String, Object> outputMap = null; //Getta due possibili eccezioni: wrapper checked di eccezioni IO e JSON
        try {
            outputMap = netHelper.performRequest("/car/carsforsaletotal", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        // handleJSONNumber returns null when CarsForSale is missing or not an integer type.
        // Unboxing that null into the int return throws NullPointerException.
        if (outputMap != null) //Se vale null getta un eccezione
            return handleJSONNumber(outputMap.get("CarsForSale"));
        else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Effettua il login
     *
     * @param email
     * @param password
     * @return 0 se il login va a buon fine
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR) oppure contiene il messaggio di errore mostrato dal WS
     */
    public int login(String email, String password) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("Email", email);
        inputMap.put("Password", password);
        // MobilePhone is sent only when the SIM reports a non-empty number. The lookup is done
        // twice, once to test and once to store.
        if (!TextUtils.isEmpty(TelephoneUtils.getSimPhoneNumber(mContext)))
            inputMap.put("MobilePhone", TelephoneUtils.getSimPhoneNumber(mContext));
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/login", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            Map<String, Object> loginOutcomeMap = (Map<String, Object>) outputMap.get("ResponseApps");
            // Any Type other than "success" is a login failure, and the server Message is rethrown
            // with the LOGIN_FAILED prefix. A missing "ResponseApps" or "Type" throws
            // NullPointerException instead.
            if (loginOutcomeMap.get("Type").toString().compareTo("success") != 0) {
                String error = loginOutcomeMap.get("Message").toString();
                Log.i(TAG, LOGIN_FAILED + error);
                throw new Exception(LOGIN_FAILED + error); //Concatena ciò che dovrebbe mostrare l'applicazione Android
            } else {
                Map<String, Object> loginInfoMap = (Map<String, Object>) outputMap.get("People");
                // handleLoginInfoMap runs first, so the token and user id are set before the
                // application receives the same map.
                handleLoginInfoMap(loginInfoMap);
                Log.i(TAG, LOGIN_OK);
                CarAffinityApplication.getInstance().setLoginInfoMap(loginInfoMap);
            }
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
        return SUCCESS;
    }

    /**
     * Effettua la registrazione
     *
     * @param email
     * @param name
     * @return 0 se il login va a buon fine
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR) oppure contiene il messaggio di errore mostrato dal WS
     */
    public int signUp(String email, String name) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("Email", email);
        inputMap.put("Name", name);
        inputMap.put("GeneralConditions", true);
        inputMap.put("DataProtection", true);
        if (!TextUtils.isEmpty(TelephoneUtils.getSimPhoneNumber(mContext)))
            inputMap.put("MobilePhone", TelephoneUtils.getSimPhoneNumber(mContext));
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/registration", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            Map<String, Object> registrationOutcomeMap = (Map<String, Object>) outputMap.get("ResponseApps");
            String outcome = (String) registrationOutcomeMap.get("Type");
            if (outcome.compareTo("success") == 0) {
                Map<String, Object> loginInfoMap = (Map<String, Object>) outputMap.get("People");
                handleLoginInfoMap(loginInfoMap);
                CarAffinityApplication.getInstance().setLoginInfoMap(loginInfoMap);
            } else if (outcome.compareTo("error") == 0) {
                throw new Exception((String) registrationOutcomeMap.get("Message"));
            }
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
        return SUCCESS;
    }

    /**
     * Effettua il login con Facebook
     *
     * @param fbToken Il token di accesso fornito da Facebook con l'avvenuto login
     * @return FB_KNOWN_USER se l'utente aveva già fatto il login con Facebook, FB_NEW_USER altrimenti
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR) oppure contiene il messaggio di errore mostrato dal WS
     */
    public int loginWithFb(String fbToken) throws Exception {
        return loginWithFb(fbToken, null);
    }

    /**
     * Effettua il login con Facebook
     *
     * @param fbToken Il token di accesso fornito da Facebook con l'avvenuto login
     * @param email   L'email fornita dall'utente se questa non è disponibile per un qualche motivo dal profilo Facebook
     * @return FB_KNOWN_USER se l'utente aveva già fatto il login con Facebook, FB_NEW_USER altrimenti
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR) oppure contiene il messaggio di errore mostrato dal WS
     */
    public int loginWithFb(String fbToken, String email) throws Exception {
        // No connectivity check here, so an offline device fails inside performRequest and ends as
        // GENERIC_ERROR, not NoInternetException.
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("AccessToken", fbToken);
        // The email is sent only when the Facebook profile did not provide one and the user typed
        // it in.
        if (!TextUtils.isEmpty(email))
            inputMap.put("Email", email);
        if (!TextUtils.isEmpty(TelephoneUtils.getSimPhoneNumber(mContext)))
            inputMap.put("MobilePhone", TelephoneUtils.getSimPhoneNumber(mContext));
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/facebooklogin", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            Map<String, Object> loginMap = (Map<String, Object>) outputMap.get("People");
            handleLoginInfoMap(loginMap);
            // IsNewCarAffinityUserFaceBook must be present. Unboxing a missing value throws
            // NullPointerException. Both branches store the same login map, and only the return
            // code differs.
            if ((Boolean) outputMap.get("IsNewCarAffinityUserFaceBook")) {
                //Restituisce che l'utente era nuovo
                CarAffinityApplication.getInstance().setLoginInfoMap(loginMap);
                return FB_NEW_USER;
            } else {
                //Restituisce che l'utente era già conosciuto
                CarAffinityApplication.getInstance().setLoginInfoMap(loginMap);
                return FB_KNOWN_USER;
            }
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Effettua l'unione fra l'account registrato su CarAffinity e l'account Facebook
     *
     * @param fbToken Il token di accesso fornito da Facebook con l'avvenuto login
     * @return FB_KNOWN_USER se l'utente aveva già fatto il login con Facebook, FB_NEW_USER altrimenti
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR) oppure contiene il messaggio di errore mostrato dal WS
     */
    public int loginWithFbLink(String fbToken) throws Exception {
        // Linking does not check connectivity and does not pass the login map to the application.
        // It only updates the session fields through handleLoginInfoMap.
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("AccessToken", fbToken);
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/facebooklink", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            Map<String, Object> loginMap = (Map<String, Object>) outputMap.get("People");
            // The session fields are updated from the linked account before the new-user flag is
            // read.
            handleLoginInfoMap(loginMap);
            if ((Boolean) outputMap.get("IsNewCarAffinityUserFaceBook")) {
                return FB_NEW_USER;
            } else {
                return FB_KNOWN_USER;
            }
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Preleva gli amici di Facebook
     *
     * @return Gli amici di Facebook
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public Map<String, Object> getFriends() throws Exception {
        checkInternetConnection();
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/friends", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            return outputMap;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Passa il token GCM al WS
     *
     * @param gcmToken Il token di Google Cloud Messaging ottenuto al seguito dell'accesso al WS
     */
    public void sendGcmToken(String gcmToken) throws Exception {
        Map<String, Object> inputMap = new HashMap<String, Object>();
        // TokenWCF is included only when a token exists, either in memory or in preferences.
        // Without it the server receives the device token alone.
        inputMap.put("TokenPhone", gcmToken); //Token che arriva da GCM
        if (!TextUtils.isEmpty(getToken()))
            inputMap.put("TokenWCF", getToken()); //Token relativo alla sessione attiva sul WS
        try {
            netHelper.performRequest("/people/updatetokenphone", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
    }

    /**
     * Ottiene il CAP relativo alle coordinate di provenienza dell'utente da cui è stata fatta la richiesta
     *
     * @param lat
     * @param lon
     * @return Il CAP relativo alle coordinate di provenienza dell'utente da cui è stata fatta la richiesta
     */
    public Map<String, Object> updateCap(Float lat, Float lon) {
        // This call never throws. Any failure is logged and null is returned, so callers must
        // treat null as "CAP unavailable".
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("Latitude", lat);
        inputMap.put("Longitude", lon);
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/updatecap", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
        }
        return outputMap;
    }

    /**
     * Ottiene il numero di notifiche non lette dall'utente attraverso il token
     *
     * @return Il numero di notifiche non lette
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public Map<String, Object> getCountNotifications() throws Exception {
        checkInternetConnection();
        // The token is passed in the path, not in the body. Failures are logged and null is
        // returned.
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/people/pushcount");
        resource.setSubPath(getToken());
        Map<String, Object> outputMap = null;//NON GESTITO ECCEZIONE NUMERO ITEMS
        try {
            outputMap = netHelper.performRequest("/people/pushcount", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
        }
        return outputMap;
    }

    /**
     * Ottiene la lista delle notifiche
     *
     * @return La lista delle notifiche o null in caso che il numero di notifiche sia zero o la risposta manchi
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public List<Notification> getNotifications() throws Exception {
        checkInternetConnection();
        Map<String, Object> outputMap = null;
        Map<String, Object> inputMap = new HashMap<String, Object>();
        // This uses currentToken directly, so a token that exists only in preferences is not sent
        // here.
        inputMap.put("TokenWCF", currentToken);
        // All notifications are requested in one page. Take is set to Integer.MAX_VALUE so no
        // second page is ever needed.
        inputMap.put("Page", 1);//NON GESTITO PAGINAZIONE
        inputMap.put("Take", Integer.MAX_VALUE);//ELEMENTI MAX
        try {
            outputMap = netHelper.performRequest("/people/pushnotifications", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            Integer totalNotifications = (Integer) outputMap.get("TotalNotifications");
            // TotalNotifications must be present. A missing value throws NullPointerException on
            // unboxing. A count of zero returns null, not an empty list.
            if (totalNotifications > 0) {
                List<Map<String, Object>> notificationMapsList = (List<Map<String, Object>>) outputMap.get("Notifications");
                return getNotificationsList(notificationMapsList); //NON GESTITO ECCEZIONE LISTA NULLA
            } else {
                return null; //RITORNA VALORE NULLO
            }
        } else {
            return null;
        }
    }

    /**
     * Segnala che la notifica è stata letta
     *
     * @param notification La notifica da segnalare come letta
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public void markAsReadNotification(Notification notification) throws Exception {
        checkInternetConnection();
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/people/readpushnotifications");
        // The notification id must be non-null. The token and the id form two path segments.
        resource.setSubPath(getToken(), notification.getId().toString());
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/readpushnotifications", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
    }

    /**
     * Segnala che tutte le notifiche sono state lette
     *
     * @return true se l'operazione è andata a buon fine
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public boolean markAllAsReadNotification() throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("TokenWCF", currentToken);
        //NON GESTITO ECCEZIONE DOPO RICHIESTA
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/readallpushnotification", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        // true only means the request did not throw. The response is not inspected.
        return true;
    }

    /**
     * Preleva i colori da utilizzare per i filtri delle color list delle macchine
     *
     * @return La lista dei colori disponibili relativi alle automobili
     */
    public Map<String, Object> getColor() {
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/infocar/colors");
        resource.setSubPath("YOUR_PUBLIC_API_TOKEN");
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/infocar/colors", null);
            Log.d(TAG, "colors....: " + outputMap.size());
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
        }
        return outputMap;
    }

    /**
     * Preleva i colori delle macchine con una connessione https diretta e ne registra la risposta nel log
     *
     * @return sempre null
     */
    public Map<String, Object> getColorString() {
        // The token is read from currentToken directly, without the preference fallback, so it may
        // be the text "null" in the URL. The body is only logged.
        String urlTemp = "https://api.carsite.example/infocar/colors/" + currentToken;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlTemp);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestMethod("GET");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            readStream(in);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();
        }
        return null;
    }

    /**
     * Legge lo stream fornito e ne restituisce il contenuto come stringa
     *
     * @return Il contenuto dello stream
     */
    private String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        // readLine drops the line terminators, so a multi-line body comes back as one string with
        // the lines joined directly. The stream passed in is closed here.
        BufferedReader r = new BufferedReader(new InputStreamReader(is), 1000);
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        is.close();
        Log.d("readStream", "sb: " + sb.toString());
        return sb.toString();
    }

    /**
     * Preleva l'email del profilo dell'utente connesso
     *
     * @return l'email del profilo dell'utente connesso
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public String getProfileEmail() throws Exception {
        checkInternetConnection();
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/people/getpeopleemail");
        resource.setSubPath(getToken());
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/getpeopleemail", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        //Se è andato tutto bene ritorna l'email dell'utente
        if (outputMap != null) {
            // The User object is only used to read the email from the response map.
            User user = new User(outputMap); //Istanzia l'user useremo la mappa non l'oggetto
            user.map = outputMap; //Per comodità se serve implementare le interfacce from e toMap
            return user.getEmail();
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Preleva il profilo dell'utente connesso
     *
     * @return un User con all'interno le informazioni del profilo dell'utente
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public User getProfile() throws Exception {
        checkInternetConnection();
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/people/getprofile");
        resource.setSubPath(getToken());
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/getprofile", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        //Se è andato tutto bene ritorna l'oggetto User
        if (outputMap != null) {
            User user = new User(outputMap); //Istanzia l'user useremo la mappa non l'oggetto
            user.map = outputMap; //Per comodità se serve implementare le interfacce from e toMap
            return user;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Preleva il profilo dell'utente connesso
     *
     * @return un Map con all'interno le informazioni del profilo dell'utente
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public Map<String, Object> getProfileMap() throws Exception {
        checkInternetConnection();
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/people/getprofile");
        // Same resource as getProfile. Only the return type differs.
        resource.setSubPath(getToken());
        Map<String, Object> inputMap = new HashMap<String, Object>();
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/getprofile", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        //Se è andato tutto bene ritorna la mappa del profilo
        if (outputMap != null) {
            return outputMap;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Modifica il profilo dell'utente connesso
     *
     * @param inputMap la mappa costuita con le informazioni relative del profilo
     * @return un User con all'interno le informazioni del profilo dell'utente
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public User editProfile(Map<String, Object> inputMap) throws Exception {
        checkInternetConnection();
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/editprofile", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        //Se è andato tutto bene ritorna l'oggetto User
        if (outputMap != null) {
            User user = new User(outputMap); //Istanzia l'user useremo la mappa non l'oggetto
            user.map = outputMap; //Per comodità se serve implementare le interfacce from e toMap
            return user;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Modifica l'email dell'utente connesso
     *
     * @param inputMap la mappa costuita con le informazioni relative all'email
     * @return un User con all'interno le informazioni del profilo dell'utente
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public User changeEmail(Map<String, Object> inputMap) throws Exception {
        checkInternetConnection();
        // TokenWCF is written into the caller's map, which is changed by this call.
        inputMap.put("TokenWCF", currentToken);
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/changeemail", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        //Se è andato tutto bene ritorna l'oggetto User
        if (outputMap != null) {
            User user = new User(outputMap); //Istanzia l'user useremo la mappa non l'oggetto
            user.map = outputMap; //Per comodità se serve implementare le interfacce from e toMap
            return user;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Aggiunge al profilo dell'utente il numero della SIM
     *
     * @param inputMap la mappa costuita con le informazioni relative del profilo
     * @return la mappa con la risposta del WS
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public Map<String, Object> addSimPhone(Map<String, Object> inputMap) throws Exception {
        checkInternetConnection();
        inputMap.put("TokenWCF", currentToken);
        // The SIM number is sent even when it is empty or null, unlike the login calls, which skip
        // it.
        inputMap.put("MobilePhone", TelephoneUtils.getSimPhoneNumber(mContext));
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/recovercellnumber", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        //Se è andato tutto bene ritorna la mappa di risposta
        if (outputMap != null) {
            return outputMap;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Ritorna un articolo del magazine individuato da un id
     *
     * @param articleId è un Integer idntificativo dell'articolo nel db
     * @return un oggetto BlogArticle con all'interno tutti i dati dell'articolo
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public BlogArticle getArticle(Integer articleId) throws Exception {
        checkInternetConnection();
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/magazine/sheet");
        // The path segments are, in order: token, device type, platform, article id. getCarInfo
        // and getSaleStats use the same layout.
        resource.setSubPath(getToken(), "smartphone", "android", articleId.toString());
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/magazine/sheet", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        //Se è andato tutto bene ritorna l'oggetto BlogArticle
        if (outputMap != null) {
            // A single article is built with 0 as the second argument, while articles from a list
            // are built with 1.
            BlogArticle article = new BlogArticle(outputMap, BlogArticle.SHEET_INPUT_MAP);
            return article;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Ritorna gli articoli del magazine di un autore
     *
     * @param idBlogger è un Integer idntificativo dell'autore nel db
     * @return un oggetto ListResult contenete tutti gli articoli dell'autore e relative informazioni
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public ListResult<BlogArticle> getArticlesFromAuthor(Integer idBlogger) throws Exception {
        checkInternetConnection();
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/people/blogger");
        // The author's articles come from the blogger profile endpoint, not from a magazine
        // search.
        resource.setSubPath(getToken(), idBlogger.toString());
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/blogger", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        //Se è andato tutto bene ritorna la BlogArticle list
        if (outputMap != null) {
            //Controllo se l'utente a articoli
            ListResult<BlogArticle> results;
            // BlogsTotal must be present. A missing value throws NullPointerException on unboxing.
            if (((Integer) outputMap.get("BlogsTotal")) != 0) {
                List<Map<String, Object>> articlesMaps = (List<Map<String, Object>>) outputMap.get("Blogs");
                List<BlogArticle> currentResults = getBlogArticleList(articlesMaps);
                results = new ListResult<BlogArticle>();
                results.setList(currentResults);
                // The whole list arrives in one response, so it is reported as page 1 of 1. The
                // author's Ranking is carried in otherInfo.
                results.setCurrentPage(1); //Non supporto gli scroll
                results.setTotalElements(((Integer) outputMap.get("BlogsTotal")));
                results.setTotalPages(1); //Non supporto gli scroll (1 pagina)
                results.setOtherInfo(new AbstractMap.SimpleEntry<String, Object>("Ranking", outputMap.get("Ranking")));
            } else { //Non ci sono articoli ritorna una lista vuota
                results = new ListResult<BlogArticle>();
                results.setCurrentPage(0);
                results.setTotalElements(0);
                results.setTotalPages(0);
            }
            return results;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Ritorna gli articoli del magazine di una macchina
     *
     * @param brandId  è un Integer idetificativo della marca da ricercare nel db
     * @param familyId (opzionale) è un Integer idetificativo della famiglia da ricercare nel db
     * @return un oggetto ListResult contenete tutti gli articoli della macchina e relative informazioni
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public ListResult<BlogArticle> getArticlesAboutCar(Integer brandId, Integer familyId) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("CodMar", brandId);
        inputMap.put("IdFamily", familyId);
        inputMap.put("Page", 1);
        try {
            ListResult<BlogArticle> articles = searchArticle(inputMap);
            // The search is retried with the brand alone when the family search finds no article.
            if (articles == null || articles.getList().size() == 0) {//Se usando la famiglia non otteniamo nulla cerchiamo usando solo la marca
                inputMap.remove("IdFamily");
                return searchArticle(inputMap);
            } else
                return articles;
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
    }

    /**
     * Effettua la richiesta di ricerca articoli nel magazione con dei filtri attivi impostati in inputMap
     *
     * @param inputMap la mappa costuita con le informazioni relative al filtro
     * @return un ListResult con all'interno la lista di Article trovati e le relative informazioni sulla pagina
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public ListResult<BlogArticle> searchArticle(Map<String, Object> inputMap) throws Exception {
        checkInternetConnection();
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/magazine/search", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            ListResult<BlogArticle> results;
            // Page, BlogsTotal and Pages must all be present as Integer. Any of them missing
            // throws NullPointerException on unboxing.
            if (((Integer) outputMap.get("BlogsTotal")).intValue() != 0) { //Ci sono articoli
                List<Map<String, Object>> articlesMaps = (List<Map<String, Object>>) outputMap.get("Blogs");
                List<BlogArticle> currentResults = getBlogArticleList(articlesMaps);
                results = new ListResult<BlogArticle>();
                results.setList(currentResults);
                results.setCurrentPage((Integer) inputMap.get("Page"));
                results.setTotalElements(((Integer) outputMap.get("BlogsTotal")).intValue());
                results.setTotalPages(((Integer) outputMap.get("Pages")).intValue());
            } else { //Non ci sono articoli ritorna una lista vuota
                results = new ListResult<BlogArticle>();
                results.setList(new ArrayList<BlogArticle>());
                results.setTotalElements(0);
            }
            return results;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Manda la valutazione data dall'utente all'articolo
     *
     * @param evaluation Il numero di stelle della valutazione dell'articolo
     * @param idBlog     l'id dell'articolo da valutare
     */
    public void sendEvaluation(Integer idBlog, Integer evaluation) {
        // Fire-and-forget. There is no connectivity check, and failures are only logged.
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("Evaluation", evaluation);
        inputMap.put("IdBlog", idBlog);
        try {
            netHelper.performRequest("/magazine/evaluate", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Ritorna il profilo di un autore di articoli del magazine
     *
     * @param idBlogger è un Integer idntificativo dell'autore nel db
     * @return un oggetto Blogger con all'interno tutti i dati del profilo dell'autore
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public Blogger getBlogger(Integer idBlogger) throws Exception {
        checkInternetConnection();
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/people/blogger");
        resource.setSubPath(getToken(), idBlogger.toString());
        // The three lists are handed to the Garage before being filled, so the additions below
        // appear in it. Each slot holds at most one car.
        List<CarAd> dreamCars = new ArrayList<CarAd>();
        List<CarAd> nextCars = new ArrayList<CarAd>();
        List<CarAd> myCars = new ArrayList<CarAd>();
        Garage garage = new Garage(myCars, dreamCars, nextCars);
        List<BlogArticle> articles = new ArrayList<BlogArticle>();
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/blogger", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        //Se è andato tutto bene ritorna l'oggetto Blogger
        if (outputMap != null) {
            //Controllo se l'utente è uno che usa il garage
            if (outputMap.get("MyCar") != null) {
                // Each garage slot is read as a single map, not as a list.
                myCars.add(new CarAd((Map<String, Object>) outputMap.get("MyCar")));
            }
            if (outputMap.get("NextCar") != null) {
                nextCars.add(new CarAd((Map<String, Object>) outputMap.get("NextCar")));
            }
            if (outputMap.get("DreamCar") != null) {
                dreamCars.add(new CarAd((Map<String, Object>) outputMap.get("DreamCar")));
            }
            //Controllo se l'utente a articoli
            if (((Integer) outputMap.get("BlogsTotal")) != 0) {
                //Se si li prelevo//Ottendiamo gli articoli in json
                List<Map<String, Object>> articlesMaps = (List<Map<String, Object>>) outputMap.get("Blogs");
                articles = getBlogArticleList(articlesMaps);
            }
            // Ranking may be null if it is missing or not an integer type.
            Integer ranking = handleJSONNumber(outputMap.get("Ranking"));
            Blogger blogger = new Blogger(outputMap, articles, garage, ranking);
            return blogger;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Ritorna le informazioni dalla scheda di una macchina in vendita
     *
     * @param carId è un Integer identificativo dell'annuncio nel db
     * @return un oggetto CarAd con all'interno tutti i dati della scheda dell'annuncio
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public CarAd getCarInfo(Integer carId) throws Exception {
        checkInternetConnection();
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/car/sheet");
        resource.setSubPath(getToken(), "smartphone", "android", carId.toString());
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/car/sheet", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        //Se è andato tutto bene ritorna l'oggetto di classe CarAd
        if (outputMap != null) {
            CarAd ad = new CarAd(outputMap);
            return ad;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Ritorna le informazioni relative ad una macchina attraverso la versione e il tipo di carburante cercando sul DB delle macchine
     *
     * @param carFamilyId       l'id della versione di macchina da ricercare nel DB di InfoCar
     * @param registrationYear  (opzionale) l'anno di registrazione della macchina
     * @param registrationMonth (opzionale) il mese di registrazione della macchina
     * @param fuel              è il codice alfanumerico identificativo del tipo di carburante
     * @return una lista di CarEquipment con tutte le informazioni relative alla macchina
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public List<CarEquipment> getCarEquipments(Integer carFamilyId, Integer registrationYear, Integer registrationMonth, String fuel) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("IdFamily", carFamilyId);
        // Year and month are optional and may be sent as null.
        inputMap.put("RegistrationYear", registrationYear);
        inputMap.put("RegistrationMonth", registrationMonth);
        inputMap.put("Fuel", fuel);
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/infocar/performances", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            Iterator<String> keysIterator = outputMap.keySet().iterator();
            List<CarEquipment> equipments = new ArrayList<CarEquipment>();
            while (keysIterator.hasNext()) {
                String current = keysIterator.next();
                // The response map holds one entry per equipment plus a "listSize" counter, which
                // has to be skipped. Every other key is cast to a map. Result order follows the
                // iteration order of the returned map.
                if (!current.equals("listSize")) {
                    Map<String, Object> currentEquipmentMap = (Map<String, Object>) outputMap.get(current);
                    equipments.add(new CarEquipment(currentEquipmentMap));
                }
            }
            return equipments;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Effettua la richiesta di ricerca macchine nel catalogo con dei filtri attivi impostati in inputMap
     *
     * @param inputMap la mappa costuita con le informazioni relative al filtro
     * @return un ListResult con all'interno la lista di CarAd trovati e le relative informazioni sulla pagina
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public ListResult<CarAd> searchCar(Map<String, Object> inputMap) throws Exception {
        checkInternetConnection();
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/car/search", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            //Ottendo l'oggetto contenete i valori veri e propri
            Map<String, Object> mapResults = (Map<String, Object>) outputMap.get("CarsSearchResult");
            //Ottendiamo gli annunci in json
            List<Map<String, Object>> carsMaps = (List<Map<String, Object>>) mapResults.get("Cars");
            //Controllo la presenza di evidenziati
            List<Map<String, Object>> carsFeatured = (List<Map<String, Object>>) outputMap.get("InEvidenceCars");
            // This initial empty list is replaced by the getCarAdList result two lines below.
            List<CarAd> featuredResults = new ArrayList<CarAd>();
            if (carsFeatured == null)
                carsFeatured = new ArrayList<Map<String, Object>>();
            // The featured ads come from the top-level "InEvidenceCars", not from inside
            // "CarsSearchResult". They are converted with the IsFeatured flag set to true. A
            // missing list is turned into an empty one first, so the ad list is never null.
            featuredResults = getCarAdList(carsFeatured, true);
            List<CarAd> currentResults = getCarAdList(carsMaps);
            // Featured ads are inserted at index 0, ahead of the regular results. With 3 featured
            // and 25 regular ads the list holds 28 entries. totalElements still comes from
            // CarsTotalCount, which counts only the regular search results.
            currentResults.addAll(0, featuredResults);
            ListResult<CarAd> results = new ListResult<CarAd>();
            results.setList(currentResults);
            // Page must be present in inputMap as an Integer. A missing value unboxes null into
            // the int setter and throws NullPointerException.
            results.setCurrentPage((Integer) inputMap.get("Page"));
            results.setTotalElements(((Integer) mapResults.get("CarsTotalCount")).intValue());
            results.setTotalPages(((Integer) mapResults.get("Pages")).intValue());
            return results;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Effettua la richiesta di ricerca macchine nel catalogo per controllare se sono presenti risultati con dei filtri attivi impostati in inputMap
     *
     * @param inputMap la mappa costuita con le informazioni relative al filtro e alla pagina da visualizzare
     * @return un oggetto Integer con il numero di macchine in vendita del catalogo che hanno risultati corrispondenti al filtro desiderato
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public Integer getSearchResultsCount(Map<String, Object> inputMap) throws Exception {
        // The filters are copied into a new map so the caller's map keeps its own "Take". Asking
        // for a single car keeps the response small, and CarsTotalCount still reports the full
        // count.
        Map<String, Object> myInputMap = new HashMap<String, Object>();
        myInputMap.putAll(inputMap);
        myInputMap.put("Take", 1);//Prendo causa ottimizzazione di risorse solo una singola macchina
        checkInternetConnection();
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/car/search", myInputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            //Ottendo l'oggetto contenete i valori veri e propri
            Map<String, Object> mapResults = (Map<String, Object>) outputMap.get("CarsSearchResult");
            //Ottendiamo il numero totale di annunci
            Integer count = (Integer) mapResults.get("CarsTotalCount");
            Log.d(TAG, count + " risultati");
            return count;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Preleva dal WS i dati della ricerca salvata richiesta
     *
     * @param idSavedSearch l'id associato alla ricerca salvata
     * @return la mappa con i dati della ricerca salvata
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public Map<String, Object> savedSearchPreCond(Integer idSavedSearch) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        Map<String, Object> outputMap;
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/people/savedsearch");
        // The token and the saved search id form the path. The request has no body.
        resource.setSubPath(getToken(), idSavedSearch.toString());
        try {
            outputMap = netHelper.performRequest("/people/savedsearch", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            //Ottendo l'oggetto contenete i valori veri e propri
            return outputMap;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Aggiunge una ricerca ai "ListaRicerche"
     *
     * @param inputMap la mappa costuita con le informazioni relative al filtro
     * @return La mappa di risposta del WS (o eccezione se null)
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public Map<String, Object> saveSearch(Map<String, Object> inputMap) throws Exception {
        return updateSearch(inputMap, null);
    }

    /**
     * Aggiorna i dati di una ricerca ai "ListaRicerche"
     *
     * @param inputMap la mappa costuita con le informazioni relative al filtro
     * @return La mappa di risposta del WS (o eccezione se null)
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public Map<String, Object> updateSearch(Map<String, Object> inputMap, Integer idSearch) throws Exception {
        checkInternetConnection();
        Map<String, Object> defaultMap = new HashMap<String, Object>();
        Map<String, Object> outputMap = null;
        defaultMap.put("IsUsed", true);//I parametri aggiuntivi
        defaultMap.put("Take", 25);
        defaultMap.put("Page", 1);
        defaultMap.put("OrderBy", "standard");
        defaultMap.put("TokenWCF", currentToken);
        // The defaults are written first and the caller's map is copied over them, so caller
        // values win. For example, a caller "Take" of 50 replaces the default 25. The caller's map
        // is not sent as is. It travels wrapped under "SearchEngineData".
        defaultMap.putAll(inputMap);
        Map<String, Object> wrapperMap = new HashMap<String, Object>();
        // IdSavedSearch is sent only when updating. A null id, as passed by saveSearch, makes the
        // server store a new search.
        if (idSearch != null)
            wrapperMap.put("IdSavedSearch", idSearch);
        wrapperMap.put("SearchEngineData", defaultMap);
        inputMap.put("TokenWCF", currentToken);
        try {
            outputMap = netHelper.performRequest("/people/savesearch", wrapperMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        //Se è andato tutto bene ritorna la mappa di risposta
        if (outputMap != null) {
            return outputMap;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Aggiorna le notifiche di una ricerca ai "ListaRicerche"
     *
     * @param push     Settare la notifica push
     * @param email    Settare la notifica email
     * @param idSearch l'id associato alla ricerca a cui è associato la notifica
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public void updateSearchNotification(Integer idSearch, Boolean push, Boolean email) throws Exception {
        checkInternetConnection();
        Map<String, Object> outputMap = null;
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("IdSavedSearch", idSearch);
        inputMap.put("IsNotificationEmailActive", email);
        inputMap.put("IsNotificationPushActive", push);
        try {
            outputMap = netHelper.performRequest("/people/savedsearchnotification", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap == null) {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Effettua un log al server per la chiamata a Google Maps
     *
     * @param idCar   l'id della macchina per cui inviare le informazioni al webservice
     * @param context il contesto relativo al click
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public void logMapRequest(Context context, Integer idCar) throws Exception {
        checkInternetConnection();
        Map<String, Object> outputMap = null;
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("TokenWCF", getToken());
        // Device is null when the screen size is not one of the four handled sizes.
        inputMap.put("Device", getDeviceType(context));
        inputMap.put("IdMacroElement", idCar);
        try {
            outputMap = netHelper.performRequest("/people/googlemaps", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap == null) {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Elimina la ricerca "ListaRicerca"
     *
     * @param idSearch l'id associato alla ricerca rimuovere
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public void deleteSearch(Integer idSearch) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        Map<String, Object> outputMap = new HashMap<String, Object>();
        // The key is "IdSearch" here, while the other saved-search calls use "IdSavedSearch". Each
        // endpoint expects its own key.
        inputMap.put("IdSearch", idSearch);
        try {
            outputMap = netHelper.performRequest("/people/deletesavedsearch", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap == null) {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Preleva le ricerche salvate.
     *
     * @return un oggetto ListResult che contiene le "ListaRicerche" della pagina specificata
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public ListResult<Map<String, Object>> getSavedSearches(Integer currentPage) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        Map<String, Object> outputMap = new HashMap<String, Object>();
        // A null page is sent as page 1, and the same value is echoed into currentPage.
        if (currentPage != null)
            inputMap.put("Page", currentPage);
        else
            inputMap.put("Page", 1);
        try {
            outputMap = netHelper.performRequest("/people/savedsearches", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            List<Map<String, Object>> searchesMap = (List<Map<String, Object>>) outputMap.get("Searches");
            ListResult<Map<String, Object>> results = new ListResult<Map<String, Object>>();
            results.setList(searchesMap);
            results.setCurrentPage((Integer) inputMap.get("Page"));
            // SearchesTotal and Pages must be present. A missing value throws NullPointerException
            // on unboxing.
            results.setTotalElements(((Integer) outputMap.get("SearchesTotal")).intValue());
            results.setTotalPages(((Integer) outputMap.get("Pages")).intValue());
            return results;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Preleva le macchine nel garage dell'utente
     *
     * @return Ritorna un Garage con all'interno le mie macchine, le macchine sognate e le macchine della ricerca dell'utente
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public Garage getGarage() throws Exception {
        checkInternetConnection();
        Map<String, Object> outputMap = null;
        Map<String, Object> moreInfoMap = null;
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/people/garage");
        resource.setSubPath(getToken());
        try {
            outputMap = netHelper.performRequest("/people/garage", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            // PeopleGarageCarsData must be present. Each of its three lists may be null and then
            // gives an empty list.
            Map<String, Object> garageMap = (Map<String, Object>) outputMap.get("PeopleGarageCarsData");
            List<Map<String, Object>> dreamCarMaps = (List<Map<String, Object>>) garageMap.get("DreamCars");
            List<CarAd> dreamCars = getCarAdList(dreamCarMaps);
            List<Map<String, Object>> lookingForMaps = (List<Map<String, Object>>) garageMap.get("NextCars");
            List<CarAd> nextCars = getCarAdList(lookingForMaps);
            List<Map<String, Object>> myCarMaps = (List<Map<String, Object>>) garageMap.get("MyCars");
            List<CarAd> myCars = getCarAdList(myCarMaps);
            //Completa ogni mia macchina con i dati di gestione e di vendita
            for (CarAd myCurrentCar : myCars) {
                moreInfoMap = getMoreInfoAboutMyCar(myCurrentCar.getId());
                Log.d(TAG, moreInfoMap.toString());
                // The id fields are passed to the setters as the raw response objects, without
                // conversion.
                myCurrentCar.setAllId(moreInfoMap.get("CodAll"));
                myCurrentCar.setFamilyId(moreInfoMap.get("IdFamily"));
                myCurrentCar.setBrandId(moreInfoMap.get("CodMar"));
                myCurrentCar.setFuelId(moreInfoMap.get("Fuel"));
                // Used and new prices go through this class's handleJSONNumber, so a non-integer
                // value is stored as null.
                myCurrentCar.setPriceUsed(handleJSONNumber(moreInfoMap.get("InfoCarQuote")));
                myCurrentCar.setPriceNew(handleJSONNumber(moreInfoMap.get("InfoCarQuoteNew")));
                if (moreInfoMap.get("BuyCost") != null)
                    myCurrentCar.setBuyCost(Utils.handleJSONNumber(moreInfoMap.get("BuyCost")));
                if (moreInfoMap.get("StampCost") != null)
                    myCurrentCar.setStampCost(Utils.handleJSONNumber(moreInfoMap.get("StampCost")));
                if (moreInfoMap.get("IdInsuranceCompany") != null)
                    myCurrentCar.setIdInsuranceCompany(Utils.handleJSONNumber(moreInfoMap.get("IdInsuranceCompany")));
                if (moreInfoMap.get("IdInsuranceType") != null)
                    myCurrentCar.setIdInsuranceType(Utils.handleJSONNumber(moreInfoMap.get("IdInsuranceType")));
                if (moreInfoMap.get("InsuranceCost") != null)
                    myCurrentCar.setInsuranceCost(Utils.handleJSONNumber(moreInfoMap.get("InsuranceCost")));
                if (moreInfoMap.get("InsuranceExpiration") != null)
                    myCurrentCar.setInsuranceExpiration(((String) moreInfoMap.get("InsuranceExpiration")));
                if (moreInfoMap.get("StampExpiration") != null)
                    myCurrentCar.setStampExpiration(((String) moreInfoMap.get("StampExpiration")));
                if (moreInfoMap.get("ReviewExpiration") != null)
                    myCurrentCar.setReviewExpiration(((String) moreInfoMap.get("ReviewExpiration")));
                // Here containsKey is used instead of a null check. An absent key gets the
                // default: false for IsPrivatePremium, 0 for the two contract levels. A key that
                // is present but holds null is passed through unchanged.
                if (moreInfoMap.containsKey("IsPrivatePremium"))
                    myCurrentCar.setIsPrivatePremium(((Boolean) moreInfoMap.get("IsPrivatePremium")));
                else
                    myCurrentCar.setIsPrivatePremium(false);
                if (moreInfoMap.containsKey("ContractLevel"))
                    myCurrentCar.setContractLevel(((Integer) moreInfoMap.get("ContractLevel")));
                else
                    myCurrentCar.setContractLevel(0);
                if (moreInfoMap.containsKey("MaxContractLevel"))
                    myCurrentCar.setMaxContractLevel(((Integer) moreInfoMap.get("MaxContractLevel")));
                else
                    myCurrentCar.setMaxContractLevel(0);
                //Current car for sale entro a prendere i dati relativi
                moreInfoMap = getMoreInfoAboutMyCarForSale(myCurrentCar.getId());
                myCurrentCar.setDealerName((String) moreInfoMap.get("Name"));
                myCurrentCar.setDealerSurname((String) moreInfoMap.get("Surname"));
                myCurrentCar.setDealerTelephone((String) moreInfoMap.get("Telephone"));
                myCurrentCar.setDealerMobilephone((String) moreInfoMap.get("Mobile"));
                myCurrentCar.setCap((String) moreInfoMap.get("Cap"));
                myCurrentCar.setProvinceCode((String) moreInfoMap.get("Province"));
                myCurrentCar.setCity((String) moreInfoMap.get("City"));
                // Numeric fields go through Utils.handleJSONNumber. JSON numbers may arrive as
                // Long or Integer, so a direct cast could fail.
                myCurrentCar.setPrice(Utils.handleJSONNumber((moreInfoMap.get("Price"))));
                myCurrentCar.setMileage(Utils.handleJSONNumber(moreInfoMap.get("Mileage")));
                myCurrentCar.setExtColorId(Utils.handleJSONNumber(moreInfoMap.get("IdColor")));
                myCurrentCar.setPreviousOwners(Utils.handleJSONNumber(moreInfoMap.get("PreviousOwner")));
                myCurrentCar.setDescription((String) moreInfoMap.get("Description"));
                myCurrentCar.setOptionalsDescription((String) moreInfoMap.get("PrintableOptionals"));
                myCurrentCar.setOptionalObjs((List) moreInfoMap.get("Optional"));
            }
            Garage garage = new Garage(myCars, dreamCars, nextCars);
            return garage;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Salva le macchine nel garage dell'utente
     *
     * @param carId  l'id dell'annuncio relativo alla macchina in vendita
     * @param garage il codice della sezione del garage ("D" o "N")
     * @return 0 se l'operazione è andata a buon fine
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    private int saveCarIntoGarage(Integer carId, String garage) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("IdCar", carId);
        // "D" stores a dream car and "N" a next car. These are the same codes that getSavedCars
        // sends.
        inputMap.put("Garage", garage);
        try {
            netHelper.performRequest("/car/saveintogarage", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        return SUCCESS;
    }

    /**
     * Preleva le macchine salvate nel garage dell'utente
     *
     * @param type tipo della lista da prelevare (DREAM_CARS o LOOKINGFOR_CARS)
     * @return la lista delle macchine del tipo richiesto (DREAM_CARS o LOOKINGFOR_CARS)
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    private List<CarAd> getSavedCars(int type) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        // A type other than DREAM_CARS or LOOKINGFOR_CARS sends no Garage key at all.
        switch (type) {
            case DREAM_CARS:
                inputMap.put("Garage", "D");
                break;
            case LOOKINGFOR_CARS:
                inputMap.put("Garage", "N");
                break;
        }
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/people/savedcars", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            List<CarAd> list;
            Integer totalCars = (Integer) outputMap.get("CarsTotal");
            // A CarsTotal of zero returns null, not an empty list. A missing CarsTotal throws
            // NullPointerException.
            if (totalCars == 0) {
                list = null;
            } else {
                List<Map<String, Object>> carsMapList = (List<Map<String, Object>>) outputMap.get("Cars");
                list = getCarAdList(carsMapList);
            }
            return list;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Elimina la macchina salvata
     *
     * @param idCar l'id della macchina da rimuovere
     * @return 0 se l'operazione è andata a buon fine
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public int deleteSavedCar(Integer idCar) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("IdCar", idCar);
        try {
            netHelper.performRequest("/people/deletesavedcar", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        return SUCCESS;
    }

    /**
     * Preleva le macchine sognate dell'utente
     *
     * @return la lista delle macchine sognate dell'utente
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public List<CarAd> getDreamCars() throws Exception {
        return getSavedCars(DREAM_CARS);
    }

    /**
     * Salva la macchina sognata nel garage dell'utente
     *
     * @param carId l'id dell'annuncio relativo alla macchina in vendita
     * @return 0 se l'operazione è andata a buon fine
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public int saveDreamCar(Integer carId) throws Exception {
        return saveCarIntoGarage(carId, "D");
    }

    /**
     * Preleva tutte le macchine della ricerca dell'utente
     *
     * @return la lista delle macchine della ricerca dell'utente
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public List<CarAd> getNextCars() throws Exception {
        return getSavedCars(LOOKINGFOR_CARS);
    }

    /**
     * Salva una macchina della ricerca dell'utente
     *
     * @param carId l'id dell'annuncio relativo alla macchina in vendita
     * @return 0 se l'operazione è andata a buon fine
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public int saveNextCar(Integer carId) throws Exception {
        return saveCarIntoGarage(carId, "N");
    }

    /**
     * Preleva i dati identificativi di una delle mie macchine
     *
     * @param idCar l'id dell'annuncio relativo alla macchina in vendita
     * @return una mappa con le informazioni relative all'automobile scelta
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    private Map<String, Object> getMoreInfoAboutMyCar(Integer idCar) throws Exception {
        checkInternetConnection();
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/car/management");
        resource.setSubPath(getToken(), idCar.toString());
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/car/management", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            return outputMap;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Preleva le informazioni relative alla vendita di una delle mie macchine
     *
     * @param idCar l'id dell'annuncio di una delle mie macchine
     * @return una mappa con le informazioni relative all'annuncio della macchina in vendita
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    private Map<String, Object> getMoreInfoAboutMyCarForSale(Integer idCar) throws Exception {
        checkInternetConnection();
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/car/forsale");
        resource.setSubPath(getToken(), idCar.toString());
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/car/forsale", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            return outputMap;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Aggiorna i dati della macchina aggiornata attraverso la mappa che gli viene passata
     *
     * @param inputMap la mappa con il dati della macchina aggiornati
     * @return l'id della macchina aggiornata
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public int updateMyCar(Map<String, Object> inputMap) throws Exception {
        checkInternetConnection();
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/car/updatemanagement", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            // IdCar must be present in the response. A missing value throws NullPointerException
            // when it is unboxed to the int return.
            Integer idCar = (Integer) outputMap.get("IdCar");
            return idCar;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Aggiorna i dati della macchina nel caso sia stata messa in vendita
     *
     * @param inputMap la mappa con il dati relativi alla vendita aggiornati
     * @return l'id dell'annuncio aggiornato
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public int updateMyCarForSale(Map<String, Object> inputMap) throws Exception {
        checkInternetConnection();
        Map<String, Object> outputMap = null;
        try {
            // TokenWCF is added to the caller's map inside the try block, so the map is changed
            // even when the request fails.
            inputMap.put("TokenWCF", getToken());
            outputMap = netHelper.performRequest("/car/editforsale", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            // The for-sale endpoint returns the id under "Id", not "IdCar". A missing value throws
            // NullPointerException.
            Integer idCar = (Integer) outputMap.get("Id");
            return idCar;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Crea ex novo una macchina
     *
     * @param inputMap la mappa con il dati relativi alla vendita aggiornati
     * @return l'id della macchina appena creata
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public int insertMyCar(Map<String, Object> inputMap) throws Exception {
        // IdCar 0 tells the update endpoint to create a new car. The caller's map is changed.
        inputMap.put("IdCar", 0);
        return updateMyCar(inputMap);
    }

    /**
     * Crea ex novo una macchina da mettere in vendita
     *
     * @param inputMap la mappa con il dati relativi alla vendita aggiornati
     * @return l'id della macchina appena messa in vendita
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public int insertMyCarForSale(Map<String, Object> inputMap) throws Exception {
        // Same convention as insertMyCar: IdCar 0 means a new ad. The caller's map is changed.
        inputMap.put("IdCar", 0);
        return updateMyCarForSale(inputMap);
    }

    /**
     * Toglie la macchina dalla vendita
     *
     * @param idCar l'id della macchina da togliere dalla vendita
     * @return 0 se l'operazione è andata a buon fine
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public int removeMyCarFromSale(Integer idCar) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("IdCar", idCar);
        try {
            netHelper.performRequest("/car/offline", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        return SUCCESS;
    }

    /**
     * Cancella una macchina
     *
     * @param idCar l'id della macchina da rimuovere
     * @return 0 se l'operazione è andata a buon fine
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public int deleteMyCar(Integer idCar) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("IdCar", idCar);
        try {
            netHelper.performRequest("/car/delete", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        return SUCCESS;
    }

    /**
     * Ottiene le foto associate alla macchina richiesta
     *
     * @param idCar l'id della macchina per cui si vogliono ottenere le foto
     * @return la lista delle foto relative alla macchina richiesta
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public ArrayList<HashMap<String, Object>> getMyCarPhotos(Integer idCar) throws Exception {
        checkInternetConnection();
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/car/pictures");
        // A trailing "/" is appended to the car id segment for this resource only.
        resource.setSubPath(getToken(), idCar.toString() + "/");
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/car/pictures", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            ArrayList<HashMap<String, Object>> returnList = new ArrayList<HashMap<String, Object>>();
            // The photos are not returned as a list. They sit in the response map under the string
            // keys "0" to listSize-1, next to a "listSize" entry. For example, listSize 3 reads
            // the keys "0", "1" and "2". A missing listSize throws NullPointerException when it is
            // unboxed.
            for (int i = 0; i < (Integer) outputMap.get("listSize"); i++) {
                HashMap<String, Object> currentObj = (HashMap<String, Object>) outputMap.get(i + "");
                returnList.add(currentObj);
            }
            return returnList;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Carica una foto sul server associata alla macchina richiesta
     *
     * @param inputMap l'input necessario per il webservice per caricare la foto sul server
     * @param isMain   true se la foto è la principale della macchina altrimenti false
     * @return 0 se l'operazione è andata a buon fine
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public int uploadPhoto(Map<String, Object> inputMap, boolean isMain) throws Exception {
        checkInternetConnection();
        String resourceName;
        // The main photo and additional photos go to different upload endpoints. The body is the
        // caller's map either way.
        if (isMain) {
            resourceName = "/upload/carphotochangemain";
        } else {
            resourceName = "/upload/carphotoadd";
        }
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest(resourceName, inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap == null) {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
        return SUCCESS;
    }

    /**
     * Rimuove la foto sul server associata alla macchina richiesta
     *
     * @param idCar    l'id della macchina su cui operare
     * @param idPhoto  l'id della foto da rimuovere
     * @return 0 se l'operazione è andata a buon fine
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public int deletePhoto(Integer idCar, String idPhoto) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        // The photo is identified by its "Code" string together with the car id.
        inputMap.put("Code", idPhoto);
        inputMap.put("IdCar", idCar);
        try {
            netHelper.performRequest("/upload/carphotodelete", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        return SUCCESS;
    }

    /**
     * Preleva le informazioni relative alle statistiche sulla macchina
     *
     * @param idCar l'id della macchina da cui si vogliono prelevare le informazioni
     * @return una mappa con le statistiche richieste
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public Map<String, Object> getSaleStats(Integer idCar) throws Exception {
        checkInternetConnection();
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/car/stats");
        resource.setSubPath(getToken(), "smartphone", "android", idCar.toString());
        Map<String, Object> outputMap = null;
        try {
            outputMap = netHelper.performRequest("/car/stats", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap != null) {
            return outputMap;
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Invia un messaggio associato alla macchina
     *
     * @param idCar   l'id della macchina da associare al messaggio
     * @param message il messaggio da inviare
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public void sendMessage(Integer idCar, String message) throws Exception {
        checkInternetConnection();
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("IdCar", idCar);
        inputMap.put("Message", message);
        Log.d(TAG, "inputMap: " + inputMap.toString());
        try {
            netHelper.performRequest("/people/sendmessage", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
    }

    /**
     * Preleva il form relativo all'invio del messaggio al proprietario della macchina
     *
     * @param idCar l'id della macchina di cui si vogliono ottenere le informazioni sull'invio messaggi
     * @return il form relativo all'invio del messaggio al proprietario
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public MessageInfo sendMessageInfo(Integer idCar) throws Exception {
        checkInternetConnection();
        try {
            NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/people/sendmessagecar");
            resource.setSubPath(getToken(), String.valueOf(idCar));
            // The token and car id form the path. The response map goes straight into MessageInfo.
            Map<String, Object> outputMap = netHelper.performRequest("/people/sendmessagecar", null);
            MessageInfo messageInfo = new MessageInfo(outputMap);
            return messageInfo;
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
    }

    /**
     * Fire-and-forget logging of a call to the dealer. There is no connectivity check, and
     * failures are only logged.
     */
    public void logPhoneCall(Integer idCar) {
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("IdCar", idCar);
        try {
            netHelper.performRequest("/car/statlogtelephonedealer", inputMap);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Richiede i mapping della tabella di InfoCar indicata
     *
     * @param tableName il nome della tabella
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public void callMappingsForTable(String tableName) throws Exception {
        checkInternetConnection();
        String mapping = NetSpecs.dbUpdateMappingMap.get(tableName);
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/infoCar/dbMappings");
        resource.setSubPath("YOUR_PUBLIC_API_TOKEN", tableName);
        Map<String, Object> outputMap = null;
        try {
            // The response is only checked for null. Its contents are not stored.
            outputMap = netHelper.performRequest("/infoCar/dbMappings", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (outputMap == null) {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Aggiorna la tabella delle marche automobilistiche di InfoCar
     *
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public void updateBrandsTable() throws Exception {
        // No connectivity check. An offline device fails in the request and surfaces as
        // GENERIC_ERROR.
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/infocar/cabrands");
        resource.setSubPath("YOUR_PUBLIC_API_TOKEN");
        Map<String, Object> valuesMap = null;
        try {
            valuesMap = netHelper.performRequest("/infocar/cabrands", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (valuesMap != null) {
            // The whole response map is passed to the local database, which performs the table
            // update.
            LocalDatabase.getInstance(mContext).updateBrandsTable(valuesMap);
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Aggiorna la tabella delle famiglie di modelli di InfoCar
     *
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public void updateFamiliesTable() throws Exception {
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/infocar/families");
        // The families table is fetched with "0" as the second path segment.
        resource.setSubPath("YOUR_PUBLIC_API_TOKEN", "0");
        Map<String, Object> valuesMap = null;
        try {
            valuesMap = netHelper.performRequest("/infocar/families", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (valuesMap != null) {
            LocalDatabase.getInstance(mContext).updateFamiliesTable(valuesMap);
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Aggiorna la tabella dei modelli delle macchine di InfoCar
     *
     * @throws Exception In tutti gli altri casi l'eccezione è generica (NO_INTERNET o GENERIC_ERROR)
     */
    public void updateVersionsTable() throws Exception {
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get("/infocar/camodels");
        resource.setSubPath("YOUR_PUBLIC_API_TOKEN");
        Map<String, Object> valuesMap = null;
        try {
            valuesMap = netHelper.performRequest("/infocar/camodels", null);
        } catch (IOException e) {
            Log.e(TAG, IO_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        } catch (JSONException e) {
            Log.e(TAG, JSON_E, e);
            Crashlytics.getInstance().core.logException(e);
            throw new Exception(GENERIC_ERROR);
        }
        if (valuesMap != null) {
            // The models response is written to the versions table of the local database.
            LocalDatabase.getInstance(mContext).updateVersionsTable(valuesMap);
        } else {
            Exception ex = new Exception(Utils.Errors.WS_NULL_OUTPUT_MAP);
            Crashlytics.getInstance().core.logException(ex);
            throw ex;
        }
    }

    /**
     * Controlla la connettività internet del dispositivo
     *
     * @return true se la connessione ad internet è buona, false altrimenti
     */
    public boolean isInternetAvailable() {
        // The exception is swallowed on purpose. checkInternetConnection has already updated
        // internetConnection, and that field is the answer.
        try {
            checkInternetConnection();
        } catch (Exception e) {
        }
        return internetConnection;
    }

    /**
     * Controlla la connettività internet del dispositivo se assente lancia un'eccezione
     *
     * @throws Exception Se non è presente la connettività corretta genera un'eccezione
     */
    private void checkInternetConnection() throws Exception {
        // getActiveNetworkInfo returns null when there is no default network, and both that case
        // and a network that is not connected count as offline. The result is stored in
        // internetConnection before returning or throwing, because isInternetAvailable reads that
        // field.
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            Log.i(TAG, "Internet connectivity not present");
            internetConnection = false;
            // The exception type carries the meaning, not a message. NoInternetException has no
            // text, so getMessage() will not contain NO_INTERNET.
            throw new NoInternetException();
        } else {
            Log.i(TAG, "Internet connectivity Ok");
            internetConnection = true;
        }
    }

    /**
     * Setta le variabili relative all'utenza attraverso i dati della mappa prelevata attraverso Http
     *
     * @param loginInfoMap la mappa contenete i dati prelevati attraverso una chiamata al WS relativo al login
     */
    private void handleLoginInfoMap(Map<String, Object> loginInfoMap) {
        // userId stays -1 unless "Id" is an Integer or a Long.
        Integer userId = -1;
        if (loginInfoMap.get("Id") instanceof Integer) {
            userId = ((Integer) loginInfoMap.get("Id"));
        } else if (loginInfoMap.get("Id") instanceof Long) {
            userId = ((Long) loginInfoMap.get("Id")).intValue();
        }
        if (userId == -1) {

        }
        String token = (String) loginInfoMap.get("Token");
        String email = (String) loginInfoMap.get("Email");
        String name = (String) loginInfoMap.get("Name");
        String confirmationCode = (String) loginInfoMap.get("ConfirmationCode");
        String facebookAccessToken;
        if (loginInfoMap.get("FaceBookAccessToken") instanceof String)
            facebookAccessToken = (String) loginInfoMap.get("FaceBookAccessToken");
        // The user is marked as authenticated even when the map holds no "Token".
        authenticatedUser = true;
        // The token field is assigned directly, so updateDefaultMaps does not run here. Only
        // setCurrentToken refreshes the TokenWCF defaults of the resources. Nothing here writes to
        // preferences.
        currentToken = token;
        this.userId = userId;
        this.confirmationCode = confirmationCode;
    }

    /**
     * Aggiorna gli input di default delle chiamate di rete con i dati forniti da parte dell'utente dopo il login
     */
    private void updateDefaultMaps() {
        // This writes the current TokenWCF into the default input map of every registered
        // resource, so later requests carry it without each caller adding it.
        Iterator<String> keysIterator = NetSpecs.RESOURCES.keySet().iterator();
        while (keysIterator.hasNext()) {
            NetSpecs.Resource currentRes = NetSpecs.RESOURCES.get(keysIterator.next());
            currentRes.getDefaultMap().put("TokenWCF", getToken());
        }
    }

    /**
     * Setta la campo della foto per la visualizzazione in lista dell'annuncio
     *
     * @param car la macchina da settare
     * @param carMap la mappa contenete i dati prelevati attraverso una chiamata al WS relativa all'annuncio
     */
    private void setAndroidListRowPhoto(EntityWithPhoto car, Map<String, Object> carMap) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        // densityDpi is matched exactly. Each listed density picks one photo field: 280 shares
        // PhotoHigh, 360 shares PhotoXHigh, and 420 and above share PhotoXXHigh. Any density not
        // listed, such as 400, falls back to PhotoStandard.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                car.setPhotoAndroidListRow((String) carMap.get("PhotoLow"));
                Log.d(TAG, "RowImage:LDPI");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                car.setPhotoAndroidListRow((String) carMap.get("PhotoStandard"));
                Log.d(TAG, "RowImage:MDPI");
                break;
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_280:
                car.setPhotoAndroidListRow((String) carMap.get("PhotoHigh"));
                Log.d(TAG, "RowImage:HDPI");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_360:
                car.setPhotoAndroidListRow((String) carMap.get("PhotoXHigh"));
                Log.d(TAG, "RowImage:XHDPI");
                break;
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                car.setPhotoAndroidListRow((String) carMap.get("PhotoXXHigh"));
                Log.d(TAG, "RowImage:XXHDPI");
                break;
            default:
                car.setPhotoAndroidListRow((String) carMap.get("PhotoStandard"));
        }
    }

    /**
     * Preleva il token quando non è più attivo nell'app controllando i preferences del dispositivo
     *
     * @return il token utente
     */
    public String rescueCallForToken() {
        // The preference file "carAffPrefs" and its keys "token", "user_id" and
        // "confirmation_code" must match the names used wherever the values are saved. Otherwise
        // these lookups return their defaults.
        SharedPreferences prefs = mContext.getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        // The token read from preferences goes through setCurrentToken, so a found token also
        // re-marks the user as authenticated and updates the default maps. A missing token is null
        // and clears authenticatedUser.
        setCurrentToken(token);
        return token;
    }

    /**
     * Preleva l'id dell'utente quando non è più attivo nell'app controllando i preferences del dispositivo
     *
     * @return l'id dell'utente
     */
    public Integer rescueCallForUserId() {
        SharedPreferences prefs = mContext.getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
        // -1 is the value used for "no user id stored".
        userId = prefs.getInt("user_id", -1);
        return userId;
    }

    /**
     * Preleva il codice di conferma quando non è più attivo nell'app controllando i preferences del dispositivo
     */
    public String rescueConfirmationCode() {
        SharedPreferences prefs = mContext.getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
        confirmationCode = prefs.getString("confirmation_code", "");
        return confirmationCode;
    }

    /**
     * Preleva una lista di BlogArticle estraendo i dati da una lista di mappe prelevati attraverso Http
     *
     * @param articlesMaps la lista di mappe contenete i dati prelevati attraverso una chiamata al WS relativa all'articolo
     * @return Ritorna la lista di articoli estratti dall'input
     */
    public List<BlogArticle> getBlogArticleList(List<Map<String, Object>> articlesMaps) {
        List<BlogArticle> results = new ArrayList<BlogArticle>();
        for (Map<String, Object> articleMap : articlesMaps) {
            BlogArticle article = new BlogArticle(articleMap, BlogArticle.SEARCH_RESULT_INPUT_MAP);
            // Articles with a null or zero id are skipped. Unlike the other list helpers, a null
            // input list throws NullPointerException in the for-each.
            if (article.getId() != null && article.getId() != 0) //Se id valido
                results.add(article);
            // The photo is set even on articles that were left out of the result.
            setAndroidListRowPhoto(article, articleMap);
        }
        return results;
    }

    /**
     * Preleva una lista di Notification estraendo i dati da una lista di mappe prelevati attraverso Http
     *
     * @param notificationMaps la lista di mappe contenete i dati prelevati attraverso una chiamata al WS relativa alla notifica
     * @return Ritorna la lista di notifiche estratte dall'input
     */
    public List<Notification> getNotificationsList(List<Map<String, Object>> notificationMaps) {
        List<Notification> results = new ArrayList<Notification>();
        if (notificationMaps == null)
            Log.i(TAG, "Notification Maps List null");
        else
            for (Map<String, Object> notificationMap : notificationMaps) {
                Notification notification = new Notification(notificationMap);
                // Notifications with a null or zero id are dropped. A null input list gives an
                // empty list, not null.
                if (notification.getId() != null && notification.getId() != 0) //Se id valido
                    results.add(notification);
            }
        return results;
    }

    /**
     * Preleva una lista di CarAd estraendo i dati da una lista di mappe prelevati attraverso Http
     *
     * @param carsMaps la lista di mappe contenete i dati prelevati attraverso una chiamata al WS relativa all'annuncio
     * @return Ritorna la lista di annunci estratti dall'input
     */
    public List<CarAd> getCarAdList(List<Map<String, Object>> carsMaps) {
        return getCarAdList(carsMaps, false);
    }

    /**
     * Preleva una lista di CarAd estraendo i dati da una lista di mappe prelevati attraverso Http
     *
     * @param carsMaps     la lista di mappe contenete i dati prelevati attraverso una chiamata al WS relativa all'annuncio
     * @param isFeatured true se la lista di annunci sono quelli evidenziati nella ricerca
     * @return Ritorna la lista di annunci estratti dall'input
     */
    public List<CarAd> getCarAdList(List<Map<String, Object>> carsMaps, boolean isFeatured) {
        List<CarAd> results = new ArrayList<CarAd>();
        if (carsMaps == null)
            Log.i(TAG, "CarAd Maps List null");
        else
            for (Map<String, Object> carMap : carsMaps) {
                // The flag is written into each source map before the CarAd is built from that
                // map. This changes the caller's maps as well.
                carMap.put("IsFeatured", isFeatured);
                CarAd ad = new CarAd(carMap);
                // Ads with a null or zero id are left out of the result. A null input list only
                // logs a message and yields an empty list.
                if (ad.getId() != null && ad.getId() != 0) //Se id valido
                    results.add(ad);
                setAndroidListRowPhoto(ad, carMap);
            }
        return results;
    }

    /**
     * Da utilizzare per acquisire il token utente; se non è in memoria lo recupera dalle preferences
     *
     * @return il token utente se presente altrimenti null
     */
    public String getToken() {
        // While currentToken is null, every call goes to SharedPreferences. That lookup also runs
        // setCurrentToken, so it has side effects on authenticatedUser and the default maps.
        return currentToken != null ? currentToken : rescueCallForToken();
    }

    /**
     * Da utilizzare per acquisire l'id utente; se non è in memoria lo recupera dalle preferences
     *
     * @return L'id utente se presente altrimenti -1
     */
    public Integer getUserId() {
        // Once rescueCallForUserId has run, userId is non-null, even if it is -1. After that the
        // preferences are never read again.
        return userId != null ? userId : rescueCallForUserId();
    }

    /**
     * Da utilizzare per acquisire il codice di conferma utente; se non è in memoria lo recupera dalle preferences
     *
     * @return Il codice di conferma utente se presente altrimenti una stringa vuota
     */
    public String getConfirmationCode() {
        // The preference lookup stores "" when nothing is saved. From then on the field is
        // non-null and the cached value is returned.
        return confirmationCode != null ? confirmationCode : rescueConfirmationCode();
    }

    /**
     * Setta il token utente utilizzato nelle chiamate di rete al WS
     *
     * @param token utente
     */
    public void setCurrentToken(String token) {
        // A null token clears authenticatedUser and leaves the resource default maps unchanged. A
        // non-null token also pushes TokenWCF into every resource's default map.
        currentToken = token;
        authenticatedUser = false;
        if (currentToken != null) {
            authenticatedUser = true;
            updateDefaultMaps();
        }
    }

    /**
     * Cancella il token attualmente in uso
     */
    public void invalidateToken() {
        // Only the in-memory copy is cleared. The next getToken() finds currentToken null and
        // reads the "token" preference again, restoring any stored value and setting
        // authenticatedUser back to true.
        currentToken = null;
        authenticatedUser = false;
    }

    /**
     * Controlla e ritorna il numero numerico ottenuto da parte dell'input
     *
     * @param obj l'oggetto da verificare
     * @return un oggetto Integer con il numero se valido l'oggetto passato altrimenti null
     */
    public Integer handleJSONNumber(Object obj) {
        // Only Long and Integer are accepted. Any other type, such as Double or String, yields
        // null, and so does null. A Long is narrowed with intValue(), so values outside the int
        // range wrap. For example, 3000000000L becomes -1294967296.
        return obj != null ?
                obj instanceof Long ?
                        Integer.valueOf(((Long) obj).intValue()) : obj instanceof Integer ? (Integer) obj : null
                : null;
    }

    /**
     * Raised when the device has no connected network. It is thrown before any request is
     * attempted, so callers can tell it apart from GENERIC_ERROR.
     */
    public static class NoInternetException extends Exception {

    }

    /**
     * Holds one page of results plus the paging figures. Fields left unset keep their defaults:
     * the counters stay 0, and list and otherInfo stay null. Callers therefore need to check
     * getList() for null when a method never calls setList.
     */
    public static class ListResult<T> {

        int currentPage;
        int totalElements;
        int totalPages;
        List<T> list;
        AbstractMap.SimpleEntry<String, Object> otherInfo;

        public List<T> getList() {
            return list;
        }

        public void setList(List<T> list) {
            this.list = list;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        public void setCurrentPage(int currentPage) {
            this.currentPage = currentPage;
        }

        public int getTotalElements() {
            return totalElements;
        }

        public void setTotalElements(int totalElements) {
            this.totalElements = totalElements;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }

        public AbstractMap.SimpleEntry<String, Object> getOtherInfo() {
            return otherInfo;
        }

        public void setOtherInfo(AbstractMap.SimpleEntry<String, Object> otherInfo) {
            this.otherInfo = otherInfo;
        }
    }

}
