package fentenix.core;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import fentenix.keyboard.Key;
import fentenix.layout.widgets.Widget;

/**
 * One action of a pixel trigger. widget is found again from widgetID after loading.
 */
@Root(name = "action", strict = false)
public class PixelTriggerAction {

    @Element(required = false)
    public PixelTriggerActionType type = PixelTriggerActionType.none;

    @Element(required = false)
    public Key key;

    @Element(required = false)
    public String widgetID;

    public Widget widget;
}
