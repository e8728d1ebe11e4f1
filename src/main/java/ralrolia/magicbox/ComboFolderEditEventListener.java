/*
 * Callback that receives a picked Widget together with an int index through onPick.
 */
package ralrolia.magicbox;

import fentenix.layout.widgets.Widget;

interface ComboFolderEditEventListener {
    void onPick(Widget w, int index);
}
