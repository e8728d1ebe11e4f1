/*
 * Runs a widget's list of combo actions in order, once a touch on it is released or start is
 * called. executeNextAction dispatches on each action's type and applies its effect to keyboard,
 * mouse, emulator settings, folders, layers, scripts or other widgets, then calls finish, which
 * advances currentIndex and ends with close once the list is done. Positive delays and executed
 * child combos break this synchronous chain: the step returns and the run resumes later through
 * EmuSignal or the child's finish listener. needScreenRefresh gathers whether any step changed the
 * display, and close either renders once or hands that flag to a parent combo's listener. init
 * resolves the names stored in actions into widget, layer and script references before the combo
 * is run.
 */
package fentenix.layout.widgets;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import fentenix.core.EmuManager;
import fentenix.core.EmuSignal;
import fentenix.core.LayoutScript;
import fentenix.core.LayoutScripts;
import fentenix.core.NativeOption;
import fentenix.dosbox.Input;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.controls.BasicElement;
import fentenix.keyboard.Key;
import fentenix.keyboard.Keyboard;
import fentenix.layout.Layer;
import fentenix.logging.Log;
import fentenix.mouse.MouseAction;
import fentenix.mouse.MouseButton;
import fentenix.mouse.MouseType;
import fentenix.mouse.PhysicalMouse;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "combo", strict = false)
public class Combo extends Widget {
    /**
     * Serialized steps; list order is run order, and copyTo and init walk the list in the same
     * order.
     */
    @ElementList(name = "actions")
    public List<ComboAction> actions = new ArrayList<>();
    /**
     * closed while idle and executing from start until close, so a second start during a run is
     * ignored.
     */
    private ComboState state = ComboState.closed;
    /**
     * Set by steps that change what is shown and cleared only in updateScreen, so changes from
     * many steps lead to a single render at the end.
     */
    private boolean needScreenRefresh = false;

    private ComboAction currentAction;
    /**
     * Position in actions of the step being run; finish increments it.
     */
    private int currentIndex;
    /**
     * Index of the child last taken from the current execute_widget step's widgets; -1 means none
     * yet, so the first advance lands on 0.
     */
    private int currentExecWidgetIndex;
    /**
     * Pointer that released the touch, reused as the pointer id for target mouse events.
     */
    private int pointerID;
    /**
     * When set, close reports to it instead of rendering; a parent combo sets it on a child it
     * executes.
     */
    private onFinishEventListener onFinishEvent;
    /**
     * Whether updateScreen may request a render; when false the pending refresh is still cleared,
     * so it is dropped rather than deferred.
     */
    private boolean canRedraw;

    public Combo(float offsetX, float offsetY, int sizeX, int sizeY, String id) {
        super(offsetX, offsetY, sizeX, sizeY, id);
        setType(WidgetType.combo);
    }

    public Combo(Widget origin) {
        super(origin);
    }

    public Combo() {
    }

    public void setOnFinishEventListener(onFinishEventListener event) {
        onFinishEvent = event;
    }

    public void clearOnFinishEventListener() {
        onFinishEvent = null;
    }

