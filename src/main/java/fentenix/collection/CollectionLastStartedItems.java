package fentenix.collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * last_started_games.xml: the IDs of the recently started games, most recent first.
 */
@Root(name = "lastStarted", strict = false)
class CollectionLastStartedItems {

    public static int maxLastCount = 5;

    @ElementList(name = "items", entry = "id", required = false)
    public List<String> lastItemIDs = new ArrayList<String>();

    /** Not stored: the items of the collection with those IDs. */
    public List<CollectionItem> lastItems = new LinkedList<CollectionItem>();
}
