package fentenix.controls;

import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the framed dialogs that are shown (Dialog.show adds, Dialog.onStop removes) and passes a
 * configuration change on to each of them.
 */
public class DialogManager {

    private static List<Dialog> dialogs = new ArrayList<Dialog>();

    public static void init() {
        dialogs.clear();
    }

    public static void add(Dialog dialog) {
        if (!dialogs.contains(dialog))
            dialogs.add(dialog);
    }

    public static void remove(Dialog dialog) {
        dialogs.remove(dialog);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        // A copy, so a dialog may close itself while it handles the change.
        for (Dialog dialog : new ArrayList<Dialog>(dialogs))
            dialog.onConfigurationChanged(newConfig);
    }
}
