/*
 * Simulates a BLE fire-damper controller inside Robolectric tests. Each instance joins a static
 * list of peripherals on the air, which enter() empties, along with a fresh single daemon
 * scheduler thread, whenever the Robolectric application differs from the last one seen, so a new
 * test starts clean. A Handler on the main looper posts an advertisement every 1000 ms to each
 * active Robolectric scan whose filters match. GATT links from the central-side shadow are
 * accepted only while the peripheral is on, and they read and write its values through read and
 * write. Each setter, and each write that changes a value, pushes the new encoded value to every
 * link through notify.
 */
package com.brirerex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.brirerex.ble2.BLEInterface;
import com.brirerex.easy3.device.GATTattributes.Easy3GATTAttributes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for an EASY-3 fire-damper controller, a Bluetooth LE peripheral that can't be had here.
 * While switched on it advertises the EASY-3 common service about once a second to the running
 * scans whose filters it matches, accepts GATT links (PeripheralGattShadow), offers the common and
 * EASY-B services, answers reads with its current values, acts on writes as a controller would and
 * notifies the values that change. Its values are set by the start and the tests.
 */
public class Easy3Peripheral {

    static final UUID CCCD = UUID.fromString(BLEInterface.CLIENT_CHARACTERISTIC_CONFIG);
    static final int ADVERTISING_PERIOD = 1000;

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;

    private static final List<Easy3Peripheral> AIR = new CopyOnWriteArrayList<>();
    private static ScheduledExecutorService radio = newRadio();
    private static Runnable advertising = null;
    /** The application of the run (a test) that the peripherals on the air belong to. */
    private static Object world = null;

    private final String name;
    private final String address;
    private volatile boolean on = true;
    private volatile boolean discoverable = true;
    /** Reads answered, by characteristic. */
    private final Map<UUID, Integer> reads = new ConcurrentHashMap<>();
    private final List<PeripheralGattShadow> links = new CopyOnWriteArrayList<>();
    private final BstPeer bst = new BstPeer(this);

    private volatile int rssi;
    private volatile int id = 0;
    private volatile int userChannel = 0;
    private volatile int state = 0x0B;
    private volatile int commStatus = 0;
    private volatile int snr = 0;
    private volatile int pga = 0;
    private volatile String firmwareVersion = "1.0.0";
    private volatile int fireSensorState = 0x01;
    private volatile int damperState = 0x00;
    /** opening, closing, fire sensor, cleared alarms, fuse alarms */
    private final int[] counters = new int[5];

    public Easy3Peripheral(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        enter();
        shadowOf(adapter().getRemoteDevice(address)).setName(name);
        AIR.add(this);
        startAdvertising();
    }

    static Easy3Peripheral at(String address) {
        enter();
        for (Easy3Peripheral peripheral : AIR) {
            if (peripheral.address.equalsIgnoreCase(address)) {
                return peripheral;
            }
        }
        return null;
    }

    /** A new run (the next test) starts with nothing on the air and a fresh radio. */
    private static synchronized void enter() {
        if (world == RuntimeEnvironment.getApplication()) {
            return;
        }
        world = RuntimeEnvironment.getApplication();
        AIR.clear();
        advertising = null;
        radio.shutdownNow();
        radio = newRadio();
    }

    static synchronized void radio(Runnable answer, long delayMs) {
        radio.schedule(answer, delayMs, TimeUnit.MILLISECONDS);
    }

    private static ScheduledExecutorService newRadio() {
        return Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "easy3-radio");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Advertisements reach the scans on the main thread, as a real stack's ScanCallback does, once
     * per period of the main looper's clock.
     */
    private static synchronized void startAdvertising() {
        if (advertising != null) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        advertising = new Runnable() {
            public void run() {
                if (advertising != this) {
                    return;
                }
                BluetoothAdapter adapter = adapter();
                BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
                if (scanner != null) {
                    ShadowBluetoothLeScanner shadow = shadowOf(scanner);
                    for (ShadowBluetoothLeScanner.ScanParams scan : shadow.getActiveScans()) {
                        for (Easy3Peripheral peripheral : AIR) {
                            if (peripheral.on && scan.scanCallback() != null) {
                                peripheral.advertise(scan.scanFilters(), scan.scanCallback());
                            }
                        }
                    }
                }
                handler.postDelayed(this, ADVERTISING_PERIOD);
            }
        };
        handler.postDelayed(advertising, ADVERTISING_PERIOD);
    }

