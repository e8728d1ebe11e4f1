package fentenix.controls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.core.Theme;
import fentenix.locales.Localization;

/**
 * One entry of an ImageViewer grid. The image is a drawable resource, a theme image (when the
 * resource ID is -1) or a file of the game's images folder (fromFile). The description is a
 * localization key; a text with no entry is shown as it is.
 */
public class ImageViewerItem {

    public boolean isChecked = false;
    public boolean isDisabled = false;
    public boolean grayScale = false;
    public String bgrName;

    private String themeID;
    private String name;
    private String description;
    private int textColor = Color.WHITE;
    private boolean fromFile = false;
    private int resourceID = -1;
    private boolean backgroundFromFile = false;
    private int backgroundResourceID = 0;
    private Object tag;

    public ImageViewerItem() {
    }

    public ImageViewerItem(String themeID, String name, String description) {
        this.themeID = themeID;
        this.name = name;
        this.description = description;
    }

    /**
     * A disabled item is also drawn in gray scale.
     */
    public ImageViewerItem(String themeID, String name, String description, boolean checked, boolean disabled) {
        this(themeID, name, description);
        this.isChecked = checked;
        this.isDisabled = disabled;
        this.grayScale = disabled;
    }

    public ImageViewerItem(String themeID, String name, String description, int textColor, boolean fromFile) {
        this(themeID, name, description);
        this.textColor = textColor;
        this.fromFile = fromFile;
    }

    public String getDescription() {
        return Localization.getString(description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public boolean isFromFile() {
        return fromFile;
    }

    public void setFromFile(boolean fromFile) {
        this.fromFile = fromFile;
    }

    public int getResourceID() {
        return resourceID;
    }

    public void setResourceID(int resourceID) {
        this.resourceID = resourceID;
    }

    public String getThemeID() {
        return themeID;
    }

    public void setThemeID(String themeID) {
        this.themeID = themeID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBackgroundFromFile() {
        return backgroundFromFile;
    }

    public void setBackgroundFromFile(boolean backgroundFromFile) {
        this.backgroundFromFile = backgroundFromFile;
    }

    public int getBackgroundResourceID() {
        return backgroundResourceID;
    }

    public void setBackgroundResourceID(int backgroundResourceID) {
        this.backgroundResourceID = backgroundResourceID;
    }

    public void setBackgroundName(String bgrName) {
        this.bgrName = bgrName;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * The item's image as a bitmap: the file from the game's images folder, the drawable
     * resource, or the theme image. Null when the item has none of them.
     */
    public Bitmap getImageBitmap() {
        if (fromFile)
            return Global.decodeFile(new AndroidFile(Global.currentGameImagesPath, name));

        int id = resourceID != -1 ? resourceID : (themeID != null ? Theme.get(themeID) : 0);
        if (id == 0 || id == -1)
            return null;
        return BitmapFactory.decodeResource(Global.context.getResources(), id);
    }
}
