/*
 * Turns analog stick positions, with x growing right and y growing down, into Direction press and
 * release calls on the listener. onMove skips repeated positions and passes new ones to
 * solveCoordinates. That method first picks a direction from the dead zone, rotated, axis and
 * diagonal rules, then reports it if it differs from lastDirection. bits records which direction
 * indices are held, so presses go only to newly held directions and releases only to held ones.
 * With states on and four directions, a diagonal is reported as its two neighbouring odd indices
 * held together.
 */
package fentenix.joystick;

import java.util.Arrays;

import fentenix.core.Direction;

public class DirectionalJoystick {

    public interface DirectionalJoystickListener {
        public void onDirection(boolean isPressed, Direction direction);
    }

    public enum Type {
        Directional,
        DirectionalWithStates
    }

    /**
     * Radius of the neutral area, in the same units as x and y; a negative value turns it off.
     */
    public float deadZone = 0.2f;
    /**
     * Either this or directions == 8 lets the axis halves also yield diagonals.
     */
    public boolean useDiagonals = true;
    public boolean useStates = true;
    public int directions = 4;

    /**
     * When set, only the four diagonals are produced; see the quadrant rule in solveCoordinates.
     */
    public boolean rotated = false;
    /**
     * Keeps the last axis in the diagonal band, or the last diagonal in the axis band, when both
     * lie on the same side.
     */
    public boolean eightDirectionalFix = false;

    private float previousX = 0f;
    private float previousY = 0f;
    private Direction lastDirection = Direction.none;
    private float absX;
    private float absY;
    private boolean isHorizontal;

    public DirectionalJoystickListener event;

    /**
     * One flag per direction index, 1 while that direction is held.
     */
    private int[] bits = new int[8];

    /**
     * Returns false and sends nothing when the position equals the last one; the previous values
     * start at 0, so an initial (0, 0) is ignored.
     */
    public boolean onMove(float x, float y) {
        if (x == previousX && previousY == y) return false;
        solveCoordinates(x, y);
        previousX = x;
        previousY = y;
        return true;
    }

    /**
     * Steps one index clockwise or counter-clockwise: clockwise from 7 gives left_up, and
     * counter-clockwise from 0 gives left. For an even index both neighbours are odd.
     */
    private Direction getNearestDirection(boolean isClockwise, Direction direction) {
        if (isClockwise) {
            if (direction.getIndex() == 7)
                return Direction.left_up;
            return Direction.getDirectionByIndex(direction.getIndex() + 1);
        }
        if (direction.getIndex() == 0)
            return Direction.left;
        return Direction.getDirectionByIndex(direction.getIndex() - 1);
    }

    /**
     * Releases lastDirection if one is held; the caller then replaces lastDirection.
     */
    private void finishLastDirection() {
        if (lastDirection == Direction.none) return;
        if (event != null)
            event.onDirection(false, lastDirection);
        bits[lastDirection.getIndex()] = 0;
    }

    private void startNewDirection() {
        if (lastDirection == Direction.none) return;
        if (event != null)
            event.onDirection(true, lastDirection);
        bits[lastDirection.getIndex()] = 1;
    }

    /**
     * Releases every held odd index and marks the stick centred.
     */
    private void finishAllDirections() {
        for (int i = 1; i < 8; i += 2)
            if (bits[i] == 1) {
                if (event != null)
                    event.onDirection(false, Direction.getDirectionByIndex(i));
                bits[i] = 0;
            }
        lastDirection = Direction.none;
    }

