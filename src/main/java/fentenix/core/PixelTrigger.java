package fentenix.core;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.IO.Files;
import fentenix.graphics.EmuVideo;
import fentenix.keyboard.Key;
import fentenix.keyboard.Keyboard;
import fentenix.layout.widgets.Combo;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetType;

/**
 * Watches pixels of the emulator frame. The reference frame is the file named code in the game's
 * triggers folder (a raw copy of the video buffer, 2 bytes a pixel, captured at bitmapWidth x
 * bitmapHeight). When all pixels show their reference colours the picture "appears", when they
 * stop matching it "disappears", and the actions of that change run.
 */
@Root(name = "pixeltrigger", strict = false)
public class PixelTrigger {

    @Element(required = false)
    public String name;

    @Element(required = false)
    public String code;

    @Element(required = false)
    public int bitmapWidth;

    @Element(required = false)
    public int bitmapHeight;

    @ElementList(required = false)
    public List<PixelPoint> pixels = new ArrayList<PixelPoint>();

    @ElementList(required = false)
    public List<PixelTriggerAction> onAppearActions = new ArrayList<PixelTriggerAction>();

    @ElementList(required = false)
    public List<PixelTriggerAction> onDisappearActions = new ArrayList<PixelTriggerAction>();

    // reference colours of pixels, read from the reference frame on the first check
    private int[] colors;
    private boolean appeared;
    private List<PixelTriggerAction> actionsToExecute;

    public PixelTrigger() {
    }

    public PixelTrigger(String name) {
        this.name = name;
        code = RandomStringGenerator.generateRandomString(8, RandomStringGenerator.Mode.ALPHANUMERIC);
    }

    /**
     * Copies the stored values; pixels and actions are copied one by one.
     */
    public void copyTo(PixelTrigger target) {
        target.name = name;
        target.code = code;
        target.bitmapWidth = bitmapWidth;
        target.bitmapHeight = bitmapHeight;

        target.pixels = new ArrayList<PixelPoint>();
        for (PixelPoint p : pixels) {
            PixelPoint copy = new PixelPoint();
            copy.x = p.x;
            copy.y = p.y;
            target.pixels.add(copy);
        }
        target.onAppearActions = copyActions(onAppearActions);
        target.onDisappearActions = copyActions(onDisappearActions);
    }

    private static List<PixelTriggerAction> copyActions(List<PixelTriggerAction> actions) {
        List<PixelTriggerAction> list = new ArrayList<PixelTriggerAction>();
        for (PixelTriggerAction a : actions) {
            PixelTriggerAction copy = new PixelTriggerAction();
            copy.type = a.type;
            if (a.key != null) {
                copy.key = new Key();
                a.key.copyTo(copy.key);
            }
            copy.widgetID = a.widgetID;
            copy.widget = a.widget;
            list.add(copy);
        }
        return list;
    }

    /**
     * Writes the current video buffer as the new pending reference frame "_" + code. The
     * settings dialog renames it to code when confirmed.
     */
    public void saveVideoBuffer(int width, int height) {
        ByteBuffer buffer = EmuVideo.surface.renderer.videoBuffer;
        AndroidFile dir = new AndroidFile(Global.currentGameTriggersPath);
        if (!dir.exists()) dir.mkdirs();

        try {
            OutputStream out = new AndroidFile(dir, "_" + code).openOutputStream();
            out.write(buffer.array(), buffer.arrayOffset(), width * height * 2);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        bitmapWidth = width;
        bitmapHeight = height;
        colors = null;
    }

    /**
     * Called for each frame of the stored size. Returns true when the pixels appeared or
     * disappeared since the last frame and that change has actions; execute then runs them.
     */
    public boolean check(int width, int height) {
        if (!EmuManager.current.triggersEnabled) return false;
        if (colors == null && !loadColors()) return false;

        boolean found = true;
        for (int i = 0; i < colors.length && found; i++) {
            PixelPoint p = pixels.get(i);
            found = EmuManager.getNativePixelRGB(p.x, p.y, width) == colors[i];
        }

        if (found == appeared) return false;
        appeared = found;
        actionsToExecute = found ? onAppearActions : onDisappearActions;
        return actionsToExecute.size() > 0;
    }

    private boolean loadColors() {
        AndroidFile file = new AndroidFile(Global.currentGameTriggersPath, code);
        if (pixels.size() == 0 || !file.exists()) return false;

        byte[] frame;
        try {
            frame = Files.readBytes(file);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        int[] c = new int[pixels.size()];
        for (int i = 0; i < c.length; i++) {
            PixelPoint p = pixels.get(i);
            int offset = (p.y * bitmapWidth + p.x) * 2;
            c[i] = (frame[offset] & 0xff) | ((frame[offset + 1] & 0xff) << 8);
        }
        colors = c;
        return true;
    }

    /**
     * Runs the actions found by the last check: a key is pressed and released, a combo started.
     */
    public void execute() {
        if (actionsToExecute == null) return;

        for (PixelTriggerAction action : actionsToExecute) {
            if (action.type == PixelTriggerActionType.key && action.key != null) {
                Key key = action.key;
                Keyboard.sendDownUpEvent(key.keyCode, key.ctrl, key.alt, key.shift);
            } else if (action.type == PixelTriggerActionType.widget && action.widget != null
                    && action.widget.getType() == WidgetType.combo) {
                ((Combo) action.widget).start();
            }
        }
    }

    public void bindWidgets() {
        bindWidgets(onAppearActions);
        bindWidgets(onDisappearActions);
    }

    private static void bindWidgets(List<PixelTriggerAction> actions) {
        for (PixelTriggerAction action : actions) {
            if (action.type == PixelTriggerActionType.widget && action.widgetID != null)
                action.widget = EmuManager.findWidgetByName(action.widgetID);
        }
    }

    /**
     * Unmaps the actions that start the deleted widget.
     */
    public void unboundWidget(Widget widget) {
        unboundWidget(onAppearActions, widget);
        unboundWidget(onDisappearActions, widget);
    }

    private static void unboundWidget(List<PixelTriggerAction> actions, Widget widget) {
        for (PixelTriggerAction action : actions) {
            if (action.type == PixelTriggerActionType.widget && (action.widget == widget
                    || (action.widgetID != null && action.widgetID.equals(widget.getName())))) {
                action.type = PixelTriggerActionType.none;
                action.widget = null;
                action.widgetID = null;
            }
        }
    }
}
