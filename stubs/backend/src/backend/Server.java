// Backend replacement for the app's server (stubs/backend): an HTTPS server on the JDK alone that
// answers every call the app makes from the in-memory Store. Search, counts,
// pages and trims are computed; users, sessions, saved searches, garages, notifications, my cars,
// ads, photos, messages, ratings and logs are stored and read back.
// Alone: java -cp target/test-classes backend.Server [port], with the keystore the build makes.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static backend.Store.num;
import static backend.Store.numOrNull;

public final class Server {

    /** The app's resource names (NetSpecs), longest first so that "/car/" matches last. */
    private static final String[] RESOURCES = {
        "/car/carsforsaletotal", "/car/management", "/car/forsale", "/car/stats", "/car/editforsale", "/car/saveintogarage",
        "/car/updatemanagement", "/car/search", "/car/sheet", "/car/statlogtelephonedealer", "/car/offline", "/car/delete",
        "/car/pictures", "/people/savedsearchnotification", "/people/pushcount", "/people/pushnotifications",
        "/people/readallpushnotification", "/people/readpushnotifications", "/people/garage", "/people/blogger",
        "/people/registration", "/people/login", "/people/facebooklogin", "/people/facebooklink", "/people/friends",
        "/people/updatetokenphone", "/people/updatecap", "/people/getprofile", "/people/getpeopleemail", "/people/editprofile",
        "/people/changeemail", "/people/savedcars", "/people/savedsearches", "/people/savedsearch", "/people/googlemaps",
        "/people/sendmessagecar", "/people/sendmessage", "/people/savesearch", "/people/deletesavedcar",
        "/people/deletesavedsearch", "/infocar/colors", "/infocar/performances", "/infoCar/dbMappings", "/infocar/cabrands",
        "/infocar/families", "/infocar/camodels", "/magazine/sheet", "/magazine/search", "/magazine/evaluate",
        "/upload/carphotoadd", "/upload/carphotochangemain", "/upload/carphotodelete", "/dealer/sheet", "/images", "/car"};
    /** Sub-path resources whose first segment is the caller's token. */
    private static final List<String> TOKEN_IN_PATH = Arrays.asList("/people/pushcount", "/people/readpushnotifications",
            "/people/getpeopleemail", "/people/getprofile", "/magazine/sheet", "/people/blogger", "/car/sheet", "/people/savedsearch",
            "/people/garage", "/car/management", "/car/forsale", "/car/pictures", "/car/stats", "/people/sendmessagecar");

    private final Store store;
    private final HttpsServer http;

    private Server(Store store, HttpsServer http) {
        this.store = store;
        this.http = http;
    }

