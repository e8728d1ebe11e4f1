package ralrolia.magicbox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the user's and the device's part for the tests: starts the launcher activity as the manifest declares it,
 * allows the permissions it asks for, finds views by text or id in the shown windows (top window first), taps
 * them, follows the activities the app starts, and reads the stand-in core's call log.
 */
public class AppDriver {
    public Activity activity;

    /** Starts the MAIN/LAUNCHER activity on a device with OpenGL ES 2.0, as Launch does. */
    public static AppDriver launch(Intent extras) {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        ConfigurationInfo device = new ConfigurationInfo();
        device.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(device);
        main.setClassName(app, launcher.activityInfo.name);
        if (extras != null)
            main.putExtras(extras);
        AppDriver d = new AppDriver();
        try {
            d.activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        d.idle();
        d.allowPermissions();
        return d;
    }

    public static AppDriver launch() {
        return launch(null);
    }

    /** The system's permission dialog: the user allows what the app asks for. */
    public void allowPermissions() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null)
            return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        idle();
    }

    /** Runs what is queued on the main looper, giving the app's threads a moment to post their results. */
    public AppDriver idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L); // the app's threads run in real time
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Waits up to a few seconds (idling the main looper) until the condition holds. */
    public boolean waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
        }
        return condition.getAsBoolean();
    }

    /** The shown windows' root views, the top one first. */
    public static List<View> windows() {
        List<View> views = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        Collections.reverse(views);
        views.removeIf(v -> v.getVisibility() != View.VISIBLE || !v.isAttachedToWindow());
        return views;
    }

    /** The first shown view with this id, searching the top window first. */
    public View byId(int id) {
        for (View w : windows()) {
            View v = w.findViewById(id);
            if (v != null && v.isShown())
                return v;
        }
        return null;
    }

    /** The first shown TextView whose text equals this text (or this translation key's text). */
    public TextView byText(String text) {
        String localized = fentenix.locales.Localization.getString(text);
        for (View w : windows()) {
            TextView v = findText(w, text, localized);
            if (v != null)
                return v;
        }
        return null;
    }

    private static TextView findText(View view, String text, String localized) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView) {
            String s = ((TextView) view).getText().toString();
            if (s.equals(text) || s.equals(localized))
                return (TextView) view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) view).getChildAt(i), text, localized);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** Every text shown, top window first. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View w : windows())
            collectTexts(w, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), out);
    }

    /** A finger's tap: an item of a list or grid is clicked through its AdapterView, else the nearest clickable view. */
    public AppDriver tap(View view) {
        assertNotNull("nothing to tap", view);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return idle();
            }
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                return idle();
            }
        }
        throw new AssertionError("not clickable: " + view);
    }

    public AppDriver tap(int id) {
        return tap(byId(id));
    }

    public AppDriver tap(String text) {
        TextView v = byText(text);
        assertNotNull("no view shows \"" + text + "\"; shown: " + texts(), v);
        return tap(v);
    }

    /** A long press on a list or grid item (through the AdapterView's listener) or on a view. */
    public AppDriver longPress(View view) {
        assertNotNull("nothing to press", view);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                return idle();
            }
            if (v.isLongClickable()) {
                v.performLongClick();
                return idle();
            }
        }
        throw new AssertionError("not long-clickable: " + view);
    }

    public AppDriver longPress(String text) {
        TextView v = byText(text);
        assertNotNull("no view shows \"" + text + "\"; shown: " + texts(), v);
        return longPress(v);
    }

    /** Types into an edit field as the keyboard would: the field's text becomes this text. */
    public AppDriver type(int id, String text) {
        EditText field = (EditText) byId(id);
        assertNotNull("no edit field", field);
        field.setText(text);
        return idle();
    }

    /** A touch at view coordinates: down, then up after the given time. */
    public static void touch(View view, float x, float y, long heldMs) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + heldMs, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The Back key. */
    public AppDriver back() {
        View top = windows().get(0);
        top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        return idle();
    }

    /** Starts, as Android would, the activity that the current one asked for; it becomes the current one. */
    public Intent followStartedActivity() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        try {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle();
        return next;
    }

    /** The stand-in core's call log (FENTENIX_CORE_LOG): its size now, to read what comes after it. */
    public static long coreLogMark() {
        File log = coreLog();
        return log.exists() ? log.length() : 0;
    }

    /** The lines the core received after the mark. */
    public static List<String> coreLogSince(long mark) {
        try {
            byte[] all = Files.readAllBytes(coreLog().toPath());
            String text = new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
            List<String> lines = new ArrayList<>();
            for (String l : text.split("\n"))
                if (!l.isEmpty())
                    lines.add(l);
            return lines;
        } catch (java.io.IOException e) {
            return new ArrayList<>();
        }
    }

    private static File coreLog() {
        return new File(System.getenv("FENTENIX_CORE_LOG"));
    }

    /** Writes the shown windows to target/<name>.png (for looking at a failing test). */
    public void screenshot(String name) {
        Bitmap screen = null;
        Canvas canvas = null;
        List<View> views = windows();
        Collections.reverse(views);
        for (View window : views) {
            if (screen == null) {
                screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(screen);
            }
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The first-run wizard, by taps: games folder and data folder each picked on the app's private storage
     * (accepting its warning once) and taken in FileBrowser at the drive's root (so Games/ and MagicDosbox/ below
     * it), then theme and hints. Ends in the collection, with a start-up help closed.
     */
    public AppDriver finishWelcome() {
        tap(R.id.next);
        pickFolder(R.id.choose_games_path);
        tap(R.id.next);
        pickFolder(R.id.choose_settings_path);
        tap(R.id.next);
        tap(R.id.next);
        tap(R.id.next);
        if (byId(R.id.help_html) != null)
            back();
        assertNotNull("not in the collection: " + texts(), byId(R.id.collection_gridview));
        return this;
    }

    private void pickFolder(int chooseButton) {
        tap(chooseButton);
        tap("common_disk_private");
        if (byText("I understand") != null) {
            tap("I understand");
            tap(R.id.messagebox_button1);
        }
        tap(R.id.file_browser_take);
    }

    /**
     * "+", new game: the name typed, a program file (made first in the games folder) picked in FileBrowser, which
     * opens at the last program's folder: the root button first.
     */
    public AppDriver addGame(String name, String program) {
        try {
            File file = new File(fentenix.Global.gamesPath, program);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "MZ".getBytes(StandardCharsets.US_ASCII));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        tap(-1001);
        tap("collection_new_game");
        type(R.id.title_titlevalue, name);
        tap(R.id.title_confirm);
        tap(R.id.file_browser_root);
        for (String part : program.split("/"))
            tap(part);
        return this;
    }

    /** Taps the game in the collection and follows the emulation activity until the core reported its screen. */
    public AppDriver startGame(String name) {
        tap(name);
        followStartedActivity();
        assertTrue("the core reported no screen", waitFor(() -> fentenix.core.Screen.emuWidth > 0));
        return idle();
    }

    /**
     * Ends the started game as Android does when the activity goes away (finished, paused, stopped, destroyed), so its
     * core and input threads stop and do not read the next test's input. Call it at the end of a test that started a game.
     */
    public void endGame() {
        android.app.Instrumentation in = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        activity.finish();
        in.callActivityOnPause(activity);
        in.callActivityOnStop(activity);
        in.callActivityOnDestroy(activity);
        idle();
    }

    /** A key pressed and released on the current activity (T). */
    public AppDriver key(int keyCode) {
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
        return idle();
    }

    /** Taps the item of the top window's list or grid that shows this text (or key's text), scrolled into view first (T). */
    public AppDriver pick(String text) {
        String localized = fentenix.locales.Localization.getString(text);
        AdapterView<?> list = findList(windows().get(0));
        assertNotNull("no list shown", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (showsText(item, text) || showsText(item, localized)) {
                list.setSelection(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                return tap(text);
            }
        }
        throw new AssertionError("no item \"" + text + "\" in the list");
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static AdapterView<?> findList(View view) {
        if (view instanceof AdapterView && view.isShown())
            return (AdapterView<?>) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }

    /**
     * Android's part when a test ends or an activity finished: the current activity is paused and
     * destroyed. A game's activity thereby stops its core and input threads, which would otherwise
     * run on into the next test.
     */
    public void destroyActivity() {
        if (activity == null || activity.isDestroyed())
            return;
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        idle();
    }
}
