/*
 * Declares a bare Service whose onBind returns null, so nothing can bind to it and it does no work
 * of its own.
 */
package com.ralvelix.clockwidget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The old service-based timer. Nothing starts it any more; DigitClockWidget stops it in case an
 * earlier version left it running.
 */
public class ClockService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
