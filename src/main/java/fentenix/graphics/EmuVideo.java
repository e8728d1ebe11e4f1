package fentenix.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.ViewGroup;

import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import fentenix.IO.AndroidFile;
import fentenix.core.EmuConfig;
import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.graphics.opengl.GLTexture;
import fentenix.graphics.opengl.ShaderPrograms;

/**
 * The emulation view: an OpenGL surface that shows the core's picture and, over it, whatever the
 * current mode draws (EmuManager.draw). The picture is placed by the scale mode, scale, shift and
 * zoom kept here; getScreenRect gives that place in view pixels.
 */
public class EmuVideo extends GLSurfaceView {
    public static EmuVideo surface;

    public static VideoScaleMode videoScale = VideoScaleMode.fit_screen;
    /** Percent of the mode's size, for every mode but custom. */
    public static int scaleFactor = 100;
    /** Percent of the core's picture width and height, for the custom mode. */
    public static int scaleWidth = 100;
    public static int scaleHeight = 100;
    /** Shift of the picture from the middle, in percent of the view size. */
    public static double percVideoSceneShiftX;
    public static double percVideoSceneShiftY;
    /** The same shift in pixels; taken from the percentages when recalculateSceneShift is set. */
    public static float sceneShiftX;
    public static float sceneShiftY;
    public static boolean recalculateSceneShift = true;

    private static float zoomValue = 1;
    private static boolean zoomOn;
    private static int zoomX, zoomY;
    private static boolean screenVisible = true;
    private static volatile boolean forceRedraw;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final VideoRenderer renderer;

