// Backend replacement for the app's server (stubs/backend): the in-memory data, seeded from
// stubs/backend/seed.json and from the app's own src/main/sql/car.sql (brands, families, versions,
// colours, optionals), so that the two agree.
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    static final long DAY = 24L * 3600 * 1000;

    final Map<Long, String> brands = new LinkedHashMap<>();
    final Map<Long, Object[]> families = new LinkedHashMap<>();   // id -> {name, brandId}
    final Map<Long, Object[]> models = new LinkedHashMap<>();     // id -> {name, familyId}
    final Map<Long, String> colorNames = new LinkedHashMap<>();
    final Map<String, String> optionalNames = new LinkedHashMap<>(); // codGlo -> name
    final Map<String, Long> optionalQrn = new LinkedHashMap<>();     // codGlo -> codQrn
    final Map<String, Map<String, String>> labels = new HashMap<>();  // Orderings type -> key -> label

    final List<Map<String, Object>> caps = new ArrayList<>();
    final List<Map<String, Object>> colors = new ArrayList<>();
    final List<Map<String, Object>> trims = new ArrayList<>();
    final Map<Long, Map<String, Object>> dealers = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> cars = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> articles = new LinkedHashMap<>();
    final List<Map<String, Object>> notifications = new ArrayList<>();
    final List<Map<String, Object>> savedSearches = new ArrayList<>();
    final List<Map<String, Object>> messages = new ArrayList<>();
    final List<Map<String, Object>> calls = new ArrayList<>();
    final List<Map<String, Object>> mapRequests = new ArrayList<>();
    final Map<String, Long> sessions = new HashMap<>();          // token -> user id
    final Map<String, byte[]> uploads = new HashMap<>();         // photo code -> bytes
    long nextId = 5000;

    @SuppressWarnings("unchecked")
    Store(Path seedFile, Path sqlFile) throws IOException {
        readSql(new String(Files.readAllBytes(sqlFile), StandardCharsets.UTF_8));
        Map<String, Object> seed = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        caps.addAll((List<Map<String, Object>>) seed.get("caps"));
        colors.addAll((List<Map<String, Object>>) seed.get("colors"));
        trims.addAll((List<Map<String, Object>>) seed.get("trims"));
        for (Map<String, Object> d : (List<Map<String, Object>>) seed.get("dealers")) {
            dealers.put(num(d.get("IdDealer")), d);
        }
        for (Map<String, Object> u : (List<Map<String, Object>>) seed.get("users")) {
            u.put("ConfirmationCode", UUID.randomUUID().toString());
            u.put("Friends", new ArrayList<>((List<Object>) u.get("Friends")));
            u.put("DreamCars", new ArrayList<>((List<Object>) u.get("DreamCars")));
            u.put("NextCars", new ArrayList<>((List<Object>) u.get("NextCars")));
            users.put(num(u.get("IdPeople")), u);
        }
        for (Map<String, Object> c : (List<Map<String, Object>>) seed.get("cars")) {
            c.put("Created", now - num(c.remove("DaysOnline")) * DAY);
            c.put("ForSale", true);
            List<Map<String, Object>> photos = new ArrayList<>();
            for (int n = 1; n <= 3; n++) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("Code", "c" + c.get("Id") + "-" + n);
                photos.add(p);
            }
            c.put("PhotoList", photos);
            c.put("Views", 0L);
            cars.put(num(c.get("Id")), c);
        }
        for (Map<String, Object> a : (List<Map<String, Object>>) seed.get("articles")) {
            a.put("Created", now - num(a.remove("DaysAgo")) * DAY);
            Map<String, Object> ratings = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) a.get("Ratings")).entrySet()) {
                ratings.put(e.getKey(), num(e.getValue()));
            }
            a.put("Ratings", ratings);
            articles.put(num(a.get("Id")), a);
        }
        for (Map<String, Object> n : (List<Map<String, Object>>) seed.get("notifications")) {
            n.put("Created", now - num(n.remove("HoursAgo")) * 3600 * 1000);
            notifications.add(n);
        }
    }

    private static final Pattern INSERT = Pattern.compile("INSERT INTO (\\w+) VALUES \\((.*)\\);");
    private static final Pattern VALUE = Pattern.compile("'((?:[^']|'')*)'|(-?\\d+)");

    /** Reads the rows of the app's local database script. */
    private void readSql(String sql) {
        for (String line : sql.split("\n")) {
            Matcher m = INSERT.matcher(line.trim());
            if (!m.matches()) {
                continue;
            }
            List<String> v = new ArrayList<>();
            Matcher vm = VALUE.matcher(m.group(2));
            while (vm.find()) {
                v.add(vm.group(1) != null ? vm.group(1).replace("''", "'") : vm.group(2));
            }
            switch (m.group(1)) {
                case "Brands": brands.put(Long.valueOf(v.get(0)), v.get(1)); break;
                case "BrandFamilies": families.put(Long.valueOf(v.get(0)), new Object[] {v.get(1), Long.valueOf(v.get(3))}); break;
                case "CaModels": models.put(Long.valueOf(v.get(0)), new Object[] {v.get(1), Long.valueOf(v.get(2))}); break;
                case "Colors": colorNames.put(Long.valueOf(v.get(0)), v.get(1)); break;
                case "Optionals":
                    optionalNames.put(v.get(0), v.get(2));
                    optionalQrn.put(v.get(0), Long.valueOf(v.get(1)));
                    break;
                case "Orderings": labels.computeIfAbsent(v.get(2), k -> new HashMap<>()).put(v.get(0), v.get(1)); break;
                default:
            }
        }
    }

    String label(String type, Object key) {
        Map<String, String> m = labels.get(type);
        return m == null || key == null ? null : m.get(String.valueOf(key));
    }

    synchronized long newId() {
        return ++nextId;
    }

    static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof String && !((String) o).trim().isEmpty()) {
            return (long) Double.parseDouble(((String) o).trim());
        }
        return 0;
    }

    static Long numOrNull(Object o) {
        if (o == null || (o instanceof String && ((String) o).trim().isEmpty())) {
            return null;
        }
        return num(o);
    }

    Map<String, Object> capInfo(String cap) {
        for (Map<String, Object> c : caps) {
            if (c.get("Cap").equals(cap)) {
                return c;
            }
        }
        return null;
    }

    /** Kilometres between two postcodes, or null when one is unknown. */
    Double distance(String capA, String capB) {
        Map<String, Object> a = capInfo(capA), b = capInfo(capB);
        if (a == null || b == null) {
            return null;
        }
        double la1 = Math.toRadians(((Number) a.get("Lat")).doubleValue()), la2 = Math.toRadians(((Number) b.get("Lat")).doubleValue());
        double dl = Math.toRadians(((Number) b.get("Lon")).doubleValue() - ((Number) a.get("Lon")).doubleValue());
        double h = Math.sin((la2 - la1) / 2) * Math.sin((la2 - la1) / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    Map<String, Object> trim(Object codAll) {
        for (Map<String, Object> t : trims) {
            if (num(t.get("CodAll")) == num(codAll)) {
                return t;
            }
        }
        return null;
    }

    Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : users.values()) {
            if (email != null && email.equalsIgnoreCase((String) u.get("Email"))) {
                return u;
            }
        }
        return null;
    }

    synchronized String openSession(Map<String, Object> user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, num(user.get("IdPeople")));
        return token;
    }

    synchronized Map<String, Object> userOf(String token) {
        Long id = token == null ? null : sessions.get(token);
        return id == null ? null : users.get(id);
    }
}
