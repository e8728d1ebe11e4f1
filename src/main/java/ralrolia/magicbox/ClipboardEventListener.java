/*
 * Callback interface with one method, which is passed a boolean flag on each pick.
 */
package ralrolia.magicbox;

interface ClipboardEventListener {
    void onPick (boolean isShortcut);
}
