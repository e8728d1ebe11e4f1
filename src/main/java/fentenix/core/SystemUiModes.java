package fentenix.core;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Handles only system bars show/hide and keeps the root view padding synced to the insets.
 * Call init() once from a view. Then call setNavigationbarVisibility() anytime.
 */
public final class SystemUiModes {

    /**
     * Bound to the main looper so delayed applies always run on the UI thread.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * These static references are held until release() clears them.
     */
    private static Activity sActivity;
    private static View     sRoot;
    private static SurfaceHolder sSurface;
    private static final Runnable applyRunnable = new Runnable() {
        @Override public void run () {
            // This does nothing before init() or after release().
            if (sActivity == null) return;

            Window win = sActivity.getWindow();
            View decor = win.getDecorView();
            WindowInsetsControllerCompat ui = new WindowInsetsControllerCompat(win, decor);

            // Flags are read when the runnable runs, so a delayed apply uses the values current at
            // that moment, not those at scheduling time.
            if (isImmersiveMode && !isImmersiveModeBlocked) {
                ui.hide(WindowInsetsCompat.Type.systemBars());
                ui.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams lp = sActivity.getWindow().getAttributes();
                    // The flag is inverted: false draws into the cutout (SHORT_EDGES), true keeps
                    // content out of it (NEVER).
                    lp.layoutInDisplayCutoutMode = !avoidCutoutInImmersive
                            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                    sActivity.getWindow().setAttributes(lp);
                }
            } else {
                if (hideStatusBarOnly) {
                    ui.hide(WindowInsetsCompat.Type.statusBars());
                    ui.show(WindowInsetsCompat.Type.navigationBars());
                } else {
                    ui.show(WindowInsetsCompat.Type.systemBars());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams lp = sActivity.getWindow().getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                    sActivity.getWindow().setAttributes(lp);
                }
            }

            // Make sure insets apply right after toggling
            ViewCompat.requestApplyInsets(decor);
        }
    };

    public static boolean isImmersiveMode = false;
    /* blocks immersive mode - for both immersive and normal modes the bars are then shown as in normal mode */
    public static boolean isImmersiveModeBlocked = false;
    public static boolean hideStatusBarOnly = true;
    /* when true - keeps content out of the cutout during immersive (NEVER); otherwise draws into it (SHORT_EDGES) */
    public static boolean avoidCutoutInImmersive = true;

    private SystemUiModes() {
    }

    /* call once with the view whose padding and surface follow the insets */
    public static void init(Activity activity, View androidGLViewOrAnyView, SurfaceHolder surface) {
        sActivity = activity;
        sRoot     = androidGLViewOrAnyView;
        sSurface  = surface;

        /* draw behind the system bars; padding is handled by the insets listener */
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        // The bars are transparent so content drawn behind them shows through.
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            /* avoid auto scrim on gesture nav which reduces visible area */
            activity.getWindow().setNavigationBarContrastEnforced(false);
        }
        /* install the insets listener and request a first pass */
        attachInsetsHandler(activity.getWindow(), androidGLViewOrAnyView, surface);
        // This requests a first pass so the padding is set before any toggle.
        ViewCompat.requestApplyInsets(activity.getWindow().getDecorView());
    }

    /* apply current desired state immediately */
    public static void setNavigationbarVisibility() {
        setNavigationbarVisibility(0);
    }

    /* apply current desired state immediately (0 or less) or with delay (ms) */
    @SuppressWarnings({"SameParameterValue"})
    public static void setNavigationbarVisibility(int delay) {
        /* cancel previous scheduled apply to prevent flicker on rapid toggles */
        sHandler.removeCallbacks(applyRunnable);
        // With no delay the apply runs synchronously on the calling thread, which then has to be
        // the UI thread, because it changes window state.
        if (delay <= 0) applyRunnable.run(); else sHandler.postDelayed(applyRunnable, delay);
    }

    /* force re-apply insets (for example after android layout changes) */
    public static void refresh() {
        if (sActivity != null) {
            ViewCompat.requestApplyInsets(sActivity.getWindow().getDecorView());
        }
    }

    /* drop references and pending callbacks */
    public static void release() {
        // This clears every pending apply, including delayed ones, before the references are
        // dropped.
        sHandler.removeCallbacksAndMessages(null);
        sActivity = null; sRoot = null; sSurface = null;
    }

    /* helpers --------------------------------------------------------------- */
    private static void attachInsetsHandler(final Window window, final View androidGLViewOrAnyView, final SurfaceHolder surface) {
        ViewCompat.setOnApplyWindowInsetsListener(androidGLViewOrAnyView, (v, insets) -> {
            Insets cutout = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.displayCutout());
            Insets statusBars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars());
            Insets navBars    = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars());

            int left, top, right, bottom;
            // The insets are read ignoring visibility, so this is true whenever the window has a
            // navigation bar area on any side, even while that bar is hidden.
            boolean navBarVisible = (navBars.left > 0 || navBars.top > 0 || navBars.right > 0 || navBars.bottom > 0);

            if (isImmersiveMode && !isImmersiveModeBlocked) {
                // Immersive: keep cutout padding only if avoidCutoutInImmersive; otherwise zero padding for fullscreen.
                if (!avoidCutoutInImmersive) {
                    left = top = right = bottom = 0;
                } else {
                    left   = cutout.left;
                    top    = cutout.top;
                    right  = cutout.right;
                    // Bottom is always 0 here, so content reaches the bottom edge even with a
                    // bottom cutout.
                    bottom = 0;
                }
            } else {
                // Non-immersive: either hide only status bar or show both bars
                top = hideStatusBarOnly ? cutout.top : Math.max(statusBars.top, cutout.top);
                if (navBarVisible) {
                    // With cutout.left 0 and navBars.left 126, left padding is 126.
                    left   = Math.max(cutout.left,  navBars.left);
                    right  = Math.max(cutout.right, navBars.right);
                    bottom = Math.max(cutout.bottom, navBars.bottom);
                } else {
                    left   = cutout.left;
                    right  = cutout.right;
                    bottom = 0;
                }
            }

            // Apply padding so GL viewport matches visible content (prevents black bars)
            v.setPadding(left, top, right, bottom);

            /* resize GL surface after padding is applied to remove side bars */
            if (surface != null && sActivity != null) {
                // Posted so the size is read after the new padding has gone through layout; the
                // mode flags are read again when this runs, not when the insets arrived.
                v.post(() -> {
                    // Like applyRunnable, this does nothing once release() has run.
                    if (sActivity == null) return;
                    if (isImmersiveMode && !isImmersiveModeBlocked) {
                        if (avoidCutoutInImmersive) {
                            // size equals padded view content, avoids painting under cutouts
                            int w = v.getWidth() - v.getPaddingLeft() - v.getPaddingRight();
                            int h = v.getHeight() - v.getPaddingTop() - v.getPaddingBottom();
                            // Skipped while the view has no size yet or the padding fills it, so
                            // the surface keeps its previous size.
                            if (w > 0 && h > 0) surface.setFixedSize(w, h);
                        } else {
                            // allow full-screen including under cutout
                            int fullW, fullH;
                            // On R and later the current window bounds are used; before that, the
                            // real display size, which includes the system bar areas.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                android.graphics.Rect bounds = sActivity.getWindowManager().getCurrentWindowMetrics().getBounds();
                                fullW = bounds.width();
                                fullH = bounds.height();
                            } else {
                                DisplayMetrics dm = new DisplayMetrics();
                                sActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                                fullW = dm.widthPixels;
                                fullH = dm.heightPixels;
                            }
                            surface.setFixedSize(fullW, fullH);
                        }
                    } else {
                        // Normal mode always uses padded content size
                        int w = v.getWidth()  - v.getPaddingLeft() - v.getPaddingRight();
                        int h = v.getHeight() - v.getPaddingTop()  - v.getPaddingBottom();
                        if (w > 0 && h > 0) surface.setFixedSize(w, h);
                    }
                });
            }

            // The insets are returned unchanged; this listener only sets padding and surface size.
            return insets;
        });
    }
}
