/*
 * Dialog that edits the two actions of a PixelTrigger, one run when the trigger appears and one
 * when it disappears, writing changes straight into the trigger's action lists. Tapping either
 * image opens a chooser: unmap empties the list, the key option opens the key-code picker, and the
 * combo-widget option, offered only when AppGlobal.isDonated is set, opens a viewer of the
 * available combo widgets. Each pick reuses the list's first action if there is one, otherwise
 * creates one, then leaves it as the list's only element and redraws that side. Confirm just
 * closes, since edits are already applied.
 */
package ralrolia.magicbox;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import fentenix.controls.Dialog;
import fentenix.controls.ImageViewer;
import fentenix.controls.ImageViewerItem;
import fentenix.core.PixelTrigger;
import fentenix.core.PixelTriggerAction;
import fentenix.core.PixelTriggerActionType;
import fentenix.core.Theme;
import fentenix.keyboard.Key;
import fentenix.keyboard.KeyCodeInfo;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetType;
import fentenix.logging.MessageInfo;

class PixelTriggerDetail extends Dialog
{
    /**
     * Edited in place; the dialog keeps no copy, so each pick changes the caller's trigger
     * immediately.
     */
    private PixelTrigger trigger;
    /**
     * Widget choices, built on first use and kept for later viewers.
     */
    private List<ImageViewerItem> widgets;

    private TextView onAppearImageViewText;
    private ImageView onAppearImageView;

    private TextView onDisappearImageViewText;
    private ImageView onDisappearImageView;

    /**
     * Only combo widgets are offered when picking a widget action.
     */
    private WidgetType[] allowedWidgets = new WidgetType[] { WidgetType.combo };

    public void onSetLocalizedLayout()
    {
        localize(R.id.title, "common_title");
        localize(R.id.on_appear_title, "pixeltriggers_onappear");
        localize(R.id.on_disappear_title, "pixeltriggers_ondisappear");
    }

