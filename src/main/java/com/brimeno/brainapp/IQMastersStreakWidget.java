/*
 * Renders a home-screen streak widget from counters and comma-separated lists of epoch-millisecond
 * dates stored in SharedPreferences. onUpdate parses those lists and may spend a stored freeze on
 * a missed yesterday, writing the result back. Then, for each widget instance, it derives an
 * effective streak and picks one of three layouts by today's completion and the hour. For
 * v2-design variants it also resolves a streak state. It fills day circles, texts, backgrounds and
 * a deep-link tap intent into RemoteViews. Most date checks compare LocalDates in the system zone;
 * only the yesterday check in onUpdate uses a window in local-midnight milliseconds. Each update
 * ends by scheduling an exact 18:00 update broadcast and WorkManager requests for the next
 * midnight and 18:00, and onReceive routes update broadcasts back into onUpdate.
 */
package com.brimeno.brainapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import es.antonborri.home_widget.HomeWidgetPlugin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import unnamed.ArrayHelpers;
import unnamed.CollectionHelpers;
import unnamed.Drawables;
import unnamed.Equality;
import unnamed.Errors;
import unnamed.Ids;
import unnamed.Layouts;
import unnamed.ListHelpers;
import unnamed.LongParsing;
import unnamed.StreakState;
import unnamed.StringSplitting;
import unnamed.Strings;
import unnamed.ValuePair;
import unnamed.WidgetVariant;

/**
 * Keeps no mutable state between calls; each broadcast recomputes everything from preferences and
 * the current clock.
 */
public class IQMastersStreakWidget extends AppWidgetProvider {

    /**
     * Fixed variant for this provider. It decides v2 design use, streak icon size, message key
     * choice and the variant name sent in the tap URI.
     */
    public final WidgetVariant variantProvider = WidgetVariant.Qimo;

    /**
     * All rendering code reads the variant through this getter rather than the field directly.
     */
    public WidgetVariant getVariantProvider() {
        return this.variantProvider;
    }

    /**
     * True when any timestamp in either list falls on today's local date. The two lists are
     * treated alike, so argument order does not matter, and two empty lists give false.
     */
    public final boolean isTodayCompleted(@NonNull List<Long> dates, @NonNull List<Long> otherDates) {
        LocalDate today = LocalDate.now();

        boolean completedInDates = false;
        for (Long date : dates) {
            // The comparison is by calendar day in the system zone, so any time of day counts as
            // completion.
            if (toLocalDate(date).isEqual(today)) {
                completedInDates = true;
                break;
            }
        }

        boolean completedInOtherDates = false;
        for (Long date : otherDates) {
            if (toLocalDate(date).isEqual(today)) {
                completedInOtherDates = true;
                break;
            }
        }

        return completedInDates || completedInOtherDates;
    }

    /**
     * The streak is valid if yesterday is present in streakDates or freezedDates,
     * or if today is already completed; otherwise streak is considered lost (zero day).
     */
    public final int effectiveStreak(@NonNull List<Long> freezedDates,
                                     @NonNull List<Long> streakDates,
                                     int streakCount) {
        // Yesterday is computed from the clock at call time. Stored timestamps only need to fall
        // somewhere on that local day, not at its midnight.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        boolean yesterdayInFreezed = false;
        for (Long date : freezedDates) {
            if (toLocalDate(date).isEqual(yesterday)) {
                yesterdayInFreezed = true;
                break;
            }
        }

        boolean yesterdayInStreak = false;
        for (Long date : streakDates) {
            if (toLocalDate(date).isEqual(yesterday)) {
                yesterdayInStreak = true;
                break;
            }
        }

        // Passing freezed first and streak second is harmless because isTodayCompleted ORs both
        // lists.
        boolean todayCompleted = isTodayCompleted(freezedDates, streakDates);

        // Example: streakCount 7, latest streak date two days ago, no freeze and nothing today
        // gives 0. A freezed date on yesterday keeps 7, and so does any entry dated today.
        return (yesterdayInStreak || yesterdayInFreezed || todayCompleted) ? streakCount : 0;
    }

    /**
     * Builds the ordered list of 5 day-of-week labels (e.g. "M", "T", "W", "T", "F"),
     * going back from 4 days ago to today.
     */
    public final List<String> lastFiveDayLabels() {
        // i runs from 4 down to 0, so index 0 is four days ago and index 4 is today. This matches
        // the slot order updateDayView uses for day1..day5.
        List<String> days = new ArrayList<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("E", Locale.getDefault());
        for (int i = 4; i >= 0; i--) {
            // Only the first character of the locale's short weekday name is kept and upper-cased.
            // Different days can therefore share a letter, as Tuesday and Thursday do in English.
            String shortForm = String.valueOf(formatter.format(LocalDate.now().minusDays(i)).charAt(0)).toUpperCase(Locale.ROOT);
            days.add(shortForm);
        }
        return days;
    }

    /**
     * Wires up the 5 streak circles. Returns a boolean[5] where each element
     * indicates whether that day is shown as a (non-freezed) streak day.
     */
    private boolean[] updateDayViews(RemoteViews views,
                                     @NonNull List<Long> streakDates,
                                     @NonNull List<Long> freezedDates) {
        // Slot i of the result belongs to the day(i+1) views; updateDayCircles and
        // updateConnectorBackgrounds read it to shape the row, so this must run before them.
        boolean[] dayActive = new boolean[5];
        for (int i = 0; i < 5; i++) {
            int freezed = dayImageFreezed(i);
            int streak = dayImageStreak(i);
            int def = dayImageDefault(i);
            dayActive[i] = updateDayView(views, freezed, streak, def, i, streakDates, freezedDates);
        }
        return dayActive;
    }

