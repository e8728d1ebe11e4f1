/*
 * Builds the design-mode toolbar that lists the current layout's layers as reorderable scroll
 * items, with a fixed item for adding a layer, moving the bar to the other screen side and
 * collapsing it into a slider popup. Scroll items are in reverse layer order and leave out the
 * layout's last layer, so clicks, adds and reorders turn a scroll position into a layer index
 * before calling the layout. Each scroll item's tag is a Holder tying it to its layer and its
 * edit, delete and title views. Visibility toggled here lasts only while the menu lives, since
 * dispose restores it.
 */
package fentenix.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import fentenix.Global;
import fentenix.R;
import fentenix.controls.ToolBar;
import fentenix.controls.ToolBarItem;
import fentenix.controls.ToolBarItemPosition;
import fentenix.core.Align;
import fentenix.core.EmuManager;
import fentenix.graphics.EmuVideo;
import fentenix.gui_modes.DesignMode;
import fentenix.gui_modes.ModeManager;
import fentenix.locales.Localization;

public class LayerMenu extends ToolBar {

	/**
	 * Visibility of each listed layer when the menu was built.
	 */
	private Map<Layer, Boolean> layersVisibilityBackup;

	private SliderWindow slider;
	private View sliderSlideLeft, sliderSlideRight, sliderView;

