package unnamed;

public enum StreakState {
    ACTIVE_STREAK,
    LOST_STREAK,
    LONG_TIME_LOST_STREAK;

    /** The lost states draw a larger count and white action text on their dark backgrounds. */
    public boolean usesEmphasizedText() {
        return this != ACTIVE_STREAK;
    }
}
