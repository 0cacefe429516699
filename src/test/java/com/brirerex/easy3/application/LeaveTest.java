/*
 * Checks what happens when the app leaves a connection: Back on the device tabs disconnects and
 * scanning restarts, a device that drops the link brings the scan list back, and closing the app
 * while the device is out of range reports a failed disconnect but still destroys the activity.
 * The last test checks that Back on the scan list finishes the app and that scanning is over once
 * it is destroyed. scanning() reads the active scans from Robolectric's shadow of the LE scanner,
 * and the helpers in Screen drive start-up and connection. BLEInterface.CALLBACK_TIMEOUT is a
 * static value, so a test that shortens it restores it in a finally block.
 */
package com.brirerex.easy3.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.brirerex.ble2.BLEInterface;
import com.brirerex.easy3.R;
import com.brirerex.stubs.Easy3Peripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LeaveTest {

    /**
     * True when the shadow scanner records at least one running scan. The adapter comes from the
     * application's BluetoothManager, which is the same one the app uses.
     */
    private static boolean scanning() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        return !shadowOf(manager.getAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    @Test
    public void backOnTheTabsDisconnectsAndScansAgain() throws Exception {
        new Easy3Peripheral("EASY-B 0012", "00:80:E1:00:00:12", -48);
        final MainActivity activity = Screen.connect();
        // Screen.connect returns only once the type view reads "B", so by then the app has stopped
        // scanning.
        assertFalse(scanning());

        activity.onBackPressed();
        // One second of main-looper time lets the disconnect, the toast and the fragment swap back
        // to the scan page all run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(ShadowToast.showedToast("Device disconnected!"));
        assertNull(activity.findViewById(R.id.easy3TypeTextView));
        assertEquals("Scanning for devices...", Screen.text(activity, R.id.scanStatusTextView));
        assertTrue(scanning());
        // A second idle lets scan results fill the list before row 0 is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("EASY-B 0012", Screen.rowText(Screen.devices(activity), 0, R.id.itemNameTextView));
    }

    @Test
    public void aDeviceThatDropsTheLinkBringsTheScanListBack() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0012", "00:80:E1:00:00:12", -48);
        final MainActivity activity = Screen.connect();

        // The link ends from the device side here, so the app learns of it asynchronously. The
        // test therefore polls with Screen.until, which allows up to 30 seconds, and then idles
        // once so the fragment swap commits.
        device.switchOff();

        Screen.until(() -> ShadowToast.showedToast("Device disconnected!"));
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.easy3TypeTextView));
        assertEquals("Scanning for devices...", Screen.text(activity, R.id.scanStatusTextView));
    }

    @Test
    public void closingTheAppWhileTheDeviceIsOutOfRange() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0012", "00:80:E1:00:00:12", -48);
        ActivityController<MainActivity> controller = Screen.connect(Screen.start());
        // The static timeout is shared by every test in the JVM. It is saved here and restored in
        // finally, so the 300 ms value does not carry over into later tests.
        int timeout = BLEInterface.CALLBACK_TIMEOUT;
        BLEInterface.CALLBACK_TIMEOUT = 300;
        try {
            // the link is not reported ended within the wait, so the disconnect fails
            device.leaveRange();
            controller.pause().stop().destroy();

            assertEquals("Could not disconnect Easy3 device", ShadowToast.getTextOfLatestToast());
            // the activity ended through, its fragments with it
            assertTrue(controller.get().getSupportFragmentManager().isDestroyed());
        } finally {
            BLEInterface.CALLBACK_TIMEOUT = timeout;
        }
    }

    @Test
    public void backOnTheScanListClosesTheApp() throws Exception {
        new Easy3Peripheral("EASY-B 0012", "00:80:E1:00:00:12", -48);
        ActivityController<MainActivity> controller = Screen.start();
        // Screen.start idles through the 1600 ms splash, so the scan page is already scanning.
        assertTrue(scanning());

        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // the system then ends the finishing activity
        controller.pause().stop().destroy();

        // The check runs after destroy, so it covers the state once the activity has been torn
        // down, not merely once it is finishing.
        assertFalse(scanning());
    }
}
