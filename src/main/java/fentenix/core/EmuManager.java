/*
 * Static hub that connects the emulation activity, the GUI modes and the on-screen widget layouts.
 * init stores an activity listener, starts play mode, loads fonts, loopers and scripts, then loads
 * layouts.xml into EmuConfig and picks its first layout as current. The listener later receives
 * pause, quit, mouse-type, keyboard and widget-dialog requests. Touch and key input is dropped
 * while blockEvents is set and otherwise goes to ModeManager.mode, and most hit tests walk the
 * current layout's layers from the top down. The draw call also drains a ring buffer of textures
 * and GL shapes queued for deletion. Widget creation and deletion are staged in lists that
 * finishNewWidgets and finishDeletedWidgets complete later.
 */
package fentenix.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.IO.Files;
import fentenix.IO.SAFSupport;
import fentenix.controls.DialogManager;
import fentenix.dosbox.Input;
import fentenix.fonts.ExternalFonts;
import fentenix.gestures.DoubleTapItem;
import fentenix.gestures.LongPressItem;
import fentenix.gestures.Swipes;
import fentenix.gestures.TwoPointTapItem;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.ScreenDesign;
import fentenix.graphics.opengl.GLLines;
import fentenix.graphics.opengl.GLRectangle;
import fentenix.graphics.opengl.GLTexture;
import fentenix.graphics.opengl.TexturesManager;
import fentenix.gui_modes.Mode;
import fentenix.gui_modes.ModeManager;
import fentenix.gui_modes.ModeToolbar;
import fentenix.gui_modes.WidgetConfigurationDialog;
import fentenix.keyboard.SystemKeyboard;
import fentenix.layout.Layer;
import fentenix.layout.Layout;
import fentenix.layout.widgets.Combo;
import fentenix.layout.widgets.DungeonWidget;
import fentenix.layout.widgets.Folder;
import fentenix.layout.widgets.FolderDialog;
import fentenix.layout.widgets.Journal;
import fentenix.layout.widgets.KeyWidget;
import fentenix.layout.widgets.LooperWidget;
import fentenix.layout.widgets.MouseTypeAction;
import fentenix.layout.widgets.PointClick;
import fentenix.layout.widgets.SpecialAction;
import fentenix.layout.widgets.TouchMouseAction;
import fentenix.layout.widgets.VirtualDpad;
import fentenix.layout.widgets.Walkthrough;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetDialog;
import fentenix.layout.widgets.WidgetFinder;
import fentenix.layout.widgets.WidgetType;
import fentenix.layout.widgets.ZoomWidget;
import fentenix.logging.Log;
import fentenix.logging.MessageInfo;
import fentenix.mapper.Loopers;
import fentenix.mapper.Mapper;
import fentenix.mapper.MapperProfileItemType;
import fentenix.mapper.Tilt;
import fentenix.mouse.MouseButton;
import fentenix.mouse.MouseType;
import fentenix.mouse.PhysicalMouse;

/** This class is a bridge between the emulation activity and different modes.
 * For example it is being used by play mode, design mode, aspect mode or any other mode
 * to communicate with the emulation activity. */

public class EmuManager
{
    // region Listener
    public interface onEmuManagerEventListener {
        public void onQuit();
        /**
         * Its return value becomes isPaused in pause, so returning false leaves the manager marked
         * as running.
         */
        public boolean onPause();
        /**
         * unPause stores the negation of this result, so returning false keeps isPaused true.
         */
        public boolean onUnPause();
        /**
         * Called at the end of init, just before initialized is set.
         */
        public void onInit();
        /**
         * Called by setMouseType on every change, but by setTemporaryMouseType only for a type
         * other than none.
         */
        public void onMouseTypeChange(MouseType mouseType);
        public void onNativeOption(NativeOption option, int option_data, String option_text);
        public void onApplicationDispose(boolean finishing);
        public void onNewWidget(float x, float y);
        /**
         * multi is false when called from getWidgetConfigurationDialog and true when called from
         * getMultiWidgetConfigurationDialog.
         */
        public WidgetConfigurationDialog onGetWidgetConfigurationWindow(Widget widget, boolean multi);
        public void onNativeMessageCode(int code);
        /**
         * Called the first time a system keyboard is shown or toggled; the result is cached in
         * systemKeyboard until reset clears it.
         */
        public SystemKeyboard onCreateSystemKeyboard();
        public void onMainMenuShow();
    }
    /**
     * Set by init. Most forwarding methods below call it without a null check, so they assume init
     * ran with a listener; only init and showNativeMessageByCode tolerate null.
     */
    private static onEmuManagerEventListener managerEvent;
    // endregion

