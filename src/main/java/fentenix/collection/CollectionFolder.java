package fentenix.collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the collection; holds games and further folders. Its avatar name is only a
 * placeholder (the avatar element must not be empty); it is shown with the theme's folder image.
 */
@Root(name = "game", strict = false)
public class CollectionFolder extends CollectionItem {

    @ElementList(name = "items", required = false)
    public List<CollectionItem> items = new ArrayList<CollectionItem>();

    public CollectionFolder() {
        type = CollectionItemType.folder;
    }

    public CollectionFolder(String description, String ID) {
        super("folder.png", description, ID);
        type = CollectionItemType.folder;
    }
}