	public LayerMenu(View parent, Align align) {
		super(parent, align);

		setMainViewResourceID(R.layout.layer_group);
		setFixedItemsSize(Global.DensityToPixels(96), Global.DensityToPixels(30));
		setScrollItemsSize(Global.DensityToPixels(96), Global.DensityToPixels(48));
		allowScrollItemsReorder(true);
		setScrollItemsVisibleCount(4);

		final LayoutInflater inflater = (LayoutInflater)Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Add item

		final RelativeLayout addLayout = (RelativeLayout)inflater.inflate(R.layout.layer_fixed_item_add, null);
		addItem(ToolBarItemPosition.fixed, new ToolBarItem(0, addLayout));

		final View toLeft = addLayout.findViewById(R.id.toLeft);
		final View toRight = addLayout.findViewById(R.id.toRight);
		final View slideRight = addLayout.findViewById(R.id.slideRight);
		final View slideLeft = addLayout.findViewById(R.id.slideLeft);

		toRight.setVisibility(View.GONE);

		// Only the buttons pointing away from the current side are shown: on the right, toLeft and
		// slideRight; on the left, toRight and slideLeft.
		if (alignment == Align.right) {
			toLeft.setVisibility(View.VISIBLE);
			toRight.setVisibility(View.GONE);
			slideLeft.setVisibility(View.GONE);
			slideRight.setVisibility(View.VISIBLE);
		} else {
			toLeft.setVisibility(View.GONE);
			toRight.setVisibility(View.VISIBLE);
			slideLeft.setVisibility(View.VISIBLE);
			slideRight.setVisibility(View.GONE);
		}

		final View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(final View v) {

				if (v.getId() == R.id.edit) {

					// The clicked button's parent layout carries the ToolBarItem as its tag, and
					// that item's tag is the Holder.
					editTitle((ToolBarItem)((RelativeLayout)v.getParent()).getTag());

				} else if (v.getId() == R.id.visible) {

					ImageView btn = (ImageView)v;
					Holder h = (Holder)((ToolBarItem)((RelativeLayout)v.getParent()).getTag()).getTag();

					// The eye button's tag records its state, 1 for visible and 0 for hidden;
					// hiding a layer also clears the design selection.
					if (v.getTag().equals(1)) {
						btn.setImageResource(R.drawable.icon_eye_disabled_white);
						btn.setTag(0);
						h.layerRef.setVisibility(false);
						ModeManager.getDesignMode().unselectAll(true);

					} else {
						btn.setImageResource(R.drawable.icon_eye_white);
						btn.setTag(1);
						h.layerRef.setVisibility(true);
					}

					EmuVideo.redraw();

				} else if (v.getId() == R.id.delete) {

					// The last remaining layer item can't be deleted. After removal the item at
					// the same index is selected, or the one before it if the deleted item was
					// last: with 3 items and index 2 deleted, 2 remain and index 1 is selected.
					if (scrollChildren.size() > 1) {
						int selectedIndex = getSelectedScrollItemIndex();

						ToolBarItem title = getSelectedItem();

						Layout layout = EmuManager.getCurrentLayout();
						Layer layerRef = ((Holder)getSelectedItem().getTag()).layerRef;

						removeItem(title);
						layout.deleteLayer(layerRef);
						selectScrollItem(scrollChildren.get(selectedIndex >= scrollChildren.size() ? selectedIndex - 1 : selectedIndex));
						// The new selection becomes the design mode's current layer, so later
						// edits go to a layer that still exists.
						ModeManager.getDesignMode().currentLayer = ((Holder)getSelectedItem().getTag()).layerRef;

						EmuVideo.redraw();

						showHideLayerEditTools(getSelectedItem(), true);
					}

				}  else if (v.getId() == R.id.add) {
					// Edit and delete tools move from the old selection to the new item.
					showHideLayerEditTools(getSelectedItem(), false);

					Layer layer = new Layer(Localization.getString("common_new_layer"));

					View scrollLayout = inflater.inflate(R.layout.layer_scroll_item, null);
					TextView editText = (TextView)scrollLayout.findViewById(R.id.text);
					if (editText != null) {
						editText.setText(layer.title);
					}
					ImageView visibleBtn = (ImageView)scrollLayout.findViewById(R.id.visible);
					visibleBtn.setOnClickListener(this);
					visibleBtn.setTag(1);

					int viewIndex = getSelectedScrollItemIndex();
					View delete = scrollLayout.findViewById(R.id.delete);
					View edit = scrollLayout.findViewById(R.id.edit);

					delete.setOnClickListener(this);
					edit.setOnClickListener(this);

					ToolBarItem newItem = addItem(ToolBarItemPosition.scroll, new ToolBarItem(200, scrollLayout),
						viewIndex);

					newItem.setTag(new Holder(layer, delete, edit, editText));

					selectScrollItem(newItem);

					// Scroll items are listed in reverse layer order
					int layerId = scrollChildren.size() - 1;

					DesignMode design = ModeManager.getDesignMode();
					design.unselectAll(true);

					// layerId is the item count after adding minus one, so the layer index is
					// layerId - viewIndex: with 3 items and index 1 selected, 4 items give layerId
					// 3 and the layer goes in at index 2.
					EmuManager.getCurrentLayout().addLayer(layerId - viewIndex, layer);
					design.currentLayer = layer;
					EmuManager.getCurrentLayout().setEdited();
					EmuVideo.redraw();

					showHideLayerEditTools(getSelectedItem(), true);
				} else if (v.getId() == R.id.toLeft) {

					toLeft.setVisibility(View.GONE);
					toRight.setVisibility(View.VISIBLE);
					// The bar is hidden before alignment changes and shown again so it reappears
					// on the other side.
					hide();
					alignment = Align.left;

					slideLeft.setVisibility(View.VISIBLE);
					slideRight.setVisibility(View.GONE);

					show();

				} else if (v.getId() == R.id.toRight) {

					toRight.setVisibility(View.GONE);
					toLeft.setVisibility(View.VISIBLE);
					hide();
					alignment = Align.right;

					slideLeft.setVisibility(View.GONE);
					slideRight.setVisibility(View.VISIBLE);

					show();

				} else if (v.getId() == R.id.slideRight || v.getId() == R.id.slideLeft) {

					// Collapses the bar into the slider popup on the side of the arrow that was
					// pressed.
					hide();
					showSlider(v.getId() == R.id.slideRight ? Align.right : Align.left);

				}
			}
		};
		
