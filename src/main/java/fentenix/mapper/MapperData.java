package fentenix.mapper;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * Contents of mapper.xml: the profiles (the first one is applied) and the mapper's on/off state.
 */
@Root(name = "mapper", strict = false)
public class MapperData {

    @ElementList(required = false)
    public List<MapperProfile> profiles;

    @Element(required = false)
    public boolean enabled;

    public MapperData() {
    }

    public MapperData(List<MapperProfile> profiles, boolean enabled) {
        this.profiles = profiles;
        this.enabled = enabled;
    }
}
