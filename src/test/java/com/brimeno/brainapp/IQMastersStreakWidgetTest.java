/*
 * Robolectric tests for IQMastersStreakWidget. Each test writes streak data into the
 * HomeWidgetPreferences store and places or updates a widget through the shadow AppWidgetManager.
 * It then reads back texts, visibilities and the resource ids that drawables were created from.
 * Dates are stored as comma-joined epoch milliseconds of local midnights, which days() builds.
 * Most tests first pin the local time of day with setLocalTime, which changes the default time
 * zone; restoreZone undoes that after each test.
 */
package com.brimeno.brainapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.StreakState;
import unnamed.WidgetVariant;

/**
 * Robolectric gives an in-memory Android framework, so broadcasts, alarms and main-looper tasks
 * run only when a test idles the looper or fires them.
 */
@RunWith(RobolectricTestRunner.class)
public class IQMastersStreakWidgetTest {

    /**
     * One hour in milliseconds, for the delay windows below.
     */
    private static final long HOUR = 3_600_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * createWidget inflates the given layout and has the provider update it; getViewFor returns
     * the view as rendered.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    /**
     * Called directly to test the rule methods without placing a widget.
     */
    private final IQMastersStreakWidget widget = new IQMastersStreakWidget();
    /**
     * Captured when each test's instance is built, so restoreZone puts back the zone that held
     * before setLocalTime.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    // ---- Rendering from HomeWidgetPreferences

    @Test
    public void todayCompletedShowsCountWeekdayGradientAndWrapper() throws Exception {
        // 10:00 is before the 18:00 switch to the timer layout.
        setLocalTime(10, 0);
        // Today and yesterday are streak days, so today counts as done and the stored count 2 is
        // shown.
        prefs().edit().putString("streak_dates", days(1, 0)).putInt("streak_count", 2).commit();
        // The view starts from the not-completed layout, yet the completed-layout views are found
        // below, so the update replaced it.
        View view = place();

        assertEquals("2 day streak", text(view, R.id.streak_count));
        assertEquals(weekdayGradient(), drawn(view.findViewById(R.id.today_completed).getBackground()));
        // Week parity from Calendar in the default zone and locale; on odd weeks Thursday,
        // Saturday and Sunday expect wrappers 8, 9 and 10 instead of 4, 6 and 7.
        boolean oddWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) % 2 != 0;
        int[] wrappers = {R.drawable.today_completed_1_wrapper, R.drawable.today_completed_2_wrapper,
                R.drawable.today_completed_3_wrapper,
                oddWeek ? R.drawable.today_completed_8_wrapper : R.drawable.today_completed_4_wrapper,
                R.drawable.today_completed_5_wrapper,
                oddWeek ? R.drawable.today_completed_9_wrapper : R.drawable.today_completed_6_wrapper,
                oddWeek ? R.drawable.today_completed_10_wrapper : R.drawable.today_completed_7_wrapper};
        // getValue() runs from 1 for Monday to 7 for Sunday, so Wednesday gives index 2 and
        // wrapper 3.
        assertEquals(wrappers[LocalDate.now().getDayOfWeek().getValue() - 1], image(view, R.id.today_completed_bg_v2));
        assertEquals(View.GONE, view.findViewById(R.id.today_completed_bg).getVisibility());
        // Today is a streak day, so the rightmost column shows its streak image.
        assertEquals(View.VISIBLE, view.findViewById(R.id.day5_image_streak).getVisibility());
    }

    @Test
    public void activeStreakShowsDaysJoinedAndPracticeText() throws Exception {
        // Streaks two days ago and yesterday, a freeze four days ago and nothing today: an active
        // streak still waiting for today.
        setLocalTime(10, 0);
        prefs().edit().putString("streak_dates", days(2, 1)).putString("freezed_streak_dates", days(4))
                .putInt("streak_count", 2).commit();
        View view = place();

        // Short weekday name in the default locale; day5 shows its first letter upper-cased with
        // the root locale.
        String today = LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault());
        assertEquals(today.substring(0, 1).toUpperCase(Locale.ROOT), text(view, R.id.day5));
        // Oldest first: four days ago is frozen, two days ago and yesterday are streak days, and
        // the rest show the default image.
        assertEquals(List.of("freezed", "default", "streak", "streak", "default"), shownDays(view));
        // The run's first day gets the left circle and its last day the right circle.
        assertEquals(R.drawable.streak_left_circle, drawn(view.findViewById(R.id.day3_image_streak).getBackground()));
        assertEquals(R.drawable.streak_right_circle, drawn(view.findViewById(R.id.day4_image_streak).getBackground()));
        // The link inside the run is active, and the link from a default day into the run is
        // inactive.
        assertEquals(R.drawable.colored_rectangle_active, drawn(view.findViewById(R.id.rectangle_between_3_4).getBackground()));
        assertEquals(R.drawable.colored_rectangle_inactive, drawn(view.findViewById(R.id.rectangle_between_2_3).getBackground()));
        assertEquals("2 day streak", text(view, R.id.x_day_streak));
        assertEquals("Time to practice", text(view, R.id.time_to_practice));
        assertEquals(R.drawable.streak_icon, image(view, R.id.streak_icon));
        // The active state keeps the weekday gradient, unlike the zero-day gradient of the lost
        // states.
        assertEquals(weekdayGradient(), drawn(view.findViewById(R.id.today_not_completed).getBackground()));
        assertEquals(View.VISIBLE, view.findViewById(R.id.today_not_completed_bg_v2).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.zero_day_streak).getVisibility());
    }

    @Test
    public void lostStreakShowsZeroDayRepairTextAndEmphasis() throws Exception {
        // Last streak two days ago and a streak once had: the stored count 2 is ignored and 0 is
        // shown.
        setLocalTime(10, 0);
        prefs().edit().putString("streak_dates", days(3, 2)).putInt("streak_count", 2)
                .putBoolean("has_ever_had_streak", true).commit();
        View view = place();

        assertEquals("0 day streak", text(view, R.id.x_day_streak));
        assertEquals("Repair your streak", text(view, R.id.time_to_practice));
        assertEquals(R.drawable.streak_icon_zero_day, image(view, R.id.streak_icon));
        assertEquals(R.drawable.zero_day_gradient, drawn(view.findViewById(R.id.today_not_completed).getBackground()));
        assertEquals(R.drawable.zero_day_streak_1_wrapper, image(view, R.id.zero_day_streak));
        assertEquals(View.GONE, view.findViewById(R.id.today_not_completed_bg_v2).getVisibility());
        // Text sizes set in sp come back in pixels, so 28 sp compares with 28 times scaledDensity,
        // within a small float tolerance.
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(28f * scaledDensity, ((TextView) view.findViewById(R.id.x_day_streak)).getTextSize(), 0.01f);
        assertEquals(Color.WHITE, ((TextView) view.findViewById(R.id.time_to_practice)).getCurrentTextColor());
    }

    @Test
    public void longLostStreakShowsDaysSinceAndHidesTheRow() throws Exception {
        // The newest date in any list is seven days ago, from the historical list, so "7 days" is
        // the days-since count rather than a streak length.
        setLocalTime(10, 0);
        prefs().edit().putString("streak_dates", days(9, 8)).putString("historical_streak_dates", days(7))
                .putBoolean("has_ever_had_streak", true).commit();
        View view = place();

        assertEquals("7 days", text(view, R.id.x_day_streak));
        assertEquals("The silence got louder", text(view, R.id.time_to_practice));
        // The long-lost layout hides the icon and the normal root and shows the separate zero-day
        // background.
        assertEquals(View.GONE, view.findViewById(R.id.streak_icon).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.widget_root).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.zero_day_streak_bg).getVisibility());
        assertEquals(R.drawable.zero_day_streak_bg_wrapper, image(view, R.id.zero_day_streak_bg));
    }

    @Test
    public void eveningShowsCountdownToMidnight() throws Exception {
        // 19:00 is past the 18:00 switch, so a standing streak gets the countdown layout.
        setLocalTime(19, 0);
        prefs().edit().putString("streak_dates", days(2, 1)).putInt("streak_count", 2).commit();
        View view = place();

        assertEquals("2 day streak", text(view, R.id.x_day_streak));
        Chronometer timer = view.findViewById(R.id.countdown_timer);
        // The Chronometer base is in the elapsedRealtime clock, so base minus now is the time
        // left. Only the hour and minute are pinned, so up to a minute may already have passed:
        // hence the 60,000 ms slack below five hours.
        long left = timer.getBase() - SystemClock.elapsedRealtime();
        assertTrue(left + " ms", left > 5 * HOUR - 60_000 && left <= 5 * HOUR);
        assertTrue(timer.isCountDown());
        assertEquals(View.VISIBLE, view.findViewById(R.id.today_not_completed_timer_bg_v2).getVisibility());
    }

    @Test
    public void storesDaysSinceTheLatestDateOfAllThreeLists() throws Exception {
        // Streak six days ago, freeze three days ago and historical ten days ago: the freeze is
        // newest, so 3 is stored.
        setLocalTime(10, 0);
        prefs().edit().putString("streak_dates", days(6)).putString("freezed_streak_dates", days(3))
                .putString("historical_streak_dates", days(10)).commit();
        place();

        // The default -1 tells a missing value apart from a stored 0.
        assertEquals(3, prefs().getInt("days_since_last_streak", -1));
    }

    // ---- The rules that rendering rests on

    @Test
    public void effectiveStreakKeepsTheCountOnlyWithYesterdayOrToday() throws Exception {
        setLocalTime(10, 0);
        // A date yesterday in the first list, or today in the second, keeps the count 5; a lone
        // date two days back in the second list gives 0.
        assertEquals(5, widget.effectiveStreak(List.of(start(1)), List.of(), 5));
        assertEquals(5, widget.effectiveStreak(List.of(), List.of(start(0)), 5));
        assertEquals(0, widget.effectiveStreak(List.of(), List.of(start(2)), 5));
    }

    @Test
    public void streakStateTurnsLongLostAtFiveDays() {
        // With 0 and true, 4 gives LOST_STREAK; with false, 4 still gives ACTIVE_STREAK and 5
        // gives LONG_TIME_LOST_STREAK, the threshold the test name states.
        assertEquals(StreakState.LOST_STREAK, widget.resolveStreakState(0, true, 4, WidgetVariant.Qimo));
        assertEquals(StreakState.ACTIVE_STREAK, widget.resolveStreakState(0, false, 4, WidgetVariant.Qimo));
        assertEquals(StreakState.LONG_TIME_LOST_STREAK, widget.resolveStreakState(0, false, 5, WidgetVariant.Qimo));
    }

    @Test
    public void timerLayoutStartsAtSixPmWithAStreak() throws Exception {
        // One minute before and exactly at 18:00 with a first argument of 3; with 0 the plain root
        // id comes back even at 18:00.
        setLocalTime(17, 59);
        assertEquals(R.layout.today_not_completed_widget, (int) widget.pickLayout(3, List.of(), List.of()).getFirst());
        setLocalTime(18, 0);
        assertEquals(R.layout.today_not_completed_timer_widget, (int) widget.pickLayout(3, List.of(), List.of()).getFirst());
        assertEquals(R.id.today_not_completed, (int) widget.pickLayout(0, List.of(), List.of()).getSecond());
    }

    // ---- The streak freeze

    @Test
    public void missedYesterdaySpendsOneFreezeDrawnFrozen() throws Exception {
        // Last streak two days ago, count 3 and one freeze left: the update spends the freeze on
        // yesterday.
        setLocalTime(10, 0);
        prefs().edit().putString("streak_dates", days(2)).putInt("streak_count", 3)
                .putInt("current_freeze_count", 1).commit();
        View view = place();

        // Yesterday is appended to the streak list and written to the frozen list. The freeze
        // count falls to 0, the count rises to 4, and days since becomes 1.
        assertEquals(days(2, 1), prefs().getString("streak_dates", null));
        assertEquals(days(1), prefs().getString("freezed_streak_dates", null));
        assertEquals(0, prefs().getInt("current_freeze_count", -1));
        assertEquals(4, prefs().getInt("streak_count", -1));
        assertEquals(1, prefs().getInt("days_since_last_streak", -1));
        assertEquals("4 day streak", text(view, R.id.x_day_streak));
        // Yesterday now stands in both lists and is drawn frozen.
        assertEquals(List.of("default", "default", "streak", "freezed", "default"), shownDays(view));

        // A second update leaves the list and the count as they were, so yesterday is neither
        // added twice nor counted again.
        update();
        assertEquals(days(2, 1), prefs().getString("streak_dates", null));
        assertEquals(4, prefs().getInt("streak_count", -1));
    }

    @Test
    public void noFreezeIsSpentWithoutOneLeftOrWithTodayDone() throws Exception {
        setLocalTime(10, 0);
        // Without a stored freeze, the missed day stays missed and the count is not raised.
        prefs().edit().putString("streak_dates", days(2)).putInt("streak_count", 3).commit();
        place();
        assertEquals(days(2), prefs().getString("streak_dates", null));
        assertEquals(3, prefs().getInt("streak_count", -1));

        // With today done, a stored freeze is kept and nothing is written to the frozen list,
        // which the "" default shows.
        prefs().edit().putString("streak_dates", days(2, 0)).putInt("current_freeze_count", 1).commit();
        update();
        assertEquals(1, prefs().getInt("current_freeze_count", -1));
        assertEquals("", prefs().getString("freezed_streak_dates", ""));
    }

    // ---- Tap, alarm, WorkManager, update broadcast

    @Test
    public void tapOpensTheAppWithTheLaunchLink() throws Exception {
        setLocalTime(10, 0);
        prefs().edit().putString("streak_dates", days(1)).putInt("streak_count", 1).commit();
        int id = widgets.createWidget(IQMastersStreakWidget.class, R.layout.today_not_completed_widget);
        // The provider's update set a click intent on the root view; performClick fires it and
        // Robolectric records the started activity.
        widgets.getViewFor(id).findViewById(R.id.today_not_completed).performClick();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("es.antonborri.home_widget.action.LAUNCH", started.getAction());
        // The link carries the variant name from WidgetVariant.getVariantName, the widget id, and
        // the clicked root view id as rid.
        assertEquals("iqMastersStreakWidget://open?homeWidget=1&message=widget_practice&variant=qimo&wid=" + id
                + "&rid=" + R.id.today_not_completed, started.getDataString());
    }

    @Test
    public void eveningAlarmRendersTheWidgetAgain() throws Exception {
        setLocalTime(10, 0);
        prefs().edit().putString("streak_dates", days(1)).putInt("streak_count", 1).commit();
        View view = place();

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Placing the widget scheduled an RTC_WAKEUP alarm within a second after today's 18:00
        // local time.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long evening = LocalDate.now().atTime(18, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertTrue(alarm.getTriggerAtMs() - evening >= 0 && alarm.getTriggerAtMs() - evening < 1000);

        // The count changes only in storage. Firing the alarm and draining the main looper
        // delivers its broadcast, and the placed view then shows 5.
        prefs().edit().putInt("streak_count", 5).commit();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5 day streak", text(view, R.id.x_day_streak));
    }

    @Test
    public void workManagerRendersTheWidgetAtEveningAndMidnight() throws Exception {
        setLocalTime(10, 0);
        prefs().edit().putString("streak_dates", days(1)).putInt("streak_count", 1).commit();
        View view = place();
        // place() and update() both ran the provider, yet only two delayed tasks sit on the main
        // looper.
        update();

        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        assertEquals(2, queue.internalGetSize());
        // Delays are taken against uptimeMillis, the clock of the looper's scheduled times: from
        // 10:00, 8 hours to 18:00 and 14 hours to midnight, each less up to a minute of passed
        // seconds.
        long eveningDelay = main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        long midnightDelay = main.getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue(eveningDelay > 8 * HOUR - 60_000 && eveningDelay <= 8 * HOUR);
        assertTrue(midnightDelay > 14 * HOUR - 60_000 && midnightDelay <= 14 * HOUR);

        prefs().edit().putInt("streak_count", 5).commit();
        // One millisecond short of the evening task the old text stays; the last millisecond runs
        // WidgetUpdateWorker, whose broadcast renders 5.
        main.idleFor(Duration.ofMillis(eveningDelay - 1));
        assertEquals("1 day streak", text(view, R.id.x_day_streak));
        main.idleFor(Duration.ofMillis(1));
        assertEquals("5 day streak", text(view, R.id.x_day_streak));
    }

    @Test
    public void updateBroadcastWithoutIdsUpdatesEveryWidget() throws Exception {
        setLocalTime(10, 0);
        prefs().edit().putString("streak_dates", days(1)).putInt("streak_count", 1).commit();
        // Two widgets are placed at once; the later broadcast carries no ids, yet both must show
        // the new count.
        int[] ids = widgets.createWidgets(IQMastersStreakWidget.class, R.layout.today_not_completed_widget, 2);

        prefs().edit().putInt("streak_count", 6).commit();
        update();
        for (int id : ids) {
            assertEquals("6 day streak", text(widgets.getViewFor(id), R.id.x_day_streak));
        }
    }

    // ---- Helpers

    /** Fixes the local time of day by making the default zone the offset that has it now. */
    private static void setLocalTime(int hour, int minute) throws InterruptedException {
        while (ZonedDateTime.now(ZoneOffset.UTC).getSecond() > 55) Thread.sleep(1000);
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        // Minutes to add to UTC, folded into -720..719 so the zone stays within twelve hours. For
        // example, 10:00 wanted at 22:30 UTC gives floorMod(-30, 1440) - 720 = 690, which is
        // GMT+11:30.
        int offset = Math.floorMod(hour * 60 + minute - utc.getHour() * 60 - utc.getMinute() + 720, 1440) - 720;
        // TimeZone accepts custom GMT±hh:mm ids; the minute part covers offsets that are not whole
        // hours.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%c%02d:%02d",
                offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    private static long start(int daysAgo) {
        // Local midnight daysAgo days back in the current default zone, so it must run after
        // setLocalTime.
        return LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Joined with commas in the given order; no arguments give "".
     */
    private static String days(int... daysAgo) {
        List<String> dates = new ArrayList<>();
        for (int day : daysAgo) dates.add(String.valueOf(start(day)));
        return String.join(",", dates);
    }

    private SharedPreferences prefs() {
        // The store the widget reads; the tests write it with commit(), which finishes before the
        // provider runs.
        return context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    }

    private View place() {
        // One widget from the not-completed layout; the update may render another layout in its
        // place.
        return widgets.getViewFor(widgets.createWidget(IQMastersStreakWidget.class, R.layout.today_not_completed_widget));
    }

    /** An update broadcast without ids, as the system or the app sends it. */
    private void update() {
        // Sent explicitly to the provider class without EXTRA_APPWIDGET_IDS; idling the main
        // looper delivers it before the caller asserts.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, IQMastersStreakWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int weekdayGradient() {
        // Monday first, with Sunday taking the v2 gradient.
        int[] gradients = {R.drawable.monday_gradient, R.drawable.tuesday_gradient, R.drawable.wednesday_gradient,
                R.drawable.thursday_gradient, R.drawable.friday_gradient, R.drawable.saturday_gradient,
                R.drawable.sunday_gradient_v2};
        return gradients[LocalDate.now().getDayOfWeek().getValue() - 1];
    }

    /** Which of its three images each day shows, four days ago first. */
    private static List<String> shownDays(View view) {
        // For each day, the columns follow the names array below; several visible images join with
        // "+", and none gives "".
        int[][] images = {
                {R.id.day1_image_freezed, R.id.day1_image_streak, R.id.day1_image_default},
                {R.id.day2_image_freezed, R.id.day2_image_streak, R.id.day2_image_default},
                {R.id.day3_image_freezed, R.id.day3_image_streak, R.id.day3_image_default},
                {R.id.day4_image_freezed, R.id.day4_image_streak, R.id.day4_image_default},
                {R.id.day5_image_freezed, R.id.day5_image_streak, R.id.day5_image_default}};
        String[] names = {"freezed", "streak", "default"};
        List<String> shown = new ArrayList<>();
        for (int[] day : images) {
            List<String> visible = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                if (view.findViewById(day[i]).getVisibility() == View.VISIBLE) visible.add(names[i]);
            }
            shown.add(String.join("+", visible));
        }
        return shown;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int image(View view, int id) {
        return drawn(((ImageView) view.findViewById(id)).getDrawable());
    }

    private static int drawn(Drawable drawable) {
        // Robolectric records the resource id a drawable was loaded from, so the tests compare ids
        // instead of images.
        return shadowOf(drawable).getCreatedFromResId();
    }
}