    public static Server start(int port) throws Exception {
        String dir = System.getProperty("backend.dir", ".");
        Store store = new Store(Paths.get(dir, "stubs/backend/seed.json"), Paths.get(dir, "src/main/sql/car.sql"));
        char[] password = System.getProperty("backend.keystorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend/keystore.p12"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Server server = new Server(store, http);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("backend on https://localhost:" + s.port());
    }

    // ---------------------------------------------------------------- transport

    /** One request as the handlers see it. */
    private static final class Req {
        String resource;
        List<String> segments;
        Map<String, Object> body;
        Map<String, Object> user;
        String base;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String resource = null;
            for (String r : RESOURCES) {
                if (path.equals(r) || path.startsWith(r + "/")) {
                    resource = r;
                    break;
                }
            }
            if (resource == null) {
                send(ex, 404, "text/plain", "no such resource".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req req = new Req();
            req.resource = resource;
            req.base = "https://" + ex.getRequestHeaders().getFirst("Host");
            req.segments = new ArrayList<>();
            for (String s : path.substring(resource.length()).split("/")) {
                if (!s.isEmpty()) {
                    req.segments.add(URLDecoder.decode(s, "UTF-8"));
                }
            }
            req.body = new HashMap<>();
            if ("POST".equals(ex.getRequestMethod())) {
                byte[] raw = ex.getRequestBody().readAllBytes();
                if (raw.length > 0) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> b = (Map<String, Object>) Json.parse(new String(raw, StandardCharsets.UTF_8));
                    req.body = b;
                }
            }
            String token = (String) req.body.get("TokenWCF");
            if (TOKEN_IN_PATH.contains(resource) && !req.segments.isEmpty()) {
                token = req.segments.get(0);
            }
            String query = ex.getRequestURI().getRawQuery();
            if (token == null && query != null) {
                for (String kv : query.split("&")) {
                    if (kv.startsWith("TokenWCF=")) {
                        token = URLDecoder.decode(kv.substring(9), "UTF-8");
                    }
                }
            }
            req.user = store.userOf(token);
            if (resource.equals("/images")) {
                image(ex, req.segments.isEmpty() ? "" : req.segments.get(0));
                return;
            }
            Object out;
            synchronized (store) {
                out = route(req);
            }
            if (out == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof Integer) {
                send(ex, (Integer) out, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=UTF-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static final Integer UNAUTHORIZED = 401;

    private Object route(Req r) {
        Map<String, Object> b = r.body;
        Map<String, Object> u = r.user;
        boolean signedIn = u != null;
        switch (r.resource) {
            case "/car/carsforsaletotal": return map("CarsForSale", (long) onSale().size());
            case "/people/registration": return register(r);
            case "/people/login": return login(b);
            case "/people/facebooklogin": return facebookLogin(b, null);
            case "/people/facebooklink": return signedIn ? facebookLogin(b, u) : UNAUTHORIZED;
            case "/infocar/colors": return colors();
            case "/infocar/performances": return performances(b);
            // This stub echoes the second path segment back as "Table" and returns no mapping
            // data.
            case "/infoCar/dbMappings": return map("Table", seg(r, 1));
            case "/infocar/cabrands": return brandRows();
            case "/infocar/families": return familyRows();
            case "/infocar/camodels": return modelRows();
            case "/car/search": return search(r, b);
            case "/car/sheet": return carSheet(r);
            case "/magazine/search": return articleSearch(r, b);
            case "/magazine/sheet": return articleSheet(r);
            case "/people/blogger": return blogger(r, num(seg(r, 1)));
            case "/people/getpeopleemail": return signedIn ? map("Email", u.get("Email")) : new HashMap<>();
            case "/people/updatecap": return updateCap(b, u);
            case "/people/updatetokenphone":
                if (signedIn) {
                    u.put("PushToken", b.get("TokenPhone"));
                }
                return map("Result", "ok");
            case "/car/statlogtelephonedealer":
                store.calls.add(map("IdCar", num(b.get("IdCar")), "User", signedIn ? u.get("IdPeople") : null, "At", System.currentTimeMillis()));
                return map("Result", "ok");
            case "/people/googlemaps":
                store.mapRequests.add(map("IdCar", num(b.get("IdMacroElement")), "Device", b.get("Device")));
                return map("Result", "ok");
            case "/dealer/sheet": return store.dealers.get(num(seg(r, 0)));
            case "/car": return priceInfo(store.cars.get(num(seg(r, r.segments.size() - 1))));
            default:
        }
        if (!signedIn) {
            return UNAUTHORIZED;
        }
        switch (r.resource) {
            case "/people/friends": return friends(r, u);
            case "/people/pushcount": return map("TotNotifications", (long) unread(u).size());
            case "/people/pushnotifications": return notifications(u);
            case "/people/readpushnotifications": return markRead(u, numOrNull(seg(r, 1)));
            case "/people/readallpushnotification": return markRead(u, null);
            case "/people/getprofile": return profile(u);
            case "/people/editprofile": return editProfile(u, b);
            case "/people/changeemail": return changeEmail(u, b);
            case "/people/savedcars": return savedCars(r, u, "D".equals(b.get("Garage")) ? "DreamCars" : "NextCars");
            case "/car/saveintogarage": return saveIntoGarage(u, b);
            case "/people/deletesavedcar":
                ((List<?>) u.get("DreamCars")).remove(num(b.get("IdCar")));
                ((List<?>) u.get("NextCars")).remove(num(b.get("IdCar")));
                return map("Result", "ok");
            case "/people/savesearch": return saveSearch(u, b);
            case "/people/savedsearches": return savedSearches(u, b);
            case "/people/savedsearch": return runSavedSearch(u, num(seg(r, 1)));
            case "/people/savedsearchnotification": return searchNotifications(u, b);
            case "/people/deletesavedsearch": return deleteSearch(u, num(b.get("IdSearch")));
            case "/people/sendmessagecar": return messageInfo(r, u, num(seg(r, 1)));
            case "/people/sendmessage": return sendMessage(u, b);
            case "/magazine/evaluate": return evaluate(u, b);
            case "/people/garage": return garage(r, u);
            case "/car/management": return management(u, num(seg(r, 1)));
            case "/car/forsale": return forSaleInfo(u, num(seg(r, 1)));
            case "/car/stats": return stats(u, num(seg(r, 3)));
            case "/car/updatemanagement": return saveMyCar(u, b);
            case "/car/editforsale": return saveAd(u, b);
            case "/car/offline": return setOffline(u, num(b.get("IdCar")));
            case "/car/delete": return deleteCar(u, num(b.get("IdCar")));
            case "/car/pictures": return pictures(r, u, num(seg(r, 1)));
            case "/upload/carphotoadd": return upload(u, b, false);
            case "/upload/carphotochangemain": return upload(u, b, true);
            case "/upload/carphotodelete": return deletePhoto(u, b);
            default: return null;
        }
    }

    private static String seg(Req r, int i) {
        return r.segments.size() > i ? r.segments.get(i) : null;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String date(long ms) {
        return "/Date(" + ms + ")/";
    }

    // ---------------------------------------------------------------- accounts

    private Map<String, Object> people(Map<String, Object> u, String token) {
        return map("Id", u.get("IdPeople"), "Token", token, "ConfirmationCode", u.get("ConfirmationCode"), "Email", u.get("Email"),
                "Name", u.get("Name"), "FaceBookAccessToken", u.get("FaceBookAccessToken"));
    }

    private Object login(Map<String, Object> b) {
        Map<String, Object> u = store.userByEmail((String) b.get("Email"));
        if (u == null || !String.valueOf(b.get("Password")).equals(u.get("Password"))) {
            return map("ResponseApps", map("Type", "error", "Message", "Email o password errati"));
        }
        if (b.get("MobilePhone") != null) {
            u.put("Mobile", b.get("MobilePhone"));
        }
        return map("ResponseApps", map("Type", "success", "Message", "ok"), "People", people(u, store.openSession(u)));
    }

    private Object register(Req r) {
        Map<String, Object> b = r.body;
        String email = (String) b.get("Email");
        String name = (String) b.get("Name");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || name == null || name.trim().isEmpty()) {
            return map("ResponseApps", map("Type", "error", "Message", "Email e nome sono obbligatori"));
        }
        if (!Boolean.TRUE.equals(b.get("GeneralConditions")) || !Boolean.TRUE.equals(b.get("DataProtection"))) {
            return map("ResponseApps", map("Type", "error", "Message", "Accetta le condizioni per registrarti"));
        }
        if (store.userByEmail(email) != null) {
            return map("ResponseApps", map("Type", "error", "Message", "Email già registrata"));
        }
        Map<String, Object> u = newUser(email, name.trim());
        u.put("Mobile", b.get("MobilePhone"));
        return map("ResponseApps", map("Type", "success", "Message", "ok"), "People", people(u, store.openSession(u)));
    }

    private Map<String, Object> newUser(String email, String name) {
        long id = store.newId();
        // Registration takes no password from the request. The user gets a random eight-character
        // password and a random confirmation code.
        Map<String, Object> u = map("IdPeople", id, "Email", email, "Name", name,
                "Password", UUID.randomUUID().toString().substring(0, 8), "ConfirmationCode", UUID.randomUUID().toString(),
                "Friends", new ArrayList<>(), "DreamCars", new ArrayList<>(), "NextCars", new ArrayList<>());
        store.users.put(id, u);
        return u;
    }

    /** A Facebook token finds its user, or makes one; with a signed-in user, links the token to it. */
    private Object facebookLogin(Map<String, Object> b, Map<String, Object> linkTo) {
        String fbToken = (String) b.get("AccessToken");
        if (fbToken == null || fbToken.isEmpty()) {
            return UNAUTHORIZED;
        }
        Map<String, Object> u = linkTo;
        for (Map<String, Object> x : store.users.values()) {
            if (u == null && fbToken.equals(x.get("FaceBookAccessToken"))) {
                u = x;
            }
        }
        String email = (String) b.get("Email");
        if (u == null && email != null) {
            u = store.userByEmail(email);
        }
        boolean isNew = u == null;
        if (isNew) {
            u = newUser(email, "Utente Facebook");
        }
        u.put("FaceBookAccessToken", fbToken);
        return map("People", people(u, store.openSession(u)), "IsNewCarAffinityUserFaceBook", isNew);
    }

    private Map<String, Object> profile(Map<String, Object> u) {
        Map<String, Object> p = map("IdPeople", u.get("IdPeople"), "Email", u.get("Email"), "Name", u.get("Name"), "Surname", u.get("Surname"),
                "Cap", u.get("Cap"), "City", u.get("City"), "Province", u.get("Province"), "Profession", u.get("Profession"),
                "Claim", u.get("Claim"), "PhotoArticle", u.get("Photo"),
                "IsNotificationEmailProfileDisabled", Boolean.TRUE.equals(u.get("EmailOff")),
                "IsNotificationPushProfileDisabled", Boolean.TRUE.equals(u.get("PushOff")));
        return p;
    }

    private Object editProfile(Map<String, Object> u, Map<String, Object> b) {
        for (String k : new String[] {"Name", "Surname", "Cap", "City", "Province", "Profession", "Claim"}) {
            if (b.get(k) instanceof String) {
                u.put(k, ((String) b.get(k)).trim());
            }
        }
        if (b.get("IsNotificationEmailProfileDisabled") instanceof Boolean) {
            u.put("EmailOff", b.get("IsNotificationEmailProfileDisabled"));
        }
        if (b.get("IsNotificationPushProfileDisabled") instanceof Boolean) {
            u.put("PushOff", b.get("IsNotificationPushProfileDisabled"));
        }
        return profile(u);
    }

    private Object changeEmail(Map<String, Object> u, Map<String, Object> b) {
        String email = (String) b.get("Email");
        if (email == null || !email.equals(b.get("ConfirmEmail"))) {
            return 400;
        }
        Map<String, Object> other = store.userByEmail(email);
        if (other != null && other != u) {
            return 409;
        }
        u.put("Email", email);
        return profile(u);
    }

    private Object updateCap(Map<String, Object> b, Map<String, Object> u) {
        double lat = ((Number) b.getOrDefault("Latitude", 0)).doubleValue(), lon = ((Number) b.getOrDefault("Longitude", 0)).doubleValue();
        Map<String, Object> best = null;
        double bestD = Double.MAX_VALUE;
        for (Map<String, Object> c : store.caps) {
            double d = Math.pow(((Number) c.get("Lat")).doubleValue() - lat, 2) + Math.pow(((Number) c.get("Lon")).doubleValue() - lon, 2);
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        if (u != null) {
            u.put("Cap", best.get("Cap"));
        }
        return map("Cap", best.get("Cap"), "City", best.get("City"), "Province", best.get("Province"));
    }

    private Object friends(Req r, Map<String, Object> u) {
        List<Object> out = new ArrayList<>();
        for (Object id : (List<?>) u.get("Friends")) {
            Map<String, Object> f = store.users.get(num(id));
            Map<String, Object> row = map("Id", f.get("IdPeople"), "Name", f.get("Name"), "Surname", f.get("Surname"),
                    "PhotoBig", r.base + "/images/u" + f.get("IdPeople"));
            Map<String, Object> mine = firstOwnCar(f);
            if (mine != null) {
                row.put("MyCar", map("CarName", carName(mine)));
            }
            out.add(row);
        }
        return out;
    }

    // ---------------------------------------------------------------- cars

    private List<Map<String, Object>> onSale() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : store.cars.values()) {
            if (Boolean.TRUE.equals(c.get("ForSale")) && c.get("Price") != null) {
                out.add(c);
            }
        }
        return out;
    }

    private Object[] model(Map<String, Object> c) {
        return store.models.get(num(c.get("IdModel")));
    }

    private long familyId(Map<String, Object> c) {
        Object[] m = model(c);
        return m == null ? num(c.get("IdFamily")) : (Long) m[1];
    }

    private long brandId(Map<String, Object> c) {
        Object[] f = store.families.get(familyId(c));
        return f == null ? num(c.get("CodMar")) : (Long) f[1];
    }

    private String carName(Map<String, Object> c) {
        Object[] f = store.families.get(familyId(c));
        Map<String, Object> t = store.trim(c.get("CodAll"));
        return store.brands.get(brandId(c)) + " " + (f == null ? "" : f[0]) + (t == null ? "" : " " + t.get("DesAll"));
    }

    private Map<String, Object> firstOwnCar(Map<String, Object> u) {
        for (Map<String, Object> c : store.cars.values()) {
            if (u.get("IdPeople").equals(c.get("OwnerUser"))) {
                return c;
            }
        }
        return null;
    }

    /** A car as the app's CarAd reads it. */
    private Map<String, Object> carOut(Req r, Map<String, Object> c, String fromCap) {
        Map<String, Object> u = r.user;
        long id = num(c.get("Id"));
        Map<String, Object> t = store.trim(c.get("CodAll"));
        long kw = t == null ? 0 : num(t.get("PowerKw"));
        String fuel = t == null ? (String) c.get("Fuel") : (String) t.get("Fuel");
        Map<String, Object> capInfo = store.capInfo((String) c.get("Cap"));
        // In this stub PollutantCategory 6, the three consumption figures, IsPrivatePremium false
        // and the Url host are the same for every car. ModifiedDateUTC repeats the creation time.
        Map<String, Object> out = map("Id", id, "Url", "https://www.autodealer.example/car/" + id, "CarName", carName(c),
                "DesMar", store.brands.get(brandId(c)), "CodMar", brandId(c), "IdFamily", familyId(c),
                "DesFamily", store.families.containsKey(familyId(c)) ? store.families.get(familyId(c))[0] : null,
                "DesAll", t == null ? null : t.get("DesAll"), "PowerKw", kw, "PowerCV", Math.round(kw * 1.36),
                "Cilind", c.get("Cilind"), "IdColor", c.get("IdColor"), "ColorName", store.colorNames.get(num(c.get("IdColor"))),
                "BodyWork", store.label("bodyWork", c.get("BodyWork")), "GearType", c.get("GearType"), "Fuel", store.label("fuel", fuel),
                "PollutantCategory", 6L, "TypeOfCar", c.get("TypeOfCar"), "Price", c.get("Price"), "ForSale", c.get("ForSale"),
                "OnlineStatus", Boolean.TRUE.equals(c.get("ForSale")) ? 0L : 1L, "InfoCarQuote", quote(c), "InfoCarQuoteNew", newPrice(c),
                "PreviousOwners", c.get("PreviousOwners"), "Cap", c.get("Cap"), "City", capInfo == null ? c.get("City") : capInfo.get("City"),
                "ProvinceCode", capInfo == null ? c.get("Province") : capInfo.get("Province"), "Mileage", c.get("Mileage"),
                "RegistrationMonth", c.get("RegistrationMonth"), "RegistrationYear", c.get("RegistrationYear"),
                "CreationDateUTC", date(num(c.get("Created"))), "ModifiedDateUTC", date(num(c.get("Created"))), "Description", c.get("Description"),
                "ConsumptionMixCycle", 50L, "ConsumptionUrbanCycle", 62L, "ConsumptionExtraUrbanCycle", 43L,
                "IsSavedForNextCar", u != null && ((List<?>) u.get("NextCars")).contains(id),
                "IsAlreadyCalled", u != null && calledBy(id, u), "IsAlreadyMailed", u != null && mailedBy(id, u),
                "IsPrivatePremium", false);
        List<Object> optionals = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Object o : (List<?>) c.getOrDefault("Optionals", new ArrayList<>())) {
            names.add(store.optionalNames.get(String.valueOf(o)));
            optionals.add(map("DesNor", store.optionalNames.get(String.valueOf(o))));
        }
        out.put("Optionals", optionals);
        out.put("DescriptionOptionals", String.join(", ", names));
        Double km = fromCap == null ? null : store.distance(fromCap, (String) c.get("Cap"));
        if (km != null) {
            out.put("Distance", (long) Math.round(km));
        }
        Map<String, Object> owner;
        if (c.get("IdDealer") != null) {
            Map<String, Object> d = store.dealers.get(num(c.get("IdDealer")));
            owner = map("IdDealer", d.get("IdDealer"), "Dealer", map("CompanyName", d.get("CompanyName")), "Address", d.get("Address"),
                    "City", store.capInfo((String) d.get("Cap")).get("City"), "Email", d.get("Email"), "Telephone", d.get("Telephone"));
            // Every dealer car gets the fixed levels 2 and 3 here, whatever the dealer.
            out.put("ContractLevel", 2L);
            out.put("MaxContractLevel", 3L);
        } else {
            Map<String, Object> o = store.users.get(num(c.get("OwnerUser")));
            owner = map("Name", c.getOrDefault("Name", o.get("Name")), "Surname", c.getOrDefault("Surname", o.get("Surname")),
                    "City", out.get("City"), "Email", o.get("Email"), "Telephone", c.get("Telephone"),
                    "Mobile", c.getOrDefault("Mobile", o.get("Mobile")));
        }
        out.put("PeopleOwner", owner);
        List<Object> photos = new ArrayList<>();
        List<?> list = (List<?>) c.get("PhotoList");
        // The main photo goes in the Photo* keys; Photos holds the others.
        for (Object p : list.subList(Math.min(1, list.size()), list.size())) {
            photos.add(map("picture_url_article", r.base + "/images/" + ((Map<?, ?>) p).get("Code")));
        }
        out.put("Photos", photos);
        out.put("NumberOfPhotos", (long) list.size());
        String main = list.isEmpty() ? r.base + "/images/none-" + id : r.base + "/images/" + ((Map<?, ?>) list.get(0)).get("Code");
        for (String k : new String[] {"PhotoArticle", "PhotoBig", "PhotoMedium", "PhotoSmall", "PhotoThumb", "PhotoLow", "PhotoStandard",
                "PhotoHigh", "PhotoXHigh", "PhotoXXHigh"}) {
            out.put(k, main);
        }
        return out;
    }

    /** The price quotes of a car (NetSpecs' "/car/" resource, which no screen calls). */
    private Object priceInfo(Map<String, Object> c) {
        return c == null ? null : map("Id", c.get("Id"), "Price", c.get("Price"), "InfoCarQuote", quote(c), "InfoCarQuoteNew", newPrice(c));
    }

    private Long newPrice(Map<String, Object> c) {
        Long price = numOrNull(c.get("Price"));
        return price == null ? null : "new".equals(c.get("TypeOfCar")) ? price : price * 100 / (100 - Math.min(60, 5 * yearsOld(c)));
    }

    /** The used-car quote: the new price less 5% a year of age and 1% every 10,000 km, at least a fifth of it. */
    private Long quote(Map<String, Object> c) {
        Long p = newPrice(c);
        if (p == null) {
            return null;
        }
        long cut = 5 * yearsOld(c) + num(c.get("Mileage")) / 10000;
        return p * Math.max(20, 100 - cut) / 100;
    }

    private long yearsOld(Map<String, Object> c) {
        return Math.max(0, Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date())) - num(c.get("RegistrationYear")));
    }

    private boolean calledBy(long carId, Map<String, Object> u) {
        for (Map<String, Object> c : store.calls) {
            if (num(c.get("IdCar")) == carId && u.get("IdPeople").equals(c.get("User"))) {
                return true;
            }
        }
        return false;
    }

    private boolean mailedBy(long carId, Map<String, Object> u) {
        for (Map<String, Object> m : store.messages) {
            if (num(m.get("IdCar")) == carId && u.get("IdPeople").equals(m.get("From"))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof Collection) {
            for (Object x : (Collection<?>) o) {
                out.add(x instanceof Number ? String.valueOf(((Number) x).longValue()) : String.valueOf(x));
            }
        } else if (o != null) {
            out.add(o instanceof Number ? String.valueOf(((Number) o).longValue()) : String.valueOf(o));
        }
        return out;
    }

    private static boolean inRange(Object value, Object start, Object end) {
        Long v = numOrNull(value), s = numOrNull(start), e = numOrNull(end);
        return (s == null || (v != null && v >= s)) && (e == null || (v != null && v <= e));
    }

    /** Whether a car for sale meets the search criteria. */
    boolean matches(Map<String, Object> c, Map<String, Object> q) {
        Map<String, Object> t = store.trim(c.get("CodAll"));
        boolean used = !"new".equals(c.get("TypeOfCar"));
        if (q.get("IsUsed") instanceof Boolean && (Boolean) q.get("IsUsed") != used) {
            return false;
        }
        if (numOrNull(q.get("CodMar")) != null && num(q.get("CodMar")) != brandId(c)) {
            return false;
        }
        if (numOrNull(q.get("IdFamily")) != null && num(q.get("IdFamily")) != familyId(c)) {
            return false;
        }
        if (numOrNull(q.get("IdDealer")) != null && num(q.get("IdDealer")) != num(c.get("IdDealer"))) {
            return false;
        }
        String fuel = t == null ? null : (String) t.get("Fuel");
        String[][] lists = {{"IdModel", String.valueOf(num(c.get("IdModel")))}, {"Fuel", fuel}, {"Traction", (String) c.get("Traction")},
            {"BodyWork", (String) c.get("BodyWork")}, {"Color", String.valueOf(num(c.get("IdColor")))}, {"AutoType", (String) c.get("AutoType")},
            {"Gear", (String) c.get("GearType")}};
        for (String[] l : lists) {
            List<String> wanted = strings(q.get(l[0]));
            wanted.remove("-1");
            if (!wanted.isEmpty() && !wanted.contains(l[1])) {
                return false;
            }
        }
        List<String> places = strings(q.get("Place"));
        if (!places.isEmpty() && !places.contains(String.valueOf(Math.min(7, num(c.get("Seats")))))) {
            return false;
        }
        if (!strings(c.get("Optionals")).containsAll(strings(q.get("Optional")))) {
            return false;
        }
        Long owners = numOrNull(q.get("PreviousOwner"));
        if (owners != null && owners > 0 && (owners >= 3 ? num(c.get("PreviousOwners")) < 3 : num(c.get("PreviousOwners")) != owners)) {
            return false;
        }
        Object offer = q.get("OfferType");
        if (offer != null && !"-1".equals(String.valueOf(offer)) && ("D".equals(offer) != (c.get("IdDealer") != null))) {
            return false;
        }
        Long days = numOrNull(q.get("OnlineFrom"));
        if (days != null && days > 0 && num(c.get("Created")) < System.currentTimeMillis() - days * Store.DAY) {
            return false;
        }
        if (!inRange(c.get("Price"), q.get("PriceStart"), q.get("PriceEnd"))
                || !inRange(c.get("RegistrationYear"), q.get("RegistrationYearStart"), q.get("RegistrationYearEnd"))
                || !inRange(c.get("Mileage"), q.get("MileageStart"), q.get("MileageEnd"))
                || !inRange(t == null ? null : t.get("PowerKw"), q.get("PowerKwStart"), q.get("PowerKwEnd"))) {
            return false;
        }
        Long radius = numOrNull(q.get("Distance"));
        if (q.get("Cap") instanceof String && radius != null && radius > 0) {
            Double km = store.distance((String) q.get("Cap"), (String) c.get("Cap"));
            return km != null && km <= radius;
        }
        return true;
    }

    List<Map<String, Object>> searchCars(Map<String, Object> q) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> c : onSale()) {
            if (matches(c, q)) {
                found.add(c);
            }
        }
        String order = String.valueOf(q.getOrDefault("OrderBy", "standard")).toLowerCase(Locale.ROOT);
        Comparator<Map<String, Object>> by;
        switch (order) {
            case "priceasc": by = Comparator.comparingLong(c -> num(c.get("Price"))); break;
            case "pricedesc": by = Comparator.comparingLong(c -> -num(c.get("Price"))); break;
            case "kmasc": by = Comparator.comparingLong(c -> num(c.get("Mileage"))); break;
            case "yeardesc": by = Comparator.comparingLong(c -> -num(c.get("RegistrationYear"))); break;
            case "morerecent": by = Comparator.comparingLong(c -> -num(c.get("Created"))); break;
            default: by = Comparator.comparingLong(c -> num(c.get("Id")));
        }
        found.sort(by);
        return found;
    }

