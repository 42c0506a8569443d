/*
 * Stand-in for the Mapbox map SDK's Projection (the SDK draws with a native renderer that does not
 * run on the JVM): Web Mercator over the map view's size, 512 px to the world at zoom 0, the camera
 * target at the view's centre, turned by the camera bearing. Tilt is not drawn, so it is left out.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class Projection {
    static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.051128779806;
    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double scale = scale(camera.zoom);
        double dx = (x(latLng.getLongitude()) - x(camera.target.getLongitude())) * scale;
        double dy = (y(latLng.getLatitude()) - y(camera.target.getLatitude())) * scale;
        double bearing = Math.toRadians(camera.bearing);
        return new PointF((float) (map.getWidth() / 2 + dx * Math.cos(bearing) + dy * Math.sin(bearing)),
                (float) (map.getHeight() / 2 - dx * Math.sin(bearing) + dy * Math.cos(bearing)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = scale(camera.zoom);
        double sx = point.x - map.getWidth() / 2;
        double sy = point.y - map.getHeight() / 2;
        double bearing = Math.toRadians(camera.bearing);
        return latLng(x(camera.target.getLongitude()) + (sx * Math.cos(bearing) - sy * Math.sin(bearing)) / scale,
                y(camera.target.getLatitude()) + (sx * Math.sin(bearing) + sy * Math.cos(bearing)) / scale);
    }

    public VisibleRegion getVisibleRegion() {
        float width = map.getWidth(), height = map.getHeight();
        return new VisibleRegion(new LatLngBounds.Builder()
                .include(fromScreenLocation(new PointF(0, 0)))
                .include(fromScreenLocation(new PointF(width, 0)))
                .include(fromScreenLocation(new PointF(0, height)))
                .include(fromScreenLocation(new PointF(width, height)))
                .build());
    }

    /** Pixels across the whole world at a zoom. */
    static double scale(double zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    /** Longitude to a share of the world's width, 0 at 180 W. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to a share of the world's height, 0 at the north edge. */
    static double y(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2;
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
