/*
 * A widget that holds a capped set of other widgets and shows them in a FolderDialog, opening or
 * closing it on each finished tap. The child widgets and their FolderItemData grid entries sit in
 * two parallel lists that add, removeChild and copyTo keep index-aligned. The dialog position is
 * stored as screen percentages for each orientation, read from and written to XML, and turned into
 * pixels by dialogPercToPosition. open, close and an orientation change while opened all use the
 * dialog that initialize creates, so initialize has to run first.
 */
package fentenix.layout.widgets;

import android.content.res.Configuration;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import fentenix.Global;
import fentenix.core.EmuManager;
import fentenix.core.PushState;
import fentenix.core.Screen;
import fentenix.graphics.controls.BasicElement;
import fentenix.gui_modes.ModeManager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "folder", strict = false)
public class Folder extends Widget {
	/**
	 * Upper bound on children, checked by add and again by onDropAtMe before the widget is taken
	 * from the main layout.
	 */
	public static int maxWidgets=40;
	@Element(name="folderLayout", required=false) private FolderLayout folderLayout;
	@Element(name="colCount", required=false) private int colCount;
	@Element(name="rowCount", required=false) private int rowCount;
	/**
	 * Entry i of widgetsData describes widget i, so both lists must always change together at the
	 * same index.
	 */
	@ElementList(name="widgets") private List<Widget> widgets;
	@ElementList(name="widgetsdata", required=false) private List<FolderItemData> widgetsData;
	/**
	 * Dialog position as percent of emulator width/height; the L fields apply in landscape, the P
	 * fields otherwise.
	 */
	@Element(name="percDialogLeftL", required=false) public double percDialogLeftL;
	@Element(name="percDialogTopL", required=false) public double percDialogTopL;
	@Element(name="percDialogLeftP", required=false) public double percDialogLeftP;
	@Element(name="percDialogTopP", required=false) public double percDialogTopP;
	/**
	 * Pixel position derived from the percentage fields for the current orientation.
	 */
	private float dialogLeft;
	private float dialogTop;
	private FolderState state;
	/**
	 * Set on any change to content or layout; only setEdited clears it.
	 */
	private boolean edited;
	private FolderDialog dialog;

	public Folder() {
		super();
		this.folderLayout=FolderLayout.auto_aligned;
		this.widgets=new ArrayList<Widget>();
		this.widgetsData= new ArrayList<FolderItemData>();
		this.colCount=3;
		this.rowCount=2;
		this.percDialogLeftL=0;
		this.percDialogTopL=0;
		this.percDialogLeftP=0;
		this.percDialogTopP=0;
		this.dialogLeft=0;
		this.dialogTop=0;
		this.state=FolderState.closed;
	}

	public Folder(float left, float top, int width, int height, String name) {
		super(left, top, width, height, name);
		this.folderLayout=FolderLayout.auto_aligned;
		this.colCount=3;
		this.rowCount=2;
		this.widgets=new ArrayList<Widget>();
		this.widgetsData= new ArrayList<FolderItemData>();
		this.percDialogLeftL=0;
		this.percDialogTopL=0;
		this.percDialogLeftP=0;
		this.percDialogTopP=0;
		this.dialogLeft=0;
		this.dialogTop=0;
		this.state=FolderState.closed;
		setType(WidgetType.folder);
	}

	public boolean add(Widget w) {
		return add(w, -1, null);
	}

	public boolean add(Widget w, int index) {
		return add(w, index, null);
	}

	public boolean add(Widget w, Point point) {
		return add(w, -1, point);
	}

	/**
	 * Index -1 appends; any other index inserts at that spot in both lists, and ArrayList throws
	 * if it is out of range.
	 */
	public boolean add(Widget w, int index, Point point) {
		if (widgets.size()>=Folder.maxWidgets)
			return false;

		if (!isFolderWidget(w))
			return false;
			
		FolderItemData itemData=new FolderItemData();
		if (index==-1) {
			this.widgets.add(w);
			this.widgetsData.add(itemData);
		}
		else {
			this.widgets.add(index, w);
			this.widgetsData.add(index, itemData);
		}
		// The list holds this same itemData object, so setting the grid cell after insertion still
		// reaches the stored entry.
		if (point!=null) {
			itemData.colIndex = point.x;
			itemData.rowIndex = point.y;
		}
		
		// Aligned layouts size the child to the standard widget square at the origin, so its own
		// size and percentages no longer apply.
		if (folderLayout!=FolderLayout.unaligned) {
			w.setPosition(0, 0, Global.widgetSize, Global.widgetSize);
			w.flushPercentage();
		}
		
		// The child is marked as outside the main layout and locked against user resizing while it
		// lives in the folder.
		w.setNonLayout(true);
		w.setResizeableByUser(false);
		w.update();
		edited=true;
		return true;
	}

