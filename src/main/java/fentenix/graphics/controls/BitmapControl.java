/*
 * Loads an image by name, fits it inside the control while keeping its aspect ratio, and draws it
 * as an OpenGL texture. Names starting with "user_" are read from the current game's images
 * folder; other names are app resources. When enableCache is set, the image is taken from
 * BitmapCache by cacheID, so init, cache or setBitmap must assign that ID before generateBitmap
 * runs. update and center compare the current size and orientation with the build* fields,
 * recompute the fitted size and offsets, and set invalidated. draw then rebuilds the texture from
 * generateBitmap, which rotates the image 90 degrees when the parent's orientation differs from
 * the emulator's.
 */
package fentenix.graphics.controls;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.core.BitmapCache;
import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.graphics.opengl.GLTexture;
import fentenix.graphics.opengl.TexturesManager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="bitmap",strict = false)
public class BitmapControl extends BasicElement {

    /**
     * Shared by all instances. When true, images come from BitmapCache and are copied before use,
     * so recycling the working bitmap leaves the cached one intact.
     */
    public static boolean enableCache = true;
    private Bitmap bitmap;
    public GLTexture glTexture = new GLTexture();
    private int resourceID = -1;
    private Paint alphaPaint = null;
    private boolean autosize = false;
    /**
     * bitmapWidth and bitmapHeight are the fitted image size; bitmapLeft and bitmapTop are its
     * offset inside the control, set by centerBitmap.
     */
    protected float bitmapLeft = 0f,bitmapTop=0f, bitmapWidth = 0, bitmapHeight = 0;

    /**
     * Pixel size of the source image before rotation.
     */
    private float realBitmapWidth = 0, realBitmapHeight = 0;
    /**
     * Size and orientation that the last bitmap was built for. Starting at -1 makes the first
     * isReloadRequired check return true.
     */
    private float buildWidth=-1, buildHeight=-1;
    private int buildOrientation=0;
    private int cacheID = -1;
    /**
     * When true, the next draw rebuilds the GL texture. It starts true so the first draw uploads
     * the image.
     */
    public boolean invalidated=true;
    private boolean bitmapChanged=true;

    @Element(name="resourceName",required = false)
    private String resourceName;

    public BitmapControl() {

    }

    public BitmapControl(BasicElement parent) {
        super(parent);
    }

    public BitmapControl(BasicElement parent,int resID) {
        super(parent);
        this.resourceID = resID;
    }

    /**
     * A "user_" name has no resource ID, so resourceID keeps -1.
     */
    public BitmapControl(BasicElement parent,String resourceFName) {
        super(parent);
        this.resourceName = resourceFName;
        if (!resourceName.startsWith("user_")) {
            this.resourceID = Global.getImageID(resourceFName);
        }
    }

    public int getCacheID() {
        return cacheID;
    }

    @Override
    public void copyTo(BasicElement to, boolean setPosition) {
        super.copyTo(to, setPosition);
        ((BitmapControl)to).resourceName = resourceName;
    }

    @Override
    public void resize(boolean vertical, boolean grow, int amount) {
        super.resize(vertical, grow, amount);
        invalidated = true;
    }

    /**
     * The texture is rebuilt only while invalidated. It is registered with TexturesManager only on
     * the first load, when the texture ID is still -1, and the source bitmap is recycled once it
     * is uploaded.
     */
    @Override
    public boolean draw() {
        if (invalidated) {
            boolean newTexture = (glTexture.getTextureID() == -1);
            Bitmap bmp = this.generateBitmap(true);
            glTexture.loadGLTexture(bmp);
            bmp.recycle();
            if (newTexture)
                TexturesManager.addTexture("BitmapControl" + this.getName(), glTexture.getTextureID());
            invalidated = false;
        }
        glTexture.draw();
        return super.draw();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return this.resourceName;
    }


    public int getResourceID() {
        return resourceID;
    }

    /**
     * Passing -1 for both sizes makes init compute the fitted size from the image.
     */
    public void init() {
        this.setMinWidth(25);
        this.setMinHeight(25);
        init(-1, -1);
    }

    @Override
    public void setTransparency(int transparency) {
        super.setTransparency(transparency);
        if (alphaPaint != null) {
            alphaPaint.setAlpha(transparency);
        }
    }

    private float getOrientedRealBitmapWidth() {
        // When the parent's orientation differs from the emulator's the bitmap is turned 90 degrees,
        // so width and height swap.
        if (needRotateBitmap())
            return realBitmapHeight;
        return realBitmapWidth;
    }

    private float getOrientedRealBitmapHeight() {
        if (needRotateBitmap())
            return realBitmapWidth;
        return realBitmapHeight;

    }

