/*
 * Checks that when the connected device switches off, the configuration tab's next refresh
 * disables every write, action and reset button and shows "n/a" in each value field, including row
 * 11's signal strength. The test connects through Screen and selects tab 1. It then finds the
 * DeviceTabConfigFragment among the child fragments of the fragment in fragment_container. It runs
 * that fragment's updateUI by hand, then measures and lays out the list again so the rows are
 * rebuilt from the adapter before they are checked.
 */
package com.brirerex.easy3.application.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirerex.easy3.R;
import com.brirerex.easy3.application.MainActivity;
import com.brirerex.easy3.application.Screen;
import com.brirerex.stubs.Easy3Peripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceTabConfigFragmentTest {

    /**
     * These are the button ids a row may carry. buttons() collects whichever ones a row actually
     * has, so rows without buttons add nothing.
     */
    private static final int[] BUTTONS = { R.id.itemWriteButton, R.id.itemActionButton, R.id.itemResetButton };

    /** The write, action and reset buttons of the list's rows. */
    private static List<View> buttons(ListView list) {
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : BUTTONS) {
                View button = list.getChildAt(i).findViewById(id);
                if (button != null) {
                    buttons.add(button);
                }
            }
        }
        return buttons;
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void withTheDeviceGoneNothingStaleIsShownOrPressable() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0012", "00:80:E1:00:00:12", -48);
        device.setId(5);
        device.setUserChannel(2);
        MainActivity activity = Screen.connect();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = activity.findViewById(R.id.configListView);
        // This baseline, with ten buttons and row 3's write button enabled while connected, shows
        // that the later assertions reflect a real change.
        assertEquals(10, buttons(list).size());
        assertTrue(list.getChildAt(3).findViewById(R.id.itemWriteButton).isEnabled());

        DeviceTabConfigFragment config = null;
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page instanceof DeviceTabConfigFragment) {
                config = (DeviceTabConfigFragment) page;
            }
        }
        device.switchOff();
        // Real time passes but the main looper is not idled. Main-thread work queued by the
        // disconnect therefore stays pending, which keeps the fragment and its list in place.
        Thread.sleep(500);

        // the next refresh, before the activity takes the tabs away
        config.updateUI.run();
        // Measuring with exact specs at the current size and laying out at the current bounds
        // makes the ListView rebind its children. Without this, the checks would read the views
        // drawn before the device went off.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());

        for (View button : buttons(list)) {
            assertFalse(button.isEnabled());
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a value text view are skipped, and row 11 is checked on its own below.
            TextView value = list.getChildAt(i).findViewById(R.id.itemValueTextView);
            if (value != null) {
                assertEquals("n/a", value.getText().toString());
            }
        }
        assertEquals("n/a", ((TextView) list.getChildAt(11).findViewById(R.id.itemSignalStrengthTextView)).getText().toString());
        assertFalse(list.getChildAt(11).findViewById(R.id.itemResetButton).isEnabled());
    }
}
