package com.brirerex.easy3.application.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.brirerex.ble2.BLEInterface;
import com.brirerex.ble2.Tracer;
import com.brirerex.easy3.R;
import com.brirerex.easy3.application.config_page.EasyConfigItem;
import com.brirerex.easy3.application.config_page.EasyConfigItemsAdapter;
import com.brirerex.easy3.device.Easy3Device;
import com.brirerex.easy3.device.common_models.eEasy3CommState;
import com.brirerex.easy3.device.common_models.eEasy3Type;
import com.brirerex.easy3.device.easyb_models.eEasyBDamperState;
import com.brirerex.easy3.device.easyb_models.eEasyBFireSensorState;

import java.util.ArrayList;

/**
 * Shows the connected device's settings and counters as a list, refreshed once per second while
 * the fragment is resumed.
 */
public class DeviceTabConfigFragment extends Fragment implements BLEInterface.DeviceConnectionListener{

    // config items list
    private ListView ConfigListView;

    // connected ble device
    private Easy3Device mEasy = null;

    // adapter
    private EasyConfigItemsAdapter ConfigListViewAdapter;

    // items list
    private ArrayList<EasyConfigItem> mConfigItems =  new ArrayList<EasyConfigItem>();

    // UI refresh thread and flag
    private Handler mUIUpdateHandler = new Handler();
    /**
     * Checked at each tick of updateUI. Clearing it stops the loop at the next tick, since onPause
     * removes no posted callback.
     */
    private boolean mUIUpdateRunning = false;

    /**
     * EASY-3 config items to be displayed
     */
    // common section
    private EasyConfigItem Easy3CommStatusItem;
    private EasyConfigItem Easy3EditableIdItem;
    private EasyConfigItem Easy3EditableUserChannelItem;
    private EasyConfigItem Easy3SignalStrengthItem;

    // EASY-B specific
    private EasyConfigItem EasyBFireSensorItem;
    private EasyConfigItem EasyBDamperStateItem;
    private EasyConfigItem EasyBOpenDamperItem;
    private EasyConfigItem EasyBCloseDamperItem;
    private EasyConfigItem EasyBClearAlarmItem;
    private EasyConfigItem EasyBOpenedCountItem;
    private EasyConfigItem EasyBClosedCountItem;
    private EasyConfigItem EasyBFireAlarmCountItem;
    private EasyConfigItem EasyBClearFireAlarmCountItem;
    private EasyConfigItem EasyBFuseErrorCountItem;

    /**
     * create a new instance of the current fragment
     * @return
     */
    public static DeviceTabConfigFragment newInstance()
    {
        return new DeviceTabConfigFragment();
    }

    /**
     * mandatory public constructor for fragment
     */
    public DeviceTabConfigFragment() {
        // Required empty public constructor
    }

    /**
     * set the BLE device
     * @param pEasy
     */
    public void setDevice(Easy3Device pEasy)
    {
        // Must be called before onCreateView(), which reads the device type, and before
        // onDestroyView(), which unregisters this listener.
        mEasy = pEasy;

        // add as device listener to get notified upon connection changes
        mEasy.getBLEInterface().addDeviceConnectionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_device_tab_config, container, false);

        // init local config items
        initEasy3CommonConfigItems();

        // fill list, anew when the view is created again
        mConfigItems.clear();
        // common EASY-3 section
        mConfigItems.add(new EasyConfigItem(EasyConfigItem.eItemType.headerItem, "EASY-3 COMMON SERVICE"));
        // Insertion order is the display order. Type 0 items are section headers with no
        // listeners.
        mConfigItems.add(Easy3EditableIdItem);
        mConfigItems.add(Easy3CommStatusItem);
        mConfigItems.add(Easy3EditableUserChannelItem);
        mConfigItems.add(Easy3SignalStrengthItem);

