/*
 * Builds and manages one draggable popup toolbar over the emulator video surface. Its buttons act
 * on the design mode's selected widgets, or, in the boundary, find point and find pixel modes, on
 * those modes' own targets. Static show/hide keep at most one instance in toolBar, and the static
 * layout methods for the other modes act on that instance, so show() must have run first. Every
 * button goes through one shared click listener that branches on the view id and on
 * EmuManager.mode. Two tables hold the first and second button levels, switched by the static
 * firstLevel flag, while lastX/lastY keep the window position across hide and show.
 */
package fentenix.gui_modes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.List;

import fentenix.CrossSettings;
import fentenix.Global;
import fentenix.R;
import fentenix.controls.Dialog;
import fentenix.controls.ZoomButton;
import fentenix.core.Direction;
import fentenix.core.EmuManager;
import fentenix.core.RectangleF;
import fentenix.core.Screen;
import fentenix.core.Theme;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.controls.BasicElement;
import fentenix.layout.widgets.Folder;
import fentenix.layout.widgets.FolderState;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetType;
import fentenix.locales.Localization;
import fentenix.logging.MessageInfo;

/**
 * Movable popup toolbar used by the design, boundary, find point and find pixel modes.
 *
 */
public class ModeToolbar extends PopupWindow {
    /**
     * The single live instance; null means no toolbar exists, which isShown, getView and show all
     * test.
     */
    private static ModeToolbar toolBar = null;
    /**
     * Background image shared by every instance: createBackgroundBitmap builds it once, and only
     * dispose recycles it.
     */
    private static Bitmap backgroundBitmap = null;
    /**
     * Screen position of the popup's top-left corner. The drag listener adds finger deltas to it
     * and show() reopens the window at it, so a hidden toolbar comes back where it was left.
     */
    public static int lastX = 0, lastY = 0;

    /**
     * Only drops the static references; unlike dispose it neither dismisses the window nor
     * recycles the bitmap.
     */
    public static void init() {
        toolBar = null;
        backgroundBitmap = null;
    }

    /**
     * After this the next constructor call builds a fresh background bitmap, because
     * createBackgroundBitmap only builds when the field is null.
     */
    public static void dispose() {
        if (toolBar != null) {
            toolBar.dismiss();
            toolBar = null;
        }
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }
    // get the PopupWindow
    public static PopupWindow getWindow() {
        // Null whenever no toolbar is shown.
        return toolBar;
    }

    // get the PopupWindow's view
    public static View getView() {
        if (toolBar == null)
            return null;
        else
            return toolBar.getContentView();
    }

    // is this window visible on screen ?
    public static boolean isShown() {
        // True whenever an instance exists; the popup's own showing state is not checked.
        return toolBar != null;
    }

    /**
     * Static, so the chosen level survives hide/show: true shows level1View and false shows
     * level2View, through setLevel.
     */
    public static boolean firstLevel = true;
    /**
     * While true, the first level shows only the back button, and the design mode's
     * duplicatedWidget holds the widget being duplicated.
     */
    public static boolean isDuplicating = false;

    /**
     * Decides whether the arrow buttons move or resize, in design and boundary mode; per instance,
     * so each new toolbar starts in move state.
     */
    private boolean isMoving; //whether the move or resize button is displayed
    /**
     * savedFirstLevel and savedIsMoving form the snapshot taken by setBoundaryLayout and
     * setFindPoint, which rollbackFindPoint restores.
     */
    private boolean savedFirstLevel;
    private boolean savedIsMoving;
    private ImageView
            lvl1_but00, lvl1_but00_back, //megnyitja a szinten a 2. szinteu eszkoztart
            lvl1_but02, //dialogus a widget beallitasaival
            lvl1_but03; //csak Foldernek: dialogus a foldertartalommal
    private ImageButton
            lvl1_but01, //a selection (illetve szerkesztesi, area) feljebb move vagy resize (ha resizable)
            lvl1_but10, //left
            lvl1_but12, //right
            lvl1_but21; //down
    private ImageView
            lvl1_but11_move, lvl1_but11_resize, //move vagy resize, ciklikus gomblenyomasra valtogat
            lvl1_but20, //a szerkeszto kivalasztja a beleket (ha van)
            lvl1_but22; //torli a kivalasztott widgeteket


    private ImageView lvl1_but13; //duplikalja a selection elso widgetjet, avagy kikapcsolja a duplikalast

    private ImageView
            lvl2_but00, //megnyitja az elso szinteu eszkoztart
            lvl2_but01_enabled, lvl2_but01_disabled, //be-/kikapcsolja a multiselectet
            lvl2_but02, //multiedit (ha multiselect)
            lvl2_but03,
            lvl2_but10, //balraigazit az elso kijelolthoz
            lvl2_but11, //width
            lvl2_but12, //eltunteti kozottuk a rest ("distribute horizontally")
            lvl2_but13,
            lvl2_but20, //lvl: top
            lvl2_but21, //lvl: height
            lvl2_but22; //eltunteti kozottuk a rest ("distribute vertically")

    private ImageView help1, help2; //help buttons

    /**
     * Lets the anonymous touch listener reach this popup to call update.
     */
    private PopupWindow window;
    private TableLayout level1View;
    private TableLayout level2View;
    private TextView selectedInfo;