    private Object search(Req r, Map<String, Object> q) {
        List<Map<String, Object>> found = searchCars(q);
        long take = Math.max(1, numOrNull(q.get("Take")) == null ? 25 : num(q.get("Take")));
        long page = Math.max(1, numOrNull(q.get("Page")) == null ? 1 : num(q.get("Page")));
        long pages = (found.size() + take - 1) / take;
        String fromCap = q.get("Cap") instanceof String ? (String) q.get("Cap") : r.user == null ? null : (String) r.user.get("Cap");
        List<Object> cars = new ArrayList<>();
        for (int i = (int) ((page - 1) * take); i < found.size() && i < page * take; i++) {
            cars.add(carOut(r, found.get(i), fromCap));
        }
        List<Object> featured = new ArrayList<>();
        if (page == 1 && take > 1) {
            for (Map<String, Object> c : found) {
                if (Boolean.TRUE.equals(c.get("Featured"))) {
                    featured.add(carOut(r, c, fromCap));
                }
            }
        }
        return map("CarsSearchResult", map("Cars", cars, "CarsTotalCount", (long) found.size(), "Pages", pages), "InEvidenceCars", featured);
    }

    private Object carSheet(Req r) {
        Map<String, Object> c = store.cars.get(num(seg(r, 3)));
        if (c == null) {
            return null;
        }
        c.put("Views", num(c.get("Views")) + 1);
        return carOut(r, c, r.user == null ? null : (String) r.user.get("Cap"));
    }

