// Backend stand-in: replaces the app's own servers (settings, structure, feeds and templates; weather;
// weather channel discovery and id lookup; push registration; topic ordering; alert feeds; ad
// configuration and house ads; the tester app list) and the paywall providers' sign-in, over TLS on
// localhost, from the data under stubs/backend/data. Run from the repository root with the JDK alone:
// java stubs/backend/Backend.java [port]   (port 443 unless given or BACKEND_PORT is set)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {

    static final char[] PASS = "stubpass".toCharArray();
    static final Path DATA = Paths.get("stubs/backend/data").toAbsolutePath().normalize();
    /** username -> {password, uuid}, registered by tests through POST /test/subscribers. */
    static final Map<String, String[]> subscribers = new ConcurrentHashMap<>();
    /** "appId/uuid" -> the device's last push registration. */
    static final Map<String, Map<String, Object>> registrations = new ConcurrentHashMap<>();
    static final Map<String, Integer> counts = new ConcurrentHashMap<>();

    record Reply(int code, String type, byte[] body) {}

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getenv().getOrDefault("BACKEND_PORT", "443"));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File("stubs/backend/server.jks"), PASS), PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            Reply reply;
            try {
                reply = handle(exchange);
            } catch (Fail e) {
                reply = text(e.code, e.getMessage());
            } catch (Exception e) {
                reply = text(500, String.valueOf(e));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
            exchange.close();
        });
        server.start();
        System.out.println("Backend stand-in listening on https://localhost:" + port);
    }

    static Reply handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        boolean post = exchange.getRequestMethod().equals("POST");
        Matcher m;
        if (path.startsWith("/content/") && !path.startsWith("/content/applist/")) {
            return file(path.substring("/content/".length()));
        }
        if (path.startsWith("/ad_config/") || path.startsWith("/vast/")) {
            return file(path.substring(1));
        }
        if ((m = match("/weather/v1/(current|daily|full)", path)) != null) {
            need(q, "appId");
            return file("weather/" + channel(need(q, "locationId")).get("id") + "/" + m.group(1) + ".json");
        }
        if ((m = match("/v1/([^/]+)\\.json", path)) != null) {
            return json(200, Map.of("alerts", alerts(m.group(1))));
        }
        if (path.equals("/") && q.containsKey("locationId")) {
            return forecastPage(channel(q.get("locationId")), !"metric".equals(q.get("units")));
        }
        if ((m = match("/channels/v1/weather/id/([^/]+)", path)) != null) {
            return json(200, channel(m.group(1)));
        }
        if (path.equals("/channels/v1/weather/geo")) {
            return json(200, List.of(nearest(number(need(q, "lat")), number(need(q, "lon")))));
        }
        if (path.equals("/channels/v1/weather/search")) {
            return json(200, search(need(q, "q").trim().toLowerCase(Locale.ROOT)));
        }
        if (path.equals("/push/v2/register")) {
            return json(200, register(q));
        }
        if (path.equals("/push/v2/registration")) {
            Map<String, Object> held = registrations.get(need(q, "appId") + "/" + need(q, "uuid"));
            if (held == null) {
                throw new Fail(404, "not registered");
            }
            return json(200, held);
        }
        if ((m = match("/topics/v1/([^/]+)/order\\.json", path)) != null) {
            return json(200, topicOrder(m.group(1)));
        }
        if ((m = match("/house_ads/([^/]+)/(request\\.json|click|impression)", path)) != null) {
            return houseAd(m.group(1), m.group(2), q);
        }
        if (path.equals("/applist/v1/apps")) {
            return json(200, testerApps(q.get("username"), q.get("password")));
        }
        if (path.equals("/test/subscribers") && post) {
            Map<?, ?> body = body(exchange);
            String username = (String) body.get("username");
            if (username == null || body.get("password") == null) {
                throw new Fail(400, "username and password wanted");
            }
            String uuid = UUID.nameUUIDFromBytes(username.getBytes(UTF_8)).toString();
            subscribers.put(username, new String[]{(String) body.get("password"), uuid});
            return json(201, Map.of("username", username, "uuid", uuid));
        }
        if (path.equals("/v4/auth/signin.json") && post) {
            if (exchange.getRequestHeaders().getFirst("fid") == null
                    || exchange.getRequestHeaders().getFirst("affiliateUuid") == null) {
                throw new Fail(400, "fid and affiliateUuid headers wanted");
            }
            String[] subscriber = subscriber(body(exchange));
            if (subscriber == null) {
                return text(401, "not a subscriber");
            }
            return json(200, Map.of("user", Map.of("uuid", subscriber[1])));
        }
        if (path.equals("/v4/auth/authorization.json")) {
            need(q, "z_uuid");
            String uuid = need(q, "u_uuid");
            boolean known = subscribers.values().stream().anyMatch(s -> s[1].equals(uuid));
            return json(200, Map.of("authorized", known));
        }
        if ((m = match("/(townnews|mpp|iservices|syncronex|pianovx|mg2)/auth/signin", path)) != null && post) {
            boolean known = subscriber(body(exchange)) != null;
            return json(known ? 200 : 401, Map.of("authorized", known));
        }
        throw new Fail(404, "no route for " + path);
    }

    static List<Map<String, Object>> channels() throws Exception {
        return list(read("channels/weather.json"));
    }

    static Map<String, Object> channel(String id) throws Exception {
        for (Map<String, Object> channel : channels()) {
            if (channel.get("id").equals(id)) {
                return channel;
            }
        }
        throw new Fail(404, "no channel " + id);
    }

    static Map<String, Object> nearest(double lat, double lon) throws Exception {
        Map<String, Object> best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map<String, Object> channel : channels()) {
            double dLat = (Double) channel.get("lat") - lat;
            double dLon = ((Double) channel.get("lon") - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = channel;
            }
        }
        if (best == null) {
            throw new Fail(404, "no channels");
        }
        return best;
    }

    static List<Object> search(String term) throws Exception {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> channel : channels()) {
            Object codes = channel.getOrDefault("postalCodes", List.of());
            if (!term.isEmpty() && (((String) channel.get("name")).toLowerCase(Locale.ROOT).contains(term)
                    || ((List<?>) codes).contains(term))) {
                found.add(channel);
            }
        }
        return found;
    }

    /** The channel's alerts that have not expired. */
    static List<Object> alerts(String channelId) throws Exception {
        channel(channelId);
        List<Object> alerts = new ArrayList<>();
        if (Files.exists(DATA.resolve("weather/alerts/" + channelId + ".json"))) {
            for (Map<String, Object> alert : list(((Map<?, ?>) read("weather/alerts/" + channelId + ".json")).get("alerts"))) {
                Object expires = alert.get("expires");
                if (expires == null || OffsetDateTime.parse((String) expires).isAfter(OffsetDateTime.now())) {
                    alerts.add(alert);
                }
            }
        }
        return alerts;
    }

    static Reply forecastPage(Map<String, Object> channel, boolean imperial) throws Exception {
        Map<?, ?> now = (Map<?, ?>) read("weather/" + channel.get("id") + "/current.json");
        String html = "<html><body><h1>" + channel.get("name") + "</h1><p>"
                + Math.round((Double) now.get(imperial ? "tempF" : "tempC")) + (imperial ? "&deg;F " : "&deg;C ")
                + now.get("description") + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    static Map<String, Object> register(Map<String, String> q) {
        Map<String, Object> held = new LinkedHashMap<>();
        for (String key : List.of("appId", "uuid", "token")) {
            held.put(key, need(q, key));
        }
        for (String key : List.of("platform", "appVersion", "device", "osSdkInt", "osRelease")) {
            held.put(key, q.get(key));
        }
        held.put("enabled", "1".equals(q.get("enabled")));
        held.put("topics", ids(q.get("topics")));
        held.put("weather", ids(q.get("weather")));
        registrations.put(held.get("appId") + "/" + held.get("uuid"), held);
        return held;
    }

    static List<String> ids(String joined) {
        return joined == null || joined.isEmpty() ? List.of() : List.of(joined.split(","));
    }

    /** The app's topics: those of its topics.json first, then the content's other push topics in content order. */
    static List<String> topicOrder(String appId) throws Exception {
        List<Map<String, Object>> categories = list(read(appId + "/structure.json"));
        List<String> order = new ArrayList<>();
        if (Files.exists(DATA.resolve(appId + "/topics.json"))) {
            for (Object id : (List<?>) read(appId + "/topics.json")) {
                order.add((String) id);
            }
        }
        for (Map<String, Object> category : categories) {
            for (Map<String, Object> subcategory : list(category.get("subcategories"))) {
                Object topic = subcategory.get("pushAudienceId");
                if (topic != null && !order.contains(topic)) {
                    order.add((String) topic);
                }
            }
        }
        return order;
    }

    /** request.json rotates through the app's ads for the asked placement; click and impression count. */
    static Reply houseAd(String appId, String call, Map<String, String> q) throws Exception {
        List<Map<String, Object>> ads = list(read("house_ads/" + appId + "/ads.json"));
        if (call.equals("request.json")) {
            String placement = need(q, "placement");
            List<Map<String, Object>> fit = new ArrayList<>();
            for (Map<String, Object> ad : ads) {
                if (list(ad.get("placements")).contains(placement)) {
                    fit.add(ad);
                }
            }
            if (fit.isEmpty()) {
                throw new Fail(404, "no house ad for " + placement);
            }
            return json(200, fit.get((counts.merge(appId + "/request/" + placement, 1, Integer::sum) - 1) % fit.size()));
        }
        String id = need(q, "id");
        if (ads.stream().noneMatch(ad -> id.equals(ad.get("id")))) {
            throw new Fail(404, "no house ad " + id);
        }
        return json(200, Map.of("id", id, "count", counts.merge(appId + "/" + call + "/" + id, 1, Integer::sum)));
    }

    /** The tester's apps, described as in apps.json, when the sign-in matches testers.json. */
    static List<Object> testerApps(String username, String password) throws Exception {
        for (Map<String, Object> tester : list(read("applist/testers.json"))) {
            if (tester.get("username").equals(username) && tester.get("password").equals(password)) {
                List<Object> apps = new ArrayList<>();
                for (Map<String, Object> app : list(read("apps.json"))) {
                    if (((List<?>) tester.get("apps")).contains(app.get("id"))) {
                        apps.add(app);
                    }
                }
                return apps;
            }
        }
        throw new Fail(401, "unknown tester or wrong password");
    }

    /** The registered subscriber whose username and password the sign-in body holds, or null. */
    static String[] subscriber(Map<?, ?> body) {
        String[] subscriber = subscribers.get(String.valueOf(body.get("email")));
        return subscriber != null && subscriber[0].equals(body.get("password")) ? subscriber : null;
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }

    static String need(Map<String, String> q, String key) {
        String value = q.get(key);
        if (value == null || value.isEmpty()) {
            throw new Fail(400, "missing " + key);
        }
        return value;
    }

    static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Fail(400, "not a number: " + s);
        }
    }

    static Map<?, ?> body(HttpExchange exchange) throws Exception {
        try {
            return (Map<?, ?>) new Json(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).value();
        } catch (RuntimeException e) {
            throw new Fail(400, "a JSON object wanted");
        }
    }

    static Path path(String rest) {
        Path path = DATA.resolve(rest).normalize();
        if (!path.startsWith(DATA) || !Files.isRegularFile(path)) {
            throw new Fail(404, "no data at " + rest);
        }
        return path;
    }

    static Object read(String rest) throws Exception {
        return new Json(Files.readString(path(rest))).value();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object json) {
        return (List<Map<String, Object>>) json;
    }

    static Reply file(String rest) throws Exception {
        Path path = path(rest);
        String name = path.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(path));
    }

    static Reply json(int code, Object value) {
        return new Reply(code, "application/json", write(value).getBytes(UTF_8));
    }

    static Reply text(int code, String text) {
        return new Reply(code, "text/plain; charset=utf-8", text.getBytes(UTF_8));
    }

    static String write(Object v) {
        if (v instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return b.append('"').toString();
        }
        if (v instanceof Map<?, ?> map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            map.forEach((key, value) -> j.add(write(key) + ":" + write(value)));
            return j.toString();
        }
        if (v instanceof Collection<?> list) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            list.forEach(value -> j.add(write(value)));
            return j.toString();
        }
        if (v instanceof Double d && d == Math.rint(d) && Math.abs(d) < 1e15) {
            return String.valueOf(d.longValue());
        }
        return String.valueOf(v);
    }

    /** A small JSON reader: objects to maps, arrays to lists, numbers to doubles. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        /**
         * Looser than the JSON standard: the character after an object key is skipped without
         * checking it is a colon, text after the top-level value is ignored, and any bare token
         * other than true, false and null goes to Double.valueOf, which also accepts forms JSON
         * forbids such as NaN and Infinity.
         */
        Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (!close('}')) {
                    do {
                        space();
                        String key = string();
                        space();
                        i++;
                        map.put(key, value());
                        space();
                    } while (s.charAt(i++) == ',');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (!close(']')) {
                    do {
                        list.add(value());
                        space();
                    } while (s.charAt(i++) == ',');
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String t = s.substring(start, i);
            return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null : (Object) Double.valueOf(t);
        }

        boolean close(char c) {
            i++;
            space();
            if (s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        /**
         * Unlike the JSON standard, raw control characters inside a string are kept rather than
         * rejected, and an unknown escape yields the escaped character itself.
         */
        String string() {
            StringBuilder b = new StringBuilder();
            i++;
            char c;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else {
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
