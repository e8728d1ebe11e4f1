/*
 * Draws an on-screen keyboard along the bottom of the emulator screen and turns touches on its
 * keys into key-down and key-up calls that subclasses implement. Subclasses fill rows during
 * onRowsLoad. When the widget is invalidated, draw runs parse to give each key a bitmap size and a
 * screen rectangle. It then renders backgrounds, symbols, images and fixed labels into one bitmap
 * that is uploaded as a GL texture, and builds GL text for labels that modifiers change. Touches
 * are matched to keys by the same screen rectangles. Modifier keys cycle through released,
 * held-once and locked states, which overlays and label text show each frame.
 */
package fentenix.keyboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import fentenix.CrossSettings;
import fentenix.Global;
import fentenix.core.EmuManager;
import fentenix.core.PushState;
import fentenix.core.Screen;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.opengl.GLColorMaskTexture;
import fentenix.graphics.opengl.GLText;
import fentenix.graphics.opengl.GLTextLetter;
import fentenix.graphics.opengl.GLTexture;
import fentenix.graphics.opengl.ShaderPrograms;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetType;

public abstract class VirtualKeyboard extends Widget
{
    /**
     * Orientation at the last rebuild; show compares it with the current orientation to decide
     * whether the layout must be rebuilt.
     */
    private boolean buildIsLandscape;
    /**
     * Height of one row in the bitmap; because parse uses a texture ratio of 1 it equals the
     * on-screen key height.
     */
    private float textureRowHeight;
    private TextPaint textPaint;
    private TextPaint symbolPaint;
    private GLTexture keyboardTexture;
    private float textureScale;
    private float textureWidth;
    private float textureHeight;
    /**
     * drawWidth, drawHeight, drawX and drawY form the keyboard's screen rectangle, which parse
     * sets to the full emulator width along the bottom edge.
     */
    private float drawWidth;
    private float drawHeight;
    private float drawX;
    private float drawY;

    private float[] glTextColor;
    /**
     * The key under the pointer that started the current press; only a touch-up from that same
     * pointer (pressedPointerID) releases it.
     */
    private VirtualKeyboardKey pressedKey;
    private int pressedPointerID;
    /**
     * Only the first rowsCount entries are read by layout, drawing and hit testing.
     */
    protected VirtualKeyboardRow[] rows;
    protected BackgroundType backgroundType;
    protected int backgroundColor;
    protected int textColor;
    protected int rowsCount;
    /**
     * Indexed by VirtualKeyboardKey.modifier: onTouchUp uses a key's modifier value directly as
     * the list index.
     */
    public LinkedList<VirtualKeyboardModifier> modifiers;

    /**
     * Modifiers shared by all keyboards, so one keyboard can release the modifiers held on another.
     */
    protected static LinkedList<VirtualKeyboardModifier> globalModifiers = new LinkedList<>();

