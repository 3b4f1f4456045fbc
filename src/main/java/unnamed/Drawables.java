/*
 * Copies each drawable resource id the widget code names into a static int constant of the same
 * name, so code in this package uses them without importing R, and both forms compare equal.
 */
package unnamed;

import com.brimeno.brainapp.R;

/** The R.drawable ids of com.brimeno.brainapp that the widget uses. */
public final class Drawables {

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private Drawables() {
    }

    /**
     * The tests expect colored_rectangle_active between two neighbouring streak days and
     * colored_rectangle_inactive between a default day and a streak day.
     */
    public static final int colored_rectangle_active = R.drawable.colored_rectangle_active;
    public static final int colored_rectangle_inactive = R.drawable.colored_rectangle_inactive;
    /**
     * The tests expect the today backgrounds to take the current weekday's gradient, with Sunday
     * using sunday_gradient_v2 rather than sunday_gradient.
     */
    public static final int friday_gradient = R.drawable.friday_gradient;
    public static final int monday_gradient = R.drawable.monday_gradient;
    public static final int saturday_gradient = R.drawable.saturday_gradient;
    /**
     * In the tests, streak_icon marks the active state and streak_icon_zero_day the lost one.
     */
    public static final int streak_circle = R.drawable.streak_circle;
    public static final int streak_icon = R.drawable.streak_icon;
    public static final int streak_icon_zero_day = R.drawable.streak_icon_zero_day;
    /**
     * With streaks two days ago and yesterday, the tests expect streak_left_circle on the older
     * day and streak_right_circle on the newer one.
     */
    public static final int streak_left_circle = R.drawable.streak_left_circle;
    public static final int streak_rectangle = R.drawable.streak_rectangle;
    public static final int streak_right_circle = R.drawable.streak_right_circle;
    public static final int sunday_gradient = R.drawable.sunday_gradient;
    public static final int sunday_gradient_v2 = R.drawable.sunday_gradient_v2;
    public static final int thursday_gradient = R.drawable.thursday_gradient;
    /**
     * The tests pick the completed wrappers by weekday: Monday 1, Tuesday 2, Wednesday 3 and
     * Friday 5. Thursday, Saturday and Sunday take 8, 9 and 10 in odd weeks of the year, or 4, 6
     * and 7 in even ones.
     */
    public static final int today_completed_10_wrapper = R.drawable.today_completed_10_wrapper;
    public static final int today_completed_1_wrapper = R.drawable.today_completed_1_wrapper;
    public static final int today_completed_2_wrapper = R.drawable.today_completed_2_wrapper;
    public static final int today_completed_3_wrapper = R.drawable.today_completed_3_wrapper;
    public static final int today_completed_4_wrapper = R.drawable.today_completed_4_wrapper;
    public static final int today_completed_5_wrapper = R.drawable.today_completed_5_wrapper;
    public static final int today_completed_6_wrapper = R.drawable.today_completed_6_wrapper;
    public static final int today_completed_7_wrapper = R.drawable.today_completed_7_wrapper;
    public static final int today_completed_8_wrapper = R.drawable.today_completed_8_wrapper;
    public static final int today_completed_9_wrapper = R.drawable.today_completed_9_wrapper;
    public static final int today_not_completed_1_wrapper = R.drawable.today_not_completed_1_wrapper;
    public static final int today_not_completed_2_wrapper = R.drawable.today_not_completed_2_wrapper;
    public static final int today_not_completed_3_wrapper = R.drawable.today_not_completed_3_wrapper;
    public static final int today_not_completed_4_wrapper = R.drawable.today_not_completed_4_wrapper;
    public static final int today_not_completed_5_wrapper = R.drawable.today_not_completed_5_wrapper;
    public static final int today_not_completed_6_wrapper = R.drawable.today_not_completed_6_wrapper;
    public static final int today_not_completed_7_wrapper = R.drawable.today_not_completed_7_wrapper;
    public static final int today_not_completed_timer_1_wrapper = R.drawable.today_not_completed_timer_1_wrapper;
    public static final int today_not_completed_timer_2_wrapper = R.drawable.today_not_completed_timer_2_wrapper;
    public static final int today_not_completed_timer_3_wrapper = R.drawable.today_not_completed_timer_3_wrapper;
    public static final int today_not_completed_timer_4_wrapper = R.drawable.today_not_completed_timer_4_wrapper;
    public static final int today_not_completed_timer_5_wrapper = R.drawable.today_not_completed_timer_5_wrapper;
    public static final int today_not_completed_timer_6_wrapper = R.drawable.today_not_completed_timer_6_wrapper;
    public static final int today_not_completed_timer_7_wrapper = R.drawable.today_not_completed_timer_7_wrapper;
    public static final int tuesday_gradient = R.drawable.tuesday_gradient;
    public static final int wednesday_gradient = R.drawable.wednesday_gradient;
    /**
     * In the lost state the tests expect zero_day_gradient and zero_day_streak_1_wrapper; in the
     * long-lost state zero_day_streak_bg_wrapper fills the separate background view.
     */
    public static final int zero_day_gradient = R.drawable.zero_day_gradient;
    public static final int zero_day_streak_1_wrapper = R.drawable.zero_day_streak_1_wrapper;
    public static final int zero_day_streak_2_wrapper = R.drawable.zero_day_streak_2_wrapper;
    public static final int zero_day_streak_bg_wrapper = R.drawable.zero_day_streak_bg_wrapper;
}