    /**
     * Picks each streak day's background so that adjacent streak days join into one shape.
     */
    public final void updateDayCircles(RemoteViews views, boolean[] dayActive) {
        // Only the streak image backgrounds change here; which of the three images is visible was
        // already decided by updateDayView.
        List<Integer> dayImages = ListHelpers.listOf(new Integer[]{
                Ids.day1_image_streak,
                Ids.day2_image_streak,
                Ids.day3_image_streak,
                Ids.day4_image_streak,
                Ids.day5_image_streak
        });

        int n = dayImages.size();
        for (int i = 0; i < n; i++) {
            // Inactive slots get the plain circle, so they never join a neighbour's shape.
            if (!dayActive[i]) {
                views.setInt(dayImages.get(i), "setBackgroundResource", Drawables.streak_circle);
                continue;
            }

            // Neighbours outside 0..4 count as inactive, so slot 0 never joins left and the last
            // slot never joins right.
            boolean connectedLeft = i > 0 && dayActive[i - 1];
            boolean connectedRight = i < ArrayHelpers.lastIndex(dayActive) && dayActive[i + 1];

            // Example: dayActive {true,true,false,true,false}. Slot 0 gets the left-rounded shape
            // and slot 1 the right-rounded one. Slot 3 stands alone and gets the plain circle, as
            // do inactive slots 2 and 4.
            int bg;
            if (connectedLeft && connectedRight) {
                bg = Drawables.streak_rectangle;
            } else if (connectedLeft) {
                bg = Drawables.streak_right_circle;
            } else if (connectedRight) {
                bg = Drawables.streak_left_circle;
            } else {
                bg = Drawables.streak_circle;
            }

            views.setInt(dayImages.get(i), "setBackgroundResource", bg);
        }
    }

    /**
     * Connector k sits between slot k and k+1 and is colored only when both are active. With
     * {true,true,false,true,false} only the first connector is active. dayActive needs at least
     * five entries.
     */
    public final void updateConnectorBackgrounds(RemoteViews views, boolean[] dayActive) {
        List<Integer> connectors = ListHelpers.listOf(new Integer[]{
                Ids.rectangle_between_1_2,
                Ids.rectangle_between_2_3,
                Ids.rectangle_between_3_4,
                Ids.rectangle_between_4_5
        });

        for (int i = 0; i < 4; i++) {
            int bg = (dayActive[i] && dayActive[i + 1])
                    ? Drawables.colored_rectangle_active
                    : Drawables.colored_rectangle_inactive;
            views.setInt(connectors.get(i), "setBackgroundResource", bg);
        }
    }

    /**
     * Shows the appropriate day circle (freezed / streak / default) for the
     * given index and returns whether it is shown as a streak day.
     */
    public final boolean updateDayView(RemoteViews views,
                                       int freezedDrawable,
                                       int streakDrawable,
                                       int defaultDrawable,
                                       int dayIndex,
                                       List<Long> streakDates,
                                       List<Long> freezedDates) {
        // All three images for the slot are hidden first, so exactly one ends up visible.
        views.setViewVisibility(freezedDrawable, View.GONE);
        views.setViewVisibility(streakDrawable, View.GONE);
        views.setViewVisibility(defaultDrawable, View.GONE);

        // dayIndex 0 maps to four days ago and 4 maps to today, the same order as
        // lastFiveDayLabels.
        LocalDate dayDate = LocalDate.now().minusDays(4L - dayIndex);
        boolean isFreezed = false;
        for (Long date : freezedDates) {
            if (toLocalDate(date).isEqual(dayDate)) {
                isFreezed = true;
                break;
            }
        }

        boolean isStreak = false;
        for (Long date : streakDates) {
            if (toLocalDate(date).isEqual(dayDate)) {
                isStreak = true;
                break;
            }
        }

        // A freezed date wins over a streak date on the same day. Freezed days return false, so
        // they break the joined streak shape. The freeze step in onUpdate adds yesterday to both
        // lists, and that day therefore renders as freezed.
        if (isFreezed) {
            views.setViewVisibility(freezedDrawable, View.VISIBLE);
            return false;
        }

        if (isStreak) {
            views.setViewVisibility(streakDrawable, View.VISIBLE);
            return true;
        }

        views.setViewVisibility(defaultDrawable, View.VISIBLE);
        return false;
    }

    /**
     * Only variants with the v2 design distinguish lost states: 5 or more days
     * since the last activity is a long-lost streak, a zero streak after having
     * had one is a just-lost streak.
     */
    public final StreakState resolveStreakState(int currentStreak,
                                                boolean hasEverHadStreak,
                                                int daysSinceLastActivity,
                                                WidgetVariant variant) {

        // Non-v2 variants always report ACTIVE_STREAK, so the lost-state texts, icons and
        // backgrounds never appear for them.
        if (!variant.usesV2Design()) {
            return StreakState.ACTIVE_STREAK;
        }

        // The day count is checked before the zero-streak test. With 6 days since last activity
        // the result is LONG_TIME_LOST_STREAK even when hasEverHadStreak is true and the streak is
        // 0. With 2 days, hasEverHadStreak and streak 0 it is LOST_STREAK.
        if (daysSinceLastActivity >= 5) {
            return StreakState.LONG_TIME_LOST_STREAK;
        }

        // A user who never had a streak stays ACTIVE_STREAK at zero, so they get the practice
        // texts and message key rather than the lost-streak ones.
        if (hasEverHadStreak && currentStreak == 0) {
            return StreakState.LOST_STREAK;
        }

        return StreakState.ACTIVE_STREAK;
    }