        // specific EASY-B section
        if(mEasy.getEasy3Type() == eEasy3Type.easyB)
        {
            // init Easy-B config items
            initEasyBSpecificConfigItems();

            // Only type 0 devices get the EASY-B section. For other types these item fields stay
            // null, which is why updateConfigItems() repeats the same type check.
            mConfigItems.add(new EasyConfigItem(EasyConfigItem.eItemType.headerItem, "EASY-B SPECIFIC SERVICE"));
            mConfigItems.add(EasyBFireSensorItem);
            mConfigItems.add(EasyBDamperStateItem);
            mConfigItems.add(EasyBOpenDamperItem);
            mConfigItems.add(EasyBCloseDamperItem);
            mConfigItems.add(EasyBClearAlarmItem);
            mConfigItems.add(EasyBOpenedCountItem);
            mConfigItems.add(EasyBClosedCountItem);
            mConfigItems.add(EasyBFireAlarmCountItem);
            mConfigItems.add(EasyBClearFireAlarmCountItem);
            mConfigItems.add(EasyBFuseErrorCountItem);
        }

        // onDestroyView removed this listener, so a view created again adds it back
        mEasy.getBLEInterface().addDeviceConnectionListener(this);

        // init list view
        ConfigListView = v.findViewById(R.id.configListView);

        // list view gets focus only if no descendant wants it
        ConfigListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // init adapter
        ConfigListViewAdapter = new EasyConfigItemsAdapter(getActivity(), mConfigItems);

        // assign adapter to list view
        ConfigListView.setAdapter(ConfigListViewAdapter);

        // Starts the refresh loop with a delay of 0; onResume() also posts it.
        mUIUpdateRunning = true;
        mUIUpdateHandler.postDelayed(updateUI, 0);

