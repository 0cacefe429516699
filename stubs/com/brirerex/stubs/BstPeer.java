package com.brirerex.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.brirerex.ble2.BSTPacket;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The device's side of the byte sequence transfer, part of the Easy3Peripheral stand-in: a service
 * of five characteristics (the stand-in's own UUIDs) that answers INIT with its batch sizes and
 * version, NEXT with the next batch of the bytes it holds for the caller as 20-byte frames, GET
 * with the frames asked for again, and gathers the frames the caller writes, acknowledging each
 * complete batch on DSS or, when frames of it are missing at its last frame, asking for them again.
 */
public class BstPeer {

    public static final UUID SERVICE = UUID.fromString("F0E1B570-0000-4000-8000-000000000000");
    public static final UUID COMMAND = UUID.fromString("F0E1B570-0000-4000-8000-000000000001");
    public static final UUID RESPONSE = UUID.fromString("F0E1B570-0000-4000-8000-000000000002");
    public static final UUID RECEIVE = UUID.fromString("F0E1B570-0000-4000-8000-000000000003");
    public static final UUID SEND = UUID.fromString("F0E1B570-0000-4000-8000-000000000004");
    public static final UUID DSS = UUID.fromString("F0E1B570-0000-4000-8000-000000000005");

    /** Bytes in a batch the caller receives (payload and padding) and in one it sends. */
    public static final int RECEIVE_BATCH_SIZE = 90;
    public static final int SEND_BATCH_SIZE = 72;
    public static final int VERSION = 1;

    private final Easy3Peripheral device;
    private final ByteArrayOutputStream held = new ByteArrayOutputStream();
    private int heldIndex = 0;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private byte[] response = new byte[0];
    private byte[][] batch = new byte[0][];
    private final Set<Integer> lose = new HashSet<>();
    private final Set<Integer> repeat = new HashSet<>();
    private final Set<Integer> loseIncoming = new HashSet<>();
    private UUID failing = null;
    private int failEvery = 0;
    private int failCount = 0;
    private final TreeMap<Integer, byte[]> incoming = new TreeMap<>();
    private int incomingLast = -1;
    /** The last flagged frame answered on DSS, and the answer. */
    private byte[] answeredEnd = null;
    private byte[] answer = null;
    private int dssCounter = 0;

    BstPeer(Easy3Peripheral device) {
        this.device = device;
    }

    BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(service, RESPONSE, BluetoothGattCharacteristic.PROPERTY_READ);
        add(service, RECEIVE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(service, SEND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(service, DSS, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return service;
    }

    private static void add(BluetoothGattService service, UUID uuid, int properties) {
        service.addCharacteristic(Easy3Peripheral.characteristic(uuid, properties));
    }

    boolean owns(UUID characteristic) {
        return characteristic.equals(COMMAND) || characteristic.equals(RESPONSE) || characteristic.equals(RECEIVE)
                || characteristic.equals(SEND) || characteristic.equals(DSS);
    }

    // ---------------------------------------------------------------------------------------------
    // set by the tests

    /** Bytes the device holds for the caller, handed out batch by batch on NEXT. */
    public synchronized void hold(byte[] bytes) {
        held.write(bytes, 0, bytes.length);
    }

    /** The frame with this sequence number is lost once, the next time it is sent. */
    public synchronized void loseFrame(int sequenceNumber) {
        lose.add(sequenceNumber);
    }

    /** The frame with this sequence number is sent twice, once. */
    public synchronized void repeatFrame(int sequenceNumber) {
        repeat.add(sequenceNumber);
    }

    /** The frame with this sequence number that the caller sends is lost once. */
    public synchronized void loseFrameFromCaller(int sequenceNumber) {
        loseIncoming.add(sequenceNumber);
    }

    /** Every n-th write to the characteristic does not get through (the radio was busy). */
    public synchronized void failWrites(UUID characteristic, int every) {
        failing = characteristic;
        failEvery = every;
    }

    /** The bytes the caller has sent, padding removed. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // GATT

    synchronized byte[] read(UUID characteristic) {
        return characteristic.equals(RESPONSE) ? response.clone() : new byte[0];
    }

    synchronized boolean write(UUID characteristic, byte[] value) {
        if (characteristic.equals(failing) && ++failCount % failEvery == 0) {
            return false;
        }
        if (characteristic.equals(COMMAND) && value.length > 0) {
            command(value);
        } else if (characteristic.equals(SEND)) {
            for (int offset = 0; offset + BSTPacket.PACKET_SIZE <= value.length; offset += BSTPacket.PACKET_SIZE) {
                frame(Arrays.copyOfRange(value, offset, offset + BSTPacket.PACKET_SIZE));
            }
        }
        return true;
    }

    private void command(byte[] packet) {
        switch (packet[0]) {
            case BSTPacket.TYPE_CMD_INIT:
                response = new byte[] { BSTPacket.TYPE_RSP_PARAM, (byte) (RECEIVE_BATCH_SIZE >> 8), (byte) RECEIVE_BATCH_SIZE,
                        (byte) (SEND_BATCH_SIZE >> 8), (byte) SEND_BATCH_SIZE,
                        (byte) (VERSION >> 24), (byte) (VERSION >> 16), (byte) (VERSION >> 8), (byte) VERSION };
                break;
            case BSTPacket.TYPE_CMD_NEXT:
                nextBatch();
                for (int sn = 0; sn < batch.length; sn++) {
                    send(sn);
                }
                break;
            case BSTPacket.TYPE_CMD_GET:
                for (int i = 1; i + 1 < packet.length; i += 2) {
                    int start = packet[i] & 0xFF;
                    int end = packet[i + 1] & 0xFF;
                    if (start == 0xFF && end == 0) {
                        break;
                    }
                    for (int sn = start; sn <= end && sn < batch.length; sn++) {
                        send(sn);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The next batch: at most RECEIVE_BATCH_SIZE - 1 held bytes, padded to whole frames with 1 to
     * 18 bytes that each hold the padding length; the last frame is flagged.
     */
    private void nextBatch() {
        byte[] all = held.toByteArray();
        int size = Math.min(all.length - heldIndex, RECEIVE_BATCH_SIZE - 1);
        if (size <= 0) {
            batch = new byte[0][];
            return;
        }
        int padding = BSTPacket.RCV_PAYLOAD_SIZE - size % BSTPacket.RCV_PAYLOAD_SIZE;
        byte[] payload = Arrays.copyOfRange(all, heldIndex, heldIndex + size + padding);
        Arrays.fill(payload, size, payload.length, (byte) padding);
        heldIndex += size;

        batch = new byte[payload.length / BSTPacket.RCV_PAYLOAD_SIZE][];
        for (int sn = 0; sn < batch.length; sn++) {
            byte[] frame = new byte[BSTPacket.PACKET_SIZE];
            frame[0] = (byte) sn;
            frame[1] = (byte) ((sn == batch.length - 1 ? BSTPacket.END_SN | BSTPacket.PAD_FLAG : 0) | (sn % 2 == 1 ? BSTPacket.ALT_FLAG : 0));
            System.arraycopy(payload, sn * BSTPacket.RCV_PAYLOAD_SIZE, frame, 2, BSTPacket.RCV_PAYLOAD_SIZE);
            batch[sn] = frame;
        }
        response = new byte[] { BSTPacket.TYPE_RSP_INFO, (byte) (batch.length - 1) };
    }

    private void send(int sn) {
        if (!lose.remove(sn)) {
            device.notify(RECEIVE, batch[sn]);
        }
        if (repeat.remove(sn)) {
            device.notify(RECEIVE, batch[sn]);
        }
    }

    /**
     * A frame from the caller; a complete batch is stored without its padding and acknowledged. A
     * last frame (the batch's, or that of frames sent again) with frames still missing asks for them.
     */
    private void frame(byte[] frame) {
        int sn = frame[0] & 0xFF;
        if (Arrays.equals(frame, answeredEnd)) {
            // sent again (same alternate flag) for want of an answer: the same answer again, with
            // its counter, so that a caller who had it already leaves it
            device.notify(DSS, answer);
            return;
        }
        if (loseIncoming.remove(sn)) {
            return;
        }
        incoming.put(sn, Arrays.copyOfRange(frame, 2, BSTPacket.PACKET_SIZE));
        boolean last = (frame[1] & BSTPacket.END_SN) != 0;
        if (last) {
            incomingLast = Math.max(incomingLast, sn);
        }
        if (incomingLast < 0) {
            return;
        }
        if (incoming.headMap(incomingLast + 1).size() != incomingLast + 1) {
            if (last) {
                answer(frame, ask());
            }
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i <= incomingLast; i++) {
            bytes.write(incoming.get(i), 0, BSTPacket.SND_PAYLOAD_SIZE);
        }
        byte[] all = bytes.toByteArray();
        received.write(all, 0, all.length - (all[all.length - 1] & 0xFF));
        incoming.clear();
        incomingLast = -1;
        dssCounter = (dssCounter + 1) & 0xFF;
        answer(last ? frame : answeredEnd, new byte[] { BSTPacket.TYPE_DSS_NEXT, (byte) dssCounter });
    }

    private void answer(byte[] end, byte[] dss) {
        answeredEnd = end;
        answer = dss;
        device.notify(DSS, dss);
    }

    /** DSS GET: the ranges of missing frames as (start, end) pairs, closed by 0xFF, 0x00. */
    private byte[] ask() {
        ByteArrayOutputStream get = new ByteArrayOutputStream();
        dssCounter = (dssCounter + 1) & 0xFF;
        get.write(BSTPacket.TYPE_DSS_GET);
        get.write(dssCounter);
        for (int sn = 0; sn <= incomingLast; sn++) {
            if (!incoming.containsKey(sn) && (sn == 0 || incoming.containsKey(sn - 1))) {
                int end = sn;
                while (!incoming.containsKey(end + 1)) {
                    end++;
                }
                get.write(sn);
                get.write(end);
            }
        }
        get.write(0xFF);
        get.write(0x00);
        return get.toByteArray();
    }
}
