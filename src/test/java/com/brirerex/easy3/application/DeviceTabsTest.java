/*
 * Exercises the status and configuration tabs of MainActivity after Screen.connect has connected
 * to a simulated peripheral. Tests set the peripheral's id, channel, state and counters and
 * advance the main looper one second per refresh. They then check what the tabs show, and what the
 * peripheral receives when buttons, write dialogs and reset buttons are used. Configuration rows
 * are found by item name. One test builds rows from recycled views to check that each row acts for
 * the item it shows.
 */
package com.brirerex.easy3.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Button;
import android.widget.ListAdapter;

import com.brirerex.easy3.R;
import com.brirerex.easy3.application.config_page.EasyConfigItem;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;
import com.brirerex.stubs.Easy3Peripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceTabsTest {

    private static Button button(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** The next refresh of the status tab, a second later. */
    private static void tick() {
        // One second on the main looper's clock is one refresh period, so each call runs exactly
        // one refresh, as the read-count test shows.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void statusTabShowsTheDeviceAndItsButtonsAct() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0012", "00:80:E1:00:00:12", -48);
        device.setId(12);
        device.setUserChannel(3);
        device.setFirmwareVersion("2.1.4");
        final MainActivity activity = Screen.connect();
        tick();

        assertEquals("12", Screen.text(activity, R.id.easy3IdTextView));
        assertEquals("2.1.4", Screen.text(activity, R.id.easy3FWVersionTextView));
        // With the damper closed only the open button is enabled; the open and close buttons are
        // always enabled opposite each other.
        assertEquals("Closed", Screen.text(activity, R.id.easy3StateTextView));
        assertEquals(View.VISIBLE, button(activity, R.id.openDamperButton).getVisibility());
        assertEquals(View.VISIBLE, button(activity, R.id.clearAlarmButton).getVisibility());
        assertTrue(button(activity, R.id.openDamperButton).isEnabled());
        assertFalse(button(activity, R.id.closeDamperButton).isEnabled());

        button(activity, R.id.openDamperButton).performClick();
        Screen.until(() -> "Opened".equals(Screen.text(activity, R.id.easy3StateTextView)));
        // Opening writes damper state 0x03 to the peripheral.
        assertEquals(0x03, device.getDamperState());
        assertFalse(button(activity, R.id.openDamperButton).isEnabled());
        assertTrue(button(activity, R.id.closeDamperButton).isEnabled());

        // state codes 5, 6 and 8 add a line above the damper state
        device.setState(0x05);
        tick();
        // The alarm line comes first, followed by a newline and the damper state.
        assertEquals("Fire alarm !\nOpened", Screen.text(activity, R.id.easy3StateTextView));
        button(activity, R.id.clearAlarmButton).performClick();
        tick();
        assertEquals("Opened", Screen.text(activity, R.id.easy3StateTextView));
        // Clearing the alarm removes the alarm line and increments the peripheral's cleared-alarm
        // counter, index 3, to 1.
        assertEquals(1, device.getCounters()[3]);

        button(activity, R.id.closeDamperButton).performClick();
        Screen.until(() -> "Closed".equals(Screen.text(activity, R.id.easy3StateTextView)));
        // Closing increments the closed counter, index 1.
        assertEquals(1, device.getCounters()[1]);

        // comm status 1 hides the buttons, so does channel 0
        device.setCommStatus(1);
        tick();
        assertEquals(View.INVISIBLE, button(activity, R.id.openDamperButton).getVisibility());
        device.setCommStatus(0);
        tick();
        // The buttons come back when the comm status returns to 0, before channel 0 hides them
        // again.
        assertEquals(View.VISIBLE, button(activity, R.id.openDamperButton).getVisibility());
        device.setUserChannel(0);
        tick();
        assertEquals(View.INVISIBLE, button(activity, R.id.closeDamperButton).getVisibility());
        assertEquals(View.INVISIBLE, button(activity, R.id.clearAlarmButton).getVisibility());
    }

    @Test
    public void eachTabReadsTheDeviceOnceASecond() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0012", "00:80:E1:00:00:12", -48);
        Screen.connect();
        tick();
        // The baselines are taken after the first refresh, so only the five ticks below are
        // counted.
        int states = device.reads(Easy3GATTAttributes.CHAR_EASY3_COMMON_STATE);
        int counters = device.reads(Easy3GATTAttributes.CHAR_EASYB_COUNTERS);

        for (int i = 0; i < 5; i++) {
            tick();
        }

        // Each tick reads each characteristic exactly once: five ticks give five reads.
        assertEquals(5, device.reads(Easy3GATTAttributes.CHAR_EASY3_COMMON_STATE) - states);
        assertEquals(5, device.reads(Easy3GATTAttributes.CHAR_EASYB_COUNTERS) - counters);
    }

    /** The row of the configuration list that shows the named item. */
    private static View row(MainActivity activity, String name) {
        // Only laid-out children are searched, so a row scrolled out of view is not found; this is
        // why the configuration test asks for a tall screen.
        ListView list = activity.findViewById(R.id.configListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView itemName = list.getChildAt(i).findViewById(R.id.itemNameTextView);
            if (itemName.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String value(MainActivity activity, String name) {
        View row = row(activity, name);
        TextView value = row.findViewById(R.id.itemValueTextView);
        // Rows without a value text view, such as the signal strength row, show their value in the
        // signal strength text view.
        return (value != null ? value : (TextView) row.findViewById(R.id.itemSignalStrengthTextView)).getText().toString();
    }

    private static void enter(MainActivity activity, String name, String text) {
        enter(row(activity, name), text);
    }

    private static void enter(View row, String text) {
        // Opens the write dialog from the row's write button, types the text and confirms. It then
        // waits one refresh so the row shows the new value.
        row.findViewById(R.id.itemWriteButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter new value", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tick();
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void configurationTabShowsAndSetsTheDevice() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0012", "00:80:E1:00:00:12", -48);
        device.setPlcSignal(30, 1);
        device.setCounters(7, 6, 5, 4, 3);
        final MainActivity activity = Screen.connect();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        tick();

        ListView list = activity.findViewById(R.id.configListView);
        // Of the sixteen rows, the common service header is at 0 and the B-specific service header
        // at 5; the others are items.
        assertEquals(16, list.getChildCount());
        assertEquals("EASY-3 COMMON SERVICE", ((TextView) list.getChildAt(0).findViewById(R.id.itemNameTextView)).getText().toString());
        assertEquals("EASY-B SPECIFIC SERVICE", ((TextView) list.getChildAt(5).findViewById(R.id.itemNameTextView)).getText().toString());
        assertEquals("0", value(activity, "Slave current address"));
        assertEquals("Disconnected", value(activity, "Communication status"));
        assertEquals("Excellent", value(activity, "Signal strength"));
        assertEquals("No fire detected", value(activity, "Fire sensor state"));
        assertEquals("Closed", value(activity, "Damper state"));
        // The counters are set in list order: opened, closed, fire sensor, cleared alarm, fuse
        // alarm.
        assertEquals("7", value(activity, "Opened count"));

        // ID 0 and channel 0: only the ID can be set, no action can be pressed
        assertTrue(row(activity, "Slave current address").findViewById(R.id.itemWriteButton).isEnabled());
        assertFalse(row(activity, "Channel").findViewById(R.id.itemWriteButton).isEnabled());
        assertFalse(row(activity, "Open damper").findViewById(R.id.itemActionButton).isEnabled());

        // Writing an ID unlocks the channel's write button.
        enter(activity, "Slave current address", "17");
        assertEquals(17, device.getId());
        assertEquals("17", value(activity, "Slave current address"));
        assertTrue(row(activity, "Channel").findViewById(R.id.itemWriteButton).isEnabled());

        // An empty entry leaves the channel at 0.
        enter(activity, "Channel", "");
        assertEquals(0, device.getUserChannel());
        enter(activity, "Channel", "5");
        assertEquals(5, device.getUserChannel());
        assertEquals("5", value(activity, "Channel"));
        // Once a channel is set, the ID can no longer be written, and actions become enabled.
        assertFalse(row(activity, "Slave current address").findViewById(R.id.itemWriteButton).isEnabled());
        assertTrue(row(activity, "Clear alarm").findViewById(R.id.itemActionButton).isEnabled());

        row(activity, "Open damper").findViewById(R.id.itemActionButton).performClick();
        tick();
        assertEquals("Opened", value(activity, "Damper state"));
        // Opening the damper increments the opened count from 7 to 8.
        assertEquals("8", value(activity, "Opened count"));
        row(activity, "Close damper").findViewById(R.id.itemActionButton).performClick();
        tick();
        // Closing raises the closed count from 6 to 7, so the counters now stand at 8, 7, 5, 4, 3.
        assertEquals("Closed", value(activity, "Damper state"));

        // each Reset clears its own counter alone
        String[] counters = { "Opened count", "Closed count", "Fire sensor detect. count", "Cleared alarm count", "Fuse alarm count" };
        for (int i = 0; i < counters.length; i++) {
            row(activity, counters[i]).findViewById(R.id.itemResetButton).performClick();
            tick();
            assertEquals("0", value(activity, counters[i]));
            int[] left = device.getCounters();
            for (int j = 0; j < counters.length; j++) {
                // After resetting counter i, counters 0 to i are 0 and the later ones keep their
                // values; after the second reset, for example, the peripheral holds 0, 0, 5, 4, 3.
                assertEquals(counters[j], j <= i ? 0 : new int[] { 8, 7, 5, 4, 3 }[j], left[j]);
            }
        }
    }

    /** The row that the list shows for the named item, made from the row view of another one. */
    private static View recycled(ListView list, String name, String other) {
        // Finds positions by item name across all adapter items, not only laid-out rows; a name
        // that is not found leaves its position at -1.
        ListAdapter adapter = list.getAdapter();
        int position = -1, otherPosition = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            String itemName = ((EasyConfigItem) adapter.getItem(i)).getName();
            position = itemName.equals(name) ? i : position;
            otherPosition = itemName.equals(other) ? i : otherPosition;
        }
        // Builds a row for the other item, then passes it as convertView for the named item, as
        // ListView does when it reuses a row.
        return adapter.getView(position, adapter.getView(otherPosition, null, list), list);
    }

    @Test
    public void recycledConfigurationRowsActForTheItemTheyShow() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0012", "00:80:E1:00:00:12", -48);
        device.setId(5);
        device.setUserChannel(2);
        device.setCounters(7, 6, 5, 4, 3);
        final MainActivity activity = Screen.connect();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        tick();
        ListView list = activity.findViewById(R.id.configListView);

        recycled(list, "Fuse alarm count", "Opened count").findViewById(R.id.itemResetButton).performClick();
        // Only the fuse counter, index 4, is reset; the opened counter, whose view was reused,
        // keeps its value.
        assertArrayEquals(new int[] { 7, 6, 5, 4, 0 }, device.getCounters());

        recycled(list, "Open damper", "Close damper").findViewById(R.id.itemActionButton).performClick();
        // The reused close-damper view still opens the damper.
        assertEquals(0x03, device.getDamperState());

        enter(recycled(list, "Channel", "Slave current address"), "7");
        assertEquals(7, device.getUserChannel());
        // The channel becomes 7 while the ID stays at 5, so the write went to the item the row
        // shows.
        assertEquals(5, device.getId());
    }
}
