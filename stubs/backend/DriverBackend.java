/*
 * Stand-in for the driver app's server (see README): a small working replacement, run in the same
 * JVM as the app. It keeps drivers, delivery requests and taxi trips in memory, loaded from
 * seed.json beside this file, and answers the endpoints of shared/api.md from that state. Its start
 * routes the app's https URLs (its three hosts) to itself on 127.0.0.1, so the app's URL strings stay.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DriverBackend {

    private static final List<String> HOSTS = List.of("driverapp.example", "driver-api.example", "delivery-backend.example");
    private static DriverBackend instance;

    /** Paths served, in order: what the app asked for. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private final List<JSONObject> drivers = new ArrayList<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private final List<JSONObject> trips = new ArrayList<>();
    private int port;

    private DriverBackend() {
    }

    /** Starts the server once (and the https route once per JVM), then reloads the seed. */
    public static synchronized DriverBackend start() throws Exception {
        if (instance == null) {
            DriverBackend backend = new DriverBackend();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", backend::handle);
            server.start();
            backend.port = server.getAddress().getPort();
            if (System.getProperty("driver.backend.routed") == null) {
                System.setProperty("driver.backend.routed", "true");
                URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        if (!HOSTS.contains(url.getHost())) throw new UnknownHostException(url.getHost());
                        return new URL("http://127.0.0.1:" + System.getProperty("driver.backend.port")
                                + url.getFile()).openConnection();
                    }
                });
            }
            instance = backend;
        }
        // Robolectric may load this class once per sandbox: the route goes to the one that starts last
        System.setProperty("driver.backend.port", String.valueOf(instance.port));
        instance.reset();
        return instance;
    }

    /** Drops all state and loads seed.json again. */
    public synchronized void reset() throws Exception {
        JSONObject seed = new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
        load(drivers, seed.getJSONArray("drivers"));
        load(requests, seed.getJSONArray("delivery_requests"));
        load(trips, seed.getJSONArray("taxi_trips"));
        calls.clear();
    }

    private static void load(List<JSONObject> list, JSONArray array) throws Exception {
        list.clear();
        for (int i = 0; i < array.length(); i++) {
            list.add(new JSONObject(array.getJSONObject(i).toString()));
        }
    }

    /** Adds a pending delivery request (or, with trip, a taxi trip) while the app runs; returns its id. */
    public synchronized int add(boolean trip, JSONObject item) throws Exception {
        List<JSONObject> list = trip ? trips : requests;
        int id = nextId(list);
        list.add(item.put("id", id).put("status", "pending"));
        return id;
    }

    public synchronized JSONObject driver(int id) {
        return find(drivers, id);
    }

    public synchronized JSONObject request(int id) {
        return find(requests, id);
    }

    private static JSONObject find(List<JSONObject> list, int id) {
        for (JSONObject item : list) {
            if (item.optInt("id") == id) return item;
        }
        return null;
    }

    private static int nextId(List<JSONObject> list) {
        int max = 0;
        for (JSONObject item : list) max = Math.max(max, item.optInt("id"));
        return max + 1;
    }

    // ==================== HTTP ====================
    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject in = body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            for (Map.Entry<String, String> entry : query.entrySet()) in.put(entry.getKey(), entry.getValue());
            calls.add(path);
            synchronized (this) {
                answer = answer(path, in);
            }
        } catch (Exception e) {
            answer = "{\"success\":false,\"message\":" + JSONObject.quote("خطأ في الخادم: " + e) + "}";
        }
        int code = answer == null ? 404 : 200;
        byte[] bytes = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String answer(String path, JSONObject in) throws Exception {
        JSONObject driver = find(drivers, in.optInt("driver_id", -1));
        switch (path) {
            case "/api/driver/register.php":
                return register(in).toString();
            case "/api/driver/login.php":
                return login(in).toString();
            case "/api/driver/upload_documents.php":
                return uploadDocuments(driver, in).toString();
            case "/api/delivery_driver/get_requests.php":
                return pending(requests).toString();
            case "/api/driver/get_requests.php":
                return pending(trips).toString();
            case "/api/delivery_driver/get_driver_balance.php":
                return driver == null ? fail("السائق غير موجود").toString()
                        : new JSONObject().put("success", true).put("balance", driver.optDouble("balance")).toString();
            case "/api/delivery_driver/accept_request.php":
                return accept(driver, find(requests, in.optInt("request_id", -1))).toString();
            case "/api/delivery_driver/get_driver_data.php":
                return driver == null ? fail("السائق غير موجود").toString()
                        : new JSONObject().put("success", true).put("driver", new JSONObject()
                        .put("balance", driver.optDouble("balance"))
                        .put("rating", driver.optDouble("rating", 5.0))
                        .put("total_deliveries", completed(driver).size())).toString();
            case "/api/delivery_driver/get_active_delivery.php":
                return activeDelivery(driver).toString();
            case "/api/delivery_driver/update_delivery_status.php":
                return updateDeliveryStatus(driver, in).toString();
            case "/api/delivery_driver/get_delivery_history.php":
                return history(driver).toString();
            case "/api/delivery_driver/update_location.php":
            case "/api/driver/update_location.php":
                if (driver == null) return fail("السائق غير موجود").toString();
                driver.put("lat", in.optDouble("lat")).put("lng", in.optDouble("lng"));
                if (in.has("type")) driver.put("location_type", in.optString("type"));
                return new JSONObject().put("success", true).toString();
            default:
                return null;
        }
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("success", false).put("message", message);
    }

    private static JSONObject ok(String message) throws Exception {
        return new JSONObject().put("success", true).put("message", message);
    }

    // ==================== Drivers ====================
    private JSONObject register(JSONObject in) throws Exception {
        for (JSONObject d : drivers) {
            if (d.optString("phone").equals(in.optString("phone"))) return fail("رقم الهاتف مسجل مسبقاً");
        }
        drivers.add(new JSONObject()
                .put("id", nextId(drivers))
                .put("name", in.optString("name"))
                .put("phone", in.optString("phone"))
                .put("password", in.optString("password"))
                .put("driver_type", in.optString("driver_type", "taxi"))
                .put("account_status", "new")
                .put("reason", "")
                .put("balance", 0)
                .put("rating", 5.0));
        return ok("تم إنشاء الحساب بنجاح، يمكنك تسجيل الدخول الآن");
    }

    private JSONObject login(JSONObject in) throws Exception {
        for (JSONObject d : drivers) {
            if (d.optString("phone").equals(in.optString("phone"))
                    && d.optString("password").equals(in.optString("password"))) {
                JSONObject driver = new JSONObject();
                for (String key : new String[]{"id", "name", "phone", "driver_type", "account_status", "reason",
                        "balance", "rating", "car_class", "car_model", "car_number"}) {
                    driver.put(key, d.opt(key));
                }
                driver.put("total_trips", completed(d).size());
                return ok("تم تسجيل الدخول بنجاح").put("driver", driver);
            }
        }
        return fail("رقم الهاتف أو كلمة المرور غير صحيحة");
    }

    private JSONObject uploadDocuments(JSONObject driver, JSONObject in) throws Exception {
        if (driver == null) return fail("السائق غير موجود");
        JSONObject documents = new JSONObject();
        for (String key : new String[]{"id_front", "id_back", "license", "car_image", "car_plate"}) {
            if (in.optString(key).isEmpty()) return fail("صورة مفقودة: " + key);
            documents.put(key, in.getString(key));
        }
        driver.put("documents", documents)
                .put("car_model", in.optString("car_name") + " " + in.optString("car_model"))
                .put("car_color", in.optString("car_color"))
                .put("car_number", in.optString("car_plate_number"))
                .put("account_status", "pending");
        return ok("تم رفع المستندات بنجاح، حسابك قيد المراجعة");
    }

    // ==================== Deliveries ====================
    private static JSONArray pending(List<JSONObject> list) {
        JSONArray array = new JSONArray();
        for (JSONObject item : list) {
            if (item.optString("status").equals("pending")) array.put(item);
        }
        return array;
    }

    private List<JSONObject> completed(JSONObject driver) {
        List<JSONObject> done = new ArrayList<>();
        for (JSONObject r : requests) {
            if (r.optInt("driver_id", -1) == driver.optInt("id") && r.optString("status").equals("completed")) {
                done.add(r);
            }
        }
        return done;
    }

    private JSONObject accept(JSONObject driver, JSONObject request) throws Exception {
        if (driver == null || request == null || !request.optString("status").equals("pending")) {
            return fail("الطلب غير متاح");
        }
        request.put("status", "accepted").put("driver_id", driver.optInt("id"));
        return ok("✅ تم قبول الطلب بنجاح");
    }

    private JSONObject active(JSONObject driver) {
        for (JSONObject r : requests) {
            String status = r.optString("status");
            if (driver != null && r.optInt("driver_id", -1) == driver.optInt("id")
                    && (status.equals("accepted") || status.equals("picked"))) {
                return r;
            }
        }
        return null;
    }

    private JSONObject activeDelivery(JSONObject driver) throws Exception {
        JSONObject r = active(driver);
        if (r == null) return new JSONObject().put("has_active", false);
        JSONObject answer = new JSONObject().put("has_active", true).put("request_id", r.optInt("id"));
        for (String key : new String[]{"customer_name", "customer_phone", "delivery_address", "items", "notes", "status"}) {
            answer.put(key, r.optString(key));
        }
        return answer;
    }

    // Only the driver's active request moves, and only one step forward
    private JSONObject updateDeliveryStatus(JSONObject driver, JSONObject in) throws Exception {
        JSONObject r = active(driver);
        String to = in.optString("status");
        if (r == null || r.optInt("id") != in.optInt("request_id", -1)) return fail("لا يوجد طلب نشط بهذا الرقم");
        String from = r.optString("status");
        if (!(from.equals("accepted") && to.equals("picked")) && !(from.equals("picked") && to.equals("completed"))) {
            return fail("لا يمكن تغيير حالة الطلب من " + from + " إلى " + to);
        }
        r.put("status", to);
        return ok(to.equals("picked") ? "✅ تم تأكيد الاستلام" : "✅ تم إكمال التوصيل");
    }

    private JSONArray history(JSONObject driver) throws Exception {
        JSONArray array = new JSONArray();
        if (driver == null) return array;
        for (JSONObject r : completed(driver)) {
            JSONObject item = new JSONObject();
            for (String key : new String[]{"id", "customer_name", "delivery_address", "items", "delivery_fee", "created_at", "status"}) {
                item.put(key, r.opt(key));
            }
            array.put(item);
        }
        return array;
    }
}
