package fentenix.graphics.opengl;

import android.opengl.GLES20;

/**
 * An alpha mask painted in one colour (red, green, blue in 0..1) at the texture's opacity.
 */
public class GLColorMaskTexture extends GLTexture {

	public float red = 1f, green = 1f, blue = 1f;

	public GLColorMaskTexture(boolean managed, String name) {
		super(managed, name);
		program = ShaderPrograms.sp[15];
	}

	@Override
	public void draw() {
		if (isEmpty())
			return;
		ShaderPrograms.use(program);
		GLES20.glUniform4f(program.colorHandle, red, green, blue, 1f);
		super.draw();
	}
}
