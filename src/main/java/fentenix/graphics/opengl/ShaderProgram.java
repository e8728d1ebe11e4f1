package fentenix.graphics.opengl;

import android.opengl.GLES20;

/**
 * One GL program with the locations its users read. Positions are in pixels of the emulation
 * view (y down); the vertex shader maps them through the uniform uScreen.
 */
public class ShaderProgram {

	public int id;
	public int positionHandle = -1;
	public int texCoordLoc = -1;
	/**
	 * The attribute aColor where the program has one (per-vertex colours), else the uniform uColor.
	 */
	public int colorHandle = -1;
	public int opacityHandle = -1;
	public int screenHandle = -1;

	/**
	 * Screen size last handed to uScreen; 0 makes ShaderPrograms.use upload it again.
	 */
	int screenWidth, screenHeight;

	private final String vertexSource;
	private final String fragmentSource;

	public ShaderProgram(String vertexSource, String fragmentSource) {
		this.vertexSource = vertexSource;
		this.fragmentSource = fragmentSource;
	}

	/**
	 * Compiles and links the program in the current GL context. A new context needs a new load.
	 */
	public void load() {
		int vs = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fs = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

		id = GLES20.glCreateProgram();
		GLES20.glAttachShader(id, vs);
		GLES20.glAttachShader(id, fs);
		GLES20.glLinkProgram(id);

		positionHandle = GLES20.glGetAttribLocation(id, "aPosition");
		texCoordLoc = GLES20.glGetAttribLocation(id, "aTexCoord");
		colorHandle = GLES20.glGetAttribLocation(id, "aColor");
		if (colorHandle == -1)
			colorHandle = GLES20.glGetUniformLocation(id, "uColor");
		opacityHandle = GLES20.glGetUniformLocation(id, "uOpacity");
		screenHandle = GLES20.glGetUniformLocation(id, "uScreen");

		screenWidth = screenHeight = 0;
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