    /**
     * Called from show() with the inflated modetoolbar layout. It finds the tables and buttons,
     * attaches one listener to each, sets theme icons, installs dragging, then applies the mode
     * layout last, so every button already exists when visibility is set.
     */
    public ModeToolbar(Context context, View view) {
        super(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        level1View = (TableLayout) view.findViewById(R.id.mt_table_lvl1);
        level2View = (TableLayout) view.findViewById(R.id.mt_table_lvl2);
        selectedInfo = (TextView) view.findViewById(R.id.selectedInfo);
        // The status text line follows the cross setting; setSelectedInfo only fills it when that
        // setting is on.
        selectedInfo.setVisibility(CrossSettings.modeStatusBarVisible ? View.VISIBLE : View.GONE);

        window = this;
        isMoving = true;

        // One listener for all buttons, dispatched by view id; several ids mean different actions
        // depending on EmuManager.mode.
        final View.OnClickListener onClick = new View.OnClickListener() {
            public void onClick(View v) {
                DesignMode dm = ModeManager.getDesignMode();
                // With no design selection list, no button does anything, not even help or the
                // level switch.
                if (dm.getSelectedList() == null) {
                    return;
                }
                int vid = v.getId();

                // Both level buttons only flip the flag; for example, true becomes false, which
                // hides level1View and shows level2View.
                if (vid == R.id.mt_lvl1_button_00 || vid == R.id.mt_lvl2_button_00) {
                    firstLevel = !firstLevel;
                    setLevel();

                } else if (vid == R.id.mt_lvl1_button_00_back) {
                    if (EmuManager.mode == Mode.design) {
                        if (ModeToolbar.isDuplicating) {
                            dm.duplicatedWidget = null;
                            isDuplicating = false;
                        }
                    } else if (EmuManager.mode == Mode.findPixel) {
                        ModeManager.getFindPixelMode().close();
                    }
                    setLayoutByMode();

                } else if (vid == R.id.mt_lvl1_button_01) {
                    // The arrow buttons are cast to ZoomButton, so in the layout they must be of
                    // that type; its isDown value is passed on as the repeat flag used by widget
                    // resizing.
                    moveOrResize(Direction.up, ((ZoomButton) v).isDown);

                } else if (vid == R.id.mt_lvl1_button_10) {
                    moveOrResize(Direction.left, ((ZoomButton) v).isDown);

                } else if (vid == R.id.mt_lvl1_button_12) {
                    moveOrResize(Direction.right, ((ZoomButton) v).isDown);

                } else if (vid == R.id.mt_lvl1_button_21) {
                    moveOrResize(Direction.down, ((ZoomButton) v).isDown);

                } else if (vid == R.id.mt_lvl1_button_11_move || vid == R.id.mt_lvl1_button_11_resize) {
                    // Move and resize images share one cell; flipping isMoving swaps which of them
                    // is visible.
                    isMoving = !isMoving;
                    setResizeButton();

                } else if (vid == R.id.mt_lvl2_button_01_enabled || vid == R.id.mt_lvl2_button_01_disabled) {
                    dm.switchSelectionMode();
                    setMultiSelectButton();

                } else if (vid == R.id.mt_lvl1_button_20) {
                    selectInnerElements();

                } else if (vid == R.id.mt_lvl1_button_22) {
                    // In find pixel mode this button shows the settings icon set by setFindPixel,
                    // so it opens trigger settings instead of deleting.
                    if (EmuManager.mode == Mode.findPixel) {
                        ModeManager.getFindPixelMode().showTriggerSettings();
                    } else {
                        deleteWidgets();
                    }

                } else if (vid == R.id.mt_lvl1_button_13) {
                    // In find pixel mode this button shows the refresh icon, so it reloads the
                    // video buffer and skips the duplication logic.
                    if (EmuManager.mode == Mode.findPixel) {
                        ModeManager.getFindPixelMode().refreshVideoBuffer();
                        return;
                    }
                    // Duplication cannot start while multiselect is on, but an ongoing duplication
                    // may still be switched off.
                    if (!isDuplicating && dm.multiSelect) {
                        MessageInfo.info("msg_multiselect_duplication");
                        return;
                    }
                    // The target is the first editable selected widget or its selected child. No
                    // target, or a dpad, forces duplication off and shows a matching message.
                    Widget selected = getFirstSelectedWidget();
                    if (selected == null || selected.getType() == WidgetType.dpad) {
                        isDuplicating = false;
                        setDuplicationButton();
                        if (selected == null) {
                            MessageInfo.info("msg_no_widget_selected");
                        } else if (selected.getType() == WidgetType.dpad) {
                            MessageInfo.info("msg_dpad_duplicate");
                        }
                        return;
                    }
                    // Once this turns true, setDuplicationButton hides every first-level button
                    // except back. When it turns false, setDuplicationButton changes nothing;
                    // restoring the layout is done by the back branch through setLayoutByMode.
                    isDuplicating = !isDuplicating;
                    dm.duplicatedWidget = isDuplicating ? selected : null;
                    setDuplicationButton();

                } else if (vid == R.id.mt_lvl1_button_03) {
                    // Acts only when the selected widget is a folder. The state is read before
                    // open() is called, so the folder's dialog is selected only if the folder was
                    // already in the opened state when the button was pressed.
                    Widget selected = dm.getSelected();
                    if (selected.getType() == WidgetType.folder) {
                        Folder widget = (Folder) selected;
                        dm.unselectAll(true);
                        FolderState fs = widget.getState();
                        widget.open();
                        if (fs == FolderState.opened) {
                            dm.select(widget.getDialog());
                        }
                    }

                } else if (vid == R.id.mt_lvl1_button_02) {
                    dm.showWidgetOptions();


                } else if (vid == R.id.mt_lvl2_button_02) {
                    // Multi-edit builds its dialog around the first editable selected widget or
                    // child, and does nothing when there is none.
                    Widget selected = getFirstSelectedWidget();
                    if (selected == null) {
                        return;
                    }
                    EmuManager.getMultiWidgetConfigurationDialog(selected).show();

                } else if (vid == R.id.mt_lvl2_button_10) {
                    // The align flags are (left, top, width, height); each true flag copies that
                    // value from the first selected widget onto the others.
                    align(true, false, false, false);

                } else if (vid == R.id.mt_lvl2_button_20) {
                    align(false, true, false, false);

                } else if (vid == R.id.mt_lvl2_button_11) {
                    align(false, false, true, false);

                } else if (vid == R.id.mt_lvl2_button_21) {
                    align(false, false, false, true);

                } else if (vid == R.id.mt_lvl2_button_12) {
                    // The two distribute buttons space the selection evenly along one axis; see
                    // alignHorizontal and alignVertical.
                    alignHorizontal();

                } else if (vid == R.id.mt_lvl2_button_22) {
                    alignVertical();

                } else if (vid == R.id.mt_help || vid == R.id.mt_help2) {
                    new DesignModeHelp(Global.context).show();
                }
            }
        };

        // Must run before the drawable is made from the shared bitmap; later instances reuse the
        // existing one.
        createBackgroundBitmap();
        Global.setBackgroundDrawable(view, new BitmapDrawable(Global.context.getResources(), backgroundBitmap));

        lvl1_but00 = (ImageView) view.findViewById(R.id.mt_lvl1_button_00);
        lvl1_but00_back = (ImageView) view.findViewById(R.id.mt_lvl1_button_00_back);
        lvl1_but01 = (ImageButton) view.findViewById(R.id.mt_lvl1_button_01);
        lvl1_but02 = (ImageView) view.findViewById(R.id.mt_lvl1_button_02);
        lvl1_but03 = (ImageView) view.findViewById(R.id.mt_lvl1_button_03);
        lvl1_but10 = (ImageButton) view.findViewById(R.id.mt_lvl1_button_10);
        lvl1_but11_move = (ImageView) view.findViewById(R.id.mt_lvl1_button_11_move);
        lvl1_but11_resize = (ImageView) view.findViewById(R.id.mt_lvl1_button_11_resize);
        lvl1_but12 = (ImageButton) view.findViewById(R.id.mt_lvl1_button_12);
        lvl1_but13 = (ImageView) view.findViewById(R.id.mt_lvl1_button_13);
        lvl1_but20 = (ImageView) view.findViewById(R.id.mt_lvl1_button_20);
        lvl1_but21 = (ImageButton) view.findViewById(R.id.mt_lvl1_button_21);
        lvl1_but22 = (ImageView) view.findViewById(R.id.mt_lvl1_button_22);


        lvl2_but00 = (ImageView) view.findViewById(R.id.mt_lvl2_button_00);
        lvl2_but01_enabled = (ImageView) view.findViewById(R.id.mt_lvl2_button_01_enabled);
        lvl2_but01_disabled = (ImageView) view.findViewById(R.id.mt_lvl2_button_01_disabled);
        lvl2_but02 = (ImageView) view.findViewById(R.id.mt_lvl2_button_02);
        lvl2_but03 = (ImageView) view.findViewById(R.id.mt_lvl2_button_03);
        lvl2_but10 = (ImageView) view.findViewById(R.id.mt_lvl2_button_10);
        lvl2_but11 = (ImageView) view.findViewById(R.id.mt_lvl2_button_11);
        lvl2_but12 = (ImageView) view.findViewById(R.id.mt_lvl2_button_12);
        lvl2_but13 = (ImageView) view.findViewById(R.id.mt_lvl2_button_13);
        lvl2_but20 = (ImageView) view.findViewById(R.id.mt_lvl2_button_20);
        lvl2_but21 = (ImageView) view.findViewById(R.id.mt_lvl2_button_21);
        lvl2_but22 = (ImageView) view.findViewById(R.id.mt_lvl2_button_22);

        lvl1_but00.setOnClickListener(onClick);
        lvl1_but00_back.setOnClickListener(onClick);
        lvl1_but01.setOnClickListener(onClick);
        lvl1_but02.setOnClickListener(onClick);
        lvl1_but03.setOnClickListener(onClick);
        lvl1_but10.setOnClickListener(onClick);
        lvl1_but11_move.setOnClickListener(onClick);
        lvl1_but11_resize.setOnClickListener(onClick);
        lvl1_but12.setOnClickListener(onClick);
        lvl1_but13.setOnClickListener(onClick);
        lvl1_but20.setOnClickListener(onClick);
        lvl1_but21.setOnClickListener(onClick);
        lvl1_but22.setOnClickListener(onClick);
        lvl2_but00.setOnClickListener(onClick);
        lvl2_but01_enabled.setOnClickListener(onClick);
        lvl2_but01_disabled.setOnClickListener(onClick);
        lvl2_but02.setOnClickListener(onClick);
        lvl2_but03.setOnClickListener(onClick);
        lvl2_but10.setOnClickListener(onClick);
        lvl2_but11.setOnClickListener(onClick);
        lvl2_but12.setOnClickListener(onClick);
        lvl2_but13.setOnClickListener(onClick);
        lvl2_but20.setOnClickListener(onClick);
        lvl2_but21.setOnClickListener(onClick);
        lvl2_but22.setOnClickListener(onClick);

        // The help images are looked up inside their own level tables, one per level, and both
        // open the same help dialog.
        help1 = (ImageView) level1View.findViewById(R.id.mt_help);
        help2 = (ImageView) level2View.findViewById(R.id.mt_help2);
        help1.setOnClickListener(onClick);
        help2.setOnClickListener(onClick);

        // Icons are resolved from the theme by key. lvl2_but03 and lvl2_but13 get listeners but no
        // icon here, and no click branch handles them.
        help1.setImageResource(Theme.get("mt_help"));
        help2.setImageResource(Theme.get("mt_help"));

        lvl1_but00.setImageResource(Theme.get("mt_level1"));
        lvl1_but00_back.setImageResource(Theme.get("mt_back"));
        lvl1_but01.setImageResource(Theme.get("mt_arrow_up"));
        lvl1_but02.setImageResource(Theme.get("mt_edit"));
        lvl1_but03.setImageResource(Theme.get("widget_folder"));
        lvl1_but10.setImageResource(Theme.get("mt_arrow_left"));
        lvl1_but11_move.setImageResource(Theme.get("mt_widget_move"));
        lvl1_but11_resize.setImageResource(Theme.get("mt_widget_resize"));
        lvl1_but12.setImageResource(Theme.get("mt_arrow_right"));
        lvl1_but13.setImageResource(Theme.get("mt_widget_duplicate"));
        lvl1_but20.setImageResource(Theme.get("mt_inner_select"));
        lvl1_but21.setImageResource(Theme.get("mt_arrow_down"));
        lvl1_but22.setImageResource(Theme.get("mt_delete"));

        lvl2_but00.setImageResource(Theme.get("mt_level2"));
        lvl2_but01_enabled.setImageResource(Theme.get("mt_multiselect_enabled"));
        lvl2_but01_disabled.setImageResource(Theme.get("mt_multiselect_disabled"));
        lvl2_but02.setImageResource(Theme.get("mt_multi_edit"));
        lvl2_but10.setImageResource(Theme.get("mt_align_left"));
        lvl2_but11.setImageResource(Theme.get("mt_align_width"));
        lvl2_but12.setImageResource(Theme.get("mt_align_horizontal"));
        lvl2_but20.setImageResource(Theme.get("mt_align_top"));
        lvl2_but21.setImageResource(Theme.get("mt_align_height"));
        lvl2_but22.setImageResource(Theme.get("mt_align_vertical"));


        // Dragging the toolbar's own background moves the popup. Raw coordinates are screen based,
        // so the deltas stay correct while the window moves under the finger.
        view.setOnTouchListener(new View.OnTouchListener() {

            int prevX = 0;
            int prevY = 0;
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        prevX = (int) event.getRawX();
                        prevY = (int) event.getRawY();
                        break;

                    case MotionEvent.ACTION_UP:
                        break;

                    case    MotionEvent.ACTION_MOVE:
                        // Example: DOWN at raw (100,200) and MOVE to (105,195) give a delta of
                        // (5,-5). lastX/lastY shift by that amount and prev becomes (105,195) for
                        // the next MOVE.
                        int deltaX = (int) event.getRawX() - prevX;
                        int deltaY = (int) event.getRawY() - prevY;
                        prevX = (int) event.getRawX();
                        prevY = (int) event.getRawY();
                        if (deltaX != 0 || deltaY != 0) {
                            lastX += deltaX;
                            lastY += deltaY;
                            // Width and height of -1 keep the current size; the last argument
                            // forces the update.
                            window.update(lastX, lastY, -1, -1, true);
                        }
                        break;
                }

                // Returning true for DOWN is needed for the later MOVE events to arrive at this
                // listener.
                return true;
            }
        });

