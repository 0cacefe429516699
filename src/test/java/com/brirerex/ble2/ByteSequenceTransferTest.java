/*
 * Runs BLEInterface's byte sequence transfer against a simulated peripheral that holds bytes to
 * hand over, records what it is sent, and can lose, repeat or fail chosen frames and writes. Each
 * test sets up the peripheral's faults first, then connects and starts the transfer over the five
 * characteristics. It then waits for the responses, which the listener collects in arrival order.
 * Received bytes, sent bytes and the reported results are finally compared with what was held or
 * sent.
 */
package com.brirerex.ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Arrays;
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

    /**
     * A copy-on-write list lets count and receivedBytes iterate over a snapshot while the listener
     * adds responses, without a ConcurrentModificationException.
     */
    private final List<BSTResponse> responses = new CopyOnWriteArrayList<>();

    /**
     * Counts the collected responses of one type; Screen.until polls it to wait for a step of the
     * transfer.
     */
    private int count(int type) {
        int count = 0;
        for (BSTResponse response : responses) {
            count += response.getType() == type ? 1 : 0;
        }
        return count;
    }

    /**
     * Joins the payloads of all received-bytes responses in arrival order and requires each one to
     * report success. Only getSize bytes of each are taken, so padding is left out.
     */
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

    /**
     * Deterministic test data: byte i is i*7+seed cut to a byte, so bytes(3, 3) is 3, 10, 17. A
     * different seed per transfer keeps one transfer's data from matching another's.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7 + seed);
        }
        return bytes;
    }

    /**
     * The order matters: chars is filled in this order, and startBST passes chars[0] to chars[4]
     * as command, response, receive, send and DSS.
     */
    private static final UUID[] UUIDS = { BstPeer.COMMAND, BstPeer.RESPONSE, BstPeer.RECEIVE, BstPeer.SEND, BstPeer.DSS };

    private final BLEInterface ble = new BLEInterface();
    private final BluetoothGattCharacteristic[] chars = new BluetoothGattCharacteristic[UUIDS.length];
    /**
     * Volatile, so a change the test makes is seen by the listener; while set, the first progress
     * report of a send cancels that send.
     */
    private volatile boolean cancelOnProgress = false;

    /** Connects to the device as a caller of BLEInterface does, with the transfer's listener set. */
    private void connect(String address) {
        Screen.bluetooth(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<AbstractCharacteristicHelper> helpers = new ArrayList<>();
        for (UUID uuid : UUIDS) {
            // Only the RECEIVE and DSS helpers have notifications enabled.
            helpers.add(new TransferCharacteristic(uuid, uuid == BstPeer.RECEIVE || uuid == BstPeer.DSS));
        }
        assertTrue(ble.initialize(activity, helpers));
        assertTrue(ble.connectToDevice(address));
        for (int i = 0; i < UUIDS.length; i++) {
            chars[i] = ble.getCharacteristicHelper(UUIDS[i].toString()).getBleCharacteristic();
        }
        // The listener is set before any transfer starts, so every response from startBST on is
        // recorded. Cancelling from inside it exercises cancelSend while a send is running.
        ble.setBSTListener(response -> {
            responses.add(response);
            if (cancelOnProgress && response.getType() == BSTResponse.BST_RESP_BYTES_SENT_PROGRESS) {
                ble.getBST().cancelSend();
            }
        });
    }

    private boolean startBST() {
        return ble.startBST(chars[0], chars[1], chars[2], chars[3], chars[4], 200);
    }

    private void stop() throws Exception {
        assertTrue(ble.stopBST());
        // Waits for the newest response to report STATE_DISCONNECTED, so a restart or the next
        // test begins from a stopped transfer.
        Screen.until(() -> responses.get(responses.size() - 1).getConnState() == ByteSequenceTransfer.STATE_DISCONNECTED);
    }

    @Test
    public void aCallerReceivesSendsAndStops() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0040", "00:80:E1:00:00:40", -50);
        final byte[] held = bytes(200, 3);
        device.bst().hold(held);
        // a frame inside the first batch and its last frame are lost once
        device.bst().loseFrame(2);
        device.bst().loseFrame(4);
        connect("00:80:E1:00:00:40");
        assertTrue(startBST());

        // three batches of at most 89 bytes, handed on without their padding
        Screen.until(() -> count(BSTResponse.BST_RESP_BYTES_RECEIVED) == 3);
        // The first response is the connected state carrying the peer's version, before any data.
        BSTResponse ready = responses.get(0);
        assertEquals(BSTResponse.BST_RESP_CONN_STATE, ready.getType());
        assertEquals(ByteSequenceTransfer.STATE_CONNECTED, ready.getConnState());
        assertEquals(BstPeer.VERSION, ready.getVersion());
        assertArrayEquals(held, receivedBytes());

        final byte[] sent = bytes(160, 11);
        assertTrue(ble.getBST().sendBytes(sent, sent.length));
        Screen.until(() -> count(BSTResponse.BST_RESP_BYTES_SENT) == 1);
        // The peripheral must hold exactly the 160 bytes sent, and the send must have produced
        // three progress reports and one sent report.
        assertArrayEquals(sent, device.bst().received());
        assertEquals(3, count(BSTResponse.BST_RESP_BYTES_SENT_PROGRESS));
        // Every response of the session, progress reports included, reports success despite the
        // lost frames.
        for (BSTResponse response : responses) {
            assertTrue(response.getResult());
        }
        stop();

        // started again on the same link, the transfer receives again
        final byte[] more = bytes(50, 5);
        device.bst().hold(more);
        // Clearing the responses before the restart limits count and receivedBytes to the second
        // session.
        responses.clear();
        assertTrue(startBST());
        Screen.until(() -> count(BSTResponse.BST_RESP_BYTES_RECEIVED) == 1);
        assertArrayEquals(more, receivedBytes());
        stop();
        assertTrue(ble.disconnectDevice());
    }

    @Test
    public void aRepeatedFrameDoesNotHideALostOne() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0041", "00:80:E1:00:00:41", -50);
        // 89 bytes fit in one batch, so the repeated frame 1 and the lost frame 2 fall in the same
        // batch; the received data must still match exactly.
        final byte[] held = bytes(89, 7);
        device.bst().hold(held);
        device.bst().repeatFrame(1);
        device.bst().loseFrame(2);
        connect("00:80:E1:00:00:41");
        assertTrue(startBST());

        Screen.until(() -> count(BSTResponse.BST_RESP_BYTES_RECEIVED) == 1);
        assertArrayEquals(held, receivedBytes());
        stop();
    }

    @Test
    public void sendingGetsThroughWriteFailuresAndMissedFramesAndCanBeCancelled() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0042", "00:80:E1:00:00:42", -50);
        // every second write is lost and written again; the device misses two frames of the first
        // batch and asks for both at once
        device.bst().failWrites(BstPeer.SEND, 2);
        device.bst().loseFrameFromCaller(0);
        device.bst().loseFrameFromCaller(2);
        connect("00:80:E1:00:00:42");
        assertTrue(startBST());
        // Waits for the connection-state response, so the handshake is done before sending.
        Screen.until(() -> count(BSTResponse.BST_RESP_CONN_STATE) == 1);

        final byte[] sent = bytes(160, 13);
        assertTrue(ble.getBST().sendBytes(sent, sent.length));
        Screen.until(() -> count(BSTResponse.BST_RESP_BYTES_SENT) == 1);
        assertTrue(responses.get(responses.size() - 1).getResult());
        assertArrayEquals(sent, device.bst().received());

        // a send cancelled after its first batch fails, and the next one goes through
        cancelOnProgress = true;
        // sendBytes still returns true; the cancellation shows only as a failed sent report.
        assertTrue(ble.getBST().sendBytes(bytes(160, 17), 160));
        Screen.until(() -> count(BSTResponse.BST_RESP_BYTES_SENT) == 2);
        assertFalse(responses.get(responses.size() - 1).getResult());
        Thread.sleep(100);
        cancelOnProgress = false;
        final byte[] next = bytes(30, 19);
        assertTrue(ble.getBST().sendBytes(next, next.length));
        Screen.until(() -> count(BSTResponse.BST_RESP_BYTES_SENT) == 3);
        assertTrue(responses.get(responses.size() - 1).getResult());
        byte[] received = device.bst().received();
        // The peripheral's received bytes also hold the earlier sends, so only their tail is
        // compared with the last send.
        assertArrayEquals(next, Arrays.copyOfRange(received, received.length - next.length, received.length));
        stop();
    }

    @Test
    public void aHandshakeTheDeviceNeverTakesEndsDisconnected() throws Exception {
        Easy3Peripheral device = new Easy3Peripheral("EASY-B 0043", "00:80:E1:00:00:43", -50);
        // The first write to COMMAND fails. startBST still returns true, and the single
        // connection-state response reports disconnected.
        device.bst().failWrites(BstPeer.COMMAND, 1);
        connect("00:80:E1:00:00:43");
        assertTrue(startBST());

        Screen.until(() -> count(BSTResponse.BST_RESP_CONN_STATE) == 1);
        assertEquals(ByteSequenceTransfer.STATE_DISCONNECTED, responses.get(0).getConnState());
    }
}
