// Stand-in for the operator's server (accounts, stations, pumps, favourites, news, receipts; it reserves,
// authorizes and runs the pumps), which can't be had here. Also stands in for the PACE POI API, the SaferPay
// payment page and the text-detection service behind RekognitionImageSubmitter (it hands the photo to Debian's
// tesseract-ocr). Plain HTTP on 127.0.0.1, state in memory, seeded from stubs/backend/seed.json
// (system property backend.seed to point elsewhere). Every answer is computed from the request, the seed and the
// state that earlier requests left.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Answers of the session-protected routes under /api/controllers/, by "METHOD route" in lower case. */
    private static final Map<String, BiConsumer<Exchange, Session>> ROUTES = new HashMap<>();

    private static String baseUrl;
    private static boolean paymentPaid;
    private static Integer nextStatus;
    private static String nextBody;
    private static JsonObject seed;
    private static final Map<String, JsonObject> users = new LinkedHashMap<>();        // e-mail -> user
    private static final Map<String, Session> sessions = new HashMap<>();              // access token -> session
    private static final List<JsonObject> stations = new ArrayList<>();
    private static final List<Tx> transactions = new ArrayList<>();
    private static final List<JsonObject> receipts = new ArrayList<>();
    private static final Map<String, String> subscriptions = new LinkedHashMap<>();    // device id -> push token
    private static int nextId;

    private Backend() {
    }

    private static final class Session {
        JsonObject user;
        boolean psp;    // pays on the payment page (SaferPay) instead of with a fuel card
    }

    /** A transaction: a reserved pump (outdoor) or till (indoor) on its way to the receipt. */
    private static final class Tx {
        String guid = UUID.randomUUID().toString();
        String matchCode;
        String token;
        JsonObject user;
        JsonObject station;
        JsonObject pump;
        boolean indoor;
        boolean psp;
        boolean paid;
        boolean aborted;
        boolean finished;
        boolean requestMileage;
        int mileage = -1;
        String productId = "";
        String preAuthAmount;
        int polls;
        String status;
        String start = LocalDateTime.now().format(DATE);
    }

    // ---------------------------------------------------------------- test hooks

    /** Starts the server once per class loader; points api.base.url and pace.base.url at it. Returns its URL. */
    public static synchronized String start() {
        if (baseUrl != null) {
            return baseUrl;
        }
        try {
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            baseUrl = "http://127.0.0.1:" + server.getLocalPort();
            reset();
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        Thread worker = new Thread(() -> serve(socket), "backend-connection");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "backend-acceptor");
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (IOException e) {
            throw new IllegalStateException("The backend stand-in could not start", e);
        }
        System.setProperty("api.base.url", baseUrl);
        System.setProperty("pace.base.url", baseUrl);
        return baseUrl;
    }

    /** Forgets all sessions and changes and reloads the seed data. */
    public static synchronized void reset() {
        try {
            String text = Files.readString(Path.of(System.getProperty("backend.seed", "stubs/backend/seed.json")));
            seed = JsonParser.parseString(text.replace("{BASE}", baseUrl)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("The backend seed could not be read", e);
        }
        paymentPaid = false;
        nextStatus = null;
        nextId = 1;
        users.clear();
        sessions.clear();
        stations.clear();
        transactions.clear();
        receipts.clear();
        subscriptions.clear();
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.put(str(user.getAsJsonObject(), "email").toLowerCase(Locale.ROOT), user.getAsJsonObject());
        }
        for (JsonElement station : seed.getAsJsonArray("stations")) {
            for (JsonElement pump : station.getAsJsonObject().getAsJsonArray("Pumps")) {
                for (JsonElement nozzle : pump.getAsJsonObject().getAsJsonArray("Nozzles")) {
                    JsonObject n = nozzle.getAsJsonObject();
                    n.addProperty("PriceText", String.format(Locale.US, "%.3f %s/%s", n.get("Price").getAsDouble(),
                            str(n, "Currency"), str(n, "Unit")));
                }
            }
            stations.add(station.getAsJsonObject());
        }
        for (JsonElement element : seed.getAsJsonArray("transactions")) {
            JsonObject t = element.getAsJsonObject();
            Tx tx = newTx(users.get(str(t, "user")), stationBy("StationId", str(t, "station")), false, str(t, "status"));
            tx.pump = pumpOf(tx.station, t.get("pump").getAsInt());
        }
        for (JsonElement element : seed.getAsJsonArray("receipts")) {
            JsonObject r = element.getAsJsonObject();
            Tx tx = newTx(users.get(str(r, "user")), stationBy("StationId", str(r, "station")), false, "RECEIPT_RECEIVED");
            tx.pump = pumpOf(tx.station, r.get("pump").getAsInt());
            tx.productId = str(r, "product");
            tx.start = str(r, "start");
            tx.finished = true;
            addReceipt(tx, r.get("quantity").getAsDouble(), str(r, "end"));
        }
    }

    /** Makes the SaferPay page answer paid (true) or unpaid (false, the default after start and reset). */
    public static synchronized void setPaymentPaid(boolean paid) {
        paymentPaid = paid;
    }

    /** The subscribed devices: device id (DeviceIMEI) -> push token. */
    public static synchronized Map<String, String> subscribedDevices() {
        return new LinkedHashMap<>(subscriptions);
    }

    /** The next request, whatever it is, gets this raw answer instead (e.g. an empty or unreadable body). */
    public static synchronized void answerNext(int status, String body) {
        nextStatus = status;
        nextBody = body;
    }

    /** Opens a session for a seed (or registered) user, as account/login does; returns its access token. */
    public static synchronized String login(String email) {
        return newSession(users.get(email.toLowerCase(Locale.ROOT)));
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Exchange {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
        Map<String, String> form = new HashMap<>();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] answer = new byte[0];

        String param(String name) {
            String value = form.containsKey(name) ? form.get(name) : query.get(name);
            return value == null ? "" : value;
        }

        void json(JsonElement json) {
            answer = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        }
    }

    /** One request per connection. The request line is split at its first and last space, because the app sends
     *  its OData queries with raw spaces and quotes. */
    private static void serve(Socket socket) {
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream());
             OutputStream out = s.getOutputStream()) {
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.lastIndexOf(' ') <= requestLine.indexOf(' ')) {
                return;
            }
            Exchange ex = new Exchange();
            ex.method = requestLine.substring(0, requestLine.indexOf(' '));
            String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
            int q = target.indexOf('?');
            ex.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) {
                parsePairs(target.substring(q + 1), ex.query, false);
            }
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    ex.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            // Only a Content-Length body is read. A body sent with Transfer-Encoding: chunked,
            // which an HTTP/1.1 server must accept, arrives here as an empty body.
            ex.body = in.readNBytes(Integer.parseInt(ex.headers.getOrDefault("content-length", "0")));
            if (ex.headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
                parsePairs(new String(ex.body, StandardCharsets.ISO_8859_1), ex.form, true);
            }
            try {
                handle(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                ex.status = 500;
                ex.json(obj("Message", "An error has occurred."));
            }
            String head = "HTTP/1.1 " + ex.status + " " + (ex.status < 300 ? "OK" : "Error") + "\r\nContent-Type: "
                    + ex.type + "\r\nContent-Length: " + ex.answer.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(ex.answer);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // The client went away.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** name=value pairs joined by '&' (text read as ISO-8859-1, one char per byte); %XX is decoded, '+' only in
     *  form bodies (a query keeps it); the bytes are read as UTF-8. */
    private static void parsePairs(String text, Map<String, String> into, boolean form) {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq), form), decode(eq < 0 ? "" : pair.substring(eq + 1), form));
        }
    }

    private static String decode(String text, boolean plusIsSpace) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length() && text.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c == '+' && plusIsSpace ? ' ' : c);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- JSON helpers

    /** A JSON object from name, value pairs (String, Number, Boolean, JsonElement or null). */
    private static JsonObject obj(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            json.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return json;
    }

    private static String str(JsonObject json, String name) {
        return json.get(name).getAsString();
    }

    private static JsonObject status(String status, int code) {
        return obj("Status", status, "Code", code);
    }

    // ---------------------------------------------------------------- routes

    private static synchronized void handle(Exchange ex) {
        if (nextStatus != null) {
            ex.status = nextStatus;
            ex.answer = nextBody.getBytes(StandardCharsets.UTF_8);
            nextStatus = null;
            return;
        }
        String path = ex.path.toLowerCase(Locale.ROOT);
        String route = ex.method + " " + path.substring(path.startsWith("/api/controllers/") ? "/api/controllers/".length() : 0);
        if (route.equals("POST account/login")) {
            login(ex);
        } else if (route.equals("POST account/loginguest")) {
            loginGuest(ex);
        } else if (route.equals("POST user/registercustomerwithpasswordbyemail")) {
            register(ex);
        } else if (ROUTES.containsKey(route) || path.startsWith("/odata/")) {
            Session session = session(ex);
            if (session == null) {
                ex.status = 401;
                ex.json(obj("Message", "Authorization has been denied for this request."));
            } else if (path.equals("/odata/receipts")) {
                odata(ex, receipts, str(session.user, "userGuid"));
            } else if (path.equals("/odata/news")) {
                List<JsonObject> news = new ArrayList<>();
                seed.getAsJsonArray("news").forEach(item -> news.add(item.getAsJsonObject()));
                odata(ex, news, null);
            } else if (ROUTES.containsKey(route)) {
                ROUTES.get(route).accept(ex, session);
            } else {
                notFound(ex);
            }
        } else if (path.startsWith("/poi/beta/gas-stations/")) {
            paceStation(ex, ex.path.substring("/poi/beta/gas-stations/".length()));
        } else if (path.startsWith("/saferpay/")) {
            saferPay(ex, path.substring("/saferpay/".length()));
        } else if (route.equals("POST /ocr/detecttext")) {
            detectText(ex);
        } else if (path.startsWith("/media/") && path.endsWith(".mp4")) {
            // Every instruction video is the same placeholder clip (one second of one colour).
            ex.type = "video/mp4";
            try {
                ex.answer = Files.readAllBytes(Path.of("stubs/backend/instructions.mp4"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else if (path.startsWith("/media/") && path.endsWith(".png")) {
            ex.type = "image/png";
            ex.answer = Base64.getDecoder().decode(PNG);
        } else {
            notFound(ex);
        }
    }

    static {
        ROUTES.put("POST account/deletesession", (ex, session) -> {
            sessions.values().remove(session);
            ex.json(obj("Success", "true", "Message", "SESSION_DELETED"));
        });
        ROUTES.put("GET account/getaccountdetails", (ex, session) -> ex.json(obj("FirstName", str(session.user, "firstName"),
                "LastName", str(session.user, "lastName"), "Email", str(session.user, "email"),
                "UserGuid", str(session.user, "userGuid"), "PaymentType", str(session.user, "paymentType"))));
        ROUTES.put("GET station/getstations", (ex, session) -> ex.json(stationList(session, stations)));
        ROUTES.put("GET station/getnearstations", Backend::nearStations);
        ROUTES.put("POST station/matchstation", (ex, session) -> matchStation(ex));
        ROUTES.put("GET station/getproductsforstations", (ex, session) -> products(ex));
        ROUTES.put("POST station/changestatusfavoritestation", Backend::toggleFavorite);
        ROUTES.put("POST filling/reservepump", Backend::reservePump);
        ROUTES.put("POST filling/reserveindoor", Backend::reserveIndoor);
        ROUTES.put("POST filling/authorizefilling", Backend::authorizeFilling);
        ROUTES.put("POST filling/authorizemileage", Backend::authorizeMileage);
        ROUTES.put("GET filling/getfillingstatus", Backend::fillingStatus);
        ROUTES.put("GET filling/getindoorstatus", Backend::indoorStatus);
        ROUTES.put("POST filling/aborttransaction", Backend::abort);
        ROUTES.put("POST device/subscribedevice", (ex, session) -> {
            boolean complete = !ex.param("DeviceToken").isEmpty() && !ex.param("DeviceIMEI").isEmpty();
            if (complete) {
                subscriptions.put(ex.param("DeviceIMEI"), ex.param("DeviceToken"));
            }
            ex.json(obj("Success", String.valueOf(complete), "Message", complete ? "DEVICE_SUBSCRIBED" : "DEVICE_TOKEN_MISSING"));
        });
        ROUTES.put("POST device/unsubscribedevice", (ex, session) -> {
            subscriptions.remove(ex.param("DeviceIMEI"));
            ex.json(obj("Success", "true", "Message", "DEVICE_UNSUBSCRIBED"));
        });
    }

    private static void notFound(Exchange ex) {
        ex.status = 404;
        ex.json(obj("Message", "No HTTP resource was found that matches the request URI."));
    }

    // ---------------------------------------------------------------- accounts

    private static Session session(Exchange ex) {
        Matcher m = Pattern.compile("ASP_COOKIE=([^;\\s]*)").matcher(ex.headers.getOrDefault("cookie", ""));
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    private static String newSession(JsonObject user) {
        Session session = new Session();
        session.user = user;
        session.psp = str(user, "paymentType").equals("OTHER_PAYMENT");
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, session);
        return token;
    }

    /** The login requests carry the app's client credentials (the same settings RequestManager.basicAuth reads). */
    private static boolean clientAuthorized(Exchange ex) {
        String credentials = System.getProperty("api.client.id", "mobile-app") + ":"
                + System.getProperty("api.client.secret", "dev-secret");
        if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .equals(ex.headers.get("authorization"))) {
            ex.status = 401;
            ex.json(obj("Message", "Unknown client."));
            return false;
        }
        return true;
    }

    private static JsonObject newUser(String email, String password, String firstName, String lastName, String userGuid,
                                      String paymentType, boolean ignorePin) {
        JsonObject user = obj("email", email, "password", password, "firstName", firstName, "lastName", lastName,
                "userGuid", userGuid, "pin", "1234", "paymentType", paymentType, "ignorePin", ignorePin,
                "requestMileage", false, "lastMileage", 0, "favorites", new JsonArray());
        users.put(email.toLowerCase(Locale.ROOT), user);
        return user;
    }

    private static void login(Exchange ex) {
        if (clientAuthorized(ex)) {
            JsonObject user = users.get(ex.param("Username").trim().toLowerCase(Locale.ROOT));
            boolean valid = user != null && !user.get("password").isJsonNull()
                    && str(user, "password").equals(ex.param("Password"));
            ex.json(valid ? loginAnswer(user) : obj("status", "", "login", "The e-mail address or the password is wrong."));
        }
    }

    /** A guest is a user made from the device id (no password); guests always pay on the payment page. */
    private static void loginGuest(Exchange ex) {
        String key = "guest:" + ex.param("DeviceIMEI");
        if (!clientAuthorized(ex)) {
            return;
        }
        if (ex.param("DeviceIMEI").isEmpty()) {
            ex.json(obj("status", "failed", "login", "The device is not known."));
        } else {
            ex.json(loginAnswer(users.containsKey(key) ? users.get(key) : newUser(key, null, "Guest", "",
                    UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString(), "OTHER_PAYMENT", true)));
        }
    }

    private static JsonObject loginAnswer(JsonObject user) {
        String token = newSession(user);
        JsonObject json = obj("status", "success", "access_token", token, "userGuid", str(user, "userGuid"),
                "mandatorGuid", str(seed, "mandatorGuid"), "firstName", str(user, "firstName"),
                "lastName", str(user, "lastName"), "paymentType", str(user, "paymentType"),
                "isCarEWalletUser", isCarEWalletUser(user));
        // The operator's settings: news of this operator, and whether it has a charging station.
        boolean hasNews = false;
        for (JsonElement item : seed.getAsJsonArray("news")) {
            hasNews |= str(item.getAsJsonObject(), "MandatorGuid").equals(str(seed, "mandatorGuid"))
                    && str(item.getAsJsonObject(), "MessageType").equals("News");
        }
        json.addProperty("hasNews", hasNews);
        json.addProperty("chargingStationsAvailable", stationBy("Type", "ChargingStation") != null);
        Tx tx = txInFlow(user);
        if (tx != null) {
            json.addProperty("transactionStatus", tx.status);
            json.addProperty("transactionGuid", tx.guid);
            json.addProperty("transactionMatchCode", tx.matchCode);
            json.add("station", publicStation(sessions.get(token), tx.station));
            json.add("pump", tx.pump);
            // A receipt the user has not seen yet is shown once, after this login.
            tx.finished = tx.status.equals("RECEIPT_RECEIVED");
        }
        return json;
    }

    private static void register(Exchange ex) {
        String email = ex.param("Email").trim();
        String failure = null;
        if (email.isEmpty() || ex.param("FirstName").isEmpty() || ex.param("LastName").isEmpty()
                || ex.param("Password").isEmpty()) {
            failure = "Please fill in all fields.";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            failure = "Please enter a valid e-mail address.";
        } else if (!ex.param("Password").equals(ex.param("ConfirmPassword"))) {
            failure = "The passwords do not match.";
        } else if (users.containsKey(email.toLowerCase(Locale.ROOT))) {
            failure = "This e-mail address is already registered.";
        } else {
            newUser(email, ex.param("Password"), ex.param("FirstName"), ex.param("LastName"), UUID.randomUUID().toString(),
                    ex.param("IsPSP").equals("true") ? "OTHER_PAYMENT" : "FUEL_CARD_PAYMENT", false);
        }
        ex.json(obj("Success", failure == null,
                "Message", failure == null ? "Your account has been created. You can log in now." : failure));
    }

    // ---------------------------------------------------------------- stations

    private static JsonObject stationBy(String field, String value) {
        for (JsonObject station : stations) {
            if (str(station, field).equalsIgnoreCase(value)) {
                return station;
            }
        }
        return null;
    }

    /** By Guid or Id: the app sends either as StationGuid. */
    private static JsonObject stationByGuid(String value) {
        JsonObject station = stationBy("Guid", value);
        return station != null ? station : stationBy("Id", value);
    }

    private static JsonObject pumpOf(JsonObject station, int number) {
        for (JsonElement pump : station.getAsJsonArray("Pumps")) {
            if (pump.getAsJsonObject().get("Number").getAsInt() == number) {
                return pump.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject publicStation(Session session, JsonObject station) {
        JsonObject copy = station.deepCopy();
        copy.addProperty("IsFavorite", session.user.getAsJsonArray("favorites").contains(station.get("Id")));
        return copy;
    }

    private static JsonArray stationList(Session session, List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(station -> array.add(publicStation(session, station)));
        return array;
    }

    /** Stations within the seed's radius, nearest first; none gives the one station with the id "null". */
    private static void nearStations(Exchange ex, Session session) {
        double lat = Double.parseDouble(ex.param("latitude"));
        double lon = Double.parseDouble(ex.param("longitude"));
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject station : stations) {
            if (distanceKm(lat, lon, station) <= seed.get("nearRadiusKm").getAsDouble()) {
                near.add(station);
            }
        }
        near.sort(Comparator.comparingDouble(station -> distanceKm(lat, lon, station)));
        JsonArray none = new JsonArray();
        none.add(obj("StationId", "null"));
        ex.json(near.isEmpty() ? none : stationList(session, near));
    }

    private static double distanceKm(double lat, double lon, JsonObject station) {
        double lat2 = station.get("Latitude").getAsDouble();
        double dLat = Math.toRadians(lat2 - lat);
        double dLon = Math.toRadians(station.get("Longitude").getAsDouble() - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A station with a PPOI id matches: its match code and PPOI code; otherwise both are null. */
    private static void matchStation(Exchange ex) {
        JsonObject station = stationByGuid(ex.param("StationGuid"));
        boolean matches = station != null && !str(station, "PpoiId").equals("null");
        ex.json(obj("MatchCode", matches ? "M-" + str(station, "Id") + "-" + (nextId++) : null,
                "PpoiCode", matches ? str(station, "PpoiId") : null));
    }

    /** Each product (nozzle type) of all stations once. */
    private static void products(Exchange ex) {
        Map<String, JsonObject> products = new LinkedHashMap<>();
        for (JsonObject station : stations) {
            for (JsonElement pump : station.getAsJsonArray("Pumps")) {
                for (JsonElement element : pump.getAsJsonObject().getAsJsonArray("Nozzles")) {
                    JsonObject nozzle = element.getAsJsonObject();
                    products.putIfAbsent(str(nozzle, "Type"), obj("AdditionalProductText", str(nozzle, "Name"),
                            "ProductCode", str(nozzle, "Type"), "UnitMeasure", str(nozzle, "Unit"),
                            "UnitPrice", nozzle.get("Price")));
                }
            }
        }
        JsonArray array = new JsonArray();
        products.values().forEach(array::add);
        ex.json(array);
    }

    private static void toggleFavorite(Exchange ex, Session session) {
        JsonObject station = stationByGuid(ex.param("StationGuid"));
        if (station == null) {
            ex.json(obj("Success", "false", "Message", "STATION_NOT_FOUND"));
            return;
        }
        JsonArray favorites = session.user.getAsJsonArray("favorites");
        boolean added = !favorites.remove(station.get("Id"));
        if (added) {
            favorites.add(station.get("Id"));
        }
        ex.json(obj("Success", "true", "Message", added ? "FAVORITE_STATION_ADDED" : "FAVORITE_STATION_REMOVED"));
    }

    /** The PACE POI answer for the station whose PpoiId is the id (JSON:API: data + included fuel prices, pumps). */
    private static void paceStation(Exchange ex, String id) {
        JsonObject station = id.equals("null") ? null : stationBy("PpoiId", id);
        if (station == null) {
            ex.status = 404;
            ex.json(obj("errors", "Not Found"));
            return;
        }
        Matcher address = Pattern.compile("(.*) (\\S+), (\\S+) (.*)").matcher(str(station, "Address"));
        address.matches();
        JsonArray included = new JsonArray();
        Map<String, JsonObject> fuels = new LinkedHashMap<>();
        for (JsonElement element : station.getAsJsonArray("Pumps")) {
            JsonObject pump = element.getAsJsonObject();
            for (JsonElement n : pump.getAsJsonArray("Nozzles")) {
                JsonObject nozzle = n.getAsJsonObject();
                fuels.putIfAbsent(str(nozzle, "Type"), obj("type", "fuelPrice", "id", str(nozzle, "Type"), "attributes",
                        obj("fuelType", str(nozzle, "Type").toLowerCase(Locale.ROOT), "productName", str(nozzle, "Name"),
                                "price", nozzle.get("Price"), "currency", str(nozzle, "Currency"),
                                "unit", str(nozzle, "Unit").toUpperCase(Locale.ROOT))));
            }
            included.add(obj("type", "pump", "id", str(pump, "WorkstationId"), "attributes",
                    obj("identifier", pump.get("Number"))));
        }
        fuels.values().forEach(included::add);
        ex.type = "application/vnd.api+json";
        ex.json(obj("data", obj("type", "gasStation", "id", id, "attributes", obj("stationName", str(station, "Name"),
                "address", obj("street", address.group(1), "houseNo", address.group(2), "postalCode", address.group(3),
                        "city", address.group(4), "countryCode", "DE"),
                "latitude", station.get("Latitude"), "longitude", station.get("Longitude"))), "included", included));
    }

    // ---------------------------------------------------------------- transactions

    private static Tx newTx(JsonObject user, JsonObject station, boolean indoor, String status) {
        Tx tx = new Tx();
        tx.user = user;
        tx.station = station;
        tx.indoor = indoor;
        tx.status = status;
        tx.matchCode = indoor ? String.format("%08d", 10000000 + nextId++) : null;
        transactions.add(tx);
        return tx;
    }

    private static Tx txInFlow(JsonObject user) {
        for (Tx tx : transactions) {
            if (tx.user == user && !tx.finished && !tx.aborted) {
                return tx;
            }
        }
        return null;
    }

    /** A new reservation ends the user's earlier one. */
    private static Tx reserve(Session session, JsonObject station, boolean indoor, String status) {
        Tx earlier = txInFlow(session.user);
        if (earlier != null) {
            earlier.aborted = true;
        }
        Tx tx = newTx(session.user, station, indoor, status);
        tx.psp = session.psp;
        tx.requestMileage = !session.psp && session.user.get("requestMileage").getAsBoolean();
        return tx;
    }

    /** A car e-wallet user (seed field "carEWallet") pays from the car's wallet: the app sends no PIN. */
    private static boolean isCarEWalletUser(JsonObject user) {
        return user.has("carEWallet") && user.get("carEWallet").getAsBoolean();
    }

    private static boolean ignoresPin(Tx tx) {
        return tx.psp || tx.user.get("ignorePin").getAsBoolean() || isCarEWalletUser(tx.user);
    }

    /** Fails with Code 1011 for an unknown pump and 1010 for a busy one (seed "Busy", or another user's transaction). */
    private static void reservePump(Exchange ex, Session session) {
        JsonObject station = stationBy("CardAcceptorId", ex.param("cardAcceptorID"));
        JsonObject pump = station == null ? null : pumpOf(station, Integer.parseInt(ex.param("pumpNumber")));
        if (pump == null || !str(pump, "WorkstationId").equals(ex.param("workstationID"))) {
            ex.json(status("failed", 1011));
            return;
        }
        boolean busy = pump.has("Busy") && pump.get("Busy").getAsBoolean();
        for (Tx tx : transactions) {
            busy |= tx.pump == pump && !tx.finished && !tx.aborted && tx.user != session.user;
        }
        if (busy) {
            ex.json(status("failed", 1010));
            return;
        }
        Tx tx = reserve(session, station, false, "PUMP_RESERVED");
        tx.pump = pump;
        tx.preAuthAmount = ex.param("PreAuthAmount");
        JsonObject json = status("success", 0);
        json.addProperty("IgnorePin", ignoresPin(tx));
        json.addProperty("RequestMileage", tx.requestMileage);
        json.addProperty("TransactionGuid", tx.guid);
        if (tx.psp) {
            tx.token = UUID.randomUUID().toString();
            json.addProperty("Token", tx.token);
            json.addProperty("RedirectUrl", baseUrl + "/saferpay/pay?token=" + tx.token);
        }
        ex.json(json);
    }

    /** Only a station whose Environment is not "Outdoor" takes indoor reservations (else Code 1011). */
    private static void reserveIndoor(Exchange ex, Session session) {
        JsonObject station = stationByGuid(ex.param("StationGuid"));
        if (station == null || str(station, "Environment").equals("Outdoor")) {
            ex.json(obj("Status", "failed", "Code", 1011, "TransactionMatchCode", ""));
            return;
        }
        Tx tx = reserve(session, station, true, "INDOOR_RESERVED");
        ex.json(obj("Status", "success", "Code", 0, "IgnorePin", ignoresPin(tx), "TransactionMatchCode", tx.matchCode,
                "RequestMileage", tx.requestMileage));
    }

    /** Authorizes the transaction waiting for it (else 1020): a paid payment page (else 117), no PIN (ignore PIN) or
     *  the user's PIN (else 1017). */
    private static void authorizeFilling(Exchange ex, Session session) {
        Tx tx = txInFlow(session.user);
        if (tx == null || !(tx.status.equals("PUMP_RESERVED") || tx.status.equals("WAITING_FOR_MOBILEAUTH_RESPONSE"))) {
            ex.json(status("failed", 1020));
        } else if (tx.psp ? !tx.paid : !ignoresPin(tx) && !ex.param("Pin").equals(str(tx.user, "pin"))) {
            ex.json(status("failed", tx.psp ? 117 : 1017));
        } else {
            tx.mileage = Math.max(tx.mileage, Integer.parseInt(ex.param("Mileage")));
            tx.productId = ex.param("ProductId");
            tx.status = tx.indoor ? "WAITING_FOR_RECEIPT" : "STARTED";
            ex.json(obj("Status", "success", "Code", 0, "TransactionGuid", tx.guid));
        }
    }

    /** The mileage may not be below the card's last one (Code 1030). */
    private static void authorizeMileage(Exchange ex, Session session) {
        Tx tx = txInFlow(session.user);
        int mileage = Integer.parseInt(ex.param("Mileage"));
        if (tx == null) {
            ex.json(status("failed", 1020));
        } else if (mileage <= 0 || mileage < tx.user.get("lastMileage").getAsInt()) {
            ex.json(status("failed", 1030));
        } else {
            tx.mileage = mileage;
            tx.user.addProperty("lastMileage", mileage);
            ex.json(status("success", 0));
        }
    }

    /** Each poll answers the current status and then moves the filling on: STARTED -> TRIGGER_PULLED -> COMPLETED ->
     *  RECEIPT_RECEIVED (the receipt is made then; once answered, the transaction is finished). A pump that never
     *  answers (seed "TimeoutAfterPolls": n) keeps its status for n polls, then times out with Code 1023 and the
     *  transaction ends. */
    private static void fillingStatus(Exchange ex, Session session) {
        Tx tx = null;
        for (Tx t : transactions) {
            if (t.guid.equals(ex.param("TransactionGuid")) && t.user == session.user && !t.indoor) {
                tx = t;
            }
        }
        if (tx == null || tx.aborted && !tx.status.equals("COMPLETED") && !tx.status.equals("RECEIPT_RECEIVED")) {
            ex.json(status("ABORTED", 1020));
            return;
        }
        if (tx.pump.has("TimeoutAfterPolls")) {
            boolean timedOut = ++tx.polls > tx.pump.get("TimeoutAfterPolls").getAsInt();
            tx.aborted = timedOut;
            ex.json(status(tx.status, timedOut ? 1023 : 0));
            return;
        }
        ex.json(status(tx.status, 0));
        advance(tx, "STARTED", "TRIGGER_PULLED", "COMPLETED", "RECEIPT_RECEIVED");
    }

    /** Like the filling status: INDOOR_RESERVED -> WAITING_FOR_MOBILEAUTH_RESPONSE (the till scanned the code; it
     *  stays there until the PIN authorizes it) and WAITING_FOR_RECEIPT -> RECEIPT_RECEIVED. */
    private static void indoorStatus(Exchange ex, Session session) {
        Tx tx = null;
        for (Tx t : transactions) {
            if (t.indoor && t.matchCode.equals(ex.param("TransactionMatchCode")) && t.user == session.user) {
                tx = t;
            }
        }
        boolean known = tx != null && !tx.aborted;
        JsonObject json = known ? status(tx.status, 0) : status("ABORTED", 1020);
        json.addProperty("RequestMileage", known && tx.requestMileage);
        ex.json(json);
        if (known) {
            advance(tx, "INDOOR_RESERVED", "WAITING_FOR_MOBILEAUTH_RESPONSE");
            advance(tx, "WAITING_FOR_RECEIPT", "RECEIPT_RECEIVED");
        }
    }

    private static void advance(Tx tx, String... steps) {
        if (tx.status.equals("RECEIPT_RECEIVED")) {
            tx.finished = true;
            return;
        }
        for (int i = 0; i < steps.length - 1; i++) {
            if (tx.status.equals(steps[i])) {
                tx.status = steps[i + 1];
                if (tx.status.equals("RECEIPT_RECEIVED")) {
                    addReceipt(tx, tx.aborted ? 0 : tx.indoor ? tx.station.get("TillPurchase").getAsDouble()
                            : tx.pump.get("Quantity").getAsDouble(), LocalDateTime.now().format(DATE));
                }
                return;
            }
        }
    }

    /** Aborts the user's transaction in flow (else 1020): before the filling starts it just ends; a started one ends
     *  with a receipt of nothing; once the nozzle is lifted it can't be aborted (1022). */
    private static void abort(Exchange ex, Session session) {
        Tx tx = txInFlow(session.user);
        if (tx == null) {
            ex.json(status("failed", 1020));
        } else if (List.of("STARTED", "PUMP_RESERVED", "INDOOR_RESERVED", "WAITING_FOR_MOBILEAUTH_RESPONSE")
                .contains(tx.status)) {
            tx.aborted = true;
            tx.status = tx.status.equals("STARTED") ? "COMPLETED" : tx.status;
            ex.json(status("success", 0));
        } else {
            ex.json(status("failed", 1022));
        }
    }

    /** The quantity filled at the pump, or for a till purchase its amount. */
    private static void addReceipt(Tx tx, double quantity, String end) {
        JsonObject nozzle = null;
        for (JsonElement n : tx.pump == null ? new JsonArray() : tx.pump.getAsJsonArray("Nozzles")) {
            if (nozzle == null || str(n.getAsJsonObject(), "Type").equals(tx.productId)) {
                nozzle = n.getAsJsonObject();
            }
        }
        StringBuilder text = new StringBuilder(str(tx.station, "Name") + "\n" + str(tx.station, "Address") + "\n\n");
        if (nozzle != null) {
            text.append(String.format(Locale.US, "Pump %d  %s%n%.2f %s x %s%nTotal: %.2f %s%n",
                    tx.pump.get("Number").getAsInt(), str(nozzle, "Name"), quantity, str(nozzle, "Unit"),
                    str(nozzle, "PriceText"), quantity * nozzle.get("Price").getAsDouble(), str(nozzle, "Currency")));
        } else {
            text.append(String.format(Locale.US, "Purchase at the till%nTotal: %.2f %s%n", quantity,
                    str(tx.station, "PreAuthCurrency")));
        }
        text.append(tx.mileage > 0 ? "Mileage: " + tx.mileage + " km\n" : "")
                .append(tx.aborted ? "TRANSACTION CANCELLED\n" : "")
                .append("Transaction: ").append(tx.guid).append('\n').append(end.replace('T', ' '));
        receipts.add(obj("Id", nextId++, "TransactionGuid", tx.guid, "TransactionFlag", tx.aborted ? "ABORTED" : "COMPLETED",
                "StartDateTime", tx.start, "EndDateTime", end, "Receipt", text.toString(),
                "UserId", str(tx.user, "userGuid")));
    }

    // ---------------------------------------------------------------- OData feeds

    /** $filter (Field eq 'value' terms joined by "and"), $orderby/$orderBy ("Field [asc|desc]"), $skip, $top; the
     *  answer is {"value": [...]}. Receipts are further limited to the session's user. */
    private static void odata(Exchange ex, List<JsonObject> items, String userGuid) {
        Map<String, String> options = new HashMap<>();
        ex.query.forEach((name, value) -> options.put(name.toLowerCase(Locale.ROOT), value));
        Map<String, String> filter = new HashMap<>();
        // Only Field eq 'value' terms are taken from $filter. Any other OData operator or function
        // in it (ne, gt, or, contains and so on) is dropped silently rather than applied, so such
        // a filter lets through more items than an OData service would.
        Matcher terms = Pattern.compile("(\\w+) eq '([^']*)'").matcher(options.getOrDefault("$filter", ""));
        while (terms.find()) {
            filter.put(terms.group(1), terms.group(2));
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject item : items) {
            boolean matches = userGuid == null || userGuid.equals(str(item, "UserId"));
            for (Map.Entry<String, String> term : filter.entrySet()) {
                matches &= item.has(term.getKey()) && str(item, term.getKey()).equals(term.getValue());
            }
            if (matches) {
                result.add(item);
            }
        }
        String[] order = options.getOrDefault("$orderby", "").trim().split("\\s+");
        if (!order[0].isEmpty()) {
            // Ordering always compares the properties' text, unlike OData, which orders by the
            // property's type. Numbers therefore sort as strings: 10 comes before 9 in ascending
            // order.
            Comparator<JsonObject> comparator = Comparator.comparing(item -> item.has(order[0]) ? str(item, order[0]) : "");
            result.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? comparator.reversed() : comparator);
        }
        JsonArray value = new JsonArray();
        result.stream().skip(Integer.parseInt(options.getOrDefault("$skip", "0")))
                .limit(Integer.parseInt(options.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE))))
                .forEach(value::add);
        ex.json(obj("value", value));
    }

    // ---------------------------------------------------------------- payment page, text detection

    /** pay?token=: a plain page that sends the browser on (meta refresh, and the link #next) to success?token= (the
     *  transaction is then paid) or, unless a test called setPaymentPaid(true), to cancel?token=. */
    private static void saferPay(Exchange ex, String page) {
        ex.type = "text/html; charset=utf-8";
        String token = ex.param("token");
        Tx tx = null;
        for (Tx t : transactions) {
            if (token.equals(t.token)) {
                tx = t;
            }
        }
        String head = "";
        String html;
        if (page.equals("pay") && tx != null) {
            tx.paid = paymentPaid;
            String next = baseUrl + "/saferpay/" + (paymentPaid ? "success" : "cancel") + "?token=" + token;
            head = "<meta http-equiv=\"refresh\" content=\"0; url=" + next + "\">";
            html = "<p>Payment of " + tx.preAuthAmount + " " + str(tx.station, "PreAuthCurrency")
                    + "</p><a id=\"next\" href=\"" + next + "\">Continue</a>";
        } else if (page.equals("success") || page.equals("cancel")) {
            html = page.equals("success") ? "<p>Payment successful.</p>" : "<p>Payment cancelled.</p>";
        } else {
            ex.status = 404;
            html = "<p>Unknown payment.</p>";
        }
        ex.answer = ("<!DOCTYPE html><html><head><title>SaferPay</title>" + head + "</head><body>" + html + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The posted image goes to tesseract (one line, digits only); the answer is {"DetectedText": digits}. */
    private static void detectText(Exchange ex) {
        String digits = "";
        try {
            File image = File.createTempFile("odometer", ".jpg");
            try {
                Files.write(image.toPath(), ex.body);
                Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout", "--psm", "7",
                        "-c", "tessedit_char_whitelist=0123456789").redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (process.waitFor(30, TimeUnit.SECONDS)) {
                    digits = out.replaceAll("[^0-9]", "");
                }
            } finally {
                image.delete();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        ex.json(obj("DetectedText", digits));
    }

    /** A 16x16 one-colour PNG for the station logos. */
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOQ63hKEmIY1TCqYfhqAAA3dIsQT0KgagAAAABJRU5ErkJggg==";
}
