package fentenix.mapper;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;

/**
 * The current game's loopers, kept in loopers.xml in the game's root. An instance is only the
 * file's root element.
 */
@Root(name = "loopers", strict = false)
public class Loopers {

    @ElementList(required = false, inline = true)
    public List<Looper> list = new ArrayList<Looper>();

    private static List<Looper> loopers = new ArrayList<Looper>();

    /**
     * A missing or unreadable file leaves no loopers.
     */
    public static void load() {
        loopers = new ArrayList<Looper>();

        AndroidFile af = new AndroidFile(Global.currentGameRootPath, "loopers.xml");
        if (!af.exists()) return;

        try {
            loopers = Global.loadXml(Loopers.class, af).list;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void save() {
        AndroidFile af = new AndroidFile(Global.currentGameRootPath, "loopers.xml");

        try {
            Loopers data = new Loopers();
            data.list = loopers;
            Global.writeXml(data, af);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static List<Looper> items() {
        return loopers;
    }

    /**
     * Replaces the loopers. Mapped buttons look their loopers up again, so they use the new objects
     * and lose the removed ones.
     */
    public static void setLoopers(List<Looper> items) {
        loopers = items;

        MapperProfile p = Mapper.current;
        if (p == null) return;

        for (List<MapperProfileItem> events : Arrays.asList(p.keyEventsP1, p.keyEventsP2, p.dpadEventsP1, p.dpadEventsP2,
                p.ljEventsP1, p.ljEventsP2, p.rjEventsP1, p.rjEventsP2, p.tiltEvents)) {
            Mapper.findConstraints(events, MapperProfileItemType.keyLoop);
            Mapper.findConstraints(events, MapperProfileItemType.keyLoopReset);
        }
    }

    public static Looper getLooperByName(String name) {
        if (name == null) return null;

        for (Looper looper : loopers) {
            if (name.equals(looper.name)) return looper;
        }
        return null;
    }
}
