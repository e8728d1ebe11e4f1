/*
 * Shows a folder's widgets in a dialog centred on a stored middle point, laid out either as a
 * near-square auto grid or at fixed cells taken from each widget's FolderItemData. A layout is
 * rebuilt only when the folder is flagged as edited; hide() and onDrop() store the centre for the
 * next show. Touches, selection, inner-element moves and resizes are passed on to child widgets.
 * In design mode, dropping a widget onto the dialog inserts it at a computed index or cell, and
 * dragging a folder-capable widget draws cross markers between cells.
 * calculateCountOfVisibleWidgets() must run before any show, because padding and the grid limits
 * are read from the static fields it sets.
 */
package fentenix.layout.widgets;

import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.List;

import fentenix.Global;
import fentenix.core.Direction;
import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.graphics.opengl.GLLines;
import fentenix.gui_modes.Mode;
import fentenix.gui_modes.ModeManager;
import fentenix.logging.Log;

public class FolderDialog extends WidgetDialog {

	/**
	 * Shared by every dialog and zero until calculateCountOfVisibleWidgets() sets it; used as the
	 * inner margin on each side.
	 */
	private static int padding;

	/**
	 * Limits are measured as if the emulator screen were landscape: columns run along the longer
	 * side and rows along the shorter one.
	 */
	public static int maxLandscapeCols;
	public static int maxLandscapeRows;
	public static int maxVisibleWidgets;

	public Folder folder;
	/**
	 * Centre of the dialog in parent coordinates; every layout positions the dialog so that its
	 * box is centred here.
	 */
	private double middleLeft, middleTop;

	/**
	 * True only while a folder-capable widget is dragged over a custom-aligned folder and at least
	 * one cross was built; draw() checks it.
	 */
	private boolean highlight = false;
	/**
	 * Vertex and index buffers for the cross markers; they are reallocated only when the number of
	 * crosses changes.
	 */
	private float[] highlightPoints = null;
	private short[] highlightIndices = null;
	private GLLines highlights = null;

	public FolderDialog(Folder folder) {
		this.folder = folder;
		this.isResizeableByUser = false;
	}

	/**
	 * Example: a 1280x720 emulator screen, widgetSize 100 and padding 20 give (1280-40)/100 = 12
	 * columns and (720-40)/100 = 6 rows, so at most 72 widgets; a portrait 720x1280 screen gives
	 * the same values because the sides are swapped.
	 */
	public static void calculateCountOfVisibleWidgets() {
		int widgetSize = Global.widgetSize;

		padding = Global.DensityToPixels(10);

		if (Screen.emuWidth > Screen.emuHeight) {
			maxLandscapeCols = (Screen.emuWidth - (2 * padding)) / widgetSize;
			maxLandscapeRows = (Screen.emuHeight - (2 * padding)) / widgetSize;
		} else {
			maxLandscapeCols = (Screen.emuHeight - (2 * padding)) / widgetSize;
			maxLandscapeRows = (Screen.emuWidth - (2 * padding)) / widgetSize;
		}

		maxVisibleWidgets = maxLandscapeCols * maxLandscapeRows;
	}

	@Override
	public boolean onTouchDown(int pointerID, int pointerIndex, MotionEvent event) {
		super.onTouchDown(pointerID, pointerIndex, event);

		float px = event.getX(pointerIndex) - getRawLeft();
		float py = event.getY(pointerIndex) - getRawTop();

		Widget child = null;
		for (Widget item : getChildren()) {
			if (!item.containsPoint(px, py)) {
				continue;
			}

			if (child == null) {
				child = item;
			}

			if (folder.getFolderLayout() == FolderLayout.auto_aligned) {
				break;
			}

			if (item.getZIndex() > child.getZIndex()) {
				child = item;
			}
		}
		if (child != null) {
			child.onTouchDown(pointerID, pointerIndex, event);
		}
		return true;
	}

	@Override
	public void onTouchUp(int pointerID, int pointerIndex, MotionEvent event) {
		super.onTouchUp(pointerID, pointerIndex, event);

		// Only the first child that owns this pointer gets the up event.
		for (Widget item : getChildren()) {
			if (!item.hasPointerID(pointerID)) {
				continue;
			}
			item.onTouchUp(pointerID, pointerIndex, event);
			break;
		}
	}