    private Object colors() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : store.colors) {
            out.add(map("Id", c.get("Id"), "ColorName", store.colorNames.get(num(c.get("Id"))), "BackgroundColor", c.get("BackgroundColor"),
                    "FrontColor", c.get("FrontColor")));
        }
        return out;
    }

    /** The trims of a family sold in the given year with the given fuel. */
    private Object performances(Map<String, Object> b) {
        List<Object> out = new ArrayList<>();
        Long year = numOrNull(b.get("RegistrationYear"));
        for (Map<String, Object> t : store.trims) {
            Object[] m = store.models.get(num(t.get("IdModel")));
            if (m == null || (Long) m[1] != num(b.get("IdFamily"))
                    || (b.get("Fuel") != null && !String.valueOf(b.get("Fuel")).equals(t.get("Fuel")))
                    || (year != null && (year < num(t.get("YearFrom")) || year > num(t.get("YearTo"))))) {
                continue;
            }
            out.add(map("CodAll", t.get("CodAll"), "DesAll", t.get("DesAll"), "PowerKw", t.get("PowerKw"),
                    "PowerCv", Math.round(num(t.get("PowerKw")) * 1.36)));
        }
        return out;
    }

    private Object brandRows() {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Long, String> e : store.brands.entrySet()) {
            boolean famous = false;
            for (Map<String, Object> c : store.cars.values()) {
                famous |= brandId(c) == e.getKey() && Boolean.TRUE.equals(c.get("Featured"));
            }
            out.add(map("Id", e.getKey(), "DesMar", e.getValue(), "CodMar", e.getKey(), "IsFamous", famous || e.getKey() <= 3));
        }
        return out;
    }

    private Object familyRows() {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Long, Object[]> e : store.families.entrySet()) {
            out.add(map("Id", e.getKey(), "DesFamilyCA", e.getValue()[0], "CodMar", e.getValue()[1]));
        }
        return out;
    }

    private Object modelRows() {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Long, Object[]> e : store.models.entrySet()) {
            out.add(map("Id", e.getKey(), "DesModCA", e.getValue()[0], "IdFamily", e.getValue()[1]));
        }
        return out;
    }

    // ---------------------------------------------------------------- garage lists

    private Map<String, Object> savedCars(Req r, Map<String, Object> u, String list) {
        List<Object> cars = new ArrayList<>();
        for (Object id : (List<?>) u.get(list)) {
            Map<String, Object> c = store.cars.get(num(id));
            if (c != null) {
                cars.add(carOut(r, c, (String) u.get("Cap")));
            }
        }
        return map("CarsTotal", (long) cars.size(), "Cars", cars);
    }

    @SuppressWarnings("unchecked")
    private Object saveIntoGarage(Map<String, Object> u, Map<String, Object> b) {
        long id = num(b.get("IdCar"));
        if (!store.cars.containsKey(id)) {
            return null;
        }
        List<Object> list = (List<Object>) u.get("D".equals(b.get("Garage")) ? "DreamCars" : "NextCars");
        if (!list.contains(id)) {
            list.add(id);
        }
        return map("Result", "ok");
    }

    // ---------------------------------------------------------------- saved searches

    private Map<String, Object> ownSearch(Map<String, Object> u, long id) {
        for (Map<String, Object> s : store.savedSearches) {
            if (num(s.get("Id")) == id && u.get("IdPeople").equals(s.get("User"))) {
                return s;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Object saveSearch(Map<String, Object> u, Map<String, Object> b) {
        Map<String, Object> criteria = new LinkedHashMap<>((Map<String, Object>) b.get("SearchEngineData"));
        criteria.remove("TokenWCF");
        criteria.remove("Page");
        Long id = numOrNull(b.get("IdSavedSearch"));
        Map<String, Object> s = id == null ? null : ownSearch(u, id);
        if (id != null && s == null) {
            return null;
        }
        if (s == null) {
            long now = System.currentTimeMillis();
            s = map("Id", store.newId(), "User", u.get("IdPeople"), "Created", now, "LastRun", now, "Email", true, "Push", true);
            store.savedSearches.add(s);
        }
        s.put("Criteria", criteria);
        return map("IdSavedSearch", s.get("Id"));
    }

    private Object savedSearches(Map<String, Object> u, Map<String, Object> b) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> s : store.savedSearches) {
            if (u.get("IdPeople").equals(s.get("User"))) {
                mine.add(s);
            }
        }
        long take = 10, page = Math.max(1, num(b.getOrDefault("Page", 1L)));
        List<Object> rows = new ArrayList<>();
        for (int i = (int) ((page - 1) * take); i < mine.size() && i < page * take; i++) {
            Map<String, Object> s = mine.get(i);
            @SuppressWarnings("unchecked")
            Map<String, Object> criteria = new LinkedHashMap<>((Map<String, Object>) s.get("Criteria"));
            criteria.putIfAbsent("IsUsed", true);
            List<Map<String, Object>> cars = searchCars(criteria);
            long fresh = 0;
            for (Map<String, Object> c : cars) {
                fresh += num(c.get("Created")) > num(s.get("LastRun")) ? 1 : 0;
            }
            rows.add(map("Id", s.get("Id"), "SearchEngineSerialized", criteria, "CreationDateUTC", date(num(s.get("Created"))),
                    "LastRunDateUTC", date(num(s.get("LastRun"))), "NumberOfCars", (long) cars.size(), "NewCarsFromLastRun", fresh,
                    "IsNotificationEmailActive", s.get("Email"), "IsNotificationPushActive", s.get("Push")));
        }
        return map("Searches", rows, "SearchesTotal", (long) mine.size(), "Pages", (mine.size() + take - 1) / take);
    }

    /** Gives the search with the time of its previous run, and stamps this run. */
    private Object runSavedSearch(Map<String, Object> u, long id) {
        Map<String, Object> s = ownSearch(u, id);
        if (s == null) {
            return null;
        }
        Map<String, Object> out = map("Id", s.get("Id"), "LastRunDateUTC", date(num(s.get("LastRun"))), "SearchEngineSerialized", s.get("Criteria"));
        s.put("LastRun", System.currentTimeMillis());
        return out;
    }

    private Object searchNotifications(Map<String, Object> u, Map<String, Object> b) {
        Map<String, Object> s = ownSearch(u, num(b.get("IdSavedSearch")));
        if (s == null) {
            return null;
        }
        if (b.get("IsNotificationEmailActive") instanceof Boolean) {
            s.put("Email", b.get("IsNotificationEmailActive"));
        }
        if (b.get("IsNotificationPushActive") instanceof Boolean) {
            s.put("Push", b.get("IsNotificationPushActive"));
        }
        return map("Result", "ok");
    }

    private Object deleteSearch(Map<String, Object> u, long id) {
        Map<String, Object> s = ownSearch(u, id);
        return s != null && store.savedSearches.remove(s) ? map("Result", "ok") : null;
    }

    // ---------------------------------------------------------------- notifications

    private List<Map<String, Object>> unread(Map<String, Object> u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> n : store.notifications) {
            if (u.get("IdPeople").equals(n.get("User")) && n.get("Read") == null) {
                out.add(n);
            }
        }
        return out;
    }

    private Object notifications(Map<String, Object> u) {
        List<Object> rows = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
        List<Map<String, Object>> newestFirst = new ArrayList<>(store.notifications);
        newestFirst.sort(Comparator.comparingLong(n -> -num(n.get("Created"))));
        for (Map<String, Object> n : newestFirst) {
            if (!u.get("IdPeople").equals(n.get("User"))) {
                continue;
            }
            long at = num(n.get("Created"));
            rows.add(map("Id", n.get("Id"), "IdPeopleRecipient", n.get("User"), "IdReference", n.get("IdReference"), "Message", n.get("Message"),
                    "NotificationType", n.get("NotificationType"), "CreationDateUTC", date(at), "SendingDateUTC", date(at),
                    "CreationDateFormatted", f.format(new Date(at)), "ReadDateUTC", n.get("Read") == null ? null : date(num(n.get("Read")))));
        }
        return map("TotalNotifications", (long) rows.size(), "Notifications", rows);
    }

    private Object markRead(Map<String, Object> u, Long id) {
        for (Map<String, Object> n : unread(u)) {
            if (id == null || num(n.get("Id")) == id) {
                n.put("Read", System.currentTimeMillis());
            }
        }
        return map("Result", "ok");
    }

    // ---------------------------------------------------------------- messages

    private Object messageInfo(Req r, Map<String, Object> u, long carId) {
        Map<String, Object> c = store.cars.get(carId);
        if (c == null) {
            return null;
        }
        // The suggested message is a fixed Italian template filled with the car name and the
        // user's name.
        return map("CarSheet", carOut(r, c, (String) u.get("Cap")), "SendMessageRequest", map("IdCar", carId, "Telephone", u.get("Mobile"),
                "Mobile", u.get("Mobile"), "Message", "Salve, sono interessato alla " + carName(c) + " che ho visto su CarAffinity. "
                        + "Potete contattarmi? " + u.get("Name")));
    }

    private Object sendMessage(Map<String, Object> u, Map<String, Object> b) {
        long carId = num(b.get("IdCar"));
        String text = (String) b.get("Message");
        if (!store.cars.containsKey(carId) || text == null || text.trim().isEmpty()) {
            return 400;
        }
        store.messages.add(map("IdCar", carId, "From", u.get("IdPeople"), "Message", text, "At", System.currentTimeMillis()));
        return map("Result", "ok");
    }

    // ---------------------------------------------------------------- magazine and bloggers

    private Long average(Map<String, Object> a) {
        @SuppressWarnings("unchecked")
        Collection<Object> votes = ((Map<String, Object>) a.get("Ratings")).values();
        long sum = 0;
        for (Object v : votes) {
            sum += num(v);
        }
        return votes.isEmpty() ? null : Math.round((double) sum / votes.size());
    }

    private Map<String, Object> articleRow(Req r, Map<String, Object> a) {
        Map<String, Object> blogger = store.users.get(num(a.get("Blogger")));
        String photo = r.base + "/images/a" + a.get("Id");
        Map<String, Object> out = map("Id", a.get("Id"), "Title", a.get("Title"), "Excerpt", a.get("Excerpt"),
                "BloggerName", blogger.get("Name") + " " + blogger.get("Surname"), "ViewCount", a.get("Views"), "BlogCode", a.get("BlogCode"),
                "BlogType", map("TypeName", a.get("BlogType")), "CreationDateUTC", date(num(a.get("Created"))),
                "ApprovationDateUTC", date(num(a.get("Created"))), "ModifiedDateUTC", date(num(a.get("Created"))),
                "EvaluationAverage", average(a), "Photo", photo);
        for (String k : new String[] {"PhotoArticle", "PhotoMedium", "PhotoSmall", "PhotoThumb", "PhotoLow", "PhotoStandard", "PhotoHigh",
                "PhotoXHigh", "PhotoXXHigh"}) {
            out.put(k, photo);
        }
        return out;
    }

    private Object articleSearch(Req r, Map<String, Object> q) {
        List<Map<String, Object>> found = new ArrayList<>();
        String text = q.get("TextSearch") instanceof String ? ((String) q.get("TextSearch")).toLowerCase(Locale.ITALY).trim() : null;
        for (Map<String, Object> a : store.articles.values()) {
            if (text != null && !(a.get("Title") + " " + a.get("BodyPlain")).toLowerCase(Locale.ITALY).contains(text)) {
                continue;
            }
            if (numOrNull(q.get("CodMar")) != null && num(q.get("CodMar")) != num(a.get("CodMar"))) {
                continue;
            }
            if (numOrNull(q.get("IdFamily")) != null && num(q.get("IdFamily")) != num(a.get("IdFamily"))) {
                continue;
            }
            found.add(a);
        }
        String order = String.valueOf(q.getOrDefault("OrderBy", "MoreRecent"));
        if (order.equalsIgnoreCase("MoreViewed")) {
            found.sort(Comparator.comparingLong(a -> -num(a.get("Views"))));
        } else if (order.equalsIgnoreCase("MoreRated")) {
            found.sort(Comparator.comparingLong(a -> -(average(a) == null ? -1 : average(a))));
        } else {
            found.sort(Comparator.comparingLong(a -> -num(a.get("Created"))));
        }
        long take = Math.max(1, numOrNull(q.get("Take")) == null ? 10 : num(q.get("Take")));
        long page = Math.max(1, numOrNull(q.get("Page")) == null ? 1 : num(q.get("Page")));
        List<Object> rows = new ArrayList<>();
        for (int i = (int) ((page - 1) * take); i < found.size() && i < page * take; i++) {
            rows.add(articleRow(r, found.get(i)));
        }
        return map("BlogsTotal", (long) found.size(), "Blogs", rows, "Pages", (found.size() + take - 1) / take);
    }

    private Object articleSheet(Req r) {
        Map<String, Object> a = store.articles.get(num(seg(r, 3)));
        if (a == null) {
            return null;
        }
        a.put("Views", num(a.get("Views")) + 1);
        Map<String, Object> out = articleRow(r, a);
        Map<String, Object> blogger = store.users.get(num(a.get("Blogger")));
        out.put("Blogger", map("Name", blogger.get("Name") + " " + blogger.get("Surname")));
        out.put("TotalViews", a.get("Views"));
        out.put("BlogTypeCode", a.get("BlogCode"));
        out.put("BlogTypeName", a.get("BlogType"));
        out.put("PublishedUTC", date(num(a.get("Created"))));
        out.put("BodyPlain", a.get("BodyPlain"));
        out.put("Url", "https://www.autodealer.example/magazine/" + a.get("Id"));
        out.put("Pictures", Arrays.asList(map("picture_url", r.base + "/images/a" + a.get("Id") + "-2")));
        if (r.user != null) {
            @SuppressWarnings("unchecked")
            Object mine = ((Map<String, Object>) a.get("Ratings")).get(String.valueOf(r.user.get("IdPeople")));
            out.put("MyEvaluation", mine);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private Object evaluate(Map<String, Object> u, Map<String, Object> b) {
        Map<String, Object> a = store.articles.get(num(b.get("IdBlog")));
        long stars = num(b.get("Evaluation"));
        if (a == null || stars < 1 || stars > 5) {
            return 400;
        }
        ((Map<String, Object>) a.get("Ratings")).put(String.valueOf(u.get("IdPeople")), stars);
        return map("EvaluationAverage", average(a));
    }

    private Object blogger(Req r, long id) {
        Map<String, Object> u = store.users.get(id);
        if (u == null) {
            return null;
        }
        Map<String, Object> out = profile(u);
        out.remove("Email");
        out.put("PhotoArticle", r.base + "/images/u" + id);
        List<Object> blogs = new ArrayList<>();
        List<Map<String, Object>> ranking = new ArrayList<>(store.users.values());
        Map<Object, Long> views = new HashMap<>();
        for (Map<String, Object> a : store.articles.values()) {
            views.merge(num(a.get("Blogger")), num(a.get("Views")), Long::sum);
            if (num(a.get("Blogger")) == id) {
                blogs.add(articleRow(r, a));
            }
        }
        ranking.sort(Comparator.comparingLong(x -> -views.getOrDefault(num(x.get("IdPeople")), 0L)));
        out.put("BlogsTotal", (long) blogs.size());
        out.put("Blogs", blogs);
        out.put("Ranking", (long) ranking.indexOf(u) + 1);
        Map<String, Object> mine = firstOwnCar(u);
        if (mine != null) {
            out.put("MyCar", carOut(r, mine, null));
        }
        for (String[] l : new String[][] {{"DreamCars", "DreamCar"}, {"NextCars", "NextCar"}}) {
            List<?> ids = (List<?>) u.get(l[0]);
            if (!ids.isEmpty() && store.cars.containsKey(num(ids.get(0)))) {
                out.put(l[1], carOut(r, store.cars.get(num(ids.get(0))), null));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- my cars and ads

    private Map<String, Object> myCar(Map<String, Object> u, long id) {
        Map<String, Object> c = store.cars.get(id);
        return c != null && u.get("IdPeople").equals(c.get("OwnerUser")) ? c : null;
    }

    private Object garage(Req r, Map<String, Object> u) {
        List<Object> mine = new ArrayList<>();
        for (Map<String, Object> c : store.cars.values()) {
            if (u.get("IdPeople").equals(c.get("OwnerUser"))) {
                mine.add(carOut(r, c, null));
            }
        }
        return map("PeopleGarageCarsData", map("DreamCars", savedCars(r, u, "DreamCars").get("Cars"),
                "NextCars", savedCars(r, u, "NextCars").get("Cars"), "MyCars", mine));
    }

    private Object management(Map<String, Object> u, long id) {
        Map<String, Object> c = myCar(u, id);
        if (c == null) {
            return null;
        }
        Map<String, Object> t = store.trim(c.get("CodAll"));
        // Management always reports IsPrivatePremium false and both contract levels as 0 in this
        // stub.
        return map("CodAll", c.get("CodAll"), "IdFamily", familyId(c), "CodMar", brandId(c), "Fuel", t == null ? c.get("Fuel") : t.get("Fuel"),
                "InfoCarQuote", quote(c), "InfoCarQuoteNew", newPrice(c), "BuyCost", c.get("BuyCost"), "StampCost", c.get("StampCost"),
                "InsuranceCost", c.get("InsuranceCost"), "IdInsuranceCompany", c.get("IdInsuranceCompany"), "IdInsuranceType", c.get("IdInsuranceType"),
                "InsuranceExpiration", c.get("InsuranceExpiration"), "StampExpiration", c.get("StampExpiration"),
                "ReviewExpiration", c.get("ReviewExpiration"), "IsPrivatePremium", false, "ContractLevel", 0L, "MaxContractLevel", 0L);
    }

    private Object forSaleInfo(Map<String, Object> u, long id) {
        Map<String, Object> c = myCar(u, id);
        if (c == null) {
            return null;
        }
        List<Object> optionals = new ArrayList<>();
        for (String o : strings(c.get("Optionals"))) {
            optionals.add(map("CodQrn", store.optionalQrn.get(o), "DesNor", store.optionalNames.get(o)));
        }
        return map("Name", c.getOrDefault("Name", u.get("Name")), "Surname", c.getOrDefault("Surname", u.get("Surname")),
                "Telephone", c.get("Telephone"), "Mobile", c.getOrDefault("Mobile", u.get("Mobile")), "Cap", c.get("Cap"),
                "Province", c.get("Province"), "City", c.get("City"), "Price", c.get("Price"), "Mileage", c.get("Mileage"),
                "IdColor", c.get("IdColor"), "PreviousOwner", c.get("PreviousOwners"), "Description", c.get("Description"),
                "PrintableOptionals", String.join(", ", optionalNamesOf(c)), "Optional", optionals);
    }

    private List<String> optionalNamesOf(Map<String, Object> c) {
        List<String> out = new ArrayList<>();
        for (String o : strings(c.get("Optionals"))) {
            out.add(store.optionalNames.get(o));
        }
        return out;
    }

    private Object stats(Map<String, Object> u, long id) {
        Map<String, Object> c = myCar(u, id);
        if (c == null) {
            return null;
        }
        long emails = 0, calls60 = 0, dream = 0;
        for (Map<String, Object> m : store.messages) {
            emails += num(m.get("IdCar")) == id ? 1 : 0;
        }
        for (Map<String, Object> k : store.calls) {
            calls60 += num(k.get("IdCar")) == id && num(k.get("At")) > System.currentTimeMillis() - 60 * Store.DAY ? 1 : 0;
        }
        for (Map<String, Object> x : store.users.values()) {
            dream += ((List<?>) x.get("DreamCars")).contains(id) ? 1 : 0;
        }
        return map("EmailReceived", emails, "CallsReceivedInLast60Days", calls60, "SavedInDream", dream, "Views", c.get("Views"),
                "InfoCarQuote", quote(c), "ForSaleFromUTC", Boolean.TRUE.equals(c.get("ForSale")) ? date(num(c.get("ForSaleFrom"))) : null);
    }

    private Map<String, Object> carFor(Map<String, Object> u, Map<String, Object> b) {
        long id = num(b.get("IdCar"));
        if (id == 0) {
            id = store.newId();
            Map<String, Object> c = map("Id", id, "OwnerUser", u.get("IdPeople"), "Created", System.currentTimeMillis(), "ForSale", false,
                    "PhotoList", new ArrayList<>(), "Views", 0L, "TypeOfCar", "used", "AutoType", "STD", "Seats", 5L);
            store.cars.put(id, c);
            return c;
        }
        return myCar(u, id);
    }

    private void copyCommon(Map<String, Object> c, Map<String, Object> b) {
        Map<String, Object> t = store.trim(b.get("CodAll"));
        if (t != null) {
            c.put("CodAll", t.get("CodAll"));
            c.put("IdModel", t.get("IdModel"));
        } else {
            c.put("IdFamily", numOrNull(b.get("IdFamily")));
            c.put("CodMar", numOrNull(b.get("CodMar")));
        }
        for (String k : new String[] {"RegistrationYear", "RegistrationMonth", "Mileage"}) {
            if (numOrNull(b.get(k)) != null) {
                c.put(k, num(b.get(k)));
            }
        }
        if (b.get("Fuel") != null) {
            c.put("Fuel", String.valueOf(b.get("Fuel")));
        }
    }

    private Object saveMyCar(Map<String, Object> u, Map<String, Object> b) {
        Map<String, Object> c = carFor(u, b);
        if (c == null) {
            return null;
        }
        copyCommon(c, b);
        for (String k : new String[] {"BuyCost", "StampCost", "InsuranceCost", "IdInsuranceCompany", "IdInsuranceType", "InsuranceExpiration",
                "StampExpiration", "ReviewExpiration"}) {
            if (b.containsKey(k)) {
                c.put(k, b.get(k));
            }
        }
        return map("IdCar", c.get("Id"));
    }

    private Object saveAd(Map<String, Object> u, Map<String, Object> b) {
        for (String k : new String[] {"CodMar", "IdFamily", "CodAll", "Mileage", "Price", "IdColor", "Name", "Cap", "Province", "City", "Mobile"}) {
            if (b.get(k) == null || String.valueOf(b.get(k)).trim().isEmpty()) {
                return 400;
            }
        }
        Map<String, Object> c = carFor(u, b);
        if (c == null) {
            return null;
        }
        copyCommon(c, b);
        c.put("Price", num(b.get("Price")));
        c.put("IdColor", num(b.get("IdColor")));
        c.put("PreviousOwners", numOrNull(b.get("PreviousOwner")));
        for (String k : new String[] {"Name", "Surname", "Telephone", "Mobile", "Cap", "Province", "City", "Description"}) {
            c.put(k, b.get(k) == null ? null : String.valueOf(b.get(k)));
        }
        List<String> optionals = new ArrayList<>();
        if (b.get("Optional") instanceof List) {
            for (Object o : (List<?>) b.get("Optional")) {
                Object qrn = o instanceof Map ? ((Map<?, ?>) o).get("CodQrn") : o;
                for (Map.Entry<String, Long> e : store.optionalQrn.entrySet()) {
                    if (e.getValue() == num(qrn)) {
                        optionals.add(e.getKey());
                    }
                }
            }
        }
        c.put("Optionals", optionals);
        if (!Boolean.TRUE.equals(c.get("ForSale"))) {
            c.put("ForSaleFrom", System.currentTimeMillis());
        }
        c.put("ForSale", true);
        return map("Id", c.get("Id"));
    }

    private Object setOffline(Map<String, Object> u, long id) {
        Map<String, Object> c = myCar(u, id);
        if (c == null) {
            return null;
        }
        c.put("ForSale", false);
        return map("Result", "ok");
    }

    private Object deleteCar(Map<String, Object> u, long id) {
        Map<String, Object> c = myCar(u, id);
        if (c == null) {
            return null;
        }
        store.cars.remove(id);
        for (Map<String, Object> x : store.users.values()) {
            ((List<?>) x.get("DreamCars")).remove(id);
            ((List<?>) x.get("NextCars")).remove(id);
        }
        return map("Result", "ok");
    }

    private Object pictures(Req r, Map<String, Object> u, long id) {
        Map<String, Object> c = myCar(u, id);
        if (c == null) {
            return null;
        }
        List<Object> out = new ArrayList<>();
        for (Object p : (List<?>) c.get("PhotoList")) {
            Object code = ((Map<?, ?>) p).get("Code");
            out.add(map("id", String.valueOf(code), "picture_url_medium", r.base + "/images/" + code));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private Object upload(Map<String, Object> u, Map<String, Object> b, boolean main) {
        Map<String, Object> c = myCar(u, num(b.get("IdCar")));
        if (c == null || !(b.get("FileToUpload") instanceof String)) {
            return 400;
        }
        byte[] data = Base64.getMimeDecoder().decode((String) b.get("FileToUpload"));
        String code = "u" + store.newId();
        store.uploads.put(code, data);
        List<Object> photos = (List<Object>) c.get("PhotoList");
        Map<String, Object> photo = map("Code", code, "FileName", b.get("FileName"));
        if (main && !photos.isEmpty()) {
            photos.set(0, photo);
        } else {
            photos.add(photo);
        }
        return map("Code", code);
    }

    private Object deletePhoto(Map<String, Object> u, Map<String, Object> b) {
        Map<String, Object> c = myCar(u, num(b.get("IdCar")));
        if (c == null) {
            return null;
        }
        boolean removed = ((List<?>) c.get("PhotoList")).removeIf(p -> String.valueOf(((Map<?, ?>) p).get("Code")).equals(String.valueOf(b.get("Code"))));
        return removed ? map("Result", "ok") : null;
    }

    // ---------------------------------------------------------------- images

    /** Uploaded photos as they came; every other picture drawn from its name. */
    private void image(HttpExchange ex, String code) throws IOException {
        byte[] up = store.uploads.get(code);
        if (up != null) {
            send(ex, 200, "image/jpeg", up);
            return;
        }
        // Pictures that were not uploaded are drawn here as 320 by 240 PNGs. Each shows its code
        // in white on a colour taken from the code's hash, so the same code always gives the same
        // picture.
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2874A6 ^ (code.hashCode() & 0x7F7F7F)));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(code, 20, 130);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        send(ex, 200, "image/png", bytes.toByteArray());
    }
}
