/*
 * Fills the left and right toolbar layouts of the collection screen and turns their clicks into
 * OnOptionClickListener calls. In standard mode the left bar holds config, add and edit buttons,
 * and the right bar lists the last started games. In edit mode the left bar holds a back button,
 * and the right bar holds move up, move down and cut buttons. Buttons are created once, given
 * fixed negative IDs and reused across mode switches. Each last-game view gets a descending ID
 * starting at -1100 and the game ID as its tag, and one shared click listener dispatches on these
 * IDs.
 */
package fentenix.collection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.R;
import fentenix.controls.ImageSize;
import fentenix.controls.ImageView;
import fentenix.controls.ImageViewer;
import fentenix.controls.ImageViewerItem;
import fentenix.logging.MessageInfo;

class CollectionToolbars {

    private View.OnClickListener onClick;
    private Context context;
    private LinearLayout leftToolbarView;
    private LinearLayout rightToolbarView;
    private ImageView mainOption;
    private ImageView addCollectionItem;
    private ImageView editCollection;
    private ImageView backButton;
    private ImageView moveDownButton;
    private ImageView moveUpButton;
    private ImageView processSelectedButton;
    /**
     * These final fields have constant initializers, so they can serve as case labels in the click
     * switch. They stay within -1000 to -1006, above the last-game range.
     */
    private final int mainOptionID = -1000;
    private final int addCollectionItemID = -1001;
    private final int editCollectionID = -1002;
    private final int backButtonID= -1003;
    private final int moveUpID = -1004;
    private final int moveDownID = -1005;
    private final int processSelectedID = -1006;
    /**
     * Last-game views take IDs from -1100 downward, so a single check of id <= -1100 tells them
     * apart from the fixed buttons.
     */
    private final int lastItemsStartID=-1100;
    /**
     * The next ID to hand out. It is decremented for each last-game view created and never reset,
     * so every view gets a distinct ID.
     */
    private int lastItemsID=lastItemsStartID;
    private OnOptionClickListener event;
    private List<RelativeLayout> lastItems;
    /**
     * Pixel sizes are computed once in the constructor from density-independent values: 10 for the
     * gaps between buttons and 3 for the padding of the edit bar.
     */
    private int padding, viewSize, smallPadding;
    /**
     * Set by setStandardMode and setEditMode. The back button reports onEditEnd only while the
     * mode is edit.
     */
    private CollectionMode mode;

    public CollectionToolbars(Context context, View leftToolbar, View rightToolbar, OnOptionClickListener eventListener){
        this.context = context;
        this.event = eventListener;
        this.leftToolbarView = (LinearLayout)leftToolbar;
        this.rightToolbarView = (LinearLayout)rightToolbar;
        this.viewSize = ImageSize.very_small.getInPixels();
        this.padding = Global.DensityToPixels(10);
        this.smallPadding = Global.DensityToPixels(3);
    }

