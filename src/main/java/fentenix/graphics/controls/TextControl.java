/*
 * Renders a block of text, loaded from XML through Simple XML annotations, as an OpenGL texture
 * inside a parent element. calcSizes derives painter settings and row metrics from the glyph
 * bounds of "A". splitText wraps the text into at most five lines that fit the available box, and
 * updateLinesTop places each line's baseline according to the alignment. Most setters only raise
 * change flags or reset buildTextSize; the actual work happens on the next update() and draw().
 * update() decides whether to re-wrap and sets invalidated. draw() then paints the lines into a
 * bitmap, rotates it when the parent's orientation differs from the emulator's, and uploads it.
 */
package fentenix.graphics.controls;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import fentenix.Global;
import fentenix.core.Align;
import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.fonts.ExternalFontItem;
import fentenix.fonts.ExternalFonts;
import fentenix.graphics.opengl.GLTexture;
import fentenix.graphics.opengl.TexturesManager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="text",strict = false)
public class TextControl extends BasicElement {
    /**
     * Caps how many wrapped lines are drawn and fixes the row count of textLinesPoints.
     */
    private static int MAX_LINE_COUNT = 5;
    @Element(name="text",required = false)
    private String text = "";
    /**
     * Not serialized; 0 means the first calcSizes falls back to Global.widgetTextSize.
     */
    public float textSize = 0;
      @Element(name="textColor",required = false)
    private int textColor = Color.WHITE;
    @Element(name="antiAliasOn",required = false)
    public boolean  antiAliasOn = true;
    @Element(name="textAlign",required = false)
    private Align textAlign = Align.left;
    @Element(name="font",required = false)
    private String  font = null;

    /**
     * Absolute x and baseline y for each drawn line, indexed like drawnLines.
     */
    private float[][] textLinesPoints;
    private GLTexture glTexture = new GLTexture();
    private TextPaint painter = new TextPaint();
    private List<String> splitLines = new ArrayList<String>();
    private List<String> drawnLines = new ArrayList<String>();
    private boolean autosize = false;

    /**
     * The limits used by the last wrap; update() compares them with the current limits to decide
     * whether to re-wrap.
     */
    private float splitMaxWidth = 0;
    private float splitMaxHeight = 0;
    private float letterWidth = 0;
    private float letterHeight = 0;
    private float rowHeight = 0;
    private boolean splitEnabled = false;
    private boolean textChanged = true;
    private boolean textColorChanged = true;
    private boolean textAlignChanged = true;
    private boolean antiAliasChanged = true;
    private boolean fontChanged = true;
    private boolean buildIsLandscape;
    /**
     * -1 means not yet computed. Once computed in calcSizes it is kept, even if the text size
     * later changes.
     */
    private float topRowPadding = -1;
    private Matrix matrix = null;
    private boolean isSomethingToDraw = false;
    /**
     * The text size the metrics were last built for. -1 forces a full rebuild of painter state and
     * metrics.
     */
    private float buildTextSize = -1;
    /**
     * When true, draw() regenerates the bitmap and reloads the texture.
     */
    public boolean invalidated = true;
    public TextControl() {

    }
    public TextControl(BasicElement parent){super(parent);}

    /**
     * Copies only the XML-backed appearance fields; textSize and autosize are not copied. The
     * target must be a TextControl.
     */
    public void copyTo(BasicElement to,boolean setPosition){
        super.copyTo(to,setPosition);
        TextControl clonedTextControl = (TextControl)to;
        clonedTextControl.text = text;
        clonedTextControl.textColor = textColor;
        clonedTextControl.antiAliasOn = antiAliasOn;
        clonedTextControl.textAlign =textAlign;
        clonedTextControl.font = font;
    }

    private void calcSizes(){
        // Skips all work while the size is unchanged. setAntiAlias and setFont reset buildTextSize
        // to -1 so they still get a rebuild.
        if(textSize == buildTextSize)
            return;
        if(buildTextSize ==-1)
            if(textSize==0)
                setTextSize(Global.widgetTextSize);
            else setTextSize(textSize);

        // The alpha is set after the color because setColor also replaces the paint's alpha with
        // the color's own.
        painter.setColor(textColor);
        painter.setAntiAlias(antiAliasOn);
        painter.setAlpha(getTransparency());
        painter.setTypeface(null);
        if(font!=null){
            ExternalFontItem externalFont = ExternalFonts.getFont(font);
            if(externalFont!=null){
                painter.setTypeface(externalFont.getTypeFace());
            }else font = null;

        }
        Rect bounds = new Rect();

        painter.getTextBounds("A",0,1,bounds);

        // Row metrics come from the bounds of "A". With capHeight = 12, topRowPadding = 12/3+1 = 5
        // (integer division), rowHeight = 17 and letterHeight = 22.
        int capHeight = Math.abs(bounds.height());
        if(topRowPadding==-1) topRowPadding = capHeight/3+1;

        rowHeight = capHeight+topRowPadding;
        letterWidth = bounds.width();
        letterHeight = capHeight+topRowPadding*2;
        // One letter height is the smallest size in both directions, so at least one row always
        // fits.
        setMinWidth(letterHeight);
        setMinHeight(letterHeight);
        // Grows the control to fit a letter only after a font change, and only when the parent's
        // orientation matches the emulator's.
        if(fontChanged &&  getParent()!=null  && getParent().isLandscape() == Screen.isEmuLandscape()) {
            if (letterHeight > getHeight()) setHeight(letterHeight);
            if (letterWidth > getWidth()) setWidth(letterWidth);
        }
        buildTextSize = textSize;
    }


