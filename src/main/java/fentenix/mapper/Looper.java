package fentenix.mapper;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

import fentenix.core.RandomStringGenerator;
import fentenix.keyboard.Key;
import fentenix.keyboard.Keyboard;

/**
 * A named list of keys sent one at a time: each run sends the current key and moves to the next
 * (or previous) one, wrapping at the ends. name is the ID that mappings and widgets keep, title is
 * what the user sees.
 */
@Root(name = "looper", strict = false)
public class Looper {

    @Element(required = false)
    public String name;

    @Element(required = false)
    public String title = "";

    @ElementList(required = false)
    public List<Key> keys = new ArrayList<Key>();

    private int index;

    public Looper() {
        name = RandomStringGenerator.generateRandomString(8, RandomStringGenerator.Mode.ALPHANUMERIC);
    }

    public Looper(String title) {
        this();
        this.title = title;
    }

    /**
     * Copies name, title and a copy of every key. The target's position in the loop is kept.
     */
    public void copyTo(Looper target) {
        target.name = name;
        target.title = title;
        target.keys = new ArrayList<Key>();
        for (Key key : keys) {
            Key copy = new Key();
            key.copyTo(copy);
            target.keys.add(copy);
        }
    }

    public void addKey(Key key) {
        keys.add(key);
    }

    /**
     * Presses and releases the current key, then steps forward (increase) or backward.
     */
    public void next(boolean increase) {
        int count = keys.size();
        if (count == 0) return;
        if (index >= count) index = 0;

        Key key = keys.get(index);
        Keyboard.sendDownUpEvent(key.keyCode, key.ctrl, key.alt, key.shift);

        index = increase ? (index + 1) % count : (index + count - 1) % count;
    }

    /**
     * The next run starts again with the first key.
     */
    public void reset() {
        index = 0;
    }
}
