/*
 * Shows the live status of one connected device and sends damper and alarm commands to it. Once
 * its view exists, a Handler loop reads the device status about once a second and redraws the
 * labels and buttons, or blanks them while the BLE link is down. The mUIUpdateRunning flag
 * controls that loop: view creation and onResume set it, while onPause and onDestroyView clear it.
 * setDevice must be called before the view is created, because onCreateView and the refresh loop
 * use mEasy directly. The fragment also registers for connection changes so it can load initial
 * values when a link comes up.
 */
package com.brirerex.easy3.application.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brirerex.ble2.BLEInterface;
import com.brirerex.ble2.Tracer;
import com.brirerex.easy3.R;
import com.brirerex.easy3.device.Easy3Device;
import com.brirerex.easy3.device.common_models.eEasy3State;
import com.brirerex.easy3.device.common_models.eEasy3Type;
import com.brirerex.easy3.device.easyb_models.eEasyBDamperState;

public class DeviceTabStatusFragment extends Fragment implements BLEInterface.DeviceConnectionListener {

    //
    // Variables used for UI elements
    //
    private TextView DeviceTypeTextView;
    private TextView DeviceIdTextView;
    private TextView DeviceStateTextView;
    private TextView DeviceFWVersionTextView;
    private Button   OpenDamperButton;
    private Button   CloseDamperButton;
    private Button   ClearAlarmButton;

    private ImageButton BackButton;