	@Override
	public void onOrientationChange(int orientation) {
		// Re-lays out around the centre the folder has stored, so that the portrait/landscape swap
		// in showCustomAlined is applied again.
		showAroundPoint(folder.getDialogLeft(), folder.getDialogTop());
		if (highlight) {
			updateSelection();
		}
	}

	/**
	 * The child list is refilled from the folder only when it is edited, and at most
	 * maxVisibleWidgets children are added. The positions are recomputed on every call. Example: 5
	 * children give ceil(sqrt 5) = 3 columns, 5 % 3 != 0 so 2 rows; with widgetSize 100 and
	 * padding 20 the dialog is 340x240. The column count is also capped by how many widgets fit
	 * across emuWidth.
	 */
	private void showAutoAlined() {
		if (folder.isEdited()) {
			getChildren().clear();
			int count = 0;
			for (Widget item : folder.getWidgets()) {
				if (count >= maxVisibleWidgets) {
					break;
				}
				addChild(item);
				count++;
			}
			folder.setEdited(false);
		}

		int widgetSize = Global.widgetSize;

		if (getChildren().size() > 0) {
			int columns = (int) Math.ceil(Math.sqrt(getChildren().size()));
			columns = Math.min(columns, ((Screen.emuWidth - (2 * padding)) / widgetSize));
			int rows = (getChildren().size() % columns != 0) ? getChildren().size() / columns + 1 : getChildren().size() / columns;

			int width = columns * widgetSize + 2 * padding;
			int height = rows * widgetSize + 2 * padding;

			setPosition(middleLeft - width / 2, middleTop - height / 2, width, height);

			int col = 0, row = 0;

			// Row-major fill: the column wraps to zero once it reaches the column count.
			for (Widget item : getChildren()) {
				if (col == columns) {
					row++;
					col = 0;
				}
				item.setPosition(
						col * widgetSize + padding,
						row * widgetSize + padding,
						widgetSize, widgetSize);
				item.init(false);
				item.setNonLayout(false);
				col++;
			}
		} else {
			// An empty folder still shows as one widget-sized square around the centre.
			setPosition(middleLeft - widgetSize / 2,
					middleTop - widgetSize / 2,
					widgetSize,
					widgetSize);
		}
	}

	/**
	 * The whole layout, including the dialog's own position, is rebuilt only when the folder is
	 * edited; otherwise the dialog keeps its previous bounds and children. The stored cell grid is
	 * clamped to the landscape limits, and in portrait the dialog's width and height swap roles.
	 */
	private void showCustomAlined() {
		if (folder.isEdited()) {
			getChildren().clear();
			int widgetSize = Global.widgetSize;

			int cols = folder.getColumnCount() > maxLandscapeCols ? maxLandscapeCols : folder.getColumnCount();
			int rows = folder.getRowCount() > maxLandscapeRows ? maxLandscapeRows : folder.getRowCount();

			int width, height;

			if (Screen.isEmuLandscape()) {
				width = padding * 2 + cols * widgetSize;
				height = padding * 2 + rows * widgetSize;
			} else {
				width = padding * 2 + rows * widgetSize;
				height = padding * 2 + cols * widgetSize;
			}

			setPosition(middleLeft - width / 2, middleTop - height / 2, width, height);
			int count = 0;
			// getWidgetsData() and getWidgets() are read as parallel lists by the same index, so
			// count also advances for skipped items that fall outside the clamped grid.
			for (FolderItemData item : folder.getWidgetsData()) {
				if (item.colIndex >= cols || item.rowIndex >= rows) {
					count++;
					continue;
				}

				Widget widget = folder.getWidgets().get(count);
				if (Screen.isEmuLandscape()) {
					widget.setPosition(
							padding + item.colIndex * widgetSize,
							padding + item.rowIndex * widgetSize,
							widgetSize, widgetSize);
				} else {
					// Portrait rotates the grid: the stored row becomes a column counted from the
					// right, and the stored column becomes the row. Example: rows 3 and rowIndex 0
					// give display column 2.
					int col = rows - 1 - item.rowIndex;
					int row = item.colIndex;

					widget.setPosition(
							padding + col * widgetSize,
							padding + row * widgetSize,
							widgetSize, widgetSize);
				}
				widget.init(false);
				widget.setNonLayout(false);
				addChild(widget);
				count++;
			}
			folder.setEdited(false);
		}
	}

	public void showAroundPoint(double x, double y) {
		showAroundPoint((float) x, (float) y);
	}

	public void showAroundPoint(float x, float y) {
		middleLeft = x;
		middleTop = y;
		show();
	}

