/*
 * Shows why the driver's account was rejected, using the "reason" intent extra, and offers two
 * exits. Retry resets the stored account status to "new" and opens UploadDocumentsActivity. Logout
 * clears the session and opens LoginActivity. The back key behaves like logout. initViews runs
 * before setupListeners and displayRejectionReason because both use the views it looks up.
 */
package com.example.meshwardriver;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * شاشة رفض الحساب
 * Rejected Activity - يعرض سبب الرفض ويسمح بإعادة التقديم
 */
public class RejectedActivity extends AppCompatActivity {

    // ============ Views ============
    private TextView tvMessage, tvReason;
    private Button btnRetry, btnLogout;

    // ============ Variables ============
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rejected);

        sessionManager = new SessionManager(this);

        initViews();
        setupListeners();
        displayRejectionReason();
    }

    // ==================== Initialize Views ====================
    private void initViews() {
        tvMessage = findViewById(R.id.tvMessage);
        tvReason = findViewById(R.id.tvReason);
        btnRetry = findViewById(R.id.btnRetry);
        btnLogout = findViewById(R.id.btnLogout);
    }

    // ==================== Setup Listeners ====================
    private void setupListeners() {
        // The status is written before navigating, so the upload screen and later checks read
        // "new" rather than the rejected state.
        btnRetry.setOnClickListener(v -> {
            // Update status to new and go to upload documents
            sessionManager.updateAccountStatus("new");
            startActivity(new Intent(this, UploadDocumentsActivity.class));
            finish();
        });

        btnLogout.setOnClickListener(v -> {
            // Clears every stored session key, not just the login flag.
            sessionManager.logout();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }

    // ==================== Display Rejection Reason ====================
    private void displayRejectionReason() {
        String reason = getIntent().getStringExtra("reason");
        // A null or empty extra falls back to the "unspecified" text, so the reason line is never
        // blank.
        if (reason != null && !reason.isEmpty()) {
            tvReason.setText("السبب: " + reason);
        } else {
            tvReason.setText("السبب: غير محدد");
        }
    }

    @Override
    public void onBackPressed() {
        // Logout and go to login
        sessionManager.logout();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