    //
    // Handler for updating UI all 1s.
    //
    private Easy3Device mEasy = null;
    /**
     * The handler and the flag drive the refresh loop together: a posted updateUI only schedules
     * its next run while mUIUpdateRunning is true.
     */
    private Handler     mUIUpdateHandler = new Handler();
    private boolean     mUIUpdateRunning = false;

    Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            // When the flag is false the runnable returns without posting again, so clearing the
            // flag ends the loop after at most one more pending run.
            if (mUIUpdateRunning) {
                // While connected, refresh the device status;
                // otherwise reset the displayed values.
                if (mEasy.getBLEInterface().isConnected()) {
                    // Requests a fresh status read, then displays the values mEasy holds at this
                    // moment.
                    mEasy.forceEasy3StatusRead();
                    updateEasy3Status();
                } else {
                    resetUI();
                }
                // Posting itself again after 1000 ms keeps the loop going; nothing else schedules
                // later runs.
                mUIUpdateHandler.postDelayed(updateUI, 1000);
            }
        }
    };


    public DeviceTabStatusFragment() {
        // Required empty public constructor
    }

    public static DeviceTabStatusFragment newInstance() {
        DeviceTabStatusFragment fragment = new DeviceTabStatusFragment();
        return fragment;
    }

    /**
     * Registers this fragment with the device's BLE interface so connectionChanged is called;
     * mEasy stays null until this runs.
     */
    public void setDevice(Easy3Device easy) {
        mEasy = easy;
        mEasy.getBLEInterface().addDeviceConnectionListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_tab_status, container, false);

        DeviceTypeTextView = view.findViewById(R.id.easy3TypeTextView);
        DeviceIdTextView = view.findViewById(R.id.easy3IdTextView);
        DeviceStateTextView = view.findViewById(R.id.easy3StateTextView);
        DeviceFWVersionTextView = view.findViewById(R.id.easy3FWVersionTextView);


        OpenDamperButton = view.findViewById(R.id.openDamperButton);
        OpenDamperButton.setVisibility(View.INVISIBLE);
        OpenDamperButton.setOnClickListener(new OpenDamperButtonClickListener());

        CloseDamperButton = view.findViewById(R.id.closeDamperButton);
        CloseDamperButton.setVisibility(View.INVISIBLE);
        CloseDamperButton.setOnClickListener(new CloseDamperButtonClickListener());

        ClearAlarmButton = view.findViewById(R.id.clearAlarmButton);
        ClearAlarmButton.setVisibility(View.INVISIBLE);
        // Each command button starts hidden and only becomes visible on a refresh that finds an
        // easyB device with a working channel.
        ClearAlarmButton.setOnClickListener(new ClearAlarmButtonClickListener());

        // onDestroyView removed this listener, so a view created again adds it back
        mEasy.getBLEInterface().addDeviceConnectionListener(this);

        // Launch UI Update
        mUIUpdateRunning = true;
        // A zero delay makes the first refresh run as soon as the main loop reaches it, not one
        // second later.
        mUIUpdateHandler.postDelayed(updateUI, 0);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"DeviceTabStatusFragment.onPause() !");
        // Only the flag is cleared here; the pending run sees it and stops posting.
        mUIUpdateRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"DeviceTabStatusFragment.onResume() !");
        mUIUpdateRunning = true;
        // A refresh still pending is dropped, so only one loop runs.
        mUIUpdateHandler.removeCallbacks(updateUI);
        // After the removal, this post is the only updateUI left in the queue.
        mUIUpdateHandler.postDelayed(updateUI, 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"DeviceTabStatusFragment.onDestroyView() !");
        mUIUpdateRunning = false;
        // Stops further connection callbacks to a fragment whose views are gone.
        mEasy.getBLEInterface().removeDeviceConnectionListener(this);
    }


    @Override
    public void connectionChanged(BluetoothDevice device, boolean connected) {
        // On disconnection nothing is done here; the UI update resets the display.
        if (connected) {
            // Any exception from loading the initial values or posting the toast is logged, not
            // rethrown to the BLE caller.
            try {

                // Called only on connection; a disconnection falls through and is handled by the
                // refresh loop's resetUI.
                mEasy.getInitialValues();

                // Display message.
                getActivity().runOnUiThread(new Runnable() {
                    // Runs through runOnUiThread so the toast is created on the UI thread,
                    // whatever thread delivers the callback.
                    public void run() {
                        Toast.makeText(getActivity(), "Device connected !", Toast.LENGTH_SHORT).show();
                    }
                });

                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "DeviceTabStatusFragment.connectionChanged(): connected  !");
            } catch (Exception e) {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"DeviceTabStatusFragment.connectionChanged():" + e.toString());
            }
        }
    }

    private void resetUI() {
        // Placeholders shown while disconnected; hiding the buttons means no damper or alarm
        // command can be sent without a link.
        DeviceTypeTextView.setText("?");
        DeviceIdTextView.setText("?");
        DeviceStateTextView.setText("unknown");

        OpenDamperButton.setVisibility(View.INVISIBLE);
        CloseDamperButton.setVisibility(View.INVISIBLE);
        ClearAlarmButton.setVisibility(View.INVISIBLE);
    }

    private void updateEasy3Status() {

        String state = "";

        // Header
        DeviceTypeTextView.setText(mEasy.getEasy3TypeString());
        DeviceIdTextView.setText(String.valueOf(mEasy.getEasy3Id()));
        DeviceFWVersionTextView.setText(mEasy.getEasy3FWVersion());


        // Only easyB devices get a state line and command buttons; any other type shows just type,
        // id and firmware.
        if (mEasy.getEasy3Type() == eEasy3Type.easyB) {

            // State
            String s = "";
            // Only these three statuses add a line. For example, fireAlarm with the damper closed
            // gives the fire alarm text, a newline, then the damper text. Any other status shows
            // only the damper state.
            switch(mEasy.getEasy3Status()) {
                case eEasy3State.fireAlarm: s = eEasy3State.toString(mEasy.getEasy3Status()); break;
                case eEasy3State.fuseError: s = eEasy3State.toString(mEasy.getEasy3Status()); break;
                case eEasy3State.plcCommTimeout: s = eEasy3State.toString(mEasy.getEasy3Status()); break;
            }
            if (s != "") {
                state += s + "\n";
            }
            state += eEasyBDamperState.toString(mEasy.getEasyBDamperState());

            DeviceStateTextView.setText(state);

            // Buttons
            if (mEasy.getEasy3UserChannel() != 0) {
                // Buttons are offered only when the user channel is non-zero; a communication
                // status of 1 hides them all.
                if (mEasy.getEasy3CommStatus() == 1) {
                    // Lost communication: all buttons are hidden
                    ClearAlarmButton.setVisibility(View.INVISIBLE);
                    OpenDamperButton.setVisibility(View.INVISIBLE);
                    CloseDamperButton.setVisibility(View.INVISIBLE);
                } else {
                    ClearAlarmButton.setVisibility(View.VISIBLE);
                    OpenDamperButton.setVisibility(View.VISIBLE);
                    CloseDamperButton.setVisibility(View.VISIBLE);
                    // Disables the command that matches the current state. An opened damper greys
                    // out Open and leaves Close usable, and a closed damper does the opposite.
                    OpenDamperButton.setEnabled(mEasy.getEasyBDamperState() != eEasyBDamperState.damperOpened);
                    CloseDamperButton.setEnabled(mEasy.getEasyBDamperState() != eEasyBDamperState.damperClosed);
                }
            } else {
                ClearAlarmButton.setVisibility(View.INVISIBLE);
                OpenDamperButton.setVisibility(View.INVISIBLE);
                CloseDamperButton.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Each click listener only forwards its command to mEasy; the next refresh shows the result.
     */
    public class ClearAlarmButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View button) {
            mEasy.clearEasyBFireAlarm();
        }
    }
    public class CloseDamperButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View button) {
            mEasy.closeEasyBDamper();
        }
    }
    public class OpenDamperButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View button) {
            mEasy.openEasyBDamper();
        }
    }
}
