package fentenix.graphics.opengl;

import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The outline of a rectangle in one colour, in pixels of the emulation view.
 */
public class GLRectangle {

	public ShaderProgram program = ShaderPrograms.sp[0];
	public final float[] position = new float[2];
	public final float[] size = new float[2];
	public final float[] color = new float[]{0f, 0f, 0f, 1f};

	private FloatBuffer vertexBuffer;

	public void set(int color, float left, float top, float width, float height) {
		this.color[0] = Color.red(color) / 255f;
		this.color[1] = Color.green(color) / 255f;
		this.color[2] = Color.blue(color) / 255f;
		this.color[3] = Color.alpha(color) / 255f;
		position[0] = left;
		position[1] = top;
		size[0] = width;
		size[1] = height;

		if (vertexBuffer == null)
			vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		float r = left + width, b = top + height;
		vertexBuffer.put(new float[]{left, top, r, top, r, b, left, b});
		vertexBuffer.position(0);
	}

	public void draw() {
		if (vertexBuffer == null)
			return;

		ShaderPrograms.use(program);
		GLES20.glUniform4fv(program.colorHandle, 1, color, 0);
		GLES20.glEnableVertexAttribArray(program.positionHandle);
		GLES20.glVertexAttribPointer(program.positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
		GLES20.glDisableVertexAttribArray(program.positionHandle);
	}

	/**
	 * Frees the vertex data; set() makes it again.
	 */
	public void dispose() {
		vertexBuffer = null;
	}
}
