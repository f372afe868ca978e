/*
 * Gathers incoming taxi trips into a list and controls the background service. Broadcast trips and
 * open_trip intents both pass through addTrip, which skips ids already listed and refreshes
 * TripAdapter. The service switch stores its state in SessionManager and in the app_settings
 * preferences, and it starts or stops UnifiedBackgroundService. onCreate starts the service again
 * whenever the stored state is on. Drawer items open the profile or support screens, or log out
 * after a confirmation.
 */
package com.example.meshwardriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

/**
 * Taxi home: the trips that the background service announces (its NEW_TRIP_REQUEST broadcast and
 * its notification's open_trip extras), the service switch and the drawer.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Key under which updateServiceStatusUI mirrors the switch state in the app_settings
     * preferences, next to SessionManager's own copy.
     */
    private static final String PREF_SERVICE = "taxi_service";

    private TextView tvServiceStatus, tvSwitchStatus, tvEmptyMessage;
    private SwitchCompat switchService;
    private ImageButton btnMenuDrawer;
    private View viewStatusDot;
    private RecyclerView rvTrips;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Trips in arrival order, read directly by TripAdapter. Only addTrip changes it, and only by
     * adding, so the list grows for the life of the activity.
     */
    private final List<TaxiRequest> tripList = new ArrayList<>();
    private TripAdapter adapter;
    private SessionManager sessionManager;
    private BroadcastReceiver tripReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sessionManager = new SessionManager(this);

        initViews();
        setupDrawer();
        setupRecyclerView();
        setupServiceSwitch();
        registerTripReceiver();
        // Called after setupRecyclerView because addTrip notifies the adapter, which must already
        // exist.
        handleTripIntent(getIntent());

        // With the stored state on, each creation starts the service again. A start request for a
        // running service delivers another start command rather than a second instance.
        if (sessionManager.getServiceStatus()) {
            startForegroundService(new Intent(this, UnifiedBackgroundService.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current. The trip is added to the existing list without
        // recreating the screen.
        setIntent(intent);
        handleTripIntent(intent);
    }

    private void initViews() {
        tvServiceStatus = findViewById(R.id.tvServiceStatus);
        tvSwitchStatus = findViewById(R.id.tvSwitchStatus);
        tvEmptyMessage = findViewById(R.id.tvEmptyMessage);
        switchService = findViewById(R.id.switchService);
        btnMenuDrawer = findViewById(R.id.btnMenuDrawer);
        viewStatusDot = findViewById(R.id.viewStatusDot);
        rvTrips = findViewById(R.id.rvTrips);
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);
    }

    // ==================== Drawer ====================
    private void setupDrawer() {
        // Header values are read once, so a later balance change appears only after the activity
        // is recreated.
        View headerView = navigationView.getHeaderView(0);
        ((TextView) headerView.findViewById(R.id.tvDriverName)).setText(sessionManager.getName());
        ((TextView) headerView.findViewById(R.id.tvDriverPhone)).setText(sessionManager.getPhone());
        ((TextView) headerView.findViewById(R.id.tvHeaderBalance)).setText(
                String.format("💰 الرصيد: %d د.ع", (int) sessionManager.getBalance()));

        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_profile) {
                startActivity(new Intent(this, DriverProfileActivity.class));
            } else if (id == R.id.nav_support) {
                startActivity(new Intent(this, SupportActivity.class));
            } else if (id == R.id.nav_logout) {
                logout();
            }
            // The drawer closes after every item, logout included, and returning true marks the
            // item as handled.
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        });

        btnMenuDrawer.setOnClickListener(v -> drawerLayout.openDrawer(Gravity.START));
    }

    private void logout() {
        // After confirmation the service is stopped before the session is cleared, then the login
        // screen opens and this one finishes. The negative button only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("تسجيل خروج")
                .setMessage("هل أنت متأكد؟")
                .setPositiveButton("نعم", (dialog, which) -> {
                    stopService(new Intent(this, UnifiedBackgroundService.class));
                    sessionManager.logout();
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                })
                .setNegativeButton("لا", null)
                .show();
    }

    // ==================== Service Switch ====================
    private void setupServiceSwitch() {
        boolean isServiceEnabled = sessionManager.getServiceStatus();
        switchService.setChecked(isServiceEnabled);
        updateServiceStatusUI(isServiceEnabled);

        // Attached after setChecked has restored the stored state, so restoring it does not start
        // or stop the service or show a toast; only later changes do.
        switchService.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sessionManager.saveServiceStatus(isChecked);
            updateServiceStatusUI(isChecked);

            Intent serviceIntent = new Intent(this, UnifiedBackgroundService.class);
            if (isChecked) {
                startForegroundService(serviceIntent);
                Toast.makeText(this, "🟢 جاهز لاستقبال طلبات التكسي", Toast.LENGTH_SHORT).show();
            } else {
                stopService(serviceIntent);
                Toast.makeText(this, "🔴 تم إيقاف الخدمة", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateServiceStatusUI(boolean isChecked) {
        // Written on every call, including the first call from setupServiceSwitch, so the
        // preference always matches what the switch shows.
        getSharedPreferences("app_settings", MODE_PRIVATE).edit().putBoolean(PREF_SERVICE, isChecked).apply();
        tvServiceStatus.setText(isChecked ? "جاهز لاستقبال الطلبات" : "الخدمة متوقفة");
        tvSwitchStatus.setText(isChecked ? "مفعل" : "غير مفعل");
        viewStatusDot.setBackgroundResource(isChecked ? R.drawable.pending_circle : R.drawable.status_red_dot);
    }

    // ==================== Trips ====================
    private void setupRecyclerView() {
        rvTrips.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TripAdapter();
        rvTrips.setAdapter(adapter);
        // Set once here; updateEmptyState only toggles visibility.
        tvEmptyMessage.setText("لا توجد طلبات تكسي حالياً");
        updateEmptyState();
    }

    private void registerTripReceiver() {
        tripReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                addTrip(intent);
            }
        };
        // NOT_EXPORTED limits this receiver to broadcasts sent from within the app. It is
        // unregistered in onDestroy.
        registerReceiver(tripReceiver, new IntentFilter("NEW_TRIP_REQUEST"), Context.RECEIVER_NOT_EXPORTED);
    }

    private void handleTripIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("open_trip", false)) {
            addTrip(intent);
        }
    }

    // Each trip is listed once, by its id
    private void addTrip(Intent intent) {
        // A missing trip_id reads as 0, so all trips without an id collapse into one entry: the
        // second such intent returns at the loop below.
        int tripId = intent.getIntExtra("trip_id", 0);
        for (TaxiRequest trip : tripList) {
            if (trip.getId() == tripId) return;
        }
        // created_at falls back to empty text. Other string extras may stay null, and a missing
        // price or coordinate becomes 0.
        String createdAt = intent.getStringExtra("created_at");
        tripList.add(new TaxiRequest(
                tripId,
                intent.getStringExtra("customer_name"),
                intent.getStringExtra("customer_phone"),
                intent.getStringExtra("pickup_address"),
                intent.getStringExtra("destination_address"),
                intent.getDoubleExtra("price", 0),
                createdAt != null ? createdAt : "",
                intent.getDoubleExtra("pickup_lat", 0),
                intent.getDoubleExtra("pickup_lng", 0),
                intent.getDoubleExtra("destination_lat", 0),
                intent.getDoubleExtra("destination_lng", 0)));
        // Redraws the whole list after appending one row. updateEmptyState then hides the empty
        // message once the first trip is listed.
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    private void updateEmptyState() {
        tvEmptyMessage.setVisibility(tripList.isEmpty() ? View.VISIBLE : View.GONE);
        rvTrips.setVisibility(tripList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before registerTripReceiver ran; otherwise this pairs
        // with the registration in onCreate.
        if (tripReceiver != null) {
            unregisterReceiver(tripReceiver);
        }
    }

    // ==================== Trip Adapter ====================
    private class TripAdapter extends RecyclerView.Adapter<TripAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_taxi_request_expanded, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Rows only display a trip; no click handlers are set on them here.
            TaxiRequest trip = tripList.get(position);
            holder.tvCustomerName.setText("👤 " + trip.getCustomerName());
            holder.tvCustomerPhone.setText("📞 " + trip.getCustomerPhone());
            holder.tvPickupAddress.setText("📍 من: " + trip.getPickupAddress());
            holder.tvDestinationAddress.setText("🏁 إلى: " + trip.getDestinationAddress());
            // The price is truncated, not rounded: 7500.9 shows as 7500.
            holder.tvPrice.setText("💰 " + (int) trip.getPrice() + " د.ع");
        }

        @Override
        public int getItemCount() {
            return tripList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvCustomerName, tvCustomerPhone, tvPickupAddress, tvDestinationAddress, tvPrice;

            ViewHolder(View itemView) {
                super(itemView);
                tvCustomerName = itemView.findViewById(R.id.tvCustomerName);
                tvCustomerPhone = itemView.findViewById(R.id.tvCustomerPhone);
                tvPickupAddress = itemView.findViewById(R.id.tvPickupAddress);
                tvDestinationAddress = itemView.findViewById(R.id.tvDestinationAddress);
                tvPrice = itemView.findViewById(R.id.tvPrice);
            }
        }
    }
}
