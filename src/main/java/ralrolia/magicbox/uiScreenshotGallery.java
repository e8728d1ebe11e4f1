/*
 * Shows a full-screen gallery of screenshot files, newest first, browsed by horizontal swipes,
 * with actions to delete, share, broadcast the image as PNG bytes, or crop a region into a new
 * file. setFiles must be called before anything is shown: it fills filesList, sorts it by
 * modification time and opens the entry named by the static currentFilename, so a new gallery
 * reopens the last viewed screenshot. Crop mode lays cutView over the image; its position and size
 * are clamped to the displayed image bounds read from the GalleryView matrix, and saveCut maps
 * them back to bitmap pixels. While cropping, allowFling blocks swipes.
 */
package ralrolia.magicbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.controls.Dialog;

public class uiScreenshotGallery extends Dialog {
    /**
     * Static, so it outlives each dialog; the empty string means no file has been shown yet.
     */
    private static String currentFilename = "";
    File currentFile;
    private GalleryView screenshot;
    private View cutView;
    private ImageButton editButton;
    private ImageButton closeEditButton;
    private ImageButton saveButton;
    private ImageButton deleteButton;
    private ImageButton shareButton;
    private ImageButton sendDungButton;
    private boolean resizeEnabled;
    /**
     * minIndex, maxIndex and fileIndex index filesList; maxIndex is kept at the list size minus
     * one and fileIndex between the two.
     */
    private int minIndex = 0;
    private int maxIndex = 0;
    private int fileIndex = 0;
    /**
     * False while the crop overlay is shown, so swipes cannot change the image under it.
     */
    private boolean allowFling = true;
    List<File> filesList = new LinkedList<>();
    /**
     * The bitmap on screen, also the source for crops and for the broadcast.
     */
    Bitmap bmp;
    /**
     * x and y hold the overlay position minus the raw finger position at touch-down; prevX and
     * prevY hold the last finger position inside the overlay for resize deltas.
     */
    float x;
    float y;
    float prevX;
    float prevY;

    private void shareBitmap() {
        // The cast expects every list entry to be an AndroidFile, as showImage also does.
        AppGlobal.shareFile((AndroidFile) currentFile);
    }