    private void initialize(){
        calcSizes();
        // Allocated once at full capacity, so later wraps never need more rows.
        if(textLinesPoints==null) this.textLinesPoints = new float[MAX_LINE_COUNT][2];
        if(text!=null && !text.equals("")) splitText();
    }

    public void setTextColor(int textColor){
        if(this.textColor==textColor) return;
        this.textColor = textColor;
        painter.setColor(textColor);
        painter.setAlpha(getTransparency());
        textColorChanged = true;

    }
    public int getTextColor(){
        return this.textColor;
    }
    /**
     * Only changes the painter; no flag is raised, so the bitmap is not regenerated until
     * something else invalidates it.
     */
    public void setBold(boolean value){
        painter.setFakeBoldText(value);
    }

    public void setTextSize(float size){
        this.textSize = size;
        painter.setTextSize(size);
    }
    public float getTextSize(){
        return this.textSize;
    }
    public boolean isAntiAliasOn(){
        return this.antiAliasOn;

    }
    public void setAntiAlias(boolean value){
        if(this.antiAliasOn==value) return;
        this.antiAliasOn = value;
        antiAliasChanged = true;
        buildTextSize=-1;
    }

    public String getFont(){
        return font;
    }
    public void setFont(String font){
        if(this.font == null && font==null) return ;
        else
        if(this.font!=null && font!=null && this.font.equals(font)) return;
        this.font = font;
        fontChanged = true;
        buildTextSize = -1;


    }

    public void resetToDefault(){
        setTextSize(Global.widgetTextSize);
        // -1 as an ARGB int is opaque white, the same as the field's default.
        setTextColor(-1);
        setBold(false);
    }

    public void init(){
        super.init();
        // Enables wrapping for this single pass; splitText clears the flag again as soon as it
        // starts.
        splitEnabled = true;
        initialize();
        splitEnabled = false;

    }
    private boolean splitText(){
        if(!splitText(true)) return false;
        return true;
    }

    // Wraps the text into lines fitting the oriented width; words wider than a line are broken by characters.
    private boolean splitText(boolean updateDraw){
        // Returns false when wrapping is disabled. A successful wrap returns true, which update()
        // stores in invalidated.
        if(!splitEnabled) return false;
        calcSizes();
        splitEnabled = false;
        float maxWidth = getOrientedMaxWidth();
        float maxHeight = getOrientedMaxHeight();
        splitMaxWidth = maxWidth;
        splitMaxHeight = maxHeight;
        // A box narrower than one letter or shorter than one row, or blank text, leaves nothing to
        // draw. This still returns true so the texture gets refreshed.
        if(maxWidth<letterWidth || maxHeight<letterHeight || text.trim().equals("")) {
            drawnLines.clear();
            isSomethingToDraw = false;
            return true;
        }
        // Splitting on a single space means consecutive spaces yield empty words.
        String[] words = text.split(" ");

        splitLines.clear();
        String currentLine = "";
        // The extra pass with an empty word flushes the last pending line through the same
        // overflow logic.
        for(int i=0;i<=words.length;i++){
            String word = i < words.length ? words[i] : "";
            if(painter.measureText(currentLine.equals("")?word:currentLine+" "+word)<=maxWidth){
                currentLine+=(currentLine.equals("") || i == words.length?"":" ")+word;
            }else{
                if(!currentLine.equals("")){
                    // A line can only be too wide when it holds a single long word carried over
                    // from the previous step. If each character measures 10 and maxWidth is 100,
                    // then "abcdefghijkl" emits "abcdefghij" when the chunk reaches 110, and "kl"
                    // is carried on.
                    if(painter.measureText(currentLine)>maxWidth) {
                        String chunk = "";
                        for (int c = 0; c < currentLine.length(); c++) {
                            chunk += Character.toString(currentLine.charAt(c));
                            if (painter.measureText(chunk) > maxWidth) {
                                // A single character wider than the line gets a line of its own
                                // rather than looping forever.
                                if (chunk.length() == 1) {
                                    splitLines.add(chunk);
                                    chunk = "";
                                    continue;
                                }
                                splitLines.add(chunk.substring(0, chunk.length() - 1));
                                chunk = Character.toString(currentLine.charAt(c));
                            }
                        }
                        if (!chunk.equals("")) {
                            // The leftover chunk continues as the start of the next line, joined
                            // with the following word when both fit.
                            if (word.equals("")) word = chunk;
                            else if (painter.measureText(chunk + " " + word) > maxWidth) {
                                splitLines.add(chunk);
                            } else word = chunk + " " + word;
                        }
                    }else{
                        splitLines.add(currentLine);
                    }
                }
                currentLine = word;
            }

        }
        if(!currentLine.equals(""))
            splitLines.add(currentLine);
        float currentTop =  topRowPadding;
        float widestLine = 0;
        drawnLines.clear();
        // Keeps lines while their baselines fit. With topRowPadding 5, rowHeight 17 and maxHeight
        // 50, baselines fall at 22, 39 and 56, so only two lines are kept.
        for(int i=0;i<splitLines.size() && i<MAX_LINE_COUNT;i++){
            currentTop+=rowHeight;
            if(currentTop<=maxHeight)
                drawnLines.add(splitLines.get(i));
            else break;
        }
        if(autosize){
            float x=0;
            currentTop = topRowPadding;
            for(String text:drawnLines){
                x = painter.measureText(text);

                if(x>widestLine)widestLine = x;
                currentTop+=rowHeight;

                }

                // The size hugs the widest line. Height is topRowPadding plus one rowHeight per
                // line, with no bottom padding.
                setSize(widestLine,currentTop);
        }

        if(updateDraw)
            updateLinesTop();
        isSomethingToDraw = drawnLines.size()>0;

        return true;
    }

