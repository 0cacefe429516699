package com.brirerex.easy3.application.fragments;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirerex.ble2.BLEInterface;
import com.brirerex.ble2.L21BLEScanService;
import com.brirerex.ble2.SDWDevice;
import com.brirerex.ble2.Tracer;
import com.brirerex.easy3.R;
import com.brirerex.easy3.application.MainActivity;
import com.brirerex.easy3.application.scan_page.ScanItemsAdapter;
import com.brirerex.easy3.device.Easy3Device;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Lists nearby devices found by the scanner and starts a connection to the one the user taps.
 * setScanner() must be called before onStart(), because the click and lost-device code use
 * mScanner without a null check.
 */
public class DeviceScanningFragment extends Fragment implements BLEInterface.DeviceConnectionListener, L21BLEScanService.DeviceDiscoveryListener {

    // fragment interactions
    OnFragmentInteractionListener mListener;

    // GUI content
    private SwipeRefreshLayout DevicesListSwipeRefresh;
    private ListView DevicesListView;
    private TextView ScanStateTextView;
    private TextView VersionTextView;

    // scanner and connections
    private L21BLEScanService mScanner = null;
    private SDWDevice mSelectedDevice = null;
    private Easy3Device mEasy = null;

    /// scan list items adapter
    private ScanItemsAdapter mDevicesListViewAdapter;
    private ArrayList<SDWDevice> mDeviceListItems = new ArrayList<>();

    // progress dialog when connecting or whatever
    private ProgressDialog mConnectionProgressDialog;

    /**
     * handlers for lost devices removal
     */
    Handler LostDevicesRemovalHandler;
    /**
     * Runs on LostDevicesRemovalHandler and repeats every second, but only while the scanner
     * reports scanning. Once scanning stops it is not rescheduled, and startScan() posts it again.
     * It only refreshes the adapter; lost devices are actually removed on swipe-to-refresh.
     */
    private Runnable removeLostDevicesThread = new Runnable() {
        public void run() {
            if (mScanner.isScanning())
            {

                if (mDeviceListItems.size() > 0)
                {
                    // get the number of current devices on screen
                    Boolean deviceToRemove = false;
                    // One lost device is enough to warrant a refresh, so the search stops at the
                    // first match.
                    for(int i = mDeviceListItems.size()-1 ; i >= 0; i--){
                        if(mDeviceListItems.get(i).isLost())
                        {
                            deviceToRemove = true;
                            break;
                        }
                    }
                    if(deviceToRemove)
                    {
                        UpdateDevicesList();
                    }
                }
                // Rescheduling sits inside the isScanning() branch, so an ended scan also ends
                // this loop.
                LostDevicesRemovalHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * inner class handling BLE connection in a dedicated thread
     */
    private class DeviceConnectionThread implements Runnable {

        public DeviceConnectionThread()
        {

        }

        @Override
        public void run() {
            // Runs on its own worker thread, started from the list click. Only failure is handled
            // here. Success is reported later through connectionChanged(), which dismisses the
            // dialog and hands mEasy to the activity.
            if ((mEasy != null) && (mSelectedDevice != null)) {
                Boolean result = mEasy.connect(mSelectedDevice.getDevice().getAddress());
                if (!result) {
                    // toast failed
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog may already be gone, so it is dismissed only while
                            // showing.
                            if (mConnectionProgressDialog.isShowing())
                            {
                                mConnectionProgressDialog.dismiss();
                            }

                            Toast.makeText(getActivity(), "Connection failed ! Restart scan...", Toast.LENGTH_SHORT).show();
                            // Restarting the scan clears the list, so the user picks again from
                            // fresh results.
                            startScan();
                        }
                    });
                }
            }
        }
    }
    private DeviceConnectionThread mDeviceConnectionThread;

    /**
     * DeviceScanningFragment constructor
     */
    public DeviceScanningFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DeviceScanningFragment.
     */
    public static DeviceScanningFragment newInstance() {
        DeviceScanningFragment fragment = new DeviceScanningFragment();
        return fragment;
    }

