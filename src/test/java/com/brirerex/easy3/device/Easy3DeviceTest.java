/*
 * Drives Easy3Device directly against an Easy3Peripheral, with a plain Activity as context instead
 * of MainActivity. The first test initializes, connects by address and reads the initial values,
 * then compares each getter with what the peripheral was given. It then issues writes and commands
 * and reads their effects back from the peripheral, and finally disconnects. The second test makes
 * service discovery fail and checks that connect returns false and that the BLE interface keeps no
 * device.
 */
package com.brirerex.easy3.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brirerex.easy3.application.Screen;
import com.brirerex.stubs.Easy3Peripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Easy3DeviceTest {

    @Test
    public void aCallerReadsSetsAndDisconnects() throws Exception {
        final Easy3Peripheral device = new Easy3Peripheral("EASY-B 0031", "00:80:E1:00:00:31", -60);
        device.setId(31);
        device.setFirmwareVersion("3.0.1");
        // These values are set before connecting, so getInitialValues reads them in its first
        // pass.
        device.setState(0x05);
        device.setFireSensorState(0x00);
        device.setPlcSignal(24, 4);
        device.setCounters(1, 2, 3, 4, 5);
        Screen.bluetooth(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        final Easy3Device easy = new Easy3Device(activity);
        assertTrue(easy.initialize(activity));
        assertTrue(easy.connect("00:80:E1:00:00:31"));
        assertTrue(easy.getInitialValues());

        assertEquals("EASY-B 0031", easy.getEasy3Name());
        assertEquals("1.0", easy.getSDKVersion());
        assertEquals("B", easy.getEasy3TypeString());
        assertEquals(31, easy.getEasy3Id());
        assertEquals("3.0.1", easy.getEasy3FWVersion());
        assertEquals(0x05, easy.getEasy3Status());
        assertEquals(0, easy.getEasyBFireSensorState());
        assertEquals(24, easy.getEasy3PLCSignalStrength().SNR);
        // setPlcSignal(24, 4) gives an SNR of 24, which the strength object's toString reports as
        // "Good".
        assertEquals("Good", easy.getEasy3PLCSignalStrength().toString());
        assertEquals(5, easy.getEasyBCounters().fuseAlarmCounter);
        assertEquals(200, easy.getBLEInterface().getMtuSize());

        easy.setEasy3Id(40);
        // The write reaches the peripheral at once, but the id seen through getEasy3Id changes
        // only later. The test therefore polls with Screen.until instead of asserting directly.
        assertEquals(40, device.getId());
        Screen.until(() -> easy.getEasy3Id() == 40);
        easy.setEasy3UserChannel(4);
        assertEquals(4, easy.getEasy3UserChannel());

        easy.openEasyBDamper();
        assertEquals(0x03, device.getDamperState());
        easy.clearEasyBFireAlarm();
        assertEquals(0x0A, device.getState());
        easy.closeEasyBDamper();
        assertEquals(0x00, device.getDamperState());
        // Opening the damper, clearing the fire alarm and closing the damper take the counters
        // from {1,2,3,4,5} to {2,3,3,5,5}: entries 0, 1 and 3 each grow by one, and entries 2 and
        // 4 stay the same.
        assertArrayEquals(new int[] { 2, 3, 3, 5, 5 }, device.getCounters());

        easy.resetEasyBFuseCounter();
        assertArrayEquals(new int[] { 2, 3, 3, 5, 0 }, device.getCounters());
        easy.resetAllEasyBCounters();
        // Forcing a read refreshes the counters held by Easy3Device, so openingCounter reports 0
        // rather than its earlier value.
        easy.forceEasyBCountersRead();
        assertArrayEquals(new int[5], device.getCounters());
        assertEquals(0, easy.getEasyBCounters().openingCounter);

        assertTrue(easy.disconnect());
        assertFalse(easy.isConnected());
    }

    @Test
    public void aDeviceWhoseServicesCannotBeDiscoveredIsNotConnected() {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0032", "00:80:E1:00:00:32", -60);
        device.failDiscovery();
        Screen.bluetooth(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Easy3Device easy = new Easy3Device(activity);
        assertTrue(easy.initialize(activity));

        // When discovery fails, connect reports false and getDevice stays null instead of holding
        // a half-connected device.
        assertFalse(easy.connect("00:80:E1:00:00:32"));
        assertFalse(easy.isConnected());
        assertNull(easy.getBLEInterface().getDevice());
    }
}
