/*
 * Callback that passes a picked integer quantity back to the caller through onPick.
 */
package ralrolia.magicbox;

interface DelayEventListener {
    void onPick(int quantity);
}
