/*
 * Turns fling gestures into four direction callbacks for subclasses to override; by default each
 * callback does nothing.
 */
package mobi.vallefen.helpers;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * The distance is in pixels and the speed in pixels per second, the units GestureDetector
     * reports.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    public void onSwipeRight() {
        return;
    }

    public void onSwipeLeft() {
        return;
    }

    public void onSwipeUp() {
        return;
    }

    public void onSwipeDown() {
        return;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();
        // The axis with the larger movement decides the direction: diffX = -150 with diffY = 40 at
        // velocityX = -300 calls onSwipeLeft, while a 90-pixel move returns false and leaves the
        // event unconsumed.
        if (Math.abs(diffX) > Math.abs(diffY)) {
            if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0)
                    onSwipeRight();
                else
                    onSwipeLeft();
                return true;
            }
        } else {
            if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffY > 0)
                    onSwipeDown();
                else
                    onSwipeUp();
                return true;
            }
        }

        return false;
    }
}
