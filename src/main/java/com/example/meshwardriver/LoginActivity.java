/*
 * Signs a driver in and opens the screen that fits their account. When a session is already
 * stored, onCreate routes at once. Otherwise loginDriver checks the two fields, posts them as JSON
 * on a single-thread executor, and hands the reply back through mainHandler. A successful reply
 * that carries a driver object is stored by saveSession before routeDriver chooses the next
 * activity; every failure shows in tvError.
 */
package com.example.meshwardriver;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * شاشة تسجيل الدخول
 * Login Activity - routes the driver by account status and driver type
 */
public class LoginActivity extends AppCompatActivity {

    // ============ Views ============
    private EditText etPhone, etPassword;
    private Button btnLogin;
    private TextView tvRegister, tvError;
    private ProgressBar progressBar;

    // ============ Variables ============
    private SessionManager sessionManager;
    /**
     * One worker thread, so login requests run one after another. It is shut down in onDestroy.
     */
    private ExecutorService executorService;
    /**
     * Bound to the main looper, so the posted blocks may touch views.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        executorService = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        sessionManager = new SessionManager(this);

        initViews();
        setupListeners();

        // A stored session is routed at once, from the stored status and type
        if (sessionManager.isLoggedIn()) {
            // The reason is null here, so a stored rejected status opens RejectedActivity with a
            // null reason extra. A stored status that is not approved, rejected or new leaves the
            // driver on this screen with the waiting message.
            routeDriver(sessionManager.getAccountStatus(), sessionManager.getDriverType(), null);
        }
    }

    // ==================== Initialize Views ====================
    private void initViews() {
        etPhone = findViewById(R.id.etPhone);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        tvRegister = findViewById(R.id.tvRegister);
        tvError = findViewById(R.id.tvError);
        progressBar = findViewById(R.id.progressBar);
    }

    // ==================== Setup Click Listeners ====================
    private void setupListeners() {
        btnLogin.setOnClickListener(v -> loginDriver());
        tvRegister.setOnClickListener(v -> startActivity(new Intent(this, RegisterDriverActivity.class)));
    }

    // ==================== Login Driver ====================
    private void loginDriver() {
        // Both fields are trimmed, so leading or trailing spaces in the password are removed
        // before it is sent.
        String phone = etPhone.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // Only emptiness is checked. The first empty field gets the error and the focus, and
        // nothing is sent.
        if (phone.isEmpty()) {
            etPhone.setError("رقم الهاتف مطلوب");
            etPhone.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            etPassword.setError("كلمة المرور مطلوبة");
            etPassword.requestFocus();
            return;
        }

        // The button is disabled before the task is queued, so repeated taps cannot stack up extra
        // logins.
        setLoading(true);
        tvError.setVisibility(View.GONE);

        executorService.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://driverapp.example/api/driver/login.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // Connecting and reading are each limited to 15 seconds; a timeout lands in the
                // catch and shows as a connection error.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("phone", phone);
                jsonParam.put("password", password);

                OutputStream os = conn.getOutputStream();
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // A non-2xx HTTP status makes getInputStream throw, so server error replies also
                // end in the catch branch with the exception text.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();

                JSONObject jsonResponse = new JSONObject(response.toString());
                boolean success = jsonResponse.optBoolean("success", false);
                String message = jsonResponse.optString("message", "حدث خطأ غير معروف");
                // A success flag alone is not enough: the reply must also carry a driver object,
                // or the message is shown as an error.
                JSONObject driver = jsonResponse.optJSONObject("driver");

                mainHandler.post(() -> {
                    setLoading(false);
                    if (success && driver != null) {
                        saveSession(driver);
                        // Routing uses the reply's own fields, with the same fallbacks saveSession
                        // stores, new and taxi, plus an empty reason.
                        routeDriver(driver.optString("account_status", "new"),
                                driver.optString("driver_type", "taxi"), driver.optString("reason", ""));
                    } else {
                        tvError.setText(message);
                        tvError.setVisibility(View.VISIBLE);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(() -> {
                    setLoading(false);
                    // Shows the exception's message after the fixed prefix; an exception without a
                    // message prints null there.
                    tvError.setText("خطأ في الاتصال: " + e.getMessage());
                    tvError.setVisibility(View.VISIBLE);
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    // ==================== Save Session ====================
    private void saveSession(JSONObject driver) {
        // Creates the session first and then adds the extra values. Missing keys fall back to
        // defaults such as id -1, balance 0, rating 5.0, 0 trips and car class economy.
        sessionManager.createSession(driver.optInt("id", -1), driver.optString("name", ""),
                driver.optString("phone", ""), driver.optString("account_status", "new"),
                driver.optString("driver_type", "taxi"));
        sessionManager.updateBalance(driver.optDouble("balance", 0));
        sessionManager.setRating(driver.optDouble("rating", 5.0));
        sessionManager.setTripsCount(driver.optInt("total_trips", 0));
        sessionManager.updateCarInfo(driver.optString("car_class", "economy"),
                driver.optString("car_model", ""), driver.optString("car_number", ""));
    }

    // ==================== Route by Status and Type ====================
    private void routeDriver(String accountStatus, String driverType, String reason) {
        // approved opens DeliveryMainActivity for the delivery type and MainActivity for any other
        // type. rejected opens RejectedActivity with the reason, and new opens
        // UploadDocumentsActivity. Every other status stays here with the waiting message. Each
        // opened screen finishes this one, so Back does not return to the login form.
        Intent intent;
        if (accountStatus.equals("approved")) {
            intent = new Intent(this, driverType.equals("delivery") ? DeliveryMainActivity.class : MainActivity.class);
        } else if (accountStatus.equals("rejected")) {
            intent = new Intent(this, RejectedActivity.class);
            intent.putExtra("reason", reason);
        } else if (accountStatus.equals("new")) {
            intent = new Intent(this, UploadDocumentsActivity.class);
        } else {
            tvError.setText("⏳ حسابك قيد المراجعة، سيتم إشعارك عند الموافقة عليه");
            tvError.setVisibility(View.VISIBLE);
            return;
        }
        startActivity(intent);
        finish();
    }

    // ==================== Set Loading State ====================
    private void setLoading(boolean isLoading) {
        // Spinner, button state and button label change together in this one place, so they cannot
        // disagree.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!isLoading);
        btnLogin.setText(isLoading ? "جاري تسجيل الدخول..." : "تسجيل الدخول");
    }

    // ==================== Lifecycle ====================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a login that is already running finish, but accepts no new tasks.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
