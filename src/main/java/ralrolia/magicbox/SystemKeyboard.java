/*
 * Switches between a main and a numpad virtual keyboard behind one interface. show, hide and
 * isVisible go to currentKeyboard, while invalidate and dispose reach every keyboard that exists.
 * The main keyboard is built in the constructor, and the numpad is built only on the first switch
 * to it.
 */
package ralrolia.magicbox;

public class SystemKeyboard extends fentenix.keyboard.SystemKeyboard {
    private fentenix.keyboard.VirtualKeyboard currentKeyboard;
    private MainKeyboard mainKeyboard;
    private NumpadKeyboard numpadKeyboard;

    public SystemKeyboard() {
        mainKeyboard = new MainKeyboard();
        currentKeyboard = mainKeyboard;
    }

    public void show() {
        if (currentKeyboard == null)
            return;
        currentKeyboard.show();
    }

    /**
     * Both keyboards finish their modifiers, not only the current one, before the current keyboard
     * hides.
     */
    public boolean hide() {
        if(mainKeyboard!=null)
            mainKeyboard.finishModifiers();
        if(numpadKeyboard!=null)
            numpadKeyboard.finishModifiers();

        return currentKeyboard.hide();
    }

    public void dispose() {
        if(mainKeyboard!=null)
            mainKeyboard.dispose();
        if(numpadKeyboard!=null)
            numpadKeyboard.dispose();
    }

    public boolean isVisible() {
        if (currentKeyboard == null)
            return false;
        return currentKeyboard.isVisible();
    }

    public void invalidate() {
        if(mainKeyboard!=null)
            mainKeyboard.invalidate();
        if(numpadKeyboard!=null)
            numpadKeyboard.invalidate();

    }

    /**
     * Hides the current keyboard, creates the chosen one if needed, makes it current and shows it.
     * Choosing the keyboard that is already current hides it and then shows it again.
     */
    public void setCurrentKeyboard(boolean mainKeyboard) {
        if (currentKeyboard != null)
            currentKeyboard.hide();
        if (mainKeyboard) {
            if (this.mainKeyboard == null)
                this.mainKeyboard = new MainKeyboard();
            currentKeyboard = this.mainKeyboard;
        } else {
            if (numpadKeyboard == null)
                numpadKeyboard = new NumpadKeyboard();
            currentKeyboard = numpadKeyboard;
        }
        currentKeyboard.show();
    }
}
