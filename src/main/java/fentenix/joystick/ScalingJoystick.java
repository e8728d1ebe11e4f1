package fentenix.joystick;

/**
 * Maps a finger position around a centre to an absolute position around a middle point. The
 * finger covers the parent's half size less the margin; at that distance (or beyond) the result
 * reaches 0 or twice the middle. Example: middle 500, parent 300 wide, margin 50, centre 150: a
 * finger at 250 gives 500 + (100 / 100) * 500 = 1000.
 */
public class ScalingJoystick {

    public interface ScalingJoystickListener {
        void onScale(float x, float y);
    }

    private final ScalingJoystickListener listener;
    private float margin;
    private float parentWidth, parentHeight;
    private float centerX, centerY;
    private float middleX, middleY;

    public ScalingJoystick(ScalingJoystickListener listener) {
        this.listener = listener;
    }

    public void set(float margin, float parentWidth, float parentHeight, float centerX, float centerY, float middleX, float middleY) {
        this.margin = margin;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
        this.centerX = centerX;
        this.centerY = centerY;
        this.middleX = middleX;
        this.middleY = middleY;
    }

    public void onMove(float x, float y) {
        float reachX = parentWidth / 2 - margin;
        float reachY = parentHeight / 2 - margin;

        float nx = Math.max(-1f, Math.min(1f, (x - centerX) / reachX));
        float ny = Math.max(-1f, Math.min(1f, (y - centerY) / reachY));

        listener.onScale(middleX + nx * middleX, middleY + ny * middleY);
    }
}
