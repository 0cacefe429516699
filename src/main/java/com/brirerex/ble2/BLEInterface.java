/*
 * Drives an Android Bluetooth Low Energy central link to one device, turning the platform's
 * asynchronous GATT callbacks into blocking calls. Each blocking call clears a pair of volatile
 * flags, starts an operation, then polls every 100 ms until the callback object sets the flags or
 * CALLBACK_TIMEOUT passes. The calls must come in order: initialize to get the adapter and the
 * helper list, then connectToDevice, and only then changeMTU or startBST, since those use the GATT
 * it opens. Once connected, the same callback routes reads, writes and notifications to the
 * matching AbstractCharacteristicHelper and to the current ByteSequenceTransfer, and reports
 * connection changes to the registered listeners.
 */
package com.brirerex.ble2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BLEInterface
{
    /**
     * Request code passed to startActivityForResult; onActivityResult only acts on a result
     * carrying this code.
     */
    public static int REQUEST_ENABLE_BT     = 123;
    /**
     * Upper bound for each polling wait; with the 100 ms sleep, one wait spans at most about 100
     * polls.
     */
    public static int CALLBACK_TIMEOUT      = 10000;     // timeout in ms
    /**
     * UUID of the Bluetooth standard Client Characteristic Configuration descriptor (0x2902);
     * writing to it turns on notifications at the peer.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private BluetoothAdapter m_bluetoothAdapter;

    /**
     * Listeners told about connects and disconnects; addDeviceConnectionListener keeps an entry
     * from being added twice.
     */
    private List<DeviceConnectionListener> m_lListeners = new ArrayList<>();

    // Activity to display component
    private Activity m_parentActivity = null;

    // bluetooth enable
    private volatile boolean m_bluetoothActivationReceived = false;
    /**
     * Set to true either by initialize, when the adapter is already on, or by onActivityResult,
     * when the user accepts the enable request.
     */
    private volatile boolean m_bluetoothActivated = false;

    // bluetooth device connection / discovery
    private BluetoothGatt m_bluetoothGatt = null;

    /**
     * Marks that a connection state callback arrived. The wait loops end on this flag or on the
     * connected flag, so a DISCONNECTED answer ends a wait early instead of running to the
     * timeout.
     */
    private volatile boolean m_bluetoothGattConnectionStatusReceived = false;
    private volatile boolean m_bluetoothGattConnected = false;

    /**
     * Filled by onServicesDiscovered and walked by connectToDevice to link helpers to live
     * characteristics.
     */
    private ArrayList<BluetoothGattService> m_lServices = null;
    private volatile boolean m_discoveredServicesReceived = false;
    private volatile boolean m_discoveredServices = false;

    // MTU change
    private volatile boolean m_requestMtuReceived = false;
    private volatile boolean m_requestMtuOk = false;
    /**
     * Changed only by a successful onMtuChanged; connectToDevice does not reset it, so it keeps
     * the last negotiated value across links.
     */
    private int     m_mtuSize = 23; // MTU spec minimum

    // Characteristics
    private ArrayList<AbstractCharacteristicHelper> m_lCharacteristics = null;

    // Byte Sequence Transfer
    private ByteSequenceTransfer m_bst = null;
    /**
     * Passed to each ByteSequenceTransfer that startBST creates; changing it later does not reach
     * a transfer that already exists.
     */
    private ByteSequenceTransferListener m_bstListener = null;

    /**
     * Device connection listener interface
     */
    public interface DeviceConnectionListener
    {
        /**
         * Called with isConnected true at the end of a successful connectToDevice and with false
         * from the DISCONNECTED callback; device can be null when no GATT was held at that moment.
         */
        public void connectionChanged(BluetoothDevice device, boolean isConnected);
    }

    /**
     * Initialize the BLEInterface
     * @param parentActivity activity used to request bluetooth activation
     * @param lCharacteristics characteristic helpers to link on connection
     * @return true on success. False on error
     */
    public boolean initialize(Activity parentActivity, ArrayList<AbstractCharacteristicHelper> lCharacteristics)
    {
        try
        {
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.initialize()");

            m_lCharacteristics = lCharacteristics;
            // Both flags are cleared first so that a result left from an earlier call cannot end
            // the wait below.
            m_bluetoothActivationReceived = false;
            m_bluetoothActivated = false;
            m_parentActivity = parentActivity;

            // Initializes Bluetooth adapter.
            m_bluetoothAdapter = ((BluetoothManager) m_parentActivity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // Ensures Bluetooth is available on the device and it is enabled
            if ((m_bluetoothAdapter != null) && m_bluetoothAdapter.isEnabled())
            {
                // Adapter already on, so the wait loop below is skipped and the method returns
                // true.
                m_bluetoothActivated = true;
            }
            else
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer comes back only if the hosting activity forwards it to
                // onActivityResult. That is delivered on the main thread, so if this method blocks
                // that thread the wait can end only by timeout.
                m_parentActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }

            // The loop ends when Bluetooth is on, when any answer arrived (a refusal sets only the
            // received flag), or after 10000 ms.
            long startTime = Calendar.getInstance().getTimeInMillis();

            // Wait for bluetooth to be enable
            while ((m_bluetoothActivated == false) && ((Calendar.getInstance().getTimeInMillis() - startTime) < CALLBACK_TIMEOUT) && (m_bluetoothActivationReceived == false))
            {
                Thread.sleep(100);
            }

            // A refused request and a timeout both end here with false.
            if(m_bluetoothActivated == false)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.initialize():Bluetooth not enabled");
                return false;
            }

            return true;

        }
        catch(Exception ex)
        {
            // Any exception, including an interrupted sleep, is logged and reported as false.
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.initialize():"+ex.toString());
            return false;
        }
    }

    /**
     * Dispose the interface
     * @return true on success. False on error
     */
    public boolean dispose()
    {
        // Only logs and returns true; it releases nothing, so a held GATT stays open until
        // disconnectDevice or a disconnect callback closes it.
        try
        {
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.disposing");

            return true;

        }
        catch(Exception ex)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.dispose():"+ex.toString());
            return false;
        }
    }

    /**
     * Add device connection listener
     */
    public void addDeviceConnectionListener(DeviceConnectionListener deviceConnectionListener)
    {
        // Duplicates are detected with the list's equals-based lookup.
        if(m_lListeners.contains(deviceConnectionListener)==false)
            m_lListeners.add(deviceConnectionListener);
    }

    /**
     * Remove device connection listener
     */
    public void removeDeviceConnectionListener(DeviceConnectionListener deviceConnectionListener)
    {
        m_lListeners.remove(deviceConnectionListener);
    }

    /**
     * Connect a device
     * @param deviceAddress bluetooth address of the device
     * @return true when connected and services discovered
     */
    public boolean connectToDevice(String deviceAddress)
    {
        try
        {
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.connectToDevice() " + deviceAddress);

            // Initialize
            m_bluetoothGattConnectionStatusReceived = false;
            m_bluetoothGattConnected = false;
            m_discoveredServicesReceived = false;
            m_discoveredServices = false;

            // Get device
            final BluetoothDevice device = m_bluetoothAdapter.getRemoteDevice(deviceAddress);

            if (device == null)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.connectToDevice(): Device not found. Unable to connect");
                return false;
            }

            // connect to gatt server, releasing a GATT still held from an earlier link first
            releaseGatt();
            // autoConnect is false, so the platform makes a single direct attempt; its outcome
            // arrives in mGattCallback.onConnectionStateChange.
            m_bluetoothGatt = device.connectGatt(m_parentActivity, false, mGattCallback);

            long startTime = Calendar.getInstance().getTimeInMillis();

            // Wait for GATT state change
            while ((m_bluetoothGattConnected == false) && ((Calendar.getInstance().getTimeInMillis() - startTime) < CALLBACK_TIMEOUT) && (m_bluetoothGattConnectionStatusReceived == false))
            {
                Thread.sleep(100);
            }

            // Covers both an explicit disconnect answer and a timeout with no answer.
            if(m_bluetoothGattConnected==false)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.connectToDevice():bluetooth GATT connection Failed");

                // The callback may already have closed and cleared the GATT on DISCONNECTED, hence
                // the null check in releaseGatt.
                releaseGatt();
                return false;
            }

            // The clock restarts here. Discovery is started by the callback's own thread after a
            // 500 ms pause, so this second wait also covers that delay.
            startTime = Calendar.getInstance().getTimeInMillis();

            // Wait for service discovery
            while ((m_discoveredServices == false) && ((Calendar.getInstance().getTimeInMillis() - startTime) < CALLBACK_TIMEOUT) && (m_discoveredServicesReceived == false))
            {
                Thread.sleep(100);
            }

            // Both flags are required: received alone means discovery finished with a non-success
            // status.
            if(m_discoveredServices==false || m_discoveredServicesReceived==false)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.connectToDevice():Failed to discover services");

                // The link is up, so it is released as on a failed connection.
                m_bluetoothGattConnected = false;
                // Clearing the flag above keeps isConnected false while releaseGatt disconnects
                // and closes the link.
                releaseGatt();
                return false;
            }

            // get all characteristics
            for (int iService = 0; iService < m_lServices.size(); iService++)
            {
                BluetoothGattService gattService = m_lServices.get(iService);
                for (int iCar = 0; iCar < gattService.getCharacteristics().size(); iCar++)
                {
                    BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristics().get(iCar);

                    // Link data editor with corresponding ble element
                    for(int iChar=0;iChar<m_lCharacteristics.size();iChar++)
                    {
                        AbstractCharacteristicHelper characteristic = m_lCharacteristics.get(iChar);

                        if(characteristic.getServiceUUID().equals(gattService.getUuid()) && characteristic.getCharacteristicUUID().equals(gattCharacteristic.getUuid()))
                        {
                            // After this call the helper holds the live characteristic. The
                            // callbacks later find the helper by comparing its
                            // getBleCharacteristic() with the callback's characteristic by
                            // reference.
                            characteristic.setBleLevel(m_bluetoothGatt, gattCharacteristic);

                            if(characteristic.useNotifications())
                            {
                                // Enable notification
                                boolean enableNotificationSuccess = m_bluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                                if(enableNotificationSuccess)
                                {
                                    BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                                    // Characteristics without the CCCD keep local delivery
                                    // enabled, but nothing is written to the peer.
                                    if(descriptor!=null)
                                    {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        // writeDescriptor only queues the write, which completes
                                        // asynchronously. The fixed 500 ms pause spaces out
                                        // consecutive writes; for example, three notifying helpers
                                        // add at least 1.5 s to the connect.
                                        m_bluetoothGatt.writeDescriptor(descriptor);
                                        Thread.sleep(500);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // notify listeners
            for(int i=0;i<m_lListeners.size();i++)
            {
                DeviceConnectionListener deviceConnectionListener = m_lListeners.get(i);
                if(m_bluetoothGatt!=null)
                    deviceConnectionListener.connectionChanged(m_bluetoothGatt.getDevice(), true);
                else
                    deviceConnectionListener.connectionChanged(null, true);

            }

            return true;
        }
        catch(Exception ex)
        {
            // On an exception the method returns false without releasing the GATT it may hold.
            String errorMessage = "BLEInterface.connectToDevice():"+ex.toString();

            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, errorMessage);
            return false;
        }
    }

    /**
     * Disconnects and closes the GATT held, if any, and forgets it
     */
    private void releaseGatt()
    {
        // The null check makes repeated calls harmless, for example after the disconnect callback
        // has already cleared the field.
        if(m_bluetoothGatt!=null)
        {
            m_bluetoothGatt.disconnect();
            m_bluetoothGatt.close();
        }
        // Always null afterwards, so getDevice returns null and the callback treats later events
        // for the old GATT as stray.
        m_bluetoothGatt = null;
    }

    /**
     * Disconnect device
     * @return true on success. False on error
     */
    public boolean disconnectDevice()
    {
        try
        {
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.disconnectDevice()");

            // Disconnect
            if(m_bluetoothGatt!=null)
            {
                // Connected is forced to true so that the loop below waits for the DISCONNECTED
                // callback to set it false. Otherwise a flag that was already false would end the
                // wait at once.
                m_bluetoothGattConnectionStatusReceived = false;
                m_bluetoothGattConnected = true;
                // The DISCONNECTED callback closes the GATT, notifies listeners and clears
                // m_bluetoothGatt.
                m_bluetoothGatt.disconnect();

                long startTime = Calendar.getInstance().getTimeInMillis();

                // Wait for GATT state change
                while ((m_bluetoothGattConnected == true) && ((Calendar.getInstance().getTimeInMillis() - startTime) < CALLBACK_TIMEOUT) && (m_bluetoothGattConnectionStatusReceived == false))
                {
                    Thread.sleep(100);
                }

                // Still true means no disconnect callback arrived within CALLBACK_TIMEOUT. The GATT
                // is closed all the same, so the client is not held.
                if(m_bluetoothGattConnected)
                {
                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.disconnectDevice():Failed");
                    if(m_bluetoothGatt!=null)
                        m_bluetoothGatt.close();
                    m_bluetoothGatt = null;
                    m_bluetoothGattConnected = false;
                    return false;
                }
            }

            // With no GATT held there is nothing to do, and this counts as success.
            return true;
        }
        catch(Exception ex)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.disconnect():"+ex.toString());
            return false;
        }
    }

    /**
     * Return bluetooth connection status
     * @return true when connected
     */
    public boolean isConnected()
    {
        // Set true by STATE_CONNECTED before services are discovered, so it can be true while
        // connectToDevice is still waiting. It is set false on disconnect and when discovery
        // fails.
        return m_bluetoothGattConnected;
    }

    /**
     * @return the connected device, or null
     */
    public BluetoothDevice getDevice()
    {
        // Null before the first connect and after any disconnect, since both clear
        // m_bluetoothGatt.
        if(m_bluetoothGatt != null)
            return m_bluetoothGatt.getDevice();
        else
            return null;
    }

    // Request MTU change
    public boolean changeMTU(int mtu)
    {
        // Needs an open GATT from connectToDevice. Both flags are cleared so that only the answer
        // to this request ends the wait.
        try
        {
            m_requestMtuOk = false;
            m_requestMtuReceived = false;

            // requestMtu exists only from API 21 (Lollipop).
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.changeMTU():Could not change MTU on version < Lollipop");
                return false;
            }

            // The request is asynchronous; onMtuChanged records the negotiated size in m_mtuSize
            // and then sets the flags.
            m_bluetoothGatt.requestMtu(mtu);

            long startTime = Calendar.getInstance().getTimeInMillis();
            // Wait for GATT state change
            while ((m_requestMtuOk == false) && ((Calendar.getInstance().getTimeInMillis() - startTime) < CALLBACK_TIMEOUT) && (m_requestMtuReceived == false))
            {
                Thread.sleep(100);
            }

            // A returned true means the negotiation succeeded, not that the requested size was
            // granted: asking for 247 when the peer answers 185 returns true, and getMtuSize then
            // gives 185.
            if(m_requestMtuOk==false)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.changeMTU():Failed");
                return false;
            }

            return m_requestMtuOk;
        }
        catch(Exception ex)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.changeMTU():"+ex.toString());
            return false;
        }
    }

    /**
     * 23 until a successful MTU change, then the last size the platform reported.
     */
    public int getMtuSize()
    {
        return m_mtuSize;
    }

    /**
     * Needs the list from initialize. Matches the characteristic UUID string case-insensitively
     * against the argument, returns the first helper found, or null if none matches; the service
     * UUID is not compared.
     */
    public AbstractCharacteristicHelper getCharacteristicHelper(String characteristicUUID)
    {
        for(int i=0;i<m_lCharacteristics.size();i++)
        {
            AbstractCharacteristicHelper characteristic = m_lCharacteristics.get(i);

            if(characteristic.getCharacteristicUUID().toString().toUpperCase().equals(characteristicUUID.toUpperCase()))
                return characteristic;
        }

        return null;
    }

    /**
     * Compares by reference, so only helpers linked by connectToDevice to the live characteristic
     * object can match.
     */
    private AbstractCharacteristicHelper getAbstractCharacteristicHelper(BluetoothGattCharacteristic bluetoothGattCharacteristic)
    {
        for(int i=0;i<m_lCharacteristics.size();i++)
        {
            AbstractCharacteristicHelper characteristic = m_lCharacteristics.get(i);

            if(characteristic.getBleCharacteristic() == bluetoothGattCharacteristic)
                return characteristic;
        }

        return null;
    }

    /**
     * Needs a connected GATT; the five characteristics are passed as given to
     * ByteSequenceTransfer.
     */
    public boolean startBST(BluetoothGattCharacteristic cmdChar, BluetoothGattCharacteristic rspChar, BluetoothGattCharacteristic rcvChar, BluetoothGattCharacteristic sndChar, BluetoothGattCharacteristic dssChar, int maxMtuSize)
    {
        try
        {
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.startBST() : starting");

            // Check parameter
            if(cmdChar==null || rspChar==null || rcvChar==null || sndChar==null || dssChar==null)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.startBST() : Characteristic parameters must not be null");
                return false;
            }

            // Check MTU (only for Lollipop and upper version)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // The boolean result is ignored. Success is judged from m_mtuSize instead: asking
                // for 247 and getting 185 logs the error below, but the transfer is still started.
                changeMTU(maxMtuSize);
                if (m_mtuSize != maxMtuSize)
                {
                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.startBST() : could not set MTU Size to MaxMtuSize");
                }
            }

            // Init BST
            m_bst = new ByteSequenceTransfer(m_bluetoothGatt, cmdChar, rspChar, rcvChar, sndChar, dssChar);
            m_bst.setListener(m_bstListener);

            // connect BST
            m_bst.connect();

            // True only means the transfer was built and its connect call returned without
            // throwing.
            return true;
        }
        catch(Exception ex)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.startBST() : "+ex.toString());
            return false;
        }

    }
    /**
     * Set the listener that the transfers started by startBST report to
     */
    public void setBSTListener(ByteSequenceTransferListener listener)
    {
        m_bstListener = listener;
    }

    /**
     * @return the transfer started by the last startBST, or null
     */
    public ByteSequenceTransfer getBST()
    {
        return m_bst;
    }

    /**
     * Fails only when startBST was never called.
     */
    public boolean stopBST()
    {
        try
        {
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.stopBST() : starting");

            if(m_bst==null)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.stopBST() : BST is not started, couldn't stop");
                return false;
            }
            // disconnect BST
            m_bst.disconnect();

            return true;
        }
        catch(Exception ex)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.stopBST() : "+ex.toString());
            return false;
        }
    }

    /**
     * Setup High Speed interface
     */
    private void requestHighSpeed()
    {
        // Needs an open GATT. A false return, meaning the request was not accepted, is only
        // logged.
        boolean success = m_bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        if(success != true )
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.requestHighSpeed() : failed");
        }
    }

    /**
     * Function to handle referencing BLUETOOTH_REQUEST_ENABLE
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The hosting activity must call this from its own onActivityResult for initialize to see
        // the user's answer.
        if (requestCode == REQUEST_ENABLE_BT)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Any result other than RESULT_OK counts as a refusal; only the received flag
                // below is then set.
                m_bluetoothActivated = true;
            }

            // Set last and regardless of the outcome, so initialize stops waiting on both accept
            // and refuse.
            m_bluetoothActivationReceived = true;
        }
    }


    // Device connect call back.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // bluetoothGatt mismatch !
            if ((gatt != null) && (m_bluetoothGatt == null))
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.onConnectionStateChange():Receive a BluetoothGatt callback with a null bluetoothGatt!");
                gatt.disconnect();
                gatt.close();
                return;
            }
            else if(gatt != null && gatt != m_bluetoothGatt)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.onConnectionStateChange():Receive a mismatch BluetoothGatt");
                gatt.disconnect();
                gatt.close();
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                // Both flags are set, so the connect wait ends on either check.
                m_bluetoothGattConnected = true;
                m_bluetoothGattConnectionStatusReceived = true;

                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.onConnectionStateChange():STATE_CONNECTED. Start discover services");

                // Service discovery runs on a separate thread after a 500 ms pause, so this
                // callback returns at once; its result arrives in onServicesDiscovered.
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(500);

                            m_bluetoothGatt.discoverServices();
                        }
                        catch(Exception ex)
                        {
                            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.onConnectionStateChange():STATE_CONNECTED start discover services => "+ex.toString());
                        }
                    }
                }).start();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // Handled for any status, so a failed connect attempt and a dropped link both end
                // here.
                m_bluetoothGattConnected = false;
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.onConnectionStateChange():STATE_DISCONNECTED status="+status+" newState="+newState);
                m_bluetoothGattConnectionStatusReceived = true;

                // Release latest gatt
                if (m_bluetoothGatt != null)
                {
                    m_bluetoothGatt.disconnect();
                    m_bluetoothGatt.close();
                }

                // Release provided gatt
                if (gatt != null)
                {
                    if(gatt!=m_bluetoothGatt)
                    {
                        gatt.disconnect();
                        gatt.close();
                    }
                }

                // notify listeners
                for(int i=0;i<m_lListeners.size();i++)
                {
                    DeviceConnectionListener deviceConnectionListener = m_lListeners.get(i);
                    if(m_bluetoothGatt!=null)
                        deviceConnectionListener.connectionChanged(m_bluetoothGatt.getDevice(), false);
                    else
                        deviceConnectionListener.connectionChanged(null, false);
                }
                // Cleared last; from here on isConnected is false and getDevice returns null.
                m_bluetoothGatt = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.onServicesDiscovered():");

            // Discovery results for a GATT that is no longer held are ignored, leaving the connect
            // wait to time out.
            if (gatt != m_bluetoothGatt)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.onServicesDiscovered():Receive a mismatch BluetoothGatt");
                return;
            }

            // Get services
            m_lServices = (ArrayList<BluetoothGattService>) m_bluetoothGatt.getServices();
            // The outcome is written before the received flag. Since both fields are volatile, a
            // waiter that sees received also sees the outcome.
            m_discoveredServices = (status == BluetoothGatt.GATT_SUCCESS);
            m_discoveredServicesReceived = true;
        }

        /**
         * Read response manager
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // The helper is told only about successful reads, while the transfer below is told
            // about every status.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.onCharacteristicRead():Read response success received on characteristic "+characteristic.getUuid());

                AbstractCharacteristicHelper localCharacteristic = getAbstractCharacteristicHelper(characteristic);
                if(localCharacteristic!=null)
                {
                    localCharacteristic.onReadCompleted(characteristic, null, status);
                }
            }
            else
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.onCharacteristicRead():Read response failed with status " + status+" on characteristic "+characteristic.getUuid());
            }

            // BST callback
            if(m_bst!=null)
                m_bst.onReadCompleted(characteristic, null, status);
        }

        /**
         * Write response manager
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // As with reads, the helper sees only successes and the transfer sees every status.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.onCharacteristicWrite():Write response success received on characteristic "+characteristic.getUuid());

                AbstractCharacteristicHelper localCharacteristic = getAbstractCharacteristicHelper(characteristic);
                if(localCharacteristic!=null)
                {
                    localCharacteristic.onWriteCompleted(characteristic, null, status);
                }
            }
            else
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.onCharacteristicWrite():Write response failed with status " + status+" on characteristic "+characteristic.getUuid());
            }

            // BST callback
            if(m_bst!=null)
                m_bst.onWriteCompleted(characteristic, null, status);
        }

        // Every notification goes both to the linked helper, if any, and to the current transfer,
        // if one exists.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.onCharacteristicChanged():Notification received on "+characteristic.getUuid().toString());

            // Read Notification value
            AbstractCharacteristicHelper localCharacteristic = getAbstractCharacteristicHelper(characteristic);
            if(localCharacteristic!=null)
            {
                localCharacteristic.onNotificationReceived(characteristic);
            }

            // BST callback
            if(m_bst!=null)
                m_bst.onNotificationReceived(characteristic);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            // m_mtuSize takes the value the platform reports, which can be smaller than the size
            // requested.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.onCharacteristicWrite():Write response success received");

                m_requestMtuOk = true;
                m_mtuSize = mtu;
            }
            else
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.onMtuChanged():MTU change request failed");
            }

            // Set last for every status, so changeMTU reads a final m_requestMtuOk once it sees
            // this flag.
            m_requestMtuReceived = true;
        }
    };
}