    /**
     * callback method fired when fragment's layout creation
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "DeviceScanningFragment.onCreateView() !");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_scanning, container, false);
        DevicesListSwipeRefresh = view.findViewById(R.id.devicesListSwipeRefresh);
        DevicesListView = view.findViewById(R.id.devicesListView);
        ScanStateTextView = view.findViewById(R.id.scanStatusTextView);
        VersionTextView = view.findViewById(R.id.appVersionTextView);
        // set app current version
        VersionTextView.setText("v1.0");

        // init adapter
        mDevicesListViewAdapter = new ScanItemsAdapter(getActivity(), mDeviceListItems);

        // assign adapter and event handlers to list view
        DevicesListView.setAdapter(mDevicesListViewAdapter);
        DevicesListView.setTextFilterEnabled(true);
        DevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Scanning is interrupted before connecting, and the selected item is read
                // afterwards from the list as it is at click time.
                if (mScanner.isScanning())
                {
                    mScanner.interruptScanDevices();
                }

                // get selected device
                mSelectedDevice = (SDWDevice) parent.getItemAtPosition(position);

                // show up progress dialog during connection
                mConnectionProgressDialog.setMessage("Connecting to " + mSelectedDevice.getDevice().getName());
                mConnectionProgressDialog.show();

                // start connection thread
                mDeviceConnectionThread = new DeviceConnectionThread();
                // The dialog is shown before the connection attempt starts, so no answer can come
                // before it and leave it up.
                new Thread(mDeviceConnectionThread).start();
            }
        });

        DevicesListSwipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // Iterates from the end so removing by index does not shift items not yet
                        // visited.
                        if (mDeviceListItems.size() > 0)
                        {
                            // remove lost devices from the list
                            for(int i = mDeviceListItems.size()-1 ; i >= 0; i--){
                                if(mDeviceListItems.get(i).isLost())
                                {
                                    mDeviceListItems.remove(i);
                                }
                            }

                            UpdateDevicesList();
                        }

                        DevicesListSwipeRefresh.setRefreshing(false);
                    }
                }
        );

        // Created last in onCreateView. It must exist before any click, failure callback or
        // connectionChanged() reaches it.
        mConnectionProgressDialog = new ProgressDialog(getActivity());
        // lost devices removal handler init
        LostDevicesRemovalHandler = new Handler();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "DeviceScanningFragment.onStart() !");

        // start scan on launch
        startScan();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // throws ClassCastException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + getResources().getString(R.string.exception_message));
        }
    }

    /**
     * set the BLE scanner
     * @param pScanner
     */
    public void setScanner(L21BLEScanService pScanner, Easy3Device easy)
    {
        // easy must be non-null. This fragment registers for its connection changes and for the
        // scanner's discovery events.
        mEasy = easy;
        mEasy.getBLEInterface().addDeviceConnectionListener(this);
        mScanner = pScanner;
        mScanner.setDeviceDiscoveryListener(this);
    }

    /**
     * start a scan for device
     */
    private void startScan()
    {
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "DeviceScanningFragment.startScan() !");

        // clear devices list
        mDeviceListItems.clear();
        // The list is cleared even when no scanner is set, leaving an empty list and no scan.
        mDevicesListViewAdapter.notifyDataSetChanged();

        if (mScanner != null)
        {
            UUID[] uuids = Easy3GATTAttributes.getUUIDFilters();
            mScanner.scanDevices(uuids, 0);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScanStateTextView.setText("Scanning for devices...");

                    // also start lost devices removal thread, in place of one still pending
                    LostDevicesRemovalHandler.removeCallbacks(removeLostDevicesThread);
                    LostDevicesRemovalHandler.postDelayed(removeLostDevicesThread, 0);
                }
            });
        }
    }
    @Override
    public void onDeviceDiscovered(BluetoothDevice device, int rssi, byte[] scanData) {

        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "Device " + device.getName()+ " - " + rssi + "dB discovered...");

        Boolean deviceFound = false;
        // Devices are matched by Bluetooth address, so repeated advertisements update one entry
        // instead of adding duplicates.
        for(int i =0 ; i < mDeviceListItems.size(); i++){
            SDWDevice dev = mDeviceListItems.get(i);
            if(dev.getDevice().getAddress().equals(device.getAddress())){
                deviceFound = true;
                // smooth RSSI with the last sample, previous value weighted by a constant
                rssi = (int)(dev.getRSSI() * 0.85 + rssi * 0.15);
                dev.setRSSI(rssi);
                // store last raw scan data
                dev.setScanData(scanData);
                break;
            }
        }

        if(!deviceFound){
            SDWDevice dev = new SDWDevice(device, rssi, scanData);
            mDeviceListItems.add(dev);
        }

        // Discovery callbacks may arrive off the UI thread, so the adapter refresh is posted to
        // it.
        UpdateDevicesList();
    }

    /**
     * update devices list view
     */
    private void UpdateDevicesList()
    {
        // The host must be a MainActivity. A detached fragment (null activity) skips the refresh.
        MainActivity act = (MainActivity) getActivity();
        if(act != null)
        {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDevicesListViewAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * scan started notification
     */
    @Override
    public void onScanStarted() {
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "Scan started...");
    }
    /**
     * scan stopped notification
     */
    @Override
    public void onScanStopped() {
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "Scan stopped...");
        // A detached fragment (null activity) has no screen to update.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                ScanStateTextView.setText("Scanning stopped !");
            }
        });
    }
    /**
     * scan interrupted notification
     */
    @Override
    public void onScanInterrupted() {
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "Scan interrupted...");
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                ScanStateTextView.setText("Scanning stopped !");
            }
        });
    }

    /**
     * device connection callback
     * @param device
     * @param connected
     */
    @Override
    public void connectionChanged(BluetoothDevice device, boolean connected) {
        // Only connections are handled; disconnects are ignored here. If getInitialValues()
        // throws, the error is logged, the dialog stays up and the activity is not notified.
        if (connected)
        {
            try {
                mEasy.getInitialValues();
                if(mConnectionProgressDialog.isShowing())
                {
                    mConnectionProgressDialog.dismiss();
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // we are connected, so notify main activity in order to start next fragment and device monitoring
                        mListener.onDeviceConnected(mEasy);
                    }
                });

            } catch (Exception e) {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "DeviceTabStatusFragment.connectionChanged():" + e.toString());
            }
        }
    }




    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        // notify activity that we are connected
        void onDeviceConnected(Easy3Device dev);
    }

}
