package fentenix.graphics.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A bitmap drawn as a quad at position/size, in pixels of the emulation view. The GL texture is
 * made on the first load and reused by later loads. dispose() only forgets it: the texture itself
 * is deleted on the GL thread through TexturesManager.
 */
public class GLTexture {

	public static final int TEXTURE_MAPPING_NORMAL = 0;
	/**
	 * The picture turned a quarter clockwise, as Matrix.postRotate(90) turns a bitmap.
	 */
	public static final int TEXTURE_MAPPING_ROTATED_PLUS_90 = 1;
	public static final int TEXTURE_MAPPING_ROTATED_MINUS_90 = 2;

	// texture coordinates of the corners left-top, left-bottom, right-top, right-bottom
	private static final float[][] MAPPINGS = {
			{0, 0, 0, 1, 1, 0, 1, 1},
			{0, 1, 1, 1, 0, 0, 1, 0},
			{1, 0, 0, 0, 1, 1, 0, 1}
	};

	public ShaderProgram program = ShaderPrograms.sp[1];
	public final float[] position = new float[2];
	public final float[] size = new float[2];

	private float opacity = 1f;
	private int textureID = -1;
	private final boolean managed;
	private final String name;

	private final FloatBuffer vertexBuffer;
	private final FloatBuffer textureBuffer;

	public GLTexture() {
		this(false, null);
	}

	/**
	 * A managed texture is registered with TexturesManager under name when it is made.
	 */
	public GLTexture(boolean managed, String name) {
		this.managed = managed;
		this.name = name;
		vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		textureBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		setTextureVertex(TEXTURE_MAPPING_NORMAL);
	}

	public void set(float x, float y, float width, float height) {
		position[0] = x;
		position[1] = y;
		size[0] = width;
		size[1] = height;
		float r = x + width, b = y + height;
		vertexBuffer.put(new float[]{x, y, x, b, r, y, r, b});
		vertexBuffer.position(0);
	}

	/**
	 * Moves the quad and keeps its size.
	 */
	public void set(float x, float y) {
		set(x, y, size[0], size[1]);
	}

	public void setTextureVertex(int mapping) {
		textureBuffer.put(MAPPINGS[mapping]);
		textureBuffer.position(0);
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	public int getTextureID() {
		return textureID;
	}

	public void setTextureID(int textureID) {
		this.textureID = textureID;
	}

	public boolean isEmpty() {
		return textureID == -1;
	}

	public void loadGLTexture(Bitmap bitmap) {
		if (textureID == -1) {
			int[] ids = new int[1];
			GLES20.glGenTextures(1, ids, 0);
			textureID = ids[0];
			if (managed)
				TexturesManager.addTexture(name, textureID);
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	public void draw() {
		if (textureID == -1)
			return;

		ShaderPrograms.use(program);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
		GLES20.glUniform1f(program.opacityHandle, opacity);

		GLES20.glEnableVertexAttribArray(program.positionHandle);
		GLES20.glVertexAttribPointer(program.positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(program.texCoordLoc);
		GLES20.glVertexAttribPointer(program.texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisableVertexAttribArray(program.positionHandle);
		GLES20.glDisableVertexAttribArray(program.texCoordLoc);
	}

	public void dispose() {
		textureID = -1;
	}
}
