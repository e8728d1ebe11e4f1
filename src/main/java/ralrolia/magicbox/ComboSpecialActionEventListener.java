/*
 * Callback that hands the picked SpecialAction.Action back through onPick.
 */
package ralrolia.magicbox;

import fentenix.layout.widgets.SpecialAction;

interface ComboSpecialActionEventListener {
    void onPick(SpecialAction.Action action);
}
