/*
 * On touch down the button clicks once and posts a runnable on its own message queue. That
 * runnable clicks again after 400 ms and then re-posts itself every 50 ms until lift or cancel
 * removes it.
 */
package fentenix.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * An image button that clicks when pressed and keeps clicking while held. isDown is true for the
 * repeated clicks.
 */
public class ZoomButton extends ImageButton {
    private static final int FIRST_REPEAT_DELAY = 400;
    private static final int REPEAT_DELAY = 50;

    public boolean isDown;

    /**
     * Re-posts itself, so it runs until removeCallbacks stops it; e.g. held for 1000 ms it gives
     * one first click and about 13 repeats (at 400, 450 … 1000 ms).
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            isDown = true;
            performClick();
            postDelayed(this, REPEAT_DELAY);
        }
    };

    public ZoomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                isDown = false;
                performClick();
                postDelayed(repeater, FIRST_REPEAT_DELAY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                removeCallbacks(repeater);
                isDown = false;
                break;
        }
        // Returning true claims the whole gesture, so the up or cancel that stops the repetition
        // reaches this view.
        return true;
    }
}
