// Stands in for the app's servers: the app manifest service (Manifast.php), the page settings
// service (Page.php), the delivery web service (Demanddelivery.php), the route (directions)
// service and the host of profile pictures. State lives in memory, loaded from stubs/server-data.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DeliveryServer implements HttpHandler {

    private static final String DATA = "stubs/server-data.json", PICTURES = "stubs/pictures", KEYS = "stubs/server.p12";
    private static final char[] PASSWORD = "deliveryboy".toCharArray();
    private static final String JSON = "application/json; charset=utf-8";
    private static final double CITY_SPEED = 30 / 3.6; // metres per second
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final String[] STATES = {"unknown", "placed", "waiting for a delivery boy", "accepted", "picked up",
            "at the drop location", "delivered", "cancelled by the customer", "cancelled by the admin"};

    private final int port;
    private final HttpServer http;
    private final HttpsServer https;
    private final JSONObject manifest, pages;
    private final List<JSONObject> accounts = new ArrayList<>(), orders = new ArrayList<>(), messages = new ArrayList<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Map<String, Set<String>> declines = new HashMap<>();
    private int uploads;

    public static DeliveryServer start(int port) throws IOException {
        return new DeliveryServer(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18431;
        start(port);
        System.out.println("Delivery server stand-in on http://127.0.0.1:" + port + " and https://127.0.0.1:" + (port + 1));
    }

    private DeliveryServer(int port) throws IOException {
        this.port = port;
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DATA).toPath()), UTF_8));
            manifest = data.getJSONObject("manifest");
            pages = data.getJSONObject("pages");
            for (int i = 0; i < data.getJSONArray("accounts").length(); i++) accounts.add(data.getJSONArray("accounts").getJSONObject(i));
            for (int i = 0; i < data.getJSONArray("orders").length(); i++) orders.add(data.getJSONArray("orders").getJSONObject(i));
            for (File f : new File(PICTURES).listFiles()) pictures.put(f.getName(), Files.readAllBytes(f.toPath()));

            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYS)) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port + 1), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        http.createContext("/", this);
        https.createContext("/", this);
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/pictures/")) {
                byte[] b = pictures.get(path.substring("/pictures/".length()));
                if (b == null) send(ex, 404, "text/plain", "No such picture".getBytes(UTF_8));
                else send(ex, 200, b[0] == (byte) 0x89 && b[1] == 'P' ? "image/png" : "image/jpeg", b);
                return;
            }
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parse(ex, p, files);
            String reply;
            switch (path) {
                case "/services/v2/Manifast.php": reply = getApp(p); break;
                case "/webservices/Page.php": reply = getPages(p).toString(); break;
                case "/services/Demanddelivery.php": reply = service(p, files).toString(); break;
                case "/maps/api/directions/json": reply = route(p).toString(); break;
                default: send(ex, 404, "text/plain", "Not found".getBytes(UTF_8)); return;
            }
            send(ex, 200, JSON, reply.getBytes(UTF_8));
        } catch (Exception e) {
            send(ex, 400, JSON, ("{\"status\":\"0\",\"msg\":" + JSONObject.quote("Bad request: " + e) + "}").getBytes(UTF_8));
        }
    }

    // ---- Manifast.php and Page.php

    private boolean knownApp(Map<String, String> p) throws JSONException {
        return manifest.getJSONObject("appData").optString("appId").equals(p.get("appId"));
    }

    private String getApp(Map<String, String> p) throws JSONException {
        if (!knownApp(p)) return "{\"status\":\"failure\"}";
        if (manifest.getJSONObject("appData").optString("version").equals(p.get("prevVersion"))) return "null\n";
        return manifest.toString();
    }

    private JSONObject getPages(Map<String, String> p) throws JSONException {
        if (!knownApp(p)) return new JSONObject().put("status", "failure").put("msg", "This app is not known.");
        JSONObject page = pages.optJSONObject(String.valueOf(p.get("pageIdentifire")));
        if (page == null) return new JSONObject().put("status", "failure").put("msg", "This page is not available.");
        return new JSONObject(page.toString());
    }

    // ---- Demanddelivery.php

    private JSONObject service(Map<String, String> p, Map<String, byte[]> files) throws JSONException {
        String method = String.valueOf(p.get("method"));
        JSONObject me = find(accounts, "deliveryBoyId", p.get("deliveryBoyId"));
        if (me != null) locate(me, p.get("lat"), p.containsKey("long") ? p.get("long") : p.get("longi"));
        switch (method) {
            case "deliveryBoyLogin": {
                JSONObject a = byEmail(p.get("email"));
                if (a == null || !a.optString("password").equals(p.get("password"))) return no("The email address or password is incorrect.");
                a.put("deviceToken", p.containsKey("deviceToken") ? p.get("deviceToken") : "");
                locate(a, p.get("lat"), p.get("long"));
                return ok("Welcome back, " + a.optString("firstName") + ".").put("data", profile(a));
            }
            case "deliveryBoyLogout":
                if (me == null) return no("This delivery boy account does not exist.");
                me.put("deviceToken", "");
                return ok("You have been logged out.");
            case "forgotDeliveryBoyPassword": {
                JSONObject a = byEmail(p.get("email"));
                if (a == null) return no("No account is registered with this email address.");
                return ok("Instructions to reset your password have been sent to " + a.optString("email") + ".")
                        .put("data", new JSONObject().put("email", a.optString("email")));
            }
            case "resetDPassword": {
                if (me == null) return no("This delivery boy account does not exist.");
                if (!me.optString("password").equals(p.get("currentPassword"))) return no("The current password is incorrect.");
                String next = text(p, "newPassword");
                if (next.isEmpty() || !next.equals(p.get("confirmPassword"))) return no("The new password and its confirmation do not match.");
                me.put("password", next);
                return ok("Your password has been changed.");
            }
            case "registerDeliveryBoy":
                return register(p, files, me);
            case "contactAdmin": {
                if (text(p, "subject").trim().isEmpty()) return no("Please enter a subject.");
                if (text(p, "comment").trim().isEmpty()) return no("Please enter your message.");
                JSONObject m = new JSONObject();
                for (String k : new String[]{"appUserId", "appUserEmail", "appUserName", "appUserPhone", "subject", "comment"}) m.put(k, text(p, k));
                messages.add(m.put("sentOn", LocalDateTime.now().withNano(0).toString()));
                return ok("Thank you. Your message has been sent to the admin.");
            }
            case "getCurrentDeliveries": {
                if (me == null) return no("This delivery boy account does not exist.");
                JSONArray list = new JSONArray();
                for (JSONObject o : newestFirst()) {
                    if (mine(o, me) && Arrays.asList("3", "4", "5").contains(o.optString("orderStatus"))) list.put(view(o, me));
                }
                return found(list, "You have no current deliveries.");
            }
            case "deliveryBoyOrderHistory":
                return history(p, me);
            case "getParticularOrderDeliveryInDetail": {
                JSONObject o = find(orders, "orderId", p.get("orderId"));
                if (o == null) return no("This order does not exist.");
                return ok("Order #" + o.optString("orderId")).put("data", view(o, me != null ? me : find(accounts, "deliveryBoyId", o.optString("deliveryBoyId"))));
            }
            case "deliveryboyAcceptOrder":
            case "deliveryboyDeclineOrder":
            case "deliveryboyPickedOrder":
            case "deliveryboyShippedOrder":
            case "deliveryboyDeliveredOrder":
                return step(method, p, me);
            default:
                return no("Unknown method " + method + ".");
        }
    }

    private JSONObject register(Map<String, String> p, Map<String, byte[]> files, JSONObject me) throws JSONException {
        String email = text(p, "email").trim();
        boolean create = text(p, "deliveryBoyId").isEmpty();
        if (email.isEmpty()) return no("An email address is required.");
        JSONObject owner = byEmail(email);
        if (create) {
            if (text(p, "password").isEmpty()) return no("A password is required.");
            if (owner != null) return no("This email address is already registered.");
            me = new JSONObject().put("deliveryBoyId", nextId("deliveryBoyId")).put("appUserId", nextId("appUserId"))
                    .put("password", p.get("password")).put("picture", "").put("availibityStatus", "0")
                    .put("vehicleTypeId", "").put("vehicleInformation", new JSONObject().put("name", ""));
            accounts.add(me);
        } else {
            if (me == null) return no("This delivery boy account does not exist.");
            if (owner != null && owner != me) return no("This email address is already used by another account.");
        }
        for (String k : new String[]{"firstName", "lastName", "phone", "availibityStatus", "deviceToken"}) {
            if (p.containsKey(k)) me.put(k, p.get(k));
        }
        me.put("email", email);
        byte[] picture = files.get("profilePic");
        if (picture != null && picture.length > 0) {
            String name = "driver-" + me.optString("deliveryBoyId") + "-" + (++uploads) + (picture[0] == (byte) 0x89 ? ".png" : ".jpg");
            pictures.put(name, picture);
            me.put("picture", name);
        }
        return ok(create ? "Your account has been created. You can sign in now." : "Your profile has been updated.").put("data", profile(me));
    }

    private JSONObject history(Map<String, String> p, JSONObject me) throws JSONException {
        if (me == null) return no("This delivery boy account does not exist.");
        LocalDate from = text(p, "fromTimestamp").isEmpty() ? null : LocalDate.parse(p.get("fromTimestamp"), DAY);
        LocalDate to = text(p, "toTimestamp").isEmpty() ? null : LocalDate.parse(p.get("toTimestamp"), DAY);
        if (from != null && to != null && from.isAfter(to)) return no("The start date is after the end date.");
        String cash = text(p, "cashMode");
        JSONArray list = new JSONArray();
        for (JSONObject o : newestFirst()) {
            LocalDate day = LocalDate.parse(o.optString("addedon").substring(0, 10));
            boolean counter = o.optJSONObject("paymentDetail") != null
                    && "payAtCounter".equals(o.optJSONObject("paymentDetail").optString("paymentMethod"));
            if (!mine(o, me) || from != null && day.isBefore(from) || to != null && day.isAfter(to)
                    || cash.equals("1") && !counter || cash.equals("2") && counter) continue;
            list.put(view(o, me));
        }
        return found(list, "No deliveries match these filters.");
    }

    private JSONObject step(String method, Map<String, String> p, JSONObject me) throws JSONException {
        JSONObject o = find(orders, "orderId", p.get("orderId"));
        if (o == null) return no("This order does not exist.");
        if (me == null) return no("This delivery boy account does not exist.");
        String id = o.optString("orderId"), status = o.optString("orderStatus"), boy = me.optString("deliveryBoyId");
        String owner = o.optString("deliveryBoyId");
        if (!owner.isEmpty() && !owner.equals(boy)) return no("Order #" + id + " is assigned to another delivery boy.");
        String needed = method.equals("deliveryboyPickedOrder") ? "3" : method.equals("deliveryboyShippedOrder") ? "4"
                : method.equals("deliveryboyDeliveredOrder") ? "5" : "12";
        if (!needed.contains(status)) return no("Order #" + id + " is " + STATES[Integer.parseInt(status)] + ", so this step is not possible.");
        switch (method) {
            case "deliveryboyAcceptOrder":
                o.put("orderStatus", "3").put("deliveryBoyId", boy);
                keepTime(o, "pickupFromDetail", p.get("expectedTimeToPickOrder"));
                keepTime(o, "dropToDetail", p.get("expectedTimeToShippedOrder"));
                return ok("You have accepted order #" + id + ". Please head to the pickup location.");
            case "deliveryboyDeclineOrder":
                declines.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(boy);
                return ok("You have declined order #" + id + ".");
            case "deliveryboyPickedOrder":
                o.put("orderStatus", "4");
                keepTime(o, "dropToDetail", p.get("expectedTimeToShippedOrder"));
                return ok("Order #" + id + " has been picked up.");
            case "deliveryboyShippedOrder":
                o.put("orderStatus", "5");
                return ok("You have reached the drop location of order #" + id + ".");
            default:
                o.put("orderStatus", "6").put("paymentStatus", "Paid");
                return ok("Order #" + id + " has been delivered. Thank you!");
        }
    }

    private JSONObject profile(JSONObject a) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"deliveryBoyId", "firstName", "lastName", "email", "phone"}) o.put(k, a.optString(k));
        String picture = a.optString("picture");
        o.put("profilePic", picture.isEmpty() ? "" : "https://127.0.0.1:" + (port + 1) + "/pictures/" + picture);
        JSONObject vehicle = a.optJSONObject("vehicleInformation");
        return o.put("availibityStatus", a.optString("availibityStatus")).put("vehicleTypeId", a.optString("vehicleTypeId"))
                .put("vehicleInformation", vehicle != null ? vehicle : new JSONObject().put("name", ""))
                .put("appUserId", a.optString("appUserId"));
    }

    private JSONObject view(JSONObject order, JSONObject driver) throws JSONException {
        JSONObject copy = new JSONObject(order.toString());
        if (driver == null || driver.optString("lat").isEmpty()) return copy.put("distanceTravelToDeliveryBoy", "");
        JSONObject pickup = order.getJSONObject("pickupFromDetail");
        double m = metres(Double.parseDouble(driver.optString("lat")), Double.parseDouble(driver.optString("long")),
                Double.parseDouble(pickup.optString("latitude")), Double.parseDouble(pickup.optString("longitude")));
        return copy.put("distanceTravelToDeliveryBoy", String.format(Locale.US, "%.2f km", m / 1000));
    }

    private static void locate(JSONObject a, String lat, String lng) throws JSONException {
        try {
            a.put("lat", String.valueOf(Double.parseDouble(lat))).put("long", String.valueOf(Double.parseDouble(lng)));
        } catch (NullPointerException | NumberFormatException e) {
            // No usable position in this request: the last known one stays.
        }
    }

    private static void keepTime(JSONObject order, String part, String seconds) throws JSONException {
        if (seconds != null && !seconds.isEmpty()) order.getJSONObject(part).put("timeInSec", seconds);
    }

    private static boolean mine(JSONObject order, JSONObject me) {
        return order.optString("deliveryBoyId").equals(me.optString("deliveryBoyId"));
    }

    private List<JSONObject> newestFirst() {
        List<JSONObject> list = new ArrayList<>(orders);
        list.sort((a, b) -> b.optString("addedon").compareTo(a.optString("addedon")));
        return list;
    }

    private JSONObject byEmail(String email) {
        for (JSONObject a : accounts) if (a.optString("email").equalsIgnoreCase(String.valueOf(email).trim())) return a;
        return null;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) if (o.optString(key).equals(value)) return o;
        return null;
    }

    private String nextId(String key) {
        int max = 0;
        for (JSONObject a : accounts) max = Math.max(max, Integer.parseInt(a.optString(key)));
        return String.valueOf(max + 1);
    }

    private static String text(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("status", "1").put("msg", msg);
    }

    private static JSONObject no(String msg) throws JSONException {
        return new JSONObject().put("status", "0").put("msg", msg);
    }

    private static JSONObject found(JSONArray list, String none) throws JSONException {
        int n = list.length();
        return ok(n == 0 ? none : n == 1 ? "1 order found." : n + " orders found.").put("data", list);
    }

    // ---- Route service

    private JSONObject route(Map<String, String> p) throws JSONException {
        // Only the googlePlacesApiKey from the manifest is accepted; any other or missing key gets
        // REQUEST_DENIED with an empty routes array, where the Directions API checks the key with
        // Google.
        if (!manifest.optString("googlePlacesApiKey").equals(p.get("key"))) {
            return new JSONObject().put("status", "REQUEST_DENIED").put("routes", new JSONArray());
        }
        // Origin and destination must be "lat,lng" pairs here, while the Directions API also takes
        // addresses and place IDs. A missing or unparsable pair throws, so handle answers HTTP 400
        // rather than the real service's HTTP 200 with an error status.
        String[] from = p.get("origin").split(","), to = p.get("destination").split(",");
        double[] a = {Double.parseDouble(from[0].trim()), Double.parseDouble(from[1].trim())};
        double[] b = {Double.parseDouble(to[0].trim()), Double.parseDouble(to[1].trim())};
        // Unlike the Directions API, which follows roads, the route here is an L: one step along
        // the meridian to the destination's latitude, then one along that parallel. The total is
        // still the straight great-circle distance on a 6371 km sphere. The time assumes a steady
        // 30 km/h, with a floor of one minute and no traffic.
        double[] corner = {b[0], a[1]}; // along the latitude first, then along the longitude
        long metres = Math.round(metres(a[0], a[1], b[0], b[1]));
        long seconds = Math.max(60, Math.round(metres / CITY_SPEED));
        double first = metres(a[0], a[1], corner[0], corner[1]), second = metres(corner[0], corner[1], b[0], b[1]);
        // The steps share the straight total in proportion to their own lengths, so they always
        // add up to it. For (0, 0) to (0.01, 0.01), the total is 1573 m and round(1573 / 8.33) =
        // 189 s. Both steps measure about 1112 m, so the share is 0.5. The first step gets 787 m
        // and 95 s, the second 786 m and 94 s, though the L itself is about 2224 m.
        double share = first + second == 0 ? 1 : first / (first + second);
        long m1 = Math.round(metres * share), s1 = Math.round(seconds * share);
        JSONArray steps = new JSONArray(); // a step of no length (points on one latitude or longitude) is left out
        // A step of zero length is dropped. On one latitude only the second step is sent, and on
        // one longitude only the first. For equal points a single step of 0 m and 60 s remains, so
        // steps is never empty.
        if (first > 0 || second == 0) steps.put(leg(a, corner, m1, s1));
        if (second > 0) steps.put(leg(corner, b, metres - m1, seconds - s1));
        // Steps carry no polyline, html_instructions or travel_mode. The response has no
        // overview_polyline, bounds or geocoded_waypoints, all of which the Directions API sends.
        JSONObject leg = leg(a, b, metres, seconds).put("steps", steps);
        return new JSONObject().put("status", "OK")
                .put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
    }

    private static JSONObject leg(double[] a, double[] b, long metres, long seconds) throws JSONException {
        // The texts follow the Directions API's English style: 1572 m gives "1.6 km" and 3900 s
        // gives "1 hour 5 mins". They are always English and metric, whatever language or units
        // the request asks for.
        String distance = metres >= 1000 ? String.format(Locale.US, "%.1f km", metres / 1000.0) : metres + " m";
        long minutes = Math.max(1, Math.round(seconds / 60.0)), hours = minutes / 60, rest = minutes % 60;
        String duration = hours == 0 ? minutes + (minutes == 1 ? " min" : " mins")
                : hours + (hours == 1 ? " hour" : " hours") + (rest == 0 ? "" : " " + rest + (rest == 1 ? " min" : " mins"));
        return new JSONObject()
                .put("distance", new JSONObject().put("text", distance).put("value", metres))
                .put("duration", new JSONObject().put("text", duration).put("value", seconds))
                .put("start_location", new JSONObject().put("lat", a[0]).put("lng", a[1]))
                .put("end_location", new JSONObject().put("lat", b[0]).put("lng", b[1]));
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---- Requests and answers

    private static void parse(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/json")) {
            JSONObject json = new JSONObject(new String(body, UTF_8));
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                p.put(k, json.optString(k));
            }
        } else if (type.startsWith("multipart/form-data")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            b.find();
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
                if (!name.find()) continue;
                String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                if (part.substring(0, head).contains("filename=")) files.put(name.group(1), value.getBytes(ISO_8859_1));
                else p.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        } else {
            form(new String(body, UTF_8), p);
        }
    }

    private static void form(String text, Map<String, String> p) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