    /**
     * Called at the start of every parse. Subclasses call it first and then fill rows and rowsCount
     * before the layout is computed. It applies the look chosen in the keyboard options.
     */
    protected void onRowsLoad()
    {
        // Keeps the configured colour's RGB channels but replaces its alpha with the configured
        // opacity.
        int color = CrossSettings.dbxKeyboardBackgroundColor;
        backgroundType = CrossSettings.dbxKeyboardBackgroundStyle;
        backgroundColor = Color.argb(CrossSettings.dbxKeyboardOpacity, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Gives the first keysCount slots of the row fresh keys with default values, since the row
     * arrays are reused on every rebuild.
     */
    protected void initRow(VirtualKeyboardRow row)
    {
        for (int i = 0; i < row.keysCount; ++i)
        {
            row.keys[i] = new VirtualKeyboardKey();
        }
    }

    /**
     * These overloads fill a key already placed by initRow. The width variants set
     * percentageWidth, which only rows that are not proportional use, and the modifier variants
     * link the key to an index in modifiers.
     */
    protected void setRowKey(VirtualKeyboardKey key, int keyCode, String text)
    {
        key.keyCode = keyCode;
        key.text = text;
    }

    protected void setRowKey(VirtualKeyboardKey key, int keyCode, int imageResource)
    {
        key.keyCode = keyCode;
        key.imageResource = imageResource;
    }

    protected void setRowKey(VirtualKeyboardKey key, int keyCode, String text, float width)
    {
        setRowKey(key, keyCode, text);
        key.percentageWidth = width;
    }

    protected void setRowKey(VirtualKeyboardKey key, int keyCode, int imageResource, float width)
    {
        setRowKey(key, keyCode, imageResource);
        key.percentageWidth = width;
    }

    protected void setRowKey(VirtualKeyboardKey key, int keyCode, String text, float width, int modifier)
    {
        setRowKey(key, keyCode, text, width);
        key.modifier = modifier;
    }

    protected void setRowKey(VirtualKeyboardKey key, int keyCode, int imageResource, float width, int modifier)
    {
        setRowKey(key, keyCode, imageResource, width);
        key.modifier = modifier;
    }

    /**
     * Called by parse once for each modifier key, in ascending modifier index, after every key has
     * its screen rectangle.
     */
    protected abstract void onModifierLoad(VirtualKeyboardKey key);

    /**
     * Receives the key code when an ordinary key is pressed; for modifier keys it is called when
     * the state enters 1.
     */
    protected abstract void onKeyDown(int keyCode);

    protected abstract void onKeyUp(int keyCode);

    /**
     * Scale applied to modifier GL text positions and size; nothing in this class changes it from
     * 1.0.
     */
    private float textScale;

    // the keyboard texture always spans the emulator width
    private float getTextureWidth(int width)
    {
        return Screen.emuWidth;
    }

    /**
     * One rounded-rectangle alpha mask built once, then repositioned and recoloured before each
     * draw to highlight a pressed key or an active modifier.
     */
    private GLColorMaskTexture keyOverlay;

    public VirtualKeyboard()
    {
        backgroundType = BackgroundType.fill;
        // Only a default: onRowsLoad replaces the background type and colour from the settings on
        // every parse.
        backgroundColor = Color.argb(100, 255, 255, 0);
        textColor = Color.argb(255, 255, 255, 255);
        rowsCount = 0;
        modifiers = new LinkedList<>();
        pressedPointerID = -1;
        textScale = 1.0f;
        // The flag value 1 is Paint.ANTI_ALIAS_FLAG.
        textPaint = new TextPaint(1);

        // The keyboard starts hidden (nonLayout), is excluded from XML and is attached to the
        // emulator's reserved layer. show adds it to that layer.
        parentLayer = EmuManager.getReservedLayer();
        setType(WidgetType.none);
        serializeToXml = false;
        setNonLayout(true);
        setOnlyTappable(true);
        init();
    }

    @Override
    public void init(boolean forceReset)
    {
        // forceReset is ignored; every call runs the full initialize.
        initialize();
        initialized = true;
    }

    @Override
    public boolean containsPoint(float x, float y)
    {
        // A point inside the widget bounds counts only when it falls on a visible key, so the
        // keyboard does not claim touches over gaps or hidden keys.
        if (!super.containsPoint(x, y))
        {
            return false;
        }
        else
        {
            VirtualKeyboardKey key = findKeyByPosition(x - getRawLeft(), y - getRawTop());
            return key != null && key.visible;
        }
    }

    @Override
    public boolean onTouchDown(int pointerID, int pointerIndex, MotionEvent event)
    {
        // When a pointer touches down while the widget is already pressed, the touch is accepted
        // but changes nothing, so the first pointer keeps its key.
        boolean wasDown = pushState == PushState.down;
        super.onTouchDown(pointerID, pointerIndex, event);
        if (wasDown)
        {
            return true;
        } else
        {
            pressedPointerID = pointerID;
            // Pointer coordinates are made relative to the keyboard's top-left corner, which is
            // the frame findKeyByPosition expects.
            pressedKey = findKeyByPosition(event.getX(pointerIndex) - getRawLeft(), event.getY(pointerIndex) - getRawTop());
            if (pressedKey == null)
            {
                return true;
            }
            else if (pressedKey.visible)
            {
                EmuVideo.redraw();
                // Modifier keys send nothing on press; their state changes only on release in
                // onTouchUp.
                if (pressedKey.modifier > -1)
                {
                    return true;
                }
                else
                {
                    onKeyDown(pressedKey.keyCode);
                    return true;
                }
            }
            else
            {
                // Pressing a hidden key clears the press and reports the touch as not handled.
                pressedKey = null;
                return false;
            }
        }
    }

    @Override
    public void onTouchUp(int pointerID, int pointerIndex, MotionEvent event)
    {
        super.onTouchUp(pointerID, pointerIndex, event);
        // A release counts only from the pointer that pressed the key and only if that press found
        // a key.
        if (pressedPointerID == pointerID && pressedKey != null)
        {
            if (pressedKey.modifier > -1)
            {
                // modifier state cycles: 0 = released, 1 = held until next key, 2 = locked
                VirtualKeyboardModifier m = modifiers.get(pressedKey.modifier);
                int x = m.state;
                // For example, state 2 goes to 0, and state 1 goes to 2.
                m.state = (x == 2 ? 0 : x + 1);
                // Key-down is sent when the state enters 1 and key-up when it returns to 0. Going
                // from 1 to 2 sends nothing, because the key is already down.
                if (m.state == 1)
                {
                    onKeyDown(pressedKey.keyCode);
                }
                else if (m.state == 0)
                {
                    onKeyUp(pressedKey.keyCode);
                }
                EmuVideo.redraw();
                pressedKey = null;
            }
            else
            {
                onKeyUp(pressedKey.keyCode);
                // After an ordinary key, modifiers held for one key are released unless this key
                // opts out; locked modifiers stay down.
                if (pressedKey.releaseTempModifier)
                {
                    releaseTemporaryModifiers();
                }
                pressedKey = null;
                EmuVideo.redraw();
            }
        }
    }


    protected void releaseTemporaryModifiers()
    {
        releaseTemporaryModifiers(null);
    }

    /**
     * Sends key-up for each modifier in state 1 and resets it to 0, leaving state-2 modifiers
     * down. A null list means this keyboard's own modifiers, and a redraw happens only if
     * something changed.
     */
    protected void releaseTemporaryModifiers(List<VirtualKeyboardModifier> list)
    {
        if (list == null)
        {
            list = modifiers;
        }
        if (list.size() == 0)
        {
            return;
        }
        boolean needsRedraw = false;
        for (VirtualKeyboardModifier vkm : list)
        {
            if (vkm.state == 1)
            {
                onKeyUp(vkm.key.keyCode);
                vkm.state = 0;
                needsRedraw = true;
            }
        }
        if (needsRedraw)
        {
            EmuVideo.redraw();
        }
    }

    private VirtualKeyboardKey findKeyByPosition(float x, float y)
    {
        // The row comes from the fraction of the height. For example, drawHeight 400 with 4 rows
        // and y 250 gives 0.625 × 4 = 2.5, which is row 2.
        float rowPosition = y / drawHeight;
        int currentRow = (int) (rowPosition * rowsCount);

        if (currentRow >= 0 && currentRow < rowsCount)
        {
            VirtualKeyboardRow row = rows[currentRow];
            // Keys are scanned left to right and the first span containing x wins, so on a shared
            // edge the left key is chosen.
            for (int n = 0; n < row.keysCount; ++n)
            {
                VirtualKeyboardKey key = row.keys[n];
                if ((x >= key.drawX) && (x <= key.drawX + key.drawWidth))
                {

                    // Hidden keys are returned as well; callers check visible themselves.
                    return key;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isVisible()
    {
        return !nonLayout;
    }

    @Override
    public void onOrientationChange(int orientation)
    {
        // Only marks the layout stale; the rebuild happens on the next draw.
        invalidated = true;
    }

    public boolean hide()
    {
        // Pairs with the increment in show, so a keyboard already hidden is not counted again.
        if (isVisible())
            EmuManager.systemWidgetDialogsCount--;
        // Always returns true; the widget is removed from the emulator even if it was already
        // hidden.
        setNonLayout(true);
        EmuManager.removeWidget(this);
        EmuVideo.redraw();
        return true;
    }

    public void show()
    {
        if (isVisible())
        {
            return;
        }
        // The early return above means the shared count rises only when a hidden keyboard becomes
        // visible, which matches the single decrement in hide.
        EmuManager.systemWidgetDialogsCount++;
        setNonLayout(false);
        // Using the current time as the z-index gives the most recently shown keyboard the highest
        // value.
        setZIndex(System.currentTimeMillis());

        // rebuild when the orientation changed since the last build
        if (!invalidated)
        {
            invalidated = buildIsLandscape != Screen.isEmuLandscape();
        }
        EmuManager.addWidget(parentLayer, this);
        EmuVideo.redraw();
    }


    @Override
    public boolean draw()
    {
        // A hidden keyboard draws nothing and returns false.
        if (nonLayout)
        {
            return false;
        }

        // The rebuild order matters. parse must run before createKeyboardBitmap because it sets
        // the bitmap size and key widths. The bitmap is recycled only after loadGLTexture has
        // uploaded it.
        if (invalidated)
        {
            if (keyboardTexture == null)
            {
                keyboardTexture = new GLTexture(true, "VirtualKeyboard");
                keyboardTexture.program = ShaderPrograms.sp[1];
            }
            textPaint.setTextSize(Global.DensityToPixels(18));
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            textPaint.setColor(textColor);

            Paint paint = new Paint();
            createModifierOverlays(paint);
            parse();
            Bitmap bitmap = createKeyboardBitmap(paint);
            keyboardTexture.loadGLTexture(bitmap);
            // The texture and the widget bounds take the same rectangle from parse, so touch hit
            // testing matches what is drawn.
            keyboardTexture.set(drawX, drawY, drawWidth, drawHeight);
            setPosition(drawX, drawY, drawWidth, drawHeight);
            bitmap.recycle();
            invalidated = false;
            buildIsLandscape = Screen.isEmuLandscape();
        }

        keyboardTexture.draw();

        // Modifier labels and state overlays are drawn each frame on top of the static keyboard
        // texture.
        if (modifiers.size() > 0)
        {
            for (VirtualKeyboardModifier m : modifiers)
            {
                drawModifier(m);
            }
        }

        if (pressedKey != null)
        {
            // Pressed modifier keys get no press highlight here, since drawModifier already shows
            // their state.
            if (pressedKey.modifier == -1)
            {
                keyOverlay.set(pressedKey.drawX, pressedKey.drawY, pressedKey.drawWidth, pressedKey.drawHeight);
                keyOverlay.red = 1.0f;
                keyOverlay.green = 1.0f;
                keyOverlay.blue = 1.0f;
                keyOverlay.draw();
            }
        }
        return true;
    }

    /**
     * Unlike releaseTemporaryModifiers, this releases locked modifiers as well and does not
     * request a redraw.
     */
    public void finishModifiers()
    {
        if (modifiers.size() == 0)
        {
            return;
        }
        for (VirtualKeyboardModifier vkm : modifiers)
        {
            if (vkm.state > 0)
            {
                onKeyUp(vkm.key.keyCode);
                vkm.state = 0;
            }
        }
    }

    private void createModifierOverlays(Paint paint)
    {
        if (keyOverlay != null)
        {
            return;
        }
        // A 128×128 alpha-only mask with 6-pixel rounded corners; it is stretched to each key's
        // rectangle when drawn, and its colour comes from the red, green and blue values set
        // before each draw.
        int w = 128;
        int h = 128;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        bitmap.eraseColor(0);
        canvas.setBitmap(bitmap);
        paint.setColor(Color.argb(255, 255, 255, 255));
        paint.setStyle(Paint.Style.FILL);
        RectF rectF = new RectF(0, 0, w, h);
        canvas.drawRoundRect(rectF, 6, 6, paint);
        keyOverlay = new GLColorMaskTexture(true, "VirtualKeyboardOverlay");
        keyOverlay.program = ShaderPrograms.sp[15];
        keyOverlay.setOpacity(0.5f);
        keyOverlay.loadGLTexture(bitmap);
        bitmap.recycle();
    }

    private void drawModifier(VirtualKeyboardModifier m)
    {
        if (m.itemsCount > 0)
        {
            for (int i = 0; i < m.itemsCount; ++i)
            {
                // Released modifiers show the normal labels; held or locked modifiers show the
                // modified labels.
                if (m.state == 0)
                {
                    m.normalText.draw();
                }
                else
                {
                    m.modifiedText.draw();
                }
            }
        }

        if (m.state == 0)
        {
            return;
        }
        keyOverlay.set(m.key.drawX, m.key.drawY, m.key.drawWidth, m.key.drawHeight);

        // Held-for-one-key shows a white overlay and locked shows magenta, both at the 0.5 opacity
        // set when the overlay was built.
        if (m.state == 1)
        {
            keyOverlay.red = 1.0f;
            keyOverlay.green = 1.0f;
            keyOverlay.blue = 1.0f;
        }
        else if (m.state == 2)
        {
            keyOverlay.red = 1.0f;
            keyOverlay.green = 0.0f;
            keyOverlay.blue = 1.0f;
        }
        keyOverlay.draw();
    }

    /**
     * Returns true when any modifier has a replacement label for this key. drawKeyText then leaves
     * the key's label out of the bitmap, because GL text draws it every frame instead.
     */
    private boolean willBeModified(VirtualKeyboardKey key)
    {
        if (modifiers.size() == 0)
        {
            return false;
        }
        else
        {
            for (VirtualKeyboardModifier m : modifiers)
            {
                if (m.keys == null)
                {
                    continue;
                }
                if (m.getKeyText(key) != null)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public enum BackgroundType
    {
        fill,
        outline
    }

    private Bitmap createKeyboardBitmap(Paint paint)
    {
        if (symbolPaint != null)
        {
            // Symbols are drawn at 75% of the label size; for example, 48-pixel labels give
            // 36-pixel symbols.
            symbolPaint.setTextSize((textPaint.getTextSize() / 100) * 75);
        }
        Bitmap bitmap = Bitmap.createBitmap((int) textureWidth, (int) textureHeight, Bitmap.Config.ARGB_4444);

        paint.setStyle(backgroundType == BackgroundType.fill ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setColor(backgroundColor);

        canvas = new Canvas(bitmap);

        RectF rectF = new RectF();
        float rowY = 0;

        Rect bounds = new Rect();
        Paint bitmapPaint = new Paint();

        // Rows are walked in the same order as parse. colX advances by each key's bitmap width
        // even for hidden keys, so a hidden key still takes up its space.
        for (int r = 0; r < rowsCount; ++r)
        {
            VirtualKeyboardRow row = rows[r];
            float colX = 0;
            for (int k = 0; k < row.keysCount; ++k)
            {
                VirtualKeyboardKey key = row.keys[k];
                if (key.visible)
                {
                    if (key.drawBackground)
                    {
                        drawKeyBackground(key, colX, rowY, rectF, paint);
                    }

                    if (key.symbol != null)
                    {
                        drawKeySymbol(key, colX, rowY, bounds);
                    }

                    // An image takes precedence over the text label, while a symbol is drawn in
                    // addition to either.
                    if (key.imageResource > -1)
                    {
                        drawKeyImage(key, colX, rowY, bitmapPaint, rectF);
                    }
                    else if (key.text != null)
                    {
                        drawKeyText(key, colX, rowY, bounds);
                    }
                }
                colX += key.width;
            }
            rowY += textureRowHeight;
        }
        return bitmap;
    }

    private void drawKeyBackground(VirtualKeyboardKey key, float colX, float rowY, RectF rectF, Paint paint)
    {
        // A 2-pixel inset on every side leaves a visible gap between neighbouring keys.
        int margin = 2;
        rectF.set(colX + margin, rowY + margin, colX + (key.width - margin), rowY + (key.height - margin));
        canvas.drawRoundRect(rectF, 6, 6, paint);
    }

    private void drawKeySymbol(VirtualKeyboardKey key, float colX, float rowY, Rect bounds)
    {
        if (symbolPaint == null)
        {
            symbolPaint = new TextPaint();
            symbolPaint.setTextSize((textPaint.getTextSize() / 100) * 75);
            symbolPaint.setAntiAlias(true);
            symbolPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            symbolPaint.setColor(Color.parseColor("#ffa500"));
        }
        symbolPaint.getTextBounds(key.symbol, 0, key.symbol.length(), bounds);

        // The symbol goes in the key's top-right corner: its right edge sits 3 dp inside the key's
        // right edge, and its top sits one text height below the row top.
        colX = (colX + key.width) - bounds.width() - Global.DensityToPixels(3);
        rowY = rowY + bounds.height();

        // Subtracting bounds.left and bounds.top places the glyph box rather than the baseline at
        // the computed point.
        canvas.drawText(key.symbol, colX + -bounds.left, rowY + -bounds.top, symbolPaint);
    }

    private void drawKeyImage(VirtualKeyboardKey key, float colX, float rowY, Paint bitmapPaint, RectF rectF)
    {
        // The resource is decoded on every rebuild and recycled once it has been drawn.
        Bitmap imgBmp = BitmapFactory.decodeResource(Global.context.getResources(), key.imageResource);
        float width = imgBmp.getWidth();
        float height = imgBmp.getHeight();

        // The image height is the row height minus a 10% margin at the top and bottom. For
        // example, a 100-pixel row with a 64×32 image gives height 80 and width 160; with a
        // 120-pixel key, the loop below lowers the height by 2 until the width fits, ending at
        // 60×120.
        float margin = textureRowHeight / 10;
        float newHeight = textureRowHeight - margin * 2;
        float aspect = height / width;
        width = newHeight / aspect;

        // shrink the image until it fits into the key width
        while (width > key.width)
        {
            newHeight -= 2;
            width = newHeight / aspect;
        }

        float centerX = colX + (key.width - width) / 2;
        float centerY = rowY + (key.height - newHeight) / 2;
        rectF.set(centerX, centerY, centerX + width, centerY + newHeight);
        canvas.drawBitmap(imgBmp, (Rect) null, rectF, bitmapPaint);
        imgBmp.recycle();
    }

    private void drawKeyText(VirtualKeyboardKey key, float colX, float rowY, Rect bounds)
    {
        if (willBeModified(key))
        {
            return;
        }
        textPaint.getTextBounds(key.text, 0, key.text.length(), bounds);

        // The label is centred in the key; for example, a 120-pixel key at colX 0 with
        // 40-pixel-wide text draws at x 40.
        colX = colX + key.width / 2 - bounds.width() / 2;
        rowY = rowY + key.height / 2 - bounds.height() / 2;
        canvas.drawText(key.text, colX + -bounds.left, rowY + -bounds.top, textPaint);
    }

    private void parse()
    {
        onRowsLoad();
        int emulatorWidth = Screen.emuWidth;
        int emulatorHeight = Screen.emuHeight;

        // Each row is 45 dp tall. For example, at density 2 four rows give drawHeight 360, and
        // drawY is the emulator height minus 360.
        float drawKeyHeight = Global.DensityToPixels(45);

        float fullWidth = getTextureWidth(emulatorWidth);
        drawWidth = emulatorWidth;
        drawHeight = drawKeyHeight * rowsCount;
        drawX = 0f;
        drawY = emulatorHeight - drawHeight;
        float textureRatio = 1;
        textureScale = 1f;
        textureWidth = fullWidth;
        textureHeight = drawHeight / textureRatio;
        textureRowHeight = textureHeight / rowsCount;

        if (glTextColor == null)
        {
            glTextColor = new float[4];
        }

        glTextColor[0] = (float) Color.red(textColor) / 255;
        glTextColor[1] = (float) Color.green(textColor) / 255;
        glTextColor[2] = (float) Color.blue(textColor) / 255;
        glTextColor[3] = 1.0f;

        List<VirtualKeyboardKey> tempModifierKeys = null;

        for (int n = 0; n < rowsCount; ++n)
        {
            VirtualKeyboardRow row = rows[n];
            // Proportional rows split the width equally. Other rows give each key percentageWidth
            // percent of the full width, so a value of 15 takes 15%.
            float textureKeyWidth = textureWidth / row.keysCount;
            float drawKeyWidth = drawWidth / row.keysCount;

            float drawKeyX = 0;

            for (int k = 0; k < row.keysCount; ++k)
            {
                VirtualKeyboardKey key = row.keys[k];
                if (key.modifier > -1)
                {
                    if (tempModifierKeys == null)
                    {
                        tempModifierKeys = new LinkedList<>();
                    }
                    tempModifierKeys.add(key);
                }
                key.width = row.proportional ? textureKeyWidth : (textureWidth / 100) * key.percentageWidth;
                key.height = textureRowHeight;

                // the last key takes the rest of the row
                if (k == row.keysCount - 1)
                {
                    // Only the screen width is stretched this way; the key's bitmap width keeps
                    // its computed value.
                    key.drawWidth = Screen.emuWidth - drawKeyX;
                }
                else
                {
                    key.drawWidth = row.proportional ? drawKeyWidth : (drawWidth / 100) * key.percentageWidth;
                }
                key.drawX = drawX + drawKeyX;
                key.drawHeight = drawKeyHeight;
                // Row n's top is drawY plus n key heights.
                key.drawY = drawY + n * drawKeyHeight;
                drawKeyX += key.drawWidth;
            }
        }

        if (tempModifierKeys != null)
        {
            // Modifier keys are ordered by their modifier index, so onModifierLoad sees them in
            // ascending index whatever their row position.
            Collections.sort(tempModifierKeys, new Comparator<VirtualKeyboardKey>()
            {
                @Override
                public int compare(VirtualKeyboardKey o1, VirtualKeyboardKey o2)
                {
                    return o1.modifier - o2.modifier;
                }

            });
            for (VirtualKeyboardKey key : tempModifierKeys)
            {
                onModifierLoad(key);
            }

            // GLText objects are reused across rebuilds and cleared first. Each modifier then gets
            // one centred label per affected key: the normal label from key.text and the modified
            // label from m.texts[n]. Both are compiled at the end.
            for (VirtualKeyboardModifier m : modifiers)
            {
                if (m.keys == null)
                {
                    continue;
                }

                Rect bounds = new Rect();

                if (m.normalText == null)
                {
                    m.normalText = new GLText(textPaint, textScale);
                }
                else
                {
                    m.normalText.clearText();
                    m.normalText.setAspect(textScale);
                }

                if (m.modifiedText == null)
                {
                    m.modifiedText = new GLText(textPaint, textScale);
                }
                else
                {
                    m.modifiedText.clearText();
                    m.modifiedText.setAspect(textScale);
                }
                GLText normal = m.normalText;
                GLText modified = m.modifiedText;

                for (int n = 0; n < m.itemsCount; ++n)
                {
                    VirtualKeyboardKey key = m.keys[n];
                    setModifierText(normal, key.text, key, bounds);
                    setModifierText(modified, m.texts[n], key, bounds);
                }

                normal.compile();
                modified.compile();
            }
        }
    }

    private void setModifierText(GLText text, String t, VirtualKeyboardKey key, Rect bounds)
    {
        textPaint.getTextBounds(t, 0, t.length(), bounds);
        float drawTextX = key.drawX + key.drawWidth / 2 - (bounds.width() / 2) * textScale;
        // Vertical centring uses GLTextLetter.rowHeight rather than the measured text height, so
        // every label in a row sits at the same height.
        float drawTextY = key.drawY + key.drawHeight / 2 - (GLTextLetter.rowHeight / 2) * textScale;
        text.addText(t, drawTextX, drawTextY, glTextColor[0], glTextColor[1], glTextColor[2], glTextColor[3]);
    }
}
