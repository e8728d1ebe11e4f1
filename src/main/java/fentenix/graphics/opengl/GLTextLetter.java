package fentenix.graphics.opengl;

/**
 * A character of the GLText atlas: its glyph bounds and its slot (x, y) in the atlas.
 */
public class GLTextLetter {
	/**
	 * Height of one atlas row, the tallest glyph of the set.
	 */
	public static int rowHeight;

	public char chr;
	public int width;
	public int height;
	public int left;
	public int top;
	public int x;
	public int y;
}
