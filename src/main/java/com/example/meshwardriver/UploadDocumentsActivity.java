/*
 * Collects five document photos, each picked through the system content picker, and four car text
 * fields, then sends them all in one JSON POST with every photo as a Base64 string. The four
 * parallel arrays tie each slot index to its server field, its label, its picker button and its
 * preview. That index also serves as the picker's request code, so onActivityResult stores the
 * chosen Uri in the matching imageUris slot. uploadDocuments starts only once every slot has a
 * Uri; it reads the text fields on the main thread, then hands the encoding and the network call
 * to one background thread. Results come back through mainHandler, which also ends the loading
 * state; on a reported success the session status becomes pending and the login screen replaces
 * this one.
 */
package com.example.meshwardriver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * شاشة رفع المستندات
 * Upload Documents Activity - five images and the car details; the account then waits for review
 */
public class UploadDocumentsActivity extends AppCompatActivity {

    // ============ Images: server field, label, button and preview (same order) ============
    private static final String[] IMAGE_KEYS = {"id_front", "id_back", "license", "car_image", "car_plate"};
    /**
     * Used only in the missing-image toast, so it must keep the order of IMAGE_KEYS for slot i to
     * name the right photo.
     */
    private static final String[] IMAGE_NAMES = {
            "صورة الهوية (الوجه الأمامي)", "صورة الهوية (الوجه الخلفي)", "صورة إجازة السوق",
            "صورة السيارة", "صورة لوحة السيارة"};
    /**
     * Indexed by the same slot as IMAGE_KEYS and read by that index in initViews, so adding an
     * image means extending all four arrays together.
     */
    private static final int[] BUTTON_IDS = {R.id.btnSelectIdFront, R.id.btnSelectIdBack,
            R.id.btnSelectLicense, R.id.btnSelectCarImage, R.id.btnSelectCarPlate};
    private static final int[] IMAGE_VIEW_IDS = {R.id.ivIdFront, R.id.ivIdBack, R.id.ivLicense,
            R.id.ivCarImage, R.id.ivCarPlate};

    // ============ Views ============
    private ImageView[] imageViews = new ImageView[IMAGE_KEYS.length];
    private EditText etCarName, etCarModel, etCarColor, etCarPlateNumber;
    private Button btnUpload;
    private ProgressBar progressBar;