    public void setText(String text){
        // A null text is ignored, so text is never null after construction.
        if(text==null || this.text.equals(text)) return;
        this.text = text;
        textChanged = true;
    }
    public String getText(){
        return this.text;
    }
    public boolean draw(){
        if(!isSomethingToDraw)
            return super.draw();
            if(invalidated){
                // Captured before loading, because loading assigns the id. Only the first upload
                // registers the texture under "TextControl" plus the name, which is the same key
                // dispose() passes to the graphic trash.
                boolean newTextureID = glTexture.getTextureID()==-1;
                Bitmap textBitmap = generateBitmap();
                glTexture.loadGLTexture(textBitmap);
                // The bitmap can be recycled right after the upload, so each regeneration creates
                // a fresh one.
                textBitmap.recycle();
                if(newTextureID)
                TexturesManager.addTexture("TextControl"+getName(),glTexture.getTextureID());
                invalidated = false;
            }
            glTexture.draw();

        return super.draw();
    }
     public Bitmap generateBitmap(){
         // The bitmap is built in the unrotated frame, so width and height are swapped when
         // rotation is needed.
         Bitmap result = Bitmap.createBitmap((int)getOrientedWidth(),(int)getOrientedHeight(), Bitmap.Config.ARGB_8888);

         canvas.setBitmap(result);
        for(int i=0;i<drawnLines.size();i++){
            // The stored points are absolute, so subtracting the raw origin turns them into bitmap
            // coordinates. The y value is a baseline.
            canvas.drawText(drawnLines.get(i),
                    textLinesPoints[i][0]-getRawLeft(),
                    textLinesPoints[i][1]-getRawTop(),
                    painter);
        }
        if(needRotateText()){
            // The matrix is cached, so the rotation direction chosen here stays fixed for later
            // rebuilds.
            if(matrix==null){
                matrix = new Matrix();
                if(getParent().isLandscape())
                    matrix.postRotate(90);
                else matrix.postRotate(-90);
            }
            Bitmap rotatedBitmap = Bitmap.createBitmap(result,0,0,result.getWidth(),result.getHeight(),matrix,true);
            // createBitmap may return the source itself, which must then stay alive.
            if(rotatedBitmap!=result) result.recycle();
            result = rotatedBitmap;

        }
        // Records the orientation the texture was built for and clears every change flag, so
        // update() only invalidates again on new changes.
        buildIsLandscape = Screen.isEmuLandscape();
        textChanged =  textColorChanged = textAlignChanged = transparencyChanged = antiAliasChanged = fontChanged =  false;
        return result;
    }

    public Align getTextAlign(){
        return this.textAlign;
    }
    public void setTextAlign(Align textAlign){
        if(this.textAlign==textAlign) return;
        this.textAlign = textAlign;
        textAlignChanged = true;
    }

