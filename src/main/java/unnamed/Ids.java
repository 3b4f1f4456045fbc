/*
 * Copies each view id the widget code names into a static int constant equal to its R.id field, so
 * either name compares equal.
 */
package unnamed;

import com.brimeno.brainapp.R;

/** The R.id ids of com.brimeno.brainapp that the widget uses. */
public final class Ids {

    private Ids() {
    }

    /**
     * The tests read countdown_timer as a Chronometer counting down to the next local midnight.
     */
    public static final int countdown_timer = R.id.countdown_timer;
    /**
     * day1 to day5 run oldest first, from four days ago to today. Each day has freezed, streak and
     * default images, and a day in both the frozen and streak lists shows freezed.
     */
    public static final int day1 = R.id.day1;
    public static final int day1_image_default = R.id.day1_image_default;
    public static final int day1_image_freezed = R.id.day1_image_freezed;
    public static final int day1_image_streak = R.id.day1_image_streak;
    public static final int day2 = R.id.day2;
    public static final int day2_image_default = R.id.day2_image_default;
    public static final int day2_image_freezed = R.id.day2_image_freezed;
    public static final int day2_image_streak = R.id.day2_image_streak;
    public static final int day3 = R.id.day3;
    public static final int day3_image_default = R.id.day3_image_default;
    public static final int day3_image_freezed = R.id.day3_image_freezed;
    public static final int day3_image_streak = R.id.day3_image_streak;
    public static final int day4 = R.id.day4;
    public static final int day4_image_default = R.id.day4_image_default;
    public static final int day4_image_freezed = R.id.day4_image_freezed;
    public static final int day4_image_streak = R.id.day4_image_streak;
    public static final int day5 = R.id.day5;
    public static final int day5_image_default = R.id.day5_image_default;
    public static final int day5_image_freezed = R.id.day5_image_freezed;
    public static final int day5_image_streak = R.id.day5_image_streak;
    /**
     * rectangle_between_N_M links day N with day M.
     */
    public static final int rectangle_between_1_2 = R.id.rectangle_between_1_2;
    public static final int rectangle_between_2_3 = R.id.rectangle_between_2_3;
    public static final int rectangle_between_3_4 = R.id.rectangle_between_3_4;
    public static final int rectangle_between_4_5 = R.id.rectangle_between_4_5;
    /**
     * streak_count holds the count in the completed layout and x_day_streak in the not-completed
     * ones, for example "2 day streak".
     */
    public static final int streak_count = R.id.streak_count;
    public static final int streak_icon = R.id.streak_icon;
    public static final int streak_icon_and_text_row = R.id.streak_icon_and_text_row;
    /**
     * time_to_practice holds the action line, which the tests expect as "Time to practice",
     * "Repair your streak" or "The silence got louder".
     */
    public static final int time_to_practice = R.id.time_to_practice;
    public static final int today_completed = R.id.today_completed;
    /**
     * Outside the lost state the tests see the *_bg_v2 views in use, with today_completed_bg gone.
     */
    public static final int today_completed_bg = R.id.today_completed_bg;
    public static final int today_completed_bg_v2 = R.id.today_completed_bg_v2;
    public static final int today_not_completed = R.id.today_not_completed;
    public static final int today_not_completed_bg = R.id.today_not_completed_bg;
    public static final int today_not_completed_bg_v2 = R.id.today_not_completed_bg_v2;
    public static final int today_not_completed_timer = R.id.today_not_completed_timer;
    public static final int today_not_completed_timer_bg = R.id.today_not_completed_timer_bg;
    public static final int today_not_completed_timer_bg_v2 = R.id.today_not_completed_timer_bg_v2;
    /**
     * In the long-lost state the tests expect widget_root and streak_icon gone and
     * zero_day_streak_bg shown.
     */
    public static final int widget_root = R.id.widget_root;
    public static final int x_day_streak = R.id.x_day_streak;
    public static final int zero_day_streak = R.id.zero_day_streak;
    public static final int zero_day_streak_bg = R.id.zero_day_streak_bg;
}
