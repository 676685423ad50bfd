/*
 * Drives a home-screen clock widget. Each broadcast the provider receives, including its own
 * minute alarm, re-arms a one-shot alarm for the next whole minute and redraws every instance of
 * the receiving provider class. A redraw formats the time and date from one reused Calendar. For
 * each instance it then reads the size saved by updateWidgetSize and derives text sizes through
 * calculateTextSize and getDefaultPaint, falling back to the fixed-size layout in updateClock when
 * no size is saved. The alarm PendingIntent is identified only by its action and request code, so
 * DigitClockWidgetX2 gets the same one, and it is cancelled only when neither provider has
 * instances left.
 */
package com.ralvelix.clockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DigitClockWidget extends AppWidgetProvider {

    /** For time text format in 12-hour mode. */
    public static String FORMAT_12_HOURS = "h:mm";
    /** For time text format in 24-hour mode. */
    public static String FORMAT_24_HOURS = "kk:mm";
    /** On timer event action name */
    public static String ACTION_CLOCK_UPDATE = "com.ralvelix.clockwidget.ACTION_CLOCK_UPDATE";

    /**
     * Private preferences file holding each instance's saved size under keys built from the widget
     * id, e.g. "7width" and "7height" for id 7; the subclass reads it too.
     */
    protected static final String PREFS_NAME = "prefferences";

    /**
     * Created lazily by getCalendar and reused across redraws on this provider object; each update
     * method sets it to the current time before formatting.
     */
    private Calendar calendar;
    private String TAG = "DigitClockWidget";

    public Calendar getCalendar() {
        if (calendar == null) calendar = Calendar.getInstance();
        return calendar;
    }

    /**
     * remove timer on last instance deleted.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled (context);
        // Both provider classes build the same alarm PendingIntent in createUpdate, so it is
        // cancelled only when neither has instances; otherwise removing the last instance of one
        // class would stop the other's clock.
        if (getWidgetsCount(context, DigitClockWidget.class.getName()) == 0 &&
            getWidgetsCount(context, DigitClockWidgetX2.class.getName()) == 0) {
            stopTicking(context);
        }
    }

    /**
     * first update
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // stop the old service-based timer
        stopOldTimer(context);
    }

    /**
     * Any exception from stopService is ignored so onUpdate always returns normally.
     */
    private void stopOldTimer(Context context) {
        try{
            Intent clockService = new Intent(context, ClockService.class);
            context.stopService(clockService);
        }catch(Exception ex){
        }
    }

    /**
     * update trigger
     */
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive " + action);
        super.onReceive(context, intent);
		// The count uses getClass, so each provider class checks only its own instances.
		// startTicking runs on every broadcast, including the alarm's own, because
		// AlarmManager.set schedules a single firing and the next minute must be booked again.
		if (getWidgetsCount(context, getClass().getName()) > 0) {
            startTicking(context);
			// An empty array tells updateWidget to look up every instance of this provider.
			updateWidget(context, new int[0]);
		}
	}

    /**
     * Update widget on size changing
     */
    protected void updateWidgetSize(Context context, int appWidgetId) {
        Log.d(TAG, "updateWidgetSize " + appWidgetId);                      
        Resources res = context.getResources();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Bundle newOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        
        // Widget option sizes are reported in dp, which the sizing code later turns into pixels
        // with density.
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) ;
        DisplayMetrics metrics = res.getDisplayMetrics();
        int heightPixels = metrics.heightPixels;
        int widthPixels = metrics.widthPixels;

        // The reported minimum width less 10 is kept only when positive; otherwise earlier values,
        // or none, stay in place, and a missing width makes the redraw fall back to updateClock.
        int width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) - 10;

        int height;

        // portrait orientation uses the max height, landscape the min height
        if (heightPixels > widthPixels) {
            height  = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        } else {
            height  = minHeight;
        }

        if (width > 0) {
            // Width and height are stored per widget id so each instance can be sized
            // independently.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(appWidgetId + "width", width).commit();
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(appWidgetId + "height", height).commit();
        }
    }

	private int getWidgetsCount(Context context, String className) {
		ComponentName thisWidget = new ComponentName(context.getPackageName(), className);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		return appWidgetIds.length;
	}

    /**
     * tick every minute
     * start timer
     * first tick on next minute
     */
	private void startTicking(Context context) {
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Clearing seconds and milliseconds and then adding one minute gives the next whole
            // minute, e.g. 10:42:37.500 becomes 10:43:00.000; RTC does not wake the device from
            // sleep.
            calendar.add(Calendar.MINUTE, 1);
            alarms.set(AlarmManager.RTC, calendar.getTimeInMillis(), createUpdate(context));
	}

    /**
     * cancel the pending clock update alarm
     */
	private void stopTicking(Context context) {
            try {
                AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Cancelling matches an equal PendingIntent, which createUpdate rebuilds with the
                // same action and request code; failures are ignored.
                alarms.cancel(createUpdate(context));
            }
            catch (Exception ex){
            }
	}

    /**
     * custom intent sender
     */
	private PendingIntent createUpdate(Context context) {
        Intent intent = new Intent(ACTION_CLOCK_UPDATE);
        // Request code 0 and an action-only intent make every call resolve to the same
        // PendingIntent, with FLAG_UPDATE_CURRENT replacing its extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

    /**
     * Update widget; an empty id array means all instances of this provider
     */
    protected void updateWidget(Context context, int[] appWidgetIds) {
        if (appWidgetIds.length == 0) {
            ComponentName thisWidget = new ComponentName(context, getClass());
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            appWidgetIds = manager.getAppWidgetIds(thisWidget);
        }
        updateClockWithDynamicTextSizes(context, appWidgetIds);
    }

    /**
     * сетает тек. время, дату, пока что стандартными средствами, но можно и собственными
     * @param appWidgetIds
     */
    protected void updateClock(Context context, int[] appWidgetIds) {
        // Fixed-size fallback: fills the static layout with time, weekday, day of month, month and
        // year and pushes one RemoteViews to every id given.
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        boolean is24hourFormat = DateFormat.is24HourFormat(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.digit_clock_widget);
        //на всякий случай
        getCalendar().setTimeInMillis(System.currentTimeMillis());
        //для локали, нужно пересмотреть
        String currentTime = DateFormat.format((is24hourFormat ? FORMAT_24_HOURS : FORMAT_12_HOURS), getCalendar()).toString();
        String currentDay = DateFormat.format("EEEE", getCalendar()).toString();
        String currentDayOfMonth = DateFormat.format("dd", getCalendar()).toString();
        String currentMonth = DateFormat.format("MMMM", getCalendar()).toString();
        String currentYear = DateFormat.format("yyyy", getCalendar()).toString();
        views.setTextViewText(R.id.time, currentTime);
        views.setTextViewText(R.id.dayOfMonth, currentDayOfMonth);
        views.setTextViewText(R.id.dayOfWeek, currentDay);
        views.setTextViewText(R.id.month, currentMonth);
        views.setTextViewText(R.id.year, currentYear);
        // In 12-hour mode the marker is the uppercased AM or PM symbol of the default locale; in
        // 24-hour mode the marker view is blanked.
        if (!is24hourFormat) {
            //get apm symbols
            DateFormatSymbols dfs = new DateFormatSymbols();
            // Index 0 is AM, the value of Calendar.AM, so the index and the flag agree.
            final String[] ampm = dfs.getAmPmStrings();
            String AM = ampm[0].toUpperCase();
            String PM = ampm[1].toUpperCase();
            boolean isMorning = getCalendar().get(Calendar.AM_PM) == Calendar.AM;
            views.setTextViewText(R.id.ampm, isMorning?AM:PM);
        } else {
            views.setTextViewText(R.id.ampm, "");
        }
        // The tap handler on the time is attached only when ClockUtil supplies one.
        PendingIntent clockIntent = ClockUtil.getClockIntent(context);
        if (clockIntent != null) {
            views.setOnClickPendingIntent(R.id.time, clockIntent);
        }       
        manager.updateAppWidget(appWidgetIds, views);
    }

    /**
     * set current time\date on remoteViews
     * @param appWidgetIds
     */
    protected void updateClockWithDynamicTextSizes(Context context, int[] appWidgetIds) {

        // All strings are formatted once before the loop, so every instance shows the same moment,
        // and the one RemoteViews object is refilled for each id.
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        RemoteViews views =new RemoteViews(context.getPackageName(), R.layout.digit_clock_widget_dynamic);
        getCalendar().setTimeInMillis(System.currentTimeMillis());
        //для локали, нужно пересмотреть
        boolean is24hourFormat = DateFormat.is24HourFormat(context);
        String currentTime = DateFormat.format(is24hourFormat ?
                FORMAT_24_HOURS : FORMAT_12_HOURS, getCalendar()).toString();

        String currentDay = DateFormat.format("EEEE", getCalendar()).toString();
        String currentDayOfMonth = DateFormat.format("dd", getCalendar()).toString();
        String currentMonth = DateFormat.format("MMMM", getCalendar()).toString();
        String currentYear = DateFormat.format("yyyy", getCalendar()).toString();
        String apm = "";
        if (!is24hourFormat) {
            //get apm symbols
            DateFormatSymbols dfs = new DateFormatSymbols();
            final String[] ampm = dfs.getAmPmStrings();
            String AM = ampm[0].toUpperCase();
            String PM = ampm[1].toUpperCase();
            boolean isMorning = getCalendar().get(Calendar.AM_PM) == Calendar.AM;
            apm = isMorning?AM:PM;
        }
        for (int appWidgetId : appWidgetIds) {


            // Refreshes the saved size from the current options before reading it back below.
            updateWidgetSize(context, appWidgetId);

            Resources res = context.getResources();

            DisplayMetrics metrics = res.getDisplayMetrics();
            float scaledDensity = metrics.scaledDensity;
            float density = metrics.density;
            // TextView.setTextSize(float) takes sp, which the view multiplies by scaledDensity;
            // multiplying by density/scaledDensity cancels that, so a size of 60 renders at 60 ×
            // density pixels. E.g. density 2 and scaledDensity 2.4 turn 60 into 50 sp, shown at
            // 120 px.
            float densityCof = density/scaledDensity;

            int width = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(appWidgetId + "width",-1);
            int height = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(appWidgetId + "height",-1);

            // With no saved width, updateClock redraws every id in the array with the fixed
            // layout, so the loop stops there.
            if (width < 0) {
                updateClock(context, appWidgetIds);
                break;
            }

            //получаем базовый размер (ctv heith)
            int textSize;
            int baseTextSize;
            // The starting size is half the larger side, e.g. 300×100 gives 150.
            if (width > height) {
                baseTextSize = width/2;
            } else {
                baseTextSize = height/2;
            }//end if

            // This string is used only for measuring: the date text must fit the full width and a
            // quarter of the height, searching down from a third of the base size (50 in the
            // example above).
            String dateText = currentMonth + currentDayOfMonth + " " + currentDayOfMonth + currentDay;
            textSize = calculateTextSize(dateText, width, height/4, baseTextSize/3);
            //находим длинну окончания времени
            int pmWidth = 0;
            Paint defaultPaint = getDefaultPaint(textSize);
            pmWidth = (int) defaultPaint.measureText(apm);
            //находим размер времени
            int textSizeTime;
            // The time gets the width left after 1.1 times the AM/PM marker width, and half the
            // height, searching down from the full base size.
            textSizeTime = calculateTextSize(currentTime, (int)(width - (pmWidth) * 1.1) , height/2, baseTextSize);


            int offsetTime = 0;
            int bottomOfText = 0;

            //отступ сверху для времени
            float lineDescent = getDefaultPaint(textSizeTime).getFontMetrics().descent;
            // Descent is positive, so this negative top padding pulls the time up by its descent.
            offsetTime = (int) -lineDescent;

            views.setTextViewText(R.id.time, currentTime);
            views.setViewPadding(R.id.time, 0, offsetTime, 0, 0);
            float newTextSizeTime = textSizeTime*densityCof;
            float dayOfMonthTextSize = (float)(textSize * 2.2)*densityCof;
            // The time is capped at twice the day-of-month size, i.e. 4.4 times the date text size
            // after the same density scaling.
            if (newTextSizeTime > dayOfMonthTextSize * 2.0f) {
                newTextSizeTime = dayOfMonthTextSize * 2.0f;
            }

            views.setFloat(R.id.time, "setTextSize", newTextSizeTime);

            //находим размеры строки времени
            Rect bounds = new Rect();
            Paint textPaint = getDefaultPaint(textSizeTime);
            textPaint.getTextBounds(currentTime, 0, currentTime.length(), bounds);
            //находим правильный отступ вниз
            bottomOfText = (int) (bounds.height()*density*1.2);
            //получаем нижнюю линию текста
            int textLine = (int) (bottomOfText + textSize*0.2*density);

            views.setTextViewText(R.id.ampm, apm);
            // textLine is the time's glyph height × 1.2 × density plus 0.2 × textSize × density;
            // the marker's padding subtracts one date-text height in pixels from it, placing the
            // marker that far above the date row.
            views.setViewPadding(R.id.ampm, 0, (int) (textLine - textSize*density), 0, 0);
            views.setFloat(R.id.ampm, "setTextSize", textSize*densityCof);

            // Weekday and month both start at textLine, the top of the date row.
            views.setViewPadding(R.id.dayOfWeek, 0, textLine, 0, 0);
            views.setFloat(R.id.dayOfWeek, "setTextSize", textSize*densityCof);
            views.setTextViewText(R.id.dayOfWeek, currentDay);

            views.setViewPadding(R.id.month, 0, textLine, 0, 0);
            views.setFloat(R.id.month, "setTextSize", textSize*densityCof);
            views.setTextViewText(R.id.month, currentMonth);

            Paint dayOfWeekPaint = getDefaultPaint(textSize);
            dayOfWeekPaint.getTextBounds(currentDay.toUpperCase(), 0, currentDay.length(), bounds);
            float spYearLineDescent = getDefaultPaint(textSize).getFontMetrics().descent;
            // The year is lifted by the date text's descent, the same way the time is lifted.
            int yearOffset = (int) -spYearLineDescent;

            views.setViewPadding(R.id.year, 0, yearOffset, 0, 0);
            views.setFloat(R.id.year, "setTextSize", (float)(textSize*0.8)*densityCof);
            views.setTextViewText(R.id.year, currentYear);


            //получаем высоту времени - ,масштаб шрифта от времени + ,базовый отступ вниз + , итог
            int dayOffset = (int)( bottomOfText - textSize*0.3);
            // The day of month starts at the time's scaled bottom less 0.3 × textSize.
            views.setViewPadding(R.id.dayOfMonth, 0, dayOffset, 0, 0);
            views.setFloat(R.id.dayOfMonth, "setTextSize", dayOfMonthTextSize);
            views.setTextViewText(R.id.dayOfMonth, currentDayOfMonth);


            PendingIntent clockIntent = ClockUtil.getClockIntent(context);
            if (clockIntent != null) {
                views.setOnClickPendingIntent(R.id.time, clockIntent);
            }

            // Sets the tap handler on the date group, as in each pass of the loop.
            setListenerOnDate(context, views);

            // Tell the AppWidgetManager to perform an update on the current app widget
			manager.updateAppWidget(appWidgetId, views);
        }

    }

    /**
     * Tapping the date group starts a calendar launch activity named by explicit package and
     * class, with request code 0 and no flags.
     */
    protected void setListenerOnDate(Context context, RemoteViews views) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,intent, 0);
        views.setOnClickPendingIntent(R.id.dateGroup, pendingIntent);
    }

    /**
     * calculate text size for maxWidth and maxHeight
     */
    protected int calculateTextSize(String text, int maxWidth, int maxHeight, int baseTextSize) {

        // Steps the size down by one from baseTextSize until the measured width is at most
        // maxWidth and glyph height plus descent is at most maxHeight, or the size reaches 0. A
        // zero or negative limit drives the result to 0. E.g. text 320 wide at size 150 against
        // maxWidth 280 ends near 131 if width scales linearly with size.
        Paint textPaint = getDefaultPaint(baseTextSize);
        int currentTextSize = baseTextSize;
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        while ((textPaint.measureText(text) > maxWidth ||
                bounds.height() + textPaint.getFontMetrics().descent > maxHeight)
                && currentTextSize > 0) {
            currentTextSize--;
            textPaint.setTextSize(currentTextSize);
            // Only the bounds need refreshing; measureText and getFontMetrics read the paint's
            // current size directly.
            textPaint.getTextBounds(text, 0, text.length(), bounds);
        }
        return currentTextSize;
    }

    /**
     * white anti-aliased sans-serif paint of the given text size
     */
    protected Paint getDefaultPaint(float textSize) {
        // A fresh Paint on each call lets callers change its size while measuring without
        // affecting one another.
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.SANS_SERIF);
        return paint;
    }

}
