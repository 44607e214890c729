// Stand-in for Google Play services' Marker, written for this app's calls.
package com.google.android.gms.maps.model;

/**
 * A marker on a map, as GoogleMap.addMarker made it from its options (later changes to the
 * options do not reach it). getIcon() is not part of the original API and lets tests read it.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "Marker{" + position + ", title=" + title + ", icon=" + icon + "}";
    }
}
