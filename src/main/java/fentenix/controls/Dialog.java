/*
 * Wraps any content in a shared themed frame (dialog_theme) with a title bar holding a caption, a
 * logo icon and a close button, and forwards layout size changes and key presses to overridable
 * hooks. setContentView(int) builds the frame, runs the window inset setup once, inflates the
 * given layout into the content holder, and then runs onSetLocalizedLayout and the localization
 * listener so subclasses can translate views by id. show and onStop register and unregister the
 * dialog with DialogManager. setShowCancelButton must be called before setContentView(int),
 * because the close button is configured only there.
 */
package fentenix.controls;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.R;
import fentenix.core.Screen;
import fentenix.locales.Localization;

public class Dialog extends android.app.Dialog {

    /**
     * Stays null until a setContentView overload builds the frame; localize(viewID, key), getView
     * and setPaddingInDP all go through it.
     */
    protected LinearLayout contentHolder = null;
    protected View content = null;
    private boolean showCancelButton = true;
    /**
     * Starting at -1 makes the first global layout pass always differ, so onResize is reported
     * once for the initial size.
     */
    private int lastResizeWidth = -1, lastResizeHeight = -1, lastResizeOrientation = -1;
    private LinearLayout toolBar;
    private View scrollableView;
    private OnCloseDialogEventListener closeEvent;
    private android.widget.ImageView icon;
    private TextView caption;
    private static int logoIdentifier;
    /**
     * Set once the inset setup has finished, so a second setContentView call skips it.
     */
    private boolean e2ePrepared = false;
    private View e2eContentRoot = null;

    public Dialog(Context context) {
        super(context);
        // The frame layout draws its own title bar, so the window title is removed; this has to
        // happen before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    //============= Событие локализации ===================================================//

    public interface OnLocalizationDialogEventListener {
        void onLocalize();
    }

    private OnLocalizationDialogEventListener localizeEvent;

    public void setOnLocalizationDialogEventListener(OnLocalizationDialogEventListener localizeEvent) {
        this.localizeEvent = localizeEvent;

    }

    //=====================================================================================//
    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        // Registered before the window appears and removed again in onStop, so DialogManager holds
        // each dialog only while it is started.
        DialogManager.add(this);
        super.show();
    }

    @Override
    protected void onStop() {
        super.onStop();

        DialogManager.remove(this);
        System.gc();
    }

    //=====================================================================================//

    public void localize(int viewID, String keyLocale) {
        localize(null, viewID, keyLocale);
    }

    /**
     * Searches the given layout, or the content holder when layout is null, and therefore needs
     * the frame to be built first. An id that matches no view is ignored, and the text comes from
     * the localization table via getLocaleString.
     */
    public void localize(View layout, int viewID, String keyLocale) {
        View control = null;
        if (layout == null) {
            control = contentHolder.findViewById(viewID);
        } else
            control = layout.findViewById(viewID);
        if (control == null) return;
        if (control instanceof TextView) {
            ((TextView) control).setText(getLocaleString(keyLocale));
        } else if (control instanceof CompoundButton) {
            ((CompoundButton) control).setText(getLocaleString(keyLocale));
        }
    }

    private View.OnClickListener _onClick;

