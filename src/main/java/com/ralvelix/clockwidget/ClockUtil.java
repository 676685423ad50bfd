/*
 * Builds a PendingIntent for the alarms screen of whatever activity resolves ACTION_SHOW_ALARMS,
 * and returns null when nothing resolves it.
 */
package com.ralvelix.clockwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

/**
 * Finds the device's clock app for the click on the time.
 */
public class ClockUtil {

    /**
     * @return a PendingIntent that opens the clock app, or null when no installed app answers
     */
    public static PendingIntent getClockIntent(Context context) {
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        // This resolve check is the only source of the null result; the test without a registered
        // clock app expects it.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return PendingIntent.getActivity(context, 0, intent, 0);
    }
}
