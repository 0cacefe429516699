package com.brirerex.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the phone's Bluetooth stack on the central side of one GATT link: it replaces
 * Robolectric's BluetoothGatt shadow (registered in robolectric.properties) and carries each
 * request to the Easy3Peripheral stand-in at the link's address. Like a real stack, it answers on
 * its own radio thread, after the call that caused the answer has returned.
 */
@Implements(BluetoothGatt.class)
public class PeripheralGattShadow extends ShadowBluetoothGatt {

    /** Status a real stack reports when a connection attempt fails (GATT_ERROR). */
    static final int GATT_ERROR = 133;
    /** Status a real stack reports when the peer went away (link supervision timeout). */
    static final int GATT_CONN_TIMEOUT = 8;
    /** How long a stack hears nothing from a peer before it reports the link lost. */
    static final int SUPERVISION_TIMEOUT = 20000;

    @RealObject
    private BluetoothGatt gatt;

    private Easy3Peripheral peripheral;
    private volatile boolean connected = false;
    private volatile boolean closed = false;
    /** The peer went out of range: nothing more comes from it. */
    private volatile boolean lost = false;
    private final ArrayList<BluetoothGattService> services = new ArrayList<>();
    /** Characteristics whose CCCD the app wrote (the peer sends) and that the app registered locally. */
    private final Set<UUID> notifying = new HashSet<>();
    private final Set<UUID> registered = new HashSet<>();

    /** ShadowBluetoothDevice.connectGatt hands the callback on here: the connection attempt starts. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        peripheral = Easy3Peripheral.at(gatt.getDevice().getAddress());
        final boolean accepted = peripheral != null && peripheral.accept(this);
        connected = accepted;
        Easy3Peripheral.radio(new Runnable() {
            public void run() {
                if (!closed) {
                    getGattCallback().onConnectionStateChange(gatt, accepted ? BluetoothGatt.GATT_SUCCESS : GATT_ERROR,
                            accepted ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }, 100);
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (connected && !lost) {
            drop(BluetoothGatt.GATT_SUCCESS);
        }
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        connected = false;
        if (peripheral != null) {
            peripheral.release(this);
        }
    }

    /** The peer left range: the link is reported lost at the supervision timeout. */
    void lose() {
        lost = true;
        Easy3Peripheral.radio(new Runnable() {
            public void run() {
                if (!closed) {
                    connected = false;
                    getGattCallback().onConnectionStateChange(gatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }, SUPERVISION_TIMEOUT);
    }

    /** The link ends: STATE_DISCONNECTED is reported once, with the given status. */
    void drop(final int status) {
        connected = false;
        deliver(new Runnable() {
            public void run() {
                getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!connected) {
            return false;
        }
        deliver(new Runnable() {
            public void run() {
                boolean discovered = peripheral.discoverable();
                synchronized (services) {
                    services.clear();
                    if (discovered) {
                        services.addAll(peripheral.services());
                    }
                }
                getGattCallback().onServicesDiscovered(gatt, discovered ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        synchronized (services) {
            return new ArrayList<>(services);
        }
    }

    @Implementation
    @Override
    protected boolean requestMtu(final int mtu) {
        if (!connected) {
            return false;
        }
        deliver(new Runnable() {
            public void run() {
                getGattCallback().onMtuChanged(gatt, Math.min(mtu, 517), BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        synchronized (notifying) {
            if (enable) {
                registered.add(characteristic.getUuid());
            } else {
                registered.remove(characteristic.getUuid());
            }
        }
        return connected;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        if (!connected || descriptor.getValue() == null) {
            return false;
        }
        final boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        deliver(new Runnable() {
            public void run() {
                if (descriptor.getUuid().equals(Easy3Peripheral.CCCD)) {
                    synchronized (notifying) {
                        if (enable) {
                            notifying.add(descriptor.getCharacteristic().getUuid());
                        } else {
                            notifying.remove(descriptor.getCharacteristic().getUuid());
                        }
                    }
                }
                getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (!connected || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        deliver(new Runnable() {
            public void run() {
                characteristic.setValue(peripheral.read(characteristic.getUuid()));
                getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (!connected || characteristic.getValue() == null || (characteristic.getProperties() & writable) == 0) {
            return false;
        }
        final byte[] value = characteristic.getValue().clone();
        deliver(new Runnable() {
            public void run() {
                boolean written = peripheral.write(characteristic.getUuid(), value);
                getGattCallback().onCharacteristicWrite(gatt, characteristic, written ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
            }
        });
        return true;
    }

    /** The peripheral changed a value: notified when the central enabled it, and delivered when registered. */
    void notifyChanged(final UUID uuid, final byte[] value) {
        synchronized (notifying) {
            if (!notifying.contains(uuid) || !registered.contains(uuid)) {
                return;
            }
        }
        deliver(new Runnable() {
            public void run() {
                BluetoothGattCharacteristic characteristic = characteristic(uuid);
                if (characteristic != null) {
                    characteristic.setValue(value);
                    getGattCallback().onCharacteristicChanged(gatt, characteristic);
                }
            }
        });
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /** Runs an answer on the radio thread, unless the link was closed or lost in the meantime. */
    private void deliver(final Runnable answer) {
        Easy3Peripheral.radio(new Runnable() {
            public void run() {
                if (!closed && !lost) {
                    answer.run();
                }
            }
        }, 10);
    }
}
