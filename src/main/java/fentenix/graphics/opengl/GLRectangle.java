package fentenix.graphics.opengl;

import android.graphics.Color;
import android.opengl.GLES20;

/**
 * The outline of a rectangle in one colour, in pixels of the emulation view.
 */
public class GLRectangle extends GLSquare {

	public void set(int color, float left, float top, float width, float height) {
		setColor(color, Color.alpha(color) / 255f);
		float r = left + width, b = top + height;
		setCorners(new float[]{left, top, r, top, r, b, left, b});
	}

	@Override
	public void draw() {
		draw(GLES20.GL_LINE_LOOP);
	}

	/**
	 * Frees the vertex data; set() makes it again.
	 */
	public void dispose() {
		vertexBuffer = null;
	}
}
