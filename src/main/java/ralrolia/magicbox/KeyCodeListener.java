package ralrolia.magicbox;

/**
 * Callback that hands the picked KeyCodeItem back to the caller through onPick.
 */
interface KeyCodeListener {
    void onPick(KeyCodeItem key);
}
