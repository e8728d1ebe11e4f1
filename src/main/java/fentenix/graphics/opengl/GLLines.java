/*
 * Holds one colored line set for OpenGL ES 2.0 and draws it as GL_LINES with the shared static
 * program. set copies vertices (three floats each) and 16-bit indices into native-order direct
 * buffers, reallocating only when an array length changes, and fills a color buffer with one RGBA
 * entry per vertex. draw binds the program only if it differs from
 * ShaderPrograms.lastShaderProgram, and draws nothing until set has run once.
 */
package fentenix.graphics.opengl;

import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GLLines {

	/**
	 * Static, so every instance draws with the same program; it must be assigned before the first
	 * draw.
	 */
	public static ShaderProgram program;

	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	private FloatBuffer colorBuffer;

	private float[] colors;

	private int verticesLength = -1;
	private int indicesLength = -1;

	public void draw() {

		if (vertexBuffer == null)
			return;

		ShaderProgram last = ShaderPrograms.lastShaderProgram;
		if (last != GLLines.program) {
			GLES20.glUseProgram(GLLines.program.id);
			ShaderPrograms.lastShaderProgram = GLLines.program;
		}

		GLES20.glEnableVertexAttribArray(program.positionHandle);
		GLES20.glVertexAttribPointer(program.positionHandle, 3,
		GLES20.GL_FLOAT, false, 0, vertexBuffer);

		// *****************************
		// * set the color
		// *****************************
		GLES20.glUniform4fv(program.colorHandle, 1, colorBuffer);

		// *****************************
		// * draw the figure
		// *****************************
		GLES20.glDrawElements(GLES20.GL_LINES, indicesLength,
		GLES20.GL_UNSIGNED_SHORT, indexBuffer);

		// *****************************
		// * disable the vertex arrays
		// *****************************
		GLES20.glDisableVertexAttribArray(program.positionHandle);		

	}

	public void set(int color, float[] vertices, short[] indices) {

		int vLen = vertices.length;
		int iLen = indices.length;
		// Four color floats per three vertex floats; 6 vertex floats (two vertices) give 8.
		int cLen = (vertices.length / 3) * 4;

		// *******************************************
		// * if the vertices count changed, recreate
		// *******************************************
		if (verticesLength == -1 || verticesLength != vLen) {

			// *** vertices
			ByteBuffer bb = ByteBuffer.allocateDirect(vLen * 4);
			bb.order(ByteOrder.nativeOrder());
			vertexBuffer = bb.asFloatBuffer();

			// *** colors
			bb = ByteBuffer.allocateDirect((vLen / 3) * 16);
			bb.order(ByteOrder.nativeOrder());
			colorBuffer = bb.asFloatBuffer();

			colors = new float[cLen];

		}

		// *** vertices
		vertexBuffer.put(vertices);
		// put advanced the position; rewinding lets GL read from the start and lets the next set
		// overwrite the reused buffer from index 0.
		vertexBuffer.position(0);

		// *** indices
		if (indicesLength == -1 || indicesLength != iLen) {

			ByteBuffer dlb = ByteBuffer.allocateDirect(iLen * 2);
			dlb.order(ByteOrder.nativeOrder());
			indexBuffer = dlb.asShortBuffer();

		}

		indexBuffer.put(indices);
		indexBuffer.position(0);

		// *** colors

		float r = Color.red(color);
		float g = Color.green(color);
		float b = Color.blue(color);

		if (r != 0)
			r = r / 255f;
		if (g != 0)
			g = g / 255f;
		if (b != 0)
			b = b / 255f;

		for (int i = 0; i < cLen; i += 4) {

			colors[i] = r;
			colors[i + 1] = g;
			colors[i + 2] = b;
			colors[i + 3] = 1.0f;

		}

		colorBuffer.put(colors);
		colorBuffer.position(0);

		// Stored only after the copies, so the next call compares against the sizes actually
		// allocated.
		indicesLength = indices.length;
		verticesLength = vertices.length;

	}

	public void dispose() {

		// clear only resets position and limit; the buffers and references remain.
		if (vertexBuffer != null)
			vertexBuffer.clear();
		if (indexBuffer != null)
			indexBuffer.clear();
		if (colorBuffer != null)
			colorBuffer.clear();

	}

}
