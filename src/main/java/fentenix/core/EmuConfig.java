package fentenix.core;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.graphics.VideoScaleMode;
import fentenix.layout.Layout;
import fentenix.mouse.MouseButton;
import fentenix.mouse.MouseType;

/**
 * The game's layouts.xml: its layouts and the play settings that go with them. The settings are
 * static so every part reads them directly; the constructor puts them back to their defaults, so
 * a file read (or a new config) never keeps values of the previous game.
 */
@Root(name = "config", strict = false)
public class EmuConfig {
    @ElementList(name = "layouts", required = false)
    public static List<Layout> layouts;

    @Element(required = false)
    public static MouseType mouse_type;
    @Element(required = false)
    public static MouseButton mouse_button;
    @Element(required = false)
    public static boolean hideNavigationBar;
    @Element(required = false)
    public static boolean dimNavigationBar;
    @Element(required = false)
    public static String startupWidgetID;
    @Element(required = false)
    public static boolean startupWidgetEnabled;
    @Element(required = false)
    public static boolean microsoftMouseFix;
    @Element(required = false)
    public static boolean blockAbsoluteMove;
    @Element(required = false)
    public static boolean moveMouseInHybridMode;
    @Element(required = false)
    public static boolean vibrateInDesignMode;

    // picture size and position, landscape and portrait (P)
    @Element(required = false)
    public static VideoScaleMode videoScale;
    @Element(required = false)
    public static VideoScaleMode videoScaleP;
    @Element(required = false)
    public static int scaleFactor;
    @Element(required = false)
    public static int scaleFactorP;
    @Element(required = false)
    public static int scaleWidth;
    @Element(required = false)
    public static int scaleWidthP;
    @Element(required = false)
    public static int scaleHeight;
    @Element(required = false)
    public static int scaleHeightP;
    @Element(required = false)
    public static double percVideoSceneShiftX;
    @Element(required = false)
    public static double percVideoSceneShiftY;
    @Element(required = false)
    public static double percVideoScenePShiftX;
    @Element(required = false)
    public static double percVideoScenePShiftY;

    /** Set once the layouts were initialised for the first screen size. */
    public boolean isInitialized;

    public EmuConfig() {
        layouts = null;
        mouse_type = MouseType.absolute;
        mouse_button = MouseButton.left;
        hideNavigationBar = false;
        dimNavigationBar = false;
        startupWidgetID = null;
        startupWidgetEnabled = false;
        microsoftMouseFix = false;
        blockAbsoluteMove = false;
        moveMouseInHybridMode = false;
        vibrateInDesignMode = true;
        videoScale = videoScaleP = VideoScaleMode.fit_screen;
        scaleFactor = scaleFactorP = 100;
        scaleWidth = scaleWidthP = 100;
        scaleHeight = scaleHeightP = 100;
        percVideoSceneShiftX = percVideoSceneShiftY = 0;
        percVideoScenePShiftX = percVideoScenePShiftY = 0;
    }

    public void init() {
        for (Layout layout : layouts)
            layout.init();
        isInitialized = true;
    }

    /** Writes the current config to the game's layouts.xml, with pending new and deleted widgets settled first. */
    public static void save() {
        EmuManager.finishNewWidgets();
        EmuManager.finishDeletedWidgets();
        try {
            Global.writeXml(EmuManager.emuConfig, new AndroidFile(Global.currentGameRootPath, "layouts.xml"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
