package fentenix.controls;

import android.net.Uri;

/**
 * First-run wizard of an app. The app's subclass builds the pages; the collection activity shows
 * it, hands it the folders picked through the system picker and gamepad d-pad presses, and is
 * told when it closes.
 */
public abstract class WelcomeScreen {

    public interface WelcomeScreenEventListener {
        void onClose(String themeCode);
    }

    protected WelcomeScreenEventListener event;

    public void setOnWelcomeScreenEventListener(WelcomeScreenEventListener event) {
        this.event = event;
    }

    public abstract void show();

    public abstract void selectSAFSettingsDirectory(Uri uri);

    public abstract void selectSAFGamesDirectory(Uri uri);

    public abstract void onDpadDown();

    public abstract void onDpadUp();

    public abstract void onDpadRight();

    public abstract void onDpadLeft();
}