    private void advertise(List<ScanFilter> filters, ScanCallback callback) {
        ScanResult result = new ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(advertisingData()),
                rssi, SystemClock.elapsedRealtimeNanos());
        boolean matches = filters.isEmpty();
        for (ScanFilter filter : filters) {
            matches |= filter.matches(result);
        }
        if (matches) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Flags, the complete list of 128-bit service UUIDs, the complete local name. */
    private byte[] advertisingData() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(2);
        data.write(0x01);
        data.write(0x06);
        UUID service = UUID.fromString(Easy3GATTAttributes.EASY3_COMMON_SERVICE);
        data.write(17);
        data.write(0x07);
        for (int i = 0; i < 8; i++) {
            data.write((int) (service.getLeastSignificantBits() >>> (8 * i)));
        }
        for (int i = 0; i < 8; i++) {
            data.write((int) (service.getMostSignificantBits() >>> (8 * i)));
        }
        byte[] local = name.getBytes(StandardCharsets.UTF_8);
        data.write(local.length + 1);
        data.write(0x09);
        data.write(local, 0, local.length);
        return data.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // on and off

    public void switchOn() {
        on = true;
    }

    /** Stops advertising and drops every link, as a controller that loses power. */
    public void switchOff() {
        on = false;
        for (PeripheralGattShadow link : links) {
            links.remove(link);
            // A real stack reports a peer that lost power only once the link supervision timeout
            // has passed; here drop hands each link status 8 through the radio thread after about
            // 10 ms, so the disconnect comes almost at once.
            link.drop(PeripheralGattShadow.GATT_CONN_TIMEOUT);
        }
    }

    /** Goes out of the phone's range: no more advertising, and its links hear nothing more. */
    public void leaveRange() {
        on = false;
        for (PeripheralGattShadow link : links) {
            links.remove(link);
            link.lose();
        }
    }

    /** Its GATT table can no longer be discovered: discovery fails. */
    public void failDiscovery() {
        discoverable = false;
    }

    boolean discoverable() {
        return discoverable;
    }

    boolean accept(PeripheralGattShadow link) {
        if (on) {
            links.add(link);
        }
        return on;
    }

    void release(PeripheralGattShadow link) {
        links.remove(link);
    }