    /** w and h are the layout size of the view (pixels or a ViewGroup.LayoutParams constant). */
    public EmuVideo(Context context, int w, int h) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(w, h));
        setEGLContextClientVersion(2);
        // textures of the widgets survive a pause of the activity
        setPreserveEGLContextOnPause(true);
        renderer = new VideoRenderer();
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        setFocusable(true);
        setFocusableInTouchMode(true);

        zoomValue = 1;
        zoomOn = false;
        screenVisible = true;
        sceneShiftX = sceneShiftY = 0;
        recalculateSceneShift = true;
        surface = this;
    }

    /** Holds the core's picture: 2 bytes a pixel (RGB 565, low byte first), rows of frameWidth. */
    public static class VideoRenderer implements GLSurfaceView.Renderer {
        public ByteBuffer videoBuffer = ByteBuffer.allocate(0);
        public int frameWidth, frameHeight;
        private GLTexture texture;
        private Bitmap frame;

        synchronized void setFrameSize(int width, int height) {
            frameWidth = width;
            frameHeight = height;
            videoBuffer = ByteBuffer.allocate(width * height * 2);
        }

        /** Copies the picture into bitmap, or into a new one when bitmap is null or of another size. */
        synchronized Bitmap toBitmap(Bitmap bitmap) {
            if (bitmap == null || bitmap.getWidth() != frameWidth || bitmap.getHeight() != frameHeight) {
                if (bitmap != null) bitmap.recycle();
                bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);
            }
            videoBuffer.rewind();
            bitmap.copyPixelsFromBuffer(videoBuffer);
            videoBuffer.rewind();
            return bitmap;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            ShaderPrograms.init();
            texture = new GLTexture();
            frame = null;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (!EmuManager.initialized) return;

            synchronized (this) {
                if (frameWidth > 0) {
                    frame = toBitmap(frame);
                    texture.loadGLTexture(frame);
                }
            }

            Rect r = getScreenRect();
            if (r != null && screenVisible) texture.set(r.left, r.top, r.width(), r.height());
            else texture.set(0, 0, 0, 0);

            boolean force = forceRedraw;
            forceRedraw = false;
            EmuManager.draw(texture, force);
        }
    }

    // region Native core

    /** The core's picture size changed (core thread): new buffer, then the layout learns the size. */
    public static byte[] onNativeScreenSizeChange(int width, int height) {
        final EmuVideo video = surface;
        if (video == null) return null;
        video.renderer.setFrameSize(width, height);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (surface == video) video.onFrameSizeChange();
            }
        });
        return video.renderer.videoBuffer.array();
    }

    /** A frame of the core is in the buffer (core thread). */
    public static void onNativeFrame() {
        EmuVideo video = surface;
        if (video == null) return;
        EmuManager.runTriggers(video.renderer.frameWidth, video.renderer.frameHeight);
    }

    private void onFrameSizeChange() {
        if (getWidth() > 0 && getHeight() > 0) onLayoutSize(getWidth(), getHeight());
        redraw(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the layout waits for the core's first picture
        if (renderer.frameWidth > 0) onLayoutSize(w, h);
    }

    private void onLayoutSize(int w, int h) {
        EmuManager.onGameScreenSizeChange(w, h);
        applyConfig();
    }

    /** Takes the picture settings of EmuConfig for the current orientation. */
    private static void applyConfig() {
        if (Screen.isEmuLandscape()) {
            videoScale = EmuConfig.videoScale;
            scaleFactor = EmuConfig.scaleFactor;
            scaleWidth = EmuConfig.scaleWidth;
            scaleHeight = EmuConfig.scaleHeight;
            percVideoSceneShiftX = EmuConfig.percVideoSceneShiftX;
            percVideoSceneShiftY = EmuConfig.percVideoSceneShiftY;
        } else {
            videoScale = EmuConfig.videoScaleP;
            scaleFactor = EmuConfig.scaleFactorP;
            scaleWidth = EmuConfig.scaleWidthP;
            scaleHeight = EmuConfig.scaleHeightP;
            percVideoSceneShiftX = EmuConfig.percVideoScenePShiftX;
            percVideoSceneShiftY = EmuConfig.percVideoScenePShiftY;
        }
        recalculateSceneShift = true;
    }
    // endregion

    // region Input of the view

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return EmuManager.onTouch(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return EmuManager.onGenericMotionEvent(event);
    }

    @Override
    public boolean onCapturedPointerEvent(MotionEvent event) {
        return EmuManager.onCapturedPointerEvent(event);
    }

    @Override
    public void onPointerCaptureChange(boolean hasCapture) {
        EmuManager.onPointerCaptureChange(hasCapture);
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        return EmuManager.onResolvePointerIcon(event, pointerIndex);
    }
    // endregion

    // region Picture placement

    /** Where the core's picture lies in the view, or null before the core showed a picture. */
    public static Rect getScreenRect() {
        EmuVideo video = surface;
        if (video == null || video.renderer.frameWidth == 0 || Screen.emuWidth == 0 || Screen.emuHeight == 0)
            return null;
        float frameWidth = video.renderer.frameWidth, frameHeight = video.renderer.frameHeight;
        float viewWidth = Screen.emuWidth, viewHeight = Screen.emuHeight;

        if (recalculateSceneShift) {
            sceneShiftX = (float) (percVideoSceneShiftX * viewWidth / 100);
            sceneShiftY = (float) (percVideoSceneShiftY * viewHeight / 100);
            recalculateSceneShift = false;
        }

        float w, h;
        switch (videoScale) {
            case fullscreen:
                w = viewWidth;
                h = viewHeight;
                break;
            case original:
                w = frameWidth;
                h = frameHeight;
                break;
            case custom:
                w = frameWidth * scaleWidth / 100f;
                h = frameHeight * scaleHeight / 100f;
                break;
            default:
                float fit = Math.min(viewWidth / frameWidth, viewHeight / frameHeight);
                w = frameWidth * fit;
                h = frameHeight * fit;
                break;
        }
        if (videoScale != VideoScaleMode.custom) {
            w = w * scaleFactor / 100f;
            h = h * scaleFactor / 100f;
        }
        w *= zoomValue;
        h *= zoomValue;

        float cx = viewWidth / 2 + sceneShiftX, cy = viewHeight / 2 + sceneShiftY;
        return new Rect(Math.round(cx - w / 2), Math.round(cy - h / 2), Math.round(cx + w / 2), Math.round(cy + h / 2));
    }

    public static void setZoomPoint(int x, int y) {
        zoomX = x;
        zoomY = y;
    }

    public static void setZoomOn() {
        zoomOn = true;
    }

    public static void clearZoomPoint() {
        zoomOn = false;
    }

    public static float getSceneZoomValue() {
        return zoomValue;
    }

    /** Sets the magnification; with a zoom point the picture point under it stays in place. */
    public static void zoom(float magnify) {
        if (zoomOn) {
            float ratio = 1 - magnify / zoomValue;
            sceneShiftX += (zoomX - (Screen.emuWidth / 2f + sceneShiftX)) * ratio;
            sceneShiftY += (zoomY - (Screen.emuHeight / 2f + sceneShiftY)) * ratio;
        }
        zoomValue = magnify;
    }

    /** Back to no magnification and the stored shift. */
    public static void resetZoom() {
        zoomValue = 1;
        zoomOn = false;
        recalculateSceneShift = true;
    }

    public static void setScreenVisibility(boolean visible) {
        screenVisible = visible;
    }

    public static boolean isScreenVisible() {
        return screenVisible;
    }
    // endregion

    // region Drawing

    public static void redraw() {
        if (surface != null) surface.requestRender();
    }

    /** force is passed on to the mode's draw with the next frame. */
    public static void redraw(boolean force) {
        if (force) forceRedraw = true;
        redraw();
    }

    public static void setVideoRenderMode(int renderMode) {
        if (surface != null) surface.setRenderMode(renderMode);
    }

    /** The core's current picture. */
    public Bitmap getBitmap() {
        return renderer.toBitmap(null);
    }

    /** Writes the core's current picture to file as PNG. */
    public static void createScreenshot(AndroidFile file) {
        try {
            Bitmap bitmap = surface.getBitmap();
            OutputStream out = file.openOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion
}
