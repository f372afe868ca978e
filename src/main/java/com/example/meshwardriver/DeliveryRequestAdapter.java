/*
 * Binds delivery requests to expanded cards and forwards taps to an OnRequestActionListener. The
 * accept and reject buttons and a tap on the whole card each report the row's request. The adapter
 * reads whatever list it currently holds, and updateList swaps in another list and redraws every
 * row.
 */
package com.example.meshwardriver;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Lists the delivery requests of the delivery home. It shows the very list it is given, so the
 * activity's removals show after notifyDataSetChanged.
 */
public class DeliveryRequestAdapter extends RecyclerView.Adapter<DeliveryRequestAdapter.ViewHolder> {

    /**
     * Implemented by the hosting screen; each callback receives the DeliveryRequest of the row
     * that was tapped.
     */
    public interface OnRequestActionListener {
        void onAccept(DeliveryRequest request);
        void onReject(DeliveryRequest request);
        void onShowOnMap(DeliveryRequest request);
    }

    /**
     * Not final, so that updateList can point it at a different list; the constructor keeps the
     * reference it is given.
     */
    private List<DeliveryRequest> requests;
    private final OnRequestActionListener listener;

    public DeliveryRequestAdapter(List<DeliveryRequest> requests, OnRequestActionListener listener) {
        this.requests = requests;
        this.listener = listener;
    }

    // ==================== Update List ====================
    public void updateList(List<DeliveryRequest> newList) {
        requests = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_delivery_request_expanded, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeliveryRequest request = requests.get(position);
        holder.tvCustomerName.setText("👤 " + request.getCustomerName());
        holder.tvCustomerPhone.setText("📞 " + request.getCustomerPhone());
        holder.tvDeliveryAddress.setText("📍 " + request.getDeliveryAddress());
        holder.tvItems.setText("📦 " + request.getItems());
        holder.tvNotes.setText("📝 " + request.getNotes());
        holder.tvDate.setText("🕒 " + request.getCreatedAt());

        // Listeners are set on every bind because holders are reused. Each lambda captures the
        // request bound at this moment, so a recycled row's buttons act on the request it now
        // shows.
        holder.btnAccept.setOnClickListener(v -> listener.onAccept(request));
        holder.btnReject.setOnClickListener(v -> listener.onReject(request));
        holder.cardRequest.setOnClickListener(v -> listener.onShowOnMap(request));
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    /**
     * Static, so it holds no reference to the adapter; cardRequest is the view whose tap triggers
     * onShowOnMap.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCustomerName, tvCustomerPhone, tvDeliveryAddress, tvItems, tvNotes, tvDate;
        Button btnAccept, btnReject;
        View cardRequest;

        ViewHolder(View itemView) {
            super(itemView);
            tvCustomerName = itemView.findViewById(R.id.tvCustomerName);
            tvCustomerPhone = itemView.findViewById(R.id.tvCustomerPhone);
            tvDeliveryAddress = itemView.findViewById(R.id.tvDeliveryAddress);
            tvItems = itemView.findViewById(R.id.tvItems);
            tvNotes = itemView.findViewById(R.id.tvNotes);
            tvDate = itemView.findViewById(R.id.tvDate);
            btnAccept = itemView.findViewById(R.id.btnAccept);
            btnReject = itemView.findViewById(R.id.btnReject);
            cardRequest = itemView.findViewById(R.id.cardRequest);
        }
    }
}
