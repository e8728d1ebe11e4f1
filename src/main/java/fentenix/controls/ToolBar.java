/*
 * Shows a popup panel of items: fixed items stacked in a vertical LinearLayout, and scrollable
 * items placed by top margin in a RelativeLayout inside a ScrollView, which sits below the fixed
 * block. show() builds the views lazily on its first call, then a global layout listener sizes the
 * scroll area to fit the screen height. When reordering is on, the inner scroll view tracks
 * touches: a press posts a delayed long-press message to a shared static Handler, and its delivery
 * starts a drag. During the drag, moves shift an empty slot (a null entry in scrollChildren)
 * through the list, and release drops the item into that slot.
 */
package fentenix.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import fentenix.Global;
import fentenix.core.Align;
import fentenix.core.Screen;
import fentenix.graphics.EmuVideo;

/**
 * Being a ToolBarItem, a toolbar can be selected like an item: onSelect toggles its popup, and
 * show() offsets it by the parent's width when a parent is set.
 */
public class ToolBar extends ToolBarItem
{	
	/**
	 * Receives clicks from fixed items through getOnClick, and from scroll items through the touch
	 * handling, which only runs while reordering is enabled.
	 */
	public interface ItemClickListener {
	  void onItemClick(ToolBarItem item);
	}
	
	/**
	 * Called once per completed drag with the index where the drag began and the slot index where
	 * the item landed; the first argument is the currently selected item.
	 */
	public interface ItemsReorderListener {
	  void onItemsReorder(ToolBarItem selectedItem, int from, int to);
	}

	/**
	 * When reordering is enabled, detects click and long-press-to-drag on its items, then passes
	 * the event on to normal scrolling unless a drag consumed it.
	 */
	private class ToolBarScrollView extends ScrollView {
	  private int downY;
    private int moveY;
    private boolean isCanceled;
    private long downTime;
    /**
     * Pixel distance the finger may move from the press point before click and long press are
     * canceled: 10 density units converted to pixels.
     */
    private int clickCoordinatesDiff;
    private void init() {
      clickCoordinatesDiff = Global.DensityToPixels(10);
    }
  
