package fentenix.graphics.opengl;

/**
 * One string queued in GLText: its position and its colour (r, g, b, a in 0..1).
 */
public class GLTextInfo {
	public String text;
	public float x;
	public float y;
	public float[] color = new float[4];
}