    /**
     * x follows the alignment. The baseline of line i is rawTop + rowHeight*(i+1).
     */
    private void updateLinesTop(){
        if(drawnLines.size()==0) return;
        if(textLinesPoints==null) this.textLinesPoints = new float[MAX_LINE_COUNT][2];
        if(textAlign==Align.left ){
            for(int i=0;i<drawnLines.size();i++){
                textLinesPoints[i][0] = getRawLeft();
                textLinesPoints[i][1] = getRawTop()+rowHeight * (i+1);
            }
        }
        if(textAlign==Align.right ){
            for(int i=0;i<drawnLines.size();i++){
                textLinesPoints[i][0] = getRawLeft()+getOrientedWidth() - painter.measureText(drawnLines.get(i));
                textLinesPoints[i][1] = getRawTop()+rowHeight * (i+1);
            }
        }
        if(textAlign==Align.middle ){
            for(int i=0;i<drawnLines.size();i++){
                float freeWidth = getOrientedWidth() - painter.measureText(drawnLines.get(i));
                // With the same numbers the free width is 120, so the line starts at 10 + 60 = 70.
                textLinesPoints[i][0] = getRawLeft()+freeWidth/2;
                textLinesPoints[i][1] = getRawTop()+rowHeight * (i+1);
            }
        }
    }

    public boolean isAutosize(){
        return this.autosize;
    }
    public void setAutosize(boolean autosize){
        this.autosize = autosize;
    }
    private float getMaxWidth(){
        // An autosize control may grow to its parent's size, or to the emulator screen when it has
        // no parent. Otherwise its own width is capped by the parent's, which requires a parent.
        if(this.autosize) return (getParent()!=null?getParent().getWidth():Screen.emuWidth);
        else return (getWidth()>getParent().getWidth()? getParent().getWidth():getWidth());
    }
    private float getMaxHeight(){
        if(this.autosize) return (getParent()!=null?getParent().getHeight():Screen.emuHeight);
        else return (getHeight()>getParent().getHeight()? getParent().getHeight():getHeight());
    }
    private float getOrientedMaxWidth(){
       // Text is laid out before rotation, so when the bitmap will be rotated the maximum height
       // serves as the line width.
       return needRotateText()?getMaxHeight():getMaxWidth();
    }
    private float getOrientedMaxHeight(){
        return needRotateText()?getMaxWidth():getMaxHeight();
    }
    private float getOrientedWidth(){
        return needRotateText()? getHeight():getWidth();
    }
    private float getOrientedHeight(){
        return needRotateText()? getWidth():getHeight();
    }
    public void update() {
        setPosition(getLeft(), getTop(), getWidth(), getHeight());
        // Re-wraps when the available box, the text size, the text, the anti-aliasing or the font
        // changed. Otherwise only the line positions follow the control's new position.
        if( splitMaxWidth != getOrientedMaxWidth() ||
                splitMaxHeight != getOrientedMaxHeight() ||
                textSize!=buildTextSize ||
                textChanged || antiAliasChanged || fontChanged) {
            splitEnabled = true;
            invalidated = splitText();
            } else
        updateLinesTop();
        // These changes need a new bitmap even without a re-wrap, including a change in emulator
        // orientation since the last build.
        if(Screen.isEmuLandscape()!=buildIsLandscape ||
                textChanged ||
                textColorChanged ||
                textAlignChanged ||
                transparencyChanged )
            invalidated = true;

        // The texture quad uses the on-screen width and height; the bitmap was already rotated to
        // match them.
        glTexture.set(getRawLeft(), getRawTop(), getWidth(), getHeight());

        if (isSelected) updateSelection();
    }
    private boolean needRotateText(){
        if(getParent()==null) return false;
        // Rotation is needed exactly when the parent's landscape flag disagrees with the
        // emulator's current orientation.
        return getParent().isLandscape() != (Screen.emuOrientation==Configuration.ORIENTATION_LANDSCAPE);
    }

    public void setTransparency(int transparency){
        super.setTransparency(transparency);
        // The check matters if the superclass constructor calls this override, since field
        // initializers such as painter run only after super() returns.
        if(painter!=null)
           painter.setAlpha(transparency);
    }
    public boolean isSplitEnabled(){
        return this.splitEnabled;
    }
    public void setSplitEnabled(boolean value){
        this.splitEnabled = value;
    }
    public void dispose(){
        // Only a texture that was actually created, with an id above -1, is released and queued
        // for cleanup.
        if(glTexture!=null && glTexture.getTextureID()>-1){
            glTexture.dispose();
            EmuManager.addGraphicTrash("TextControl"+getName());
        }
    }


    public int getSelectionColor(){return Color.RED;}

    public boolean moveInside(int pointerID,float x,float y){
        return true;
    }
    public boolean onDoubleTap(MotionEvent event){
        return true;
    }

}