    public ToolBarScrollView(Context context) {
      super(context);
      init();
    }
    public ToolBarScrollView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
    }
    public ToolBarScrollView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init();
    }

    /**
     * Extracts the pointer index packed into the action bits; for a plain single-finger event this
     * is 0.
     */
    public int getIndex(MotionEvent e) {
      return (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
    @Override 
    public boolean onTouchEvent(MotionEvent e) {
      if (isScrollItemsReorderEnabled) {
        int event = e.getAction() & MotionEvent.ACTION_MASK;
        int index = getIndex(e);
        switch(event) {
        case MotionEvent.ACTION_DOWN:
          // Touch Y is relative to the view, so adding getScrollY turns it into a content
          // coordinate, which getScrollViewItemByCoordinate divides by the row height.
          int y = (int)e.getY(index) + getScrollY();
          downY = y;
          moveY = y;
          ToolBarItem item = getScrollViewItemByCoordinate(y);
          if (item == null) {
            break;
          }
          downTime = System.currentTimeMillis();
          pressedItem = item;
          isCanceled = false;
          // If the finger stays put for the long-press delay, the Handler calls onDragStart with
          // this pressedItem.
          onScrollItemLongPressStart();//long press
          break;
        case MotionEvent.ACTION_UP:
          // A release that comes before the long-press delay removes the pending drag start.
          cancelLongPressMessage();
          if (isDragging) {
            onDragEnd();
          } else {
            int y1 = (int)e.getY(index) + getScrollY();
            ToolBarItem releasedItem = getScrollViewItemByCoordinate(y1);
            // A click needs a release on the same item within 300 ms with no cancel from moving;
            // for example, a press at 100 ms and release at 350 ms clicks, but a release at 450 ms
            // does not.
            if (releasedItem != null && releasedItem.equals(pressedItem) && System.currentTimeMillis() - downTime < 300 && !isCanceled) {
              pressedItem.getView().setPressed(false);
              pressedItem.getView().requestFocus();
              pressedItem = null;
              onScrollItemClick(releasedItem);
            }
          }
          isDragging = false;
          break;
        case MotionEvent.ACTION_MOVE:
          // Without a reorder listener no long press is ever scheduled, so moves need no tracking
          // here.
          if (itemsReorderListener == null) {
            break;
          }
          moveY = (int)e.getY(index) + getScrollY();
          if (isDragging) {
            onDrag(moveY);
            // Returning true while dragging keeps the event from the ScrollView, so the list does
            // not scroll under the dragged item.
            return true;
          } else {
            // Moving more than clickCoordinatesDiff from the press point cancels both the click and
            // the pending long press.
            if (Math.abs(downY - moveY) > clickCoordinatesDiff) {
              isCanceled = true;
              if (signal.hasMessages(TOOLBAR_LONGPRESS)) {
                cancelLongPressMessage();
              }
              break;
            }
            ToolBarItem itemUnderFinger = getScrollViewItemByCoordinate(moveY);
            // Sliding onto a different row also cancels, even within the distance threshold.
            if ((itemUnderFinger != null && pressedItem != null && itemUnderFinger != pressedItem)) {
              isCanceled = true;
              if (signal.hasMessages(TOOLBAR_LONGPRESS)) {
                cancelLongPressMessage();
              }
            }
          }
          break;
        }
      }
      return super.onTouchEvent(e);
    }
  }
	
	/**
	 * Id of the fixed-items container, used as the BELOW anchor when placing the scroll area.
	 */
	private final int FIXED_LAYOUT_ID = -1000;
	protected ToolBarScrollView scrollView;
	protected RelativeLayout scrollLayout;
	protected LinearLayout fixedView;
	protected RelativeLayout mainView;
	protected ToolBarPopupWindow toolBar;
	private int fixedItemsWidth, fixedItemsHeight;
	private int scrollItemsWidth, scrollItemsHeight, yShift;
	private ItemClickListener itemClickListener;
	private ItemsReorderListener itemsReorderListener;
	protected boolean isShown;
	private Rect bounds = new Rect();
	private boolean isScrollItemsReorderEnabled = false;
	private ToolBarItem selectedItem, pressedItem;
	/**
	 * Item being dragged; while it is held, its entry in scrollChildren is null and marks the
	 * empty slot.
	 */
	protected ToolBarItem draggedItem;
	private RelativeLayout.LayoutParams draggedParams;
	private int mainViewResourceID = -1;
	private int startDragIndex;
	/**
	 * A visible count of 0 means the number of rows is capped only by the screen height.
	 */
	private int scrollItemsVisibleCount = 0, scrollViewPaddingLeft = 0, scrollViewPaddingTop = 0, scrollViewPaddingRight = 0, scrollViewPaddingBottom = 0;
	private boolean focusSelectedOnScroll = false;
	protected boolean isDragging = false;
	/**
	 * Message codes for the shared handler; only TOOLBAR_LONGPRESS is acted on.
	 */
	private static final int TOOLBAR_LONGPRESS = -1;
	private static final int TOOLBAR_SELECT_ITEM = -2;
	private int lastHeight = 0;
	
	public ToolBar() {
		super();
	}
	public ToolBar(View parentView, Align alignment) {
		super();
		this.parentView = parentView;
		this.alignment = alignment;
	}
	
	@SuppressLint("HandlerLeak")
	private static Handler signal = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			if (msg.what == TOOLBAR_LONGPRESS)
				((ToolBar)msg.obj).onScrollItemLongPress();
		}
	};
	
	/**
	 * Removes messages by code alone, so it clears pending long presses for all toolbars at once.
	 */
	public static void cancelLongPressMessage() {
		signal.removeMessages(TOOLBAR_LONGPRESS);
	}
	
	/**
	 * Posts the long-press message 700 ms ahead, replacing any pending one so only the latest
	 * press can start a drag.
	 */
	private void onScrollItemLongPressStart() {
	  if (itemsReorderListener == null) {
	    return;
	  }
	  if (signal.hasMessages(TOOLBAR_LONGPRESS)) {
      cancelLongPressMessage();
    }
    Message msg = signal.obtainMessage(TOOLBAR_LONGPRESS);
    msg.obj = this;
    signal.sendMessageDelayed(msg, 700);
	}
	
	private void onScrollItemLongPress() {
	  onDragStart();
	}
	
	private void onScrollItemClick(ToolBarItem item) {
	  if (itemClickListener != null) itemClickListener.onItemClick(item);
	}
	
	/**
	 * Matches items with equals and matches null by identity, so passing null finds the empty slot
	 * left by a drag; returns -1 when nothing matches.
	 */
	private int getScrollViewItemIndex(ToolBarItem item) {
	  int counter = 0;
	  for(ToolBarItem child : this.scrollChildren) {
	    if (item == null) {
	      if (child == null) {
	        return counter;
	      }
	    } else if (child != null){
  	    if (item.equals(child)) {
  	      return counter;
  	    }
	    }
	    counter++;
	  }
	  return -1;
	}
	
	/**
	 * Integer division maps a content Y to a row: with a height of 50, y 130 gives row 2. Because
	 * the division truncates toward zero, y from -49 to -1 also gives row 0. The row height must
	 * be nonzero.
	 */
	private ToolBarItem getScrollViewItemByCoordinate(int y) {
	  int index = y / scrollItemsHeight;
	  if (index >= 0 && index < scrollChildren.size()) {
	    return scrollChildren.get(index);
	  } else {
	    return null;
	  }
	}
	
	/**
	 * yShift keeps the finger's offset inside the item so the view does not jump: if the item top
	 * is 100 and the finger is at 120, yShift is 20, and every later top is finger Y minus 20.
	 */
	private void onDragStart() {
	  draggedItem = pressedItem;
	  pressedItem = null;
	  draggedParams = (RelativeLayout.LayoutParams)draggedItem.getView().getLayoutParams();
	  isDragging = true;
	  startDragIndex = scrollChildren.indexOf(draggedItem);
	  // Nulling the start slot creates the empty slot that onDrag moves and onDragEnd fills.
	  scrollChildren.set(startDragIndex, null);
    View view = draggedItem.getView();
    view.getHitRect(bounds);
    yShift = scrollView.moveY - bounds.top;
	  // Brought to front so it draws over the other rows of the RelativeLayout it passes.
	  view.bringToFront();
	  view.requestFocus();
	  view.setPressed(true);
	}
	
	private void onDrag(int y) {
	  // keep the dragged item inside the scroll layout
	  int top = y - yShift;
	  // Example with layout height 300 and item height 50: a top of 280 gives a bottom of 330,
	  // past 300, so the top is clamped to 250.
	  int draggedBottom = top + scrollItemsHeight;
	  int scrollHeight = scrollLayout.getHeight();
	  if (draggedBottom > scrollHeight) {
	    top = scrollLayout.getHeight() - scrollItemsHeight;
	  } else {
	    if (top < 0) top = 0;
	  }
	  
	  draggedParams.topMargin = top;
	  draggedItem.getView().setLayoutParams(draggedParams);
	  
	  // The target row comes from the finger Y itself, not the clamped top.
	  ToolBarItem targetItem = getScrollViewItemByCoordinate(y);
	  if (targetItem == null) {
	    return;
	  }
	  int index = getScrollViewItemIndex(targetItem);
	  // The slot lies below the target (isDown), so the rows from the target down to the slot each
	  // move one row down; otherwise they move up.
	  boolean isDown = getScrollViewItemIndex(null) > index;
	  int indexStep = isDown ? 1 : -1;
	  boolean isOver = false;
	  // shift the empty slot to the target index, moving the items in between
	  ToolBarItem newItem = null;
	  ToolBarItem currentItem;
	  // Trace for [A, B, null, D] with the finger over A: A goes into 0's place as null and moves
	  // down, B takes 1's A-slot, and the null at 2 takes B and ends the loop, giving [null, A, B,
	  // D]. A target that is the slot itself changes nothing.
	  while(!isOver) {
	    currentItem = scrollChildren.get(index);
      scrollChildren.set(index, newItem);
      newItem = currentItem;
      if (newItem != null) {
        View view = newItem.getView();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
        int topMargin = params.topMargin;
        // The shift uses the view's own height, which creation and insertion both set to
        // scrollItemsHeight.
        int topShift = params.height;
        if (!isDown) {
          topShift = -topShift;
        }
        params.topMargin = topMargin + topShift;
        view.setLayoutParams(params);
        if ((index == scrollChildren.size() - 1 && isDown)||(index == 0 && !isDown)) {
          isOver = true;
        } else {
          index = index + indexStep;
        }
      } else {
        isOver = true;
      }
    }
	} 
	
	/**
	 * The empty slot gets the item read back from the view tag, which creation set to the item.
	 * The view snaps to that row's top, and the listener receives startDragIndex and the final
	 * index.
	 */
	private void onDragEnd() {
	  View view = draggedItem.getView();
	  view.setPressed(false);
	  int index = getScrollViewItemIndex(null);
	  scrollChildren.set(index, (ToolBarItem)view.getTag());
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
    params.topMargin = scrollItemsHeight * index;
    view.setLayoutParams(params);
    if (itemsReorderListener != null) {
      itemsReorderListener.onItemsReorder(selectedItem, startDragIndex, index);
    }
	  draggedItem = null;
	}
	
	/**
	 * The first call builds the views and registers the sizing listener; later calls only reapply
	 * the selection. The popup is created once and reused after hide; after dispose, a new popup
	 * wraps the same mainView.
	 */
	public void show() {
		if (mainView == null) {
			createLayout();
			mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
          if (scrollView == null) return;
          int mainViewHeight = ToolBar.this.mainView.getHeight();
          // Skipping an unchanged height avoids redoing the sizing on every layout pass, including
          // the pass that the setLayoutParams below triggers.
          if (mainViewHeight == lastHeight) return;
          lastHeight = mainViewHeight;
					int fixedHeight = fixedView == null?0:fixedView.getHeight();
					int padding = scrollViewPaddingTop + scrollViewPaddingBottom;
					// Example: screen height 1000, fixed block 200, padding 20 and rows of 80 give
					// 780/80 = 9 rows. The result is capped by the visible count when that is set
					// lower, and the scroll view becomes 9*80+20 = 740 tall.
					int scrollItemsCount = (Screen.systemHeight - fixedHeight - padding) / scrollItemsHeight;
					if (scrollItemsVisibleCount > 0 && scrollItemsCount > scrollItemsVisibleCount) {
						 scrollItemsCount = scrollItemsVisibleCount;
					}
					ToolBar.this.scrollView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, scrollItemsCount * scrollItemsHeight + padding));
					if (selectedItem != null) {
				    // A selected row below the visible height is scrolled into view first, and its
				    // focus is deferred to onScrollChanged through focusSelectedOnScroll.
				    if (selectedItem.getView().getBottom() > scrollView.getLayoutParams().height) {
				      focusSelectedOnScroll = true;
				      scrollView.scrollTo(0, selectedItem.getView().getBottom());
				      return;
				    }
					  selectScrollItem(selectedItem);
				  }
				}
			});
			initialized = true;
		} else {
			selectScrollItem(selectedItem);
		}
		if (toolBar == null) {
			toolBar = new ToolBarPopupWindow(mainView);
		}
		if (alignment == Align.left) {
			// The popup is vertically centered over EmuVideo.surface, moved in from the edge by 8
			// plus the parent's width when nested.
			toolBar.showAtLocation(EmuVideo.surface, Gravity.LEFT|Gravity.CENTER_VERTICAL, parent == null?0:8 + parent.getWidth(), 0);
		} else if (alignment == Align.right) {
			toolBar.showAtLocation(EmuVideo.surface, Gravity.RIGHT|Gravity.CENTER_VERTICAL, parent == null?0:8 + parent.getWidth(), 0);
		}
		isShown = true;
	}
	
	/**
	 * Only dismisses the popup; the views and the popup object stay for the next show.
	 */
	public void hide() {
		if (toolBar == null) return;
		toolBar.dismiss();
		isShown = false;
	}
	
	public void dispose() {
		if (toolBar != null) {
			toolBar.dismiss();
			toolBar = null;
		}
		isShown = false;
	}
	
	/**
	 * All fixed items share one click listener, which finds the item through the view tag.
	 */
	private void createFixedLayout() {
		if (!hasFixedItems) return;
		LayoutInflater inflater = (LayoutInflater)Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fixedView = new LinearLayout(Global.context);
		fixedView.setOrientation(LinearLayout.VERTICAL);
		fixedView.setId(FIXED_LAYOUT_ID);
		for(ToolBarItem child: fixedChildren) {
			RelativeLayout item = (RelativeLayout) child.getView();
			item.setId(child.ID);
			item.setOnClickListener(getOnClick());
			item.setTag(child);
			item.setLayoutParams(new RelativeLayout.LayoutParams(this.fixedItemsWidth, this.fixedItemsHeight));
			fixedView.addView(item);
		}
		mainView.addView(fixedView);
	}	
	
	protected View.OnClickListener onFixedClick;
	
	/**
	 * Padding is applied when the scroll layout is built, so it must be set before show; the
	 * sizing listener also reads it on every height change.
	 */
	public void setScrollViewPadding(int left, int top, int right, int bottom) {
		this.scrollViewPaddingLeft = left;
		this.scrollViewPaddingTop = top;
		this.scrollViewPaddingRight = right;
		this.scrollViewPaddingBottom = bottom;
	}
	
	/**
	 * Rows are positioned by topMargin = row * height rather than stacked, so dragging, inserting
	 * and removing can move single rows just by changing margins.
	 */
	private void createScrollableLayout() {
		if (!hasScrollableItems) return;
		this.scrollView = new ToolBarScrollView(Global.context);
		this.scrollView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    this.scrollView.setVerticalScrollBarEnabled(false);
    this.scrollView.setHorizontalScrollBarEnabled(false);
    this.scrollView.setPadding(scrollViewPaddingLeft, scrollViewPaddingTop, scrollViewPaddingRight, scrollViewPaddingBottom);
    // Finishes the focus that the layout listener deferred while it scrolled to the selected row.
    this.scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
      @Override
      public void onScrollChanged() {
        if (focusSelectedOnScroll) {
          selectScrollItem(selectedItem);
          focusSelectedOnScroll = false;
        }
      }
    });
		this.scrollLayout = new RelativeLayout(Global.context);
		// The content height is rows times row height, for example 5 items × 80 = 400.
		this.scrollLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
								scrollItemsHeight * scrollChildren.size()));
		int counter = 0;
		for(ToolBarItem child: scrollChildren) {
			RelativeLayout item = (RelativeLayout) child.getView();
			item.setId(child.ID);
			item.setTag(child);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scrollItemsWidth, scrollItemsHeight);
			params.leftMargin = 0;
      params.topMargin = scrollItemsHeight * counter;
			item.setLayoutParams(params);
			scrollLayout.addView(item);
			counter++;
		}
		scrollView.addView(scrollLayout);
		RelativeLayout helper = new RelativeLayout(Global.context);
		helper.addView(scrollView);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, FIXED_LAYOUT_ID);
		helper.setLayoutParams(params);	
		mainView.addView(helper);
	}
	/**
	 * A resource id of -1 means a plain RelativeLayout; otherwise the inflated root must be a
	 * RelativeLayout for the cast.
	 */
	private void createLayout() {
	  if (mainViewResourceID == -1) {
	    mainView = new RelativeLayout(Global.context);
    } else {
      LayoutInflater inflater = (LayoutInflater)Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mainView = (RelativeLayout)inflater.inflate(mainViewResourceID, null);
    }
		mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		createFixedLayout();
		createScrollableLayout();
	}
	/**
	 * Created on first use and then shared by every fixed item.
	 */
	private View.OnClickListener getOnClick() {
		if (onFixedClick == null) {
			onFixedClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) itemClickListener.onItemClick((ToolBarItem)v.getTag());
				}
			};
		}
		return onFixedClick;
	}
	@Override
	public void onSelect() {
		if (isShown) {
			hide();
		} else {
			show();
		}
	}
	/**
	 * Returns 0 until the popup exists; after that, returns the width measured at the last layout.
	 */
	@Override
	public int getWidth() {
		if (toolBar == null) return 0;
		return mainView.getMeasuredWidth();		
	}
	
	@Override
	public int getHeight() {
		if (toolBar == null) return 0;
		return mainView.getMeasuredHeight();	
	}
	@Override
	public View getMainView() {
		return mainView;
	}		
	
	/**
	 * Must be set before show, since the fixed item views take these sizes when created.
	 */
	public void setFixedItemsSize(int width, int height) {
		this.fixedItemsWidth = width;
		this.fixedItemsHeight = height;
	}
	
	/**
	 * Must be set before show; the height is a divisor in row lookup and in the row-count sizing.
	 */
	public void setScrollItemsSize(int width, int height) {
		this.scrollItemsWidth = width;
		this.scrollItemsHeight = height;
	}
	
	public void allowScrollItemsReorder(boolean allow) {
	  this.isScrollItemsReorderEnabled = allow;
	}
	
	public void setMainViewResourceID(int resourceID) {
	  this.mainViewResourceID = resourceID;
	}
	
	public void setScrollItemsVisibleCount(int count) {
		this.scrollItemsVisibleCount = count;
	}
	
	/**
	 * Returns -1 when nothing is selected or when the selected item is not among the scroll items.
	 */
	public int getSelectedScrollItemIndex() {
	  if (selectedItem == null) {
	    return -1;
	  } else {
      return scrollChildren.indexOf(selectedItem);
	  }
	}
			
	@Override
	public ToolBarItem addItem(ToolBarItemPosition position, ToolBarItem item) {
		return this.addItem(position, item, -1);
	}
	
	/**
	 * Stores the selection even before the layout exists; focus is requested only once
	 * initialized.
	 */
	public boolean selectScrollItem(ToolBarItem target) {
	  if (target == null) return false;
	  selectedItem = target;
	  if (initialized) {
	    selectedItem.getView().requestFocus();
	  }
	  return true;
	}
	
	/**
	 * After initialization, a new scroll item is placed live, or the scroll layout is built if
	 * there was none. With 4 items and pos -1, toPos is 3, the last row. With pos 1, the new item
	 * goes to row 1 and rows from index 2 on are reset to i * height.
	 */
	@Override
	public ToolBarItem addItem(ToolBarItemPosition position, ToolBarItem item, int pos) {
		ToolBarItem result = super.addItem(position, item, pos);
		if (initialized && position == ToolBarItemPosition.scroll) {
			if (scrollLayout == null) {
				createScrollableLayout();
			} else {
                RelativeLayout view = (RelativeLayout)result.getView();
                view.setId(result.ID);
                view.setTag(result);
				ViewGroup.LayoutParams layoutParams = scrollLayout.getLayoutParams();
				// The content grows by one row to make room for the new view.
				layoutParams.height += scrollItemsHeight;
				scrollLayout.setLayoutParams(layoutParams);
                scrollLayout.addView(view);
				//Moving down needed
				int toPos = scrollChildren.size() == 0?0:pos == -1?scrollChildren.size()-1:pos;
				int startPos = toPos + 1;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scrollItemsWidth, scrollItemsHeight);
				params.leftMargin = 0;
	            params.topMargin = scrollItemsHeight * toPos;
				view.setLayoutParams(params);
				if (pos > -1 && startPos < scrollChildren.size()) {
					for(int i = startPos; i < scrollChildren.size(); i++) {
						View childView = scrollChildren.get(i).getView();
						params = (RelativeLayout.LayoutParams) childView.getLayoutParams();
	          params.topMargin = scrollItemsHeight * i;
						childView.setLayoutParams(params);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Removes only scroll items. The content shrinks by one row, and following rows move up:
	 * removing index 1 of 4 puts the former rows 2 and 3 at margins 1 and 2 times the height.
	 */
	public boolean removeItem(ToolBarItem item) {
	  int index = scrollChildren.indexOf(item);
	  if (index == -1) return false;
	  scrollChildren.remove(item);
    if (initialized) {
      scrollLayout.removeView(item.getView());
      ViewGroup.LayoutParams layoutParams = scrollLayout.getLayoutParams();
      layoutParams.height -= scrollItemsHeight;
      scrollLayout.setLayoutParams(layoutParams);
      if (scrollChildren.size() > 0 && index < scrollChildren.size()) {
        for(int i = index; i < scrollChildren.size(); i++) {
          View view = scrollChildren.get(i).getView();
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
          params.topMargin = scrollItemsHeight * i;
          view.setLayoutParams(params);
        }
      }
    }
    return true;
	}

	public ToolBarItem getSelectedItem() {
		return selectedItem;
	}
	
	@Override
	public void setOnItemClickListener(ItemClickListener eventListener) {
		this.itemClickListener = eventListener;
	}
	
	public void setOnItemsReorderListener(ItemsReorderListener eventListener) {
    this.itemsReorderListener = eventListener;
  }
}