	@Override
	public void dispose() {
		// The dialog is only hidden when the folder is open; a closed folder leaves it untouched.
		if (dialog!=null)
			if (state==FolderState.opened)
				dialog.hide();
		
		// widgets.get(i).dispose calls this.removeChild()
		// => remove all widgets on the clone
		List<Widget> widgetsCopy=new LinkedList<Widget>();
		Global.copyList(this.widgets, widgetsCopy);
		for(Widget w: widgetsCopy) {
			w.dispose();
		}
		// Clears any item data left once every child has been disposed.
		this.widgetsData.clear();
		widgetsCopy.clear();
		
		super.dispose();
	}
	
	@Override
	public boolean removeChild(Widget child) {
		// The index is taken before removal because widgetsData is trimmed by position, and
		// remove(child) drops the same first match that indexOf found.
		int i=this.widgets.indexOf(child);
		if (i==-1)
			return false;
		boolean removed = this.widgets.remove(child);
		if (removed) {
			this.widgetsData.remove(i);
			// A widget leaving the folder becomes resizable again.
			child.setResizeableByUser(true);
			edited = true;
		}
		return removed;
	}
	
	@Override
	public void onOrientationChange(int emuOrientation) {
		super.onOrientationChange(emuOrientation);
		// Pixels are recomputed from the percentages of the new orientation.
		dialogPercToPosition();
		edited=true;
		// An open dialog is laid out again at once, also when it was told of the change first.
		if (state==FolderState.opened)
			dialog.showAroundPoint(dialogLeft, dialogTop);
	}

	@Override
	public void onTouchUp(int pointerID, int actionIndex, MotionEvent event) {
		super.onTouchUp(pointerID, actionIndex, event);
		// Only a touch that ends in the up push state toggles the dialog.
		if (getPushState() != PushState.up)
			return;
		
		if (this.state==FolderState.closed)
			this.open();
		else
			this.close();
	}
	
	public boolean open() {
		if (state==FolderState.opened)
			return false;
		state=FolderState.opened;
		dialog.showAroundPoint(dialogLeft, dialogTop);
		return true;
	}

	public boolean close() {
		if (state==FolderState.closed)
			return false;
		state=FolderState.closed;
		dialog.hide();
		return true;
	}

	/**
	 * Folder itself is not on this list, so folders cannot be nested.
	 */
	public static boolean isFolderWidget(Widget child) {
		return (
			child.getType()==WidgetType.key ||
			child.getType()==WidgetType.combo ||
			child.getType()==WidgetType.journal ||
			child.getType()==WidgetType.walkthrough ||
			child.getType()==WidgetType.special  ||
			child.getType()==WidgetType.point_click ||
			child.getType()==WidgetType.zoom
		);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		if (widgets==null)
			widgets = new ArrayList<Widget>();
		// The dialog is built once; calling initialize again reuses it.
		if (dialog==null) {
			dialog = new FolderDialog(this);
			dialog.init();
			dialog.setTransparency(50);
		}
		if (widgets.size()>0) {
			// Each child is reparented to the dialog but drawn on the folder's own layer.
			for (Widget w : widgets) {
				w.setParent(dialog);
				w.setParentLayer(this.parentLayer);
				w.initialize();
				w.setResizeableByUser(false);
				w.setNonLayout(true);
			}
			// When no item data was loaded, one default entry per widget restores the
			// parallel-list rule.
			if (widgetsData.size()==0) {
				for (int i = 0; i < widgets.size(); i++) {
					widgetsData.add(new FolderItemData());
				}
			}
		}
		edited=true;
		dialogPercToPosition();
	}
	
	// === Folder data ==================

	public void setState(FolderState state) {
		this.state = state;
	}

	public FolderState getState() {
		return state;
	}

	public List<Widget> getWidgets() {
		return widgets;
	}

	public void setWidgets(List<Widget> widgets) {
		this.widgets = widgets;
	}

	public boolean isEdited() {
		return edited;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}

	/**
	 * Example: emuWidth 1920 in landscape with percDialogLeftL 25 gives sw 19.2 and dialogLeft
	 * 480.
	 */
	private void dialogPercToPosition() {
		double sw=Screen.emuWidth;
		double sh=Screen.emuHeight;
		sw=sw/100;
		sh=sh/100;
		if (Screen.emuOrientation==Configuration.ORIENTATION_LANDSCAPE) {
			dialogLeft=(float) (sw*percDialogLeftL);
			dialogTop=(float) (sh*percDialogTopL);
		}
		else {
			dialogLeft=(float) (sw*percDialogLeftP);
			dialogTop=(float) (sh*percDialogTopP);
		}
	}
	
	// Stores the dialog position as percentages for the current orientation
	// and derives the rotated percentages for the other one
	private void dialogPositionToPerc() {
		double sw=Screen.emuWidth;
		double sh=Screen.emuHeight;
		double left=dialogLeft;
		double top=dialogTop;
		if (Screen.emuOrientation==Configuration.ORIENTATION_LANDSCAPE) {
			percDialogLeftL=left/sw*100;
			percDialogTopL=top/sh*100;
			
			// Rotating maps one orientation onto the other: landscape left 25, top 40 gives
			// portrait left 60, top 25, and the portrait branch maps those back to 25 and 40.
			percDialogLeftP=100-percDialogTopL;
			percDialogTopP=percDialogLeftL;
		} else {
			percDialogLeftP=left/sw*100;
			percDialogTopP=top/sh*100;
			
			percDialogLeftL=percDialogTopP;
			percDialogTopL=100-percDialogLeftP;
		}
	}
	
