/*
 * Computes the part of an activity's window not covered by system bars, display cutouts, gesture
 * areas or tappable elements. From API R on it subtracts these insets, taken whether or not they
 * are currently visible, from the current window bounds. On older releases it returns the full
 * real display size with no insets. Each helper queries the window metrics afresh.
 */
package fentenix.core;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowMetrics;

final class WindowSafeArea {

    /**
     * Example: bounds of 0,0,1080,2400 with a top inset of 80 and a bottom inset of 48 give the
     * rectangle 0,80,1080,2352.
     */
    public static Rect getSafeContentRect(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();
            int insetsTypes = WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.systemGestures()
                    | WindowInsets.Type.tappableElement();

            Insets insets = windowMetrics
                    .getWindowInsets()
                    .getInsetsIgnoringVisibility(insetsTypes);

            return new Rect(
                    bounds.left + insets.left,
                    bounds.top + insets.top,
                    bounds.right - insets.right,
                    bounds.bottom - insets.bottom);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            @SuppressWarnings("deprecation")
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getRealMetrics(metrics);
            return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
    }

    public static int getSafeWidth(Activity activity) {
        return getSafeContentRect(activity).width();
    }

    public static int getSafeHeight(Activity activity) {
        return getSafeContentRect(activity).height();
    }

    /**
     * Uses the same inset types as getSafeContentRect. Before API R it returns 0, which matches
     * that method's full-display rectangle.
     */
    public static int getBottomInset(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int insetsTypes = WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.systemGestures()
                    | WindowInsets.Type.tappableElement();
            return activity.getWindowManager()
                    .getCurrentWindowMetrics()
                    .getWindowInsets()
                    .getInsetsIgnoringVisibility(insetsTypes)
                    .bottom;
        }
        return 0;
    }
}
