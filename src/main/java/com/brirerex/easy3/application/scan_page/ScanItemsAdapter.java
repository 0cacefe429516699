/*
 * Binds a list of scanned BLE devices to list rows. Each row shows the device name, the RSSI value
 * or "n/a" when the device is marked lost, and a signal icon chosen from RSSI bands. Row views are
 * reused when the list passes one back.
 */
package com.brirerex.easy3.application.scan_page;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirerex.ble2.SDWDevice;
import com.brirerex.easy3.R;

import java.util.ArrayList;

public class ScanItemsAdapter extends BaseAdapter {

    private final Activity mContext;
    /**
     * Held by reference, so changes the caller makes to this list appear after
     * notifyDataSetChanged.
     */
    private ArrayList<SDWDevice> mDevices;

    public ScanItemsAdapter(Activity context, ArrayList<SDWDevice> devices) {
        mContext = context;
        mDevices = devices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public SDWDevice getItem(int i)
    {
        return mDevices.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The position doubles as the id, so ids are not stable when the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SDWDevice device = mDevices.get(i);
        LayoutInflater inflater = mContext.getLayoutInflater();
        // A recycled row is rebound as is; only a missing view is inflated.
        if (view == null)
        {
            view = inflater.inflate(R.layout.easy_scanning_item, viewGroup, false);
        }

        // Update name
        ((TextView) view.findViewById(R.id.itemNameTextView)).setText(device.getDevice().getName());

        // Both branches set text colours, because a recycled row may still carry the grey of a
        // lost device.
        if (device.isLost()) {
            ((TextView) view.findViewById(R.id.itemNameTextView)).setTextColor(Color.GRAY);
            ((TextView) view.findViewById(R.id.itemSignalStrengthTextView)).setTextColor(Color.GRAY);
            ((TextView) view.findViewById(R.id.itemSignalStrengthTextView)).setText("n/a");
        } else {
            ((TextView) view.findViewById(R.id.itemNameTextView)).setTextColor(Color.BLACK);
            ((TextView) view.findViewById(R.id.itemSignalStrengthTextView)).setTextColor(Color.BLACK);
            ((TextView) view.findViewById(R.id.itemSignalStrengthTextView)).setText(String.valueOf(device.getRSSI()));
        }

        ImageView signal = view.findViewById(R.id.itemSignalStrengthImageView);
        // Thresholds are checked from weakest to strongest with strict "<". For example, -70 is
        // not below -80 but is below -60, giving icon 2. -100 gives icon 1, -101 gives icon 0, and
        // -30 gives icon 5.
        if (device.isLost() || device.getRSSI() < -100) {
            signal.setImageResource(R.drawable.signalstrength_0);
        } else {
            if (device.getRSSI() < -80) {
                signal.setImageResource(R.drawable.signalstrength_1);
            } else if (device.getRSSI() < -60) {
                signal.setImageResource(R.drawable.signalstrength_2);
            } else if (device.getRSSI() < -50) {
                signal.setImageResource(R.drawable.signalstrength_3);
            } else if (device.getRSSI() < -30) {
                signal.setImageResource(R.drawable.signalstrength_4);
            } else {
                signal.setImageResource(R.drawable.signalstrength_5);
            }
        }

        return view;
    }
}