    /**
     * Builds the listener on first use and then returns the cached instance, so every button and
     * last-game view shares one listener.
     */
    private View.OnClickListener onClick(){

        if(onClick!=null)
            return onClick;

        onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (view.getId()) {

                    case processSelectedID:
                        event.onSelectedProcess();
                        return;
                    case moveDownID:
                        event.onMoveDown();
                        return;
                    case moveUpID:
                        event.onMoveUp();
                        return;
                    case backButtonID:
                        if(mode==CollectionMode.edit)
                            event.onEditEnd();
                        return;
                    case editCollectionID:
                        showEditOptions();
                        return;
                    case addCollectionItemID:
                        event.onAdd();
                        return;
                    case mainOptionID:
                        event.onMainOption();
                        return;
                }

                // Any ID that matched no case and is at most -1100 belongs to a last-game view.
                // For example, the first view created has -1100 and the second -1101, and the tag
                // supplies the game ID passed on.
                if (view.getId() <= lastItemsStartID) {
                    event.onLastGameStart((String) view.getTag());
                }
            }

        };

        return onClick;

    }

    /**
     * Every button gets the same square size, a themed image, its fixed ID and the shared click
     * listener.
     */
    private ImageView createButton(int id, String themeImage){

        ImageView imageView  = new ImageView(context);
        imageView.setThemeImage(themeImage);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(viewSize, viewSize));
        imageView.setId(id);
        imageView.setOnClickListener(onClick());
        return imageView;

    }

    /**
     * Must be called only after setStandardMode has created the three left buttons, since they are
     * null until then.
     */
    public void updateTheme() {

        mainOption.setThemeImage("mainmenu_config");
        addCollectionItem.setThemeImage("mainmenu_add");
        editCollection.setThemeImage("mainmenu_edit");
    }

    /**
     * Inserts an empty layout whose top padding acts as a vertical gap between two buttons.
     */
    private void addSpace(LinearLayout targetParent){

        LinearLayout space = new LinearLayout(context);
        space.setPadding(0,padding,0,0);
        targetParent.addView(space);
    }

    /**
     * Rebuilds the left bar from the cached standard buttons, creating all three on the first
     * call. The right bar shows lastGames when updateLastGames is true and is hidden otherwise.
     */
    public void setStandardMode(boolean updateLastGames, List<CollectionItem> lastGames){

        this.mode = CollectionMode.standard;

        leftToolbarView.removeAllViews();

        if(this.mainOption==null){
            this.mainOption = createButton(mainOptionID,"mainmenu_config");
            this.addCollectionItem = createButton(addCollectionItemID,"mainmenu_add");
            this.editCollection = createButton(editCollectionID,"mainmenu_edit");
        }

        leftToolbarView.addView(mainOption);
        addSpace(leftToolbarView);
        leftToolbarView.addView(addCollectionItem);
        addSpace(leftToolbarView);
        leftToolbarView.addView(editCollection);

        if(updateLastGames)
            showLastGames(lastGames);
        else
            rightToolbarView.setVisibility(View.GONE);


    }

    /**
     * Puts the back button alone on the left. The right bar is cleared and refilled with the three
     * edit buttons on a darkened background with small padding, and showLastGames later undoes
     * that background and padding.
     */
    public void setEditMode(){

        this.mode = CollectionMode.edit;

        leftToolbarView.removeAllViews();
        if(this.backButton==null){
            this.backButton = createButton(backButtonID,"mainmenu_back");
        }

        leftToolbarView.addView(backButton);

        if(this.moveUpButton==null){
            this.moveUpButton = createButton(moveUpID,"arrow_up");
            this.moveDownButton = createButton(moveDownID,"arrow_down");
            this.processSelectedButton = createButton(processSelectedID,"mainmenu_cut");
        }

            rightToolbarView.removeAllViews();

            rightToolbarView.setVisibility(View.VISIBLE);
            rightToolbarView.setBackgroundResource(R.layout.style_darken);

            rightToolbarView.setPadding(smallPadding,smallPadding,smallPadding,smallPadding);



            rightToolbarView.addView(moveUpButton);
            addSpace(rightToolbarView);
            rightToolbarView.addView(moveDownButton);
            addSpace(rightToolbarView);
            rightToolbarView.addView(processSelectedButton);

    }

    /**
     * Inflates one last-game entry with the next descending ID and the game ID as its tag. A click
     * reaches onLastGameStart through the shared listener, and a long click reports
     * onLastGameProps and consumes the event by returning true.
     */
    private RelativeLayout createLastGameButton(LayoutInflater inflater, CollectionItem item){

        RelativeLayout lastGameView =
                (RelativeLayout)inflater.inflate(R.layout.latest_item, null);
        lastGameView.setLongClickable(true);
        lastGameView.setBackgroundResource(R.layout.lastest_selector);
        lastGameView.setId(lastItemsID--);
        lastGameView.setTag(item.ID);

        updateLastGameView(lastGameView,item);

        lastGameView.setOnClickListener(onClick());
        lastGameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                event.onLastGameProps((String)view.getTag());
                return true;
            }
        });

        return lastGameView;
    }

    /**
     * Finds the cached view whose tag equals the item's ID and drops it from both the cache and
     * the right bar. Nothing happens if last games were never shown or no view matches.
     */
    public void removeLastGame(CollectionItem item){

        if(lastItems==null)return;
        RelativeLayout viewToRemove = null;
        for(RelativeLayout relativeLayout: lastItems){
            if(relativeLayout.getTag().equals(item.ID)){
                viewToRemove = relativeLayout;
                break;
            }
        }
        if(viewToRemove!=null){
            lastItems.remove(viewToRemove);
            rightToolbarView.removeView(viewToRemove);
        }

    }

    public void updateLastGameView(CollectionItem game){
        updateLastGameView(null,game);
    }

    /**
     * When no view is passed, it is looked up by game ID among the cached views, and an unknown ID
     * is ignored. Text and image are sized from the imgviewer_itemsize dimension. The avatar is
     * read from gamesDataPath/<ID>/<avatar> and replaces the image only if that file exists.
     */
    private void updateLastGameView(RelativeLayout relativeLayout, CollectionItem game){

        if(lastItems==null)return;
        if(relativeLayout==null) {
            for (RelativeLayout item : lastItems) {
                if (item.getTag().equals(game.ID)) {
                    relativeLayout = item;
                    break;
                }
            }
        }

        if(relativeLayout==null)
            return;

        ImageView image = (ImageView)relativeLayout.findViewById(R.id.collection_item_image);
        TextView text = (TextView)relativeLayout.findViewById(R.id.collection_item_text);
        int size = (int)Global.context.getResources().getDimension(R.dimen.imgviewer_itemsize);

        if(text!=null){
            text.setText(game.getDescription());
            text.getLayoutParams().width=size;
        }

        if(image!=null){
            AndroidFile avatar = new AndroidFile(Global.gamesDataPath,game.getID()+"/"+game.getAvatar());
            if(avatar.exists())
                image.setImageBitmap(Global.decodeFile(avatar));
            image.getLayoutParams().height=size;
            image.getLayoutParams().width=size;
        }
    }

    /**
     * A null or empty list hides the right bar. Views are built from games only on the first
     * non-empty call. Later calls re-add the cached views and ignore the list passed in, so later
     * changes go through removeLastGame and updateLastGameView.
     */
    public void showLastGames(List<CollectionItem> games){

        if(games==null || games.size()==0){
            rightToolbarView.setVisibility(View.GONE);
            return;
        }

           rightToolbarView.setVisibility(View.VISIBLE);
           // Clears the darkened background and padding that setEditMode may have applied to the
           // same layout.
           rightToolbarView.setBackgroundResource(0);
           rightToolbarView.setPadding(0,0,0,0);

        if(lastItems==null) {
            lastItems = new LinkedList<RelativeLayout>();
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < games.size(); i++) {
                lastItems.add(createLastGameButton(inflater, games.get(i)));
            }
        }

        int count = lastItems.size();
        // Clearing first removes the edit buttons and any previous copies of the cached views,
        // because a view that already has a parent cannot be added again.
        rightToolbarView.removeAllViews();
        for(int i=0;i<count;i++){
            rightToolbarView.addView(lastItems.get(i));
        }

    }

    /**
     * Opens a picker with a select entry and an order entry. Picking "edit" starts edit mode, and
     * any other pick requests sorting. Picking a disabled entry shows the donated-feature message
     * instead.
     */
    private void showEditOptions(){

        ImageViewer viewer = new ImageViewer();
        viewer.setCaption("common_edit");
        viewer.setOnImageViewerItemsSetter(new ImageViewer.ImageViewerItemsSetter() {
            @Override
            public boolean onSet(List itemList) {
                itemList.add(new ImageViewerItem("mainmenu_multiselect", "edit", "common_select", false,!Global.isDonated));

                itemList.add(new ImageViewerItem("order", "order", "common_order", false,!Global.isDonated));
                return true;
            }
        });

        viewer.setOnImageViewerDisabledEventListener(new ImageViewer.ImageViewerDisabledEventListener() {
            @Override
            public void onPick(ImageViewerItem imageViewerItem) {
                MessageInfo.info("msg_donated_feature");
            }
        });

        viewer.setOnImageViewerEventListener(new ImageViewer.ImageViewerEventListener() {
            @Override
            public boolean onPick(ImageViewerItem itemPicked) {
                if(itemPicked.getName().equals("edit"))
                    event.onEditStart();
                else
                  event.onSort();
                return true;
            }
        });

        viewer.show();

    }

    /**
     * Receives every toolbar action. Last-game callbacks get the game ID taken from the tag of the
     * clicked view.
     */
    public interface OnOptionClickListener {

        void onEditStart();

        void onEditEnd();

        void onSort();

        void onAdd();

        void onMainOption();

        void onLastGameProps(String gameID);

        void onLastGameStart(String gameID);

        void onMoveUp();

        void onMoveDown();

        void onSelectedProcess();

    }

    public void Clear(){

    }


}
