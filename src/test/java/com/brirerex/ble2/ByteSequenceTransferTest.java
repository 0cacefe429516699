package com.brirerex.ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brirerex.easy3.application.Screen;
import com.brirerex.stubs.BstPeer;
import com.brirerex.stubs.Easy3Peripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ByteSequenceTransferTest {

    /** The caller's helper for one characteristic of the transfer service. */
    private static class TransferCharacteristic extends AbstractCharacteristicHelper {
        TransferCharacteristic(UUID uuid, boolean notifications) {
            super(BstPeer.SERVICE.toString(), uuid.toString(), notifications, false, false);
        }

        @Override
        protected void updateValues() {
        }
    }

    private final List<BSTResponse> responses = new CopyOnWriteArrayList<>();

    private int count(int type) {
        int count = 0;
        for (BSTResponse response : responses) {
            count += response.getType() == type ? 1 : 0;
        }
        return count;
    }

    private byte[] receivedBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (BSTResponse response : responses) {
            if (response.getType() == BSTResponse.BST_RESP_BYTES_RECEIVED) {
                assertTrue(response.getResult());
                bytes.write(response.getBytes(), 0, response.getSize());
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] bytes(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7 + seed);
        }
        return bytes;
    }

    @Test
    public void aCallerReceivesSendsAndStops() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0040", "00:80:E1:00:00:40", -50);
        final byte[] held = bytes(200, 3);
        device.bst().hold(held);
        // a frame inside the first batch and its last frame are lost once
        device.bst().loseFrame(2);
        device.bst().loseFrame(4);
        Screen.bluetooth(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        UUID[] uuids = { BstPeer.COMMAND, BstPeer.RESPONSE, BstPeer.RECEIVE, BstPeer.SEND, BstPeer.DSS };
        ArrayList<AbstractCharacteristicHelper> helpers = new ArrayList<>();
        for (UUID uuid : uuids) {
            helpers.add(new TransferCharacteristic(uuid, uuid == BstPeer.RECEIVE || uuid == BstPeer.DSS));
        }
        BLEInterface ble = new BLEInterface();
        assertTrue(ble.initialize(activity, helpers));
        assertTrue(ble.connectToDevice("00:80:E1:00:00:40"));
        BluetoothGattCharacteristic[] chars = new BluetoothGattCharacteristic[uuids.length];
        for (int i = 0; i < uuids.length; i++) {
            chars[i] = ble.getCharacteristicHelper(uuids[i].toString()).getBleCharacteristic();
        }

        ble.setBSTListener(responses::add);
        assertTrue(ble.startBST(chars[0], chars[1], chars[2], chars[3], chars[4], 200));

        // three batches of at most 89 bytes, handed on without their padding
        Screen.until(() -> count(BSTResponse.BST_RESP_BYTES_RECEIVED) == 3);
        BSTResponse ready = responses.get(0);
        assertEquals(BSTResponse.BST_RESP_CONN_STATE, ready.getType());
        assertEquals(ByteSequenceTransfer.STATE_CONNECTED, ready.getConnState());
        assertEquals(BstPeer.VERSION, ready.getVersion());
        assertArrayEquals(held, receivedBytes());

        final byte[] sent = bytes(160, 11);
        assertTrue(ble.getBST().sendBytes(sent, sent.length));
        Screen.until(() -> count(BSTResponse.BST_RESP_BYTES_SENT) == 1);
        assertArrayEquals(sent, device.bst().received());
        assertEquals(3, count(BSTResponse.BST_RESP_BYTES_SENT_PROGRESS));
        for (BSTResponse response : responses) {
            assertTrue(response.getResult());
        }

        assertTrue(ble.stopBST());
        Screen.until(() -> responses.get(responses.size() - 1).getConnState() == ByteSequenceTransfer.STATE_DISCONNECTED);
        assertTrue(ble.disconnectDevice());
    }
}