		addLayout.findViewById(R.id.add).setOnClickListener(listener);
		addLayout.findViewById(R.id.toLeft).setOnClickListener(listener);
		addLayout.findViewById(R.id.toRight).setOnClickListener(listener);
		addLayout.findViewById(R.id.slideLeft).setOnClickListener(listener);
		addLayout.findViewById(R.id.slideRight).setOnClickListener(listener);


		// Fill items in reverse order

		layersVisibilityBackup = new HashMap<Layer, Boolean>();

		final Layout layout = EmuManager.getCurrentLayout();
		int layerCount = layout.layers.size();
		// itemCount leaves out the layout's last layer, which gets no item.
		int itemCount = layerCount - 1;
		// Walks indices layerCount-2 down to 0, skipping the last layer. For example, with 4
		// layers, items are built for layers 2, 1 and 0, in that order.
		for (int i = 0; i < itemCount; i++) {
			Layer layer = layout.layers.get(layerCount - 2 - i);

			// Layers not saved to XML get no item and no visibility backup.
			if (!layer.serializeToXml)
				continue;

			layersVisibilityBackup.put(layer, layer.isVisible);

			RelativeLayout scrollLayout = (RelativeLayout)inflater.inflate(R.layout.layer_scroll_item, null);
			TextView editText = (TextView)scrollLayout.findViewById(R.id.text);
			if (editText != null) {
				editText.setText(layer.title);
			}
			ImageView visibleBtn = (ImageView)scrollLayout.findViewById(R.id.visible);
			// The eye button's tag starts from the layer's current visibility, matching the icon
			// set below.
			visibleBtn.setTag(layer.isVisible ? 1 : 0);
			visibleBtn.setOnClickListener(listener);

			if (!layer.isVisible)
				visibleBtn.setImageResource(R.drawable.icon_eye_disabled_white);

			View delete = scrollLayout.findViewById(R.id.delete);
			View edit = scrollLayout.findViewById(R.id.edit);

			delete.setOnClickListener(listener);
			edit.setOnClickListener(listener);

			ToolBarItem newItem = addItem(ToolBarItemPosition.scroll, new ToolBarItem(0, scrollLayout));
			newItem.setTag(new Holder(layer, delete, edit, editText));
		}

		setOnItemClickListener(getItemClickEvent());
		setOnItemsReorderListener(getReorderEvent());

		// Select item

		DesignMode design = ModeManager.getDesignMode();

		// Inverts the reverse mapping above: with 4 layers and layer 1 current, position is 2 - 1
		// = 1. The design mode's current layer must be one of the listed layers for the position
		// to be in range.
		int position = (layerCount - 2) - layout.layers.indexOf(design.currentLayer);
		ToolBarItem item = scrollChildren.get(position);
		selectScrollItem(item);

		// Show/hide layer properties

