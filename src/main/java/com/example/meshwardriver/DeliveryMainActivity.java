/*
 * Runs the main screen for delivery drivers: a map with the driver's live position, a list of
 * pending delivery requests, a banner for the delivery already in progress and a switch that turns
 * the background service and request polling on or off. Network calls each run on a new plain
 * thread and post their results back with runOnUiThread, so views, requestList and rejectedIds
 * change only on the UI thread. Accepting a request takes two server round trips: a balance check,
 * then the accept call, which on success opens ActiveDeliveryActivity and closes this screen. The
 * latest GPS fix in currentLocation feeds both the location upload and the request query, so
 * polling before the first fix sends zero coordinates.
 */
package com.example.meshwardriver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity and map callback in one class; the map becomes usable only after onMapReady stores it
 * in mMap, so every map method checks mMap for null first.
 */
public class DeliveryMainActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "DeliveryMain";
    /**
     * Every endpoint name is appended to this base; GET calls add the driver id and coordinates as
     * query parameters, and POST calls send a JSON body instead.
     */
    private static final String BASE_URL = "https://delivery-backend.example/api/delivery_driver/";
    /**
     * Key under which updateServiceStatusUI mirrors the switch state in the "app_settings"
     * preferences, next to the copy the listener saves through SessionManager.
     */
    private static final String PREF_SERVICE = "delivery_service";

    private TextView tvServiceStatus, tvSwitchStatus, tvTitleRequests, tvEmptyMessage;
    private SwitchCompat switchService;
    private ImageButton btnMenuDrawer, btnRefresh;
    private View viewStatusDot;
    private RecyclerView recyclerView;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView tvHeaderName, tvHeaderPhone, tvHeaderBalance;

    private DeliveryRequestAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so removing or adding here changes what the
     * adapter holds before it is notified.
     */
    private List<DeliveryRequest> requestList = new ArrayList<>();
    /**
     * Ids the driver rejected on this device; entries are only ever added and last as long as this
     * activity instance.
     */
    private Set<Integer> rejectedIds = new HashSet<>();
    private SessionManager sessionManager;

    private GoogleMap mMap;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private Marker driverMarker;
    /**
     * Red marker for the request last shown with showRequestOnMap; clearMapMarker removes it so at
     * most one such marker is on the map.
     */
    private Marker currentDeliveryMarker = null;
    private Polyline currentRoutePolyline = null;
    /**
     * Last fix from the location callback; stays null until the first fix arrives, and
     * fetchRequests then sends 0.0 for both coordinates.
     */
    private Location currentLocation;

    /**
     * Makes the camera jump to the driver only on the first fix, so later fixes move the marker
     * without pulling the map away from where the driver panned.
     */
    private boolean isFirstLocation = true;
    /**
     * Guards against registering the location callback twice, since both the permission path and
     * onResume can call startLocationUpdates.
     */
    private boolean isLocationUpdatesActive = false;
    private static final int LOCATION_PERMISSION_REQUEST = 200;

    private LinearLayout llActiveDelivery;
    private TextView tvActiveDeliveryInfo;
    /**
     * Set by checkActiveDelivery's worker thread before it posts the banner update, and read by
     * the banner's click handler; 0 means no active delivery.
     */
    private int activeDeliveryId = 0;
    private String activeDeliveryCustomer = "";
    private String activeDeliveryStatus = "";

    // متغيرات جلب الطلبات الدوري
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Self-reposting task built by startFetchingRequests; it keeps running only while isFetching
     * is true and the switch is checked.
     */
    private Runnable fetchRequestsRunnable;
    private boolean isFetching = true;
    /**
     * Delay in milliseconds between polls; each poll starts its own network thread.
     */
    private static final long REQUEST_INTERVAL = 1000; // 1 ثانية

    // متغير لمنع تكرار الضغط
    private boolean isLoading = false;

    /**
     * Created in registerDeliveryReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver deliveryReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(this);

        // Users who are not delivery drivers are sent away before any layout is set: taxi drivers
        // to MainActivity, everyone else to login, both with a cleared task so Back cannot return
        // here; the early return keeps the rest of onCreate from touching views that were never
        // inflated.
        if (!sessionManager.isDeliveryDriver()) {
            Toast.makeText(this, "⚠️ هذه الصفحة خاصة بمندوبي التوصيل فقط", Toast.LENGTH_LONG).show();
            if (sessionManager.isTaxiDriver()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();
            return;
        }

        // Must come before initViews, because findViewById returns null until the layout is set.
        setContentView(R.layout.activity_delivery_main);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Order matters: every setup method below dereferences fields that initViews fills, and
        // setupServiceSwitch already writes to the status views.
        initViews();
        setupDrawer();
        setupRecyclerView();
        setupServiceSwitch();
        setupUI();
        setupRefreshButton();
        registerDeliveryReceiver();

        // The map loads asynchronously; location permission and updates start only from
        // onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapView);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // Both calls start their own network thread and return at once; onResume, which follows
        // onCreate, runs them again.
        loadDriverData();
        checkActiveDelivery();

        // تشغيل الخدمة والجلب التلقائي
        if (sessionManager.getServiceStatus()) {
            // When the saved session says the service was on, polling and the foreground service
            // start without the switch being touched; the switch itself is set to the same state
            // in setupServiceSwitch.
            startFetchingRequests();
            startBackgroundService();
        }
    }

    /**
     * Looks up the views of activity_delivery_main; the drawer header views are found separately
     * in setupDrawer because they live inside the NavigationView header.
     */
    private void initViews() {
        tvServiceStatus = findViewById(R.id.tvServiceStatus);
        tvSwitchStatus = findViewById(R.id.tvSwitchStatus);
        tvTitleRequests = findViewById(R.id.tvTitleRequests);
        tvEmptyMessage = findViewById(R.id.tvEmptyMessage);
        switchService = findViewById(R.id.switchService);
        btnMenuDrawer = findViewById(R.id.btnMenuDrawer);
        btnRefresh = findViewById(R.id.btnRefresh);
        viewStatusDot = findViewById(R.id.viewStatusDot);
        recyclerView = findViewById(R.id.recyclerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);

        llActiveDelivery = findViewById(R.id.llActiveDelivery);
        tvActiveDeliveryInfo = findViewById(R.id.tvActiveDeliveryInfo);
    }

    /**
     * Fixed titles for the request list and its empty state.
     */
    private void setupUI() {
        tvTitleRequests.setText("📦 طلبات التوصيل");
        tvEmptyMessage.setText("لا توجد طلبات توصيل حالياً");
    }

    /**
     * Manual refresh runs one fetch on demand, whether or not the service switch is on; the null
     * check covers a layout without this button.
     */
    private void setupRefreshButton() {
        if (btnRefresh != null) {
            btnRefresh.setOnClickListener(v -> {
                Toast.makeText(this, "🔄 جاري تحديث الطلبات...", Toast.LENGTH_SHORT).show();
                fetchRequests();
            });
        }
    }

    /**
     * startForegroundService requires the started service to call startForeground shortly after,
     * or the system stops it.
     */
    private void startBackgroundService() {
        Intent serviceIntent = new Intent(this, UnifiedBackgroundService.class);
        startForegroundService(serviceIntent);
        Log.d(TAG, "✅ تم تشغيل الخدمة الخلفية");
    }

    /**
     * Listens for the "NEW_DELIVERY_REQUEST" action and reacts with an immediate fetch plus a
     * toast, so a request pushed by the background service appears without waiting for the next
     * poll.
     */
    private void registerDeliveryReceiver() {
        deliveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("NEW_DELIVERY_REQUEST".equals(intent.getAction())) {
                    Log.d(TAG, "✅✅✅ تم استلام طلب جديد من الخدمة!");
                    runOnUiThread(() -> {
                        fetchRequests();
                        Toast.makeText(DeliveryMainActivity.this, "📦 طلب جديد متاح!", Toast.LENGTH_LONG).show();
                    });
                }
            }
        };
        IntentFilter filter = new IntentFilter("NEW_DELIVERY_REQUEST");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        registerReceiver(deliveryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        Log.d(TAG, "✅ تم تسجيل Broadcast Receiver");
    }

    /**
     * Fills the drawer header from the session and maps each menu id to its screen; the drawer
     * closes after any item, including logout, and returning true marks the item as handled.
     */
    private void setupDrawer() {
        View headerView = navigationView.getHeaderView(0);
        tvHeaderName = headerView.findViewById(R.id.tvDriverName);
        tvHeaderPhone = headerView.findViewById(R.id.tvDriverPhone);
        tvHeaderBalance = headerView.findViewById(R.id.tvHeaderBalance);

        updateHeaderData();

        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_profile) {
                startActivity(new Intent(this, DriverProfileActivity.class));
            } else if (id == R.id.nav_history) {
                startActivity(new Intent(this, DeliveryHistoryActivity.class));
            } else if (id == R.id.nav_support) {
                openSupport();
            } else if (id == R.id.nav_logout) {
                logout();
            }
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        });

        btnMenuDrawer.setOnClickListener(v -> drawerLayout.openDrawer(Gravity.START));
    }

    private void updateHeaderData() {
        tvHeaderName.setText(sessionManager.getName());
        tvHeaderPhone.setText(sessionManager.getPhone());
        // The balance is cast to int before formatting, so a value of 1250.75 shows as 1250.
        tvHeaderBalance.setText(String.format("💰 الرصيد: %d د.ع", (int) sessionManager.getBalance()));
    }

    /**
     * Wires the adapter's three row actions: accept goes through the balance check, reject drops
     * the row locally, and show-on-map places a marker.
     */
    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DeliveryRequestAdapter(requestList, new DeliveryRequestAdapter.OnRequestActionListener() {
            @Override
            public void onAccept(DeliveryRequest request) {
                acceptDeliveryRequest(request);
            }

            @Override
            public void onReject(DeliveryRequest request) {
                Toast.makeText(DeliveryMainActivity.this, "❌ تم رفض الطلب: " + request.getCustomerName(), Toast.LENGTH_SHORT).show();
                // the server still lists it as pending: the next polls leave it out
                rejectedIds.add(request.getId());
                // After removal only the empty state is switched on; a non-empty list needs no
                // visibility change because it was already showing.
                requestList.remove(request);
                adapter.notifyDataSetChanged();
                if (requestList.isEmpty()) {
                    tvEmptyMessage.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onShowOnMap(DeliveryRequest request) {
                showRequestOnMap(request);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Does nothing until the map is ready; clears the previous delivery marker first, then places
     * a red marker at the request's coordinates and animates the camera there at zoom 14.
     */
    private void showRequestOnMap(DeliveryRequest request) {
        if (mMap == null) return;
        clearMapMarker();

        LatLng deliveryLocation = new LatLng(request.getDeliveryLat(), request.getDeliveryLng());
        currentDeliveryMarker = mMap.addMarker(new MarkerOptions()
                .position(deliveryLocation)
                .title("📍 موقع التوصيل")
                .snippet(request.getDeliveryAddress())
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(deliveryLocation, 14));
        Toast.makeText(this, "📍 تم عرض موقع التوصيل على الخريطة", Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes and forgets both the delivery marker and the route line so that each is added again
     * from scratch.
     */
    private void clearMapMarker() {
        if (currentDeliveryMarker != null) {
            currentDeliveryMarker.remove();
            currentDeliveryMarker = null;
        }
        if (currentRoutePolyline != null) {
            currentRoutePolyline.remove();
            currentRoutePolyline = null;
        }
    }

    /**
     * The isLoading flag blocks a second accept while a balance check or accept call is still in
     * flight; it is cleared only in the UI-thread callbacks of those calls.
     */
    private void acceptDeliveryRequest(DeliveryRequest request) {
        if (isLoading) {
            Toast.makeText(this, "جاري معالجة طلب سابق...", Toast.LENGTH_SHORT).show();
            return;
        }
        checkDriverBalanceBeforeAccept(request);
    }

    /**
     * Fetches the driver's balance from the server rather than the cached session value and
     * compares it with a fixed threshold of 100: a balance of 80 opens the insufficient-balance
     * dialog, while 100 or more goes on to the accept call. A missing "balance" field counts as 0,
     * and an HTTP error makes getInputStream throw, which lands in the catch and shows the
     * exception message.
     */
    private void checkDriverBalanceBeforeAccept(DeliveryRequest request) {
        isLoading = true;
        setLoading(true);

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                int driverId = sessionManager.getDriverId();

                URL url = new URL(BASE_URL + "get_driver_balance.php?driver_id=" + driverId);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();

                JSONObject json = new JSONObject(response.toString());
                double balance = json.optDouble("balance", 0);

                double requiredFee = 100;

                // isLoading is reset and proceedToAcceptDelivery sets it again within the same
                // UI-thread task, so no tap can slip in between the check and the accept.
                runOnUiThread(() -> {
                    isLoading = false;
                    setLoading(false);

                    if (balance >= requiredFee) {
                        proceedToAcceptDelivery(request);
                    } else {
                        showInsufficientBalanceDialog(balance, requiredFee);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    isLoading = false;
                    setLoading(false);
                    Toast.makeText(this, "خطأ في التحقق من الرصيد: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Posts {driver_id, request_id} as JSON and reads back a success flag and an optional message;
     * the default message depends on the flag.
     */
    private void proceedToAcceptDelivery(DeliveryRequest request) {
        isLoading = true;
        setLoading(true);

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(BASE_URL + "accept_request.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);

                JSONObject body = new JSONObject();
                body.put("driver_id", sessionManager.getDriverId());
                body.put("request_id", request.getId());

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();

                JSONObject json = new JSONObject(response.toString());
                boolean success = json.optBoolean("success", false);
                String message = json.optString("message", success ? "✅ تم قبول الطلب بنجاح" : "فشل قبول الطلب");

                runOnUiThread(() -> {
                    isLoading = false;
                    setLoading(false);
                    // On success, the active-delivery banner and the list are refreshed, then the
                    // request details travel as extras to ActiveDeliveryActivity, and finish
                    // closes this screen, whose onDestroy stops polling, location updates and the
                    // receiver.
                    if (success) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        checkActiveDelivery();
                        fetchRequests();

                        Intent intent = new Intent(this, ActiveDeliveryActivity.class);
                        intent.putExtra("request_id", request.getId());
                        intent.putExtra("customer_name", request.getCustomerName());
                        intent.putExtra("customer_phone", request.getCustomerPhone());
                        intent.putExtra("delivery_address", request.getDeliveryAddress());
                        intent.putExtra("items", request.getItems());
                        intent.putExtra("notes", request.getNotes());
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    isLoading = false;
                    setLoading(false);
                    Toast.makeText(this, "خطأ في الاتصال", Toast.LENGTH_SHORT).show();
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Shows both amounts truncated to whole numbers; the dialog cannot be dismissed by tapping
     * outside or pressing Back, and its positive button only shows a notice.
     */
    private void showInsufficientBalanceDialog(double currentBalance, double requiredFee) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("⚠️ رصيد غير كافٍ");
        builder.setMessage("عذراً، لا يمكنك قبول الطلب.\n\n" +
                "💰 رصيدك الحالي: " + (int) currentBalance + " د.ع\n" +
                "📌 المطلوب للقبول: " + (int) requiredFee + " د.ع (عمولة الخدمة)\n\n" +
                "يرجى شحن رصيدك للمتابعة.");
        builder.setPositiveButton("شحن الرصيد", (dialog, which) -> {
            Toast.makeText(this, "سيتم إضافة صفحة شحن الرصيد قريباً", Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("إغلاق", null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Only the refresh button reflects loading; the isLoading flag is what actually blocks
     * repeated accepts.
     */
    private void setLoading(boolean loading) {
        btnRefresh.setEnabled(!loading);
    }

    /**
     * The saved state is applied before the listener is attached, so restoring the switch here
     * does not start or stop the service a second time.
     */
    private void setupServiceSwitch() {
        boolean isServiceEnabled = sessionManager.getServiceStatus();
        switchService.setChecked(isServiceEnabled);
        updateServiceStatusUI(isServiceEnabled);

        Log.d(TAG, "🔘 حالة الخدمة عند بدء النشاط: " + (isServiceEnabled ? "مفعل" : "غير مفعل"));

        // Each toggle saves the state to the session, updates the status views and starts or stops
        // both the foreground service and the polling loop together.
        switchService.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sessionManager.saveServiceStatus(isChecked);
            updateServiceStatusUI(isChecked);

            Intent serviceIntent = new Intent(this, UnifiedBackgroundService.class);

            if (isChecked) {
                // ✅ تشغيل الخدمة عند تفعيل الزر
                startForegroundService(serviceIntent);
                startFetchingRequests();
                Toast.makeText(this, "🟢 جاهز لاستقبال طلبات التوصيل", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "✅ تم تشغيل الخدمة (الزر مفعل)");
            } else {
                // ❌ إيقاف الخدمة عند إلغاء التفعيل
                stopService(serviceIntent);
                stopFetchingRequests();
                Toast.makeText(this, "🔴 تم إيقاف الخدمة", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "❌ تم إيقاف الخدمة (الزر غير مفعل)");
            }
        });
    }

    /**
     * Besides switching the text and dot, writes the state under PREF_SERVICE in the
     * "app_settings" preferences on every call, including the first call from setupServiceSwitch.
     */
    private void updateServiceStatusUI(boolean isChecked) {
        getSharedPreferences("app_settings", MODE_PRIVATE).edit().putBoolean(PREF_SERVICE, isChecked).apply();
        if (isChecked) {
            tvServiceStatus.setText("جاهز لاستقبال الطلبات");
            tvSwitchStatus.setText("مفعل");
            viewStatusDot.setBackgroundResource(R.drawable.pending_circle);
        } else {
            tvServiceStatus.setText("الخدمة متوقفة");
            tvSwitchStatus.setText("غير مفعل");
            viewStatusDot.setBackgroundResource(R.drawable.status_red_dot);
        }
    }

    /**
     * A driver id of -1 means no logged-in driver and skips the call. On a response with success
     * true, the balance, rating (default 5.0) and total_deliveries count are cached in the
     * session, and the drawer header is refreshed from the session even when the driver object is
     * missing; failures are only printed.
     */
    private void loadDriverData() {
        int driverId = sessionManager.getDriverId();
        if (driverId == -1) return;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(BASE_URL + "get_driver_data.php?driver_id=" + driverId);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();

                JSONObject json = new JSONObject(response.toString());
                if (json.optBoolean("success", false)) {
                    JSONObject driver = json.optJSONObject("driver");
                    if (driver != null) {
                        double balance = driver.optDouble("balance", 0);
                        double rating = driver.optDouble("rating", 5.0);
                        int totalTrips = driver.optInt("total_deliveries", 0);

                        sessionManager.updateBalance(balance);
                        sessionManager.setRating(rating);
                        sessionManager.setTripsCount(totalTrips);
                    }
                    runOnUiThread(() -> updateHeaderData());
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Asks the server whether the driver already has a delivery in progress and shows or hides the
     * banner. A status of exactly "accepted" gets the accepted label and any other status the
     * in-progress label; tapping opens ActiveDeliveryActivity with the id, customer name and
     * status. On a network or parse error the banner keeps its previous state.
     */
    private void checkActiveDelivery() {
        int driverId = sessionManager.getDriverId();
        if (driverId == -1) return;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(BASE_URL + "get_active_delivery.php?driver_id=" + driverId);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();

                JSONObject json = new JSONObject(response.toString());
                boolean hasActive = json.optBoolean("has_active", false);

                if (hasActive) {
                    activeDeliveryId = json.optInt("request_id", 0);
                    activeDeliveryCustomer = json.optString("customer_name", "");
                    activeDeliveryStatus = json.optString("status", "");

                    runOnUiThread(() -> {
                        llActiveDelivery.setVisibility(View.VISIBLE);
                        String statusText = activeDeliveryStatus.equals("accepted") ? "📦 تم قبول الطلب" : "🛵 الطلب قيد التنفيذ";
                        tvActiveDeliveryInfo.setText(statusText + " - " + activeDeliveryCustomer);
                        llActiveDelivery.setOnClickListener(v -> {
                            Intent intent = new Intent(this, ActiveDeliveryActivity.class);
                            intent.putExtra("request_id", activeDeliveryId);
                            intent.putExtra("customer_name", activeDeliveryCustomer);
                            intent.putExtra("status", activeDeliveryStatus);
                            startActivity(intent);
                        });
                    });
                } else {
                    runOnUiThread(() -> {
                        llActiveDelivery.setVisibility(View.GONE);
                        activeDeliveryId = 0;
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // جلب الطلبات كل ثانية ما دام الزر مفعلاً
    private void startFetchingRequests() {
        isFetching = true;
        fetchRequestsRunnable = new Runnable() {
            @Override
            public void run() {
                if (isFetching && switchService.isChecked()) {
                    fetchRequests();
                    handler.postDelayed(this, REQUEST_INTERVAL);
                }
            }
        };
        handler.post(fetchRequestsRunnable);
        Log.d(TAG, "✅ بدأ جلب الطلبات كل " + (REQUEST_INTERVAL / 1000) + " ثانية");
    }

    /**
     * Clearing the flag stops a chain at its next run, and removeCallbacks drops the run already
     * queued for the current runnable.
     */
    private void stopFetchingRequests() {
        isFetching = false;
        if (fetchRequestsRunnable != null) {
            handler.removeCallbacks(fetchRequestsRunnable);
        }
    }

    /**
     * Syncs the visible list with the server's pending requests near the driver. Rows missing from
     * the response are removed, and ids in the response are added unless rejected or already
     * listed. Example: the list holds 3 and 5, the server returns 5 and 7, and 7 was rejected, so
     * 3 is removed, 5 stays, 7 is skipped and the list ends as just 5. A response code other than
     * 200 is ignored without any change.
     */
    private void fetchRequests() {
        int driverId = sessionManager.getDriverId();
        if (driverId == -1) return;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String urlStr = BASE_URL + "get_requests.php?driver_id=" + driverId +
                        "&driver_lat=" + (currentLocation != null ? currentLocation.getLatitude() : 0.0) +
                        "&driver_lng=" + (currentLocation != null ? currentLocation.getLongitude() : 0.0);

                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);

                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) response.append(line);
                    reader.close();

                    // The body must be a top-level JSON array; any other shape throws a
                    // JSONException, which is logged and leaves the list untouched.
                    JSONArray requestsArray = new JSONArray(response.toString());
                    Set<Integer> newIds = new HashSet<>();

                    for (int i = 0; i < requestsArray.length(); i++) {
                        JSONObject obj = requestsArray.getJSONObject(i);
                        // An entry without an id is recorded as id 0.
                        newIds.add(obj.optInt("id", 0));
                    }

                    // requestList is the adapter's list: it changes on the UI thread only
                    runOnUiThread(() -> {
                        List<DeliveryRequest> toRemove = new ArrayList<>();
                        for (DeliveryRequest req : requestList) {
                            if (!newIds.contains(req.getId())) toRemove.add(req);
                        }
                        requestList.removeAll(toRemove);

                        for (int i = 0; i < requestsArray.length(); i++) {
                            JSONObject obj = requestsArray.optJSONObject(i);
                            int id = obj.optInt("id", 0);

                            // Starting from true for rejected ids keeps them out even though the
                            // server still returns them.
                            boolean exists = rejectedIds.contains(id);
                            for (DeliveryRequest req : requestList) {
                                if (req.getId() == id) { exists = true; break; }
                            }

                            if (!exists) {
                                DeliveryRequest newReq = new DeliveryRequest(
                                        id,
                                        obj.optString("customer_name", "عميل جديد"),
                                        obj.optString("customer_phone", ""),
                                        obj.optString("delivery_address", ""),
                                        obj.optString("items", ""),
                                        obj.optString("notes", ""),
                                        obj.optString("created_at", ""),
                                        obj.optDouble("delivery_lat", 0.0),
                                        obj.optDouble("delivery_lng", 0.0)
                                );
                                requestList.add(newReq);
                                // Every newly added request gets its own long toast, so several
                                // new requests in one poll show several toasts.
                                Toast.makeText(this, "📦 طلب جديد من " + newReq.getCustomerName(), Toast.LENGTH_LONG).show();
                            }
                        }

                        // The adapter receives the same list instance after the in-place edits,
                        // then the empty message and list swap visibility to match.
                        if (adapter != null) adapter.updateList(requestList);
                        if (requestList.isEmpty()) {
                            tvEmptyMessage.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            tvEmptyMessage.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "❌ خطأ في جلب الطلبات: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Opens the support screen.
     */
    private void openSupport() {
        startActivity(new Intent(this, SupportActivity.class));
    }

    /**
     * After confirmation, stops the background service, clears the session and opens login; only
     * this activity is finished, no task flags are set.
     */
    private void logout() {
        new AlertDialog.Builder(this)
                .setTitle("تسجيل خروج")
                .setMessage("هل أنت متأكد؟")
                .setPositiveButton("نعم", (dialog, which) -> {
                    stopService(new Intent(this, UnifiedBackgroundService.class));
                    sessionManager.logout();
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton("لا", null)
                .show();
    }

    /**
     * Reconciles the saved switch state with whether the service is actually running, for example
     * after the system killed it: a switch that is on with no service running restarts both
     * service and polling, and a switch that is off with a running service stops both. Matching
     * states change nothing.
     */
    private void checkAndStartServiceIfNeeded() {
        boolean switchEnabled = sessionManager.getServiceStatus();
        boolean serviceRunning = isServiceRunning(UnifiedBackgroundService.class);

        Log.d(TAG, "========================================");
        Log.d(TAG, "🔘 فحص حالة الخدمة عند فتح التطبيق:");
        Log.d(TAG, "   حالة الزر: " + (switchEnabled ? "مفعل ✅" : "غير مفعل ❌"));
        Log.d(TAG, "   الخدمة قيد التشغيل: " + (serviceRunning ? "نعم ✅" : "لا ❌"));
        Log.d(TAG, "========================================");

        if (switchEnabled && !serviceRunning) {
            Log.d(TAG, "✅ تشغيل الخدمة (الزر مفعل)");
            startBackgroundService();
            startFetchingRequests();
        } else if (!switchEnabled && serviceRunning) {
            Log.d(TAG, "❌ إيقاف الخدمة (الزر غير مفعل)");
            stopService(new Intent(this, UnifiedBackgroundService.class));
            stopFetchingRequests();
        }
    }

    /**
     * Matches by fully qualified class name against the running services that ActivityManager
     * reports; on recent Android versions that list holds only the calling app's own services.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    /**
     * Stores the map before checking permission, so the first location fix can already place the
     * driver marker.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        checkLocationPermission();
    }

    /**
     * Without fine location the system dialog is shown and the answer arrives in
     * onRequestPermissionsResult under request code 200; with it, updates start right away.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
        } else {
            startLocationUpdates();
        }
    }

    /**
     * Requests high-accuracy fixes about every 5000 ms, delivered on the main looper so the
     * callback can update the marker directly. Each fix is stored for the request query, moves the
     * marker and is uploaded. The permission is checked again because requestLocationUpdates
     * throws a SecurityException without it.
     */
    private void startLocationUpdates() {
        if (isLocationUpdatesActive) return;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;

        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000).build();
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    Location location = locationResult.getLastLocation();
                    if (location != null) {
                        currentLocation = location;
                        updateDriverMarker(location);
                        sendLocationToServer(location.getLatitude(), location.getLongitude());
                    }
                }
            }
        };
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        isLocationUpdatesActive = true;
    }

    /**
     * Creates the blue driver marker on the first fix and only moves it afterward; if the map is
     * not ready yet, the fix is skipped here and isFirstLocation stays true for the next one.
     */
    private void updateDriverMarker(Location location) {
        if (mMap != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (driverMarker != null) {
                driverMarker.setPosition(latLng);
            } else {
                driverMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title("📍 موقعك")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
            }
            if (isFirstLocation) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                isFirstLocation = false;
            }
        }
    }

    /**
     * Uploads each fix on its own thread, about one every five seconds; getResponseCode makes the
     * request actually go out and waits for the reply, whose body is ignored, and errors are only
     * printed.
     */
    private void sendLocationToServer(double lat, double lng) {
        int driverId = sessionManager.getDriverId();
        if (driverId == -1) return;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(BASE_URL + "update_location.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);

                JSONObject json = new JSONObject();
                json.put("driver_id", driverId);
                json.put("lat", lat);
                json.put("lng", lng);

                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                conn.getResponseCode();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Updates start only if the first requested permission was granted; on a denial the map simply
     * shows no driver marker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    /**
     * Releases what onCreate and onMapReady set up: the location callback if it was registered,
     * the polling loop and the broadcast receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationCallback != null && fusedLocationClient != null && isLocationUpdatesActive) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        stopFetchingRequests();
        if (deliveryReceiver != null) {
            unregisterReceiver(deliveryReceiver);
        }
    }

    /**
     * Starts location updates if the map is ready but updates never started, for example after
     * permission was granted from settings, then refreshes driver data and the active delivery and
     * checks that the service matches the switch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isLocationUpdatesActive && mMap != null) startLocationUpdates();
        loadDriverData();
        checkActiveDelivery();
        checkAndStartServiceIfNeeded();
    }
}
