package fentenix.core;

import java.lang.reflect.Field;

/**
 * What the app tells the framework about itself: the fields of its drawable table.
 */
public abstract class ClientProject {
    public abstract Field[] getDrawableFields();
}