    // ============ Variables ============
    private Uri[] imageUris = new Uri[IMAGE_KEYS.length];
    private SessionManager sessionManager;
    /**
     * A single worker thread, so any second task waits for the first to finish.
     */
    private ExecutorService executorService;
    /**
     * Carries background results back to the UI thread, the only thread allowed to touch views and
     * show toasts.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_documents);

        executorService = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        sessionManager = new SessionManager(this);

        initViews();
    }

    // ==================== Initialize Views ====================
    private void initViews() {
        for (int i = 0; i < IMAGE_KEYS.length; i++) {
            // An effectively final copy, so each listener captures its own slot; the changing loop
            // variable cannot be captured by a lambda.
            int index = i;
            imageViews[i] = findViewById(IMAGE_VIEW_IDS[i]);
            findViewById(BUTTON_IDS[i]).setOnClickListener(v -> pickImage(index));
        }
        etCarName = findViewById(R.id.etCarName);
        etCarModel = findViewById(R.id.etCarModel);
        etCarColor = findViewById(R.id.etCarColor);
        etCarPlateNumber = findViewById(R.id.etCarPlateNumber);
        btnUpload = findViewById(R.id.btnUpload);
        progressBar = findViewById(R.id.progressBar);

        btnUpload.setOnClickListener(v -> uploadDocuments());
    }

    // ==================== Pick Image ====================
    private void pickImage(int index) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The slot index, from 0 to 4, is the request code, and onActivityResult uses it to tell
        // which slot the answer belongs to.
        startActivityForResult(intent, index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, an empty result or a code outside 0..length-1 changes nothing, so any
        // photo chosen earlier for that slot stays.
        if (resultCode == RESULT_OK && data != null && data.getData() != null
                && requestCode >= 0 && requestCode < IMAGE_KEYS.length) {
            // Replaces any earlier choice for this slot; the preview shows the same Uri.
            imageUris[requestCode] = data.getData();
            imageViews[requestCode].setImageURI(data.getData());
        }
    }

    // ==================== Upload Documents ====================
    private void uploadDocuments() {
        // Stops at the first empty slot, so with slots 1 and 3 empty only slot 1's label is shown,
        // and no request is made.
        for (int i = 0; i < IMAGE_KEYS.length; i++) {
            if (imageUris[i] == null) {
                Toast.makeText(this, "⚠️ يرجى اختيار " + IMAGE_NAMES[i], Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Views are read here, on the main thread; the images are read and sent in the background
        String carName = etCarName.getText().toString().trim();
        String carModel = etCarModel.getText().toString().trim();
        String carColor = etCarColor.getText().toString().trim();
        String carPlateNumber = etCarPlateNumber.getText().toString().trim();
        // Disables the button before the task is queued, so another tap cannot queue a second
        // upload until one of the two result paths calls setLoading(false).
        setLoading(true);

        executorService.execute(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject jsonParam = new JSONObject();
                // Each request names the driver from the saved session; the car fields are sent as
                // typed, trimmed, and may be empty strings.
                jsonParam.put("driver_id", sessionManager.getDriverId());
                jsonParam.put("car_name", carName);
                jsonParam.put("car_model", carModel);
                jsonParam.put("car_color", carColor);
                jsonParam.put("car_plate_number", carPlateNumber);
                for (int i = 0; i < IMAGE_KEYS.length; i++) {
                    // Each photo is read in full and encoded here on the worker thread, before the
                    // connection opens, so a read failure reaches the catch without sending
                    // anything.
                    jsonParam.put(IMAGE_KEYS[i], encodeImage(imageUris[i]));
                }

                URL url = new URL("https://driverapp.example/api/driver/upload_documents.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // Both timeouts are in milliseconds, 15 s to connect and 30 s for each read; going
                // past either throws into the catch.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);

                OutputStream os = conn.getOutputStream();
                // UTF-8 is set explicitly, so non-ASCII text in the car fields reaches the server
                // unchanged.
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // For an HTTP error status, getInputStream throws, so such answers end in the
                // connection-error toast, not in the server's message.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();

                JSONObject jsonResponse = new JSONObject(response.toString());
                // A reply without success counts as a failure, and a reply without message shows
                // the default text.
                boolean success = jsonResponse.optBoolean("success", false);
                String message = jsonResponse.optString("message", "حدث خطأ غير معروف");

                // The server's message is shown on success and on failure alike; only success
                // changes the session and leaves the screen.
                mainHandler.post(() -> {
                    setLoading(false);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    if (success) {
                        sessionManager.updateAccountStatus("pending");
                        Intent intent = new Intent(this, LoginActivity.class);
                        // With CLEAR_TOP, if a login screen is already in the back stack, the
                        // screens above it are removed; finish() also removes this one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(() -> {
                    setLoading(false);
                    Toast.makeText(this, "خطأ في الاتصال: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            } finally {
                // Runs on both paths, after the success or error handling has been posted.
                if (conn != null) conn.disconnect();
            }
        });
    }

    // ==================== Image as Base64 ====================
    private String encodeImage(Uri uri) throws Exception {
        // try-with-resources closes the stream even when a read throws.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies 8 KB chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // NO_WRAP yields one line with no newline characters, so the text fits a JSON value
            // unchanged; it is about 4/3 of the input, so a 3 MB photo becomes about 4 MB of text.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }

    // ==================== Set Loading State ====================
    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        btnUpload.setEnabled(!isLoading);
    }

    // ==================== Lifecycle ====================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets an upload that has already been queued run on, but accepts no new tasks.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
