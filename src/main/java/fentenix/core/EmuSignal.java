package fentenix.core;

import android.os.Handler;
import android.os.Looper;

import fentenix.layout.widgets.Combo;
import fentenix.layout.widgets.Widget;
import fentenix.logging.MessageInfo;

/**
 * Delayed and cross-thread jobs of the emulation, run on the UI thread.
 */
public class EmuSignal {
    private static Handler handler;

    private static final Runnable splash = new Runnable() {
        @Override
        public void run() {
            MessageInfo.info("msg_emu_splash");
        }
    };

    private static final Runnable startWidget = new Runnable() {
        @Override
        public void run() {
            if (EmuConfig.startupWidgetID == null) return;
            Widget widget = EmuManager.findWidgetByName(EmuConfig.startupWidgetID);
            if (widget instanceof Combo) ((Combo) widget).start();
        }
    };

    /** Runs the triggers found by EmuManager.runTriggers, then wakes the thread waiting for them. */
    private static final Runnable pixelTriggers = new Runnable() {
        @Override
        public void run() {
            synchronized (EmuManager.triggersToExecute) {
                try {
                    for (PixelTrigger trigger : EmuManager.triggersToExecute)
                        trigger.execute();
                } finally {
                    EmuManager.triggersToExecute.notify();
                }
            }
        }
    };

    /** Drops whatever is still pending from an earlier start. */
    public static void init() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = new Handler(Looper.getMainLooper());
    }

    public static void sendSplashMessage(int delay) {
        handler.postDelayed(splash, delay);
    }

    public static void sendStartWidgetMessage(int delay) {
        handler.postDelayed(startWidget, delay);
    }

    /** The combo's delay action ends after delay ms and the combo goes on with its next action. */
    public static void sendComboWidgetMessage(int delay, final Combo combo) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                combo.finish();
            }
        }, delay);
    }

    public static void pixelTriggerMessage() {
        handler.post(pixelTriggers);
    }
}
