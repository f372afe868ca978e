/*
 * Collects a new driver's name, phone, password and driver type, checks them locally, then posts
 * them as JSON to a registration endpoint on a single background thread. Results come back to the
 * main thread through mainHandler. onCreate sends an already logged-in session straight to
 * LoginActivity; otherwise initViews must run before setupListeners, because the listeners are
 * attached to the views it looks up. registerDriver stops at the first invalid field. setLoading
 * keeps the button disabled until a posted callback either re-enables it or leaves for
 * LoginActivity.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
 * شاشة تسجيل حساب جديد للسائق
 * Register Driver Activity - With Driver Type Selection
 */
public class RegisterDriverActivity extends AppCompatActivity {

    // ============ Views ============
    private EditText etName, etPhone, etPassword, etConfirmPassword;
    private RadioGroup rgDriverType;
    private RadioButton rbTaxi, rbDelivery;
    private Button btnRegister;
    private TextView tvLogin, tvError;
    private ProgressBar progressBar;

    // ============ Variables ============
    private SessionManager sessionManager;

    // ✅ Executor و Handler للطلبات في الخلفية
    private ExecutorService executorService;
    /**
     * Bound to the main looper so code running on the executor thread can hand view updates back
     * to the UI thread.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_driver);

        // Initialize
        executorService = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        sessionManager = new SessionManager(this);

        // Check if already logged in
        if (sessionManager.isLoggedIn()) {
            // A stored session skips registration and goes to LoginActivity. The return keeps
            // initViews and setupListeners from running on a finishing activity.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        initViews();
        setupListeners();
    }

    // ==================== Initialize Views ====================
    private void initViews() {
        etName = findViewById(R.id.etName);
        etPhone = findViewById(R.id.etPhone);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        rgDriverType = findViewById(R.id.rgDriverType);
        rbTaxi = findViewById(R.id.rbTaxi);
        rbDelivery = findViewById(R.id.rbDelivery);
        btnRegister = findViewById(R.id.btnRegister);
        progressBar = findViewById(R.id.progressBar);
        tvError = findViewById(R.id.tvError);
        tvLogin = findViewById(R.id.tvLogin);

        // Default selection
        if (rbTaxi != null) {
            // Taxi is pre-checked so the radio group starts in a valid state. registerDriver would
            // fall back to "taxi" anyway.
            rbTaxi.setChecked(true);
        }
    }

    // ==================== Setup Click Listeners ====================
    private void setupListeners() {
        // Each tap re-reads all fields. While a request is pending, setLoading(true) has disabled
        // the button, so a second tap cannot queue a duplicate.
        btnRegister.setOnClickListener(v -> registerDriver());

        tvLogin.setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }

    // ==================== Register Driver ====================
    private void registerDriver() {
        // Get input values
        String name = etName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        // The password is trimmed like the other fields, so leading and trailing spaces are
        // dropped before the length check, the match check and sending.
        String password = etPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();

        // ✅ Get selected driver type
        String driverType = "taxi";
        // Only the delivery button's id yields "delivery". Any other id, including -1 when nothing
        // is checked, or a missing group, leaves "taxi".
        if (rgDriverType != null) {
            int selectedId = rgDriverType.getCheckedRadioButtonId();
            if (selectedId == R.id.rbDelivery) {
                driverType = "delivery";
            }
        }

        // Validate name
        if (name.isEmpty()) {
            etName.setError("الاسم مطلوب");
            etName.requestFocus();
            return;
        }

        // Validate phone
        if (phone.isEmpty()) {
            etPhone.setError("رقم الهاتف مطلوب");
            etPhone.requestFocus();
            return;
        }

        // Counts characters of the trimmed text, not digits. For example, "0791234567" (10
        // characters) passes and "079123456" (9) is rejected.
        if (phone.length() < 10) {
            etPhone.setError("رقم الهاتف غير صحيح (10 أرقام على الأقل)");
            etPhone.requestFocus();
            return;
        }

        // Validate password
        if (password.isEmpty()) {
            etPassword.setError("كلمة المرور مطلوبة");
            etPassword.requestFocus();
            return;
        }

        if (password.length() < 6) {
            etPassword.setError("كلمة المرور يجب أن تكون 6 أحرف على الأقل");
            etPassword.requestFocus();
            return;
        }

        // Validate confirm password
        if (!password.equals(confirmPassword)) {
            etConfirmPassword.setError("كلمة المرور غير متطابقة");
            etConfirmPassword.requestFocus();
            return;
        }

        // Show loading
        setLoading(true);
        // Hides an error left from a previous attempt before the new request starts.
        tvError.setVisibility(View.GONE);

        // ✅ تنفيذ الطلب في الخلفية
        String finalDriverType = driverType;
        // The lambda captures the validated local strings. finalDriverType exists because
        // driverType is reassigned and cannot be captured directly.
        executorService.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // Create connection
                URL url = new URL("https://driverapp.example/api/driver/register.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // Required so getOutputStream can send a request body.
                conn.setDoOutput(true);
                // A connect or read that exceeds 15 seconds throws, which lands in the catch
                // branch and shows a connection error.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                // Build JSON
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("name", name);
                jsonParam.put("phone", phone);
                jsonParam.put("password", password);
                jsonParam.put("driver_type", finalDriverType);

                // Send data
                OutputStream os = conn.getOutputStream();
                // Encoding as UTF-8 lets Arabic names reach the server intact, matching the JSON
                // content type.
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // Get response
                int responseCode = conn.getResponseCode();

                // Only status 200 has its body read. Every other code, including other 2xx codes,
                // is reported as a server error with its number.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Read response
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine strips line breaks. The lines are joined without separators, which
                    // is harmless for JSON.
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    br.close();

                    // Parse response
                    JSONObject jsonResponse = new JSONObject(response.toString());
                    // A body without "success" counts as failure, and one without "message" shows
                    // the default Arabic error text.
                    boolean success = jsonResponse.optBoolean("success", false);
                    String message = jsonResponse.optString("message", "حدث خطأ غير معروف");

                    // Toast, navigation and tvError are view operations, so they are posted to the
                    // main thread.
                    mainHandler.post(() -> {
                        setLoading(false);
                        Toast.makeText(RegisterDriverActivity.this, message, Toast.LENGTH_LONG).show();

                        if (success) {
                            // ✅ Success - go to Login
                            Intent intent = new Intent(RegisterDriverActivity.this, LoginActivity.class);
                            // CLEAR_TOP removes activities above an existing LoginActivity in the
                            // task instead of stacking another one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            tvError.setText(message);
                            tvError.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    mainHandler.post(() -> {
                        setLoading(false);
                        // Shows the numeric status, for example 500 gives the server-error text
                        // followed by 500.
                        tvError.setText("خطأ في السيرفر: " + responseCode);
                        tvError.setVisibility(View.VISIBLE);
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Covers URL, IO, timeout and JSON parsing failures alike. Each of them restores
                // the button and shows the exception message.
                mainHandler.post(() -> {
                    setLoading(false);
                    tvError.setText("خطأ في الاتصال: " + e.getMessage());
                    tvError.setVisibility(View.VISIBLE);
                });
            } finally {
                // Runs on every path, including after an exception, so the connection is always
                // released.
                if (conn != null) conn.disconnect();
            }
        });
    }

    // ==================== Set Loading State ====================
    private void setLoading(boolean isLoading) {
        // Touches views, so it is called only from the click path and from runnables posted to
        // mainHandler.
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            btnRegister.setEnabled(false);
            btnRegister.setText("جاري التسجيل...");
        } else {
            progressBar.setVisibility(View.GONE);
            btnRegister.setEnabled(true);
            btnRegister.setText("تسجيل حساب");
        }
    }

    // ==================== Lifecycle ====================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown rejects new tasks but lets a request already running finish.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