        // Only design mode changes buttons here; the other modes call their static set*Layout
        // methods afterwards to adjust this instance.
        setLayoutByMode();
    }

    /**
     * Tiles a 240x150 bitmap as a grid of 4 columns by 3 rows of 60x50 cells. Eleven cells use
     * mt_bgr and the bottom-right cell uses mt_drag.
     */
    private void createBackgroundBitmap() {
        if (backgroundBitmap != null) {
            return;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(false);

        Bitmap bg = BitmapFactory.decodeResource(Global.context.getResources(), Theme.get("mt_bgr"));

        // Takes the source image's config and density so the tiles draw at matching quality and
        // scale.
        backgroundBitmap = Bitmap.createBitmap(240,150, bg.getConfig());
        backgroundBitmap.setDensity(bg.getDensity());
        Bitmap scaledbg = Bitmap.createScaledBitmap(bg, 60, 50, false);
        // createScaledBitmap may return its input when the size already matches; recycling it then
        // would destroy the tile, hence the identity check.
        if (scaledbg != bg) {
            bg.recycle();
        }
        bg = scaledbg;

        Canvas c = new Canvas(backgroundBitmap);
        // i is the column (x = i*60) and j the row (y = j*50). Because j loops inside i, cell
        // (3,2) is drawn last, so swapping bg there affects only that cell.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                // the bottom right cell gets the drag handle
                if (i == 3 && j == 2) {
                    bg.recycle();
                    bg = BitmapFactory.decodeResource(Global.context.getResources(), Theme.get("mt_drag"));
                    scaledbg = Bitmap.createScaledBitmap(bg, 60, 50, false);
                    if (scaledbg != bg) {
                        bg.recycle();
                    }
                    bg = scaledbg;
                }
                c.drawBitmap(bg, i * 60, j * 50, paint);
            }
        }
        // Frees the last temporary tile; backgroundBitmap itself stays alive for reuse.
        bg.recycle();
    }

    /**
     * Order matters. setMultiSelectButton may hide lvl1_but13, setLayoutByWidget may hide
     * lvl1_but03, and setDuplicationButton runs last so that duplication overrides both.
     */
    private void setLayoutByMode() {
        setLevel();
        if (EmuManager.mode == Mode.design) {
            lvl1_but00.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the table cell's space, so the other buttons keep
            // their grid positions.
            lvl1_but00_back.setVisibility(View.INVISIBLE);
            lvl1_but01.setVisibility(View.VISIBLE);
            lvl1_but02.setVisibility(View.VISIBLE);
            lvl1_but03.setVisibility(View.VISIBLE);
            lvl1_but10.setVisibility(View.VISIBLE);
            setResizeButton();
            lvl1_but12.setVisibility(View.VISIBLE);
            lvl1_but13.setVisibility(View.VISIBLE);
            lvl1_but20.setVisibility(View.VISIBLE);
            lvl1_but21.setVisibility(View.VISIBLE);
            lvl1_but22.setVisibility(View.VISIBLE);
            setMultiSelectButton();
            setLayoutByWidget();
            setDuplicationButton();
        }
    }

    /**
     * Only hides; when isDuplicating is false it leaves visibility as the earlier calls set it.
     */
    private void setDuplicationButton() {
        if (isDuplicating) {
            lvl1_but00.setVisibility(View.INVISIBLE);
            lvl1_but01.setVisibility(View.INVISIBLE);
            lvl1_but02.setVisibility(View.INVISIBLE);
            lvl1_but03.setVisibility(View.INVISIBLE);
            lvl1_but10.setVisibility(View.INVISIBLE);
            lvl1_but11_move.setVisibility(View.INVISIBLE);
            lvl1_but11_resize.setVisibility(View.INVISIBLE);
            lvl1_but12.setVisibility(View.INVISIBLE);
            lvl1_but13.setVisibility(View.INVISIBLE);
            lvl1_but20.setVisibility(View.INVISIBLE);
            lvl1_but21.setVisibility(View.INVISIBLE);
            lvl1_but22.setVisibility(View.INVISIBLE);
            lvl1_but00_back.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The folder button is shown only for a selected folder; any other selection, or none, hides
     * it.
     */
    private void resetToDefault() {
        lvl1_but03.setVisibility(View.INVISIBLE);
    }

    /**
     * Exactly one of the two overlapping images is visible at a time.
     */
    private void setResizeButton() {
        if (isMoving) {
            lvl1_but11_move.setVisibility(View.VISIBLE);
            lvl1_but11_resize.setVisibility(View.INVISIBLE);
        } else {
            lvl1_but11_move.setVisibility(View.INVISIBLE);
            lvl1_but11_resize.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Multiselect on: hides duplication and shows the multi-edit and alignment buttons on level 2.
     * Off: the reverse. lvl2_but03 and lvl2_but13 are untouched in both cases.
     */
    private void setMultiSelectButton()
    {
        if (ModeManager.getDesignMode().multiSelect) {

            lvl1_but13.setVisibility(View.INVISIBLE);

            lvl2_but01_enabled.setVisibility(View.VISIBLE);
            lvl2_but01_disabled.setVisibility(View.INVISIBLE);
            lvl2_but02.setVisibility(View.VISIBLE);
            lvl2_but10.setVisibility(View.VISIBLE);
            lvl2_but11.setVisibility(View.VISIBLE);
            lvl2_but12.setVisibility(View.VISIBLE);
            lvl2_but20.setVisibility(View.VISIBLE);
            lvl2_but21.setVisibility(View.VISIBLE);
            lvl2_but22.setVisibility(View.VISIBLE);

        } else {

            lvl1_but13.setVisibility(View.VISIBLE);

            lvl2_but01_enabled.setVisibility(View.INVISIBLE);
            lvl2_but01_disabled.setVisibility(View.VISIBLE);
            lvl2_but02.setVisibility(View.INVISIBLE);
            lvl2_but10.setVisibility(View.INVISIBLE);
            lvl2_but11.setVisibility(View.INVISIBLE);
            lvl2_but12.setVisibility(View.INVISIBLE);
            lvl2_but20.setVisibility(View.INVISIBLE);
            lvl2_but21.setVisibility(View.INVISIBLE);
            lvl2_but22.setVisibility(View.INVISIBLE);
        }
    }

    public void setLayoutByWidget() {
        // Returns early during duplication so the back-only layout is not disturbed.
        if (isDuplicating)
            return;
        Widget selected = ModeManager.getDesignMode().getSelected();
        if (selected == null) {
            resetToDefault();
        } else {
            switch (selected.getType()) {
                case folder:
                    lvl1_but03.setVisibility(View.VISIBLE);
                    break;
                default:
                    resetToDefault();
                    break;
            }
        }
    }

    /**
     * Dereferences toolBar, so the toolbar must be shown before this is called.
     */
    public static void setBoundaryModeLayout() {
        toolBar.selectedInfo.setVisibility(View.GONE);
        toolBar.setBoundaryLayout();
    }

    /**
     * Saves the level and move state, forces level 1 and move mode, and hides the design-only
     * buttons. The arrows and the move/resize toggle stay, so the boundary can be moved or
     * resized.
     */
    private void setBoundaryLayout() {
        savedFirstLevel = firstLevel;
        savedIsMoving = isMoving;
        firstLevel = true;
        isMoving = true;
        // setLevel is needed only when the level actually switches from 2 to 1.
        if (!savedFirstLevel) {
            setLevel();
        }
        lvl1_but00.setVisibility(View.INVISIBLE);
        lvl1_but02.setVisibility(View.INVISIBLE);
        lvl1_but03.setVisibility(View.INVISIBLE);
        lvl1_but13.setVisibility(View.INVISIBLE);
        lvl1_but20.setVisibility(View.INVISIBLE);
        lvl1_but22.setVisibility(View.INVISIBLE);
        setResizeButton();
    }

    /**
     * Boundary layout is undone by the same routine as find point, since both filled the same
     * saved fields.
     */
    public static void rollbackBoundaryModeLayout() {
        toolBar.rollbackFindPoint();
    }

    public static void rollbackFindPointLayout() {
        toolBar.rollbackFindPoint();
    }

    public static void setFindPointLayout() {
        toolBar.setFindPoint();
    }

    public static void setFindPixelLayout() {
        toolBar.setFindPixel();
    }

    /**
     * Forces level 1 and move mode without saving the earlier state. It turns lvl1_but13 into
     * refresh and lvl1_but22 into settings, matching their find pixel click branches, and hides
     * help.
     */
    private void setFindPixel() {
        toolBar.selectedInfo.setVisibility(View.GONE);
        firstLevel = true;
        setLevel();
        isMoving = true;
        lvl1_but00.setVisibility(View.INVISIBLE);
        lvl1_but02.setVisibility(View.INVISIBLE);
        lvl1_but03.setVisibility(View.INVISIBLE);
        lvl1_but11_move.setVisibility(View.INVISIBLE);
        lvl1_but11_resize.setVisibility(View.INVISIBLE);
        lvl1_but13.setVisibility(View.INVISIBLE);
        lvl1_but13.setVisibility(View.VISIBLE);
        lvl1_but13.setImageResource(Theme.get("mt_refresh"));
        lvl1_but22.setVisibility(View.VISIBLE);
        lvl1_but22.setImageResource(Theme.get("mt_settings"));
        lvl1_but20.setVisibility(View.INVISIBLE);
        help1.setVisibility(View.INVISIBLE);
        help2.setVisibility(View.INVISIBLE);
    }

    /**
     * Like setBoundaryLayout, but it also hides the move/resize toggle and lvl1_but22, so the
     * arrows only move the point.
     */
    private void setFindPoint() {
        toolBar.selectedInfo.setVisibility(View.GONE);
        savedFirstLevel = firstLevel;
        savedIsMoving = isMoving;
        firstLevel = true;
        isMoving = true;
        if (!savedFirstLevel) {
            setLevel();
        }
        lvl1_but00.setVisibility(View.INVISIBLE);
        lvl1_but02.setVisibility(View.INVISIBLE);
        lvl1_but03.setVisibility(View.INVISIBLE);
        lvl1_but11_move.setVisibility(View.INVISIBLE);
        lvl1_but11_resize.setVisibility(View.INVISIBLE);
        lvl1_but13.setVisibility(View.INVISIBLE);
        lvl1_but22.setVisibility(View.INVISIBLE);
        lvl1_but20.setVisibility(View.INVISIBLE);
    }

    /**
     * Restores the status text, returns to level 2 if it was active at save time, and restores the
     * move state. It then reshows buttons hidden by the set routines; setMultiSelectButton decides
     * lvl1_but13 again. lvl1_but03 is not reshown here.
     */
    private void rollbackFindPoint() {
        toolBar.selectedInfo.setVisibility(CrossSettings.modeStatusBarVisible ? View.VISIBLE : View.GONE);
        if (!savedFirstLevel) {
            firstLevel = false;
            setLevel();
        }
        lvl1_but00.setVisibility(View.VISIBLE);
        isMoving = savedIsMoving;
        setResizeButton();
        setMultiSelectButton();
        lvl1_but02.setVisibility(View.VISIBLE);
        lvl1_but20.setVisibility(View.VISIBLE);
        lvl1_but22.setVisibility(View.VISIBLE);
    }

    /**
     * The hidden table is GONE, so it takes no space and the wrap-content popup fits the visible
     * level.
     */
    private void setLevel() {
        if (firstLevel) {
            level1View.setVisibility(View.VISIBLE);
            level2View.setVisibility(View.GONE);
        } else {
            level1View.setVisibility(View.GONE);
            level2View.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The mode picks the target: find point and find pixel move their point, boundary moves or
     * resizes by isMoving, and design applies the step to each selected widget and then refreshes
     * the status text.
     */
    private void moveOrResize(Direction dir, boolean repeat) {
        if (EmuManager.mode == Mode.findPoint) {
            ModeManager.getFindPointMode().movePoint(dir);
            return;
        }
        if (EmuManager.mode == Mode.findPixel) {
            ModeManager.getFindPixelMode().movePoint(dir);
            return;
        }
        if (EmuManager.mode == Mode.boundary) {
            BoundaryMode bm = ModeManager.getBoundaryMode();
            if (isMoving) {
                bm.move(dir);
            } else {
                bm.resize(dir);
            }
            return;
        }

        DesignMode gui = ModeManager.getDesignMode();
        List<Widget> list = gui.getSelectedList();
        // An empty selection returns before the status text is refreshed.
        if (list.size() == 0) {
            return;
        }
        for (Widget w : list) {
            if (isMoving) {
                w.moveToDirection(dir);
            } else {
                // Maps the direction to resize flags: the first is true for up/down and the second
                // true for right/down. The third is always true, the step is always 1, and repeat
                // is passed through.
                switch (dir) {
                    case left:
                        w.resize(false, false, true, repeat, 1);
                        break;
                    case right:
                        w.resize(false, true, true, repeat, 1);
                        break;
                    case up:
                        w.resize(true, false, true, repeat, 1);
                        break;
                    case down:
                        w.resize(true, true, true, repeat, 1);
                        break;
                }
            }
        }
        setSelectedInfo();
    }

    /**
     * Copies the chosen fields from the first selected widget onto each of the others; fewer than
     * two widgets, or no size on the first, does nothing. Example: align(true,false,false,false),
     * first left 10, second left 40 top 5, gives second left 10 top 5.
     */
    private void align(boolean left, boolean top, boolean width, boolean height) {
        List<Widget> list = ModeManager.getDesignMode().getSelectedList();
        int cnt = list.size();
        if (cnt < 2) {
            return;
        }
        RectangleF firstsize = list.get(0).getElementSize();
        if (firstsize == null) {
            return;
        }
        Widget w;
        RectangleF size;
        float aleft, atop, awidth, aheight;
        for (int i = 1; i < cnt; i++) {
            w = list.get(i);
            size = w.getElementSize();
            aleft = left ? firstsize.left : size.left;
            atop = top ? firstsize.top : size.top;
            awidth = width ? firstsize.width : size.width;
            aheight = height ? firstsize.height : size.height;
            w.setElementSize(aleft, atop, awidth, aheight);
            w.update();
        }
        setSelectedInfo();
    }

    /**
     * Direction comes from the first two widgets. With three or more, their current gap is reused;
     * with exactly two the gap stays 1; an overlap (gap of 0 or less) also becomes 1. Each later
     * widget is placed after the previous one and keeps its top and size.
     */
    private void alignHorizontal() {
        List<Widget> list = ModeManager.getDesignMode().getSelectedList();
        Widget w;
        Widget last;
        float awidth = 0, aspace = 1;
        int cnt = list.size();
        if (list.size() < 2) {
            return;
        }
        last = list.get(0);
        boolean fillLeft = false; //true, if filling from right to left
        w = list.get(1);
        if (w.getLeft() < last.getLeft()) {
            fillLeft = true;
        }
        if (cnt != 2) {
            if (fillLeft) {
                // Example (left to right): first right edge 50, second left 70, so the gap is 20.
                // The second goes to 70; if its width is 30 it ends at 100, and the third then
                // goes to 120.
                aspace = last.getLeft() - w.getRight();
            } else {
                aspace = w.getLeft() - last.getRight();
            }
            if (aspace <= 0) {
                aspace = 1;
            }
        }
        for (int i = 1; i < cnt; i++) {
            w = list.get(i);
            if (fillLeft) {
                awidth = last.getLeft() - aspace - w.getWidth();
                // Right-to-left fill stops at the first widget whose left edge would fall below 0.
                if (awidth < 0) {
                    break;
                }
            } else {
                // awidth holds the new left edge, not a width. Placement stops at the first widget
                // that would pass Screen.emuWidth, and the later ones stay where they are.
                awidth = last.getRight() + aspace;
                if (awidth + w.getWidth() > Screen.emuWidth) {
                    break;
                }
            }
            w.setPosition(awidth, w.getTop(), w.getWidth(), w.getHeight());
            w.flushPercentage();
            w.update();
            last = w;
        }
        setSelectedInfo();
    }

    /**
     * Vertical mirror of alignHorizontal: the same gap rules, with aheight as the new top edge,
     * bounded by 0 and Screen.emuHeight, and left and size kept.
     */
    private void alignVertical() {
        List<Widget> list = ModeManager.getDesignMode().getSelectedList();
        Widget w;
        Widget last;
        float aheight = 0, aspace = 1;
        int cnt = list.size();
        if (list.size() < 2) {
            return;
        }
        last = list.get(0);
        boolean fillTop = false; //true, if filling from bottom to top
        w = list.get(1);
        if (w.getTop() < last.getTop()) {
            fillTop = true;
        }
        if (cnt != 2) {
            if (fillTop) {
                aspace = last.getTop() - w.getBottom();
            } else {
                // Example (top to bottom): first bottom 40, second top 55, so the gap is 15. A
                // second widget 20 high lands at 55 to 75, and the third lands at 90.
                aspace = w.getTop() - last.getBottom();
            }
            if (aspace <= 0) {
                aspace = 1;
            }
        }
        for (int i = 1; i < cnt; i++) {
            w = list.get(i);
            if (fillTop) {
                aheight = last.getTop() - aspace - w.getHeight();
                if (aheight < 0) {
                    break;
                }
            } else {
                aheight = last.getBottom() + aspace;
                if (aheight + w.getHeight() > Screen.emuHeight) {
                    break;
                }
            }
            w.setPosition(w.getLeft(), aheight, w.getWidth(), w.getHeight());
            w.flushPercentage();
            w.update();
            last = w;
        }

        setSelectedInfo();
    }

    /**
     * Asks for confirmation first; an empty selection opens no dialog.
     */
    private void deleteWidgets() {
        if (ModeManager.getDesignMode().getSelectedList().size() == 0) {
            return;
        }

        final Dialog dialog = new Dialog(Global.context);
        dialog.setContentView(R.layout.collection_item_delete);
        dialog.setCaption("common_delete");
        dialog.setSize(260, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) dialog.getView().findViewById(R.id.message)).setText(Localization.getString("msg_delete_widget_confirm"));
        // Confirm and close share this listener. Only confirm deletes the selection and removes
        // the toolbar, and both dismiss the dialog.
        View.OnClickListener onClick = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.confirm) {
                    ModeManager.getDesignMode().deleteSelected();
                    // Static hide drops the instance, so the next show() builds a fresh toolbar at
                    // lastX/lastY.
                    hide();
                }
                dialog.dismiss();
            }
        };
        dialog.getView().findViewById(R.id.confirm).setOnClickListener(onClick);
        dialog.getView().findViewById(R.id.close).setOnClickListener(onClick);

        dialog.show();
    }

    /**
     * Each selected widget moves its own inner-element selection; the status text then shows the
     * current inner element.
     */
    private void selectInnerElements() {
        List<Widget> list = ModeManager.getDesignMode().getSelectedList();
        if (list.size() == 0) {
            return;
        }
        for (Widget w : list) {
            w.selectInnerElement();
        }
        setSelectedInfo();
    }

    /**
     * Walks the selection in order. A widget with selected children returns its selected child
     * even when the widget itself is not editable; otherwise the first editable widget is
     * returned, or null if there is none.
     */
    private Widget getFirstSelectedWidget() {
        List<Widget> selectedList = ModeManager.getDesignMode().getSelectedList();
        for (int i = 0; i < selectedList.size(); i++) {
            Widget widget = selectedList.get(i);
            if (widget.hasSelectedChildren()) {
                return widget.getSelectedChild();
            } else if (widget.isEditable()) {
                return widget;
            }
        }
        return null;
    }

    /**
     * Does nothing when a toolbar already exists; otherwise it inflates, builds and shows the
     * toolbar at lastX/lastY from the top-left of the video surface.
     */
    public static void show() {
        if (toolBar != null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.modetoolbar, null);
        toolBar = new ModeToolbar(Global.context, view);
        toolBar.showAtLocation(EmuVideo.surface, Gravity.TOP | Gravity.LEFT, lastX, lastY);
    }

    /**
     * lastX/lastY and firstLevel are static and survive, so the next show restores the position
     * and level.
     */
    public static void hide()
    {
        if (toolBar != null) {
            toolBar.dismiss();
            toolBar = null;
        }
    }

    /**
     * Creates the toolbar first if needed, so the folder-button update always has an instance.
     */
    public static void resetByWidget() {
        show();
        toolBar.setLayoutByWidget();
    }

    /**
     * Reapplies the status-bar setting to an existing toolbar and fills the text when the setting
     * is on.
     */
    public static void setSelectedInfoVisibility() {
        if (toolBar == null) {
            return;
        }
        toolBar.selectedInfo.setVisibility(CrossSettings.modeStatusBarVisible ? View.VISIBLE : View.GONE);
        setSelectedInfo();
    }

    /**
     * Reports the selected widget's current inner element, or the widget itself when it has none,
     * with float values truncated to int (12.9 becomes 12); with no selection all four numbers are
     * 0. It reads ModeManager.mode as a DesignMode, so that must be the current mode object.
     */
    public static void setSelectedInfo() {
        if (!CrossSettings.modeStatusBarVisible || toolBar == null) {
            return;
        }

        int x, y, w, h;
        Widget selected = ((DesignMode) ModeManager.mode).selected;
        BasicElement actual;
        if (selected == null) {
            x = y = w = h = 0;
        } else {
            actual = selected.getCurrentInnerElement();
            if (actual == null) {
                actual = selected;
            }
            x = (int) actual.getLeft();
            y = (int) actual.getTop();
            w = (int) actual.getWidth();
            h = (int) actual.getHeight();
        }

        // Example output: "X: 12px Y: 34px    size: 100 x 40".
        String s = String.format("X: %dpx Y: %dpx    size: %d x %d", x, y, w, h);

        toolBar.selectedInfo.setText(s);
    }
}
