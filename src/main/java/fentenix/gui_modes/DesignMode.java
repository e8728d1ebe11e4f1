/*
 * Edits the widget layout: touches on the current layer select, move, resize, duplicate and drop
 * widgets, and a long press either unlocks the selection for dragging or creates a new widget.
 * start pauses emulation, switches rendering to continuous and opens the layer menu. close stores
 * the menu's minimized state and alignment so the next start restores them, then clears the
 * selection. selected holds the widget last returned by Widget.select, while selectedList holds
 * every widget that takes part in a move or drop; select, unselect, removeSelected and unselectAll
 * keep the two in step. Resizing uses the slider inherited from BaseMode, which is active only
 * when exactly one resizable widget is selected.
 */
package fentenix.gui_modes;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import java.util.LinkedList;
import java.util.List;

import fentenix.CrossSettings;
import fentenix.Global;
import fentenix.controls.HelpViewer;
import fentenix.core.Align;
import fentenix.core.EmuConfig;
import fentenix.core.EmuManager;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.opengl.GLTexture;
import fentenix.layout.Layer;
import fentenix.layout.LayerMenu;
import fentenix.layout.widgets.Widget;
import fentenix.logging.Log;
import fentenix.logging.MessageInfo;

public class DesignMode extends BaseMode {
    /**
     * Dialog last opened by showWidgetOptions; it is kept so hideWidgetOptions can hide it later.
     */
    public WidgetConfigurationDialog buttonMenuDialog;
    /**
     * Widget for duplication in drop.
     */
    public Widget duplicatedWidget;
    /**
     * Current selected widget.
     */
    public Widget selected;
    /**
     * Currently selected layer.
     */
    public Layer currentLayer;
    /**
     * True, tada má uživatel vícenásobné označení místa.
     */
    public boolean multiSelect;
    /**
     * A new menu is built on each start and disposed in close.
     */
    public LayerMenu layersMenu;
    /**
     * Po dobu Double-Tap.
     */
    private long doubleTapStartTime;
    /**
     * Longest gap in milliseconds between two releases on the same widget that still counts as a
     * double tap; init sets it.
     */
    private int DOUBLE_TAP_INTERVAL;
    /**
     * Widget hit by the previous release; a second release on an equal widget within the interval
     * fires its onDoubleTap.
     */
    public Widget doubleTapStartWidget;
    /**
     * The alignment and the minimized flag survive between sessions: close copies them from the
     * menu and start applies them again.
     */
    private Align layerMenuAlign = Align.right;
    /**
     * Minimized menu
     */
    private boolean isLayerMenuMinimized = false;
    /**
     * List of selected widgets.
     */
    private List<Widget> selectedList;
    /**
     * Pomocný WidgetList pro iterace.
     */
    private List<Widget> listHelper;
    /**
     * Position of the last long press. -1 means no long press is active, and ACTION_MOVE drags the
     * selection only while longPressX is above -1.
     */
    private int longPressX, longPressY;
    /**
     * Last pointer position used for drag deltas. It stays -1 until the first move after a long
     * press, which seeds it from longPressX/Y.
     */
    private float lastMoveX, lastMoveY;

    /**
     * Resets the per-session state. ModeManager.getMode calls it once, when it first creates the
     * instance, so the lists exist before any touch arrives.
     */
    @Override
    public void init() {
        super.init();

        //-500 milisekund
        DOUBLE_TAP_INTERVAL = 500;

        doubleTapStartTime = 0;
        selected = null;
        isSliderPressed = false;
        doubleTapStartWidget = null;
        buttonMenuDialog = null;
        duplicatedWidget = null;
        multiSelect = false;
        longPressX = longPressY = -1;
        lastMoveX = lastMoveY = -1;
        // dispose empties these lists and sets them to null, so a disposed instance needs init
        // again before reuse.
        selectedList = new LinkedList<Widget>();
        listHelper = new LinkedList<Widget>();
    }

