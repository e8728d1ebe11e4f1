/*
 * Describes one gamepad profile as public fields that Simple XML reads and writes. Every element
 * and list is optional, so a field absent from the file keeps its initializer, and the defaults
 * below are also what a partial or older profile loads with. Settings come in P1/P2 pairs per
 * control, the direction, button and tilt lists hold MapperProfileItem objects, and getMap turns
 * one player's button list into a lookup by keyCode.
 */
package fentenix.mapper;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One gamepad mapping profile, stored in mapper.xml. Direction lists hold 4 or 8 items in the
 * order up, down, left, right, right-up, right-down, left-up, left-down. Dead zones are
 * percentages. dpadControlTypeP1 and rjControlTypeP1 stay null in profiles written before they
 * existed; Mapper fills them from native2AxisDpad and rjMouseEnabled.
 */
@Root(name = "profile", strict = false)
public class MapperProfile {

    // button that blocks and unblocks the mapper, -1 for none
    @Element(required = false)
    public int blockCode = -1;

    @Element(required = false)
    public boolean twoPlayers;

    @Element(required = false)
    public int mouseRate = 3;

    @Element(required = false)
    public int mouseDeadZone = 25;

    @Element(required = false)
    public boolean native2AxisDpad;

    @Element(required = false)
    public boolean rjMouseEnabled;

    /**
     * Unlike dpadControlTypeP2 it has no initializer, so null is how a missing element shows up
     * here; the same holds for rjControlTypeP1.
     */
    @Element(required = false)
    public MapperControlType dpadControlTypeP1;

    @Element(required = false)
    public MapperControlType dpadControlTypeP2 = MapperControlType.keypad;

    @Element(required = false)
    public MapperControlType ljControlTypeP1 = MapperControlType.keypad;

    @Element(required = false)
    public MapperControlType ljControlTypeP2 = MapperControlType.keypad;

    @Element(required = false)
    public MapperControlType rjControlTypeP1;

    @Element(required = false)
    public MapperControlType rjControlTypeP2 = MapperControlType.none;

    @Element(required = false)
    public boolean dpadDiagonalsP1 = true;

    @Element(required = false)
    public boolean dpadDiagonalsP2 = true;

    @Element(required = false)
    public boolean ljDiagonalsP1 = true;

    @Element(required = false)
    public boolean ljDiagonalsP2 = true;

    @Element(required = false)
    public boolean rjDiagonalsP1 = true;

    @Element(required = false)
    public boolean rjDiagonalsP2 = true;

    @Element(required = false)
    public boolean dpad8wayFixP1;

    @Element(required = false)
    public boolean dpad8wayFixP2;

    @Element(required = false)
    public boolean lj8wayFixP1;

    @Element(required = false)
    public boolean lj8wayFixP2;

    @Element(required = false)
    public boolean rj8wayFixP1;

    @Element(required = false)
    public boolean rj8wayFixP2;

    @Element(required = false)
    public int ljDeadZoneP1 = 25;

    @Element(required = false)
    public int ljDeadZoneP2 = 25;

    @Element(required = false)
    public int rjDeadZoneP1 = 25;

    @Element(required = false)
    public int rjDeadZoneP2 = 25;

    /**
     * A new profile starts with empty direction lists, not the 4 or 8 items the class comment
     * describes, so reading a direction by position needs a size check until the list is filled.
     */
    @ElementList(required = false)
    public List<MapperProfileItem> dpadEventsP1 = new ArrayList<MapperProfileItem>();

    @ElementList(required = false)
    public List<MapperProfileItem> dpadEventsP2 = new ArrayList<MapperProfileItem>();

    @ElementList(required = false)
    public List<MapperProfileItem> ljEventsP1 = new ArrayList<MapperProfileItem>();

    @ElementList(required = false)
    public List<MapperProfileItem> ljEventsP2 = new ArrayList<MapperProfileItem>();

    @ElementList(required = false)
    public List<MapperProfileItem> rjEventsP1 = new ArrayList<MapperProfileItem>();

    @ElementList(required = false)
    public List<MapperProfileItem> rjEventsP2 = new ArrayList<MapperProfileItem>();

    // buttons, by their keyCode
    @ElementList(required = false)
    public List<MapperProfileItem> keyEventsP1 = new ArrayList<MapperProfileItem>();

    @ElementList(required = false)
    public List<MapperProfileItem> keyEventsP2 = new ArrayList<MapperProfileItem>();

    /**
     * A new profile leaves tilt unused.
     */
    @Element(required = false)
    public MapperControlType tiltControlType = MapperControlType.none;

    // key mode: accelerometer value (m/s2) a tilt must pass
    @Element(required = false)
    public double tiltDeadZone = 3;

    @Element(required = false)
    public boolean updownEnabled;

    // key mode: up, down, left, right
    @ElementList(required = false)
    public List<MapperProfileItem> tiltEvents = new ArrayList<MapperProfileItem>();

    // two-axis mode values in tenths of m/s2
    @Element(required = false)
    public int tiltLRActiveAngle = 50;

    /**
     * Start, middle and end default to 20, 50 and 90, that is 2.0, 5.0 and 9.0 m/s2, rising in
     * that order; tiltLRActiveAngle's 50 is likewise 5.0 m/s2.
     */
    @Element(required = false)
    public int tilt2AxisUDActiveAngleStart = 20;

    @Element(required = false)
    public int tilt2AxisUDActiveAngleMiddle = 50;

    @Element(required = false)
    public int tilt2AxisUDActiveAngleEnd = 90;

    @Element(required = false)
    public boolean tilt2AxisUpDownEnabled;

    /**
     * The buttons of player 0 or 1 by their keyCode.
     */
    public HashMap<Integer, MapperProfileItem> getMap(int player) {
        // Builds a fresh map on every call, so adding or removing entries in it does not touch the
        // lists, though its values are the same item objects.
        HashMap<Integer, MapperProfileItem> map = new HashMap<Integer, MapperProfileItem>();
        // Any player other than 0 selects the P2 list, not only 1.
        for (MapperProfileItem item : player == 0 ? keyEventsP1 : keyEventsP2) {
            // When two items share a keyCode the later one in the list replaces the earlier; items
            // still holding the default keyCode -1 end up under key -1.
            map.put(item.keyCode, item);
        }
        return map;
    }
}
