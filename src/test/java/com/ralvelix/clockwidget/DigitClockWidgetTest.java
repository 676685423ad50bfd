/*
 * Drives both clock providers through Robolectric's shadow AppWidgetManager. Each test binds
 * instances with place, sends the launcher's update with update, and then reads the views the
 * shadow built, checking their texts, click targets, stored sizes and the minute alarm. The
 * helpers share context, manager and the start time before, which assertNow uses to accept either
 * the start minute or the current one. Every broadcast is followed by idling the main looper, so
 * the receivers have run before anything is asserted.
 */
package com.ralvelix.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Both widgets as the manifest joins them: Robolectric's AppWidgetManager places them and
 * broadcasts reach the providers through their intent filters. Native graphics measures real text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DigitClockWidgetTest {

    private Application context;
    private AppWidgetManager manager;
    /**
     * The wall-clock time at setUp; assertNow formats it, and the alarm test requires the trigger
     * to be later than it.
     */
    private long before;
    /**
     * Ids start at 1 and only grow, so instances within one test never share an id; JUnit builds a
     * new test object per test, so it starts again at 1.
     */
    private int nextId = 1;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(context);
        before = System.currentTimeMillis();
    }

    // --- what each widget shows ---

    @Test
    public void smallWidgetShowsTimeAndDateSizedToItsOptions() {
        // Stored 290 is the min width of 300 less 10, and stored 110 is the max height rather than
        // the min of 90.
        int id = place(DigitClockWidget.class, 300, 110);
        update();
        View view = shadowOf(manager).getViewFor(id);
        // R.id.topLayout is the root built from the size options; without options the root is
        // R.id.layout instead.
        assertEquals(R.id.topLayout, view.getId());
        assertShowsNow(view);
        // 10 dp of the width is kept as a margin; a portrait screen takes the max height
        assertEquals(290, context.getSharedPreferences("prefferences", 0).getInt(id + "width", -1));
        assertEquals(110, context.getSharedPreferences("prefferences", 0).getInt(id + "height", -1));
    }

    @Test
    public void smallWidgetWithoutSizeShowsTheFixedLayout() {
        // A zero width makes place skip the options bundle, so the provider has no size to work
        // from.
        int id = place(DigitClockWidget.class, 0, 0);
        update();
        View view = shadowOf(manager).getViewFor(id);
        assertEquals(R.id.layout, view.getId());
        assertShowsNow(view);
        // Without a size, nothing is stored under this id's width key.
        assertFalse(context.getSharedPreferences("prefferences", 0).contains(id + "width"));
    }

    @Test
    public void bigWidgetShowsTimeAndDateSizedToItsOptions() {
        int id = place(DigitClockWidgetX2.class, 300, 160);
        update();
        View view = shadowOf(manager).getViewFor(id);
        assertEquals(R.id.topLayout, view.getId());
        // The date fields are compared after trim, so spaces around them are tolerated in the big
        // layout.
        assertNow("h:mm", text(view, R.id.time));
        assertNow("a", text(view, R.id.ampm));
        assertNow("EEEE", text(view, R.id.dayOfWeek).trim());
        assertNow("MMMM", text(view, R.id.month).trim());
        assertNow("dd", text(view, R.id.dayOfMonth).trim());
    }

    @Test
    public void twentyFourHourTimeHasNoAmPm() {
        // Switches the clock to 24-hour; kk runs 01 to 24, so midnight reads 24:00 and no am/pm
        // text is set.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        int id = place(DigitClockWidget.class, 300, 110);
        update();
        View view = shadowOf(manager).getViewFor(id);
        assertNow("kk:mm", text(view, R.id.time));
        assertEquals("", text(view, R.id.ampm));
    }

    // --- the minute alarm ---

    @Test
    public void broadcastArmsTheNextMinuteAndTheTickRedrawsBothWidgets() throws Exception {
        int small = place(DigitClockWidget.class, 300, 110);
        update();
        // The big widget is placed after the update, so it gets its views only from the alarm
        // tick; finding its time later proves the tick reaches both providers.
        int big = place(DigitClockWidgetX2.class, 300, 160);

        // The earliest alarm set, armed by the update broadcast.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The trigger must be a whole minute: if before is 1,000,030,000 ms, the next alarm is
        // 1,000,080,000, a multiple of 60000 and at most a minute after now.
        assertEquals(0, alarm.triggerAtTime % 60000);
        assertTrue(alarm.triggerAtTime > before && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

        ((TextView) shadowOf(manager).getViewFor(small).findViewById(R.id.time)).setText("");
        // Sending the alarm's own PendingIntent delivers what AlarmManager would deliver at the
        // trigger time.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNow("h:mm", text(shadowOf(manager).getViewFor(small), R.id.time));
        assertNow("h:mm", text(shadowOf(manager).getViewFor(big), R.id.time));
    }

    @Test
    public void alarmIsCancelledOnlyWhenNeitherWidgetIsLeft() {
        // Both instances are placed and updated, so one alarm serves both.
        int small = place(DigitClockWidget.class, 300, 110);
        int big = place(DigitClockWidgetX2.class, 300, 160);
        update();

        // DISABLED goes to the small provider only; the alarm must survive because the big
        // instance remains.
        remove(small, DigitClockWidget.class);
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

        // Once the last instance is gone, no scheduled alarm is left.
        remove(big, DigitClockWidgetX2.class);
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    // --- taps ---

    @Test
    public void tapOnTheDateOpensTheCalendar() {
        int id = place(DigitClockWidget.class, 300, 110);
        update();
        // performClick fires the click PendingIntent set on the date group, and the shadow records
        // the activity it starts.
        shadowOf(manager).getViewFor(id).findViewById(R.id.dateGroup).performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        // The date opens a fixed calendar component, so the test names it exactly.
        assertEquals(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"),
                started.getComponent());
    }

    @Test
    public void withoutAClockAppThereIsNoClockIntent() {
        // No activity for ACTION_SHOW_ALARMS is registered in this test, so resolution fails and
        // null comes back.
        assertNull(ClockUtil.getClockIntent(context));
    }

    @Test
    public void tapOnTheTimeOpensTheClockApp() {
        ComponentName clock = new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock");
        IntentFilter filter = new IntentFilter(AlarmClock.ACTION_SHOW_ALARMS);
        // Implicit activity intents are matched with CATEGORY_DEFAULT, so the filter needs it for
        // resolveActivity to find the clock.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(clock);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(clock, filter);

        int id = place(DigitClockWidget.class, 300, 110);
        update();
        shadowOf(manager).getViewFor(id).findViewById(R.id.time).performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, started.getAction());
        // The started intent is implicit, so the test resolves it again and expects the registered
        // clock.
        assertEquals(clock, started.resolveActivity(context.getPackageManager()));
    }

    // --- text fitting ---

    @Test
    public void textTakesTheLargestSizeUpToTheBaseThatFits() {
        DigitClockWidget widget = new DigitClockWidget();
        // the width binds in a narrow box, the height in a flat one
        for (int[] box : new int[][] {{100, 1000}, {1000, 40}}) {
            // The size must fit and size + 1 must not, so the result is the exact largest fitting
            // size, not one a step below it.
            int size = widget.calculateTextSize("12:45", box[0], box[1], 200);
            assertTrue(fits(widget, "12:45", size, box[0], box[1]));
            assertFalse(fits(widget, "12:45", size + 1, box[0], box[1]));
        }
        // A roomy box stops at the base of 200.
        assertEquals(200, widget.calculateTextSize("12:45", 1000, 1000, 200));
        // A zero width fits no size, so 0 comes back.
        assertEquals(0, widget.calculateTextSize("12:45", 0, 40, 200));
    }

    @Test
    public void smallerWidgetGetsSmallerText() {
        // 200×60 dp gives less room than 300×110, so both the time and the date must get a smaller
        // text size.
        int large = place(DigitClockWidget.class, 300, 110);
        int small = place(DigitClockWidget.class, 200, 60);
        update();
        assertTrue(textSize(small, R.id.time) < textSize(large, R.id.time));
        assertTrue(textSize(small, R.id.month) < textSize(large, R.id.month));
    }

    /**
     * Binds the provider to a fresh id; a zero width leaves it without options, as the no-size
     * test needs.
     */
    private int place(Class<? extends DigitClockWidget> provider, int widthDp, int heightDp) {
        int id = nextId++;
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(context, provider));
        if (widthDp > 0) {
            Bundle options = new Bundle();
            // as a launcher gives them: the portrait size, and a wider, flatter landscape one
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
            // For 300×110 this gives a min of 300×90 and a max of 340×110 dp.
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp + 40);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp - 20);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
            manager.updateAppWidgetOptions(id, options);
        }
        return id;
    }

    /** The launcher's update, which every provider's intent filter takes. */
    private void update() {
        // sendBroadcast only queues delivery, so the looper is idled to run every matching
        // provider before returning.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher drops the instance; the provider hears it was its last. */
    private void remove(int id, Class<? extends DigitClockWidget> provider) {
        // Reflection reaches the shadow's private widgetInfos map to drop the instance before
        // DISABLED is sent.
        ReflectionHelpers.<Map<Integer, ?>>getField(shadowOf(manager), "widgetInfos").remove(id);
        // setComponent sends DISABLED to this provider alone, not to both.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(context, provider)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private float textSize(int id, int viewId) {
        return ((TextView) shadowOf(manager).getViewFor(id).findViewById(viewId)).getTextSize();
    }

    private static boolean fits(DigitClockWidget widget, String text, int size, int width, int height) {
        // Builds the widget's own paint at the candidate size. The width is the advance from
        // measureText, and the height is the tight glyph bounds plus the font's descent.
        Paint paint = widget.getDefaultPaint(size);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return paint.measureText(text) <= width && bounds.height() + paint.getFontMetrics().descent <= height;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void assertShowsNow(View view) {
        assertNow("h:mm", text(view, R.id.time));
        assertNow("a", text(view, R.id.ampm));
        assertNow("EEEE", text(view, R.id.dayOfWeek));
        assertNow("dd", text(view, R.id.dayOfMonth));
        assertNow("MMMM", text(view, R.id.month));
        assertNow("yyyy", text(view, R.id.year));
    }

    /** The text shows the time when the test began, or now, should a minute have turned. */
    private void assertNow(String pattern, String shown) {
        // Formatting both moments covers a minute turning during the test: started at 12:45:59 and
        // checked at 12:46:01, either 12:45 or 12:46 passes.
        String then = DateFormat.format(pattern, before).toString();
        String now = DateFormat.format(pattern, System.currentTimeMillis()).toString();
        assertTrue(shown + " is neither " + then + " nor " + now, shown.equals(then) || shown.equals(now));
    }
}
