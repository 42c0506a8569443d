/*
 * Stand-in for the Mapbox map SDK's MapView (the SDK draws with a native renderer that does not run
 * on the JVM): a plain FrameLayout holding one MapboxMap. A touch that goes down and up within the
 * touch slop is a tap and reaches the map-click listeners with the point under it; a touch that
 * goes further drags the map (begin, move, end to the move listeners, then camera idle). The
 * lifecycle calls keep the camera across a saved state and drop pending callbacks and the style on
 * destroy.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends FrameLayout {
    private static final String CAMERA_STATE = "mapbox_camera";
    final Handler handler = new Handler(Looper.getMainLooper());
    private final MapboxMap map = new MapboxMap(this);
    private final MoveGestureDetector moveGestureDetector;
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean moving;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        moveGestureDetector = new AndroidGesturesManager(context).getMoveGestureDetector();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(CAMERA_STATE) : null;
        if (camera != null) {
            map.jumpTo(new CameraPosition.Builder().target(new LatLng(camera[0], camera[1]))
                    .zoom(camera[2]).bearing(camera[3]).tilt(camera[4]).build());
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(CAMERA_STATE, new double[]{camera.target.getLatitude(), camera.target.getLongitude(),
                camera.zoom, camera.bearing, camera.tilt});
    }

    /**
     * This and the lifecycle calls below are empty here, whereas in the Mapbox SDK they drive the
     * map's rendering.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        map.destroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moving = false;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!moving && map.getUiSettings().isScrollGesturesEnabled()
                        && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    moving = true;
                    map.moveBegin(moveGestureDetector);
                }
                if (moving) {
                    map.moveBy(event.getX() - lastX, event.getY() - lastY, moveGestureDetector);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (moving) {
                        map.moveEnd(moveGestureDetector);
                    } else if (Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
                        map.click(new PointF(event.getX(), event.getY()));
                    }
                    moving = false;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (moving) {
                    map.moveEnd(moveGestureDetector);
                }
                moving = false;
                return true;
            // Second-finger events fall through to here, so this stub has no pinch zoom or
            // rotation, both of which the Mapbox SDK handles.
            default:
                return super.onTouchEvent(event);
        }
    }
}
