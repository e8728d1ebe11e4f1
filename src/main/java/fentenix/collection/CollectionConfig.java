package fentenix.collection;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

import fentenix.controls.ImageSize;

/**
 * Contents of collection.xml: title, grid size and the items of the root level.
 */
@Root(name = "collection", strict = false)
public class CollectionConfig {

    @Element(name = "title", required = false)
    public String title;
    @Element(name = "itemsSize", required = false)
    public ImageSize itemsSize = ImageSize.predefined;
    @Element(name = "showLastStarted", required = false)
    public boolean showLastStarted = true;
    @ElementList(name = "items", required = false)
    public List<CollectionItem> items = new ArrayList<CollectionItem>();

    /** Not stored: set when the collection needs saving. */
    public boolean isChange = false;
}