    /**
     * ModeManager.startDesignMode calls setMode before this. Continuous rendering lets drag and
     * resize feedback draw without explicit redraw requests.
     */
    public void start() {
        EmuManager.pause();
        EmuVideo.setVideoRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        getSliderSize();

        // Keeps the layer chosen in an earlier session; only when none is set does it fall back to
        // the first layer of the current configuration.
        if (currentLayer == null)
            currentLayer = EmuManager.current.layers.get(0);

        layersMenu = new LayerMenu(EmuVideo.surface, layerMenuAlign);

        if (isLayerMenuMinimized)
            layersMenu.showMinimized();
        else
            layersMenu.show();

        MessageInfo.info("editmode_msg_start", true);

        // The viewer's start-enable toggle writes back to showDesignHelp and saves it, so turning
        // it off stops this help on later starts.
        if (CrossSettings.showDesignHelp) {
            HelpViewer hf = new HelpViewer("common_help", "help/tips/design/index.html", null, CrossSettings.showDesignHelp, false, true);
            hf.setOnHelpEventListener(new HelpViewer.HelpEventListener() {
                @Override
                public void onStartEnable(boolean value) {
                    CrossSettings.showDesignHelp = value;
                    CrossSettings.save();

                }
            });
            hf.show();
        }
    }

    /**
     * Reads the menu state before disposing the menu, because start reuses these saved values;
     * z-indexes are reset only after the selection is cleared.
     */
    @Override
    public void close() {
        isLayerMenuMinimized = layersMenu.isMinimized();
        layerMenuAlign = layersMenu.getAlign();

        layersMenu.dispose();

        ModeToolbar.dispose();

        unselectAll();

        EmuManager.resetZIndexes();
    }

    @Override
    public void dispose() {
        if (selectedList != null) {
            selectedList.clear();
            selectedList = null;
        }
        if (listHelper != null) {
            listHelper.clear();
            listHelper = null;
        }
    }