    private void solveCoordinates(float x, float y) {
        if (x == previousX && previousY == y) return;

        // The dead-zone test compares squared lengths: with deadZone 0.2, a stick at (0.1, 0.1)
        // gives 0.02 ≤ 0.04 and stays none.
        Direction direction = Direction.none;
        absX = Math.abs(x);
        absY = Math.abs(y);
        // Ties, where |x| equals |y|, go to the vertical branch.
        isHorizontal = absX - absY > 0;

        // calculate direction
        if (deadZone >= 0 && !(x * x + y * y > deadZone * deadZone)) {
            // none
        } else if (rotated) {
            // Rotated mode picks one of four diagonals by quadrant; y below 0 means up. A stick
            // straight along an axis goes to the quadrant clockwise of it: up gives right_up.
            if (x < 0 && y <= 0) {
                direction = Direction.left_up;
            } else if (x >= 0 && y < 0) {
                direction = Direction.right_up;
            } else if (x > 0 && y >= 0) {
                direction = Direction.right_down;
            } else {
                direction = Direction.left_down;
            }
        } else if (isHorizontal) {
            if (directions == 8 || useDiagonals) {
                // The fix needs a previous direction: with lastDirection right, (0.8, 0.5) stays
                // right instead of becoming right_down.
                boolean fix = eightDirectionalFix && lastDirection != Direction.none;
                // Diagonal when |y| > |x| / 2: (0.8, 0.5) gives 1.0 > 0.8 and right_down, while
                // (0.8, 0.3) gives 0.6 and right.
                if (absY * 2 > absX) {
                    if (x > 0 && y > 0) {
                        direction = Direction.right_down;
                        if (fix && lastDirection == Direction.right) direction = Direction.right;
                    } else if (x > 0) {
                        direction = Direction.right_up;
                        if (fix && lastDirection == Direction.right) direction = Direction.right;
                    } else if (y > 0) {
                        direction = Direction.left_down;
                        if (fix && lastDirection == Direction.left) direction = Direction.left;
                    } else {
                        direction = Direction.left_up;
                        if (fix && lastDirection == Direction.left) direction = Direction.left;
                    }
                } else {
                    // In the axis band, the fix keeps a diagonal that was held on the same side of
                    // the x axis.
                    direction = x < 0 ? Direction.left : Direction.right;
                    if (fix) {
                        if (x < 0) {
                            if (lastDirection == Direction.left_down && y > 0)
                                direction = Direction.left_down;
                            if (lastDirection == Direction.left_up && y < 0)
                                direction = Direction.left_up;
                        } else {
                            if (lastDirection == Direction.right_down && y > 0)
                                direction = Direction.right_down;
                            if (lastDirection == Direction.right_up && y < 0)
                                direction = Direction.right_up;
                        }
                    }
                }
            } else {
                direction = x < 0 ? Direction.left : Direction.right;
            }
        } else {
            if (directions == 8 || useDiagonals) {
                boolean fix = eightDirectionalFix && lastDirection != Direction.none;
                // Same split for the vertical half, with the roles of x and y swapped.
                if (absX * 2 > absY) {
                    if (x > 0 && y > 0) {
                        direction = Direction.right_down;
                        if (fix && lastDirection == Direction.down) direction = Direction.down;
                    } else if (x > 0) {
                        direction = Direction.right_up;
                        if (fix && lastDirection == Direction.up) direction = Direction.up;
                    } else if (y > 0) {
                        direction = Direction.left_down;
                        if (fix && lastDirection == Direction.down) direction = Direction.down;
                    } else {
                        direction = Direction.left_up;
                        if (fix && lastDirection == Direction.up) direction = Direction.up;
                    }
                } else {
                    direction = y < 0 ? Direction.up : Direction.down;
                    if (fix) {
                        if (y < 0) {
                            if (lastDirection == Direction.left_up && x < 0)
                                direction = Direction.left_up;
                            if (lastDirection == Direction.right_up && x > 0)
                                direction = Direction.right_up;
                        } else {
                            if (lastDirection == Direction.left_down && x < 0)
                                direction = Direction.left_down;
                            if (lastDirection == Direction.right_down && x > 0)
                                direction = Direction.right_down;
                        }
                    }
                }
            } else {
                direction = y < 0 ? Direction.up : Direction.down;
            }
        }

        // Nothing is sent while the direction stays the same.
        if (direction != lastDirection) {
            if (!useStates) {
                // No states: report the new direction only
                if (event != null)
                    event.onDirection(false, direction);
            } else if (directions == 8 || rotated) {
                // 8 Directional Mode
                finishLastDirection();
                // Eight-way and rotated modes hold one direction at a time; moving to none only
                // releases, since startNewDirection skips none.
                lastDirection = direction;
                startNewDirection();
            } else if (direction == Direction.none) {
                // Centered: release everything
                finishAllDirections();
            } else if (direction.getIndex() % 2 == 0) {
                // Diagonal

                Direction near1 = getNearestDirection(true, direction);
                // Releases are sent before presses, and a neighbour that is already held, such as
                // the axis the stick came from, gets no new press.
                Direction near2 = getNearestDirection(false, direction);

                // off
                for (int i = 1; i < 8; i += 2) {
                    if (i != near1.getIndex() && i != near2.getIndex())
                        if (bits[i] == 1)
                            if (event != null)
                                event.onDirection(false, Direction.getDirectionByIndex(i));
                }

                // on
                if (bits[near1.getIndex()] != 1)
                    if (event != null)
                        event.onDirection(true, near1);
                if (bits[near2.getIndex()] != 1)
                    if (event != null)
                        event.onDirection(true, near2);

                // The loop above only sends releases, so clearing here drops their flags; then the
                // diagonal and both neighbours are marked held.
                Arrays.fill(bits, 0);
                bits[direction.getIndex()] = 1;
                bits[near1.getIndex()] = 1;
                bits[near2.getIndex()] = 1;
            } else {
                // X / Y

                // off
                for (int i = 1; i < 8; i += 2) {
                    // Releases every other held odd index, such as both neighbours left over from
                    // a diagonal.
                    if (i != direction.getIndex())
                        if (bits[i] == 1)
                            if (event != null)
                                event.onDirection(false, Direction.getDirectionByIndex(i));
                }

                // on
                if (bits[direction.getIndex()] != 1)
                    if (event != null)
                        event.onDirection(true, direction);

                // Also clears a diagonal's flag left over from an earlier state.
                Arrays.fill(bits, 0);
                bits[direction.getIndex()] = 1;
            }
            lastDirection = direction;
        }
    }
}
