package fentenix.graphics.opengl;

import android.opengl.GLES20;

import java.util.HashMap;

/**
 * GL textures by name, so that one image is loaded once and shared. deleteTexture runs on the GL
 * thread (EmuManager's graphic trash).
 */
public class TexturesManager {

	private static final HashMap<String, Integer> textures = new HashMap<String, Integer>();

	public static synchronized void addTexture(String name, int textureID) {
		textures.put(name, textureID);
	}

	/**
	 * Returns -1 when no texture has that name.
	 */
	public static synchronized int getTexture(String name) {
		Integer id = textures.get(name);
		return id == null ? -1 : id;
	}

	public static synchronized void deleteTexture(String name) {
		Integer id = textures.remove(name);
		if (id != null)
			GLES20.glDeleteTextures(1, new int[]{id}, 0);
	}
}
