package fentenix.keyboard;

/**
 * The built-in on-screen keyboard as EmuManager sees it; the app supplies the concrete one.
 */
public abstract class SystemKeyboard {
    public abstract void show();

    public abstract boolean hide();

    public abstract boolean isVisible();

    public abstract void invalidate();

    public abstract void dispose();
}
