package ralrolia.magicbox;

/**
 * A PC key picked in the key-code dialog.
 */
class KeyCodeItem {
    private int keyCode;

    public KeyCodeItem(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
