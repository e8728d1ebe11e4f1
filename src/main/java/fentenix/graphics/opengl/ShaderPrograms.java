package fentenix.graphics.opengl;

import android.opengl.GLES20;

import fentenix.core.Screen;

/**
 * The shared GL programs, by the slots their users name: 0 flat colour (lines, rectangles),
 * 1 texture, 15 alpha mask tinted with a colour, 16 text with per-vertex colours. The objects
 * exist from the start, so references taken before init() stay valid after it.
 * Colours leave the shaders premultiplied by alpha.
 */
public class ShaderPrograms {

	private static final String VS_POSITION =
			"attribute vec4 aPosition;\n" +
			"uniform vec2 uScreen;\n" +
			"void main() {\n" +
			"  gl_Position = vec4(aPosition.x / uScreen.x * 2.0 - 1.0, 1.0 - aPosition.y / uScreen.y * 2.0, 0.0, 1.0);\n" +
			"}\n";

	private static final String VS_TEXTURE =
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"uniform vec2 uScreen;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = vec4(aPosition.x / uScreen.x * 2.0 - 1.0, 1.0 - aPosition.y / uScreen.y * 2.0, 0.0, 1.0);\n" +
			"  vTexCoord = aTexCoord;\n" +
			"}\n";

	private static final String VS_TEXT =
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"attribute vec4 aColor;\n" +
			"uniform vec2 uScreen;\n" +
			"varying vec2 vTexCoord;\n" +
			"varying vec4 vColor;\n" +
			"void main() {\n" +
			"  gl_Position = vec4(aPosition.x / uScreen.x * 2.0 - 1.0, 1.0 - aPosition.y / uScreen.y * 2.0, 0.0, 1.0);\n" +
			"  vTexCoord = aTexCoord;\n" +
			"  vColor = aColor;\n" +
			"}\n";

	private static final String FS_COLOR =
			"precision mediump float;\n" +
			"uniform vec4 uColor;\n" +
			"void main() {\n" +
			"  gl_FragColor = vec4(uColor.rgb * uColor.a, uColor.a);\n" +
			"}\n";

	private static final String FS_TEXTURE =
			"precision mediump float;\n" +
			"uniform sampler2D uTexture;\n" +
			"uniform float uOpacity;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(uTexture, vTexCoord) * uOpacity;\n" +
			"}\n";

	private static final String FS_MASK =
			"precision mediump float;\n" +
			"uniform sampler2D uTexture;\n" +
			"uniform float uOpacity;\n" +
			"uniform vec4 uColor;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  float a = texture2D(uTexture, vTexCoord).a * uOpacity;\n" +
			"  gl_FragColor = vec4(uColor.rgb * a, a);\n" +
			"}\n";

	private static final String FS_TEXT =
			"precision mediump float;\n" +
			"uniform sampler2D uTexture;\n" +
			"varying vec2 vTexCoord;\n" +
			"varying vec4 vColor;\n" +
			"void main() {\n" +
			"  float a = texture2D(uTexture, vTexCoord).a * vColor.a;\n" +
			"  gl_FragColor = vec4(vColor.rgb * a, a);\n" +
			"}\n";

	public static final ShaderProgram[] sp = new ShaderProgram[17];
	public static ShaderProgram lastShaderProgram;

	static {
		sp[0] = new ShaderProgram(VS_POSITION, FS_COLOR);
		sp[1] = new ShaderProgram(VS_TEXTURE, FS_TEXTURE);
		sp[15] = new ShaderProgram(VS_TEXTURE, FS_MASK);
		sp[16] = new ShaderProgram(VS_TEXT, FS_TEXT);
		GLLines.program = sp[0];
	}

	/**
	 * Builds every program in the new GL context (the renderer's onSurfaceCreated) and sets the
	 * blending that premultiplied colours need.
	 */
	public static void init() {
		for (ShaderProgram p : sp) {
			if (p != null)
				p.load();
		}
		lastShaderProgram = null;

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Makes p current. When the emulation view changed size, every program gets the new size
	 * first: uniforms stay with their program, and GLLines and GLText switch programs without it.
	 */
	public static void use(ShaderProgram p) {
		if (p.screenWidth != Screen.emuWidth || p.screenHeight != Screen.emuHeight) {
			for (ShaderProgram s : sp) {
				if (s == null)
					continue;
				GLES20.glUseProgram(s.id);
				GLES20.glUniform2f(s.screenHandle, Screen.emuWidth, Screen.emuHeight);
				s.screenWidth = Screen.emuWidth;
				s.screenHeight = Screen.emuHeight;
			}
			lastShaderProgram = null;
		}
		if (lastShaderProgram != p) {
			GLES20.glUseProgram(p.id);
			lastShaderProgram = p;
		}
	}
}
