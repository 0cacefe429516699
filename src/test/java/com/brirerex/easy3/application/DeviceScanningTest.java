/*
 * Runs MainActivity's scan screen on Robolectric against simulated peripherals. It checks how
 * found devices are listed with smoothed signal values and bar images, how they are greyed when
 * silent, and how a pull-down refresh removes them. It also checks what happens when a tapped
 * device connects or fails to answer. The main looper is idled one second at a time so that queued
 * scan results and timers run.
 */
package com.brirerex.easy3.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirerex.easy3.R;
import com.brirerex.stubs.Easy3Peripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanningTest {

    /**
     * Returns the drawable resource id that the row's signal image was created from, so it can be
     * compared with R.drawable ids.
     */
    private static int signalImage(ListView list, int position) {
        ImageView image = list.getChildAt(position).findViewById(R.id.itemSignalStrengthImageView);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * The list is pulled down. The gesture ends in the spinner's animation, which Robolectric never
     * draws, so the refresh listener is called as the finished gesture would call it.
     */
    private static void pullDown(SwipeRefreshLayout view) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
        // Runs the work the listener posted to the main looper; the spinner must be off
        // afterwards.
        ShadowLooper.idleMainLooper();
        assertFalse(view.isRefreshing());
    }

    @Test
    public void devicesAreListedUpdatedGreyedAndRemoved() throws Exception {
        Easy3Peripheral near = new Easy3Peripheral("EASY-B 0012", "00:80:E1:00:00:12", -48);
        Easy3Peripheral far = new Easy3Peripheral("EASY-B 0027", "00:80:E1:00:00:27", -77);
        MainActivity activity = Screen.start().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = Screen.devices(activity);

        assertEquals(2, list.getChildCount());
        assertEquals("EASY-B 0012", Screen.rowText(list, 0, R.id.itemNameTextView));
        assertEquals("-48", Screen.rowText(list, 0, R.id.itemSignalStrengthTextView));
        // -48 shows four bars, while -77 shows two.
        assertEquals(R.drawable.signalstrength_4, signalImage(list, 0));
        assertEquals("EASY-B 0027", Screen.rowText(list, 1, R.id.itemNameTextView));
        assertEquals("-77", Screen.rowText(list, 1, R.id.itemSignalStrengthTextView));
        assertEquals(R.drawable.signalstrength_2, signalImage(list, 1));

        // the next advertisement is smoothed 85/15 with the last value
        near.setRssi(-80);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // -48*0.85 + -80*0.15 = -40.8 - 12 = -52.8, which is shown as -52 with the fraction
        // dropped.
        assertEquals("-52", Screen.rowText(list, 0, R.id.itemSignalStrengthTextView));

        // not heard for over 10 s: grey, "n/a", no bars
        far.switchOff();
        // Waits 10.5 s of real time, half a second past the limit, before idling the looper.
        Thread.sleep(10500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView farRssi = list.getChildAt(1).findViewById(R.id.itemSignalStrengthTextView);
        assertEquals("n/a", farRssi.getText().toString());
        assertEquals(Color.GRAY, farRssi.getCurrentTextColor());
        assertEquals(R.drawable.signalstrength_0, signalImage(list, 1));
        // The near device, still advertising, keeps black text.
        assertEquals(Color.BLACK, ((TextView) list.getChildAt(0).findViewById(R.id.itemSignalStrengthTextView)).getCurrentTextColor());

        pullDown((SwipeRefreshLayout) activity.findViewById(R.id.devicesListSwipeRefresh));
        // The refresh drops the silent device and keeps the other.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("EASY-B 0012", Screen.rowText(list, 0, R.id.itemNameTextView));
    }

    @Test
    public void tappingADeviceConnectsAndOpensTheTabs() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0012", "00:80:E1:00:00:12", -48);
        device.setId(12);
        device.setFirmwareVersion("2.1.4");
        final MainActivity activity = Screen.start().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = Screen.devices(activity);

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping a row shows a progress dialog naming the device and stops the scan at once.
        assertEquals("Connecting to EASY-B 0012", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("Scanning stopped !", Screen.text(activity, R.id.scanStatusTextView));

        // Waits until the status tab exists and shows the id read from the device.
        Screen.until(() -> activity.findViewById(R.id.easy3IdTextView) != null
                && "12".equals(Screen.text(activity, R.id.easy3IdTextView)));
        assertEquals("B", Screen.text(activity, R.id.easy3TypeTextView));
        assertEquals("2.1.4", Screen.text(activity, R.id.easy3FWVersionTextView));
        // On success a toast appears and the progress dialog is dismissed.
        assertTrue(ShadowToast.showedToast("Device connected !"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDeviceThatDoesNotAnswerRestartsTheScan() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0012", "00:80:E1:00:00:12", -48);
        final MainActivity activity = Screen.start().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = Screen.devices(activity);
        // Switched off after it is listed, so the row is there to tap but the connection gets no
        // answer.
        device.switchOff();

        list.performItemClick(list.getChildAt(0), 0, 0);

        Screen.until(() -> ShadowToast.showedToast("Connection failed ! Restart scan..."));
        assertEquals("Scanning for devices...", Screen.text(activity, R.id.scanStatusTextView));
        // The failed connection clears the list and restarts scanning; the device reappears once
        // it advertises again.
        assertEquals(0, list.getAdapter().getCount());
        device.switchOn();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, list.getAdapter().getCount());
    }
}
