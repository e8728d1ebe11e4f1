package fentenix.core;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

import fentenix.layout.Layout;

/**
 * The layouts of another game, read from its layouts.xml (the rest of that file is skipped).
 */
@Root(strict = false)
public class CollectionItemLayouts {
    @ElementList(name = "layouts", required = false)
    public List<Layout> layouts;
}
