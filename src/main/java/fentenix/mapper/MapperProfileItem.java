package fentenix.mapper;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

import fentenix.keyboard.Key;
import fentenix.layout.widgets.Widget;

/**
 * One mapping: the gamepad button (keyCode, used in the key lists) or the direction (by list
 * position) and what it does. widget, keyLooper and resetLoopers are resolved from the IDs after
 * loading and are not stored.
 */
@Root(name = "item", strict = false)
public class MapperProfileItem {

    @Element(required = false)
    public int keyCode = -1;

    @Element(required = false)
    public MapperProfileItemType type = MapperProfileItemType.none;

    @Element(required = false)
    public Key dosboxKey;

    @Element(required = false)
    public String widgetID;

    public Widget widget;

    @Element(required = false)
    public String keyLooperID;

    public Looper keyLooper;

    // true steps the looper forward, false backward
    @Element(required = false)
    public boolean keyLooperIncrease = true;

    @ElementList(required = false, entry = "id")
    public List<String> resetLooperIDs = new ArrayList<String>();

    public List<Looper> resetLoopers = new ArrayList<Looper>();

    // run once the button is released
    @Element(required = false)
    public MapperProfileItem onFinish;

    /**
     * Unmaps the item. The button it belongs to (keyCode) stays.
     */
    public void reset() {
        type = MapperProfileItemType.none;
        dosboxKey = null;
        widgetID = null;
        widget = null;
        keyLooperID = null;
        keyLooper = null;
        resetLooperIDs.clear();
        resetLoopers.clear();
        onFinish = null;
    }

    public boolean isMapped() {
        return type != MapperProfileItemType.none;
    }
}