    /**
     * Returns true for every event, even when the current layer is hidden, so no other handler
     * sees touches in this mode. Actions other than DOWN, MOVE and UP are ignored.
     */
    @Override
    public boolean onTouch(MotionEvent e) {
        if (!currentLayer.isVisible)
            return true;

        // Masking strips the pointer-index bits, so only the action code is compared.
        int maskedAction = e.getAction() & MotionEvent.ACTION_MASK;
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
                try {
                    int pointerIndex = getIndex(e);
                    float x = e.getX(pointerIndex);
                    float y = e.getY(pointerIndex);


                    //-či je na sliderech
                    isSliderPressed = isPressedSlider(x, y);
                    if (isSliderPressed) {
                        sliderPressShiftX = x - slider.position[0];
                        sliderPressShiftY = y - slider.position[1];
                    } else {
                        Widget widget = null;
                        //-pokud je aktivní duplikace
                        if (duplicatedWidget != null)
                            widget = duplicateWidget(x, y);

                        //-pokud se widget nenašel
                        if (widget == null)
                            widget = EmuManager.findWidget(x, y, currentLayer);

                        //-pokud není nil, byl nalezen
                        if (widget != null) {
                            // The hit widget is raised, tagged with this pointer id so ACTION_UP
                            // can find it again, and selected at the touch point.
                            currentLayer.bringToFront(widget);
                            widget.addPointerID(e.getPointerId(pointerIndex));
                            select(widget, x, y);
                            // Widget.select may return null, so the toolbar is reset only when
                            // something ended up selected.
                            if (selected != null)
                                ModeToolbar.resetByWidget();

                        } else {//unselect all widgets;
                            unselectAll();
                            clearDoubleTap();
                            ModeToolbar.hide();
                        }

                        // Long-press timing starts for every non-slider press, including one on
                        // empty space, where a long press creates a new widget.
                        onLongPressStart(e);
                    }
                } catch (Exception ex) {
                    Log.logError("onDesign DOWN event : " + ex.getMessage());
                }

                break;
            case MotionEvent.ACTION_MOVE:
                try {
                    if (isSliderPressed) {
                        int pointerIndex = getIndex(e);
                        float x = e.getX(pointerIndex);
                        float y = e.getY(pointerIndex);

                        // Resizes only while the finger is below and to the right of the widget's
                        // top-left corner, so the size never flips. Removing the shift and adding
                        // sliderHalf back turns the handle position into the bottom-right corner:
                        // with left 50, touch x 160, shift 10 and sliderHalf 8, the width becomes
                        // 160 - 10 + 8 - 50 = 108.
                        if (x > selected.getRawLeft() && y > selected.getRawTop()) {
                            x = x - sliderPressShiftX + sliderHalf;
                            y = y - sliderPressShiftY + sliderHalf;

                            selected.setSize(
                                    Math.abs(x - selected.getRawLeft()),
                                    Math.abs(y - selected.getRawTop())
                            );

                            selected.flushPercentage();
                            selected.update();
                        }
                    } else {
                        // Dragging happens only after a long press; moves after an ordinary press
                        // do nothing. Every selected widget shifts by the delta since the last
                        // move: lastMove (100,100) and pointer (112,95) move each one by (+12,-5).
                        if (longPressX > -1) {
                            int n = selectedList.size();
                            if (n > 0) {
                                if (lastMoveX == -1) {
                                    lastMoveX = longPressX;
                                    lastMoveY = longPressY;
                                }


                                int pointerIndex = getIndex(e);
                                float x = e.getX(pointerIndex);
                                float y = e.getY(pointerIndex);
                                for (int i = 0; i < n; i++) {
                                    Widget w = selectedList.get(i);
                                    float newX = w.getLeft() + (x - lastMoveX);
                                    float newY = w.getTop() + (y - lastMoveY);
                                    w.onMove(newX, newY, e);
                                }
                                lastMoveX = x;
                                lastMoveY = y;
                            }
                        }
                    }


                    // The toolbar info refreshes on every move, including during a slider resize.
                    ModeToolbar.setSelectedInfo();

                } catch (Exception ex) {
                    Log.logError("onDesign MOVE event : " + ex.getMessage());
                }
                break;

            case MotionEvent.ACTION_UP:
                try {
                    if (isSliderPressed) {
                        isSliderPressed = false;
                    } else {

                        // Cancelling here means a release before the timeout never fires
                        // onLongPress.
                        cancelLongPress();

                        int pointerID = e.getPointerId(getIndex(e));
                        // The widget is found by the pointer id stored at ACTION_DOWN, not by
                        // position, because it may have moved since then.
                        Widget widget = EmuManager.findWidgetByPointerID(pointerID);
                        if (widget != null) {
                            widget.removePointerID(pointerID);

                            float rawX = e.getRawX();
                            float rawY = e.getRawY();

                            //-nalezení widgetu pod místem puštění
                            Widget source = EmuManager.findWidget(rawX, rawY, currentLayer);

                            // Iterates over a copy because the loop removes entries from
                            // selectedList and adds parents. Only widgets unlocked by onLongPress
                            // or duplicateWidget are dropped; the rest are still locked and
                            // skipped. A widget that has a parent after its drop is replaced in
                            // the selection by that parent, which is added once.
                            Global.copyList(selectedList, listHelper);
                            for (Widget w : listHelper) {
                                if (w.isLocked()) continue;

                                onDrop(w, source, rawX, rawY);

                                //-zámek proti dvojímu Drop !!
                                w.lock();

                                Widget p = (Widget) w.getParent();
                                if (p != null) {
                                    selectedList.remove(w);
                                    if (!selectedList.contains(p))
                                        selectedList.add(p);
                                }
                            }

                            // The double-tap target is the child under the release point, or the
                            // widget itself when there is none.
                            Widget w = widget.getChildAtCoordinate(rawX, rawY);
                            if (w == null)
                                w = widget;

                            //-Double-Tap.
                            if ((e.getEventTime() - doubleTapStartTime) < DOUBLE_TAP_INTERVAL && w.equals(doubleTapStartWidget)) { //? v tomtéž widgetu

                                //-přerušení akce
                                doubleTapStartTime = 0;


                                // This branch runs when this release lands on a widget equal to
                                // the one recorded by the previous release, less than
                                // DOUBLE_TAP_INTERVAL later: releases at 1000 and 1400 ms give 400
                                // < 500. Because the start time was zeroed, a third quick tap
                                // begins a new pair instead of firing again.
                                onDoubleTap(e);
                            } else //-double tap nemá zatím widget.
                            {
                                doubleTapStartTime = e.getEventTime();
                                doubleTapStartWidget = w;
                            }
                        }

                        // Reset on every non-slider release, which ends any drag.
                        longPressX = longPressY = -1;
                        lastMoveX = lastMoveY = -1;
                    }
                } catch (Exception ex) {
                    Log.logError("onDesign UP event : " + ex.getMessage());
                }
                break;
        }

