/* Stand-in for Google Play services (see README): the real client only talks to the Play services app, absent here. */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the map stand-in; remove() takes it off that map. */
public final class Marker {
    private final List<Marker> map;
    private final String title;
    private final float hue;
    private LatLng position;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        this.title = options.title;
        this.hue = options.icon != null ? options.icon.hue : BitmapDescriptorFactory.HUE_RED;
        // Null is kept; Play services' addMarker throws without a position.
        this.position = options.position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public float getHue() {
        return hue;
    }

    public void remove() {
        map.remove(this);
    }
}
