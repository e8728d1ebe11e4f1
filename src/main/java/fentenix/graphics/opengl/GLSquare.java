/*
 * Draws a rectangle in one colour through shared program 0. set or setCorners loads four corners
 * into a direct float buffer, and setColor stores RGBA. draw passes the corners as 2D positions,
 * filling with a triangle strip unless a subclass picks another primitive. Nothing is drawn before
 * the first set.
 */
package fentenix.graphics.opengl;

import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A filled rectangle in one colour, in pixels of the emulation view.
 */
public class GLSquare {

	private final float[] color = new float[]{0f, 0f, 0f, 1f};
	protected FloatBuffer vertexBuffer;

	public void set(float left, float top, float width, float height) {
		float r = left + width, b = top + height;
		// The corners go in strip order, left-top, left-bottom, right-top, right-bottom, so that
		// two triangles cover the rectangle. For example, set(10, 20, 30, 40) gives 10,20 10,60
		// 40,20 40,60.
		setCorners(new float[]{left, top, left, b, r, top, r, b});
	}

	protected void setCorners(float[] corners) {
		if (vertexBuffer == null)
			vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(corners);
		// Rewinding lets GL read from the first float and lets the next put overwrite the same
		// eight values.
		vertexBuffer.position(0);
	}

	/**
	 * The colour's own alpha is replaced by alpha (0..1).
	 */
	public void setColor(int color, float alpha) {
		this.color[0] = Color.red(color) / 255f;
		this.color[1] = Color.green(color) / 255f;
		this.color[2] = Color.blue(color) / 255f;
		this.color[3] = alpha;
	}

	public void draw() {
		draw(GLES20.GL_TRIANGLE_STRIP);
	}

	protected void draw(int primitive) {
		if (vertexBuffer == null)
			return;
		ShaderProgram program = ShaderPrograms.sp[0];
		ShaderPrograms.use(program);
		GLES20.glUniform4fv(program.colorHandle, 1, color, 0);
		GLES20.glEnableVertexAttribArray(program.positionHandle);
		GLES20.glVertexAttribPointer(program.positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glDrawArrays(primitive, 0, 4);
		GLES20.glDisableVertexAttribArray(program.positionHandle);
	}
}