	@Override
	public void show() {
		if (folder == null) {
			return;
		}

		// In play mode the dialog goes on the reserved layer; otherwise it goes on the folder's
		// own layer.
		parentLayer = (EmuManager.mode == Mode.play) ? EmuManager.getReservedLayer() : folder.parentLayer;

		switch (folder.getFolderLayout()) {
			case auto_aligned:
				showAutoAlined();
				break;
			case custom_aligned:
				showCustomAlined();
				break;
		}

		super.show();
	}

	/**
	 * In design mode the current centre is written back to the folder, and if setDialogMiddle
	 * reports a change the folder is marked edited so the next show rebuilds.
	 */
	@Override
	public void hide() {
		folder.setState(FolderState.closed);

		if (EmuManager.mode == Mode.design) {
			double l = getLeft();
			double t = getTop();
			double w = getWidth();
			double h = getHeight();

			if (folder.setDialogMiddle(l + w / 2, t + h / 2)) {
				folder.setEdited(true);
			}
		}

		super.hide();
	}

	@Override
	public boolean draw() {
		if (super.draw()) {
			// Markers are drawn only after the base draw succeeds, and only for custom layout.
			if (highlight && folder.getFolderLayout() == FolderLayout.custom_aligned) {
				highlights.draw();
			}
			return true;
		}
		return false;
	}

	@Override
	public Widget select(float px, float py) {
		px -= getRawLeft();
		py -= getRawTop();
		Widget child = null;

		for (int i = getChildren().size() - 1; i >= 0; i--) {
			child = getChildren().get(i);
			if (child.containsPoint(px, py)) {
				break;
			}
			child = null;
		}

		if (child != null) {
			child.bringToFront();
			if (!ModeManager.getDesignMode().multiSelect) {
				unselectAll();
			}
			selectChild(child);
			child.select(px, py);
		} else {
			unselectAll();
		}
		select();

		return child == null ? this : child;
	}

	@Override
	public void unselect() {
		super.unselect();
		unselectAll();
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		if (getSelectedChild() != null) {
			ModeManager.getDesignMode().showWidgetOptions(getSelectedChild());
			return true;
		}
		return false;
	}

	/**
	 * With nothing selected inside, the dialog itself is unlocked. Otherwise each selected child
	 * loses its parent, is given its raw coordinates as its position, is removed from the folder
	 * and added to the dialog's layer. Then the selection is cleared and auto layouts are redrawn
	 * to close the gap.
	 */
	@Override
	public void unLock(float x, float y) {
		if (!hasSelectedChildren()) {
			super.unLock();
			return;
		}

		for (Widget item : getSelectedChildren()) {
			item.setParent(null);

			item.setPosition(
					item.getRawLeft(),
					item.getRawTop(),
					item.getWidth(),
					item.getHeight());

			item.update();
			item.setNonLayout(true);
			folder.removeChild(item);
			// nonLayout stays true while the widget is added, then takes the widget's undetectable
			// flag.
			EmuManager.addWidget(parentLayer, item);
			item.setNonLayout(item.isUndetectable());
			item.unLock();
		}

		ModeManager.getDesignMode().unselect(this);
		clearSelectedChildren();

		if (folder.getFolderLayout() == FolderLayout.auto_aligned) {
			repaint();
		}
		updateSelection();
		highlight();
	}

	public void unselectAll() {
		if (!hasSelectedChildren()) {
			return;
		}
		for (Widget item : getSelectedChildren()) {
			item.unselect();
		}
		clearSelectedChildren();
	}