    /**
     * A missing user file falls back to Global.empty_image, so a decoded bitmap is still returned.
     */
    private Bitmap getBitmapData(String resourceName) {
        if (!resourceName.startsWith("user_")) {
            int id = Global.getImageID(resourceName);
            return BitmapFactory.decodeResource(Global.context.getResources(),id);
        } else {
            AndroidFile file = new AndroidFile(Global.currentGameImagesPath,resourceName);
            if (file.exists())
                 return Global.decodeFile(file);
            else
                return BitmapFactory.decodeResource(Global.context.getResources(),Global.empty_image);
        }

    }

    /**
     * Built once, with a direction chosen by the parent's orientation at that first build; later
     * calls reuse it unchanged.
     */
    private Matrix m=null;
    public Bitmap generateBitmap(boolean toTexture) {
        Bitmap bmp,res;
        if (alphaPaint == null) alphaPaint = new Paint();
        alphaPaint.setAlpha(this.getTransparency());

        if (enableCache) {
            bmp = BitmapCache.getBitmap(this.cacheID);
            // The copy is needed because every later step recycles the bitmap it replaces.
            res = bmp.copy(bmp.getConfig() != null?bmp.getConfig():Bitmap.Config.ARGB_8888, false);
            bmp = res;
        } else {
            bmp = getBitmapData(this.resourceName);
        }

        realBitmapHeight = bmp.getHeight();
        realBitmapWidth = bmp.getWidth();
        if (needRotateBitmap()) {
            if (m == null) {
                // The rotation matrix is built once and reused
                m = new Matrix();
                if (getParent().isLandscape()) m.postRotate(90);
                else m.postRotate(-90);
            }
            // createBitmap may return the same instance, so the old bitmap is recycled only when a
            // new one was made.
            res =  Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            if (res!=bmp) bmp.recycle();
            bmp = res;
        }


        // Determine the new image size
        int[] h = new int[]{0};
        int[] w = new int[]{0};
        getBitmapSize(h, w);
        bitmapWidth = w[0];
        bitmapHeight  = h[0];
        // Recording the build state makes isReloadRequired return false until the size,
        // orientation, image or transparency changes.
        buildWidth = this.getWidth(); buildHeight = this.getHeight();
        buildOrientation = Screen.emuOrientation;
        bitmapChanged=false; transparencyChanged=false;
        // Scale the bitmap to the computed size
        if (toTexture)  {
            res = Bitmap.createScaledBitmap(bmp, w[0], h[0], false);
            if (res!=bmp) bmp.recycle();
            bmp = res;
        }
        // Redraw into a new ARGB bitmap applying the transparency
        res = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        res.setDensity(bmp.getDensity());
        canvas.setBitmap(res);
        canvas.drawBitmap(bmp, 0, 0, alphaPaint);
        bmp.recycle();
        return res;
    }

    /**
     * A height or width of -1 means the size is computed by fitting the image. An empty or null
     * name returns at once and leaves every size unchanged.
     */
    private void init(int height, int width) {
        // Read image from cache or raw file
        if (this.resourceName == null || this.resourceName.equals("")) return;
        Bitmap bmp;
        if (!resourceName.startsWith("user_")) {
           this.resourceID = Global.getImageID(this.resourceName);
        } else {
            this.resourceID = -1;
        }

        if (enableCache) {
            if (cacheID==-1)
                cacheID = BitmapCache.add(this.resourceName);
            bmp = BitmapCache.getBitmap(this.cacheID);
        }
        else
            bmp = getBitmapData(resourceName);

        realBitmapHeight = bmp.getHeight();
        realBitmapWidth = bmp.getWidth();


        if ((height==-1) || (width==-1)) {
            // Determine the new image size
            int[] h = new int[]{0};
            int[] w = new int[]{0};
            getBitmapSize(h, w);
            // With autosize, the control itself is resized to the fitted image.
            if (autosize) {
                setWidth(w[0]);
                setHeight(h[0]);
                setSize(getWidth(), getHeight());
            }
            bitmapWidth = w[0];
            bitmapHeight  = h[0];
        } else {
            bitmapWidth = width;
            bitmapHeight  = height;
        }

        // Center the bitmap in the control
        centerBitmap();
    }

    /**
     * Uses the smaller of the two scale factors so the image fits both limits. Example: limits
     * 200x100 and an oriented image of 400x100 give scaleX 0.5 and scaleY 1.0, so the result is
     * 200x50.
     */
    private void getBitmapSize(int[] height, int[] width) {
        float scaleX, scaleY, minScale;
        scaleX = getMaxWidth() / getOrientedRealBitmapWidth();
        scaleY = getMaxHeight() / getOrientedRealBitmapHeight();
        minScale = Math.min(scaleX, scaleY);
        width[0] = (int)(getOrientedRealBitmapWidth() * minScale);
        height[0] = (int)(getOrientedRealBitmapHeight() * minScale);
    }


