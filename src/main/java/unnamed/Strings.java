/*
 * Copies the string resource ids the widget names into int constants equal to their R.string
 * fields.
 */
package unnamed;

import com.brimeno.brainapp.R;

/** The R.string ids of com.brimeno.brainapp that the widget uses. */
public final class Strings {

    private Strings() {
    }

    /**
     * In the tests these read "Repair your streak" and "The silence got louder".
     */
    public static final int repair_streak = R.string.repair_streak;
    public static final int silence_got_louder = R.string.silence_got_louder;
    public static final int streak_count = R.string.streak_count;
    public static final int time_to_practice = R.string.time_to_practice;
    public static final int x_day_streak = R.string.x_day_streak;
    public static final int x_days = R.string.x_days;
}
