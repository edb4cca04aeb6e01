/*
 * Stand-in for Google Play services (a device service that cannot run here): only the members the
 * app calls. The maps are osmdroid's here; the app only declares a field of this type.
 */
package com.google.android.gms.maps.model;

public final class Circle {
}
