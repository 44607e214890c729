// Stand-in for Google Play services' BitmapDescriptor, written for this app's calls.
package com.google.android.gms.maps.model;

/**
 * A marker image, made by BitmapDescriptorFactory. Here only the default marker exists, told
 * apart by its hue; getHue() is not part of the original API and lets tests read it.
 */
public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && Float.compare(hue, ((BitmapDescriptor) o).hue) == 0;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(hue);
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{defaultMarker hue=" + hue + "}";
    }
}
