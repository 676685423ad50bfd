/*
 * Second widget provider that inherits ticking, size saving and broadcast handling from
 * DigitClockWidget and overrides only the two drawing methods for its own layouts. The dynamic
 * path sizes the date texts to fit 40% of each instance's width and the time plus AM/PM marker to
 * fit the remaining 60%. Without a saved size it falls back to the fixed layout in updateClock.
 * Because the parent's onReceive counts instances by getClass, this class redraws only its own
 * instances while using the same alarm.
 */
package com.ralvelix.clockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DigitClockWidgetX2 extends DigitClockWidget {

    /**
     * сетает тек. время, дату, пока что стандартными средствами, но можно и собственными
     * @param appWidgetIds
     */
    protected void updateClock(Context context, int[] appWidgetIds) {
        // Updating by ComponentName pushes the views to every instance of this class, so the ids
        // passed in are not used here; this layout gets no year.
        ComponentName thisWidget = new ComponentName(context, getClass());
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        boolean is24hourFormat = DateFormat.is24HourFormat(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.digit_clock_widget_x2);
        //на всякий случай
        getCalendar().setTimeInMillis(System.currentTimeMillis());
        //для локали, нужно пересмотреть
        String currentTime = DateFormat.format((is24hourFormat ? FORMAT_24_HOURS : FORMAT_12_HOURS), getCalendar()).toString();
        String currentDay = DateFormat.format("EEEE", getCalendar()).toString();
        String currentDayOfMonth = DateFormat.format("dd", getCalendar()).toString();
        String currentMonth = DateFormat.format("MMMM", getCalendar()).toString();
        views.setTextViewText(R.id.time, currentTime);
        views.setTextViewText(R.id.dayOfMonth, currentDayOfMonth);
        views.setTextViewText(R.id.dayOfWeek, currentDay);
        views.setTextViewText(R.id.month, currentMonth);

        // AM/PM symbols are read in both modes but shown only in 12-hour mode; 24-hour mode writes
        // an empty marker.
        DateFormatSymbols dfs = new DateFormatSymbols();
        final String[] ampm = dfs.getAmPmStrings();
        String AM = ampm[0].toUpperCase();
        String PM = ampm[1].toUpperCase();
        String apm = "";
        if (!is24hourFormat) {
            boolean isMorning = getCalendar().get(Calendar.AM_PM) == Calendar.AM;
            apm = isMorning?AM:PM;
        }
        views.setTextViewText(R.id.ampm, apm);


        PendingIntent clockIntent = ClockUtil.getClockIntent(context);
        if (clockIntent != null) {
            views.setOnClickPendingIntent(R.id.time, clockIntent);
        }

        // Tell the AppWidgetManager to perform an update on the current app widget
        manager.updateAppWidget(thisWidget, views);
    }

    /**
     * set current time\date on remoteViews
     * @param appWidgetIds
     */
    protected void updateClockWithDynamicTextSizes(Context context, int[] appWidgetIds) {

        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // As in the parent, strings are formatted once before the loop and one RemoteViews is
        // refilled for each id.
        RemoteViews views =new RemoteViews(context.getPackageName(), R.layout.digit_clock_widget_x2_dynamic);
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

            updateWidgetSize(context, appWidgetId);

            Resources res = context.getResources();

            DisplayMetrics metrics = res.getDisplayMetrics();
            float scaledDensity = metrics.scaledDensity;
            float density = metrics.density;
            float densityCof = density/scaledDensity;

            int width = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(appWidgetId + "width",-1);
            int height = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(appWidgetId + "height",-1);

            // With no saved width, updateClock redraws all instances of this class and the loop
            // ends.
            if (width < 0) {
                updateClock(context, appWidgetIds);
                break;
            }

            //получаем базовый размер (ctv heith)
            int textSize, textSizeTime;
            int baseTextSize;
            // The start size is 0.8 × width when wider than tall, else the full height; e.g.
            // 400×150 gives 320, so the date searches start at 106.
            if (width > height) {
                baseTextSize = (int)(width*0.8);
            } else {
                baseTextSize = height;
            }

            //размер под 40% ширины по маске, по наибольшей строке, и + по обьему?
            int monthTextSize = calculateTextSize(" " + currentMonth + " " + currentDayOfMonth, (int) (width * 0.4), height / 2, baseTextSize / 3);
            int dayOfWeekTextSize = calculateTextSize(" " + currentDay, (int) (width * 0.4), height / 2, baseTextSize / 3);
            // Both date strings must fit 40% of the width and half the height, and the smaller
            // result is used for every date text so they match. The month is measured with the day
            // of month appended, and both strings carry the leading spaces the views display.
            textSize = Math.min(monthTextSize, dayOfWeekTextSize);


            //находим длинну окончания времени
            Paint defaultPaint = getDefaultPaint(textSize);
            int pmWidth = (int) defaultPaint.measureText(apm);
            //находим размер времени
            textSizeTime = calculateTextSize(currentTime, (int)(width * 0.6 - (pmWidth * 1.1) ) , (int) (height / 1.1), baseTextSize);

            //отступ сверху для времени
            int offsetTime = (int) -getDefaultPaint(textSizeTime).getFontMetrics().descent;

            views.setTextViewText(R.id.time, currentTime);
            views.setViewPadding(R.id.time, 0, offsetTime, 0, 0);
            // Same density/scaledDensity conversion as the parent, so computed sizes render as dp.
            views.setFloat(R.id.time, "setTextSize", textSizeTime*densityCof);

            //находим размеры строки времени
            Rect bounds = new Rect();
            Paint textPaint = getDefaultPaint(textSizeTime);
            textPaint.getTextBounds(currentTime, 0, currentTime.length(), bounds);
            //находим правильный отступ для apm вниз
            int bottomOfTextApm = (int) (bounds.height()*density*1.2 -  textSize*density);

            // The marker's padding is the time's glyph height × 1.2 × density less one date-text
            // height in pixels, placing it that far above the time's scaled bottom.
            views.setViewPadding(R.id.ampm, 0, bottomOfTextApm, 0, 0);
            views.setFloat(R.id.ampm, "setTextSize", textSize*densityCof);
            views.setTextViewText(R.id.ampm, apm);

            //находим правильный отступ лля dayOfWeek
            Paint dayOfWeekPaint = getDefaultPaint(textSize);
            dayOfWeekPaint.getTextBounds(currentDay.toUpperCase(), 0, currentDay.length(), bounds);
            float topOfTextLine = -getDefaultPaint(textSize).getFontMetrics().descent;
            // The weekday is lifted by twice the date text's descent.
            int dayOffset = (int) (topOfTextLine*2);


            views.setViewPadding(R.id.dayOfWeek, 0, dayOffset, 0, 0);
            views.setFloat(R.id.dayOfWeek, "setTextSize", textSize*densityCof);
            views.setTextViewText(R.id.dayOfWeek, " " + currentDay);

            // Month and day of month get zero padding and the same date text size.
            views.setViewPadding(R.id.month, 0, 0, 0, 0);
            views.setFloat(R.id.month, "setTextSize", textSize*densityCof);
            views.setTextViewText(R.id.month, " " + currentMonth);

            views.setViewPadding(R.id.dayOfMonth, 0, 0, 0, 0);
            views.setFloat(R.id.dayOfMonth, "setTextSize", textSize*densityCof);
            views.setTextViewText(R.id.dayOfMonth, " " + currentDayOfMonth);

            PendingIntent clockIntent = ClockUtil.getClockIntent(context);
            if (clockIntent != null) {
                views.setOnClickPendingIntent(R.id.time, clockIntent);
            }       

            setListenerOnDate(context, views);

            // Tell the AppWidgetManager to perform an update on the current app widget
			manager.updateAppWidget(appWidgetId, views);
        }

    }

}
