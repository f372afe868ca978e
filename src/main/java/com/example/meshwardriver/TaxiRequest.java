/*
 * Holds one taxi request: customer name and phone, pickup and destination as both address text and
 * coordinates, price and creation time. Everything is set once through the constructor and read
 * through getters; there are no setters and no validation. The address text and the coordinates
 * are stored independently and are not checked against each other.
 */
package com.example.meshwardriver;

public class TaxiRequest {
    private int id;
    private String customerName;
    private String customerPhone;
    private String pickupAddress;
    private String destinationAddress;
    /**
     * Kept exactly as passed in, with no rounding or currency attached.
     */
    private double price;
    /**
     * Stored as the raw string supplied, not parsed into a date.
     */
    private String createdAt;

    // Client coordinates (GPS)
    private double pickupLat;
    private double pickupLng;
    private double destinationLat;
    private double destinationLng;

    /**
     * The four coordinate arguments are all doubles in the order pickup lat, pickup lng,
     * destination lat, destination lng. Swapping any two still compiles, so callers must match
     * this order.
     */
    public TaxiRequest(
            int id,
            String customerName,
            String customerPhone,
            String pickupAddress,
            String destinationAddress,
            double price,
            String createdAt,
            double pickupLat,
            double pickupLng,
            double destinationLat,
            double destinationLng) {
        this.id = id;
        this.customerName = customerName;
        this.customerPhone = customerPhone;
        this.pickupAddress = pickupAddress;
        this.destinationAddress = destinationAddress;
        this.price = price;
        this.createdAt = createdAt;
        this.pickupLat = pickupLat;
        this.pickupLng = pickupLng;
        this.destinationLat = destinationLat;
        this.destinationLng = destinationLng;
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

    public String getPickupAddress() {
        return pickupAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public double getPrice() {
        return price;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public double getPickupLat() {
        return pickupLat;
    }

    public double getPickupLng() {
        return pickupLng;
    }

    public double getDestinationLat() {
        return destinationLat;
    }

    public double getDestinationLng() {
        return destinationLng;
    }

}
