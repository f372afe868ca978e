/*
 * Fills every view exactly once in onCreate from a SessionManager, with no network call. Values
 * saved to the session later appear only when the screen is opened again. The wording of the type
 * and trip-count lines follows isDeliveryDriver, while the car block is decided separately by
 * isTaxiDriver.
 */
package com.example.meshwardriver;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The signed-in driver's account, read from the session; the car details show for a taxi driver
 * only.
 */
public class DriverProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_account);

        // Numeric values are formatted for display. The balance is cut to a whole number by an int
        // cast, so 15000.75 shows 15000, and the rating is rounded to one decimal, so 4.76 shows
        // 4.8.
        SessionManager sessionManager = new SessionManager(this);

        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        ((TextView) findViewById(R.id.tvName)).setText(sessionManager.getName());
        ((TextView) findViewById(R.id.tvPhone)).setText(sessionManager.getPhone());
        ((TextView) findViewById(R.id.tvDriverId)).setText("🆔 " + sessionManager.getDriverId());
        ((TextView) findViewById(R.id.tvDriverType)).setText(
                sessionManager.isDeliveryDriver() ? "مندوب توصيل" : "سائق تكسي");
        ((TextView) findViewById(R.id.tvBalance)).setText(
                String.format("💰 الرصيد: %d د.ع", (int) sessionManager.getBalance()));
        ((TextView) findViewById(R.id.tvRating)).setText(String.format("⭐ %.1f", sessionManager.getRating()));
        ((TextView) findViewById(R.id.tvTripsCount)).setText(
                (sessionManager.isDeliveryDriver() ? "📦 التوصيلات: " : "🚖 الرحلات: ") + sessionManager.getTripsCount());

        // For other drivers the car block is hidden entirely rather than left showing empty
        // labels.
        LinearLayout llCarInfo = findViewById(R.id.llCarInfo);
        if (sessionManager.isTaxiDriver()) {
            ((TextView) findViewById(R.id.tvCarClass)).setText("🚗 الفئة: " + sessionManager.getCarClass());
            ((TextView) findViewById(R.id.tvCarModel)).setText("🚘 الموديل: " + sessionManager.getCarModel());
            ((TextView) findViewById(R.id.tvCarNumber)).setText("🔢 الرقم: " + sessionManager.getCarNumber());
            llCarInfo.setVisibility(View.VISIBLE);
        } else {
            llCarInfo.setVisibility(View.GONE);
        }
    }
}