    public uiScreenshotGallery(Context context) {
        super(context);
        setContentView(R.layout.screenshot_gallery);
        setCaption("genset_menu_gallery");
        screenshot = (GalleryView) findViewById(R.id.screenshot_image);
        screenshot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cutView = findViewById(R.id.cut_view);
        cutView.setVisibility(View.GONE);
        // touching the bottom-right corner resizes the cut area, elsewhere it moves it
        cutView.setOnTouchListener((view, event) -> {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The hot zone is the last 50 pixels on both axes; in a 200 by 200 overlay a
                    // touch at (160, 170) resizes, one at (160, 100) moves.
                    if (event.getX() > view.getWidth() - 50 && event.getY() > view.getHeight() - 50) {
                        resizeEnabled = true;
                    } else resizeEnabled = false;
                    // moveCutView adds the raw position back, keeping the grab offset: overlay at
                    // 100 and finger at 130 store -30, and a finger at 180 then puts the overlay
                    // at 150.
                    x = view.getX() - event.getRawX();
                    y = view.getY() - event.getRawY();
                    prevX = event.getX();
                    prevY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (resizeEnabled) resizeCutView(event);
                    else moveCutView(event);
                    break;
                default:
                    break;
            }
            return true;
        });
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.edit:
                        // Edit mode shows only close and save, so the file cannot be deleted,
                        // shared or sent mid-crop.
                        editButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        shareButton.setVisibility(View.GONE);
                        closeEditButton.setVisibility(View.VISIBLE);
                        saveButton.setVisibility(View.VISIBLE);
                        sendDungButton.setVisibility(View.GONE);
                        editMode();
                        break;
                    case R.id.close_edit:
                        closeEditMode();
                        break;
                    case R.id.save:
                        editButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.VISIBLE);
                        closeEditButton.setVisibility(View.GONE);
                        saveButton.setVisibility(View.GONE);
                        sendDungButton.setVisibility(View.VISIBLE);
                        saveCut();
                        break;
                    case R.id.delete:
                        AlertDialog.Builder builder = new AlertDialog.Builder(Global.context);
                        builder.setTitle("Delete");
                        builder.setMessage("Do you want to delete the screenshot?");
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteFile();
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    case R.id.share:
                        shareBitmap();
                        break;
                    case R.id.send:
                        sendBitmapToDungeonMapper();
                        break;
                }
            }
        };
        editButton = (ImageButton) findViewById(R.id.edit);
        editButton.setOnClickListener(listener);
        deleteButton = (ImageButton) findViewById(R.id.delete);
        deleteButton.setOnClickListener(listener);
        sendDungButton = (ImageButton) findViewById(R.id.send);
        sendDungButton.setOnClickListener(listener);
        shareButton = (ImageButton) findViewById(R.id.share);
        shareButton.setOnClickListener(listener);
        saveButton = (ImageButton) findViewById(R.id.save);
        saveButton.setOnClickListener(listener);
        closeEditButton = (ImageButton) findViewById(R.id.close_edit);
        closeEditButton.setOnClickListener(listener);
        editButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        closeEditButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        sendDungButton.setVisibility(View.VISIBLE);
        final GestureDetector gestureDetector = new GestureDetector(context, new ScrShotGestureDetector());
        screenshot.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return !gestureDetector.onTouchEvent(event);
            }

        });

        // Copies the current window attributes so that only width and height change to fill the
        // screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    /**
     * Restores the browsing buttons, hides the overlay and re-enables swipes without writing
     * anything.
     */
    private void closeEditMode() {
        editButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        closeEditButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        cutView.setVisibility(View.GONE);
        allowFling = true;
        sendDungButton.setVisibility(View.VISIBLE);
    }

    /**
     * Encodes the bitmap as PNG into memory and returns the bytes.
     */
    byte[] convertBitmapToByteArray(Bitmap bitmap) {
        byte[] bytes;
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bytes = stream.toByteArray();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    /**
     * Broadcasts the whole current bitmap as PNG bytes. The broadcast uses action
     * "ralrolia.magicbox" and sets the extra "action" to "screenshot".
     * FLAG_INCLUDE_STOPPED_PACKAGES lets apps that have never been started still receive it.
     */
    private void sendBitmapToDungeonMapper() {
        Intent intent = new Intent();
        intent.putExtra("action", "screenshot");
        byte[] bytes = convertBitmapToByteArray(bmp);
        intent.putExtra("data", bytes);
        intent.setAction("ralrolia.magicbox");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Global.context.sendBroadcast(intent);
    }

    /**
     * Acts only if the file is really deleted from disk. Removing the last one recycles the bitmap
     * and closes the dialog. Otherwise the index is clamped: with 5 files, deleting index 4 shows
     * the new index 3, while deleting index 2 shows its successor, now at index 2.
     */
    private void deleteFile() {
        if (currentFile.delete()) {
            filesList.remove(currentFile);

            if (filesList.size() == 0) {
                clear();
                this.dismiss();
                return;
            };

            maxIndex--;
            if (fileIndex > maxIndex) fileIndex = maxIndex;
            currentFile = filesList.get(fileIndex);
            setFile(currentFile);
        };
    }

    private void clear() {
        if (bmp != null) bmp.recycle();
    }

    /**
     * Appends to filesList; maxIndex from the array length matches the list only when the list
     * started empty.
     */
    public void setFiles(File[] fileList) {
        for (File f : fileList) {
            filesList.add(f);
        }
        maxIndex = fileList.length - 1;
        Collections.sort(filesList, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // Comparing f2 to f1 sorts by lastModified descending, so index 0 is the newest
                // file and larger indexes are older.
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });
        // Reopens the remembered file by name, or index 0 if none matches.
        fileIndex = getCurrentFileIndex();
        showImage();
    }

    /**
     * Decodes the file at fileIndex and records its name in currentFilename for the next gallery
     * opened.
     */
    private void showImage() {
        AndroidFile file = (AndroidFile) filesList.get(fileIndex);
        currentFile = file;
        bmp = Global.decodeFile(file);
        screenshot.setImageBitmap(bmp);

        currentFilename = currentFile.getName();
    }

    /**
     * Linear search by name; returns 0 when no name is stored or none matches.
     */
    private int getCurrentFileIndex() {
        int idx = 0;
        if (currentFilename.equals("")) return idx;
        for (File f : filesList) {
            if (f.getName().equals(currentFilename)) return idx;
            idx++;
        };
        return 0;
    }

    private class ScrShotGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * A fling counts when horizontal travel exceeds 120 pixels, horizontal speed exceeds 200,
         * and vertical drift is at most 250.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Returning true while cropping swallows the fling without changing the image.
            if (!allowFling) return true;
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Moves to the next, older file and stops at maxIndex.
                if (fileIndex < maxIndex) {
                    fileIndex++;
                    showImage();
                };
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // A left-to-right swipe moves to the newer file and stops at index 0.
                if (fileIndex <= minIndex) return super.onFling(e1,e2,velocityX,velocityY);
                fileIndex--;
                showImage();
            };
            return super.onFling(e1,e2,velocityX,velocityY);
        }

    }

    /**
     * Indexes 0, 4, 2 and 5 of the matrix are read as scale X, scale Y, translate X and translate
     * Y, following the layout of android.graphics.Matrix values, so w and h are the image size on
     * screen. The overlay starts at 100 dp square, shrunk to the image if smaller: a
     * 150-pixel-high image caps cutH at 150.
     */
    private void editMode() {
        allowFling = false;
        float sx = screenshot.matrix[0];
        float sy = screenshot.matrix[4];
        float x2 = screenshot.matrix[2];
        float y2 = screenshot.matrix[5];
        float w = sx * screenshot.getDrawable().getIntrinsicWidth();
        float h = sy * screenshot.getDrawable().getIntrinsicHeight();
        int cutW = Global.DensityToPixels(100);
        int cutH = Global.DensityToPixels(100);
        if (cutW > w) cutW = (int) w;
        if (cutH > h) cutH = (int) h;
        cutView.getLayoutParams().width = cutW;
        cutView.getLayoutParams().height = cutH;
        cutView.requestLayout();
        // Centres the overlay on the view pivot, which is the view centre by default.
        cutView.setX(screenshot.getPivotX() - cutW / 2);
        cutView.setY(screenshot.getPivotY() - cutH / 2);
        cutView.setVisibility(View.VISIBLE);
    }

    /**
     * Follows the finger while keeping the overlay inside the displayed image. Example: image at
     * x2 = 40, w = 400, overlay 100 wide; newX 380 is clamped to 340 and newX 10 to 40.
     */
    private void moveCutView(MotionEvent event) {
        float sx = screenshot.matrix[0];
        float sy = screenshot.matrix[4];
        float w = sx * screenshot.getDrawable().getIntrinsicWidth();
        float h = sy * screenshot.getDrawable().getIntrinsicHeight();
        float x2 = screenshot.matrix[2];
        float y2 = screenshot.matrix[5];
        int cutW = cutView.getLayoutParams().width;
        int cutH = cutView.getLayoutParams().height;
        float newX = event.getRawX() + x;
        float newY = event.getRawY() + y;
        if (newX < x2) newX = x2;
        else if (newX + cutW > x2 + w) newX = x2 + w - cutW;
        // A zero duration moves the overlay at once.
        cutView.animate().x(newX).setDuration(0).start();
        if (newY < y2) newY = y2;
        else if (newY + cutH > y2 + h) newY = y2 + h - cutH;
        cutView.animate().y(newY).setDuration(0).start();
    }

    /**
     * Grows or shrinks the overlay by the finger movement since the last event, capping its right
     * and bottom edges at the image edge. Example: cutX 300, image edge 440, width 120 plus delta
     * 30 is capped to 140.
     */
    private void resizeCutView(MotionEvent event) {
        float cutX = cutView.getX();
        float cutY = cutView.getY();
        int cutW = cutView.getLayoutParams().width;
        int cutH = cutView.getLayoutParams().height;
        float sx = screenshot.matrix[0];
        float sy = screenshot.matrix[4];
        float w = sx * screenshot.getDrawable().getIntrinsicWidth();
        float h = sy * screenshot.getDrawable().getIntrinsicHeight();
        float x2 = screenshot.matrix[2];
        float y2 = screenshot.matrix[5];
        float deltaX = event.getX() - prevX;
        float deltaY = event.getY() - prevY;
        float newW = cutW + deltaX;
        float newH = cutH + deltaY;
        if (cutX + newW > x2 + w) newW = x2 + w - cutX;
        if (cutY + newH > y2 + h) newH = y2 + h - cutY;
        // The 50-pixel minimum is applied after the edge cap, so it wins when both apply.
        if (newW < 50) newW = 50;
        if (newH < 50) newH = 50;
        cutView.getLayoutParams().width = (int) newW;
        cutView.getLayoutParams().height = (int) newH;
        cutView.requestLayout();
        // Updating the previous position keeps each delta relative to the last move event.
        prevX = event.getX();
        prevY = event.getY();
    }

    /**
     * Maps the overlay from screen to bitmap pixels by its share of the displayed size. Example:
     * image shown 800 wide from a 400-pixel bitmap, overlay at cutX 200 and 100 wide gives a crop
     * at x 100, 50 wide.
     */
    private void saveCut() {
        allowFling = true;
        cutView.setVisibility(View.GONE);
        float x2 = screenshot.matrix[2];
        float y2 = screenshot.matrix[5];
        float cutX = cutView.getX() - x2;
        float cutY = cutView.getY() - y2;
        // Uses the measured size of the overlay, not its layout params.
        int cutW = cutView.getWidth();
        int cutH = cutView.getHeight();
        float sx = screenshot.matrix[0];
        float sy = screenshot.matrix[4];
        float w = sx * screenshot.getDrawable().getIntrinsicWidth();
        float h = sy * screenshot.getDrawable().getIntrinsicHeight();
        int bmpW = bmp.getWidth();
        int bmpH = bmp.getHeight();
        int finalCutX = (int) ((cutX / w) * bmpW);
        int finalCutY = (int) ((cutY / h) * bmpH);
        int finalCutW = (int) (bmpW * (cutW / w));
        int finalCutH = (int) (bmpH * (cutH / h));
        Bitmap cutBitmap = Bitmap.createBitmap(bmp, finalCutX, finalCutY, finalCutW, finalCutH);
        // A random UUID name means a crop never overwrites an existing screenshot.
        AndroidFile file = new AndroidFile(Global.currentGameScreenShotsPath, UUID.randomUUID() + ".png");
        FileOutputStream out = null;
        boolean isSaved = false;
        try {
            out = (FileOutputStream) file.openOutputStream();
            isSaved = cutBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            };
        };
        // Bitmap.createBitmap can return the source itself when the crop covers all of it, so only
        // a distinct bitmap is recycled.
        if (cutBitmap != bmp) cutBitmap.recycle();
        // A crop that was not written is neither listed nor shown.
        if (!isSaved) {
            file.delete();
            return;
        }
        // The new file is appended; setFile then finds it by name and shows it.
        filesList.add(file);
        setFile(file);
    }

    /**
     * Remembers the name, recomputes maxIndex from the list size and fileIndex by name, then shows
     * the file.
     */
    public void setFile(File file) {
        currentFilename = file.getName();
        currentFile = file;
        maxIndex = filesList.size() - 1;
        fileIndex = getCurrentFileIndex();
        showImage();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // An open crop overlay is closed because its position was computed from the image layout
        // before the change.
        if (!allowFling) closeEditMode();
    }

}