    @Override
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent event) {
        super.onTouchUp(pointerID, actionIndex, event);
        // Stored before start so target steps send their mouse events under the same pointer.
        this.pointerID = pointerID;
        start();
    }

    public void start() {
        start(true);
    }

    // needRedraw controls whether the screen may be re-rendered after the actions
    public void start(boolean needRedraw) {
        // Assigned before the guard, so even a call ignored because the combo is already running
        // changes whether its eventual close may render.
        canRedraw = needRedraw;
        if (state == ComboState.executing || actions.size() == 0)
            return;
        // Both cursors are reset so each run begins at the first step with no child widget taken
        // yet.
        state = ComboState.executing;
        currentIndex = 0;
        currentExecWidgetIndex = -1;
        executeNextAction();
    }

    public void finish() {
        // Clearing the widget cursor lets a later execute_widget step start again from its first
        // widget.
        if (currentAction.getType() == ComboActionType.execute_widget)
            currentExecWidgetIndex = -1;
        currentIndex++;
        // Steps chain synchronously through executeNextAction and finish until a delay, a child
        // combo, a failing script or the end of the list.
        if (currentIndex < actions.size()) {
            executeNextAction();
        } else {
            close();
        }
    }

    public void close() {
        // Repeated calls are no-ops, so a listener is told at most once per run.
        if (state == ComboState.closed)
            return;
        state = ComboState.closed;
        // With a listener the flag is passed up unchanged and this combo does not reset it;
        // without one the combo renders itself.
        if (onFinishEvent == null)
            updateScreen();
        else
            onFinishEvent.onFinish(Combo.this, needScreenRefresh);
    }

    public void setCanRedraw(boolean value) {
        canRedraw = value;
    }

    private void updateScreen() {
        if (needScreenRefresh) {
            needScreenRefresh = false;
            if (canRedraw)
                EmuVideo.surface.requestRender();
        }
    }

    private void executeNextAction() {
        // The index is in range here: start rejects an empty list, finish checks the bound, and
        // the child listener re-enters with the same index.
        currentAction = actions.get(currentIndex);
        {
            if (currentAction.getType() == ComboActionType.send_key) {
                KeyComboAction ac = (KeyComboAction) currentAction;
                if (Log.DEBUG) Log.log("combo key down :" + ac.getKey().getKeyCode());
                Key key = ac.getKey();
                // down_up sends press then release back to back with the same modifier flags, a
                // full keystroke in one step.
                switch (ac.action) {
                    case down:
                        Keyboard.sendEvent(key.getKeyCode(), true, key.ctrl, key.alt, key.shift);
                        break;
                    case up:
                        Keyboard.sendEvent(key.getKeyCode(), false, key.ctrl, key.alt, key.shift);
                        break;
                    case down_up:
                        Keyboard.sendEvent(key.getKeyCode(), true, key.ctrl, key.alt, key.shift);
                        Keyboard.sendEvent(key.getKeyCode(), false, key.ctrl, key.alt, key.shift);
                        break;
                }
            } else if (currentAction.getType() == ComboActionType.special) {
                SpecialComboAction ac = (SpecialComboAction) currentAction;
                switch (ac.getAction()) {
                    case show_keyboard:
                        EmuManager.showOsKeyboard();
                        break;
                    case show_built_in_keyboard:
                        EmuManager.toggleSystemKeyboard();
                        break;
                    case pause:
                        // Flips between paused and running; the refresh flag makes the new state
                        // visible on screen.
                        if (EmuManager.isPaused)
                            EmuManager.unPause();
                        else
                            EmuManager.pause();
                        needScreenRefresh = true;
                        break;
                    case reset_mouse_position:
                        Input.mouseCalibration();
                        break;
                    case hide_buttons:
                        EmuManager.hideAllButtons(Combo.this);
                        needScreenRefresh = true;
                        break;
                    case turboMode:
                        EmuManager.setNativeOption(NativeOption.unlockSpeed, 0, null);
                        break;
                    case hide_screen:
                        EmuVideo.setScreenVisibility(!EmuVideo.isScreenVisible());
                        needScreenRefresh = true;
                        break;
                    case save_state:
                        EmuManager.quickSaveState(true);
                        break;
                    case load_state:
                        EmuManager.quickSaveState(false);
                        break;
                    // The shared flag is flipped first and its new value then pushed to Input,
                    // keeping both in step.
                    case lock_relmouse_y:
                        EmuManager.relMouseYLock = !EmuManager.relMouseYLock;
                        Input.lockRelativeMouseY(EmuManager.relMouseYLock);
                        break;
                    case capture_pointer:
                        PhysicalMouse.toggleCapturePointer();
                        break;
                    case capture_pointer_enabled:
                        PhysicalMouse.capture();
                        break;
                    case capture_pointer_disabled:
                        PhysicalMouse.release();
                        break;
                    case disable_mouse:
                        // Toggles: a currently disabled mouse gets temporary type none, any other
                        // state gets disabled.
                        if (EmuManager.isMouseDisabled())
                            EmuManager.setTemporaryMouseType(MouseType.none);
                        else
                            EmuManager.setTemporaryMouseType(MouseType.disabled);
                        break;
                    case disable_mouse_enabled:
                        EmuManager.setTemporaryMouseType(MouseType.none);
                        break;
                    case disable_mouse_disabled:
                        EmuManager.setTemporaryMouseType(MouseType.disabled);
                        break;
                }
            } else if (currentAction.getType() == ComboActionType.mouse_navigation) {
                MouseNavigationComboAction ac = (MouseNavigationComboAction) currentAction;
                // type 2 swaps absolute and relative and leaves any other mouse type unchanged; 0
                // forces absolute; every other value forces relative.
                if (ac.type == 2) {
                    if (EmuManager.getMouseType() == MouseType.absolute)
                        EmuManager.setMouseType(MouseType.relative);
                    else if (EmuManager.getMouseType() == MouseType.relative) {
                        EmuManager.setMouseType(MouseType.absolute);
                    }
                } else if (ac.type == 0) {
                    EmuManager.setMouseType(MouseType.absolute);
                } else {
                    EmuManager.setMouseType(MouseType.relative);
                }
            } else if (currentAction.getType() == ComboActionType.close_parent_folder) {
                // Only a combo whose parent is a folder dialog has something to close; elsewhere
                // the step does nothing but advance.
                if (isInFolder()) {
                    WidgetDialog dialog = (WidgetDialog) getParent();
                    dialog.hide();
                    needScreenRefresh = true;
                }
            } else if (currentAction.getType() == ComboActionType.folder) {
                FolderComboAction folder = (FolderComboAction) currentAction;
                Widget w = folder.getWidget();
                // A missing or non-folder target makes the step a no-op. open and close report
                // whether anything changed, while the toggle branch always flags a refresh.
                if (w != null && w.getType() == WidgetType.folder) {
                    boolean needScreen = false;
                    if (folder.getAction() == EFolderComboAction.open_folder) {
                        needScreen = ((Folder) w).open();
                    } else if (folder.getAction() == EFolderComboAction.close_folder) {
                        needScreen = ((Folder) w).close();
                    } else if (folder.getAction() == EFolderComboAction.open_or_close_folder) {
                        Folder f = (Folder) w;
                        if (f.getState() == FolderState.opened)
                            f.close();
                        else
                            f.open();
                        needScreen = true;
                    }
                    if (needScreen)
                        needScreenRefresh = true;
                }
            } else if (currentAction.getType() == ComboActionType.nonlayout) {
                NonLayoutComboAction ac = (NonLayoutComboAction) currentAction;
                if (ac.widgets.size() > 0) {
                    // Refresh is flagged only when at least one setNonLayout call reports a
                    // change; an empty list does nothing.
                    boolean changed = false;
                    for (Widget w : ac.widgets)
                        if (ac.getAction() == ENonLayoutComboAction.set_nonlayout) {
                            if (w.setNonLayout(true))
                                changed = true;
                        } else if (ac.getAction() == ENonLayoutComboAction.unset_nonlayout) {
                            if (w.setNonLayout(false))
                                changed = true;
                        } else if (ac.getAction() == ENonLayoutComboAction.set_or_unset_nonlayout) {
                            if (w.setNonLayout(!w.isNonLayout()))
                                changed = true;
                        }
                    if (changed)
                        needScreenRefresh = true;
                }
            } else if (currentAction.getType() == ComboActionType.layers) {
                LayersComboAction ac = (LayersComboAction) currentAction;
                if (ac.layers.size() > 0) {
                    // Same rule as for nonlayout: only a reported visibility change on some layer
                    // flags a refresh.
                    boolean changed = false;
                    for (Layer l : ac.layers)
                        if (ac.getAction() == ELayersComboAction.hide) {
                            if (l.setVisibility(false))
                                changed = true;
                        } else if (ac.getAction() == ELayersComboAction.show) {
                            if (l.setVisibility(true))
                                changed = true;
                        } else if (ac.getAction() == ELayersComboAction.toggle) {
                            if (l.setVisibility(!l.isVisible))
                                changed = true;
                        }
                    if (changed)
                        needScreenRefresh = true;
                }
            } else if (currentAction.getType() == ComboActionType.execute_widget) {
                WidgetExecComboAction ac = (WidgetExecComboAction) currentAction;
                int totalWidgets = ac.widgets.size();
                // Worked trace: widgets [A, B] with A an idle combo that has actions; the cursor
                // goes -1 to 0, A starts and this step returns. When A closes, the listener
                // re-enters here, the cursor goes to 1, B (not a combo) is skipped by recursion, 1
                // + 1 < 2 fails, and control drops to finish, which resets the cursor.
                if (totalWidgets > 0 && currentExecWidgetIndex + 1 < totalWidgets) {
                    currentExecWidgetIndex++;
                    Widget w = ac.widgets.get(currentExecWidgetIndex);
                    if (w.getType() == WidgetType.combo && ((Combo) w).getState() == ComboState.closed && ((Combo) w).actions.size() > 0) {
                        Combo comboWidget = (Combo) w;
                        // Replaces any listener the child had; onFinish removes it again.
                        comboWidget.setOnFinishEventListener(getWidgetExecuteFinishEvent());
                        // The child runs with start(), so its canRedraw is true, yet with the
                        // listener set its close never renders by itself.
                        comboWidget.start();
                        return;
                    }
                    // A widget that cannot run (not a combo, empty or already running) is skipped.
                    executeNextAction();
                    return;
                }
            } else if (currentAction.getType() == ComboActionType.mouse_toggle) {
                if (Log.DEBUG)
                    Log.log("running mouse toggle");
                MouseToggleComboAction ac = (MouseToggleComboAction) currentAction;
                switch (ac.getAction()) {
                    case mouse_left:
                        EmuManager.setMouseButton(MouseButton.left);
                        break;
                    case mouse_right:
                        EmuManager.setMouseButton(MouseButton.right);
                        break;
                    case mouse_toggle:
                        // Toggles only between left and right; any other current button is left as
                        // is.
                        if (EmuManager.getMouseButton() == MouseButton.left)
                            EmuManager.setMouseButton(MouseButton.right);
                        else if (EmuManager.getMouseButton() == MouseButton.right)
                            EmuManager.setMouseButton(MouseButton.left);
                        break;
                }
            } else if (currentAction.getType() == ComboActionType.delay) {
                DelayComboAction ac = (DelayComboAction) currentAction;
                // A zero or negative delay sends no message and goes on at once.
                if (ac.delay > 0)
                    wait(ac.delay);
                updateScreen();
                // A positive delay skips finish(); EmuSignal calls it later.
                if (ac.delay > 0) return;
            } else if (currentAction.getType() == ComboActionType.target) {
                // Target steps are skipped while the mouse is disabled, but the combo still
                // advances.
                if (!EmuManager.isMouseDisabled()) {
                    solveTargetActions();
                }
            } else if (currentAction.getType() == ComboActionType.script) {
                ScriptComboAction ac = (ScriptComboAction) currentAction;
                // A step whose script did not resolve just advances.
                if (ac.script != null) {
                    int result = LayoutScripts.executeScript(ac.script, this);
                    // a non-zero result closes the combo
                    if (result == 0) {
                        needScreenRefresh = true;
                    } else {
                        close();
                        return;
                    }
                }
            }
        }
        // Reached by every step except those that returned early: a started child combo, the skip
        // recursion, a positive delay and a non-zero script result.
        finish();
    }

    // continues with the next action when an executed combo widget finishes
    private onFinishEventListener widgetExecuteFinishEvent = null;

    /**
     * Created lazily once per combo and reused for every child it starts.
     */
    private onFinishEventListener getWidgetExecuteFinishEvent() {
        if (widgetExecuteFinishEvent == null) {
            widgetExecuteFinishEvent = new onFinishEventListener() {
                @Override
                public void onFinish(Widget widget, boolean needScreenRefresh) {
                    // The child's refresh need is OR-ed into the parent's, so a single render
                    // happens when the outermost combo closes.
                    if (needScreenRefresh)
                        Combo.this.needScreenRefresh = true;
                    ((Combo) widget).clearOnFinishEventListener();
                    // Re-runs the same execute_widget step, which takes the next widget or
                    // finishes.
                    executeNextAction();
                }
            };
        }
        return widgetExecuteFinishEvent;
    }

    private void solveTargetActions() {
        TargetComboAction ac = (TargetComboAction) currentAction;
        // click sends down then up at the same point with the action's button; move passes no
        // button.
        if (ac.action == PointClickAction.click) {
            Input.setMouseValues(pointerID, ac.x, ac.y, MouseAction.down, ac.mouseButton, false);
            Input.setMouseValues(pointerID, ac.x, ac.y, MouseAction.up, ac.mouseButton, false);
        } else if (ac.action == PointClickAction.move) {
            Input.setMouseValues(pointerID, ac.x, ac.y, MouseAction.move, null, false);
        } else if (ac.action == PointClickAction.down) {
            Input.setMouseValues(pointerID, ac.x, ac.y, MouseAction.down, ac.mouseButton, false);
        } else if (ac.action == PointClickAction.up) {
            Input.setMouseValues(pointerID, ac.x, ac.y, MouseAction.up, ac.mouseButton, false);
        }
    }

    /**
     * Hands the delay and this combo to EmuSignal; the state stays executing meanwhile, so touches
     * cannot restart the run.
     */
    private void wait(int delay) {
        if (Log.DEBUG) Log.log("combo delay : " + delay);
        EmuSignal.sendComboWidgetMessage(delay, this);
    }

    public ComboAction getCurrentAction() {
        return currentAction;
    }

    public ComboState getState() {
        return state;
    }


    public List<ComboAction> getActionList() {
        return actions;
    }

    @Override
    public void copyTo(BasicElement to, boolean performDeep) {
        super.copyTo(to, performDeep);
        // The copy's steps are replaced: each source step gets a new instance of the class for its
        // type and copies its data into it, and a type with no branch here is left out of the
        // copy.
        Combo copy = (Combo) to;
        copy.getActionList().clear();
        for (ComboAction a : actions) {
            ComboAction copyAction = null;
            if (a.getType() == ComboActionType.send_key)
                copyAction = new KeyComboAction();
            else if (a.getType() == ComboActionType.delay)
                copyAction = new DelayComboAction();
            else if (a.getType() == ComboActionType.script)
                copyAction = new ScriptComboAction();
            else if (a.getType() == ComboActionType.close_parent_folder)
                copyAction = new CloseParentFolderComboAction();
            else if (a.getType() == ComboActionType.folder)
                copyAction = new FolderComboAction();
            else if (a.getType() == ComboActionType.nonlayout)
                copyAction = new NonLayoutComboAction();
            else if (a.getType() == ComboActionType.mouse_toggle)
                copyAction = new MouseToggleComboAction();
            else if (a.getType() == ComboActionType.special)
                copyAction = new SpecialComboAction();
            else if (a.getType() == ComboActionType.target)
                copyAction = new TargetComboAction();
            else if (a.getType() == ComboActionType.mouse_navigation)
                copyAction = new MouseNavigationComboAction();
            else if (a.getType() == ComboActionType.execute_widget)
                copyAction = new WidgetExecComboAction();
            else if (a.getType() == ComboActionType.layers)
                copyAction = new LayersComboAction();
            if (copyAction != null) {
                a.copyTo(copyAction);
                copy.getActionList().add(copyAction);
            }
        }
    }

    // removes references to the given widget from folder and nonlayout actions
    public void unset(Widget w) {
        for (ComboAction a : actions) {
            if (a.getType() == ComboActionType.folder) {
                FolderComboAction fa = (FolderComboAction) a;
                // A folder step that pointed at the removed widget keeps running but becomes a
                // no-op.
                if (fa.getWidget() != null && fa.getWidget().equals(w))
                    fa.setWidget(null);
            } else if (a.getType() == ComboActionType.nonlayout) {
                NonLayoutComboAction ac = (NonLayoutComboAction) a;
                // The name is removed only when the widget was in the list, so both lists shrink
                // together and init sees equal sizes.
                if (ac.widgets.remove(w))
                    ac.widgetsID.remove(w.getName());
            }
        }
    }

    @Override
    public void init(boolean autoSize) {
        super.init(autoSize);
        for (ComboAction a : actions) {
            if (a.name == null) // each action needs a unique name
                a.name = UUID.randomUUID().toString();
            if (a.getType() == ComboActionType.folder) {
                FolderComboAction fa = (FolderComboAction) a;
                // Resolves by name only when no widget is held and a non-empty id is stored;
                // whatever findWidgetByName returns is kept.
                if (fa.widget == null && fa.widgetID != null && !fa.widgetID.equals("")) {
                    Widget w = EmuManager.findWidgetByName(fa.widgetID);
                    fa.setWidget(w);
                }
            } else if (a.getType() == ComboActionType.nonlayout) {
                NonLayoutComboAction ac = (NonLayoutComboAction) a;
                // reset if changed
                if (ac.widgets.size() != ac.widgetsID.size() || ac.widgetID != null) {
                    ac.widgets.clear();
                    // A single widgetID replaces the list when not blank and is then cleared, so
                    // it takes effect once; for example widgetID "A" with widgetsID [B, C] leaves
                    // widgetsID [A].
                    if (ac.widgetID != null) {
                        if (!ac.widgetID.trim().equals("")) {
                            ac.widgetsID.clear();
                            ac.widgetsID.add(ac.widgetID);
                        }
                        ac.widgetID = null;
                    }
                    // Names that find no widget are dropped, so the sizes then differ and the list
                    // is rebuilt on every init.
                    for (String id : ac.widgetsID) {
                        Widget w = EmuManager.findWidgetByName(id);
                        if (w != null)
                            ac.widgets.add(w);
                    }
                }
            } else if (a.getType() == ComboActionType.execute_widget) {
                WidgetExecComboAction ac = (WidgetExecComboAction) a;
                // Rebuilt from names only when the counts differ; unresolved names are dropped as
                // for nonlayout.
                if (ac.widgets.size() != ac.widgetsID.size()) {
                    ac.widgets.clear();
                    for (String id : ac.widgetsID) {
                        Widget w = EmuManager.findWidgetByName(id);
                        if (w != null)
                            ac.widgets.add(w);
                    }
                }
            } else if (a.getType() == ComboActionType.layers) {
                LayersComboAction ac = (LayersComboAction) a;
                // The second test holds whenever layersID exists, so the layer list is rebuilt by
                // name on every init.
                if (ac.layers.size() != ac.layersID.size() || ac.layersID != null) {
                    ac.layers.clear();
                    for (String id : ac.layersID) {
                        Layer l = EmuManager.findLayerByName(id);
                        if (l != null)
                            ac.layers.add(l);
                    }
                }
            } else if (a.getType() == ComboActionType.script) {
                ScriptComboAction ac = (ScriptComboAction) a;
                // Looked up on every init; a code with no script leaves it null, which
                // executeNextAction treats as a no-op.
                ac.script = LayoutScripts.getScriptByCode(ac.scriptID);
            }
        }
    }

    /**
     * Re-resolves script steps: a code that no longer matches clears both id and script, so the
     * step becomes a no-op, otherwise setScript takes the found script.
     */
    public void updateScriptReference() {
        for (ComboAction a : actions) {
            if (a.getType() == ComboActionType.script) {
                ScriptComboAction ac = (ScriptComboAction) a;
                LayoutScript script = LayoutScripts.getScriptByCode(ac.scriptID);
                if (script == null) {
                    ac.scriptID = null;
                    ac.script = null;
                } else
                    ac.setScript(script);

            }
        }
    }

    /**
     * Callback for a finished combo, receiving the combo and whether its steps left the screen
     * needing a redraw.
     */
    public interface onFinishEventListener {
        void onFinish(Widget widget, boolean needScreenRefresh);
    }
}
