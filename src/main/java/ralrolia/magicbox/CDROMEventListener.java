/*
 * Callback that receives the CDROMItem picked by the caller through onPick.
 */
package ralrolia.magicbox;

import fentenix.core.CDROMItem;

interface CDROMEventListener {
    void onPick(CDROMItem item);
}