	@Override
	public void copyTo(BasicElement to, boolean copyData) {
		super.copyTo(to, copyData);
		// The target must be a Folder or the cast throws.
		Folder target = (Folder) to;
		target.setFolderLayout(this.folderLayout);
		target.setColumnCount(this.colCount);
		target.setRowCount(this.rowCount);
		if (copyData) {
			target.percDialogLeftL=this.percDialogLeftL;
			target.percDialogTopL=this.percDialogTopL;
			target.percDialogLeftP=this.percDialogLeftP;
			target.percDialogTopP=this.percDialogTopP;
			target.dialogLeft=this.dialogLeft;
			target.dialogTop=this.dialogTop;
			
			// The target's children are rebuilt as new widgets of the same type, copied with their
			// data, so the two folders share no widget objects.
			target.widgets.clear();
			target.widgetsData.clear();
			Widget newWidget;
			int count = this.widgets.size();
			for(int i=0;i<count;i++) {
				Widget w=this.widgets.get(i);
				newWidget=EmuManager.createWidgetByType(w.getType(), 0, 0);
				w.copyTo(newWidget, true);
				w.bringToFront();
				
				FolderItemData itemData=this.widgetsData.get(i);
				target.widgets.add(newWidget);
				// A fresh FolderItemData with the same column and row keeps the copy independent
				// of the source entry.
				target.widgetsData.add(new FolderItemData(itemData.colIndex, itemData.rowIndex));
			}
		}
	}
	
	@Override
	public void onDropAtMe(Widget w, float left, float top, float widthScale, float heightScale) {
		if (Folder.isFolderWidget(w)) {
			// The widget is added only if the folder has room and it could be taken out of the main
			// layout, so it never sits in both places or in neither.
			if (widgets.size() < Folder.maxWidgets && EmuManager.removeWidget(w)) {
				this.add(w);
				ModeManager.getDesignMode().removeSelected(w);
			}
		}
	}
	
	public float getDialogLeft() {
		return dialogLeft;
	}

	public float getDialogTop() {
		return dialogTop;
	}

	/**
	 * Narrows to float and delegates.
	 */
	public boolean setDialogMiddle(double x, double y) {
		return setDialogMiddle((float) x, (float) y);
	}

	/**
	 * Set position of center dialog
	 * @param x X coordinate (screen-pixels)
	 * @param y Y coordinate (screen-pixels)
	 * @return true if position updated
	 */
	public boolean setDialogMiddle(float x, float y) {
		// Exact float comparison; an unchanged position returns false and leaves the percentages
		// alone.
		if (dialogLeft==x && dialogTop==y)
			return false;
		this.dialogLeft=x;
		this.dialogTop=y;
		// Refreshes the percentages for both orientations from the new pixels.
		dialogPositionToPerc();
		return true;
	}

	public FolderDialog getDialog() {
		return dialog;
	}

	public FolderLayout getFolderLayout() {
		return folderLayout;
	}

	public void setFolderLayout(FolderLayout folderLayout) {
		if (this.folderLayout!=folderLayout) {
			this.folderLayout = folderLayout;
			edited = true;
		}
	}

	public int getColumnCount() {
		return colCount;
	}

	public int getRowCount() {
		return rowCount;
	}

	/**
	 * edited is raised only when the value actually differs; setRowCount and setFolderLayout work
	 * the same way.
	 */
	public void setColumnCount(int colCount) {
		if (this.colCount!=colCount) {
			this.colCount = colCount;
			edited = true;
		}
	}

	public void setRowCount(int rowCount) {
		if (this.rowCount!=rowCount) {
			this.rowCount = rowCount;
			edited = true;
		}
	}

	public List<FolderItemData> getWidgetsData() {
		return widgetsData;
	}

	/**
	 * Replacing either list alone breaks the index pairing unless the caller keeps both the same
	 * length.
	 */
	public void setWidgetsData(List<FolderItemData> widgetsData) {
		this.widgetsData = widgetsData;
	}

	/**
	 * Grows by one but stays within FolderDialog.maxLandscapeCols; plusRows clamps the same way
	 * against maxLandscapeRows.
	 */
	public void plusColumns() {
		this.colCount=this.colCount+1;
		if (this.colCount>FolderDialog.maxLandscapeCols)
			this.colCount=FolderDialog.maxLandscapeCols;
	}

	/**
	 * Never drops below one column; minusRows keeps at least one row the same way.
	 */
	public void minusColumns() {
		this.colCount=this.colCount-1;
		if (this.colCount<1)
			this.colCount=1;
	}

	public void plusRows() {
		this.rowCount=this.rowCount+1;
		if (this.rowCount>FolderDialog.maxLandscapeRows)
			this.rowCount=FolderDialog.maxLandscapeRows;
	}

	public void minusRows() {
		this.rowCount=this.rowCount-1;
		if (this.rowCount<1)
			this.rowCount=1;
	}

}
