/*
 * Keeps one instance per Mode value, which is created and initialized on first request and reused
 * afterwards, and tracks the active instance in mode and modeID. Each startXxx method fetches an
 * instance, makes it current through setMode, which also copies its code into EmuManager.mode, and
 * then calls that mode's start with its arguments; the aspect mode is made current without any
 * start call. init must run before any lookup, because getMode reads the map. dispose disposes
 * every cached instance and empties the map, so later requests build fresh ones.
 */
package fentenix.gui_modes;

import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Map;

import fentenix.core.EmuManager;
import fentenix.core.PixelTrigger;
import fentenix.layout.widgets.ZoomWidget;

public class ModeManager {
    public static Mode modeID;
    public static BaseMode mode;
    private static Map<Mode, BaseMode> modes;

    public static void init() {
        modes = new HashMap<Mode, BaseMode>();
    }

    public static void dispose() {
        //-Na zavření všech modů
        for (Map.Entry<Mode, BaseMode> e : modes.entrySet()) {
            // Each cached mode releases its own resources before the map is cleared.
            e.getValue().dispose();
        }
        modes.clear();
    }

    public static void closeMode() {
        if (mode != null)
            mode.close();
    }

    /**
     * Returns the cached mode instance, creating and initializing it on first use.
     */
    public static BaseMode getMode(Mode m) {
        //-Pokuď existuje, tak pak nic nemusím vytvářet
        if (modes.containsKey(m))
            return modes.get(m);

        //-Pokud NEexistuje, tak vytvořit
        BaseMode mode = null;

        // A Mode value without a branch here yields null, which is returned and not cached.
        if (m == Mode.play)
            mode = new PlayMode();
        else if (m == Mode.design)
            mode = new DesignMode();
        else if (m == Mode.boundary)
            mode = new BoundaryMode();
        else if (m == Mode.findPoint)
            mode = new FindPointMode();
        else if (m == Mode.aspect)
            mode = new AspectMode();
        else if (m == Mode.zoom)
            mode = new ZoomMode();
        else if (m == Mode.findPixel)
            mode = new FindPixelMode();

        //-Přidám do fronty
        if (mode != null) {
            // Cached before init, so init runs once per instance.
            modes.put(m, mode);
            mode.init();
        }

        return mode;
    }

    public static DesignMode getDesignMode() {
        return (DesignMode) getMode(Mode.design);
    }

    public static BoundaryMode getBoundaryMode() {
        return (BoundaryMode) getMode(Mode.boundary);
    }

    public static FindPointMode getFindPointMode() {
        return (FindPointMode) getMode(Mode.findPoint);
    }

    public static FindPixelMode getFindPixelMode() {
        return (FindPixelMode) getMode(Mode.findPixel);
    }

    public static ZoomMode getZoomMode() {
        return (ZoomMode) getMode(Mode.zoom);
    }

    public static BaseMode setMode(Mode m) {
        BaseMode bm = getMode(m);

        return setMode(bm);
    }

    /**
     * Switches the current mode without calling start or close on any instance; the start methods
     * add the start call.
     */
    public static BaseMode setMode(BaseMode m) {
        mode = m;
        modeID = EmuManager.mode = mode.code();

        return mode;
    }

    public static void startDesignMode() {
        DesignMode mode = (DesignMode) getMode(Mode.design);
        setMode(mode);
        mode.start();
    }

    public static void startPlayMode() {
        PlayMode mode = (PlayMode) getMode(Mode.play);
        setMode(mode);
        mode.start();
    }

    public static void startBoundaryMode(int id, float left, float top, float right, float bottom,
                                         OnBoundaryModeListener listener) {
        BoundaryMode mode = (BoundaryMode) getMode(Mode.boundary);
        setMode(mode);
        mode.start(id, left, top, right, bottom, listener);
    }

    public static void startFindPointMode(float left, float top, OnFindPointModeListener listener) {
        FindPointMode mode = (FindPointMode) getMode(Mode.findPoint);
        setMode(mode);
        mode.start(left, top, listener);
    }

    public static void startFindPixelMode(PixelTrigger pt, OnFindPixelModeListener listener) {
        FindPixelMode mode = (FindPixelMode) getMode(Mode.findPixel);
        setMode(mode);
        mode.start(pt, listener);
    }

    public static void startZoomMode(ZoomWidget zw, int s) {
        ZoomMode mode = (ZoomMode) getMode(Mode.zoom);
        setMode(mode);
        mode.start(zw, s);
    }

    public static void startAspectMode() {
        setMode(Mode.aspect);
    }

    /**
     * Clears the toolbar's remembered position before the active mode reacts; a mode must already
     * be set.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        ModeToolbar.lastX = ModeToolbar.lastY = 0;
        mode.onConfigurationChanged(newConfig);
    }

    /**
     * Callback passed through startBoundaryMode, receiving the final rectangle edges.
     */
    public interface OnBoundaryModeListener {
        void onFinish(float left, float top, float right, float bottom);
    }

    public interface OnFindPointModeListener {
        void onFinish(float left, float top);
    }

    /**
     * Callbacks passed through startFindPixelMode for trigger settings, video buffer updates and
     * completion.
     */
    public interface OnFindPixelModeListener {
        void onTriggerSettings(PixelTrigger trigger);

        void onVideoBufferUpdate(PixelTrigger trigger);

        void onFinish();
    }
}
