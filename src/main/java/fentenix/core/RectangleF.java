/*
 * A mutable float rectangle, stored as its top-left corner plus its width and height.
 */
package fentenix.core;

public class RectangleF {
    public float left;
    public float top;
    public float width;
    public float height;

    public RectangleF(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