    /**
     * The views written depend on innerLayoutId, because each layout holds different text views.
     * dayLabels needs at least five entries in lastFiveDayLabels order.
     */
    public final void bindTexts(@NonNull Context ctx,
                                @NonNull RemoteViews views,
                                int innerLayoutId,
                                @NonNull List<String> dayLabels,
                                int streak,
                                @NonNull StreakState streakState,
                                int daysSinceLastActivity) {

        // The completed layout only shows the count; no day labels or action text are set for it.
        if (innerLayoutId == Ids.today_completed) {

            String streakCountText = ctx.getString(Strings.streak_count, streak);
            views.setTextViewText(Ids.streak_count, streakCountText);

        } else if (innerLayoutId == Ids.today_not_completed_timer) {

            views.setTextViewText(Ids.day1, dayLabels.get(0));
            views.setTextViewText(Ids.day2, dayLabels.get(1));
            views.setTextViewText(Ids.day3, dayLabels.get(2));
            views.setTextViewText(Ids.day4, dayLabels.get(3));
            views.setTextViewText(Ids.day5, dayLabels.get(4));

            String xDayStreak = ctx.getString(Strings.x_day_streak, streak);
            views.setTextViewText(Ids.x_day_streak, xDayStreak);

        } else {
            views.setTextViewText(Ids.day1, dayLabels.get(0));
            views.setTextViewText(Ids.day2, dayLabels.get(1));
            views.setTextViewText(Ids.day3, dayLabels.get(2));
            views.setTextViewText(Ids.day4, dayLabels.get(3));
            views.setTextViewText(Ids.day5, dayLabels.get(4));

            // For a long-lapsed user the headline shows days since last activity instead of the
            // streak number. With daysSinceLastActivity 9, Strings.x_days is formatted with 9.
            String xDayStreak = switch (streakState) {
                case LONG_TIME_LOST_STREAK -> ctx.getString(Strings.x_days, daysSinceLastActivity);
                default -> ctx.getString(Strings.x_day_streak, streak);
            };
            views.setTextViewText(Ids.x_day_streak, xDayStreak);

            // The size and color overrides are only ever applied, never reset. RemoteViews are
            // built fresh in every onUpdate, so the layout's own values hold whenever the state
            // does not ask for emphasis.
            if (streakState.usesEmphasizedText()) views.setTextViewTextSize(Ids.x_day_streak, TypedValue.COMPLEX_UNIT_SP, 28f);

            String actionText = switch (streakState) {
                case LOST_STREAK -> ctx.getString(Strings.repair_streak);
                case LONG_TIME_LOST_STREAK -> ctx.getString(Strings.silence_got_louder);
                default -> ctx.getString(Strings.time_to_practice);
            };
            views.setTextViewText(Ids.time_to_practice, actionText);

            if (streakState.usesEmphasizedText()) views.setTextColor(Ids.time_to_practice, Color.WHITE);
        }
    }

    /**
     * Shows or hides the streak icon and sets the row gravity for the given streak state.
     */
    public final void applyStreakVisibility(RemoteViews views, @NonNull StreakState state) {

        // LONG_TIME_LOST_STREAK hides both the icon and widget_root and centres the row
        // vertically. The other states show both and pin the row to the top, and they differ only
        // in the icon drawable.
        switch (state) {
            case LOST_STREAK -> {
                views.setViewVisibility(Ids.streak_icon, View.VISIBLE);
                views.setImageViewResource(Ids.streak_icon, Drawables.streak_icon_zero_day);
                views.setViewVisibility(Ids.widget_root, View.VISIBLE);
                setStreakIconSize(views);
                setRowGravity(views);
            }
            case LONG_TIME_LOST_STREAK -> {
                views.setViewVisibility(Ids.streak_icon, View.GONE);
                views.setViewVisibility(Ids.widget_root, View.GONE);

                views.setInt(Ids.streak_icon_and_text_row, "setGravity", Gravity.CENTER_VERTICAL | Gravity.START);
            }
            default -> {
                views.setViewVisibility(Ids.streak_icon, View.VISIBLE);
                views.setImageViewResource(Ids.streak_icon, Drawables.streak_icon);
                views.setViewVisibility(Ids.widget_root, View.VISIBLE);
                setStreakIconSize(views);
                setRowGravity(views);
            }
        }
    }

    /**
     * Top-start alignment goes with a visible icon; the long-lost branch sets its own centred
     * gravity instead.
     */
    public final void setRowGravity(RemoteViews views) {
        views.setInt(Ids.streak_icon_and_text_row, "setGravity", Gravity.TOP | Gravity.START);
    }

