/*
 * A layout widget that, on release, first performs its configured Action and then taps its
 * optional key. Movement and turn actions and back/undo go out as a system broadcast whose data is
 * a category-prefixed command, sent only while the global recording flag is on; toggle_recording
 * flips that flag. The key and the action are read from and written to XML through Simple XML
 * annotations, with the action stored under the element name "call".
 */
package fentenix.layout.widgets;

import android.content.Intent;
import android.view.MotionEvent;

import fentenix.Global;
import fentenix.graphics.controls.BasicElement;
import fentenix.keyboard.Key;
import fentenix.keyboard.Keyboard;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "DungeonWidget", strict = false)
public class DungeonWidget extends Widget{
    /**
     * Pressed on release only when present and enabled.
     */
    @Element(required = false, name = "key")
    public Key key;

    @Element(required = false, name = "call")
    public Action action = Action.move_forward;

    public DungeonWidget(){
        super();
    }

    public DungeonWidget(float x, float y, int width, int height, String backgroundName) {
        super(x, y, width, height, backgroundName);
        setType(WidgetType.dungeon);
    }

    @Override
    public void initialize(){
    }

    @Override
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent e){
        super.onTouchUp(pointerID, actionIndex, e);
        // The action runs before the key tap.
        start();

        // Press the keys
        if (key != null && key.enabled){
            this.sendKeyDownUp();
        }
    }

    public void start() {
        switch (action) {
            case move_forward:
            case move_backward:
            case move_left:
            case move_right:
            case turn_left:
            // The enum constant's name is sent, so turn_left becomes "pivot_turn_left".
            case turn_right:  sendPivotAction(action.toString()); break;

            case back_button:
            case undo:        sendCommonAction(action.toString()); break;

            case toggle_recording:
                // Toggling sends no broadcast itself; it only decides whether later actions are
                // sent.
                Global.dungeonRecordingEnabled = !Global.dungeonRecordingEnabled;
                break;
        }
    }

    public enum Action {
        move_forward, move_backward, move_left, move_right,
        turn_left, turn_right,
        undo,
        toggle_recording,
        back_button
    };

    public Action getCall() {
        return action;
    }

    public void setCall(Action action) {
        this.action = action;
    }

    private void sendPivotAction(String action) {
        sendBroadCast("pivot", action);
    }

    private void sendCommonAction(String action) {
        sendBroadCast("common", action);
    }

    private void sendBroadCast(String category, String action) {
        if (!Global.dungeonRecordingEnabled) return;

        Intent intent = new Intent();
        intent.putExtra("action", "command");
        // For example undo gives "common_undo".
        intent.putExtra("data", category + "_" + action);
        intent.setAction("ralrolia.magicbox");
        // The Android flag lets receivers in stopped packages also get the broadcast.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Global.context.sendBroadcast(intent);
    }

    private void sendKeyDownUp(){
        Keyboard.sendDownUpEvent(key.getKeyCode(), key.isCtrl(), key.isAlt(), key.isShift());
    }

    @Override
    public void copyTo(BasicElement dest, boolean copyPercentageInfo){
        // Copies the key into the destination's own Key, making one if needed, or clears the
        // destination's key when this widget has none.
        super.copyTo(dest, copyPercentageInfo);
        ((DungeonWidget)dest).action = action;

        if (key != null) {
            if (((DungeonWidget)dest).key == null) ((DungeonWidget)dest).key = new Key();
            key.copyTo(((DungeonWidget)dest).key);
        } else if (((DungeonWidget)dest).key != null) ((DungeonWidget)dest).key = null;
    }
}
