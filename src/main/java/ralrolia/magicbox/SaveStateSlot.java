package ralrolia.magicbox;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import fentenix.IO.AndroidFile;

/**
 * One save-state slot: the folder Save<N> in the game root, with save_v2.sav and screenshot.png.
 * Date, time and size describe the save file; a slot without it is empty.
 */
class SaveStateSlot {

    private int slotID;
    public boolean isEmpty;
    public String date;
    public String time;
    public String size;
    public AndroidFile screenshot;
    public AndroidFile saveFile;

    public SaveStateSlot(int slotID) {
        this.slotID = slotID;

        AndroidFile folder = new AndroidFile(AppGlobal.currentGameRootPath, "Save" + slotID);
        saveFile = new AndroidFile(folder, "save_v2.sav");
        screenshot = new AndroidFile(folder, "screenshot.png");

        isEmpty = !saveFile.exists();
        if (!isEmpty) {
            Date modified = new Date(saveFile.lastModified());
            date = DateFormat.getDateInstance(DateFormat.SHORT).format(modified);
            time = DateFormat.getTimeInstance(DateFormat.SHORT).format(modified);
            size = String.format(Locale.US, "%.1f KB", saveFile.length() / 1024f);
        }
    }

    public int getSlotID() {
        return slotID;
    }
}