		showHideLayerEditTools(item, true);

	}

	private void showSlider(Align alignment) {
		// The popup and its views are built once and reused; a click on it dismisses it and shows
		// the bar again.
		if (slider == null) {
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View v) {
					slider.dismiss();
					show();
				}
			};

			LayoutInflater inflater = (LayoutInflater)Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sliderView = inflater.inflate(R.layout.layer_slider, null);
			sliderSlideLeft = sliderView.findViewById(R.id.sliderLeft);
			sliderSlideRight = sliderView.findViewById(R.id.sliderRight);
			sliderView.setOnClickListener(listener);
			slider = new SliderWindow(sliderView);
		}

		// The arrow pointing back into the screen is shown, so a left slider shows the right
		// arrow, and the popup sits vertically centred on that edge of the video surface.
		if (alignment == Align.left) {
			sliderSlideLeft.setVisibility(View.GONE);
			sliderSlideRight.setVisibility(View.VISIBLE);

			slider.showAtLocation(EmuVideo.surface, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0);
		} else if (alignment == Align.right) {
			sliderSlideLeft.setVisibility(View.VISIBLE);
			sliderSlideRight.setVisibility(View.GONE);

			slider.showAtLocation(EmuVideo.surface, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0);
		}
	}

	public void showMinimized() {
		showSlider(alignment);
	}

	public boolean isMinimized() {
		return slider != null && slider.isShowing();
	}

	public Align getAlign() {
		return alignment;
	}

	private class SliderWindow extends PopupWindow {
        public SliderWindow(View anchor) {
            super(anchor, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

	/**
	 * Ties a scroll item to its layer and to the views the menu toggles or updates.
	 */
	private class Holder {

		Holder(Layer layer, View deleteRef, View editRef, TextView textRef) {
			this.layerRef = layer;
			this.deleteRef = deleteRef;
			this.editRef = editRef;
			this.textRef = textRef;
		}

		public Layer layerRef;
		public View deleteRef, editRef;

		public TextView textRef;

	}

	protected void editTitle(ToolBarItem item) {

		final Holder h = (Holder)item.getTag();

		// The dialog is prefilled from the layer, and the layer's name is passed as the ID it can
		// copy.
		LayerSettingsDialog dialog = new LayerSettingsDialog(h.layerRef.title, h.layerRef.visible_at_start, h.layerRef.isModal, h.layerRef.name);

		dialog.setOnLayerSettingsDialogEventListener(new LayerSettingsDialog.LayerSettingsDialogEventListener() {

			// Only title, start visibility and modal flag are written back; the layer's current
			// visibility is left as is.
			public void onPick(String newTitle, boolean visible_at_start, boolean isModal) {
				h.layerRef.title = newTitle;
				h.textRef.setText(newTitle);
				h.layerRef.visible_at_start = visible_at_start;
				h.layerRef.isModal = isModal;
			}

		});

		dialog.show();

	}

	private void showHideLayerEditTools(ToolBarItem item, boolean visible) {
		Holder h = (Holder)item.getTag();
		// Edit and delete buttons are shown only for the selected item.
		h.editRef.setVisibility(visible ? View.VISIBLE : View.GONE);
		h.deleteRef.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// Events

	private ItemClickListener getItemClickEvent() {
		return new ItemClickListener() {
			public void onItemClick(ToolBarItem item) {
				// Only scroll items select a layer. The old selection's tools are hidden and
				// design selections cleared before the clicked layer becomes current.
				if (item.getPosition() == ToolBarItemPosition.scroll) {
					DesignMode design = ModeManager.getDesignMode();

					Holder h = (Holder)getSelectedItem().getTag();
					h.deleteRef.setVisibility(View.GONE);
					h.editRef.setVisibility(View.GONE);

					design.unselectAll(true);

					h = (Holder)item.getTag();
					h.deleteRef.setVisibility(View.VISIBLE);
					h.editRef.setVisibility(View.VISIBLE);

					design.currentLayer = h.layerRef;

					selectScrollItem(item);
				}
			}
		};
	}

	private ItemsReorderListener getReorderEvent() {
		return new ItemsReorderListener() {
			public void onItemsReorder(ToolBarItem item, int start, int end) {
				Layout layout = EmuManager.getCurrentLayout();

				// Scroll items are listed in reverse layer order
				int lastPosition = scrollChildren.size() - 1;
				// Converts scroll positions to layer indices. With 4 items, lastPosition is 3, so
				// moving item 0 to item 2 moves layer 3 to layer 1.
				layout.reorderLayers(lastPosition - start, lastPosition - end);
				// Marks the layout edited and redraws so the new stacking shows.
				layout.setEdited();

				EmuVideo.redraw();
			}
		};
	}

	// Dispose

	@Override
	public void dispose() {
		super.dispose();

		// Layers without a backup, such as the unlisted last one, keep their visibility; the modal
		// index is updated after the restore.
		Layout layout = EmuManager.getCurrentLayout();
		for (Layer layer : layout.layers) {
			Boolean backup = layersVisibilityBackup.get(layer);
			if (backup != null) {
				layer.isVisible = backup;
			}
		}
		layout.updateModalIndex();

		layersVisibilityBackup.clear();

		// The slider exists only if the bar was minimized at least once.
		if (slider != null) {
			slider.dismiss();
		}
	}

}