    // region Variables
    public static boolean double_click;
    public static boolean relMouseYLock;
    /**
     * Set at the very end of init, after onInit; dispose does not clear it.
     */
    public static boolean initialized;
    // when set, touch and key events are ignored
    public static boolean blockEvents;
    public static boolean isImmersiveMode;
    public static boolean isImmersiveModeBlocked;
    public static boolean isDimMode;
    /**
     * Holds the listener's answer from pause or unPause rather than a state tracked here.
     */
    public static boolean isPaused;
    public static boolean isSaveStateEnabled;
    /**
     * Flipped by hideAllButtons; init restores it to true.
     */
    public static boolean showAllButtons = true;
    public static int systemWidgetDialogsCount;
    public static int immersiveModeFlags = 0x1606;
    /** A list containing action triggers by pixel that needs to be executed in game thread */
    public static List<PixelTrigger> triggersToExecute;
    /**
     * Loaded or created by loadLayouts; onGameScreenSizeChange locks on this instance, so it must
     * be non-null before the first screen size arrives.
     */
    public static EmuConfig emuConfig;
    /**
     * Layout used by hit tests, triggers and widget edits; loadLayouts points it at the first
     * entry of EmuConfig.layouts once loading gets that far.
     */
    public static Layout current;
    // mouse button used unless a temporary mouse button is set
    public static MouseButton mouse_button;
    /**
     * MouseButton.disabled means no temporary button, so getMouseButton falls back to
     * mouse_button.
     */
    private static MouseButton temp_mouse_button = MouseButton.disabled;
    // temporary mouse type, overrides the configured one unless it is none
    private static MouseType temp_mouse_type = MouseType.none;
    // current gui mode (play, design, aspect, ...)
    public static Mode mode;
    public static SystemKeyboard systemKeyboard;
    /**
     * Capacity of the graphic trash ring. One read index and one write index share it, and equal
     * indices mean the ring is empty.
     */
    private static final int graphicTrashMax = 128;
    /**
     * Allocated on the first addGraphicTrash call and reused afterwards.
     */
    private static Object[] graphicTrash;
    /**
     * Only deleteGraphicTrash advances the read index and only addGraphicTrash advances the write
     * index. They are volatile, so a slot stored before the write index moves is visible to the
     * drawing side once it sees the new index.
     */
    private static volatile int graphicTrashReadIndex;
    private static volatile int graphicTrashWriteIndex;
    /**
     * Widgets queued by addNewWidget whose onFirstSave is still pending; created lazily and
     * emptied by finishNewWidgets.
     */
    private static List<Widget> newWidgets = null;
    /**
     * Widgets removed by deleteWidget that still await their delete call in finishDeletedWidgets.
     */
    private static List<Widget> deletedWidgets = null;
    // endregion

    /**  Resets references */
    public static void reset()
    {
        // Dropping the keyboard makes the next show or toggle ask the listener for a fresh one.
        systemKeyboard = null;
    }

    /**
     * Order matters here. The listener is stored first, play mode exists before layouts load,
     * scripts load before layouts, and Tilt and the toolbar start after layouts. Calling it again
     * resets the pause, dialog-count, event-blocking and widget staging state.
     */
    public static void init(onEmuManagerEventListener managerEvent)
    {
        isPaused = false;
        EmuManager.managerEvent = managerEvent;
        showAllButtons = true;
        systemWidgetDialogsCount = 0;
        blockEvents = false;
        newWidgets = null;
        deletedWidgets = null;
        // A fresh list on each init; it also serves as the monitor that runTriggers waits on.
        triggersToExecute = new LinkedList<>();

        // create modes
        ModeManager.init();
        ModeManager.startPlayMode();

        // create dialogs
        DialogManager.init();

        ExternalFonts.load();
        Loopers.load();

        // load scripts before layouts
        LayoutScriptContext.init();
        LayoutScripts.load();

        // Sets emuConfig, current, mouse_button and the immersive and dim flags that the
        // setNavigationbarVisibility call below reads.
        loadLayouts();
        EmuSignal.init();

        // init physical mouse manager
        PhysicalMouse.init();

        // init tilt config after layouts are loaded
        Tilt.init();

        ModeToolbar.init();

        setNavigationbarVisibility(0);

        // Stored for SAFSupport; dispose sets it back to null.
        SAFSupport.resolver = Global.context.getContentResolver();

        // onInit runs only when a listener was given, but initialized is set either way.
        if (managerEvent != null) managerEvent.onInit();
        initialized = true;
    }

    /**
     * Sets blockEvents first, so touch and key input arriving during teardown is ignored until
     * init clears it. Layouts, emuConfig and current are left in place.
     */
    public static void dispose()
    {
        blockEvents = true;
        SAFSupport.resolver = null;
        Tilt.dispose();
        ModeManager.dispose();
        ModeToolbar.dispose();
        ExternalFonts.clear();
    }

    /**
     * Lets every widget in the current layout react to a new emulator orientation. A null layout
     * does nothing. An exception from any widget ends the loop and is only logged, so the widgets
     * after it keep their old positions.
     */
    private static void swapWidgetPosition(int emuOrientation)
    {
        try
        {
            Layout layout = EmuManager.current;
            if (layout == null)
            {
                return;
            }

            for (Layer layer : layout.layers)
            {
                for (Widget widget : layer.widgets)
                {
                    widget.onOrientationChange(emuOrientation);
                }
            }
        }
        catch (Exception ex)
        {
            Log.log("swapWidgetPosition : " + ex.getMessage());
        }
    }

    // region Layouts and other xml serializables

