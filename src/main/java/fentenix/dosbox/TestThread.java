/*
 * Drives typing through the keyboard layer from its own thread. Type 0 runs keysTest and then
 * mouseTest; type 1 runs mouseTest only. keysTest repeats forever: it presses and releases each
 * letter from a to z, then presses Enter.
 */
package fentenix.dosbox;

import android.view.KeyEvent;

import java.util.Random;

import fentenix.keyboard.Keyboard;

class TestThread extends Thread {
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
    private String name;
    private int type;

    public TestThread(String name, int type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public void run() {
        switch (this.type) {
            case 0:
                this.keysTest();
                mouseTest();
                break;
            case 1:
                mouseTest();
                break;
        }
    }

    /**
     * Each letter's press is held 10 to 100 ms in steps of 10. Each release is followed by a pause
     * of 1 to 100 ms.
     */
    private void keysTest() {
        Random r = new Random();
        int i = 0;
        boolean down = true;
        do {
            int keyCode = 0;
            String typed = "";
            do {
                keyCode = AutomatedTest.getKeyCode(LETTERS.charAt(i));
                typed += LETTERS.charAt(i);
                Keyboard.sendEvent(keyCode, down, false, false, false);
                // i advances only after a release, so every letter gets a down and then an up
                // before moving on.
                if (!down) {
                    try {
                        Thread.sleep(r.nextInt(100) + 1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    i++;
                } else {
                    try {
                        Thread.sleep((r.nextInt(10) + 1) * 10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                down = !down;
            } while (!(i >= LETTERS.length()));
            // After each pass through the alphabet, Enter is pressed and released, and typing
            // starts again from a.
            Keyboard.sendEvent(KeyEvent.KEYCODE_ENTER, true, false, false, false);
            Keyboard.sendEvent(KeyEvent.KEYCODE_ENTER, false, false, false, false);
            i = 0;
        } while (true);
    }

    private void joystickTest() {

    }

    private void mouseTest() {

    }

}
