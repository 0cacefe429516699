package com.brirerex.easy3.application;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.brirerex.easy3.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Drives the app as a person would: the phone's settings, the start, waiting for the screen. */
public class Screen {

    public static void bluetooth(boolean on) {
        shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
    }

    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Starts MainActivity with Bluetooth on and location granted, through the splash. */
    public static ActivityController<MainActivity> start() {
        bluetooth(true);
        grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        return controller;
    }

    /** Lets the main looper and real time run until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("the screen did not get there in time");
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Taps the first device of the scan list and waits for the tabs with its values. */
    public static MainActivity connect() throws Exception {
        return connect(start()).get();
    }

    public static ActivityController<MainActivity> connect(ActivityController<MainActivity> controller) throws Exception {
        final MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = devices(activity);
        list.performItemClick(list.getChildAt(0), 0, 0);
        until(() -> activity.findViewById(R.id.easy3TypeTextView) != null && "B".equals(text(activity, R.id.easy3TypeTextView)));
        return controller;
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static ListView devices(MainActivity activity) {
        return activity.findViewById(R.id.devicesListView);
    }

    /** The text of a view in a list row. */
    public static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }
}