    /**
     * Built on first use and shared by the icon and the close button. A close click asks
     * closeEvent first: if it returns false the dialog stays open, and with no listener set it
     * always dismisses.
     */
    private View.OnClickListener onClick() {
        if (_onClick == null)
            _onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.dialog_theme_close) {
                        if (closeEvent != null) {
                            boolean isDismiss = closeEvent.onClose();
                            if (isDismiss)
                                dismiss();
                        } else
                            dismiss();
                    } else if (v.getId() == R.id.dialog_theme_image) {
                        onIconClick();
                    }

                }
            };
        return _onClick;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The given id is never set as the window layout; the themed frame is, and layoutResID is
        // inflated into its dialog_theme_main holder below.
        super.setContentView(R.layout.dialog_theme);

        // Runs after the frame is set so findContentRoot can find the frame as the first child of
        // the window content.
        prepareEdgeToEdgeOnce();

        this.caption = findViewById(R.id.dialog_theme_caption);
        icon = findViewById(R.id.dialog_theme_image);

        icon.setImageResource(Global.logo);
        icon.setOnClickListener(onClick());

        android.widget.ImageView close = findViewById(R.id.dialog_theme_close);


        // showCancelButton is read only here, so changing it later does not show or hide the
        // button.
        if (showCancelButton) {
            close.setBackgroundResource(R.layout.lastest_selector);
            close.setOnClickListener(onClick());
        } else {
            close.setVisibility(View.GONE);
        }

        contentHolder = findViewById(R.id.dialog_theme_main);

        // Global layout fires on every layout pass, so the last width, height and orientation are
        // compared first. For example, rotating a 1080x2000 portrait decor to 2000x1080 landscape
        // calls onResize(2000, 1080) once, and later passes at that size call nothing.
        contentHolder.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        int newWidth = getWindow().getDecorView().getWidth(),
                                newHeight = getWindow().getDecorView().getHeight(),
                                newOrientation = getContext().getResources().getConfiguration().orientation;

                        if(lastResizeHeight != newHeight|| lastResizeWidth != newWidth || lastResizeOrientation != newOrientation) {
                            lastResizeWidth = newWidth;
                            lastResizeHeight = newHeight;
                            lastResizeOrientation = newOrientation;
                            onResize(newWidth, newHeight);
                        }
                    }

                });


        // Inflated without a parent and then added, so the holder supplies the layout params.
        content = getLayoutInflater().inflate(layoutResID, null);
        contentHolder.addView(content);
        // The localization hooks run only after the content is attached, so localize(id, key) can
        // find views inside it.
        onSetLocalizedLayout();
        if (localizeEvent != null)
            localizeEvent.onLocalize();

        // Every key event goes to onKeyEvent; a true result consumes it, and the default false
        // leaves normal handling such as Back in place.
        setOnKeyListener(
                new DialogInterface.OnKeyListener() {

                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {

                        return onKeyEvent(keyCode, event);
                    }
                });
    }

    /**
     * Hook called from the layout listener with the decor view size in pixels, only when size or
     * orientation changed.
     */
    public void onResize(int sizeW, int sizeH){

    }

    public void onSetLocalizedLayout() {
    }

    protected boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * The width is given in dp, converted to pixels and capped at the smaller screen side; the
     * height is passed to the window unchanged, as pixels or a layout constant. For example, a
     * converted width of 1200 on a 1080x2340 screen becomes 1080.
     */
    public void setSize(int dpW, int h) {
        int minSize = Math.min(Screen.systemWidth, Screen.systemHeight);
        int w = Global.DensityToPixels(dpW);
        if (w > minSize) w = minSize;
        getWindow().setLayout(w, h);
    }

    @Override
    public void setContentView(View v) {
        if (contentHolder == null) {
            super.setContentView(R.layout.dialog_theme);
            contentHolder = findViewById(R.id.dialog_theme_main);
        }
        this.caption = findViewById(R.id.dialog_theme_caption);
        icon = findViewById(R.id.dialog_theme_image);
        icon.setImageResource(Global.logo);
        contentHolder.addView(v);

        prepareEdgeToEdgeOnce();
    }

    /**
     * The toolbar row is created on the first call and placed in the title bar to the left of the
     * close button. Each call appends one 25 dp square button whose id lets a shared click
     * listener tell buttons apart.
     */
    public void addToolButton(int id, int resourceID, View.OnClickListener click) {
        //== toolbar
        if (toolBar == null) {
            toolBar = new LinearLayout(Global.context);
            toolBar.setOrientation(LinearLayout.HORIZONTAL);
            toolBar.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, Global.DensityToPixels(5), 0);
            params.addRule(RelativeLayout.LEFT_OF, R.id.dialog_theme_close);
            toolBar.setLayoutParams(params);
            ((RelativeLayout) findViewById(R.id.dialog_theme_titlebar)).addView(toolBar);
        }
        android.widget.ImageView button = new android.widget.ImageView(Global.context);
        button.setId(id);
        button.setImageResource(resourceID);
        button.setOnClickListener(click);
        button.setLayoutParams(new LinearLayout.LayoutParams(Global.DensityToPixels(25), Global.DensityToPixels(25)));
        toolBar.addView(button);
    }

    public String getLocaleString(String key) {
        return Localization.getString(key);
    }

    /**
     * The argument is a localization key, while setCaptionEx shows its text as given; both do
     * nothing before the frame is built.
     */
    public void setCaption(String caption) {
        if (this.caption != null)
            this.caption.setText(Localization.getString(caption));
    }

    public void setCaptionEx(String caption) {
        if (this.caption != null)
            this.caption.setText(caption);
    }

    /**
     * Returns an empty string before the frame is built.
     */
    public String getCaption() {
        if (this.caption != null)
            return this.caption.getText().toString();
        else return "";
    }

    public void setIcon(int resourceID) {
        if (this.icon != null)
            this.icon.setImageResource(resourceID);
    }

    /**
     * Decoded at 40 dp; any decoding exception is swallowed and the current icon stays.
     */
    public void setIcon(AndroidFile androidFile) {
        if (this.icon != null)
            try {
                this.icon.setImageBitmap(Global.decodeFile(androidFile, Global.DensityToPixels(40)));
            } catch (Exception ignored) {
            }
    }

    public View getView() {
        return contentHolder;
    }

    /**
     * Counts both INVISIBLE and GONE on the decor view as hidden.
     */
    public boolean isHidden() {
        return getWindow().getDecorView().getVisibility() == View.VISIBLE ? false : true;
    }

    protected void onIconClick() {
    }

    public boolean isShowCancelButton() {
        return showCancelButton;
    }

    public void setShowCancelButton(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
    }


    /**
     * Needs the frame to be built; before that the title bar lookup finds nothing.
     */
    public void setTitleBarVisible(boolean visible) {
        View layout = (RelativeLayout) findViewById(R.id.dialog_theme_titlebar);
        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleBarLineVisible(boolean visible) {
        View layout = findViewById(R.id.dialog_theme_titlebarline);

        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Padding is given in dp and applied to the content holder, not to the whole frame.
     */
    public void setPaddingInDP(int left, int top, int right, int bottom) {
        getView().setPadding(
                Global.DensityToPixels(left),
                Global.DensityToPixels(top),
                Global.DensityToPixels(right),
                Global.DensityToPixels(bottom)
        );
    }


    /**
     * Return true to let the close button dismiss the dialog, or false to keep it open.
     */
    public interface OnCloseDialogEventListener {
        boolean onClose();
    }

    //=====================================================================================//

    public void setOnCloseDialogEventListener(OnCloseDialogEventListener onCloseDialogEventListener) {
        this.closeEvent = onCloseDialogEventListener;
    }

    public View getScrollableView() {
        return scrollableView;
    }

    /**
     * Below Android 15 the window keeps fitting inside the system bars and resizes for the
     * keyboard. From Android 15 the content draws behind the bars, display cutouts are never used,
     * and the frame root is padded by hand instead.
     */
    private void prepareEdgeToEdgeOnce() {
        if (e2ePrepared) return;
        Window window = getWindow();
        if (window == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, true);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            e2ePrepared = true; // чтобы не дёргать повторно
            return;
        }
// Edge-to-edge только для Android 15+
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        window.setAttributes(lp);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        e2eContentRoot = findContentRoot(window);
        // With no content root there is nothing to pad, and e2ePrepared stays false, so a later
        // setContentView tries again.
        if (e2eContentRoot == null) return;
        View hostDecor = findHostDecorView(getContext());
        // The host activity's current insets give a first padding before the dialog's own inset
        // dispatch arrives; this is null without an activity or while its decor is not attached.
        WindowInsetsCompat rwi = hostDecor != null ? ViewCompat.getRootWindowInsets(hostDecor) : null;
        if (rwi != null) {
            Insets ci = rwi.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.displayCutout());
            Insets si = rwi.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets ni = rwi.getInsets(WindowInsetsCompat.Type.navigationBars());
            // Top is the larger of the status bar and cutout, the sides are the larger of the
            // cutout and navigation bar, and the bottom is the navigation bar only. For example, a
            // status bar of 80 and a cutout top of 100 give a top padding of 100.
            int top = Math.max(si.top, ci.top);
            int left = Math.max(ci.left, ni.left);
            int right = Math.max(ci.right, ni.right);
            int bottom = ni.bottom;
            e2eContentRoot.setPadding(left, top, right, bottom);
        }
        // Repeats the same calculation on every inset dispatch and returns the insets unconsumed,
        // so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(e2eContentRoot, (v, insets) -> {
            Insets ci = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.displayCutout());
            Insets si = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets ni = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            int top = Math.max(si.top, ci.top);
            int left = Math.max(ci.left, ni.left);
            int right = Math.max(ci.right, ni.right);
            int bottom = ni.bottom;
            v.setPadding(left, top, right, bottom);
            return insets;
        });
        // Asks for an inset pass so the listener runs even if the window already has insets.
        ViewCompat.requestApplyInsets(e2eContentRoot);

        e2ePrepared = true;
    }

    /**
     * Returns the first child of the window content, which is the inflated frame, or the content
     * view itself when it has no children; the result can be null.
     */
    private static View findContentRoot(Window window) {
        View content = window.findViewById(android.R.id.content);
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
            return ((ViewGroup) content).getChildAt(0);
        }
        return content;
    }

    /**
     * Unwraps the ContextWrapper chain until it reaches an Activity, and returns null for a
     * context with no activity underneath.
     */
    private static Activity findActivity(Context ctx) {
        Context c = ctx;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private static View findHostDecorView(Context ctx) {
        Activity a = findActivity(ctx);
        return a != null ? a.getWindow().getDecorView() : null;
    }

}