    // ---------------------------------------------------------------------------------------------
    // GATT table

    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service(Easy3GATTAttributes.EASY3_COMMON_SERVICE, new String[] {
                Easy3GATTAttributes.CHAR_EASY3_COMMON_ID, Easy3GATTAttributes.CHAR_EASY3_COMMON_STATE,
                Easy3GATTAttributes.CHAR_EASY3_COMMON_COMMSTATUS, Easy3GATTAttributes.CHAR_EASY3_COMMON_USERCHANNEL,
                Easy3GATTAttributes.CHAR_EASY3_COMMON_PLC_SIGNAL, Easy3GATTAttributes.CHAR_EASY3_COMMON_CHANGE_ID,
                Easy3GATTAttributes.CHAR_EASY3_COMMON_FW_VERSION },
                new int[] { READ, READ, READ, READ | WRITE, READ, WRITE, READ }));
        services.add(service(Easy3GATTAttributes.EASYB_SPECIFIC_SERVICE, new String[] {
                Easy3GATTAttributes.CHAR_EASYB_FIRESENSE, Easy3GATTAttributes.CHAR_EASYB_DAMPERSTATE,
                Easy3GATTAttributes.CHAR_EASYB_DAMPERCMD, Easy3GATTAttributes.CHAR_EASYB_CLEARALARM,
                Easy3GATTAttributes.CHAR_EASYB_COUNTERS, Easy3GATTAttributes.CHAR_EASYB_RESETCOUNTERS,
                Easy3GATTAttributes.CHAR_EASYB_HISTORY },
                new int[] { READ, READ, WRITE, WRITE, READ, WRITE, BluetoothGattCharacteristic.PROPERTY_READ }));
        services.add(bst.service());
        return services;
    }

    private static BluetoothGattService service(String uuid, String[] characteristics, int[] properties) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i++) {
            service.addCharacteristic(characteristic(UUID.fromString(characteristics[i]), properties[i]));
        }
        return service;
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /** The current value of a characteristic, encoded as the app's helpers decode it. */
    synchronized byte[] read(UUID characteristic) {
        reads.merge(characteristic, 1, Integer::sum);
        if (bst.owns(characteristic)) {
            return bst.read(characteristic);
        }
        switch (characteristic.toString().toUpperCase()) {
            case Easy3GATTAttributes.CHAR_EASY3_COMMON_ID:
                return new byte[] { (byte) id };
            case Easy3GATTAttributes.CHAR_EASY3_COMMON_STATE:
                return new byte[] { (byte) state };
            case Easy3GATTAttributes.CHAR_EASY3_COMMON_COMMSTATUS:
                return new byte[] { (byte) commStatus };
            case Easy3GATTAttributes.CHAR_EASY3_COMMON_USERCHANNEL:
                return new byte[] { (byte) userChannel };
            case Easy3GATTAttributes.CHAR_EASY3_COMMON_PLC_SIGNAL:
                return new byte[] { (byte) snr, (byte) pga };
            case Easy3GATTAttributes.CHAR_EASY3_COMMON_FW_VERSION:
                return firmwareVersion.getBytes(StandardCharsets.UTF_8);
            case Easy3GATTAttributes.CHAR_EASYB_FIRESENSE:
                return new byte[] { (byte) fireSensorState };
            case Easy3GATTAttributes.CHAR_EASYB_DAMPERSTATE:
                return new byte[] { (byte) damperState };
            case Easy3GATTAttributes.CHAR_EASYB_COUNTERS:
                byte[] bytes = new byte[10];
                for (int i = 0; i < counters.length; i++) {
                    bytes[2 * i] = (byte) counters[i];
                    bytes[2 * i + 1] = (byte) (counters[i] >> 8);
                }
                return bytes;
            default:
                return new byte[0];
        }
    }

    /** What the controller does with a written value; false when the write did not get through. */
    synchronized boolean write(UUID characteristic, byte[] value) {
        if (bst.owns(characteristic)) {
            return bst.write(characteristic, value);
        }
        int command = value.length > 0 ? value[0] & 0xFF : 0;
        switch (characteristic.toString().toUpperCase()) {
            case Easy3GATTAttributes.CHAR_EASY3_COMMON_CHANGE_ID:
                setId(command);
                break;
            case Easy3GATTAttributes.CHAR_EASY3_COMMON_USERCHANNEL:
                setUserChannel(command);
                break;
            case Easy3GATTAttributes.CHAR_EASYB_DAMPERCMD:
                if (command == 1) {
                    setDamperState(0x03);
                    counters[0]++;
                } else if (command == 0) {
                    setDamperState(0x00);
                    counters[1]++;
                }
                changed(Easy3GATTAttributes.CHAR_EASYB_COUNTERS);
                break;
            case Easy3GATTAttributes.CHAR_EASYB_CLEARALARM:
                if (command == 1 && state == 0x05) {
                    setState(damperState == 0x03 ? 0x0A : 0x0B);
                    setFireSensorState(0x01);
                    counters[3]++;
                    changed(Easy3GATTAttributes.CHAR_EASYB_COUNTERS);
                }
                break;
            case Easy3GATTAttributes.CHAR_EASYB_RESETCOUNTERS:
                int[] masks = { 0x40, 0x20, 0x10, 0x08, 0x01 };
                for (int i = 0; i < masks.length; i++) {
                    if ((command & masks[i]) != 0) {
                        counters[i] = 0;
                    }
                }
                changed(Easy3GATTAttributes.CHAR_EASYB_COUNTERS);
                break;
            default:
                break;
        }
        return true;
    }

    private void changed(String characteristic) {
        UUID uuid = UUID.fromString(characteristic);
        notify(uuid, read(uuid));
    }

    void notify(UUID characteristic, byte[] value) {
        for (PeripheralGattShadow link : links) {
            link.notifyChanged(characteristic, value);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // values set by the start and the tests

    /** The device's side of the byte sequence transfer. */
    public BstPeer bst() {
        return bst;
    }

    public String getName() {
        return name;
    }

    /** How many reads of the characteristic the controller has answered. */
    public int reads(String characteristic) {
        Integer count = reads.get(UUID.fromString(characteristic));
        return count == null ? 0 : count;
    }

    public String getAddress() {
        return address;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public synchronized void setId(int id) {
        this.id = id;
        changed(Easy3GATTAttributes.CHAR_EASY3_COMMON_ID);
    }

    public int getId() {
        return id;
    }

    public synchronized void setUserChannel(int userChannel) {
        this.userChannel = userChannel;
        changed(Easy3GATTAttributes.CHAR_EASY3_COMMON_USERCHANNEL);
    }

    public int getUserChannel() {
        return userChannel;
    }

    public synchronized void setState(int state) {
        this.state = state;
        changed(Easy3GATTAttributes.CHAR_EASY3_COMMON_STATE);
    }

    public int getState() {
        return state;
    }

    public synchronized void setCommStatus(int commStatus) {
        this.commStatus = commStatus;
        changed(Easy3GATTAttributes.CHAR_EASY3_COMMON_COMMSTATUS);
    }

    public synchronized void setPlcSignal(int snr, int pga) {
        this.snr = snr;
        this.pga = pga;
        changed(Easy3GATTAttributes.CHAR_EASY3_COMMON_PLC_SIGNAL);
    }

    public synchronized void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        changed(Easy3GATTAttributes.CHAR_EASY3_COMMON_FW_VERSION);
    }

    public synchronized void setFireSensorState(int fireSensorState) {
        this.fireSensorState = fireSensorState;
        changed(Easy3GATTAttributes.CHAR_EASYB_FIRESENSE);
    }

    public synchronized void setDamperState(int damperState) {
        this.damperState = damperState;
        changed(Easy3GATTAttributes.CHAR_EASYB_DAMPERSTATE);
    }

    public int getDamperState() {
        return damperState;
    }

    /** opening, closing, fire sensor, cleared alarms, fuse alarms */
    public synchronized void setCounters(int... values) {
        System.arraycopy(values, 0, counters, 0, counters.length);
        changed(Easy3GATTAttributes.CHAR_EASYB_COUNTERS);
    }

    public synchronized int[] getCounters() {
        return counters.clone();
    }
}
