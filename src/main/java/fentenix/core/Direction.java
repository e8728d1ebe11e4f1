package fentenix.core;

/**
 * The eight directions form a ring by index: 0 left_up, 1 up, 2 right_up, 3 right, 4 right_down,
 * 5 down, 6 left_down, 7 left. Straight directions have odd indices.
 */
public enum Direction {
    left_up(0),
    up(1),
    right_up(2),
    right(3),
    right_down(4),
    down(5),
    left_down(6),
    left(7),
    none(-1);

    private final int index;

    Direction(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static Direction getDirectionByIndex(int index) {
        for (Direction d : values()) {
            if (d.index == index)
                return d;
        }
        return none;
    }
}