    /**
     * The runtime layout-size setters exist only from Android 12 (API 31). Older versions keep the
     * size declared in the layout.
     */
    public final void setStreakIconSize(RemoteViews views) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int size = getVariantProvider().getStreakIconSize();
            views.setViewLayoutWidth(Ids.streak_icon, size, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(Ids.streak_icon, size, TypedValue.COMPLEX_UNIT_DIP);
        }
    }

    public final ValuePair<Integer, Integer> pickLayout(int streak,
                                                        @NonNull List<Long> freezedDates,
                                                        @NonNull List<Long> streakDates) {
        // Priority: a completed day wins at any hour. Otherwise the timer layout appears from
        // 18:00 local time, but only with a positive streak. Example: 19:30, streak 3, nothing
        // today gives the timer layout. 19:30 with streak 0, or 10:00 with any streak, gives the
        // plain not-completed layout. The first value is the outer layout resource and the second
        // is its root view id.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        if (isTodayCompleted(freezedDates, streakDates)) {
            return new ValuePair<>(Layouts.today_completed_widget, Ids.today_completed);
        }

        if (hour >= 18 && streak > 0) {
            return new ValuePair<>(Layouts.today_not_completed_timer_widget, Ids.today_not_completed_timer);
        }

        return new ValuePair<>(Layouts.today_not_completed_widget, Ids.today_not_completed);
    }

    public final int wrapperForState(int innerLayoutId,
                                     int streak,
                                     @NonNull StreakState streakState) {
        // The zero-streak branch covers the not-completed layout when the streak is 0, and the
        // zero_day_streak id. In it, the lost states get dedicated wrappers and an active state
        // falls back to the weekday wrapper.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        if (innerLayoutId == Ids.zero_day_streak ||
                (innerLayoutId == Ids.today_not_completed && streak == 0)) {
            return switch (streakState) {
                case LOST_STREAK -> Drawables.zero_day_streak_1_wrapper;
                case LONG_TIME_LOST_STREAK -> Drawables.zero_day_streak_2_wrapper;
                default -> notCompletedWrapper(day);
            };
        }

        if (innerLayoutId == Ids.today_completed) return completedWrapper(day);
        if (innerLayoutId == Ids.today_not_completed_timer) return notCompletedTimerWrapper(day);
        return notCompletedWrapper(day);
    }

    public final int completedWrapper(int day) {
        // Week parity alternates the artwork for Thursday, Saturday and Sunday, and WEEK_OF_YEAR
        // follows the default locale's week rules. Example: a Thursday in week 13 uses wrapper 8,
        // and in week 14 wrapper 4.
        boolean isOddWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) % 2 != 0;
        return switch (day) {
            case Calendar.MONDAY -> Drawables.today_completed_1_wrapper;
            case Calendar.TUESDAY -> Drawables.today_completed_2_wrapper;
            case Calendar.WEDNESDAY -> Drawables.today_completed_3_wrapper;
            case Calendar.THURSDAY -> isOddWeek ? Drawables.today_completed_8_wrapper : Drawables.today_completed_4_wrapper;
            case Calendar.FRIDAY -> Drawables.today_completed_5_wrapper;
            case Calendar.SATURDAY -> isOddWeek ? Drawables.today_completed_9_wrapper : Drawables.today_completed_6_wrapper;
            case Calendar.SUNDAY -> isOddWeek ? Drawables.today_completed_10_wrapper : Drawables.today_completed_7_wrapper;
            default -> Drawables.today_completed_1_wrapper;
        };
    }

    public final int notCompletedWrapper(int day) {
        return switch (day) {
            case Calendar.MONDAY -> Drawables.today_not_completed_1_wrapper;
            case Calendar.TUESDAY -> Drawables.today_not_completed_2_wrapper;
            case Calendar.WEDNESDAY -> Drawables.today_not_completed_3_wrapper;
            case Calendar.THURSDAY -> Drawables.today_not_completed_4_wrapper;
            case Calendar.FRIDAY -> Drawables.today_not_completed_5_wrapper;
            case Calendar.SATURDAY -> Drawables.today_not_completed_6_wrapper;
            case Calendar.SUNDAY -> Drawables.today_not_completed_7_wrapper;
            default -> Drawables.today_not_completed_1_wrapper;
        };
    }

    public final int notCompletedTimerWrapper(int day) {
        return switch (day) {
            case Calendar.MONDAY -> Drawables.today_not_completed_timer_1_wrapper;
            case Calendar.TUESDAY -> Drawables.today_not_completed_timer_2_wrapper;
            case Calendar.WEDNESDAY -> Drawables.today_not_completed_timer_3_wrapper;
            case Calendar.THURSDAY -> Drawables.today_not_completed_timer_4_wrapper;
            case Calendar.FRIDAY -> Drawables.today_not_completed_timer_5_wrapper;
            case Calendar.SATURDAY -> Drawables.today_not_completed_timer_6_wrapper;
            case Calendar.SUNDAY -> Drawables.today_not_completed_timer_7_wrapper;
            default -> Drawables.today_not_completed_timer_1_wrapper;
        };
    }

    /**
     * Reads the current weekday itself instead of taking it as a parameter. Only Sunday differs
     * between the v2 and the older design.
     */
    public final int weekdayGradient() {
        return switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY -> Drawables.monday_gradient;
            case Calendar.TUESDAY -> Drawables.tuesday_gradient;
            case Calendar.WEDNESDAY -> Drawables.wednesday_gradient;
            case Calendar.THURSDAY -> Drawables.thursday_gradient;
            case Calendar.FRIDAY -> Drawables.friday_gradient;
            case Calendar.SATURDAY -> Drawables.saturday_gradient;
            case Calendar.SUNDAY -> getVariantProvider().usesV2Design() ? Drawables.sunday_gradient_v2 : Drawables.sunday_gradient;
            default -> Drawables.monday_gradient;
        };
    }

    /**
     * Maps slot 0..4 to the freezed image of day1..day5. Any other index goes to Errors.fail, and
     * 0 is yielded only if that call returns.
     */
    public final int dayImageFreezed(int index) {
        return switch (index) {
            case 0 -> Ids.day1_image_freezed;
            case 1 -> Ids.day2_image_freezed;
            case 2 -> Ids.day3_image_freezed;
            case 3 -> Ids.day4_image_freezed;
            case 4 -> Ids.day5_image_freezed;
            default -> {
                Errors.fail("Invalid index");
                yield 0;
            }
        };
    }

    /**
     * Same slot mapping as dayImageFreezed, for the streak images whose backgrounds
     * updateDayCircles shapes.
     */
    public final int dayImageStreak(int index) {
        return switch (index) {
            case 0 -> Ids.day1_image_streak;
            case 1 -> Ids.day2_image_streak;
            case 2 -> Ids.day3_image_streak;
            case 3 -> Ids.day4_image_streak;
            case 4 -> Ids.day5_image_streak;
            default -> {
                Errors.fail("Invalid index");
                yield 0;
            }
        };
    }

    /**
     * Same slot mapping again, for the images shown when a day has neither a streak nor a freeze.
     */
    public final int dayImageDefault(int index) {
        return switch (index) {
            case 0 -> Ids.day1_image_default;
            case 1 -> Ids.day2_image_default;
            case 2 -> Ids.day3_image_default;
            case 3 -> Ids.day4_image_default;
            case 4 -> Ids.day5_image_default;
            default -> {
                Errors.fail("Invalid index");
                yield 0;
            }
        };
    }

    /**
     * Counts local calendar-day boundaries, not 24-hour spans. A timestamp from late yesterday
     * gives 1 even a few minutes after midnight, and a future timestamp gives a negative count.
     */
    public final int daysSinceMillis(long millis) {
        LocalDate lastActivity = toLocalDate(millis);
        LocalDate today = LocalDate.now();
        return (int) ChronoUnit.DAYS.between(lastActivity, today);
    }

    /**
     * Number of days from the most recent date in the list until today; 0 for an empty list.
     */
    public final int daysSinceLastStreak(@NonNull List<Long> activityDates) {
        // An empty list returns 0, the same value a date from today gives. A user with no stored
        // dates is therefore never classed as long lapsed.
        if (activityDates.isEmpty()) return 0;

        // The scan keeps the largest timestamp. Example: entries three, one and five days old pick
        // the one-day-old entry, giving 1.
        Iterator<Long> iterator = activityDates.iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException();
        }

        long latest = iterator.next();
        while (iterator.hasNext()) {
            long value = iterator.next();
            if (latest < value) latest = value;
        }

        LocalDate lastActivityDate = toLocalDate(latest);
        LocalDate today = LocalDate.now();
        return (int) ChronoUnit.DAYS.between(lastActivityDate, today);
    }

    /**
     * Every LocalDate comparison in this class goes through here, so the device's current zone
     * decides which day a stored timestamp belongs to.
     */
    public final LocalDate toLocalDate(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Gives the delay to the next hour:minute, today or, once that moment has passed, tomorrow.
     * Example for (18, 0): at 17:30:00 it returns 1,800,000 ms; at 19:00:00 it rolls to tomorrow's
     * 18:00 and returns 82,800,000 ms.
     */
    public final long millisUntilTime(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();

        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);

        if (target.before(now)) {
            target.add(Calendar.DAY_OF_YEAR, 1);
        }

        return target.getTimeInMillis() - now.getTimeInMillis();
    }

    /**
     * Schedules one-time widget updates at the next midnight and the next 18:00
     * via WorkManager, replacing previously scheduled ones.
     */
    public final void scheduleWorkUpdates(Context context) {
        WorkManager workManager;
        // WorkManager.getInstance throws IllegalStateException when WorkManager is not
        // initialised. Scheduling is then skipped, and the widgets rendered earlier in onUpdate
        // stay as drawn.
        try {
            workManager = WorkManager.getInstance(context.getApplicationContext());
        } catch (IllegalStateException e) {
            return;
        }

        // At 23:59:30 the midnight delay is 30,000 ms.
        long millisUntilMidnight = millisUntilTime(0, 0);
        OneTimeWorkRequest midnightRequest = new OneTimeWorkRequest.Builder(WidgetUpdateWorker.class)
                .setInitialDelay(millisUntilMidnight, TimeUnit.MILLISECONDS)
                .build();
        // REPLACE on a fixed unique name keeps one pending request per name. Each onUpdate resets
        // the delays instead of stacking up requests.
        workManager.enqueueUniqueWork("MidnightWidgetUpdate", ExistingWorkPolicy.REPLACE, midnightRequest);

        long millisUntilEvening = millisUntilTime(18, 0);
        OneTimeWorkRequest eveningRequest = new OneTimeWorkRequest.Builder(WidgetUpdateWorker.class)
                .setInitialDelay(millisUntilEvening, TimeUnit.MILLISECONDS)
                .build();
        workManager.enqueueUniqueWork("EveningWidgetUpdate", ExistingWorkPolicy.REPLACE, eveningRequest);
    }

    /**
     * Schedules an exact alarm at 18:00 that broadcasts a widget update, so the
     * widget re-renders with the evening visuals. If exact alarms are not
     * permitted, setExactAndAllowWhileIdle throws SecurityException, which is ignored.
     */
    public final void scheduleEveningAlarm(Context context) {
        // The broadcast targets this provider with the ids of all its current instances, which
        // onReceive passes to onUpdate.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, IQMastersStreakWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, IQMastersStreakWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        // Request code and intent are the same on every call, so FLAG_UPDATE_CURRENT returns the
        // same PendingIntent with refreshed ids. Setting an alarm with it replaces the earlier
        // alarm. FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                600,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // MILLISECOND is not cleared, so the target lies within a second after 18:00:00. At or
        // after that instant it moves to tomorrow, so a call at 18:00:05 schedules the next day's
        // alarm.
        Calendar target = Calendar.getInstance();
        target.set(Calendar.HOUR_OF_DAY, 18);
        target.set(Calendar.MINUTE, 0);
        target.set(Calendar.SECOND, 0);
        if (target.getTimeInMillis() <= System.currentTimeMillis()) {
            target.add(Calendar.DAY_OF_YEAR, 1);
        }

        try {
            // RTC_WAKEUP takes wall-clock time and wakes the device; the allow-while-idle form can
            // still fire during Doze.
            am.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    target.getTimeInMillis(),
                    pi
            );
        } catch (SecurityException ignored) {
            // Exact alarms not permitted; the evening WorkManager update still runs.
        }
    }

    /**
     * Nothing is set up when the first instance appears; scheduling happens at the end of every
     * onUpdate.
     */
    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Reads the current streak state from SharedPreferences (HomeWidget format),
     * decides on the visual state of all 5 day circles and the streak icon,
     * and pushes the fully-rendered RemoteViews to the home screen.
     */
    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Missing keys fall back to the default passed to each getter.
        SharedPreferences sharedPref = HomeWidgetPlugin.getData(context);

        sharedPref.getBoolean("is_today_completed", false);
        // The freeze count is only used to decide whether a missed yesterday can be covered below.
        final int currentFreezeCount = sharedPref.getInt("current_freeze_count", 0);

        String streakDatesStr = sharedPref.getString("streak_dates", "");
        // Guards the splitting below against a null string.
        if (streakDatesStr == null) streakDatesStr = "";
        List<Long> streakDates = new ArrayList<>();
        for (String dateStr : StringSplitting.split(streakDatesStr, new String[]{","}, false, 0, 6, null)) {
            Long date = LongParsing.toLongOrNull(dateStr);
            // Entries that do not parse as a long are skipped, so one bad entry does not abort the
            // update.
            if (date != null) streakDates.add(date);
        }

        String freezedStreakDatesStr = sharedPref.getString("freezed_streak_dates", "");
        if (freezedStreakDatesStr == null) freezedStreakDatesStr = "";
        List<Long> freezedDates = new ArrayList<>();
        for (String dateStr : StringSplitting.split(freezedStreakDatesStr, new String[]{","}, false, 0, 6, null)) {
            Long date = LongParsing.toLongOrNull(dateStr);
            if (date != null) freezedDates.add(date);
        }

        // Historical streak dates, used only for the days-since-last-streak count.
        String historicalStreakDatesStr = sharedPref.getString("historical_streak_dates", "");
        if (historicalStreakDatesStr == null) historicalStreakDatesStr = "";
        List<Long> historicalStreakDates = new ArrayList<>();
        for (String dateStr : StringSplitting.split(historicalStreakDatesStr, new String[]{","}, false, 0, 6, null)) {
            Long date = LongParsing.toLongOrNull(dateStr);
            if (date != null) historicalStreakDates.add(date);
        }

        // Not final: it is raised by one when a freeze is spent below.
        int streakCount = sharedPref.getInt("streak_count", 0);
        final boolean hasEverHadStreak = sharedPref.getBoolean("has_ever_had_streak", false);
        sharedPref.getInt("days_since_last_streak", 0);
        // The labels are computed once and shared by every instance rendered in the loop.
        final List<String> lastFiveDays = lastFiveDayLabels();

        // Start of yesterday.
        Calendar cal = Calendar.getInstance();
        // Cloned so that cal keeps the current time, which the countdown block reuses later.
        Calendar yesterday = (Calendar) cal.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        long yesterdayStartMillis = yesterday.getTimeInMillis();
        // Yesterday's length in local time: 23 or 25 hours on a daylight-saving change.
        Calendar todayStart = (Calendar) yesterday.clone();
        todayStart.add(Calendar.DAY_OF_YEAR, 1);
        // Calendar.add keeps wall-clock fields, so this subtraction picks up yesterday's real
        // length instead of assuming 86,400,000 ms.
        long yesterdayLengthMillis = todayStart.getTimeInMillis() - yesterdayStartMillis;

        // These lists receive yesterday's freeze entry and feed all the rendering below, while the
        // yesterday and today checks use the freshly parsed lists.
        final List<Long> freezedDatesMut = CollectionHelpers.toMutableList(freezedDates);
        final List<Long> streakDatesMut = CollectionHelpers.toMutableList(streakDates);

        // This check uses the window from yesterday's local midnight to today's, half-open at the
        // end. effectiveStreak compares LocalDates in the system zone instead.
        boolean hasYesterdayStreak = !streakDates.isEmpty() && this.containsYesterdayDate(streakDates, yesterdayStartMillis, yesterdayLengthMillis);

        boolean hasYesterdayFreezed = !freezedDates.isEmpty() && this.containsYesterdayDate(freezedDates, yesterdayStartMillis, yesterdayLengthMillis);

        // Both lists count toward today's completion, since isTodayCompleted ORs them.
        boolean todayCompleted = this.isTodayCompleted(streakDates, freezedDates);

        // Days since the most recent date across streak, freezed and historical dates.
        List<Long> allDates = CollectionHelpers.toList(
                CollectionHelpers.plus(CollectionHelpers.plus(streakDatesMut, freezedDatesMut), historicalStreakDates));
        // Historical dates are used only here, so old activity still sets the lapse length when
        // the current lists are empty.
        int daysSinceLastStreak = daysSinceLastStreak(allDates);

        // Persist the computed value immediately.
        SharedPreferences.Editor prefEditor = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit();
        // Written before any freeze adjustment; if a freeze is spent, the value is written again
        // with the freeze editor.
        prefEditor.putInt("days_since_last_streak", daysSinceLastStreak);
        prefEditor.apply();

        // If yesterday has neither a streak nor a freezed date, a freeze is available,
        // the streak is active and today is not completed yet, spend a freeze on yesterday.
        if (!hasYesterdayStreak &&
                !hasYesterdayFreezed &&
                currentFreezeCount > 0 &&
                streakCount > 0 &&
                !todayCompleted) {

            // Example: streak 5, 2 freezes, last activity two days ago, nothing today. Yesterday's
            // start goes into both lists, the streak becomes 6, freezes drop to 1, and days-since
            // becomes 1. effectiveStreak then finds yesterday and keeps 6. Only yesterday is
            // covered; older gaps are not filled here.
            freezedDatesMut.add(yesterdayStartMillis);
            streakDatesMut.add(yesterdayStartMillis);
            streakCount = streakCount + 1;
            daysSinceLastStreak = daysSinceMillis(yesterdayStartMillis);
            SharedPreferences.Editor freezeEditor = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit();
            // Lists are written back comma-separated, the form the parsing at the top of this
            // method reads.
            freezeEditor.putString("freezed_streak_dates", CollectionHelpers.joinToString(freezedDatesMut, ",", null, null, 0, null, null, 62, null));
            freezeEditor.putString("streak_dates", CollectionHelpers.joinToString(streakDatesMut, ",", null, null, 0, null, null, 62, null));
            freezeEditor.putInt("current_freeze_count", currentFreezeCount - 1);
            freezeEditor.putInt("streak_count", streakCount);
            freezeEditor.putInt("days_since_last_streak", daysSinceLastStreak);
            freezeEditor.apply();
        }

        // Each instance gets its own RemoteViews and tap intent; streak, layout and state are
        // derived the same way for every instance.
        for (int appWidgetId : appWidgetIds) {
            // The effective streak, not the stored count, drives layout, texts and state. A broken
            // streak therefore shows 0 while streak_count still holds the old number.
            final int effectiveStreak = this.effectiveStreak(freezedDatesMut, streakDatesMut, streakCount);

            final ValuePair<Integer, Integer> layout = this.pickLayout(effectiveStreak, freezedDatesMut, streakDatesMut);
            final int outerLayoutId = layout.getFirst();
            final int innerLayoutId = layout.getSecond();

            // The outer layout resource is used for the RemoteViews. innerLayoutId is its root
            // view, used both for branching and as the tap target.
            RemoteViews views = new RemoteViews(context.getPackageName(), outerLayoutId);

            final StreakState streakState = this.resolveStreakState(effectiveStreak, hasEverHadStreak, daysSinceLastStreak, this.getVariantProvider());
            final String message = resolveMessageKey(innerLayoutId, getVariantProvider(), streakState);
            int wrapperRes = wrapperForState(innerLayoutId, effectiveStreak, streakState);

            // updateDayViews has to come first: its active flags decide the circle shapes and the
            // connectors.
            boolean[] dayActive = this.updateDayViews(views, streakDatesMut, freezedDatesMut);
            this.updateDayCircles(views, dayActive);
            this.updateConnectorBackgrounds(views, dayActive);
            bindTexts(context, views, innerLayoutId, lastFiveDays, effectiveStreak, streakState, daysSinceLastStreak);

            // Backgrounds are handled per layout: the completed and not-completed layouts here,
            // the timer layout in the block below.
            if (innerLayoutId != Ids.today_not_completed_timer) {
                if (innerLayoutId == Ids.today_completed) {
                    // The completed root always gets the weekday gradient. v2 variants also show
                    // the weekday wrapper image from wrapperForState, and older ones show the
                    // plain background view.
                    int gradient = weekdayGradient();

                    if (getVariantProvider().usesV2Design()) {
                        views.setViewVisibility(Ids.today_completed_bg, View.GONE);
                        views.setViewVisibility(Ids.today_completed_bg_v2, View.VISIBLE);
                        views.setImageViewResource(Ids.today_completed_bg_v2, wrapperRes);
                    } else {
                        views.setViewVisibility(Ids.today_completed_bg, View.VISIBLE);
                        views.setViewVisibility(Ids.today_completed_bg_v2, View.GONE);
                    }

                    views.setInt(Ids.today_completed, "setBackgroundResource", gradient);

                } else if (innerLayoutId == Ids.today_not_completed) {
                    applyStreakVisibility(views, streakState);

                    // A long-lapsed user gets a fixed wrapper image and no root gradient.
                    // Otherwise the root gets the zero-day gradient for a just-lost streak, or the
                    // weekday gradient.
                    if (streakState == StreakState.LONG_TIME_LOST_STREAK) {
                        views.setViewVisibility(Ids.zero_day_streak_bg, View.VISIBLE);
                        views.setImageViewResource(Ids.zero_day_streak_bg, Drawables.zero_day_streak_bg_wrapper);
                    } else {
                        views.setViewVisibility(Ids.zero_day_streak_bg, View.GONE);

                        int bgRes;
                        switch (streakState) {
                            case LOST_STREAK -> {
                                bgRes = Drawables.zero_day_gradient;
                            }
                            default -> {
                                bgRes = weekdayGradient();
                            }
                        }
                        views.setInt(Ids.today_not_completed, "setBackgroundResource", bgRes);
                    }

                    // With a zero effective streak, the zero_day_streak image replaces both
                    // regular backgrounds. On v2 it shows wrapperRes, which wrapperForState picked
                    // from the lost state.
                    if (effectiveStreak == 0) {
                        views.setViewVisibility(Ids.zero_day_streak, View.VISIBLE);
                        views.setViewVisibility(Ids.today_not_completed_bg, View.GONE);
                        views.setViewVisibility(Ids.today_not_completed_bg_v2, View.GONE);

                        if (getVariantProvider().usesV2Design()) {
                            views.setImageViewResource(Ids.zero_day_streak, wrapperRes);
                        }
                    } else {
                        views.setViewVisibility(Ids.zero_day_streak, View.GONE);

                        if (getVariantProvider().usesV2Design()) {
                            views.setViewVisibility(Ids.today_not_completed_bg, View.GONE);
                            views.setViewVisibility(Ids.today_not_completed_bg_v2, View.VISIBLE);
                            views.setImageViewResource(Ids.today_not_completed_bg_v2, wrapperRes);
                        } else {
                            views.setViewVisibility(Ids.today_not_completed_bg, View.VISIBLE);
                            views.setViewVisibility(Ids.today_not_completed_bg_v2, View.GONE);
                        }
                    }
                }
            }

            if (innerLayoutId == Ids.today_not_completed_timer) {
                // Counts down to the next local midnight, measured from the time read at the start
                // of onUpdate. Example: at 21:30 the remaining time is 9,000,000 ms.
                Calendar midnight = (Calendar) cal.clone();
                midnight.add(Calendar.DAY_OF_YEAR, 1);
                midnight.set(Calendar.HOUR_OF_DAY, 0);
                midnight.set(Calendar.MINUTE, 0);
                midnight.set(Calendar.SECOND, 0);
                midnight.set(Calendar.MILLISECOND, 0);

                long millisUntilMidnight = midnight.getTimeInMillis() - System.currentTimeMillis();
                // Chronometer bases are on the elapsedRealtime clock, so the end point is
                // converted from wall time to that clock.
                long endTimeMillis = SystemClock.elapsedRealtime() + millisUntilMidnight;

                setStreakIconSize(views);
                // Once started, the countdown ticks on the host without further updates from this
                // provider.
                views.setChronometer(Ids.countdown_timer, endTimeMillis, "%s", true);
                views.setChronometerCountDown(Ids.countdown_timer, true);

                if (getVariantProvider().usesV2Design()) {
                    views.setViewVisibility(Ids.today_not_completed_timer_bg, View.GONE);
                    views.setViewVisibility(Ids.today_not_completed_timer_bg_v2, View.VISIBLE);
                    views.setImageViewResource(Ids.today_not_completed_timer_bg_v2, wrapperRes);
                } else {
                    views.setViewVisibility(Ids.today_not_completed_timer_bg, View.VISIBLE);
                    views.setViewVisibility(Ids.today_not_completed_timer_bg_v2, View.GONE);
                }
            }

            // Query parameters carry the message key, variant name, widget id and inner root id to
            // MainActivity.
            final Uri uri = new Uri.Builder()
                    .scheme("iqMastersStreakWidget")
                    .authority("open")
                    .appendQueryParameter("homeWidget", "1")
                    .appendQueryParameter("message", message)
                    .appendQueryParameter("variant", getVariantProvider().getVariantName())
                    .appendQueryParameter("wid", String.valueOf(appWidgetId))
                    .appendQueryParameter("rid", String.valueOf(innerLayoutId))
                    .build();

            final Intent i = new Intent(context, MainActivity.class);
            i.setAction("es.antonborri.home_widget.action.LAUNCH");
            i.setData(uri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The data URI includes wid, so each instance's tap intent is distinct from every
            // other instance's, whatever the request code.
            int requestCode = (appWidgetId << 8) + innerLayoutId;
            PendingIntent pi = PendingIntent.getActivity(context, requestCode, i, pendingFlags);
            views.setOnClickPendingIntent(innerLayoutId, pi);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // Rescheduling on every update keeps the 18:00 alarm and both work requests pending for
        // the next day.
        scheduleEveningAlarm(context);
        scheduleWorkUpdates(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Handles update broadcasts, including the provider's own 18:00 alarm.
        if (Equality.areEqual(intent.getAction(),
                AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // Without an ids extra, every placed instance of this provider is refreshed.
            if (ids == null) {
                ids = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName()));
            }
            onUpdate(context, appWidgetManager, ids);
        }
    }

    /**
     * Checks the half-open range from yesterdayStartMillis up to yesterdayStartMillis plus
     * dayMillis. With a start S and 86,400,000 ms, S+86,399,999 counts but S+86,400,000, today's
     * midnight, does not. An empty list gives false.
     */
    private boolean containsYesterdayDate(@NonNull List<Long> dates, long yesterdayStartMillis, long dayMillis) {
        boolean containsDate = false;
        for (Long date : dates) {
            if (yesterdayStartMillis <= date && date < yesterdayStartMillis + dayMillis) {
                containsDate = true;
                break;
            }
        }
        return containsDate;
    }

    public final String resolveMessageKey(int innerLayoutId,
                                          WidgetVariant variant,
                                          StreakState streakState) {
        // Variants with usesPracticeMessage always send widget_practice for the not-completed
        // layout, whatever the state. Others map the two lost states to their own keys. The timer
        // and completed layouts have fixed keys.
        if (innerLayoutId == Ids.today_not_completed) {
            if (variant.usesPracticeMessage()) {
                return "widget_practice";
            }
            return switch (streakState) {
                case LOST_STREAK -> "widget_zero_day";
                case LONG_TIME_LOST_STREAK -> "widget_lapsed_user";
                default -> "widget_practice";
            };
        }
        if (innerLayoutId == Ids.today_not_completed_timer) return "widget_last_hours";
        if (innerLayoutId == Ids.today_completed) return "widget_complete";
        return "";
    }
}