        return v;
    }

    /**
     * init common Easy3 config items
     */
    private void initEasy3CommonConfigItems()
    {
        // fill items. Note that there are several item types :
        //  - items with only a read listener are read-only (type 1)
        //  - items with a read and a write listener are editable (type 2)
        Easy3EditableIdItem = new EasyConfigItem(EasyConfigItem.eItemType.editableItem, "Slave current address", new EasyConfigItem.ReadListener() {
            @Override
            public void onRead(EasyConfigItem item) {
                item.setValueAsString(Integer.toString(mEasy.getEasy3Id()));
            }
        }, new EasyConfigItem.WriteListener() {
            @Override
            public void onWrite(int value) {
                mEasy.setEasy3Id(value);
            }
        });

        Easy3CommStatusItem = new EasyConfigItem(EasyConfigItem.eItemType.simpleItem, "Communication status", new EasyConfigItem.ReadListener() {
            @Override
            public void onRead(EasyConfigItem item) {
                item.setValueAsString(eEasy3CommState.toString(mEasy.getEasy3CommStatus()));
            }
        });

        Easy3EditableUserChannelItem = new EasyConfigItem(EasyConfigItem.eItemType.editableItem, "Channel", new EasyConfigItem.ReadListener() {
            @Override
            public void onRead(EasyConfigItem item) {
                item.setValueAsString(Integer.toString(mEasy.getEasy3UserChannel()));
            }
        }, new EasyConfigItem.WriteListener() {
            @Override
            public void onWrite(int value) {
                mEasy.setEasy3UserChannel(value);
            }
        });

        Easy3SignalStrengthItem = new EasyConfigItem(EasyConfigItem.eItemType.simpleItem, "Signal strength", new EasyConfigItem.ReadListener() {
            @Override
            public void onRead(EasyConfigItem item) {
                item.setValueAsString(mEasy.getEasy3PLCSignalStrength().toString());
            }
        });
    }

    /**
     * init EASY-B specific config items
     */
    private void initEasyBSpecificConfigItems()
    {
        // fill items. Note that there are several item types :
        //  - items with only a read listener are read-only (type 1)
        //  - items with a reset and a read listener are resettable counters (type 3)
        //  - items with an action listener are action buttons (type 4)
        EasyBFireSensorItem = new EasyConfigItem(EasyConfigItem.eItemType.simpleItem, "Fire sensor state", new EasyConfigItem.ReadListener() {
            @Override
            public void onRead(EasyConfigItem item) {
                item.setValueAsString(eEasyBFireSensorState.toString(mEasy.getEasyBFireSensorState()));
            }
        });

        EasyBDamperStateItem = new EasyConfigItem(EasyConfigItem.eItemType.simpleItem, "Damper state", new EasyConfigItem.ReadListener() {
            @Override
            public void onRead(EasyConfigItem item) {
                item.setValueAsString(eEasyBDamperState.toString(mEasy.getEasyBDamperState()));
            }
        });

        // Type 4 items run the device action directly when pushed; they read no value.
        EasyBOpenDamperItem = new EasyConfigItem(EasyConfigItem.eItemType.actionItem, "Open damper", new EasyConfigItem.ActionListener() {
            @Override
            public void onAction() {
                mEasy.openEasyBDamper();
            }
        });

        EasyBCloseDamperItem = new EasyConfigItem(EasyConfigItem.eItemType.actionItem, "Close damper", new EasyConfigItem.ActionListener() {
            @Override
            public void onAction() {
                mEasy.closeEasyBDamper();
            }
        });


        EasyBClearAlarmItem = new EasyConfigItem(EasyConfigItem.eItemType.actionItem, "Clear alarm", new EasyConfigItem.ActionListener() {
            @Override
            public void onAction() {
                mEasy.clearEasyBFireAlarm();
            }
        });

        // damper opening counter
        EasyBOpenedCountItem = new EasyConfigItem(EasyConfigItem.eItemType.counterItem, "Opened count", new EasyConfigItem.ResetListener() {
            @Override
            public void onReset() {
                mEasy.resetEasyBDamperOpeningCounter();
            }
        }, new EasyConfigItem.ReadListener() {
            @Override
            public void onRead(EasyConfigItem item) {
                item.setValueAsString(Integer.toString(mEasy.getEasyBCounters().openingCounter));
            }
        });

        // damper closing counter
        EasyBClosedCountItem = new EasyConfigItem(EasyConfigItem.eItemType.counterItem, "Closed count", new EasyConfigItem.ResetListener() {
            @Override
            public void onReset() {
                mEasy.resetEasyBDamperClosingCounter();
            }
        }, new EasyConfigItem.ReadListener() {
            @Override
            public void onRead(EasyConfigItem item) {
                item.setValueAsString(Integer.toString(mEasy.getEasyBCounters().closingCounter));
            }
        });

        // fire sensor alarm counter
        EasyBFireAlarmCountItem = new EasyConfigItem(EasyConfigItem.eItemType.counterItem, "Fire sensor detect. count", new EasyConfigItem.ResetListener() {
            @Override
            public void onReset() {
                mEasy.resetEasyBFireSensorALarmCounter();
            }
        }, new EasyConfigItem.ReadListener() {
            @Override
            public void onRead(EasyConfigItem item) {
                item.setValueAsString(Integer.toString(mEasy.getEasyBCounters().fireSensCounter));
            }
        });

        // fire sensor clear alarm counter
        EasyBClearFireAlarmCountItem = new EasyConfigItem(EasyConfigItem.eItemType.counterItem, "Cleared alarm count", new EasyConfigItem.ResetListener() {
            @Override
            public void onReset() {
                mEasy.resetEasyBClearAlarmCounter();
            }
        }, new EasyConfigItem.ReadListener() {
            @Override
            public void onRead(EasyConfigItem item) {
                item.setValueAsString(Integer.toString(mEasy.getEasyBCounters().clearAlarmsCounter));
            }
        });

        // fuse error counter
        EasyBFuseErrorCountItem = new EasyConfigItem(EasyConfigItem.eItemType.counterItem, "Fuse alarm count", new EasyConfigItem.ResetListener() {
            @Override
            public void onReset() {
                mEasy.resetEasyBFuseCounter();
            }
        }, new EasyConfigItem.ReadListener() {
            @Override
            public void onRead(EasyConfigItem item) {
                item.setValueAsString(Integer.toString(mEasy.getEasyBCounters().fuseAlarmCounter));
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared so the loop stops while paused, and onResume() restarts it.
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "DeviceTabConfigFragment.onPause() !");
        // stop UI thread
        mUIUpdateRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "DeviceTabConfigFragment.onResume() !");
        // resume UI thread
        mUIUpdateRunning = true;
        // A delay of 0 refreshes values immediately on return instead of after one period. A
        // refresh still pending is dropped, so only one loop runs.
        mUIUpdateHandler.removeCallbacks(updateUI);
        mUIUpdateHandler.postDelayed(updateUI, 0);
    }

    /**
     * called on deletion
     */
    @Override
    public void onDestroyView() {


        super.onDestroyView();
        // The flag stops the loop, and the connection listener is removed so callbacks no longer
        // reach a fragment without a view.
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "DeviceTabConfigFragment.onDestroyView() !");
        // stop GUI refresh
        mUIUpdateRunning = false;

        // remove fragment as a listener from connection changes
        mEasy.getBLEInterface().removeDeviceConnectionListener(this);
    }

    @Override
    public void connectionChanged(BluetoothDevice device, boolean connected) {
        // Initial values are reloaded on every reconnection. Failures are only logged.
        if (connected) {
            try {
                mEasy.getInitialValues();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Device connected !", Toast.LENGTH_SHORT).show();
                    }
                });

                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "DeviceTabStatusFragment.connectionChanged(): connected  !");
            } catch (Exception e) {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "DeviceTabStatusFragment.connectionChanged():" + e.toString());
            }
        }
    }

    /**
     * runnable periodically updating GUI
     **/
    Runnable updateUI = new Runnable() {
        public void run() {
            // When the flag is false the runnable returns without reposting, which ends the loop.
            if (mUIUpdateRunning) {
                // check if device still there
                if (mEasy.getBLEInterface().isConnected()) {
                    // Counters are forced to be read before items refresh, so type 3 items show
                    // current values.
                    mEasy.forceEasyBCountersRead();
                    updateConfigItems();
                }
                else {
                    resetUI();
                }

                // One-second period between refreshes, whether or not the device is connected.
                mUIUpdateHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * reset UI to non-connected mode
     */
    private void resetUI() {
        for (EasyConfigItem item : mConfigItems)
        {
            item.setValueAsString("");
            item.setEnabled(false);
        }
        ConfigListViewAdapter.notifyDataSetChanged();
    }

    /**
     * update config items
     */
    private void updateConfigItems()
    {
        for (EasyConfigItem item : mConfigItems)
        {
            item.updateValue();
            item.setEnabled(true);
        }

        // allow setting ID only if user channel is 0
        if (mEasy.getEasy3UserChannel() == 0)
        {
            // Editing rules: the ID is editable only while the channel is 0, and the channel only
            // while the ID is non-zero. From ID 0 and channel 0, the user must set the ID first,
            // then the channel. While a channel is set, the ID stays locked until the channel goes
            // back to 0.
            Easy3EditableIdItem.setEnabled(true);
        }
        else
        {
            Easy3EditableIdItem.setEnabled(false);
        }

        // allow setting user channel only if ID is not 00
        if (mEasy.getEasy3Id() != 0)
        {
            Easy3EditableUserChannelItem.setEnabled(true);
        }
        else
        {
            Easy3EditableUserChannelItem.setEnabled(false);
        }

        // Must match the check in onCreateView(); for other device types these items were never
        // created.
        if(mEasy.getEasy3Type() == eEasy3Type.easyB) {
            // allow pushing action buttons if a user channel is set and communication status is not 1
            if ((mEasy.getEasy3UserChannel() != 0)
                && (mEasy.getEasy3CommStatus() != 1)) {
                // Actions need a non-zero user channel and a communication status other than 1.
                EasyBOpenDamperItem.setEnabled(true);
                EasyBCloseDamperItem.setEnabled(true);
                EasyBClearAlarmItem.setEnabled(true);
            } else {
                EasyBOpenDamperItem.setEnabled(false);
                EasyBCloseDamperItem.setEnabled(false);
                EasyBClearAlarmItem.setEnabled(false);
            }
        }

        // Item values change on the handler's thread, but the adapter is notified on the UI
        // thread. The fragment must still be attached here.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // notify adapter
                ConfigListViewAdapter.notifyDataSetChanged();
            }
        });
    }
}