	/**
	 * Builds one plus-shaped cross per interior grid corner: 4 vertices of 3 floats each (12
	 * floats) and 4 line indices. The first cross sits one widget in from the padded top-left
	 * corner. Example: cols 2 and rows 1 give 24 floats, 8 indices and crosses at x offsets
	 * padding+100 and padding+200 when widgetSize is 100. It returns false when either count is 0,
	 * which leaves highlight off.
	 */
	private boolean updateHiglightPoints(int cols, int rows) {
		if (cols == 0 || rows == 0) {
			return false;
		}

		int countItems = cols * rows;
		int countPoints = countItems * 12;

		if (highlightPoints == null || highlightPoints.length != countPoints) {
			highlightPoints = new float[countPoints];
			highlightIndices = new short[countItems * 4];
		}

		if (highlights == null) {
			highlights = new GLLines();
		}

		int widgetSize = Global.widgetSize;
		int col = 0;
		int row = 0;
		short index = 0;

		for (int i = 0; i < countPoints; i += 12) {
			int x = (int) (getRawLeft() + padding + widgetSize) + col * widgetSize;
			int y = (int) (getRawTop() + padding + widgetSize) + row * widgetSize;

			// Each arm reaches 10 units from the centre; the first pair is horizontal and the
			// second vertical.
			highlightPoints[i] = x - 10;
			highlightPoints[i + 1] = y;
			highlightPoints[i + 2] = 0;

			highlightIndices[index] = index;
			index++;

			highlightPoints[i + 3] = x + 10;
			highlightPoints[i + 4] = y;
			highlightPoints[i + 5] = 0;

			highlightIndices[index] = index;
			index++;

			highlightPoints[i + 6] = x;
			highlightPoints[i + 7] = y - 10;
			highlightPoints[i + 8] = 0;

			highlightIndices[index] = index;
			index++;

			highlightPoints[i + 9] = x;
			highlightPoints[i + 10] = y + 10;
			highlightPoints[i + 11] = 0;

			highlightIndices[index] = index;
			index++;

			col++;

			if (col == cols) {
				row++;
				col = 0;
			}
		}

		highlights.set(Color.BLUE, highlightPoints, highlightIndices);
		return true;
	}

	@Override
	public void onDragAnotherWidget(Widget item) {
		super.onDragAnotherWidget(item);

		// Only widgets a folder can hold trigger highlighting. Any exception is logged in debug
		// builds and then dropped, so dragging goes on.
		if (!Folder.isFolderWidget(item)) {
			return;
		}

		try {
			updateSelection();
			super.highlight();

			if (folder.getFolderLayout() == FolderLayout.custom_aligned) {
				int cols = folder.getColumnCount() > maxLandscapeCols ? maxLandscapeCols : folder.getColumnCount();
				int rows = folder.getRowCount() > maxLandscapeRows ? maxLandscapeRows : folder.getRowCount();

				// crosses are drawn only between cells
				cols--;
				rows--;

				// In portrait the displayed grid is rotated, so the counts are passed swapped.
				if (Screen.emuWidth > Screen.emuHeight) {
					highlight = updateHiglightPoints(cols, rows);
				} else {
					highlight = updateHiglightPoints(rows, cols);
				}
			}
		} catch (Exception e) {
			if (Log.DEBUG) {
				Log.log("uiFolderDialog.onDragAnotherWidget exception : " + e.getMessage());
			}
		}
	}

	@Override
	public void onDropAnotherWidget(Widget item) {
		super.onDropAnotherWidget(item);
		highlight = false;
		super.unhighlight();
	}

	/**
	 * Re-running show() re-lays out the children; auto layout repositions them even when the
	 * folder is not edited.
	 */
	public void repaint() {
		show();
	}

	@Override
	public void selectInnerElement() {
		if (hasSelectedChildren()) {
			for (Widget item : this.getSelectedChildren()) {
				item.selectInnerElement();
			}
		} else {
			super.selectInnerElement();
		}
	}

	/**
	 * Only selected children that have an inner element selected are moved; the others are
	 * skipped.
	 */
	@Override
	public void moveToDirection(Direction direction) {
		if (hasSelectedChildren()) {
			for (Widget item : getSelectedChildren()) {
				if (item.getSelectedInnerIndex() != -1) {
					item.moveToDirection(direction);
				}
			}
		} else {
			super.moveToDirection(direction);
		}
	}

	/**
	 * With nothing selected inside, nothing is resized, so the dialog itself never changes size
	 * here.
	 */
	@Override
	public void resize(boolean vertical, boolean grow, int amount) {
		if (hasSelectedChildren()) {
			for (Widget item : getSelectedChildren()) {
				if (item.getSelectedInnerIndex() != -1) {
					item.resize(vertical, grow, resizedByUser, false, amount);
				}
			}
		}
	}

	@Override
	public void showAtLocation(int x, int y) {
		// folder dialog is not moved here
	}

	@Override
	public void setElementSize(float x, float y, float width, float height) {
		// The requested size is ignored, and a call that leaves the position unchanged does
		// nothing.
		if (x == getLeft() && y == getTop()) {
			return;
		}

		// keep the current size, only the position changes
		super.setElementSize(x, y, getWidth(), getHeight());
	}

