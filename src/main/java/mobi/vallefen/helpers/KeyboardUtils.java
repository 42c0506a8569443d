/*
 * Reports when the soft keyboard opens or closes for an activity by watching global layouts of its
 * content view. A single static listener field is shared: setKeyboardVisibilityListener installs
 * it, and removeKeyboardVisibilityListener detaches it and clears it.
 */
package mobi.vallefen.helpers;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardUtils {
    public static void setKeyboardVisibilityListener(Activity activity, KeyboardVisibilityListener listener) {
        final View activityRootView = activity.findViewById(android.R.id.content);
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect r = new Rect();
            private boolean wasOpened = false;

            @Override
            public void onGlobalLayout() {
                activityRootView.getWindowVisibleDisplayFrame(r);
                // The keyboard counts as open when the part of the root view outside the visible
                // frame is more than 15% of the root height. A 2000 px root with a 1200 px frame
                // gives 800 > 300, so it is open.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                boolean isOpen = heightDiff > activityRootView.getRootView().getHeight() * 0.15;
                // wasOpened starts false, so nothing fires until the keyboard first opens.
                if (isOpen == wasOpened) {
                    return; // keyboard state hasn't changed
                }
                wasOpened = isOpen;
                listener.onKeyboardVisibilityChanged(isOpen);
            }
        };
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    private static ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    public static void removeKeyboardVisibilityListener(Activity activity) {
        final View activityRootView = activity.findViewById(android.R.id.content);
        if (globalLayoutListener != null) {
            activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            globalLayoutListener = null;
        }
    }

    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean isKeyboardVisible);
    }
}
