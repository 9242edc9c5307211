/*
 * Maps the sign of an integer to a direction, and only NONE reports itself as inactive.
 */
package app.prompt;

public enum Direction {
    UP, DOWN, NONE(false);

    private final boolean active;

    public boolean isActive() {
        return active;
    }

    public boolean isUp() {
        return this == UP;
    }

    Direction() {
        this(true);
    }

    Direction(boolean active) {
        this.active = active;
    }

    /**
     * Only the sign counts: -7 gives DOWN, 0 gives NONE and 3 gives UP.
     */
    public static Direction fromSign(int sign) {
        return sign == 0 ? NONE : sign > 0 ? UP : DOWN;
    }
}
