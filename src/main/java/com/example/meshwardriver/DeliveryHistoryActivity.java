/*
 * Lists the driver's past deliveries as fetched from the server. onCreate attaches HistoryAdapter
 * and calls loadHistory. loadHistory reads a JSON array on a worker thread into a local list, then
 * on the UI thread swaps it into historyList, the list the adapter reads. The spinner shows while
 * loading, and the empty message replaces the list whenever no rows arrive, which includes a
 * network or parse failure.
 */
package com.example.meshwardriver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The driver's completed deliveries, as the server lists them.
 */
public class DeliveryHistoryActivity extends AppCompatActivity {

    /**
     * Shared prefix of the driver endpoints; get_delivery_history.php and the driver id are
     * appended to it.
     */
    private static final String BASE_URL = "https://delivery-backend.example/api/delivery_driver/";

    private RecyclerView rvHistory;
    private TextView tvEmptyMessage;
    private ProgressBar progressBar;

    /**
     * One JSON object per row. It is changed only inside loadHistory's runOnUiThread block, so the
     * adapter never reads it while a worker is filling it.
     */
    private final List<JSONObject> historyList = new ArrayList<>();
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_history);

        sessionManager = new SessionManager(this);

        ImageButton btnBack = findViewById(R.id.btnBack);
        rvHistory = findViewById(R.id.rvHistory);
        tvEmptyMessage = findViewById(R.id.tvEmptyMessage);
        progressBar = findViewById(R.id.progressBar);

        btnBack.setOnClickListener(v -> finish());
        rvHistory.setLayoutManager(new LinearLayoutManager(this));
        // The inner adapter reads historyList directly and keeps no data of its own.
        rvHistory.setAdapter(new HistoryAdapter());

        loadHistory();
    }

    /**
     * Sends a GET for the session's driver id and expects the whole reply to be one JSON array.
     */
    private void loadHistory() {
        int driverId = sessionManager.getDriverId();
        progressBar.setVisibility(View.VISIBLE);

        new Thread(() -> {
            // Rows are gathered here, off the UI thread, so that historyList itself is never
            // touched from the worker.
            List<JSONObject> loaded = new ArrayList<>();
            HttpURLConnection conn = null;
            try {
                URL url = new URL(BASE_URL + "get_delivery_history.php?driver_id=" + driverId);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();

                // A reply that is not an array throws at once. If getJSONObject throws partway
                // through, the rows already added stay in loaded and are still shown: a failure at
                // index 2 leaves rows 0 and 1.
                JSONArray array = new JSONArray(response.toString());
                for (int i = 0; i < array.length(); i++) {
                    loaded.add(array.getJSONObject(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }

            // Runs after success and failure alike, so the spinner always hides and a failure
            // looks like an empty history.
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                // Clearing and then adding refills the same list object the adapter holds, and
                // notifyDataSetChanged redraws every row.
                historyList.clear();
                historyList.addAll(loaded);
                rvHistory.getAdapter().notifyDataSetChanged();
                tvEmptyMessage.setText("لا توجد توصيلات سابقة");
                tvEmptyMessage.setVisibility(historyList.isEmpty() ? View.VISIBLE : View.GONE);
                rvHistory.setVisibility(historyList.isEmpty() ? View.GONE : View.VISIBLE);
            });
        }).start();
    }

    // ==================== History Adapter ====================
    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_delivery_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Each text falls back to empty after its icon when its key is absent.
            JSONObject item = historyList.get(position);
            holder.tvCustomerName.setText("👤 " + item.optString("customer_name"));
            holder.tvDeliveryAddress.setText("📍 " + item.optString("delivery_address"));
            holder.tvItems.setText("📦 " + item.optString("items"));
            // The fee is truncated, not rounded: 2500.9 shows as 2500, and a missing fee shows 0.
            holder.tvPrice.setText("💰 " + (int) item.optDouble("delivery_fee", 0) + " د.ع");
            holder.tvDate.setText("🕒 " + item.optString("created_at"));
            // Only completed maps to the check-marked label; any other status prints as sent, and
            // a missing status prints empty.
            holder.tvStatus.setText(item.optString("status").equals("completed") ? "✅ مكتمل" : item.optString("status"));
        }

        @Override
        public int getItemCount() {
            return historyList.size();
        }

        /**
         * Looks up the row's six text views once, so binding a reused row does not search its
         * layout again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvCustomerName, tvDeliveryAddress, tvItems, tvPrice, tvDate, tvStatus;

            ViewHolder(View itemView) {
                super(itemView);
                tvCustomerName = itemView.findViewById(R.id.tvCustomerName);
                tvDeliveryAddress = itemView.findViewById(R.id.tvDeliveryAddress);
                tvItems = itemView.findViewById(R.id.tvItems);
                tvPrice = itemView.findViewById(R.id.tvPrice);
                tvDate = itemView.findViewById(R.id.tvDate);
                tvStatus = itemView.findViewById(R.id.tvStatus);
            }
        }
    }
}