    /** Load Layouts from <code>file</code>. Or create new configuration if the file does not exists.
     * Then init <code>current</code> with first configuration from stored layouts */
    private static void loadLayouts()
    {
        // Per-game file under the game's root path; a converted copy and a backup are written next
        // to it.
        AndroidFile file = new AndroidFile(Global.currentGameRootPath, "layouts.xml");

        try
        {
            BitmapCache.init();

            // convert previous versions that have package like ralrolia.magicbox
            // load them
            if (file.exists())
            {
                try
                {
                    emuConfig = Global.loadXml(EmuConfig.class, file);
                }
                catch (Exception e)
                {
                    // A null message is handled like any other unreadable file.
                    String msg = e.getMessage();
                    // if exception occurs because old package in the name exists then convert the old xml to new format
                    if (msg != null && msg.contains("ralrolia.magicbox"))
                    {
                        // If conversion fails, the game starts with a new configuration, as when
                        // the file cannot be read.
                        if (!convertLayout(Global.currentGameRootPath, file, msg)) emuConfig = new EmuConfig();
                    }
                    else
                    {
                        // An unreadable file is left as it is and the game starts with a new
                        // configuration, as without one.
                        e.printStackTrace();
                        emuConfig = new EmuConfig();
                    }
                }

                // Applied on every load of an existing file, including after a failed conversion,
                // so a saved physical mouse type is not restored at start-up.
                if (EmuConfig.mouse_type == MouseType.physical) EmuConfig.mouse_type = MouseType.relative;
            }
            else emuConfig = new EmuConfig();

            // fix for layouts being null in layouts.xml
            if (EmuConfig.layouts == null)
            {
                // Together with the next check, this guarantees at least one layout, so current
                // below is set from a non-empty list.
                EmuConfig.layouts = new ArrayList<>();
            }

            // if there are no layouts in configuration then create one
            if (EmuConfig.layouts.size() == 0)
            {
                EmuConfig.layouts.add(new Layout());
            }

            // The first stored layout is always the one shown on start.
            current = EmuConfig.layouts.get(0);

            // setup preferences for system ui (immersive, visibility on/off,etc)
            isImmersiveMode = EmuConfig.hideNavigationBar;
            // Blocking is cleared on every load; only the immersive and dim settings come from the
            // config.
            isImmersiveModeBlocked = false;
            isDimMode = EmuConfig.dimNavigationBar;

            // reapply navigation bar visibility whenever the system UI visibility changes
            if (isImmersiveMode || isDimMode)
            {
                ((Activity) Global.context).getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener()
                {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility)
                    {
                        // Each system UI visibility change reapplies the configured mode through
                        // the same method.
                        setNavigationbarVisibility(1000);
                    }
                });
            }
        }
        catch (Exception e)
        {
            // A failure here keeps whatever was assigned before it, and mouse_button below is
            // still read from EmuConfig.
            e.printStackTrace();
        }

        mouse_button = EmuConfig.mouse_button;
    }

    /** Applies navigation bar visibility depending on immersive and dim mode settings */
    public static void setNavigationbarVisibility()
    {
        // Same as calling with a delay of zero.
        setNavigationbarVisibility(0);
    }

    /**
     * Only immersive mode causes a change while either flag is set. With dim mode alone, or while
     * immersive mode is blocked, SystemUiModes is left untouched. With neither flag set, immersive
     * mode is switched off there. Example: isImmersiveMode false and isDimMode true passes the
     * outer check, fails the inner one, and does nothing.
     */
    public static void setNavigationbarVisibility(int delay)
    {
        if (isImmersiveMode || isDimMode)
        {
            if (isImmersiveMode && !isImmersiveModeBlocked)
            {
                SystemUiModes.isImmersiveMode = true;
                SystemUiModes.isImmersiveModeBlocked = false;
                SystemUiModes.setNavigationbarVisibility();
            }
        }
        else
        {
            SystemUiModes.isImmersiveMode = false;
            SystemUiModes.isImmersiveModeBlocked = false;
            SystemUiModes.setNavigationbarVisibility();
        }
    }

    /**
     * msg must be non-null. Donated builds convert only from ralrolia.magicbox. Other builds use
     * the lite package when the message names it and the free package otherwise. Returns false
     * without touching files when there is nothing to convert, and on any exception.
     */
    public static boolean convertLayout(String layoutDir, AndroidFile xmlFile, String msg)
    {
        String oldPackage;
        // Example for a non-donated build: a message naming the lite package picks it as
        // oldPackage, and any other message falls back to the free package. So only donated builds
        // can return false before touching any file.
        String newPackage;

        // determine what old package has to be replaced in layout.xml
        if(Global.isDonated) oldPackage = !msg.contains("ralrolia.magicbox") ? null : "ralrolia.magicbox";
        else oldPackage = !msg.contains("ralrolia.magicbox.lite") ? "ralrolia.magicbox.free" : "ralrolia.magicbox.lite";

        try
        {
            if (oldPackage != null)
            {
                // Every occurrence of the old package anywhere in the text is rewritten to this
                // one, after the widget class renames below.
                newPackage = "fentenix.layout.widgets";

                // read old layouts.xml
                String xml = Files.readTextFile(new AndroidFile(layoutDir,"layouts.xml"));

                // replace all widgets that needs renaming
                xml = xml.replace(".uiKeyWidget", ".KeyWidget");
                // Renames are plain substring replacements over the whole file, so matching text
                // outside class names changes too.
                xml = xml.replace(".uiSpecialAction", ".SpecialAction");
                xml = xml.replace(".uiTouchAction", ".TouchMouseAction");

                // Donated builds also rename these widget classes, which non-donated conversions
                // leave as they are.
                if(Global.isDonated)
                {
                    xml = xml.replace(".uiMouseTypeAction", ".MouseTypeAction");
                    xml = xml.replace(".uiDpad", ".VirtualDpad");
                    xml = xml.replace(".uiFolder", ".Folder");
                    xml = xml.replace(".uiJournal", ".Journal");
                    xml = xml.replace(".uiWalkthrough", ".Walkthrough");
                    xml = xml.replace(".uiCombo", ".Combo");
                    xml = xml.replace(".uiPointClick", ".PointClick");
                    xml = xml.replace(".uiJoystickButton", ".JoystickButton");
                }

                // replace old package name with a new one
                xml = xml.replace(oldPackage, newPackage);

                // save new xml
                AndroidFile newXmlFile = new AndroidFile(layoutDir, "layouts_new.xml");
                // Written to a separate file first, so the original stays intact if writing fails.
                Files.writeTextFile(newXmlFile, xml);

                // delete old backup
                AndroidFile backupFile = new AndroidFile(layoutDir, "backup_layouts.xml");
                // Only one backup is kept: any earlier backup is removed before the original takes
                // its name.
                if (backupFile.exists()) backupFile.delete();

                // rename original to a backup one
                xmlFile.renameTo(backupFile);

                // rename new file to the original name
                xmlFile = new AndroidFile(layoutDir, "layouts.xml");

                // The converted file now takes the original name, and the old content remains in
                // backup_layouts.xml.
                newXmlFile.renameTo(xmlFile);

                // A parse failure here is caught below and returns false, which makes loadLayouts
                // start with a new configuration.
                emuConfig = Global.loadXml(EmuConfig.class, xmlFile);
                return true;
            }
            else return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    // endregion

    // region Utils
    public static Widget findWidgetByName(String widgetName)
    {
        // Null, empty and whitespace-only names never match.
        if (widgetName == null || widgetName.trim().equals("")) {
            return null;
        }

        // search actual layout layers for a widget with specified name
        for (Layer layer : current.layers) {
            // Layers are searched from first to last, and folders one level deep, so the first
            // widget with that name in this order wins. current must be set.
            for (Widget widget : layer.widgets) {
                if (widget.getName().equals(widgetName)) {
                    return widget;
                }

                // search widgets in folders
                if (widget.getType() == WidgetType.folder) {
                    for (Widget w : ((Folder) widget).getWidgets()) {
                        if (w.getName().equals(widgetName)) {
                            return w;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fills widget_stack with the widgets under the point, from the topmost layer and widget down,
     * and returns how many were stored. The array must be large enough for every possible hit.
     */
    public static int findWidgets(Widget[] widget_stack, float x, float y)
    {
        int result = 0;

        //search all layers
        int i = current.layers.size(), r;
        // Only play mode skips non-layout and hidden widgets; other modes can hit them.
        boolean play = mode == Mode.play;

        while (i > 0)
        {
            Layer layer = current.layers.get(--i);

            if (!layer.isVisible) continue;

            // search all widgets in layer
            r = layer.widgets.size();
            while (r > 0)
            {
                Widget widget = layer.widgets.get(--r);

                if ((widget.isNonLayout() || widget.isHidden) && play) continue;

                if (widget.containsPoint(x, y))
                {
                    widget_stack[result] = widget;
                    result++;
                    // A widget that is not pass-through ends the search, so widgets beneath it are
                    // not reported. Example: a pass-through widget over a normal one yields 2,
                    // with the pass-through one at index 0.
                    if (!widget.isPassThrough) return result;
                }
            }

            // A modal layer stops the search after its own widgets, even when nothing was hit, so
            // layers below it are unreachable. An invisible modal layer is skipped before this
            // check and does not block.
            if (layer.isModal) break;
        }
        return result;
    }

    /**
     * Returns the topmost widget under the point. Unlike findWidgets it ignores modal layers and
     * pass-through, so it can return a widget below a modal layer.
     */
    public static Widget findWidget(float x, float y)
    {
        //search all layers
        int i = current.layers.size(), r;
        boolean play = mode == Mode.play;

        while (i > 0)
        {
            Layer layer = current.layers.get(--i);

            if (!layer.isVisible) continue;

            // search all widgets in layer
            r = layer.widgets.size();
            while (r > 0)
            {
                Widget widget = layer.widgets.get(--r);

                if ((widget.isNonLayout() || widget.isHidden) && play) continue;

                if (widget.containsPoint(x, y)) return widget;
            }
        }
        return null;
    }

    /**
     * Searches one layer from the top down. In design mode only locked widgets are candidates; in
     * play mode non-layout and hidden ones are skipped.
     */
    public static Widget findWidget(float x, float y, Layer layer)
    {
        if (layer == null) return null;

        boolean play = mode == Mode.play;
        boolean design = mode == Mode.design;
        int r = layer.widgets.size();

        while (r > 0)
        {
            Widget widget = layer.widgets.get(--r);

            if ((widget.isNonLayout() || widget.isHidden) && play) continue;

            if (design && !widget.isLocked()) continue;

            if (widget.containsPoint(x, y)) return widget;
        }
        return null;
    }

    /**
     * Searches visible layers of the current layout from first to last and returns the first
     * widget holding the pointer, whatever the mode.
     */
    public static Widget findWidgetByPointerID(int pointerID)
    {
        for (Layer layer : current.layers)
        {
            if(!layer.isVisible) continue;

            for (Widget widget : layer.widgets)
            {
                if (widget.hasPointerID(pointerID)) return widget;
            }
        }
        return null;
    }

    /**
     * Uses an exact, case-sensitive name match and returns the first layer with that name.
     */
    public static Layer findLayerByName(String layer_name)
    {
        for (Layer layer : current.layers)
        {
            if (layer.name.equals(layer_name)) return layer;
        }
        return null;
    }
    // endregion

    // region Mouse

    public static boolean isMouseDisabled()
    {
        // A temporary disabled type also counts, since getMouseType prefers the temporary type.
        return getMouseType() == MouseType.disabled;
    }

    public static MouseButton getMouseButton()
    {
        if (temp_mouse_button != MouseButton.disabled) return temp_mouse_button;
        else return mouse_button;
    }

    /**
     * Changes only the configured button, so it has no visible effect while a temporary button is
     * set.
     */
    public static void setMouseButton(MouseButton button)
    {
        mouse_button = button;
    }

    /**
     * Setting none clears the override without calling the listener; any other type is reported
     * through onMouseTypeChange.
     */
    public static void setTemporaryMouseType(MouseType temp_type)
    {
        temp_mouse_type = temp_type;
        if (temp_type != MouseType.none) managerEvent.onMouseTypeChange(temp_type);
    }

    public static MouseType getTemporaryMouseType()
    {
        return temp_mouse_type;
    }

    public static void setTemporaryMouseButton(MouseButton button)
    {
        temp_mouse_button = button;
    }

    public static MouseButton getTemporaryMouseButton()
    {
        return temp_mouse_button;
    }

    /**
     * Resolution order: a temporary type other than none, otherwise the type stored in EmuConfig.
     */
    public static MouseType getMouseType()
    {
        if (temp_mouse_type != MouseType.none) return temp_mouse_type;
        else return EmuConfig.mouse_type;
    }

    /**
     * Writes the configured type and notifies the listener even while a temporary type overrides
     * it, so the reported type can differ from what getMouseType returns.
     */
    public static void setMouseType(MouseType type)
    {
        EmuConfig.mouse_type = type;
        managerEvent.onMouseTypeChange(type);
    }
    // endregion

    // region Events

    public static boolean onTouch(MotionEvent event)
    {
        // While events are blocked, the event is reported as not handled.
        if(blockEvents) return false;

        return ModeManager.mode.onTouch(event);
    }

    /** Basic layout configuration for current game */
    public static List<Layout> getLayouts()
    {
        // Static list held by EmuConfig; its first entry becomes current at load time.
        return EmuConfig.layouts;
    }

    /** Currently used layout by play mode */
    public static Layout getCurrentLayout()
    {
        return current;
    }

    public static void pause()
    {
        isPaused = managerEvent.onPause();
    }

    public static void unPause()
    {
        isPaused = !managerEvent.onUnPause();
    }

    public static void hideAllButtons(Widget activator)
    {
        hideAllButtons(activator, true);
    }

    /**
     * Toggles rather than sets: each call flips showAllButtons, so two calls restore the previous
     * state. activator is used only when hiding, and quick requests an immediate redraw.
     */
    public static void hideAllButtons(Widget activator, boolean quick)
    {
        showAllButtons = !showAllButtons;

        if (showAllButtons) current.showAllButtons();
        else current.hideAllButtons(activator);

        if (quick) EmuVideo.redraw();
    }

    public static void quit()
    {
        managerEvent.onQuit();
    }

    /**
     * Pending trash is deleted right after the mode draws, inside the same call, so deletions run
     * on whichever thread draws frames.
     */
    public static void draw(GLTexture tex, boolean force)
    {
        ModeManager.mode.draw(tex, force);
        if (graphicTrash != null && graphicTrashReadIndex != graphicTrashWriteIndex)
        {
            deleteGraphicTrash();
        }
    }
    // endregion

    // region Design Mode

    public static void addWidget(Layer layer, Widget widget)
    {
        // parentLayer is set first so removeWidget can later find the owning layer.
        widget.parentLayer = layer;
        if (mode == Mode.design)
        {
            // In design mode the widget gets its design index before it joins the layer and is
            // selected afterwards.
            widget.setDesignIndex();
            layer.addWidget(widget);

            ModeManager.getDesignMode().select(widget);
        }
        else {layer.addWidget(widget);}

        //mark layer and layout as edited
        layer.setEdited();
    }

    /**
     * Returns false for a widget that was never attached to a layer; otherwise returns the layer's
     * own result.
     */
    public static boolean removeWidget(Widget widget)
    {
        if(widget.parentLayer != null) return widget.parentLayer.removeWidget(widget, true);
        else return false;
    }

    /**
     * Detaches the widget from its layer, the swipes, combos, the startup setting, mapper bindings
     * and pixel triggers, then queues it for finishDeletedWidgets. It also leaves newWidgets, so
     * onFirstSave is not called for a widget deleted before it was first saved.
     */
    public static void deleteWidget(final Widget widget)
    {
        removeWidget(widget);
        getCurrentLayout().swipes.unSwipeWidget(widget);

        // find all combo widgets and unset the widget
        WidgetFinder finder = new WidgetFinder();
        finder.setOnWidgetFinderEventListener(new WidgetFinder.WidgetFinderEventListener()
        {
            @Override
            public boolean onFind(Widget w)
            {
                if (w.getType() == WidgetType.combo) ((Combo)w).unset(widget);
                return false;
            }
        });
        finder.get(new WidgetType[] {WidgetType.combo}, true, true);

        // Unset start widget
        if (EmuConfig.startupWidgetID!= null && EmuConfig.startupWidgetID.equals(widget.getName()))
        {
            // Deleting the startup widget turns the startup feature off instead of keeping a name
            // that no longer exists.
            EmuConfig.startupWidgetEnabled = false;
            EmuConfig.startupWidgetID = null;
        }

        // unbind from profile
        Mapper.unbound(MapperProfileItemType.widget, widget.getName());

        List<PixelTrigger> triggers = current.triggers;
        // current.triggers must be non-null here.
        if(triggers.size() > 0) for(PixelTrigger trigger : triggers) trigger.unboundWidget(widget);

        if (newWidgets != null)
        {
            if(newWidgets.contains(widget))
            {
                newWidgets.remove(widget);
            }
        }

        // not disposed here, finishDeletedWidgets deletes it later
        if (deletedWidgets == null)
        {
            deletedWidgets = new LinkedList<>();
        }

        deletedWidgets.add(widget);
    }

    /** Adds an object to graphic trash to be deleted later. A graphic trash should only contain String (texture path), GLRectangle or GLLines */
    public static void addGraphicTrash(Object trash)
    {
        if (graphicTrash == null) graphicTrash = new Object[graphicTrashMax];

        // The write is refused when it would leave the write index one short of the read index, so
        // the ring holds at most 126 pending items. Example: with read index 0, a write at slot
        // 125 moves the write index to 126. The next call sees (126 + 2) % 128 == 0 and drops its
        // object.
        if ((graphicTrashWriteIndex + 2) % graphicTrashMax == graphicTrashReadIndex) return; //no overflow plz

        // The slot is filled before the index moves, so a reader that sees the new write index
        // also sees the stored object.
        graphicTrash[graphicTrashWriteIndex] = trash;
        graphicTrashWriteIndex = (graphicTrashWriteIndex + 1) % graphicTrashMax;
        if (Log.DEBUG) Log.log("EmuManager.addGraphicTrash writeIndex : " + graphicTrashWriteIndex);
    }

    /** Deletes objects from graphic trash until read index reaches write index */
    private static void deleteGraphicTrash()
    {
        // Drains every slot between the read and the write index, including items added while it
        // runs.
        while (graphicTrashReadIndex != graphicTrashWriteIndex)
        {
            if (Log.DEBUG)
                Log.log(String.format("EmuManager.deleteGraphicTrash rwIndex [%d,%d]", graphicTrashReadIndex, graphicTrashWriteIndex));

            Object object = graphicTrash[graphicTrashReadIndex];
            // Clearing the slot releases the array's reference, so the object is not kept alive by
            // the ring.
            graphicTrash[graphicTrashReadIndex] = null; //destroy removed reference
            // Objects of any other type get no action, but their slot is still consumed.
            if (object instanceof String)
            {
                TexturesManager.deleteTexture((String)object);
                if (Log.DEBUG) Log.log("EmuManager.deleteGraphicTrash deleted " + object);
            }
            else if (object instanceof GLRectangle)
            {
                ((GLRectangle) object).dispose();
                if (Log.DEBUG) Log.log("EmuManager.deleteGraphicTrash deleted GLRectangle");
            }
            else if (object instanceof GLLines)
            {
                ((GLLines) object).dispose();
                if (Log.DEBUG) Log.log("EmuManager.deleteGraphicTrash deleted GLLines");
            }
            // The index wraps from 127 back to 0.
            graphicTrashReadIndex = (graphicTrashReadIndex + 1) % graphicTrashMax;
        }

        if (Log.DEBUG) Log.log("EmuManager.deleteGraphicTrash finished");
    }

    /**
     * A visible system keyboard is hidden first. Otherwise the highest dialog widget of the
     * current layout is hidden and unselected. Returns true when something was closed.
     */
    public static boolean closeDialog()
    {
        if(hideSystemKeyboard()) return true;

        if(current == null) return false;

        // find and hide dialog that is located on top level
        WidgetDialog dialog = null;

        long zIndex = -1; int i = current.layers.size(), r;

        while (i > 0)
        {
            Layer layer = current.layers.get(--i);

            if(!layer.isVisible) continue;

            r = layer.widgets.size();
            while (r > 0)
            {
                Widget widget = layer.widgets.get(--r);
                // Because of the break, each layer offers only its last matching dialog. Across
                // layers the highest z-index wins, and ties keep the dialog from the higher layer,
                // since the comparison is strict.
                if(widget instanceof WidgetDialog && !widget.isNonLayout())
                {
                    if (dialog == null || widget.getZIndex() > zIndex)
                    {
                        dialog = (WidgetDialog) widget;
                        zIndex = widget.getZIndex();
                    }
                    break;
                }
            }
        }

        if(dialog != null)
        {
            dialog.hide();
            dialog.unselect();
            return true;
        }
        else return false;
    }

    // endregion

    // region On Handle Input Events

    private static boolean isKeyEventFromPhysicalMouse(KeyEvent event)
    {
        // The source is a bit mask, so each mouse class is tested by masking; a device reporting
        // either class matches.
        int source = event.getSource();

        return (source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE ||
               (source & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE;
    }

    /**
     * The checks run in this order, and the first match consumes the event: debug menu key, back
     * from a mouse, menu from a mouse, then menu while PhysicalMouse.buttons[1] is 0. Anything
     * else goes to the active mode, with down false for every action except ACTION_DOWN.
     */
    public static boolean onHandleKey(int keyCode, KeyEvent event)
    {
        if(blockEvents) return false;

        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

        // In debug builds KEYCODE_MENU is consumed here, before the mouse and menu handling below
        // can see it.
        if(Log.DEBUG && keyCode == KeyEvent.KEYCODE_MENU)
        {
            Log.log("ORVIN onHandleKey : key is 82 and we catched it!!! It came from : " + event.getSource());
            return true;
        }

        // back key coming from physical mouse is passed as mouse button 1
        if(keyCode == KeyEvent.KEYCODE_BACK && isKeyEventFromPhysicalMouse(event))
        {
            // Both press and release are forwarded, so the button state follows the key.
            PhysicalMouse.mouseButtonFix(down,1);
            return true;
        }

        // check for menu key
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            // menu key coming from physical mouse is passed as mouse button 2
            if (isKeyEventFromPhysicalMouse(event))
            {
                PhysicalMouse.mouseButtonFix(down, 2);
                return true;
            }
            // consume menu key while physical mouse button 1 is not pressed
            else if (PhysicalMouse.buttons[1] == 0) return true;
        }

        // pipe all other events
        return ModeManager.mode.onKey(keyCode, down, event);
    }

    /**
     * This and the three methods below pass events to the active mode without checking
     * blockEvents.
     */
    public static boolean onGenericMotionEvent(MotionEvent event) { return ModeManager.mode.onGenericMotionEvent(event); }

    public static void onPointerCaptureChange(boolean hasCapture) { ModeManager.mode.onPointerCaptureChange(hasCapture); }

    public static boolean onCapturedPointerEvent(MotionEvent event) { return ModeManager.mode.onCapturedPointerEvent(event); }

    public static PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) { return ModeManager.mode.onResolvePointerIcon(event, pointerIndex); }

    // endregion

    // region Screen

    public static void onConfigurationChanged(Configuration newConfig)
    {
        // A null configuration is ignored. Aspect mode hands the change to ScreenDesign instead of
        // the mode manager, while dialogs are updated in every mode.
        if (newConfig != null)
        {
            DialogManager.onConfigurationChanged(newConfig);

            if (mode == Mode.aspect) ScreenDesign.onConfigurationChanged(newConfig);
            else ModeManager.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Stores the emulator resolution and orientation, runs the one-time config set-up on the first
     * call, and on an actual size change tells the mode and the widgets. Example: 320 by 200 gives
     * landscape, while a square size such as 400 by 400 counts as portrait.
     */
    public static void onGameScreenSizeChange(int w, int h)
    {
        if (Log.DEBUG) Log.log("onGameScreenSizeChange [" + w + "," + h + "]");

        // guard the one-time configuration init
        synchronized (EmuManager.emuConfig)
        {
            // store the previous game screen resolution for later comparison
            int previousWidth = Screen.emuWidth;
            int previousHeight = Screen.emuHeight;
            // set game screen resolution
            Screen.emuWidth = w;
            Screen.emuHeight = h;
            Screen.emuOrientation = Screen.emuWidth > Screen.emuHeight ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

            // check if xml config is initialized
            boolean initialized = emuConfig.isInitialized;
            if (!initialized)
            {
                emuConfig.init();

                // init layer and layout items
                for (Layout layout : EmuConfig.layouts)
                {
                    // init two finger tap
                    if (layout.twoPointTap == null) layout.twoPointTap = new TwoPointTapItem();

                    // init double tap
                    if (layout.dblTap == null) layout.dblTap = new DoubleTapItem();

                    // Missing gesture items are filled with defaults, so every layout has all of
                    // them after the first call.
                    if (layout.longpress == null) layout.longpress = new LongPressItem();

                    // init gestures
                    if (layout.swipes == null) layout.swipes = new Swipes();
                    // Swipes are initialised on every layout, not only on newly created ones.
                    layout.swipes.init();
                }

                // delete temporary files of journals
                Journal.deleteTemporaryFiles();

                // Only the current layout's triggers are bound here.
                for (PixelTrigger trigger : current.triggers)
                {
                    trigger.bindWidgets();
                }
            }

            // Recomputed on every call, even when the size is unchanged.
            FolderDialog.calculateCountOfVisibleWidgets();

            // Swap emu screen widgets if emu screen resolution was changed
            if (Screen.emuWidth != previousWidth || Screen.emuHeight != previousHeight)
            {
                // Nothing in this block runs when the same size is reported again.
                ModeManager.mode.onScreenSizeChange(w, h);
                swapWidgetPosition(Screen.emuOrientation);

                if(systemKeyboard != null) systemKeyboard.invalidate();
            }

            // Only on the initialising call: z-indexes are reset, a splash message is scheduled
            // after one second and, when configured, the startup widget message after two seconds.
            if (!initialized)
            {
                resetZIndexes();
                EmuSignal.sendSplashMessage(1000);

                // if startup widget is set then send start message delayed by 2s
                if (EmuConfig.startupWidgetEnabled && EmuConfig.startupWidgetID != null)
                    EmuSignal.sendStartWidgetMessage(2000);
            }
        }
    }

    // endregion

    // region System Dialogs

    /** Simple Android keyboard */
    public static void showSystemKeyboard()
    {
        // Created lazily through the listener and then reused.
        if(systemKeyboard == null) systemKeyboard = managerEvent.onCreateSystemKeyboard();

        systemKeyboard.show();
    }

    public static boolean hideSystemKeyboard()
    {
        // Returns false when there is no keyboard or it is hidden; otherwise returns whatever hide
        // reports.
        if(systemKeyboard != null && systemKeyboard.isVisible()) return systemKeyboard.hide();

        return false;
    }

    /**
     * A newly created keyboard is always shown; an existing one switches between shown and hidden.
     */
    public static void toggleSystemKeyboard()
    {
        if(systemKeyboard == null)
        {
            systemKeyboard = managerEvent.onCreateSystemKeyboard();
            systemKeyboard.show();
        }
        else
        {
            if(systemKeyboard.isVisible()) systemKeyboard.hide();
            else systemKeyboard.show();
        }
    }

    public static void showOsKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) Global.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // When the service lookup returns null, nothing happens.
        if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    // endregion

    // region Create Widgets
    /** Creates a new widget by it's type with default settings */
    public static Widget createWidgetByType(WidgetType type, float x, float y)
    {
        // Most widgets are squares of the global widget size. The dpad constructor takes only a
        // position, has its text turned off and is initialised before it is returned.
        int dim = Global.widgetSize;
        Widget widget = null;
        // Any type without a case returns null, so callers must check the result.
        switch (type)
        {
            case key:
                widget = new KeyWidget(x, y, dim, dim, "widget_name_key");
                break;
            case touch_action:
                widget = new TouchMouseAction(x, y, dim, dim,"widget_name_mouse");
                break;
            case looper:
                widget = new LooperWidget(x, y, dim, dim,"widget_name_looper");
                break;
            case dpad:
                widget = new VirtualDpad(x, y, "widget_name_joystick");
                ((VirtualDpad)widget).setTextEnabled(false);
                ((VirtualDpad)widget).init();
                break;
            case mouse_type:
                widget = new MouseTypeAction(x, y, dim, dim, "widget_name_mousetype");
                break;
            case folder:
                widget = new Folder(x, y, dim, dim,"widget_name_folder");
                break;
            case point_click:
                widget = new PointClick(x, y, dim, dim,"widget_name_target");
                break;
            case special:
                widget = new SpecialAction(x, y, dim, dim, "widget_name_special");
                break;
            case combo:
                widget = new Combo(x, y, dim, dim, "widget_name_combo");
                break;
            case walkthrough:
                widget = new Walkthrough(x, y, dim, dim, "widget_name_walkthrough");
                break;
            case journal:
                widget = new Journal(x, y, dim, dim, "widget_name_journal");
                break;
            case zoom:
                widget = new ZoomWidget(x, y, dim, dim, "widget_name_zoom");
                break;
            case dungeon:
                widget = new DungeonWidget(x, y, dim, dim, "widget_name_dungeon");
        }
        return widget;
    }
    // endregion

    // region Events

    public static void showMainMenu()
    {
        managerEvent.onMainMenuShow();
    }

    /**
     * Sets the z-index of every widget in the current layout back to its design index.
     */
    public static void resetZIndexes()
    {
        for (Layer layer : current.layers)
        {
            for(Widget widget : layer.widgets)
            {
                widget.setZIndex(widget.getDesignIndex());
            }
        }
    }

    public static void setNativeOption(NativeOption option, int option_data, String option_text)
    {
        managerEvent.onNativeOption(option,option_data, option_text);
    }

    public static void onApplicationDispose(boolean finishing)
    {
        managerEvent.onApplicationDispose(finishing);
    }

    public static void createNewWidget(float x, float y)
    {
        managerEvent.onNewWidget(x,y);
    }

    public static WidgetConfigurationDialog getWidgetConfigurationDialog(Widget widget)
    {
        return managerEvent.onGetWidgetConfigurationWindow(widget,false);
    }

    public static WidgetConfigurationDialog getMultiWidgetConfigurationDialog(Widget widget)
    {
        return managerEvent.onGetWidgetConfigurationWindow(widget,true);
    }
    // endregion

    public static Layer getReservedLayer()
    {
        // Assumes a current layout is set.
        return getCurrentLayout().reservedLayer;
    }

    /**
     * Slot 6 is used in both directions. Saving asks Input to save slot 6 and writes a screenshot
     * into the Save6 folder, while loading reads Save6/save_v2.sav. When save states are disabled,
     * only a message is shown.
     */
    public static void quickSaveState(boolean save)
    {
        if (!isSaveStateEnabled) MessageInfo.info("msg_save_states_blocked");
        else if (save)
        {
            // create slot 6 directory in game root if it doesn't exist
            AndroidFile dir = new AndroidFile(Global.currentGameRootPath, "Save6");
            if (!dir.exists()) dir.mkdirs();

            // save state to slot 6
            Input.saveState(6);

            // take screenshot and store it to slot 6 directory
            OutputStream out = null;
            try
            {
                AndroidFile file = new AndroidFile(dir, "screenshot.png");
                out = file.openOutputStream();
                Bitmap bitmap = EmuVideo.surface.getBitmap();

                // Compression comes before recycle, since a recycled bitmap can no longer be
                // compressed.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                bitmap.recycle();
            }
            catch (Exception e) {e.printStackTrace();}
            finally
            {
                // The stream is closed even when capture or compression fails; in that case the
                // state is saved but the screenshot may be missing.
                if (out != null) try { out.close(); } catch (Exception e) {e.printStackTrace();}
            }
        }
        else
        {
            AndroidFile file = new AndroidFile(Global.currentGameRootPath, "Save6/save_v2.sav");
            try
            {
                // Storage access framework files pass an open descriptor; other paths pass -1
                // instead.
                Input.loadState(6, file.isSaf() ? file.getFD("r") : -1);
            }
            catch (FileNotFoundException e) {e.printStackTrace();}
        }
    }

    /**
     * Duplicates are not filtered, so a widget added twice gets onFirstSave twice.
     */
    public static void addNewWidget(Widget widget)
    {
        if (newWidgets == null) newWidgets = new LinkedList<>();

        newWidgets.add(widget);
    }

    /**
     * Calls onFirstSave once per queued entry and empties the queue, keeping the list for reuse.
     */
    public static void finishNewWidgets()
    {
        if (newWidgets == null) return;

        for(Widget widget : newWidgets)
        {
            widget.onFirstSave();
        }

        newWidgets.clear();
    }

    /**
     * Performs the deferred delete of each widget queued by deleteWidget, then empties the queue.
     */
    public static void finishDeletedWidgets()
    {
        if(deletedWidgets == null) return;

        for(Widget widget : deletedWidgets)
        {
            widget.delete();
        }

        deletedWidgets.clear();
    }

    /**
     * Replaces the current layout's list. runTriggers locks on the list object it finds, so a new
     * list is used from its next run.
     */
    public static void setPixelTriggers(List<PixelTrigger> triggers)
    {
        current.triggers = triggers;
    }

    /**
     * Linear search by code; returns null when the layout has no list or nothing matches.
     */
    public static PixelTrigger getPixelTrigger(String code)
    {
        if(current.triggers == null) return null;

        for(PixelTrigger item : current.triggers)
        {
            if(item.code.equals(code)) return item;
        }
        return null;
    }

    /**
     * Reads one 16-bit pixel from the renderer's video buffer: two bytes per pixel, low byte
     * first, rows bitmapWidth pixels long. Example: x = 3, y = 2, width 320 gives byte offset (2 *
     * 320 + 3) * 2 = 1286 plus the array offset. The result lies in 0 to 65535, and the buffer
     * must be array-backed.
     */
    public static int getNativePixelRGB(int x, int y, int bitmapWidth)
    {
        ByteBuffer pixels = EmuVideo.surface.renderer.videoBuffer;
        byte[] bytes = pixels.array(); //line size is bitmap width, element size is 2 bytes
        int offset = (y * bitmapWidth + x) * 2 + pixels.arrayOffset();
        int  low = bytes[offset] & 0xff, high = bytes[offset + 1] & 0xff;
        return low | (high << 8);
    }

    /**
     * Works only in play mode. Collects triggers whose stored bitmap size matches the frame and
     * whose check passes, signals another thread to run them, and blocks until notified on
     * triggersToExecute. Returns true only when at least one trigger matched and the wait ended
     * normally.
     */
    public static boolean runTriggers(int bitmapWidth, int bitmapHeight)
    {
        if(mode != Mode.play) return false;

        try
        {
            Layout layout = EmuManager.current;
            //synchronized on the same object as wait
            synchronized (triggersToExecute)
            {
                // The shared list is rebuilt under its own lock, so the executing thread reads a
                // complete set.
                triggersToExecute.clear();

                // find triggers for execution
                synchronized (layout.triggers)
                {
                    // Code that locks the same list cannot change it while it is scanned.
                    List<PixelTrigger> triggers = layout.triggers;
                    if (triggers.size() > 0)
                    {
                        for (PixelTrigger trigger : triggers)
                        {
                            if(bitmapWidth == trigger.bitmapWidth && bitmapHeight== trigger.bitmapHeight && trigger.check(bitmapWidth, bitmapHeight))
                            {
                                triggersToExecute.add(trigger);
                            }
                        }
                    }
                }

                // triggers are executed in another thread, wait until it is done
                if(triggersToExecute.size() > 0)
                {
                    EmuSignal.pixelTriggerMessage();
                    // wait releases the triggersToExecute lock, so the other thread can take it
                    // and read the list. An interrupt ends up in the catch below and returns
                    // false.
                    triggersToExecute.wait();
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            Log.log("Triggers crash: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public static void showNativeMessageByCode(int code)
    {
        // Does nothing before a listener is set, unlike the other forwarding methods.
        if (managerEvent == null) return;

        managerEvent.onNativeMessageCode(code);
    }
}
