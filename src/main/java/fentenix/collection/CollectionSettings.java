/*
 * Lets the user edit a collection's title, its item image size and whether the last started games
 * are shown. The chosen size is stored as an ImageSize in the tag of the size label. The minus and
 * plus buttons step it along predefined, small, medium and large, stopping at either end. Confirm
 * closes the dialog and passes the three values to the OnConfirmEventListener, if one is set.
 */
package fentenix.collection;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import fentenix.Global;
import fentenix.R;
import fentenix.controls.Dialog;
import fentenix.controls.ImageSize;
import fentenix.locales.Localization;

class CollectionSettings extends Dialog {

    private EditText title;
    private TextView collectionSizeText;
    private CheckBox showLastStarted;

    @Override
    public void onSetLocalizedLayout() {
        localize(R.id.collection_title,"collection_title");
        localize(R.id.collection_itemsize,"collection_itemssize");
        localize(R.id.collection_others,"common_other");
        localize(R.id.collection_show_laststarted,"collection_laststarted");
    }

    /**
     * The dialog is built on Global.context rather than on a context passed in. A null title is
     * replaced by the localized "common_games" text.
     */
    public CollectionSettings(String title, ImageSize currentImageSize, boolean showLastStarted) {
        super(Global.context);
        setContentView(R.layout.collection_settings);
        setCaption("common_settings");

        if(title==null) title = Localization.getString("common_games");

        this.title = (EditText)getView().findViewById(R.id.collection_name);
        this.title.setText(title);

        // One listener serves the minus, plus and confirm buttons and tells them apart by view ID.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(view.getId()==R.id.collection_itemsize_minus) {
                    decreaseCollectionSize();
                }
                else if(view.getId()==R.id.collection_itemsize_plus){
                    increaseCollectionSize();
                }
                else if(view.getId()==R.id.collection_confirm){
                    confirm();
                }
            }
        };

        collectionSizeText = (TextView)findViewById(R.id.collection_itemsize_value);
        // The tag is the only record of the selected size. The increase and decrease methods read
        // it, and setCollectionSizeDescription writes it.
        collectionSizeText.setTag(currentImageSize);

        getView().findViewById(R.id.collection_itemsize_minus).setOnClickListener(onClick);
        getView().findViewById(R.id.collection_itemsize_plus).setOnClickListener(onClick);

        setCollectionSizeDescription(currentImageSize);

        this.showLastStarted = (CheckBox)findViewById(R.id.collection_show_laststarted);
        this.showLastStarted.setChecked(showLastStarted);

        findViewById(R.id.collection_confirm).setOnClickListener(onClick);

    }

    /**
     * The listener receives the current title text, the size from the label's tag and the checkbox
     * state. Nothing is reported if no listener has been set.
     */
    private void confirm(){
        dismiss();
        if(event!=null)event.onSave(title.getText().toString(),(ImageSize)collectionSizeText.getTag(),showLastStarted.isChecked());
    }

    /**
     * Keeps the label text and the tag in step. An ImageSize without a case here, such as
     * very_small, leaves the text unchanged but is still stored in the tag.
     */
    private void setCollectionSizeDescription(ImageSize imageSize){

        switch (imageSize){

            case predefined:collectionSizeText.setText(Localization.getString("common_default"));break;
            case small:collectionSizeText.setText(Localization.getString("size_small"));break;
            case medium:collectionSizeText.setText(Localization.getString("size_medium"));break;
            case large:collectionSizeText.setText(Localization.getString("size_large"));break;
        }

        collectionSizeText.setTag(imageSize);

    }

    /**
     * Steps one size up, for example medium to large. At large it returns without touching the
     * label.
     */
    private void increaseCollectionSize(){

        ImageSize imageSize = (ImageSize)collectionSizeText.getTag();
        if(imageSize==ImageSize.large)return;
        if(imageSize==ImageSize.predefined){
            imageSize = ImageSize.small;
        }
        else if(imageSize==ImageSize.small){
            imageSize = ImageSize.medium;
        }
        else if(imageSize==ImageSize.medium){
            imageSize = ImageSize.large;
        }

        setCollectionSizeDescription(imageSize);

    }

    /**
     * Steps one size down, for example small to predefined. Predefined is the floor and returns at
     * once.
     */
    private void decreaseCollectionSize(){

        ImageSize imageSize = (ImageSize)collectionSizeText.getTag();

        if(imageSize==ImageSize.predefined){
            return;
        }
        else if(imageSize==ImageSize.large){
            imageSize = ImageSize.medium;
        }
        else if(imageSize==ImageSize.medium){
            imageSize = ImageSize.small;
        }
        else if(imageSize==ImageSize.small){
            imageSize = ImageSize.predefined;
        }

        setCollectionSizeDescription(imageSize);


    }

    private OnConfirmEventListener event;
    public interface OnConfirmEventListener {

        /**
         * Receives the edited title, the chosen size and the last-started flag when confirm is
         * pressed.
         */
        void onSave(String title,ImageSize imageSize,boolean showLastStarted);
    }

    public void setOnConfirmEventListener(OnConfirmEventListener event){
        this.event = event;
    }
}
