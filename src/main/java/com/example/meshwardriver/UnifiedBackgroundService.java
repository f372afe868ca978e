/*
 * Keeps a logged-in driver's location on the server and alerts the driver to new pending requests
 * while the app is in the background. onCreate reads the driver type and that type's on/off
 * setting, and only when both login and setting allow does it go foreground, start fused-location
 * updates and start an 8-second polling loop on the main handler. Location callbacks store the
 * latest fix in lastLocation, which each poll sends as its query coordinates. Each pending request
 * id seen for the first time produces a heads-up notification and an in-package broadcast, shaped
 * by whether driverType is "delivery" or anything else (treated as taxi). The loop calls stopSelf
 * on logout or when the setting is switched off, and onDestroy clears isRunning and removes both
 * the location callback and the pending poll.
 */
package com.example.meshwardriver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnifiedBackgroundService extends Service {

    private static final String TAG = "UnifiedService";
    /**
     * Keys in the "app_settings" preferences, one per driver type; a missing key reads as true, so
     * the service counts as enabled until a false is saved.
     */
    private static final String PREF_TAXI_SERVICE = "taxi_service";
    private static final String PREF_DELIVERY_SERVICE = "delivery_service";
    /**
     * CHANNEL_ID carries the quiet ongoing foreground notification, NOTIFICATION_CHANNEL_ID the
     * loud request alerts.
     */
    private static final String CHANNEL_ID = "service_channel";
    private static final String NOTIFICATION_CHANNEL_ID = "trip_notifications";
    /**
     * Fixed id of the foreground notification; request alerts are posted under their own request
     * ids instead.
     */
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Created only on the enabled path of onCreate and null otherwise, which is why onDestroy
     * checks it before removing updates.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Kept as a field so onDestroy can unregister the exact instance that was passed to
     * requestLocationUpdates.
     */
    private LocationCallback locationCallback;
    /**
     * Bound to the main looper, so the poll runnable runs on the main thread; the network work it
     * triggers runs on separate threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so onDestroy can cancel the next scheduled poll.
     */
    private Runnable requestRunnable;

    private SessionManager sessionManager;
    /**
     * Overwritten from the session in onCreate; every branch compares against "delivery" only, so
     * any other value takes the taxi path.
     */
    private String driverType = "taxi";

    // تتبع الطلبات التي تم إرسال إشعار لها
    private Set<Integer> notifiedRequestIds = Collections.synchronizedSet(new HashSet<>());

    // قراءة إعدادات الخدمة من SharedPreferences
    private SharedPreferences prefs;
    /**
     * Re-read from preferences on every poll tick and checked by each send and fetch method before
     * doing work.
     */
    private boolean isServiceEnabled = true;
    /**
     * Set false only in onDestroy; lets a poll tick that was already dequeued exit without
     * rescheduling itself.
     */
    private boolean isRunning = true;
    /**
     * Written by the location callback on the main thread and read by the polling worker threads;
     * stays null until the first fix arrives.
     */
    private Location lastLocation;

    /**
     * Setup order matters: the session and preferences come first because every later check uses
     * them, and channels are created before startForeground because the foreground notification
     * names CHANNEL_ID.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "✅ الخدمة الخلفية تم إنشاؤها");

        try {
            sessionManager = new SessionManager(this);
            prefs = getSharedPreferences("app_settings", MODE_PRIVATE);

            driverType = sessionManager.getDriverType();

            // التحقق من وجود مستخدم مسجل دخول
            if (!sessionManager.isLoggedIn()) {
                Log.d(TAG, "⚠️ لا يوجد مستخدم مسجل دخول، إيقاف الخدمة");
                // stopSelf only schedules the stop, so the return is what keeps the rest of setup
                // from running.
                stopSelf();
                return;
            }

            // قراءة حالة الخدمة حسب نوع السائق
            if (driverType.equals("delivery")) {
                // Example: a delivery driver who never toggled the setting reads the default true
                // and gets the full service.
                isServiceEnabled = prefs.getBoolean(PREF_DELIVERY_SERVICE, true);
            } else {
                isServiceEnabled = prefs.getBoolean(PREF_TAXI_SERVICE, true);
            }

            Log.d(TAG, "🚗 نوع السائق: " + driverType);
            Log.d(TAG, "🔘 حالة الخدمة: " + (isServiceEnabled ? "مفعلة" : "غير مفعلة"));
            Log.d(TAG, "🔑 حالة تسجيل الدخول: " + (sessionManager.isLoggedIn() ? "مسجل" : "غير مسجل"));

            // إنشاء قنوات الإشعارات
            createNotificationChannels();

            // تشغيل الخدمة في الواجهة الأمامية فقط إذا كانت مفعلة ومسجل دخول
            if (isServiceEnabled && sessionManager.isLoggedIn()) {
                // From API 34 a foreground service must declare its type when starting; the
                // location type is passed there, while older versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= 34) {
                    startForeground(NOTIFICATION_ID, createForegroundNotification(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(NOTIFICATION_ID, createForegroundNotification());
                }

                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                // Without fine-location permission the service still polls for requests, but
                // lastLocation stays null and each poll sends zero coordinates.
                if (hasLocationPermission()) {
                    startLocationUpdates();
                }

                // Polling starts whether or not location updates did.
                startCheckingRequests();
            } else {
                Log.d(TAG, "⏸️ الخدمة غير مفعلة أو لا يوجد مستخدم مسجل، لن يتم تشغيلها");
                stopSelf();
            }
        } catch (Exception e) {
            // Any exception during setup ends the service instead of leaving it half started.
            Log.e(TAG, "❌ خطأ في onCreate: " + e.getMessage());
            stopSelf();
        }
    }

    // إنشاء قنوات الإشعارات
    private void createNotificationChannels() {
        // قناة الخدمة العادية
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID, "خدمة السائق", NotificationManager.IMPORTANCE_LOW);
        // Once a channel exists, creating it again with the same id can update its name and
        // description but not its importance, sound or vibration.
        serviceChannel.setDescription("إشعار تشغيل خدمة السائق في الخلفية");
        serviceChannel.setShowBadge(false);

        // قناة إشعارات الطلبات الجديدة
        NotificationChannel tripChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, "طلبات جديدة",
                NotificationManager.IMPORTANCE_HIGH);
        tripChannel.setDescription("إشعارات طلبات التكسي والتوصيل الجديدة");
        // Null audio attributes let the system use its defaults for the channel sound.
        tripChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
        tripChannel.setShowBadge(true);
        tripChannel.enableVibration(true);
        // Pattern in milliseconds: wait 0, vibrate 500, pause 200, vibrate 500.
        tripChannel.setVibrationPattern(new long[]{0, 500, 200, 500});

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
            manager.createNotificationChannel(tripChannel);
        }
    }

    /**
     * Builds the persistent notification required for the foreground state; ongoing and not
     * auto-cancelled so it stays while the service runs, with title and text chosen by driverType.
     */
    private Notification createForegroundNotification() {
        String title = driverType.equals("delivery") ? "🛵 مندوب توصيل" : "🚖 سائق تكسي";
        String text = driverType.equals("delivery")
                ? "✅ الخدمة مفعلة - جاهز لاستقبال طلبات التوصيل"
                : "✅ الخدمة مفعلة - جاهز لاستقبال طلبات التكسي";

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();
    }

    // 🔔 إرسال إشعار تكسي
    private void sendTaxiNotification(JSONObject trip) {
        // A missing or non-integer "id" makes getInt throw; the catch logs it and no notification
        // is posted for that request.
        try {
            int tripId = trip.getInt("id");
            String customerName = trip.optString("customer_name", "عميل جديد");
            String customerPhone = trip.optString("customer_phone", "");
            String pickupAddress = trip.optString("pickup_address", "");
            String destinationAddress = trip.optString("destination_address", "");
            // Price falls back from "trip_fee" to "price" to 0; e.g. {"price":2500.75} gives
            // 2500.75, shown in the text as (int) 2500.
            double price = trip.optDouble("trip_fee", trip.optDouble("price", 0));
            double pickupLat = trip.optDouble("pickup_lat", 0);
            double pickupLng = trip.optDouble("pickup_lng", 0);
            double destinationLat = trip.optDouble("destination_lat", 0);
            double destinationLng = trip.optDouble("destination_lng", 0);

            // إنشاء Intent لفتح التطبيق
            Intent fullScreenIntent = new Intent(this, MainActivity.class);
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an
            // existing MainActivity at the top of its task.
            fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            fullScreenIntent.putExtra("open_trip", true);
            fullScreenIntent.putExtra("trip_id", tripId);
            fullScreenIntent.putExtra("customer_name", customerName);
            fullScreenIntent.putExtra("customer_phone", customerPhone);
            fullScreenIntent.putExtra("pickup_address", pickupAddress);
            fullScreenIntent.putExtra("destination_address", destinationAddress);
            fullScreenIntent.putExtra("price", price);
            fullScreenIntent.putExtra("pickup_lat", pickupLat);
            fullScreenIntent.putExtra("pickup_lng", pickupLng);
            fullScreenIntent.putExtra("destination_lat", destinationLat);
            fullScreenIntent.putExtra("destination_lng", destinationLng);

            // Using the trip id as request code keeps each trip's PendingIntent distinct, and
            // UPDATE_CURRENT refreshes the extras if the same id is posted again.
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                    this, tripId, fullScreenIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("🚖 طلب تكسي جديد")
                    .setContentText("👤 " + customerName + " | 💰 " + (int)price + " د.ع")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("👤 الاسم: " + customerName +
                                    "\n📞 الهاتف: " + customerPhone +
                                    "\n📍 من: " + pickupAddress +
                                    "\n🏁 إلى: " + destinationAddress +
                                    "\n💰 السعر: " + (int)price + " د.ع"))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setVibrate(new long[]{0, 500, 200, 500})
                    .setContentIntent(fullScreenPendingIntent)
                    .setFullScreenIntent(fullScreenPendingIntent, true);

            // Vibrates directly on top of whatever the channel does.
            vibrate();

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the trip id gives each trip its own notification, and a repeat of the
            // same id replaces it.
            manager.notify(tripId, builder.build());

            Log.d(TAG, "🔔 تم إرسال إشعار تكسي للطلب رقم: " + tripId);

        } catch (Exception e) {
            Log.e(TAG, "خطأ في إرسال إشعار التكسي: " + e.getMessage());
        }
    }

    // 🔔 إرسال إشعار توصيل
    private void sendDeliveryNotification(JSONObject request) {
        // Same flow as the taxi notification, but it opens DeliveryMainActivity, uses request_id
        // and delivery fields, and shows no price.
        try {
            int requestId = request.getInt("id");
            String customerName = request.optString("customer_name", "عميل جديد");
            String customerPhone = request.optString("customer_phone", "");
            String deliveryAddress = request.optString("delivery_address", "");
            String items = request.optString("items", "");
            double deliveryLat = request.optDouble("delivery_lat", 0);
            double deliveryLng = request.optDouble("delivery_lng", 0);

            Intent fullScreenIntent = new Intent(this, DeliveryMainActivity.class);
            fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            fullScreenIntent.putExtra("open_delivery", true);
            fullScreenIntent.putExtra("request_id", requestId);
            fullScreenIntent.putExtra("customer_name", customerName);
            fullScreenIntent.putExtra("customer_phone", customerPhone);
            fullScreenIntent.putExtra("delivery_address", deliveryAddress);
            fullScreenIntent.putExtra("items", items);
            fullScreenIntent.putExtra("delivery_lat", deliveryLat);
            fullScreenIntent.putExtra("delivery_lng", deliveryLng);

            // Request code is the request id, so two pending deliveries keep separate extras.
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                    this, requestId, fullScreenIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("📦 طلب توصيل جديد")
                    .setContentText("👤 " + customerName)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("👤 الاسم: " + customerName +
                                    "\n📞 الهاتف: " + customerPhone +
                                    "\n📍 عنوان التوصيل: " + deliveryAddress +
                                    "\n📦 الطلبات: " + items))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setVibrate(new long[]{0, 500, 200, 500})
                    .setContentIntent(fullScreenPendingIntent)
                    .setFullScreenIntent(fullScreenPendingIntent, true);

            vibrate();

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id equals request id, so separate requests stack as separate
            // notifications.
            manager.notify(requestId, builder.build());

            Log.d(TAG, "🔔 تم إرسال إشعار توصيل للطلب رقم: " + requestId);

        } catch (Exception e) {
            Log.e(TAG, "خطأ في إرسال إشعار التوصيل: " + e.getMessage());
        }
    }

    /**
     * A single 500 ms pulse at the default amplitude; a missing vibrator is skipped and any error
     * is only logged.
     */
    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } catch (Exception e) {
            Log.e(TAG, "خطأ في الاهتزاز: " + e.getMessage());
        }
    }

    /**
     * Only fine location is checked; coarse-only permission counts as no permission here.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // تحديث الموقع
    private void startLocationUpdates() {
        // Same guard as the other entry points, so a disabled or logged-out state never registers
        // updates.
        if (!isServiceEnabled || !sessionManager.isLoggedIn()) return;

        // Asks for high accuracy about every 5000 ms, accepting fixes as often as every 3000 ms
        // when available.
        LocationRequest locationRequest = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 5000)
                .setMinUpdateIntervalMillis(3000)
                .build();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) return;
                // State is re-checked on each fix because the setting or login can change between
                // poll ticks.
                if (!isServiceEnabled || !sessionManager.isLoggedIn()) return;

                // getLastLocation gives the newest fix when a result batches several.
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    lastLocation = location;
                    sendLocationToServer(location.getLatitude(), location.getLongitude());
                }
            }
        };

        try {
            // Callbacks are delivered on the main looper, the same thread that runs the poll loop.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            Log.d(TAG, "✅ بدأ تحديث الموقع");
        } catch (SecurityException e) {
            Log.e(TAG, "❌ خطأ في تحديث الموقع: " + e.getMessage());
        }
    }

    /**
     * Called for each fix, so a new thread and one POST are started roughly every 3 to 5 seconds.
     */
    private void sendLocationToServer(double lat, double lng) {
        if (!isServiceEnabled || !sessionManager.isLoggedIn()) return;

        int driverId = sessionManager.getDriverId();
        // -1 marks a session without a driver id; nothing is sent then.
        if (driverId == -1) return;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://driver-api.example/api/driver/update_location.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // Only the connect timeout is set; the response wait uses the connection's
                // default.
                conn.setConnectTimeout(10000);

                // Body example: {"driver_id":7,"lat":33.3,"lng":44.4,"type":"taxi"}.
                JSONObject json = new JSONObject();
                json.put("driver_id", driverId);
                json.put("lat", lat);
                json.put("lng", lng);
                json.put("type", driverType);

                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes());
                os.flush();
                os.close();
                // قراءة الاستجابة حتى يُرسل الطلب فعلياً قبل قطع الاتصال
                conn.getResponseCode();

            } catch (Exception e) {
                Log.e(TAG, "❌ فشل إرسال الموقع: " + e.getMessage());
            } finally {
                // Runs on success and failure alike, so each connection is released.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // جلب الطلبات
    private void startCheckingRequests() {
        // Schedules the self-repeating poll; the first run is posted immediately, and each run
        // reposts itself 8000 ms later.
        if (!isServiceEnabled || !sessionManager.isLoggedIn()) return;

        requestRunnable = new Runnable() {
            @Override
            public void run() {
                // Covers a tick that was already taken off the queue when onDestroy ran.
                if (!isRunning) return;

                if (!sessionManager.isLoggedIn()) {
                    Log.d(TAG, "⚠️ تم تسجيل الخروج، إيقاف الخدمة");
                    stopSelf();
                    return;
                }

                // تحديث حالة الخدمة
                if (driverType.equals("delivery")) {
                    isServiceEnabled = prefs.getBoolean(PREF_DELIVERY_SERVICE, true);
                } else {
                    isServiceEnabled = prefs.getBoolean(PREF_TAXI_SERVICE, true);
                }

                // Switching the setting off in preferences is noticed at the next tick, so the
                // service stops within about 8 seconds.
                if (!isServiceEnabled || !sessionManager.isLoggedIn()) {
                    Log.d(TAG, "⏸️ الخدمة غير مفعلة أو تم تسجيل الخروج، توقف جلب الطلبات");
                    stopSelf();
                    return;
                }

                // checkForNewRequests returns as soon as its thread starts, so ticks are 8 s apart
                // by start time and a slow fetch can overlap the next one.
                checkForNewRequests();
                handler.postDelayed(this, 8000);
            }
        };
        handler.post(requestRunnable);
        Log.d(TAG, "✅ بدأ جلب الطلبات");
    }

    private void checkForNewRequests() {
        // The driver id is read on the calling thread before the worker starts.
        if (!isServiceEnabled || !sessionManager.isLoggedIn()) return;

        int driverId = sessionManager.getDriverId();
        if (driverId == -1) return;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String apiUrl;
                if (driverType.equals("delivery")) {
                    apiUrl = "https://driver-api.example/api/delivery_driver/get_requests.php";
                } else {
                    apiUrl = "https://driver-api.example/api/driver/get_requests.php";
                }

                // Coordinate ternaries promote to double, so with no fix the query reads e.g.
                // ?driver_id=7&driver_lat=0.0&driver_lng=0.0.
                String urlWithParams = apiUrl + "?driver_id=" + driverId +
                        "&driver_lat=" + (lastLocation != null ? lastLocation.getLatitude() : 0) +
                        "&driver_lng=" + (lastLocation != null ? lastLocation.getLongitude() : 0);

                if (!driverType.equals("delivery")) {
                    // Only the taxi endpoint receives the type parameter.
                    urlWithParams += "&type=taxi";
                }

                URL url = new URL(urlWithParams);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);

                // Responses other than 200 are dropped without a log line.
                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) response.append(line);
                    reader.close();

                    // The body must be a top-level JSON array; any other shape throws and is
                    // logged by the catch.
                    JSONArray requests = new JSONArray(response.toString());
                    for (int i = 0; i < requests.length(); i++) {
                        JSONObject request = requests.getJSONObject(i);
                        // A request without an "id" counts as id 0.
                        int requestId = request.optInt("id", 0);
                        String status = request.optString("status", "");

                        // add returns false for an id already present, so each pending id alerts
                        // once; the set is synchronized because overlapping fetch threads may add
                        // at the same time.
                        if (status.equals("pending") && notifiedRequestIds.add(requestId)) {

                            // إرسال إشعار حسب نوع السائق
                            if (driverType.equals("delivery")) {
                                // Notification and broadcast run on this worker thread, not the
                                // main thread.
                                sendDeliveryNotification(request);
                            } else {
                                sendTaxiNotification(request);
                            }

                            // إرسال Broadcast
                            sendBroadcastForRequest(request);
                        }
                    }

                    // تنظيف القائمة القديمة
                    if (notifiedRequestIds.size() > 100) {
                        notifiedRequestIds.clear();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ خطأ في جلب الطلبات: " + e.getMessage());
            } finally {
                // Runs whether the fetch succeeded, returned another code or threw.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // إرسال Broadcast للأكتفتي
    private void sendBroadcastForRequest(JSONObject request) {
        // Mirrors the notification data as a broadcast limited to this app's package, so only its
        // own receivers get it.
        try {
            int requestId = request.getInt("id");
            String customerName = request.optString("customer_name", "عميل جديد");
            String customerPhone = request.optString("customer_phone", "");
            // Base price falls back from "delivery_fee" to "price" to 0.
            double price = request.optDouble("delivery_fee", request.optDouble("price", 0));

            if (driverType.equals("delivery")) {
                // Delivery broadcasts use request_id and also carry "notes", which the
                // notification intent does not.
                Intent broadcastIntent = new Intent("NEW_DELIVERY_REQUEST");
                broadcastIntent.setPackage(getPackageName());
                broadcastIntent.putExtra("request_id", requestId);
                broadcastIntent.putExtra("customer_name", customerName);
                broadcastIntent.putExtra("customer_phone", customerPhone);
                broadcastIntent.putExtra("delivery_address", request.optString("delivery_address", ""));
                broadcastIntent.putExtra("items", request.optString("items", ""));
                broadcastIntent.putExtra("notes", request.optString("notes", ""));
                broadcastIntent.putExtra("delivery_lat", request.optDouble("delivery_lat", 0));
                broadcastIntent.putExtra("delivery_lng", request.optDouble("delivery_lng", 0));
                broadcastIntent.putExtra("price", price);
                sendBroadcast(broadcastIntent);
                Log.d(TAG, "✅ تم إرسال Broadcast لطلب دلفري: " + requestId);
            } else {
                Intent broadcastIntent = new Intent("NEW_TRIP_REQUEST");
                broadcastIntent.setPackage(getPackageName());
                broadcastIntent.putExtra("trip_id", requestId);
                broadcastIntent.putExtra("customer_name", customerName);
                broadcastIntent.putExtra("customer_phone", customerPhone);
                broadcastIntent.putExtra("pickup_address", request.optString("pickup_address", ""));
                broadcastIntent.putExtra("destination_address", request.optString("destination_address", ""));
                broadcastIntent.putExtra("pickup_lat", request.optDouble("pickup_lat", 0));
                broadcastIntent.putExtra("pickup_lng", request.optDouble("pickup_lng", 0));
                broadcastIntent.putExtra("destination_lat", request.optDouble("destination_lat", 0));
                broadcastIntent.putExtra("destination_lng", request.optDouble("destination_lng", 0));
                // Taxi price prefers "trip_fee" and falls back to the value above; e.g.
                // {"price":1500} with no trip_fee gives 1500.0.
                broadcastIntent.putExtra("price", request.optDouble("trip_fee", price));
                sendBroadcast(broadcastIntent);
                Log.d(TAG, "✅ تم إرسال Broadcast لطلب تكسي: " + requestId);
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ خطأ في إرسال Broadcast: " + e.getMessage());
        }
    }

    /**
     * All setup lives in onCreate, so a repeated start only logs; START_STICKY asks the system to
     * recreate the service after it is killed, which runs the onCreate checks again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "✅ الخدمة الخلفية تعمل");
        return START_STICKY;
    }

    /**
     * Returning null means no component can bind; it is used only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * isRunning is cleared first so an in-flight tick bails, then location updates and the next
     * scheduled poll are removed; worker threads already started still run to the end.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        try {
            if (locationCallback != null && fusedLocationClient != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
        } catch (Exception e) {
            Log.e(TAG, "خطأ في إيقاف تحديث الموقع: " + e.getMessage());
        }
        if (requestRunnable != null) handler.removeCallbacks(requestRunnable);
        Log.d(TAG, "❌ الخدمة الخلفية توقفت");
    }
}