    /**
     * True when the control was resized, the emulator orientation changed, a new image was set or
     * the transparency changed since the last build.
     */
    private boolean isReloadRequired() {
        return ((buildHeight != this.getHeight()) || (buildWidth !=this.getWidth()) ||  (Screen.emuOrientation != buildOrientation) || bitmapChanged || transparencyChanged);
    }


    public void center() {
        if (isReloadRequired()) {
            int[] h = new int[]{0};
            int[] w = new int[]{0};
            getBitmapSize(h, w);
            // A fitted size of zero in both directions is replaced by -1 so that init recomputes
            // the size.
            if ((h[0] == 0) && (w[0] == 0)) {
                h[0] = -1;
                w[0] = -1;
            }
            init(h[0], w[0]);
        }
        super.center();
    }

    private void centerBitmap() {
        // Centers the image. Example: a control width of 200 and a bitmapWidth of 150 give (50) >>
        // 1 = 25. An oversized image gets a negative offset, rounded down by the shift.
        bitmapLeft =  (int)((this.getWidth() - bitmapWidth) ) >> 1;
        bitmapTop =  (int)((this.getHeight() - bitmapHeight) ) >> 1;
    }

    /**
     * Must run before draw, so that invalidated and the texture's placement reflect the current
     * position and size.
     */
    public void update() {
        setPosition(getLeft(), getTop(), getWidth(), getHeight());
        if (isReloadRequired()) {
            // Determine the new image size
            int[] h = new int[]{0};
            int[] w = new int[]{0};
            if (!bitmapChanged) getBitmapSize(h, w);
            // After setBitmap the stored real size belongs to the old image, so -1 defers the
            // sizing to init, which loads the new one first.
            if ((bitmapChanged) || ((h[0] == 0) && (w[0] == 0))) {
                h[0] = -1;
                w[0] = -1;
            }
            init(h[0], w[0]);
            invalidated  = true;
        }
        centerBitmap();
        // The texture sits at the control's raw position plus the centering offset.
        glTexture.set(getRawLeft() + bitmapLeft, getRawTop() + bitmapTop, bitmapWidth, bitmapHeight);
        if (isSelected) updateSelection();
    }

    /**
     * With autosize the limit is the parent's width; otherwise it is the control's own width,
     * capped by the parent's.
     */
    private float getMaxWidth() {
        float maxWidth = this.getWidth();
        if (autosize) {
            maxWidth = this.getParent().getWidth();
        }
        else
            if (maxWidth>this.getParent().getWidth()) maxWidth = this.getParent().getWidth();
        return maxWidth;
    }

    private float getMaxHeight() {
        float maxHeight = this.getHeight();
        if (autosize) {
            maxHeight = this.getParent().getHeight();
        }
        else
            if (maxHeight>this.getParent().getHeight()) maxHeight = this.getParent().getHeight();
        return maxHeight;
    }


    /**
     * A null name becomes "img_empty". The call does nothing once both a name and the bitmap field
     * are set. getCacheIndex only looks up the index, unlike add in init.
     */
    public void setBitmap(String filename) {
        if (filename == null)
            filename = "img_empty";
        if ((this.resourceName!=null) && (bitmap!=null)) return;
        resourceName =  filename;
        cacheID = BitmapCache.getCacheIndex(resourceName);
        bitmapChanged=true;
    }

    public Paint getPainter() {
        return alphaPaint;
    }

    public boolean isAutosize() {
        return autosize;
    }

    public void setAutosize(boolean autosize) {
        this.autosize = autosize;
    }

    private boolean needRotateBitmap() {
        // Same orientation? no need to rotate
        return (getParent().isLandscape() != (Screen.emuOrientation == Configuration.ORIENTATION_LANDSCAPE));
    }

    /**
     * Registers the image with the cache only once, and only while caching is enabled.
     */
    public void cache() {
      if ((cacheID==-1) && (enableCache)) cacheID = BitmapCache.add(resourceName);
    }

    public void clear() {
        if (bitmap!=null) {
            if (!bitmap.isRecycled()) bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Only a texture that was actually created is disposed and has its name passed to EmuManager
     * for cleanup.
     */
    public void dispose() {
        this.clear();
        if ((glTexture!=null) && (glTexture.getTextureID()>-1)) {
            glTexture.dispose();
            EmuManager.addGraphicTrash("BitmapControl"+this.getName());
        }
    }

    public void invalidate() {
        this.invalidated = true;
    }

    @Override
    public int getSelectionColor() {
        return Color.GREEN;
    }
    /**
     * Each of these overrides returns true unconditionally, so any move inside the parent is
     * accepted and both touch events are consumed.
     */
    @Override
    public boolean moveInside(int pixelX, float newPosX, float newPosY) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        return true;
    }
    @Override
    public boolean onTouchDown(int pointer, int action, MotionEvent event) {
        return true;
    }
}
