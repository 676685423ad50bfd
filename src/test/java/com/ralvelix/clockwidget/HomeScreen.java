/*
 * Binds the two providers to ids 1 and 2 with equal min and max sizes, sends one update broadcast
 * and idles the looper, so the views hold what the providers set. For each widget it lists every
 * TextView's text and pixel size, then lays the view tree out at the exact pixel size and renders
 * it into a PNG.
 */
package com.ralvelix.clockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: does the launcher's part on Robolectric's stand-in for the phone. It places one small
 * and one big clock, sends the update a launcher sends, prints what each shows and draws each into
 * target/small.png and target/big.png, on a phone-like xxhdpi screen. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class HomeScreen {

    @Test
    public void run() throws IOException {
        Application context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        bind(context, manager, 1, DigitClockWidget.class, 300, 110);
        bind(context, manager, 2, DigitClockWidgetX2.class, 300, 160);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();
        show(context, shadowOf(manager).getViewFor(1), "small", 300, 110);
        show(context, shadowOf(manager).getViewFor(2), "big", 300, 160);
    }

    private static void bind(Application context, AppWidgetManager manager, int id,
                             Class<?> provider, int widthDp, int heightDp) {
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(context, provider));
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        // Min and max are equal, so the provider sees one size whichever of the two it uses.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        manager.updateAppWidgetOptions(id, options);
    }

    private static void show(Application context, View view, String name, int widthDp, int heightDp)
            throws IOException {
        System.out.println(name + " (" + widthDp + "x" + heightDp + " dp):");
        print(view);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // At xxhdpi the density is 3, so 300×110 dp becomes a 900×330 px view and bitmap.
        int width = (int) (widthDp * metrics.density);
        int height = (int) (heightDp * metrics.density);
        // Widget views are not attached to a window, so measuring and laying out by hand with
        // EXACTLY specs gives them the size to draw at.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // a dark wallpaper behind the white text
        canvas.drawColor(Color.rgb(0x30, 0x40, 0x50));
        view.draw(canvas);
        // The path is relative to the working directory, so a target directory must exist there or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  drawn into target/" + name + ".png");
    }

    private static void print(View view) {
        // Walks the tree depth first, printing each TextView by its resource entry name and
        // recursing through groups.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId())
                    + ": \"" + text.getText() + "\" at " + text.getTextSize() + " px");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