        return true;
    }

    /**
     * Tests the handle only when exactly one resizable widget is selected. The vertical bound also
     * uses size[0], so the hit area is treated as a square of the handle's width.
     */
    @Override
    public boolean isPressedSlider(float x, float y) {
        return selected != null && selectedList.size() == 1 && selected.isResizableByUser() && (slider != null) && (x >= slider.position[0] && x <= (slider.position[0] + slider.size[0]) && (y >= slider.position[1] && y <= (slider.position[1] + slider.size[0])));
    }

    /**
     * Draws the frame texture, then the widgets, then the handle on top. The handle position is
     * recomputed each frame from the selected widget, so it follows moves and resizes; subtracting
     * sliderHalf centres it on the bottom-right corner.
     */
    @Override
    public void draw(GLTexture t, boolean flip) {
        t.draw();

        //-Draw widgets of current layer.
        EmuManager.current.draw();

        //-Slider (pokud je aktivován jeden widget)
        if (selected != null && selectedList.size() == 1 && selected.isResizableByUser()) {
            sliderLeft = selected.getRawLeft() + selected.getWidth() - sliderHalf;
            sliderTop = selected.getRawTop() + selected.getHeight() - sliderHalf;

            if (slider != null)
                slider.set(sliderLeft, sliderTop);

            drawSlider();
        }
    }

    @Override
    public Mode code() {
        return Mode.design;
    }

    /**
     * Handles only BACK, and only on release: it closes a dialog if EmuManager reports one,
     * otherwise it opens the main menu. Both press and release of BACK are consumed; other keys
     * return false.
     */
    @Override
    public boolean onKey(final int keyCode, final boolean down, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!down) {
                    if (!EmuManager.closeDialog())
                        EmuManager.showMainMenu();
                }
                return true;
        }

        return false;
    }

    /**
     * Creates a widget of the armed widget's type, copies its settings and centres it on the
     * touch: a 60x40 copy at touch (200,100) gets its top-left corner at (170,80). The copy joins
     * the current layer and is registered through addNewWidget before ACTION_DOWN treats it like a
     * hit widget.
     */
    private Widget duplicateWidget(float x, float y) {
        Widget copy = EmuManager.createWidgetByType(duplicatedWidget.getType(), 0, 0);
        duplicatedWidget.copyTo(copy, true);
        copy.init();
        copy.setPosition(
                (x - copy.getWidth() / 2f),
                (y - copy.getHeight() / 2f),
                copy.getWidth(), copy.getHeight());

        //-Nesmí být locked, jinak se to rozbije
        copy.unLock();

        //-Before Drop.
        copy.bringToFront();
        copy.setParentLayer(currentLayer);
        copy.update();

        EmuManager.addNewWidget(copy);

        return copy;
    }

    /**
     * Toggles multiSelect. Turning it off trims the selection to the top-most parent of selected:
     * other top-level widgets of the layer are unselected, and in that parent every selected child
     * except selected is unselected and removed. selectedList then holds only that parent.
     */
    public void switchSelectionMode() {
        multiSelect = !multiSelect;

        if (!multiSelect && selected != null) {
            Widget topMost = selected.getTopMostParent();
            for (Widget w : currentLayer.widgets) {
                if (topMost.equals(w)) {
                    if (w.hasSelectedChildren()) {
                        List<Widget> l = w.getSelectedChildren();
                        for (int i = 0; i < l.size(); i++) {
                            Widget c = l.get(i);
                            if (!c.equals(selected)) {
                                c.unselect();
                                w.removeSelectedChild(c);
                                i--;
                            }
                        }
                    }
                } else {
                    w.unselect();
                }
            }

            selectedList.clear();
            selectedList.add(topMost);
        }
    }

    /**
     * Runs with the press position once the long press fires. With a selection, every selected
     * widget is unlocked at that point so it can be dragged and dropped; with none, a new widget
     * is created 50 to the left of and 50 above the press.
     */
    @Override
    public void onLongPress(int x, int y) {
        super.onLongPress(x, y);

        longPressX = x;
        longPressY = y;

        if (selected != null) {
            Global.copyList(selectedList, listHelper);
            for (Widget w : listHelper) {
                w.unLock(longPressX, longPressY);
            }

            if (EmuConfig.vibrateInDesignMode)
                Global.vibrate(150);
        } else {
            if (EmuConfig.vibrateInDesignMode)
                Global.vibrate(150);

            EmuManager.createNewWidget(longPressX - 50, longPressY - 50);
        }
    }

    /**
     * Select widget for operation.
     *
     * @param widget
     */
    public void select(Widget widget) {
        select(widget, -1, -1);
    }

    /**
     * Outside multi-select, choosing a different widget first unselects the previous one's parent,
     * or the previous one itself if it has no parent. The widget is added to selectedList once,
     * and selected becomes whatever Widget.select returns, which may differ from the widget passed
     * in; select(Widget) passes -1,-1 as the touch.
     */
    public void select(Widget widget, float touchX, float touchY) {
        if (!multiSelect && selected != null && !selected.equals(widget)) {
            Widget parent = (selected.getParent() == null) ? selected : (Widget) selected.getParent();
            unselect(parent);
        }

        if (!selectedList.contains(widget))
            selectedList.add(widget);

        selected = widget.select(touchX, touchY);

        ModeToolbar.setSelectedInfo();
    }

    /**
     * The widget is unselected only if it was in selectedList; the toolbar refreshes either way.
     */
    public void unselect(Widget widget) {
        if (selectedList.remove(widget)) {
            widget.unselect();
            if (selected != null && selected.equals(widget))
                selected = null;
        }

        ModeToolbar.setSelectedInfo();
    }

    /**
     * Disposes every selected widget, then clears the selection and hides the toolbar.
     */
    public void deleteSelected() {
        if (selectedList == null || selectedList.size() == 0)
            return;

        for (Widget w : selectedList) {
            w.dispose();
        }

        unselectAll();
    }

    public Widget getSelected() {
        return selected;
    }

    public List<Widget> getSelectedList() {
        return selectedList;
    }

    public void unselectAll() {
        unselectAll(true);
    }

    /**
     * Unselects only the top-level widgets of the current layer, then empties the list. With
     * hideToolbar false the toolbar stays visible.
     */
    public void unselectAll(boolean hideToolbar) {
        for (Widget w : currentLayer.widgets)
            w.unselect();

        selectedList.clear();
        selected = null;

        //-Hide menu for widget.
        if (hideToolbar)
            ModeToolbar.hide();
    }

    private void clearDoubleTap() {
        doubleTapStartWidget = null;
        doubleTapStartTime = 0;
    }

    /**
     * Forwards to the widget recorded by the last release, then clears it so a pair fires at most
     * once. Errors are logged, not thrown.
     */
    public void onDoubleTap(MotionEvent e) {
        if (doubleTapStartWidget == null)
            return;

        try {
            doubleTapStartWidget.onDoubleTap(e);
            doubleTapStartWidget = null;
        } catch (Exception ex) {
            Log.logError("onDoubleTap : " + ex.getMessage());
        }
    }

    /**
     * Converts the raw point to the target's local coordinates, or -1 for both when no widget is
     * under it. The widget then handles the drop, and the layer is told about it.
     */
    public void onDrop(Widget widget, Widget source, float rawX, float rawY) {
        float localX = source != null ? source.rawToLocalLeft(rawX) : -1;
        float localY = source != null ? source.rawToLocalTop(rawY) : -1;
        widget.flushPercentage();
        widget.onDrop(source, rawX, rawY, localX, localY);
        onStopWidgetDrag(widget);

        ModeToolbar.setSelectedInfo();
    }

    /**
     * Widget se hýbe, sdělení zbytku vrstvy.
     *
     * @param widget
     */
    public void onStartWidgetDrag(Widget widget) {
        // Unlike onStopWidgetDrag, skips the moving widget itself.
        for (Widget w : currentLayer.widgets) {
            if (w != widget)
                w.onDragAnotherWidget(widget);
        }
    }

    /**
     * Widget se přestal hýbat, sdělení zbytku vrstvy.
     *
     * @param widget
     */
    public void onStopWidgetDrag(Widget widget) {
        // Every widget of the layer, the dropped one included, is told about the drop.
        for (Widget w : currentLayer.widgets) {
            w.onDropAnotherWidget(widget);
        }
    }

    public void showWidgetOptions() {
        showWidgetOptions(selected);
    }

    /**
     * A null widget gets no dialog, and neither does a donated-only widget type when the user is
     * not donated. Rendering switches to on-demand while the dialog is open and back to continuous
     * on dismiss; failures are only printed.
     */
    public void showWidgetOptions(Widget w) {
        if (w == null)
            return;

        //-Pokud to není donated uživatel
        if (!Global.isDonated) {
            //-a je to donated widget
            if (Global.isDonatedWidget(w.getType()))
                return;
        }

        try {
            buttonMenuDialog = EmuManager.getWidgetConfigurationDialog(w);

            EmuVideo.setVideoRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            buttonMenuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    EmuVideo.setVideoRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }
            });
            buttonMenuDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method for hide widget options.
     */
    public void hideWidgetOptions() {
        if (buttonMenuDialog != null) {
            buttonMenuDialog.hide();
        }
    }

    public void hideLayersMenu() {
        if (layersMenu != null)
            layersMenu.hide();
    }

    /**
     * Reopens in whichever state, minimized or full, the menu currently reports.
     */
    public void showLayersMenu() {
        if (layersMenu != null) {
            if (layersMenu.isMinimized())
                layersMenu.showMinimized();
            else
                layersMenu.show();
        }
    }

    public void enableMultiselect() {
        multiSelect = true;
    }

    public void disableMultiselect() {
        multiSelect = false;
    }

    public void removeSelected(Widget widget) {
        removeSelected(widget, true);
    }

    /**
     * Always drops the widget from selectedList. Only when unselect is true does it clear selected
     * and call the widget's unselect; false leaves the widget's own selection untouched.
     */
    public void removeSelected(Widget widget, boolean unselect) {
        if (widget == null) return;

        selectedList.remove(widget);

        if (unselect) {
            if (selected != null && selected.equals(widget))
                selected = null;

            widget.unselect();
        }
    }

    public void hide() {
        hideWidgetOptions();
        hideLayersMenu();
    }

    /**
     * Moves the toolbar window to (0,0) and forces the update; -1 leaves its width and height
     * unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PopupWindow w = ModeToolbar.getWindow();
        if (w == null) return;

        w.update(0, 0, -1, -1, true);
    }

    /**
     * This overload always returns false, so it matches no Mode value.
     */
    @Override
    public boolean equals(Mode mode) {
        return false;
    }
}
