/*
 * Holds one layer of a layout: a z-ordered list of widgets loaded from layout XML, plus start
 * visibility and modal flags. After deserialization, init must run with the parent layout before
 * drawing or changing visibility; it links each widget back to the layer and builds the draw
 * snapshot. addWidget, removeWidget and bringToFront only mark the layer edited, and the next draw
 * copies widgets into that snapshot.
 */
package fentenix.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import fentenix.core.EmuManager;
import fentenix.gui_modes.Mode;
import fentenix.layout.widgets.Widget;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "layer")
public class Layer {

	// To be set from layout xml file

	@Element(required = false, name = "name")
	public String name = "";

	@Element(required = false, name = "title")
	public String title = "";

	@Element(required = false, name = "visible_at_start")
	public boolean visible_at_start = true;

	@Element(required = false, name = "modal")
	public boolean isModal = false;

	// Ref

	public Layout layout;

	// Widget Stack

	public List<Widget> widgets = new ArrayList<Widget>();

	// State

	public boolean isVisible = true;

	// Private

	private List<Widget> drawings = new ArrayList<Widget>();

	private Boolean edited = false;

	public boolean serializeToXml = true;

	// Methods

	public Layer() { }

	/**
	 * Gives a layer made at run time a random UUID as its name.
	 */
	public Layer(String title) {
		this.title = title;
		name = UUID.randomUUID().toString();
	}
	
	@ElementListUnion({@ElementList(entry = "uiWidget", name = "widgets", type = Widget.class)})
	public List<Widget> getWidgets() {
		// With no widgets the live list itself is returned; otherwise a new list holds only
		// widgets whose serializeToXml is set, so the others stay out of the saved XML.
		if (widgets.size() == 0)
			return widgets;

		List<Widget> list = new ArrayList<Widget>();
		for (Widget widget : widgets) {
			if (widget.serializeToXml)
				list.add(widget);
		}
		return list;
	}

	@ElementListUnion({@ElementList(entry = "uiWidget", name = "widgets", type = Widget.class)})
	public void setWidgets(List<Widget> value) {
		widgets = value;
	}

	public void init(Layout parent) {
		layout = parent;

		isVisible = visible_at_start;

		for (Widget widget : widgets) {
			widget.parentLayer = this;
			widget.init();
			widget.update();
		}

		drawings.clear();
		for (Widget widget : widgets) {
			drawings.add(widget);
		}
	}

	public boolean addWidget(Widget widget) {
		if (widget == null)
			return false;

		synchronized (widgets) {
			if (EmuManager.mode == Mode.design) {
				widget.setDesignIndex();
			} else {
				// Outside design mode the current time becomes the z-index, so a later-added
				// widget gets a higher value.
				widget.setZIndex(System.currentTimeMillis());
			}

			widgets.add(widget);
			edited = true;
		}

		return true;
	}

	public boolean removeWidget(Widget widget, boolean subWidgets) {
		synchronized (widgets) {
			int count = 0;
			for (int i = 0; i < widgets.size(); i++) {
				// Matches by identity, not equals. With subWidgets set, each other top-level
				// widget is asked to drop the widget as a child; the result is true if anything
				// was removed.
				if (widgets.get(i) == widget) {
					widgets.remove(widget);
					edited = true;
					count++;
				} else if (subWidgets && widgets.get(i).removeChild(widget)) {
					count++;
				}
			}

			return count > 0;
		}
	}

	public void bringToFront(Widget widget) {
		synchronized (widgets) {
			if (EmuManager.mode == Mode.design) {
				widget.setDesignIndex();
			} else {
				widget.setZIndex(System.currentTimeMillis());
			}

			// Moving the widget to the end of the list makes it the last one drawn.
			widgets.remove(widget);
			widgets.add(widget);

			edited = true;
		}
	}

	public void draw() {
		if (edited) {
			drawings.clear();
			for (Widget widget : widgets) {
				drawings.add(widget);
			}

			edited = false;
		}

		for (Widget widget : drawings) {
			widget.draw();
		}
	}

	public void setEdited() {
		edited = true;
	}

	public void showAllButtons() {
		// Works on the drawings snapshot, so widgets added since it was last rebuilt are not
		// changed.
		for (Widget widget : drawings) {
			widget.isHidden = false;
		}
	}

	/**
	 * Hides every drawn widget except 'keep'. With null, every widget is hidden.
	 */
	public void hideAllButtons(Widget keep) {
		for (Widget widget : drawings) {
			if (keep != null && keep.equals(widget))
				continue;

			widget.isHidden = true;
		}
	}

	public void dispose() {
		synchronized (drawings) {
			drawings.clear();
		}

		// The loop ends only once widgets is empty, so each widget's dispose must take it out of
		// this list.
		while (widgets.size() > 0) {
			widgets.get(0).dispose();
		}
	}

	public String getName() {
		return name;
	}

	public boolean setVisibility(boolean vis) {
		this.isVisible = vis;
		// Needs layout, which init sets; the layout is asked to update its modal index after the
		// change.
		this.layout.updateModalIndex();
		return true;
	}


}
