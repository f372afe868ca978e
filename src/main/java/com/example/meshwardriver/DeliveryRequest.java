/*
 * Plain value object for one delivery request. The constructor sets every field, the getters only
 * read them, and the delivery point is kept as a latitude and a longitude pair.
 */
package com.example.meshwardriver;

/**
 * One customer delivery request, as listed on the delivery home: display text and the delivery
 * coordinates.
 */
public class DeliveryRequest {
    private int id;
    private String customerName;
    private String customerPhone;
    private String deliveryAddress;
    private String items;
    private String notes;
    private String createdAt;

    // Delivery coordinates (GPS)
    private double deliveryLat;
    private double deliveryLng;

    /**
     * Stores the values exactly as given, with no null checks on the strings and no range checks
     * on the coordinates.
     */
    public DeliveryRequest(
            int id,
            String customerName,
            String customerPhone,
            String deliveryAddress,
            String items,
            String notes,
            String createdAt,
            double deliveryLat,
            double deliveryLng) {
        this.id = id;
        this.customerName = customerName;
        this.customerPhone = customerPhone;
        this.deliveryAddress = deliveryAddress;
        this.items = items;
        this.notes = notes;
        this.createdAt = createdAt;
        this.deliveryLat = deliveryLat;
        this.deliveryLng = deliveryLng;
    }

    // Getters
    public int getId() {
        return id;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public String getItems() {
        return items;
    }

    public String getNotes() {
        return notes;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Latitude and longitude are plain doubles, so an absent point can only be told apart by
     * whatever value the caller passed.
     */
    public double getDeliveryLat() {
        return deliveryLat;
    }

    public double getDeliveryLng() {
        return deliveryLng;
    }
}
