package fentenix.controls;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import fentenix.core.Align;

/**
 * An item of a toolbar: a view with an ID and a tag. An item that holds other items keeps them in
 * a fixed and a scrollable column (ToolBar).
 */
public class ToolBarItem {

    public int ID;
    protected View view;
    protected View parentView;
    protected Align alignment;
    protected ToolBarItem parent;
    protected boolean initialized = false;
    protected boolean hasFixedItems = false;
    protected boolean hasScrollableItems = false;
    protected List<ToolBarItem> fixedChildren = new ArrayList<ToolBarItem>();
    protected List<ToolBarItem> scrollChildren = new ArrayList<ToolBarItem>();
    private ToolBarItemPosition position;
    private Object tag;
    private ToolBar.ItemClickListener itemClickListener;

    public ToolBarItem() {
    }

    public ToolBarItem(int id, View view) {
        this.ID = id;
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public View getMainView() {
        return view;
    }

    public ToolBarItem addItem(ToolBarItemPosition position, ToolBarItem item) {
        return addItem(position, item, -1);
    }

    /**
     * Puts the item at index pos of its column, or at the end when pos is -1.
     */
    public ToolBarItem addItem(ToolBarItemPosition position, ToolBarItem item, int pos) {
        item.parent = this;
        item.position = position;
        List<ToolBarItem> list;
        if (position == ToolBarItemPosition.fixed) {
            list = fixedChildren;
            hasFixedItems = true;
        } else {
            list = scrollChildren;
            hasScrollableItems = true;
        }
        if (pos < 0)
            list.add(item);
        else
            list.add(pos, item);
        return item;
    }

    /**
     * Reports the item to its click listener.
     */
    public void onSelect() {
        if (itemClickListener != null) itemClickListener.onItemClick(this);
    }

    public int getWidth() {
        return view == null ? 0 : view.getMeasuredWidth();
    }

    public int getHeight() {
        return view == null ? 0 : view.getMeasuredHeight();
    }

    public void setOnItemClickListener(ToolBar.ItemClickListener eventListener) {
        this.itemClickListener = eventListener;
    }

    public ToolBarItemPosition getPosition() {
        return position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
