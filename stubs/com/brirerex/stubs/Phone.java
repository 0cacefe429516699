package com.brirerex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirerex.easy3.application.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone that runs the app: Robolectric with Bluetooth on and the location
 * permission granted, and two EASY-3 stand-in devices on the air. It starts MainActivity, lets the
 * splash fade and the checks run, waits for a few advertisements and prints what the screen then
 * shows. Run by the README's start command (surefire, -Dtest=Phone); not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void start() {
        shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        new Easy3Peripheral("EASY-B 0012", "00:80:E1:00:00:12", -48);
        new Easy3Peripheral("EASY-B 0027", "00:80:E1:00:00:27", -77);

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        StringBuilder screen = new StringBuilder("---- screen ----\n");
        print(activity.getWindow().getDecorView(), screen);
        if (ShadowToast.getLatestToast() != null) {
            screen.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(screen.append("----------------\n"));
    }

    /** The texts and images that are shown, in layout order; a list row on one line. */
    static void print(View view, StringBuilder screen) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                screen.append(text).append(isRow(view) ? "  " : "\n");
            }
        } else if (view instanceof ImageView && isRow(view)) {
            Drawable image = ((ImageView) view).getDrawable();
            int id = image == null ? 0 : shadowOf(image).getCreatedFromResId();
            screen.append('[').append(id == 0 ? "image" : view.getResources().getResourceEntryName(id)).append("]  ");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), screen);
            }
            if (isRow(view) && group.getChildCount() > 0) {
                screen.append('\n');
            }
        }
    }

    private static boolean isRow(View view) {
        while (view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AbsListView) {
                return true;
            }
            view = (View) view.getParent();
        }
        return false;
    }
}