    public PixelTriggerDetail(PixelTrigger trigger)
    {
        super(AppGlobal.context);

        this.trigger = trigger;

        setContentView(R.layout.pixel_trigger_detail);
        setCaption("common_title");

        onAppearImageView = (ImageView)findViewById(R.id.on_appear_widget);
        onDisappearImageView = (ImageView)findViewById(R.id.on_disappear_widget);

        onAppearImageViewText = (TextView)findViewById(R.id.on_appear_widget_text);
        onDisappearImageViewText = (TextView)findViewById(R.id.on_disappear_widget_text);

        View.OnClickListener onClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch (view.getId())
                {
                    case R.id.confirm:
                        dismiss();
                        break;

                    case R.id.on_appear_widget:
                        setWidget(true);
                        break;

                    case R.id.on_disappear_widget:
                        setWidget(false);
                        break;
                }
            }
        };

        findViewById(R.id.confirm).setOnClickListener(onClick);
        onAppearImageView.setOnClickListener(onClick);
        onDisappearImageView.setOnClickListener(onClick);

        // Both images reflect the trigger's current first actions as soon as the dialog opens.
        updateImageView(true);
        updateImageView(false);
    }

    /**
     * Fills the cache once through AppGlobal.addAvailableMappings restricted to allowedWidgets;
     * later calls leave it as it is, even if it came out empty.
     */
    private void buildWidgetsList()
    {
        if (widgets == null)
        {
            widgets = new LinkedList<ImageViewerItem>();

            AppGlobal.addAvailableMappings(widgets, allowedWidgets, true);
        }
    }

    private void showWidgetsViewer(final boolean onAppear, final List<PixelTriggerAction> actions, PixelTriggerAction action)
    {
        buildWidgetsList();

        // With no widget available, a message is shown and no viewer opens.
        if (widgets.size() == 0)
        {
            MessageInfo.info("msg_no_widgets");
            return;
        }

        ImageViewer viewer = new ImageViewer(getContext());

        viewer.setCaption("common_widgets");
        viewer.useItemBackground = true;

        viewer.initAdapter(widgets);

        viewer.setOnImageViewerEventListener(new ImageViewer.ImageViewerEventListener()
        {
            public boolean onPick(ImageViewerItem item)
            {
                // Reusing the existing action keeps the same object in the list; otherwise a new
                // one is made. The key is cleared, and the widget's name is stored as widgetID
                // beside the widget itself.
                PixelTriggerAction mapping = action;
                if (mapping == null)
                    mapping = new PixelTriggerAction();

                mapping.type = PixelTriggerActionType.widget;

                mapping.key = null;
                mapping.widget = (Widget)item.getTag();
                mapping.widgetID = mapping.widget.getName();

                // Set actions
                actions.clear();
                actions.add(mapping);

                updateImageView(onAppear);

                return true;
            }
        });

        viewer.show();
    }

    /**
     * Key branch of the same pattern: the widget fields are cleared, and the action's existing Key
     * is kept with only its keyCode replaced; a new Key is made only when there is none.
     */
    private void showKeyViewer(final boolean onAppear, final List<PixelTriggerAction> actions, PixelTriggerAction action)
    {
        uiKeyCodesDialog dialog = new uiKeyCodesDialog(getContext());
        dialog.setOnKeyCodeListener(new KeyCodeListener()
        {
            public void onPick(KeyCodeItem key)
            {
                PixelTriggerAction mapping = action;
                if (mapping == null)
                    mapping = new PixelTriggerAction();

                mapping.type = PixelTriggerActionType.key;

                mapping.widget = null;
                mapping.widgetID = null;

                if (mapping.key == null)
                    mapping.key = new Key();

                mapping.key.keyCode = key.getKeyCode();

                // Set actions
                actions.clear();
                actions.add(mapping);

                updateImageView(onAppear);
            }
        });

        dialog.show();
    }

    /**
     * Builds the chooser for one side; its choices are identified by the names unmap, keypad and
     * widget, which onPick compares against.
     */
    private void setWidget(final boolean onAppear)
    {
        ImageViewer viewer = new ImageViewer(getContext());
        viewer.setCaption("common_choose");
        viewer.setOnImageViewerItemsSetter(new ImageViewer.ImageViewerItemsSetter()
        {
            public boolean onSet(List items)
            {
                items.add(new ImageViewerItem("mapper_unmap", "unmap", "common_unmap"));
                items.add(new ImageViewerItem("mapper_keypad", "keypad", "common_key"));
                if (AppGlobal.isDonated)
                    items.add(new ImageViewerItem("widget_combo", "widget", "common_combo"));
                return true;
            }
        });
        viewer.setOnImageViewerEventListener(new ImageViewer.ImageViewerEventListener()
        {
            public boolean onPick(ImageViewerItem item)
            {
                List<PixelTriggerAction> actions;
                PixelTriggerAction action = null;

                // Only the first action of the chosen list is considered; the key and widget
                // branches then replace the whole list with that one action.
                if (onAppear)
                {
                    actions = trigger.onAppearActions;
                    if (actions.size() > 0)
                        action = actions.get(0);
                }
                else
                {
                    actions = trigger.onDisappearActions;
                    if (actions.size() > 0)
                        action = actions.get(0);
                }

                // Unmap resets the existing action's fields and redraws while the action is still
                // in the list, then empties the list; when there is no action the list is already
                // empty.
                if (item.getName().equals("unmap"))
                {
                    if (action != null)
                    {
                        action.type = PixelTriggerActionType.none;
                        action.key = null;
                        action.widgetID = null;
                        action.widget = null;

                        updateImageView(onAppear);
                    }

                    actions.clear();
                }
                else if (item.getName().equals("keypad"))
                {
                    showKeyViewer(onAppear, actions, action);
                }
                else if (item.getName().equals("widget"))
                {
                    showWidgetsViewer(onAppear, actions, action);
                }

                return true;
            }
        });

        viewer.show();
    }

    /**
     * Shows the first action of one side: none, or type none, gives the placeholder image and
     * empty text, a key shows the key icon and the key's name, and every other type is drawn from
     * the widget's ImageViewer item.
     */
    private void updateImageView(boolean onAppear)
    {
        ImageView imageView = (onAppear ? onAppearImageView : onDisappearImageView);
        TextView imageViewText = (onAppear ? onAppearImageViewText : onDisappearImageViewText);

        PixelTriggerAction action = null;

        if (onAppear)
        {
            if (trigger.onAppearActions.size() > 0)
                action = trigger.onAppearActions.get(0);
        }
        else
        {
            if (trigger.onDisappearActions.size() > 0)
                action = trigger.onDisappearActions.get(0);
        }

        if (action == null || action.type == PixelTriggerActionType.none)
        {
            imageView.setImageResource(R.drawable.icon_noimage);
            imageViewText.setText("");
        }
        else if (action.type == PixelTriggerActionType.key)
        {
            imageView.setImageResource(Theme.get("mapper_key"));
            imageViewText.setText(KeyCodeInfo.getDosboxKeyInfo(action.key.keyCode, false));
        }
        else
        {
            // Any type other than none and key is treated as a widget here.
            ImageViewerItem item = ImageViewer.getImageViewerItemFromWidget(action.widget);
            imageView.setImageBitmap(item.getImageBitmap());
            imageViewText.setText(item.getDescription());
        }
    }
}
