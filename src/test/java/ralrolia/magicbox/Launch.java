package ralrolia.magicbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does (AppDriver.launch: the activity that the manifest's MAIN/LAUNCHER filter names,
 * on a device that reports OpenGL ES 2.0, the permissions it asks for allowed). Writes target/screen.png of its
 * windows and prints the texts shown.
 * Run: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        AppDriver app = AppDriver.launch();
        app.screenshot("screen");
        for (String text : app.texts())
            System.out.println("text: " + text);
    }
}
