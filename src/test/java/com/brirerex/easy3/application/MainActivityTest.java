/*
 * Follows MainActivity's start-up path. A splash shows while the fragment container stays
 * invisible. After the splash (the tests wait 1600 ms), the activity requires Bluetooth to be on,
 * asking for it with ACTION_REQUEST_ENABLE, and then coarse location permission, before it opens
 * the scan page. Refusing location finishes the activity, and a failed initialization leaves the
 * splash in place with a toast. Each test sets Bluetooth and the permission through Screen before
 * buildActivity, because setup() runs create, start and resume at once.
 */
package com.brirerex.easy3.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;

import com.brirerex.ble2.BLEInterface;
import com.brirerex.easy3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void splashFadesThenScanPageOpens() {
        Screen.bluetooth(true);
        Screen.grantLocation();
        // setup() has already resumed the activity but no looper time has passed, so the splash
        // state is what is visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashImageView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());

        // The 1600 ms idle covers the splash. Only afterwards does the container become visible
        // and the scan fragment get attached.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());
        assertEquals("Scanning for devices...", Screen.text(activity, R.id.scanStatusTextView));
        assertEquals("v1.0", Screen.text(activity, R.id.appVersionTextView));
    }

    /**
     * Bluetooth is on but location is not granted. After the splash the activity must therefore
     * have asked for exactly ACCESS_COARSE_LOCATION and not yet shown the scan page. Both the
     * grant test and the refusal test start from here.
     */
    private MainActivity askedForLocation() {
        Screen.bluetooth(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, request.requestedPermissions);
        assertNull(activity.findViewById(R.id.scanStatusTextView));
        return activity;
    }

    @Test
    public void locationGrantedWhenAskedOpensScanPage() {
        MainActivity activity = askedForLocation();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // The test delivers the answer itself, reusing the recorded request code and permissions
        // so the activity matches the answer to its own request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        // Idling lets the scan fragment transaction commit before the status text is read.
        ShadowLooper.idleMainLooper();

        assertEquals("Scanning for devices...", Screen.text(activity, R.id.scanStatusTextView));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bluetoothTurnedOnWhenAskedGoesOnToTheLocationCheck() {
        Screen.bluetooth(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Bluetooth goes off during the splash
        Screen.bluetooth(false);
        // With Bluetooth off after the splash, the activity starts the enable intent for a result,
        // and the shadow records it for the next line.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());

        // Bluetooth is switched on before the OK result arrives, as it would be after the user
        // accepted.
        Screen.bluetooth(true);
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, request.requestedPermissions);
        // Location is never granted in this test, so the path stops at the permission request.
        assertNull(activity.findViewById(R.id.scanStatusTextView));
    }

    @Test
    public void locationRefusedClosesTheApp() {
        MainActivity activity = askedForLocation();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });

        // No looper idle is needed: the denial marks the activity finishing within the callback
        // itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAtLaunchCannotInitialize() {
        // Screen.bluetooth is never called here. The shortened timeout lets any BLE wait during
        // initialization give up well within the 1600 ms idle.
        int timeout = BLEInterface.CALLBACK_TIMEOUT;
        BLEInterface.CALLBACK_TIMEOUT = 300;
        try {
            Screen.grantLocation();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);

            assertEquals("Could not initialize Easy3 device", ShadowToast.getTextOfLatestToast());
            // A failed initialization does not open the scan page: the splash stays visible and
            // the container stays invisible.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.splashImageView).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());
        } finally {
            BLEInterface.CALLBACK_TIMEOUT = timeout;
        }
    }
}