	/**
	 * Only the selected children are removed and disposed; the dialog is left alone when nothing
	 * is selected. The loop walks a copy, so removal cannot disturb the selection list while it is
	 * being iterated.
	 */
	@Override
	public void dispose() {
		if (!hasSelectedChildren()) {
			return;
		}

		List<Widget> helper = getListHelper();
		Global.copyList(getSelectedChildren(), helper);

		for (Widget item : helper) {
			folder.removeChild(item);
			item.dispose();
		}
		repaint();
	}

	/**
	 * A drop on a child's right half inserts after that child. Past the last child, or with no
	 * child hit, it returns -1. Example: with 3 children, a drop on the right half of the last one
	 * gives index 3, which becomes -1.
	 */
	private int dropAtIndex(float px, float py) {
		for (Widget item : getChildren()) {
			if (!item.containsPoint(px, py)) {
				continue;
			}

			int index = getChildren().indexOf(item);
			if (px > item.getLeft() + (item.getWidth() / 2)) {
				index++;
				if (index >= getChildren().size()) {
					return -1;
				}
			}
			return index;
		}
		return -1;
	}

	/**
	 * Counts cells from the far edge, then turns them into zero-based indices. Example: widgetSize
	 * 100, padding 20, 3 cols, width 340, px 250 gives (340-250-20)/100 = 0, then 3-0-1 = column
	 * 2. A drop in the near padding goes to the first cell.
	 */
	private Point dropAtPoint(float px, float py) {
		int widgetSize = Global.widgetSize;

		int cols = folder.getColumnCount() > maxLandscapeCols ? maxLandscapeCols : folder.getColumnCount();
		int rows = folder.getRowCount() > maxLandscapeRows ? maxLandscapeRows : folder.getRowCount();

		// The math below works in displayed columns and rows, which in portrait are the stored
		// rows and columns.
		if (!Screen.isEmuLandscape()) {
			int tmp = cols;
			cols = rows;
			rows = tmp;
		}

		// cols, rows = landscape mode is used
		int col = (int) ((getWidth() - px - padding) / widgetSize);
		col = cols - col;

		int row = (int) ((getHeight() - py - padding) / widgetSize);
		row = rows - row;

		// Clamps values below 1 to 0 and subtracts 1 from the rest, so a drop in the near padding
		// lands in the first cell.
		if (col < 1) {
			col = 0;
		} else {
			col--;
		}

		if (row < 1) {
			row = 0;
		} else {
			row--;
		}

		// Undoes the portrait rotation of showCustomAlined. Example: 3 displayed columns and
		// displayed column 2 give rowIndex 0, while the displayed row becomes colIndex.
		if (!Screen.isEmuLandscape()) {
			int tmp = col;
			col = row;
			row = cols - 1 - tmp;
		}

		return new Point(col, row);
	}

	/**
	 * Auto layout inserts at dropAtIndex and re-shows around the centre, truncated to whole units.
	 * Custom layout places the widget at the cell from dropAtPoint. Either way the new widget is
	 * selected. It returns false when folder is null or folder.add refuses the widget.
	 */
	public boolean add(Widget item, float px, float py) {
		if (folder != null) {
			if (folder.getFolderLayout() == FolderLayout.auto_aligned) {
				int index = dropAtIndex(px, py);
				if (folder.add(item, index)) {
					showAroundPoint((int) middleLeft, (int) middleTop);
					if (highlight) {
						updateSelection();
					}
					selectChild(item);
					return true;
				}
			}

			if (folder.getFolderLayout() == FolderLayout.custom_aligned) {
				Point pos = dropAtPoint(px, py);
				if (folder.add(item, pos)) {
					show();
					selectChild(item);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onDrop(Widget item, float x, float y, float tx, float ty) {
		super.onDrop(item, x, y, tx, ty);

		double l = getLeft();
		double t = getTop();
		double w = getWidth();
		double h = getHeight();

		// The centre is taken from the bounds left by the base drop, so later shows keep the moved
		// place.
		middleLeft = l + (w / 2);
		middleTop = t + (h / 2);
	}

	@Override
	public void onDropAtMe(Widget item, float x, float y, float px, float py) {
		if (!Folder.isFolderWidget(item)) {
			return;
		}

		// The widget is added only if the folder has room, after it has been taken off its layer.
		// One the folder does not take goes back to that layer.
		if (folder.getWidgets().size() < Folder.maxWidgets && EmuManager.removeWidget(item)) {
			if (!add(item, px, py))
				item.parentLayer.addWidget(item);
		}
    }

}
