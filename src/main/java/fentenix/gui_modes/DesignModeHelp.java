package fentenix.gui_modes;

import android.content.Context;

import fentenix.controls.HelpViewer;

/**
 * The design help (the mode toolbar's help buttons): the design pages, without the "show on
 * start" option, which belongs to the help shown when design mode starts.
 */
class DesignModeHelp extends HelpViewer {
    private static final String HOME = "help/tips/design/index.html";

    public DesignModeHelp(Context context) {
        super("common_help", HOME, HOME, false, true, false);
    }
}
