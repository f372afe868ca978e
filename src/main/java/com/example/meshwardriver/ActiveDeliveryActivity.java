/*
 * Shows one accepted delivery and moves it from accepted to picked to completed. onCreate first
 * fills the screen from the launching intent. loadActiveDelivery then fetches the driver's active
 * delivery on a worker thread and, when the server reports one, replaces requestId, status and the
 * shown details on the UI thread. The status field decides through updateStatusUI which step
 * button is enabled. Each step button posts the next status through updateDeliveryStatus, and a
 * successful completion returns to DeliveryMainActivity and closes this screen.
 */
package com.example.meshwardriver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The accepted delivery: its details, a call to the customer, then picked up and completed, one
 * step at a time.
 */
public class ActiveDeliveryActivity extends AppCompatActivity {

    /**
     * Shared prefix of the driver endpoints; the GET and the POST each append their own page name
     * to it.
     */
    private static final String BASE_URL = "https://delivery-backend.example/api/delivery_driver/";

    private ImageButton btnBack;
    private TextView tvCustomerName, tvCustomerPhone, tvDeliveryAddress, tvItems, tvNotes, tvStatus;
    private Button btnCallCustomer, btnMarkAsPicked, btnCompleteDelivery;

    private SessionManager sessionManager;
    /**
     * Server id of the shown request. It is 0 when the intent carries no request_id, and it is
     * replaced by the server's request_id once loadActiveDelivery finds an active delivery.
     */
    private int requestId;
    /**
     * Number used by the call button. showDetails overwrites it only when given a non-null phone,
     * so a null phone keeps the previous number.
     */
    private String customerPhone = "";
    /**
     * Current step, starting at accepted. updateStatusUI acts on accepted and picked only; any
     * other value disables both step buttons.
     */
    private String status = "accepted";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_delivery);

        sessionManager = new SessionManager(this);

        initViews();
        setupListeners();

        // The banner hands on only the id, name and status: the rest comes from the server
        Intent intent = getIntent();
        requestId = intent.getIntExtra("request_id", 0);
        // The extra is read only when present, so a missing status keeps the accepted default
        // instead of becoming null and failing in updateStatusUI's equals calls.
        if (intent.hasExtra("status")) status = intent.getStringExtra("status");
        showDetails(intent.getStringExtra("customer_name"), intent.getStringExtra("customer_phone"),
                intent.getStringExtra("delivery_address"), intent.getStringExtra("items"),
                intent.getStringExtra("notes"));
        // Runs after the intent values are shown, so the screen has content at once and the
        // server's answer overwrites it when it arrives.
        loadActiveDelivery();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        tvCustomerName = findViewById(R.id.tvCustomerName);
        tvCustomerPhone = findViewById(R.id.tvCustomerPhone);
        tvDeliveryAddress = findViewById(R.id.tvDeliveryAddress);
        tvItems = findViewById(R.id.tvItems);
        tvNotes = findViewById(R.id.tvNotes);
        tvStatus = findViewById(R.id.tvStatus);
        btnCallCustomer = findViewById(R.id.btnCallCustomer);
        btnMarkAsPicked = findViewById(R.id.btnMarkAsPicked);
        btnCompleteDelivery = findViewById(R.id.btnCompleteDelivery);
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());
        btnCallCustomer.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // With an empty customerPhone the dialer opens on a bare tel: URI with no number.
            intent.setData(Uri.parse("tel:" + customerPhone));
            startActivity(intent);
        });
        btnMarkAsPicked.setOnClickListener(v -> updateDeliveryStatus("picked"));
        btnCompleteDelivery.setOnClickListener(v -> updateDeliveryStatus("completed"));
    }

    /**
     * A null argument prints as empty text after its icon, and the phone line shows the field
     * rather than the argument. Values from the server path come from optString and are never
     * null, so a missing phone key there clears the number. The method ends with updateStatusUI so
     * the buttons always match the status.
     */
    private void showDetails(String name, String phone, String address, String items, String notes) {
        if (phone != null) customerPhone = phone;
        tvCustomerName.setText("👤 " + (name != null ? name : ""));
        tvCustomerPhone.setText("📞 " + customerPhone);
        tvDeliveryAddress.setText("📍 " + (address != null ? address : ""));
        tvItems.setText("📦 " + (items != null ? items : ""));
        tvNotes.setText("📝 " + (notes != null ? notes : ""));
        updateStatusUI();
    }

    // Only the next step's button is enabled
    private void updateStatusUI() {
        // Every status other than accepted, including picked and unknown values, shows the second
        // text.
        tvStatus.setText(status.equals("accepted") ? "📦 تم قبول الطلب" : "🛵 الطلب قيد التنفيذ");
        // Example: with status picked, the pick-up button is disabled and the complete button is
        // enabled; with completed, both are disabled.
        btnMarkAsPicked.setEnabled(status.equals("accepted"));
        btnCompleteDelivery.setEnabled(status.equals("picked"));
    }

    /**
     * Asks the server for the driver's active delivery. Nothing on screen changes when has_active
     * is missing or false, or when the request or the parsing throws, because the exception is
     * only printed.
     */
    private void loadActiveDelivery() {
        int driverId = sessionManager.getDriverId();

        // Network work stays off the main thread, and the views are touched only inside
        // runOnUiThread.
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
                if (json.optBoolean("has_active", false)) {
                    runOnUiThread(() -> {
                        // A missing key falls back to the value already held, so a reply without
                        // request_id keeps the id from the intent.
                        requestId = json.optInt("request_id", requestId);
                        status = json.optString("status", status);
                        showDetails(json.optString("customer_name"), json.optString("customer_phone"),
                                json.optString("delivery_address"), json.optString("items"),
                                json.optString("notes"));
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Posts driver_id, requestId and newStatus as a JSON body, then toasts the server's message
     * and applies the result on the UI thread.
     */
    private void updateDeliveryStatus(String newStatus) {
        // Both buttons are disabled before the request so a second tap cannot post the same step
        // twice while the request is running. updateStatusUI re-enables the correct button
        // afterwards.
        btnMarkAsPicked.setEnabled(false);
        btnCompleteDelivery.setEnabled(false);

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(BASE_URL + "update_delivery_status.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);

                JSONObject body = new JSONObject();
                body.put("driver_id", sessionManager.getDriverId());
                body.put("request_id", requestId);
                body.put("status", newStatus);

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
                // The server's message is used when present; otherwise the fallback text follows
                // the success flag.
                String message = json.optString("message", success ? "✅ تم تحديث حالة الطلب" : "فشل تحديث حالة الطلب");

                runOnUiThread(() -> {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    // Completion goes back to DeliveryMainActivity, with CLEAR_TOP removing
                    // activities stacked above an existing instance. The return skips the status
                    // update on a screen that is finishing.
                    if (success && newStatus.equals("completed")) {
                        Intent intent = new Intent(this, DeliveryMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    // A failed reply keeps the old status, so the same button comes back for a
                    // retry. A successful picked moves status on and enables complete.
                    if (success) status = newStatus;
                    updateStatusUI();
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception restores the buttons from the unchanged status. This includes an
                // HTTP error status, which makes getInputStream throw, and a reply that cannot be
                // parsed.
                runOnUiThread(() -> {
                    updateStatusUI();
                    Toast.makeText(this, "خطأ في الاتصال", Toast.LENGTH_SHORT).show();
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
