/*
 * Custom view that paints its whole area a translucent white and then draws a red circle centred
 * on its bottom-right corner. Each constructor calls init, so the shared Paint exists before the
 * first draw.
 */
package ralrolia.magicbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GalleryDragView extends View {
    Paint paint;

    public GalleryDragView(Context context) {
        super(context);
        init();
    }

    public GalleryDragView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public GalleryDragView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        init();
    }

    public GalleryDragView(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // setColor also resets alpha, so alpha is set after each color. An alpha of 180 out of 255
        // leaves the white fill about 70 percent opaque, so content underneath shows through.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAlpha(180);
        canvas.drawPaint(paint);
        paint.setColor(Color.RED);
        paint.setAlpha(255);
        // A centre at (width, height) is the bottom-right corner, so only a quarter of the
        // radius-50 circle lands inside the view.
        canvas.drawCircle(getWidth(), getHeight(), 50, paint);
    }

    private void init() {
        paint = new Paint();
    }
}
