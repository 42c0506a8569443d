/*
 * Stand-in for the Mapbox map SDK's MapboxMap (the SDK draws with a native renderer that does not
 * run on the JVM). It keeps the style, the camera and the listeners. A style loads and a camera
 * change ends on the main looper, as the real map does once it has drawn: the camera jumps to its
 * new place at once and reports idle when the change's duration is over. queryRenderedFeatures
 * finds the features of the visible layers under a screen box: points within an icon's reach,
 * lines within a few pixels, polygons that overlap it.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MapboxMap {
    private static final double MAX_ZOOM = 25.5;
    private static final double MAX_TILT = 60;
    private static final int ANIMATION_DURATION = 300;
    /** Half an icon's size: a point is hit this far from the query box. */
    private static final float POINT_REACH = 16;
    private static final float LINE_REACH = 4;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMoveListener> moveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).bearing(0).tilt(0).build();
    private Style style;
    private boolean styleLoaded;
    private Runnable transitionEnd;
    private CancelableCallback transitionCallback;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setStyle(Style.Builder builder) {
        setStyle(builder, null);
    }

    /** The style in place is dropped with its sources, layers and images. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style loading = new Style();
        style = loading;
        styleLoaded = false;
        mapView.handler.post(() -> {
            if (style == loading) {
                styleLoaded = true;
                if (callback != null) {
                    callback.onStyleLoaded(loading);
                }
            }
        });
    }

    /** A destroyed map's style is gone: getStyle() answers null from then on. */
    void destroy() {
        styleLoaded = false;
    }

    /** Null until the style has loaded. */
    public Style getStyle() {
        return styleLoaded ? style : null;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public float getWidth() {
        return mapView.getWidth();
    }

    public float getHeight() {
        return mapView.getHeight();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        transition(CameraUpdateFactory.newCameraPosition(cameraPosition), 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        transition(update, ANIMATION_DURATION, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        transition(update, durationMs, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        transition(update, durationMs, callback);
    }

    public void easeCamera(CameraUpdate update) {
        transition(update, ANIMATION_DURATION, null);
    }

    /**
     * The easing flag is ignored here and the camera jumps at once either way; in the real SDK the
     * flag chooses between eased and linear motion over the duration.
     */
    public void easeCamera(CameraUpdate update, int durationMs, boolean easingInterpolator, CancelableCallback callback) {
        transition(update, durationMs, callback);
    }

    /** The camera that fits the bounds into the view less the padding (left, top, right, bottom). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double tilt) {
        double west = Projection.x(bounds.getLonWest()), east = Projection.x(bounds.getLonEast());
        double north = Projection.y(bounds.getLatNorth()), south = Projection.y(bounds.getLatSouth());
        double width = Math.max(1, getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, getHeight() - padding[1] - padding[3]);
        // The fit uses the unturned, untilted box, so bearing and tilt only pass through to the
        // result; the real map fits the bounds as the view would show them once turned and tilted
        // by those values.
        double fit = Math.log(Math.min(width / (east - west), height / (south - north)) / Projection.TILE_SIZE) / Math.log(2);
        double zoom = Math.max(0, Math.min(MAX_ZOOM, fit));
        double scale = Projection.scale(zoom);
        LatLng target = Projection.latLng((west + east) / 2 - (padding[0] - padding[2]) / 2.0 / scale,
                (north + south) / 2 - (padding[1] - padding[3]) / 2.0 / scale);
        return new CameraPosition.Builder().target(target).zoom(zoom).bearing(bearing).tilt(tilt).build();
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    /** The features of the named layers (all layers if none is named) under the box, top layer first. */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        Style style = getStyle();
        if (style == null) {
            return found;
        }
        List<String> wanted = Arrays.asList(layerIds);
        List<Layer> layers = style.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            Source source = style.getSource(layer.getSourceId());
            // Only GeoJSON sources are searched, and only the layer's minimum zoom is checked; the
            // real map also finds features from vector sources and skips layers once the zoom
            // reaches their maximum.
            if ((wanted.isEmpty() || wanted.contains(layer.getId())) && source instanceof GeoJsonSource
                    && !Property.NONE.equals(layer.getVisibility().value) && camera.zoom >= layer.getMinZoom()) {
                for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(layer.getFilter())) {
                    // A hit is judged from the raw geometry with the fixed reaches above, not from
                    // the icon size, text or line width that the real map actually draws.
                    if (feature.geometry() != null && hits(feature.geometry(), box)) {
                        found.add(feature);
                    }
                }
            }
        }
        return found;
    }

    /** A plain picture of the view's size: the stand-in draws no map. */
    public void snapshot(SnapshotReadyCallback callback) {
        mapView.handler.post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            callback.onSnapshotReady(bitmap);
        });
    }

    /** Moves the camera at once; values the position leaves unset keep the current ones. */
    void jumpTo(CameraPosition position) {
        camera = new CameraPosition.Builder()
                .target(position.target != null ? position.target : camera.target)
                .zoom(Double.isNaN(position.zoom) ? camera.zoom : Math.max(0, Math.min(MAX_ZOOM, position.zoom)))
                .bearing(Double.isNaN(position.bearing) ? camera.bearing : (position.bearing % 360 + 360) % 360)
                .tilt(Double.isNaN(position.tilt) ? camera.tilt : Math.max(0, Math.min(MAX_TILT, position.tilt)))
                .build();
    }

    private void transition(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelTransition();
        jumpTo(update.getCameraPosition(this));
        transitionCallback = callback;
        transitionEnd = () -> {
            transitionEnd = null;
            transitionCallback = null;
            if (callback != null) {
                callback.onFinish();
            }
            notifyCameraIdle();
        };
        mapView.handler.postDelayed(transitionEnd, durationMs);
    }

    /** A change still under way is cut short, as a new one or a gesture does. */
    private void cancelTransition() {
        if (transitionEnd != null) {
            mapView.handler.removeCallbacks(transitionEnd);
            transitionEnd = null;
            CancelableCallback callback = transitionCallback;
            transitionCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private void notifyCameraIdle() {
        for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) {
            listener.onCameraIdle();
        }
    }

    void click(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            if (listener.onMapClick(latLng)) {
                return;
            }
        }
    }

    void moveBegin(MoveGestureDetector detector) {
        cancelTransition();
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMoveBegin(detector);
        }
    }

    /** The map follows the finger by dx, dy pixels. */
    void moveBy(float dx, float dy, MoveGestureDetector detector) {
        jumpTo(new CameraPosition.Builder().target(projection.fromScreenLocation(new PointF(getWidth() / 2 - dx, getHeight() / 2 - dy))).build());
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMove(detector);
        }
    }

    void moveEnd(MoveGestureDetector detector) {
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMoveEnd(detector);
        }
        notifyCameraIdle();
    }

    private boolean hits(Geometry geometry, RectF box) {
        if (geometry instanceof Point) {
            PointF point = screen((Point) geometry);
            return grown(box, POINT_REACH).contains(point.x, point.y);
        } else if (geometry instanceof MultiPoint) {
            return hitsAny(((MultiPoint) geometry).coordinates(), box);
        } else if (geometry instanceof LineString) {
            return crosses(((LineString) geometry).coordinates(), grown(box, LINE_REACH));
        } else if (geometry instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) geometry).coordinates()) {
                if (crosses(line, grown(box, LINE_REACH))) {
                    return true;
                }
            }
        } else if (geometry instanceof Polygon) {
            return overlaps(((Polygon) geometry).coordinates(), box);
        } else if (geometry instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) {
                if (overlaps(polygon, box)) {
                    return true;
                }
            }
        } else if (geometry instanceof GeometryCollection) {
            for (Geometry part : ((GeometryCollection) geometry).geometries()) {
                if (hits(part, box)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hitsAny(List<Point> points, RectF box) {
        for (Point point : points) {
            if (hits(point, box)) {
                return true;
            }
        }
        return false;
    }

    /** A ring edge crosses the box, or the box's centre lies inside (even-odd over the rings). */
    private boolean overlaps(List<List<Point>> rings, RectF box) {
        boolean inside = false;
        for (List<Point> ring : rings) {
            if (crosses(ring, box)) {
                return true;
            }
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                PointF a = screen(ring.get(i)), b = screen(ring.get(j));
                if ((a.y > box.centerY()) != (b.y > box.centerY())
                        && box.centerX() < (b.x - a.x) * (box.centerY() - a.y) / (b.y - a.y) + a.x) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /** Some segment of the line meets the box (Liang-Barsky clipping). */
    private boolean crosses(List<Point> line, RectF box) {
        for (int k = 1; k < line.size(); k++) {
            PointF a = screen(line.get(k - 1)), b = screen(line.get(k));
            float[] p = {a.x - b.x, b.x - a.x, a.y - b.y, b.y - a.y};
            float[] q = {a.x - box.left, box.right - a.x, a.y - box.top, box.bottom - a.y};
            float t0 = 0, t1 = 1;
            for (int i = 0; i < 4 && t0 <= t1; i++) {
                if (p[i] == 0) {
                    t0 = q[i] < 0 ? 2 : t0;
                } else if (p[i] < 0) {
                    t0 = Math.max(t0, q[i] / p[i]);
                } else {
                    t1 = Math.min(t1, q[i] / p[i]);
                }
            }
            if (t0 <= t1) {
                return true;
            }
        }
        return false;
    }

    private PointF screen(Point point) {
        return projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
    }

    private static RectF grown(RectF box, float by) {
        return new RectF(box.left - by, box.top - by, box.right + by, box.bottom + by);
    }

    public interface OnMapClickListener {
        boolean onMapClick(@NonNull LatLng point);
    }

    public interface OnMoveListener {
        void onMoveBegin(@NonNull MoveGestureDetector detector);

        void onMove(@NonNull MoveGestureDetector detector);

        void onMoveEnd(@NonNull MoveGestureDetector detector);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(@NonNull Bitmap snapshot);
    }
}
