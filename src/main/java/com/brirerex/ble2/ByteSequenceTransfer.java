/*
 * Moves byte batches in both directions over Bluetooth LE GATT through five characteristics: a
 * command characteristic for init, next and get commands, a response characteristic that is read
 * for parameters and the end sequence number, a receive characteristic whose notifications carry
 * data frames, a send characteristic that gets packet groups, and a dss characteristic whose
 * notifications pace sending. connect() enables notifications and starts a ConnectionTask thread
 * that runs the handshake. Once the connection is ready, that thread starts the receive worker and
 * parser threads, and sendBytes() starts a send worker. Each state machine keeps a current and a
 * new state: callbacks, timeout runnables and the parser post a new state, and the owning thread
 * adopts it and acts on it. Receive and send state sit behind separate lock objects, and results
 * reach the listener as BSTResponse objects.
 */
package com.brirerex.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * GATT results arrive through the three listener interfaces this class implements. Most callbacks
 * only post a new state or queue data and leave the next GATT call to a worker thread; the
 * exception is a failed send write, which is written again straight from the callback.
 */
public class ByteSequenceTransfer implements OnNotificationListener, OnReadListener, OnWriteListener{
	// state for send/receive threads
	private static final String TAG = "ByteSequenceTransfer";
	/**
	 * Public connection values that go to the listener inside BSTResponse; they are separate from
	 * the internal STATE_CONN_* values below.
	 */
	public static final int STATE_CONNECTED                         = 0;
	public static final int STATE_DISCONNECTED                      = 1;
	/**
	 * In an m_new*State field this means no new state is pending; in an m_curr*State field it
	 * means the machine has not started or has stopped.
	 */
	private static final int STATE_UNDEF                            = -1;

	/**
	 * The handshake goes from IDLE to INIT_ACK_WAIT while the init command is written, then
	 * BATCH_SIZE_WAIT while parameters are read, then READY once the batch sizes are known.
	 */
	private static final int STATE_CONN_IDLE                        = 0;
	private static final int STATE_CONN_INIT_ACK_WAIT               = 2;
	private static final int STATE_CONN_BATCH_SIZE_WAIT  	        = 3;
	private static final int STATE_CONN_READY		                = 4;

	/**
	 * Receive flow per batch: INIT, then NEXT_ACK_WAIT while the next command is written, READY
	 * after it is acknowledged, TRANSFER while frames arrive, READ_MAX_SN if the end is still
	 * unknown at a timeout, GET_ACK_WAIT and GET_READY while holes are requested again, and
	 * finally DATA_OK or DATA_FAILED, which both return to INIT.
	 */
	private static final int STATE_RCV_IDLE                         = 0;
	private static final int STATE_RCV_INIT                         = 2;
	private static final int STATE_RCV_NEXT_ACK_WAIT 	            = 3;
	private static final int STATE_RCV_READY		                = 4;
	private static final int STATE_RCV_TRANSFER		                = 5;
	private static final int STATE_RCV_READ_MAX_SN                  = 6;
	private static final int STATE_RCV_GET_ACK_WAIT			        = 7;
	private static final int STATE_RCV_GET_READY 	                = 8;
	private static final int STATE_RCV_DATA_OK                      = 9;
	private static final int STATE_RCV_DATA_FAILED                  = 10;

	/**
	 * SENDING writes packet groups, SEND_CONFIRM_WAIT waits for the write callback, GET_NEXT_WAIT
	 * waits for a dss notification, RETRY writes the last packet again after a send timeout, and
	 * FAIL or SUCCESS report the result and end the worker.
	 */
	private static final int STATE_SND_IDLE                         = 0;
	private static final int STATE_SND_SENDING		                = 1;
	private static final int STATE_SND_SEND_CONFIRM_WAIT		    = 2;
	private static final int STATE_SND_GET_NEXT_WAIT 	            = 3;
	private static final int STATE_SND_RETRY                        = 4;
	private static final int STATE_SND_FAIL		                    = 5;
	private static final int STATE_SND_SUCCESS		                = 6;


	/**
	 * Delay in milliseconds for the receive data timeout given to postDelayed; the parser cancels
	 * and reposts it on every frame, so it fires only after a gap of this length.
	 */
	private static final int DATA_TIMEOUT        = 200;
	/**
	 * Bound for the notification registration loops and for the command, response and send failure
	 * counters.
	 */
	private static final int NUM_RETRIES         = 3;
	private static final int GATT_LAYER_BUSY  	 = 129;

	private static final int MISSING_SN_PERCENT_LIMIT = 40;
	private static final int MIN_SN_REQ_FOR_LIMIT     = 10;
	/**
	 * Number of GET_READY timeouts in a row without any frame before the batch fails.
	 */
	private static final int MAX_GET_RETRIES          = 5;

	/**
	 * Number of packets joined into one write of the send characteristic; the send worker lowers
	 * it to 1 below Lollipop.
	 */
	private static final int MAX_SND_PKTS_PER_CYCLE = 3;

	private ByteSequenceTransferListener m_listener;
	/**
	 * Set by cancelSend() or by a dss error notification; the send worker checks it on each loop
	 * and reports a failure when it stops.
	 */
	private volatile boolean m_cancelSnd;

	private BluetoothGattCharacteristic m_cmdChar;
	private BluetoothGattCharacteristic m_rspChar;
	private BluetoothGattCharacteristic m_rcvChar;
	private BluetoothGattCharacteristic m_sndChar;
	private BluetoothGattCharacteristic m_dssChar;
	/**
	 * The receive worker and parser loop only while this is STATE_CONN_READY, so leaving READY
	 * stops them.
	 */
	private volatile int m_currConnState;
	private volatile int m_newConnState;
	/**
	 * m_currSNEnd is the last sequence number expected in the current receive batch;
	 * m_numSNRequested and m_numSNRetrieved count the frames expected and newly saved in the
	 * current pass; m_getRetry counts GET_READY timeouts in a row.
	 */
	private int m_rcvCurrBatchSize, m_sndMaxBatchSize, m_rcvMaxBatchSize, m_currSNEnd, m_numSNRequested, m_numSNRetrieved, m_getRetry;
	private int m_currMTU;
	private int m_currRcvState;
	private int m_newRcvState;
	/**
	 * Guards the receive state pair and the receive counters, which the command and response
	 * callbacks, the data timeout runnable, the parser and the receive worker all share.
	 */
	private Object m_rcvStateLock;
	private int m_currSndState;
	private int m_newSndState;
	private Object m_sndStateLock;
	/**
	 * Holds the packet group last written, so a failed write can send the same bytes again from
	 * onWriteCompleted().
	 */
	private ByteArrayOutputStream m_currSndPackets;
	/**
	 * Toggled with ALT_FLAG for every packet sent, so consecutive packets carry different flag
	 * values.
	 */
	private byte m_currSndAlternateFlag;
	/**
	 * m_running keeps ConnectionTask looping; the two worker flags let it wait for the workers
	 * before it reports the disconnection; m_endReceived records that the end of the current batch
	 * is known.
	 */
	private volatile boolean m_running, m_receiveWorkerRunning, m_sendWorkerRunning, m_endReceived;
	private int m_cmdRetry, m_rspRetry, m_sndRetry, m_currentBatch, m_maxRepeatBatchCount = 5;
	private boolean m_logEnabled = true;
	/**
	 * Allocated with m_rcvMaxBatchSize bytes once the parameters are read; saveDataFrame() writes
	 * each frame's payload at its sequence number times RCV_PAYLOAD_SIZE.
	 */
	private byte[] m_rcvBytes;
	/**
	 * Concurrent queue because the notification callback adds frames while the parser thread polls
	 * them.
	 */
	private Queue<byte[]> m_notificationsQueue;
	private BluetoothGatt m_bluetoothGatt = null;

	/**
	 * Sequence numbers received in the current batch; a new instance is created each time a next
	 * command is sent.
	 */
	private SNIntervals m_rcvSNIntervals;

	// for sending bytes
	private int m_sndSize;
	/**
	 * Copy of the last packet of the batch, flags included, which STATE_SND_RETRY sends again.
	 */
	private byte[] currEndSndPacket;
	private byte[] m_sndBytes;
	/**
	 * Index of the batch held in m_currSndBatch; -1 before the first batch is prepared.
	 */
	private int m_currSndBatchIdx;
	private byte[] m_currSndBatch;
	/**
	 * Sequence numbers still to send in the current batch; the send worker drains it and dss get
	 * notifications refill it.
	 */
	private SNIntervals m_sndSNIntervals;
	/**
	 * Sequence number whose packet gets PAD_FLAG, or -1.
	 */
	private int m_paddingSN;
	/**
	 * Both handlers are made in the constructor with Handler(), so the timeout runnables run on
	 * the Looper of the constructing thread, and that thread needs a Looper.
	 */
	private Handler m_dataTimeoutHandler;
	private Handler m_sendTimeoutHandler;
	/**
	 * Latched when a dss next or get arrives before the send worker has reached GET_NEXT_WAIT, so
	 * the worker can act on it later.
	 */
	private boolean m_dssNextReceived;
	/**
	 * Byte 1 of the last dss notification; a notification with the same counter counts as a
	 * repeat. Starting at -1 makes the first one always count as new, since the masked byte is 0
	 * to 255.
	 */
	private int m_lastDssCounter;
	private boolean m_dssGetReceived;
	private int m_version;

	/**
	 * Fires when no frame arrives within DATA_TIMEOUT and picks the receive state that recovers
	 * from the gap seen so far.
	 */
	private final Runnable m_dataTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized(m_rcvStateLock){
				if(m_currRcvState == STATE_RCV_READY){
					// No frame came after the next command was acknowledged, so INIT sends the
					// next command again.
					m_newRcvState = STATE_RCV_INIT;
				}else if(m_currRcvState == STATE_RCV_TRANSFER) {
					if(m_endReceived == false){
						// Frames stopped before a frame flagged as last arrived, so the end
						// sequence number is read from the response characteristic.
						m_newRcvState = STATE_RCV_READ_MAX_SN;
					}else{
						// For example, 10 frames requested and 8 saved leaves 2 missing, so a get
						// command asks for the holes.
						if(m_numSNRequested - m_numSNRetrieved > 0){
							logDebug("ByteSequenceTransfert.m_dataTimeoutRunnable DateTimeout(STATE_RCV_TRANSFER) : Timeout reached, and not enough packets. Repeat #" + m_getRetry + " is starting !");
							m_newRcvState = STATE_RCV_GET_ACK_WAIT;
						}else{
							m_newRcvState = STATE_RCV_DATA_OK;
							logDebug("ByteSequenceTransfert.m_dataTimeoutRunnable(1) : No missing packets detected => STATE_RCV_DATA_OK");
						}
					}
				}else if(m_currRcvState == STATE_RCV_GET_READY){
					if(m_numSNRequested - m_numSNRetrieved > 0){
						// The parser resets m_getRetry on every frame, so only timeouts in a row
						// count. Because the count rises before the check, with MAX_GET_RETRIES of
						// 5 the fifth such timeout fails the batch after four get commands have
						// been sent again.
						m_getRetry++;
						if(m_getRetry >= MAX_GET_RETRIES ){
							logError("ByteSequenceTransfer.m_dataTimeoutRunnable(3) : (STATE_RCV_DATA_FAILED ) state STATE_RCV_GET_READY and Max missing percent limit reached");
							m_newRcvState = STATE_RCV_DATA_FAILED;
						}else{
							m_newRcvState = STATE_RCV_GET_ACK_WAIT;
						}
					}else{
						m_newRcvState = STATE_RCV_DATA_OK;
						logDebug("ByteSequenceTransfer.m_dataTimeoutRunnable(2) : No missing packets detected => STATE_RCV_DATA_OK");
					}
				}				
			}
		}
	};
	/**
	 * Runs 100 ms after the send worker has written every packet of a batch; if no dss
	 * notification has moved the state on by then, RETRY sends the last packet again.
	 */
	private final Runnable m_sendTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized(m_sndStateLock){
				if(m_currSndState == STATE_SND_GET_NEXT_WAIT){
					m_newSndState =  STATE_SND_RETRY;
				}
			}
		}
	};

	/**
	 * Only stores references and initial state; no GATT traffic happens until connect().
	 */
	public ByteSequenceTransfer(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic cmdChar, BluetoothGattCharacteristic rspChar, BluetoothGattCharacteristic rcvChar, BluetoothGattCharacteristic sndChar, BluetoothGattCharacteristic dssChar){
		Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "ByteSequenceTransfert() : construction... ");
		m_bluetoothGatt = bluetoothGatt;
		m_cmdChar = cmdChar;
		m_rspChar = rspChar;
		m_rcvChar = rcvChar;
		m_sndChar = sndChar;
		m_dssChar = dssChar;
		// Packet groups go to the send characteristic as writes without response.
		m_sndChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

		m_currConnState = STATE_CONN_IDLE;
		m_newConnState = STATE_UNDEF;

		m_currMTU = 24;

		m_currRcvState = STATE_UNDEF;
		m_newRcvState = STATE_UNDEF;
		m_rcvStateLock = new Object();

		m_currSndState = STATE_UNDEF;
		m_newSndState = STATE_UNDEF;
		m_sndStateLock = new Object();
		m_currSndPackets = new ByteArrayOutputStream();
		// The retry copy puts the SN and flags in bytes 0 and 1 and SND_PAYLOAD_SIZE payload bytes
		// from byte 2, so PACKET_SIZE must be at least two more than SND_PAYLOAD_SIZE.
		currEndSndPacket = new byte[BSTPacket.PACKET_SIZE];
		m_currSndAlternateFlag = 0;

		m_running = false;
		m_receiveWorkerRunning = false;
		m_sendWorkerRunning = false;
		m_notificationsQueue = new ConcurrentLinkedQueue<byte[]>();
		m_listener = null;
		m_dataTimeoutHandler = new Handler();
		m_sendTimeoutHandler = new Handler();
		m_cancelSnd = false;
		m_dssNextReceived = false;
		m_dssGetReceived = false;
		m_currentBatch = 0;
		m_lastDssCounter = -1;
		m_version = 0;
	}

	/**
	 * The listener may stay null; every call to handleBSTResponse is guarded by a null check.
	 */
	public void setListener(ByteSequenceTransferListener listener){
		m_listener = listener;
	}

	/**
	 * Returns true once the connection thread has started, before the handshake is done; the
	 * listener is told STATE_CONNECTED when the connection reaches READY. Any exception ends in
	 * false.
	 */
	public boolean connect(){
		try{
			logDebug("ByteSequenceTransfert.connect()");

			boolean registered = false;
			// Both notifications, data frames on receive and send status on DSS, must be enabled in
			// the same attempt, up to NUM_RETRIES times.
			for(int retry=0;(retry < NUM_RETRIES) && !registered; retry++){
				registered  = m_bluetoothGatt.setCharacteristicNotification(m_rcvChar, true);
				registered &= m_bluetoothGatt.setCharacteristicNotification(m_dssChar, true);
			}
			if(registered == false){
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.startBST() : could not register notifications");
				return false;
			}
			m_currentBatch = 0;
			// Must be set before the thread starts, since its loop ends at once while m_running is
			// false.
			m_running = true;
			//start connection listener thread
			Thread connectionTask = new Thread(new ConnectionTask());
			connectionTask.setName("ByteSequenceTransfert.ConnectionTask");
			connectionTask.start();

			//set connection state to STATE_CONN_INIT_ACK_WAIT and send rq_init request
			m_newConnState  = STATE_CONN_INIT_ACK_WAIT;
			logDebug("BST Connected !");

			return true;
		}catch(Exception e){
			logError("ByteSequenceTransfert.connect(): " + e.toString());
		}
		return false;
	}

	/**
	 * Clearing m_running ends ConnectionTask's loop, which sets the connection to IDLE, waits for
	 * the worker loops that this stops, and then reports STATE_DISCONNECTED. The return value only
	 * covers turning the notifications off.
	 */
	public boolean disconnect(){
		try{
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "ByteSequenceTransfert.disconnect()");

			boolean unregistered = false;
			m_currentBatch = 0;
			m_running = false;
			for(int retry=0; (retry < NUM_RETRIES) && !unregistered; retry++){
				unregistered  = m_bluetoothGatt.setCharacteristicNotification(m_rcvChar, false);
				unregistered &= m_bluetoothGatt.setCharacteristicNotification(m_dssChar, false);
			}
			if(unregistered == false){
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.stopBST() : could not unregister notifications");
				return false;
			}
			return true;
		}catch(Exception e){
			logError("ByteSequenceTransfert.disconnect(): " + e.toString());
		}
		return false;
	}

	/**
	 * Needs a running connection in READY and no send in progress (state IDLE or UNDEF); otherwise
	 * it returns false. The array is kept by reference and copied one batch at a time as sending
	 * goes on.
	 */
	public boolean sendBytes(byte[] data, int length){

		logDebug("ByteSequenceTransfert.sendBytes()");

		if(m_running && m_currConnState == STATE_CONN_READY){
			synchronized(m_sndStateLock){
				if(m_currSndState != STATE_SND_IDLE && m_currSndState != STATE_UNDEF){
					Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "ByteSequenceTransfert.sendBytes():Cannot Send. Already Sending. State is " + m_currSndState);
					return false;
				}
			}
			m_sndSize = length;
			m_sndBytes = data;
			// Starting at -1 makes setNextBatchToSend() prepare batch 0 and fill the send SN
			// intervals before the worker starts.
			m_currSndBatchIdx = -1;
			setNextBatchToSend();
			// Posted before the worker starts, so its first loop adopts SENDING.
			m_newSndState = STATE_SND_SENDING;
			m_cancelSnd = false;
			Thread sendTask  = new Thread(new SendWorkerTask());
			sendTask.setName("ByteSequenceTransfert.SendWorkerTask");
			sendTask.start();
			return true;
		}
		return false;
	}

	/**
	 * The worker sees the flag on its next loop check, stops, reports a failed send if it had not
	 * finished, and clears the flag.
	 */
	public void cancelSend(){
		logDebug("ByteSequenceTransfert.cancelSend()");
		m_cancelSnd = true;
	}	
	@Override
	public void onWriteCompleted(BluetoothGattCharacteristic characteristic,
			BluetoothGattDescriptor descriptor, int status) {

		// Command writes serve both the handshake and the receive machine; the connection state is
		// checked first, so the init command takes priority over receive states.
		if(characteristic == m_cmdChar){
			synchronized(m_rcvStateLock){
				if(status == BluetoothGatt.GATT_SUCCESS){
					m_cmdRetry = 0;
					if(m_currConnState == STATE_CONN_INIT_ACK_WAIT){
						m_newConnState  = STATE_CONN_BATCH_SIZE_WAIT;
					}else if(m_currRcvState == STATE_RCV_NEXT_ACK_WAIT){
						m_newRcvState = STATE_RCV_READY;
						// Starts the data timeout, so that if no frame follows, the timeout
						// returns to INIT and requests the batch again.
						m_dataTimeoutHandler.postDelayed(m_dataTimeoutRunnable, DATA_TIMEOUT);
					}else if (m_currRcvState == STATE_RCV_GET_ACK_WAIT)
					{
						m_newRcvState = STATE_RCV_GET_READY;
						logDebug("ByteSequenceTransfert.onWriteCompleted() : GET Hole command sent successfully !");
						m_dataTimeoutHandler.postDelayed(m_dataTimeoutRunnable, DATA_TIMEOUT);
					}

				}else{
					// After NUM_RETRIES failed command writes, init failure sends the connection
					// back to IDLE, which ends ConnectionTask, and a failed next or get command
					// restarts the receive cycle at INIT.
					if(m_cmdRetry >= NUM_RETRIES){
						if(m_currConnState == STATE_CONN_INIT_ACK_WAIT){
							logError("ByteSequenceTransfert.onWriteCompleted() : Abord sending, writing init Command failed (max retry reached) !");
							m_newConnState = STATE_CONN_IDLE;
						}else if(m_currRcvState == STATE_RCV_NEXT_ACK_WAIT){
							logError("ByteSequenceTransfert.onWriteCompleted() : Abord sending, writing next Command failed (max retry reached) !");
							m_newRcvState = STATE_RCV_INIT;
						}else if(m_currRcvState == STATE_RCV_GET_ACK_WAIT){
							logError("ByteSequenceTransfert.onWriteCompleted() : Abord sending, writing next Command failed (max retry reached) !");
							m_newRcvState = STATE_RCV_INIT;
						}
					}else{
						// Posting the current state again makes the owning thread handle it again
						// and write the command again; for the next command this also resets the
						// batch bookkeeping and raises m_currentBatch once more, and for get it
						// works out the holes again.
						m_cmdRetry++;
						if(m_currConnState == STATE_CONN_INIT_ACK_WAIT){
							m_newConnState = m_currConnState; // retry
						}else if(m_currRcvState == STATE_RCV_NEXT_ACK_WAIT){
							m_newRcvState = m_currRcvState;
						}else if(m_currRcvState == STATE_RCV_GET_ACK_WAIT){
							m_newRcvState = m_currRcvState;
						}
					}
				}
			}
		}else if(characteristic == m_sndChar){
			synchronized(m_sndStateLock){
				if(status == BluetoothGatt.GATT_SUCCESS){
					// A confirmed data write lets the worker build the next group of packets, and
					// the retries count again from there.
					m_sndRetry = 0;
					m_newSndState  = STATE_SND_SENDING;
				}else{
					// Only a failure while waiting for a group confirmation can end the send;
					// after NUM_RETRIES failed writes the worker moves to FAIL.
					if(m_sndRetry >= NUM_RETRIES){
						if(m_currSndState == STATE_SND_SEND_CONFIRM_WAIT){
							logError("ByteSequenceTransfert.onWriteCompleted() : Abort sending, writing ACK failed (max retry reached) !");
							m_newSndState = STATE_SND_FAIL;
						}else{
							logError("ByteSequenceTransfert.onWriteCompleted() : Reached max retry, case not handled. State => " + m_currSndState);
						}
					}else{
						logDebug( "ByteSequenceTransfert.onWriteCompleted() : >>>> Increase sndRetry counter");
						m_sndRetry++;
						if(m_currSndState == STATE_SND_SEND_CONFIRM_WAIT)
						{
							logDebug( "ByteSequenceTransfert.onWriteCompleted() : >>>> Resend");
							// Writes the group kept in m_currSndPackets again straight from this
							// callback; the state stays SEND_CONFIRM_WAIT.
							m_sndChar.setValue(m_currSndPackets.toByteArray());
							m_bluetoothGatt.writeCharacteristic(m_sndChar);
						}
					}
				}
			}
		}
	}

	@Override
	public void onReadCompleted(BluetoothGattCharacteristic characteristic,
			BluetoothGattDescriptor descriptor, int status) {
		// The response characteristic serves the handshake (batch sizes and version) and the
		// receive machine (end sequence number).
		if(characteristic == m_rspChar ){
			synchronized(m_rcvStateLock){
				if(status == BluetoothGatt.GATT_SUCCESS){
					m_rspRetry = 0;
					if(m_currConnState == STATE_CONN_BATCH_SIZE_WAIT){
						byte[] content = m_rspChar.getValue();
						// Parameters response (type 17): bytes 1-2 are the receive batch size, 3-4
						// the send batch size, 5-8 the version, all big-endian.
						if(content != null && content.length >= 9 && content[0] == BSTPacket.TYPE_RSP_PARAM){ // parameters response
							//set connection state to STATE_CONN_READY
							m_newConnState = STATE_CONN_READY;
							// For example, bytes 0x01 0x00 give 256.
							m_rcvMaxBatchSize = ((content[1] & 0xFF) << 8) + (content[2] & 0xFF); // store receive batch size

							m_sndMaxBatchSize = ((content[3] & 0xFF) << 8) + (content[4] & 0xFF); // store send batch size

							m_version = ((content[5] & 0xFF) << 24) +
									((content[6] & 0xFF) << 16) +
									((content[7] & 0xFF) <<  8) +
									((content[8] & 0xFF) <<  0) ;				  
							logDebug("ByteSequenceTransfert.onReadCompleted() : RCV Batch size = " + m_rcvMaxBatchSize + " SND Batch size = " + m_sndMaxBatchSize + " bytes, version = " + m_version);
							// The receive buffer holds one full batch. The send buffer has
							// SND_PAYLOAD_SIZE extra bytes so that padding written past the data
							// of a full batch still fits.
							m_rcvBytes = new byte[m_rcvMaxBatchSize];
							m_currSndBatch = new byte[m_sndMaxBatchSize + BSTPacket.SND_PAYLOAD_SIZE];
						}else{
							logError("ByteSequenceTransfert.onReadCompleted() : Read batch size failed !");
							// A malformed parameters response posts BATCH_SIZE_WAIT again, and
							// ConnectionTask reads the characteristic once more.
							m_rspRetry++;
							m_newConnState =  STATE_CONN_BATCH_SIZE_WAIT;
						}
					}else if(m_currRcvState == STATE_RCV_READ_MAX_SN){
						byte[] content =  m_rspChar.getValue();
						if(content != null && content.length >= 2 && content[0] == BSTPacket.TYPE_RSP_INFO){ // end sequence number response
							// The end sequence number is a single unsigned byte.
							m_currSNEnd = content[1] & 0xFF;
							m_endReceived = true;
							logDebug("ByteSequenceTransfert.onReadCompleted() : STATE_RCV_READ_MAX_SN => m_currSNEnd = " + m_currSNEnd);
							m_rcvSNIntervals.setEndSN(m_currSNEnd);
							// For example, an end SN of 9 gives 10 frames, so the batch is 10
							// times RCV_PAYLOAD_SIZE bytes, which removePadding() later uses as
							// the data length.
							m_rcvCurrBatchSize = (m_currSNEnd + 1) *  BSTPacket.RCV_PAYLOAD_SIZE;
							// With the end now known, the worker works out the holes and sends a
							// get command for them.
							m_newRcvState = STATE_RCV_GET_ACK_WAIT;
						}else{
							logError("ByteSequenceTransfer.onReadCompleted() : packet type is not 'RSP_INFO.\n content = packet content = " + String.valueOf(content));
							m_rspRetry++;
							m_newRcvState  = STATE_RCV_READ_MAX_SN;
						}
					}
				}else{
					// Failed reads retry up to NUM_RETRIES times; then the handshake returns to
					// IDLE, or the batch fails with DATA_FAILED.
					if(m_rspRetry >= NUM_RETRIES){
						if(m_currConnState == STATE_CONN_BATCH_SIZE_WAIT){
							logError("ByteSequenceTransfert.onReadCompleted() : Abord connection, retrieving Batch size failed (max retry reached) !");
							m_newConnState = STATE_CONN_IDLE;
						}else if(m_currRcvState == STATE_RCV_READ_MAX_SN){
							logError("ByteSequenceTranfer.onReadCompleted() : (STATE_RCV_DATA_FAILED ) GATT read failed, max retry reached.");
							m_newRcvState = STATE_RCV_DATA_FAILED;
						}else{
							logDebug("ByteSequenceTransfert.onReadCompleted(1) : Unknown state, but response received => " + Converter.bytesToByteString(m_rspChar.getValue() ) );
						}
					}else{
						m_rspRetry++;
						if(m_currConnState == STATE_CONN_BATCH_SIZE_WAIT){
							m_newConnState = STATE_CONN_BATCH_SIZE_WAIT; 
						}else if(m_currRcvState == STATE_RCV_READ_MAX_SN){
							logError("ByteSequenceTranfer.onReadCompleted() : GATT read failed, going to retry"); 
							m_newRcvState  = STATE_RCV_READ_MAX_SN;
						}else{
							logDebug("ByteSequenceTransfert.onReadCompleted(2) : Unknown state, but response received => " + Converter.bytesToByteString(m_rspChar.getValue() ) );
						}
					}
				}
				if(m_newRcvState == STATE_UNDEF){
					logError("Unkown state ?!!");
				}else{
					logDebug("ByteSequenceTransfert.onReadCompleted(3) : Unknown state, but response received => " + Converter.bytesToByteString(m_rspChar.getValue() ) );	
				}
			}
		}
	}

	/**
	 * Receive frames are only queued, without any lock, for ReceiveParserTask; dss notifications
	 * are handled here under the send lock because they change the send state directly.
	 */
	@Override
	public void onNotificationReceived(BluetoothGattCharacteristic characteristic) {
		if(characteristic == m_rcvChar){
			byte[] content = characteristic.getValue();
			m_notificationsQueue.add(content);
		}else if(characteristic == m_dssChar){
			synchronized(m_sndStateLock){
				byte[] dssPacket = characteristic.getValue();
				if(dssPacket != null && dssPacket.length >= 2){
					logDebug( "ByteSequenceTransfert.onNotificationReceived() : DSS <= " + Converter.bytesToByteString(dssPacket) );
					// Only a notification with a new counter moves sending forward; with a
					// repeated counter, only the error type does anything, and it cancels the
					// send.
					if((dssPacket[1] & 0xFF) != m_lastDssCounter){
						m_lastDssCounter = dssPacket[1] & 0xFF;

						// A new status arrived, so the pending send timeout must not fire a retry.
						m_sendTimeoutHandler.removeCallbacks(m_sendTimeoutRunnable);
						if(dssPacket[0] == BSTPacket.TYPE_DSS_NEXT){ // DSS next
							if(m_currSndState == STATE_SND_GET_NEXT_WAIT){
								// start sending next batch
								m_dssNextReceived = false;
								if(m_listener != null) {
									// The progress value is m_sndMaxBatchSize times the number of
									// batches done; for example a batch size of 256 after batch
									// index 0 gives 256.
									BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_BYTES_SENT_PROGRESS, true, STATE_CONNECTED, m_version, null, m_sndMaxBatchSize * (m_currSndBatchIdx + 1));
									m_listener.handleBSTResponse(response);
								}

								// Prepares the next batch; false means all bytes were sent, and
								// the worker then reports success.
								if(setNextBatchToSend()){
									m_newSndState = STATE_SND_SENDING;	  
								}else{
									m_newSndState = STATE_SND_SUCCESS;
								}
							}else{
								m_dssNextReceived = true;
							}
						}else if(dssPacket[0] == BSTPacket.TYPE_DSS_GET){ // DSS get, latched like next when it comes early
							// Holes are read as up to eight (start, end) byte pairs from byte 2
							// on, ending at the pair 0xFF, 0 or at the end of the packet; for
							// example bytes type, counter, 3, 5, 0xFF, 0 add only [3, 5] to the
							// pending send SNs.
							for(int i=2; (i < 18) && (i + 1 < dssPacket.length); i += 2){
								if((dssPacket[i] ==(byte) 0xFF) && (dssPacket[i + 1] == 0))
									break;
								// The end SN follows the last pair read, which decides which
								// resent packet gets the last-packet flag. It is set before the pair
								// is added, so that the pair passes addSNI's bounds check.
								m_sndSNIntervals.setEndSN(dssPacket[i + 1]);
								m_sndSNIntervals.addSNI(dssPacket[i], dssPacket[i + 1]);
							}
							// The refilled intervals are sent by SENDING; if the worker has not
							// reached GET_NEXT_WAIT yet, the latch passes it on.
							if(m_currSndState == STATE_SND_GET_NEXT_WAIT){
								m_dssGetReceived = false;
								m_newSndState = STATE_SND_SENDING;
							}else{
								m_dssGetReceived = true;
							}
						}
					}else{
						if(dssPacket[0] == BSTPacket.TYPE_DSS_ERR){ // DSS error
							m_cancelSnd = true;
						}
					}
				}
			}
		}
	}

	/**
	 * The result arrives in onReadCompleted() for the response characteristic.
	 */
	protected void readResponse(){
		m_bluetoothGatt.readCharacteristic(m_rspChar);
	}
	/**
	 * Completion arrives in onWriteCompleted() for the command characteristic; sub_data is null
	 * for the init and next commands.
	 */
	protected void sendCommand(byte command_id, byte[] sub_data){
		byte[] btCmdPacket;
		btCmdPacket = BSTPacket.buildCMDPacket(command_id, sub_data); 
		m_cmdChar.setValue(btCmdPacket);
		m_bluetoothGatt.writeCharacteristic(m_cmdChar);
	}
	/**
	 * Sets a new batch to be send to register. returns false when no more batches to send.
	 */
	protected boolean setNextBatchToSend(){

		// Each batch carries m_sndMaxBatchSize - 1 data bytes. For example, with a maximum of 257
		// and 600 bytes to send, batches start at 0, 256 and 512 with 256, 256 and 88 bytes, and
		// the fourth call finds -168 left and returns false.
		int startIdxInBytes = (m_sndMaxBatchSize - 1) * (m_currSndBatchIdx + 1);
		int leftToSend = m_sndSize - startIdxInBytes;
		int batchSize = Math.min(m_sndMaxBatchSize - 1, leftToSend);

		// Returns false without changing the batch index, the buffer or the intervals.
		if(batchSize <= 0){
			return false;
		}

		m_currSndBatchIdx++;
		// Sequence numbers run from 0 to batchSize / SND_PAYLOAD_SIZE, so a batch of 2P + 5 bytes,
		// where P is the payload size, uses SNs 0 to 2. A batch that is an exact multiple of P
		// gets one more SN whose packet holds only padding.
		int finalSequenceNo = Math.min(batchSize, m_sndMaxBatchSize - 1) / BSTPacket.SND_PAYLOAD_SIZE;
		// Every SN of the new batch starts out pending, so the send worker drains them in order.
		m_sndSNIntervals = new SNIntervals(0, finalSequenceNo);
		m_sndSNIntervals.addSNI(0, finalSequenceNo);
		int srcIdxStart = (m_sndMaxBatchSize - 1) * m_currSndBatchIdx;
		System.arraycopy(m_sndBytes, srcIdxStart, m_currSndBatch, 0, batchSize);


		logDebug("current send batch id: " + m_currSndBatchIdx);
		logDebug("******************************************");
		logDebug("sndMaxBatchSize: " + m_sndMaxBatchSize);
		logDebug("m_sndBytes : ===>" + Converter.bytesToByteString(m_currSndBatch) );
		logDebug("source index : " +  (m_currSndBatchIdx * (m_sndMaxBatchSize - 1)));

		
		int paddingSize; 
		m_paddingSN = -1;
		// The padding count is P minus batchSize mod P, so it is between 1 and P. For example 2P +
		// 5 bytes give P - 5 padding bytes, which fill packet 2. Each padding byte holds the
		// count, so the receiver can strip it from the last byte.
		paddingSize = (BSTPacket.SND_PAYLOAD_SIZE - (batchSize % BSTPacket.SND_PAYLOAD_SIZE));
		paddingSize = paddingSize & 0xFF; // convert to unsigned

		if(paddingSize > 0){
			// With a count of at least 1, the last SN gets the padding flag.
			m_paddingSN = finalSequenceNo;
		}
		for(int i = 0; i < paddingSize; i++){
			logDebug("Padding added with size " + paddingSize);
			m_currSndBatch[batchSize + i] = (byte)paddingSize;
		}		
		return true;
	}
	
	/**
	 * Trims trailing padding whose length is given by the last byte of the first length bytes; for
	 * example length 40 with last byte 6 returns a new 34-byte array. If the length or the count
	 * is out of range, it returns the whole buffer unchanged.
	 */
	private byte[] removePadding(byte[] data, int length){
		if(length > data.length){
			length = data.length;
		}
		if(length <= 0){
			logWarning("Received data length incorrect!");
			return data;
		}
		int paddingSize = (data[length - 1] & 0xFF);
		// The count can be at most RCV_PAYLOAD_SIZE and at most the length itself.
		if(paddingSize < 0 || paddingSize > BSTPacket.RCV_PAYLOAD_SIZE || paddingSize > length){
			//Padding size out of range !!!
			logWarning("Received data padding incorrect!");
			return data;
		}
		byte[] newData = Arrays.copyOf(data, length - paddingSize);
		return newData;
		
	}
	/**
	 * @return true when the frame's SN was new and its payload stored
	 */
	private boolean saveDataFrame(byte[] nextFrame){
		// Frame layout: byte 0 is the SN, byte 1 the flags, and the payload starts at byte 2.
		if(nextFrame.length < BSTPacket.PACKET_SIZE){
			return false;
		}
		int currSn = nextFrame[0] & 0xFF;
		// For example, with a buffer of 10 payloads, SN 9 fills the last slot and SN 10 is
		// rejected before it can index past the end.
		if((currSn * BSTPacket.RCV_PAYLOAD_SIZE) + BSTPacket.RCV_PAYLOAD_SIZE > m_rcvBytes.length){
			logError("saveDataFrame : sequence number " + currSn + " exceeds receive batch size");
			return false;
		}
		// Only a new in-range SN is copied; a duplicate returns ENTRY_EXISTS, an SN beyond the
		// current end returns FAILURE, and neither writes into the buffer.
		if(m_rcvSNIntervals.addSN( currSn ) == SNIntervals.SUCCESS){
			for(int i = 0; i < BSTPacket.RCV_PAYLOAD_SIZE; i++){
				m_rcvBytes[(currSn * BSTPacket.RCV_PAYLOAD_SIZE) + i] = nextFrame[i + 2];
			}
			return true;
		}
		return false;
	}


	//---------------------- utility log methods ---------------------------
	private void logDebug(String text)
	{
		if(m_logEnabled == false)
			return;
		Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, text);
	}
	private void logError(String text)
	{
		if(m_logEnabled == false)
			return;
		Tracer.getInstance().addLog(Tracer.TraceType.ERROR, text);
	}
	/**
	 * Warnings go to the trace at INFO level.
	 */
	private void logWarning(String text)
	{
		if(m_logEnabled == false)
			return;
		Tracer.getInstance().addLog(Tracer.TraceType.INFO, text);
	}

	/**
	 * Appends one line to a file under the external storage root, creating the file if needed:
	 * each of the first length bytes as two hex digits and a space, then "\n\r".
	 */
	private void appendByteArrayToHexFile(String filePath, byte[] data, int length){
		final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		File root = new File(FILE_PATH);
		File outputFile = new File(root, filePath);


		try {
			if (!outputFile.exists()) {
				outputFile.createNewFile();
			}
			FileOutputStream fileOutputStream = new FileOutputStream(outputFile, true);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
			for(int i = 0; i < length; i++){
				outputStreamWriter.append(String.format("%02X ", data[i]));
			}
			outputStreamWriter.append("\n\r");
			outputStreamWriter.flush();
			outputStreamWriter.close();
		} catch (FileNotFoundException e) {
			logError("appendByteArrayToHexFile : Could not write to output file: FileNotFoundException");
		} catch (IOException e) {
			logError("appendByteArrayToHexFile : Could not write to output file: IOException");
		}
	}
	/**
	 * Deletes the named file under the external storage root if it exists.
	 */
	private void eraseFile(String filePath){
		final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		File root = new File(FILE_PATH);
		File file = new File(root, filePath);

		if (file.exists()) {
			file.delete();
		}
	}
	/**
	 * Maps a connection state to its constant name; any other value gives "STATE_UNDEF".
	 */
	private String getConnectedStateString(int connectedState) {
		if(connectedState < STATE_CONN_IDLE && connectedState > STATE_CONN_READY){
			return "ErrorConnectedState";
		}
		switch (connectedState)
		{
		case STATE_CONN_IDLE:return "STATE_CONN_IDLE";
		case STATE_CONN_INIT_ACK_WAIT:return "STATE_CONN_INIT_ACK_WAIT";
		case STATE_CONN_BATCH_SIZE_WAIT:return "STATE_CONN_BATCH_SIZE_WAIT";
		case STATE_CONN_READY:return "STATE_CONN_READY";
		}
		return "STATE_UNDEF";
	}

	/**
	 * Maps a receive state to its constant name; any other value gives "STATE_UNDEF".
	 */
	private String getReceiveStateString(int receiveState) {
		if(receiveState < STATE_RCV_INIT && receiveState > STATE_RCV_DATA_FAILED){
			return "ErrorReceiveState";
		}
		switch (receiveState)
		{
		case STATE_RCV_IDLE:return "STATE_RCV_IDLE";
		case STATE_RCV_INIT:return "STATE_RCV_INIT";
		case STATE_RCV_NEXT_ACK_WAIT:return "STATE_RCV_NEXT_ACK_WAIT";
		case STATE_RCV_READY:return "STATE_RCV_READY";
		case STATE_RCV_TRANSFER:return "STATE_RCV_TRANSFER";
		case STATE_RCV_READ_MAX_SN:return "STATE_RCV_READ_MAX_SN";
		case STATE_RCV_GET_ACK_WAIT:return "STATE_RCV_GET_ACK_WAIT";
		case STATE_RCV_GET_READY:return "STATE_RCV_GET_READY";
		case STATE_RCV_DATA_OK:return "STATE_RCV_DATA_OK";
		case STATE_RCV_DATA_FAILED:return "STATE_RCV_DATA_FAILED";
		}
		return "STATE_UNDEF";
	}

	/**
	 * Maps a send state to its constant name; values without a case, such as SEND_CONFIRM_WAIT and
	 * RETRY, give "STATE_UNDEF".
	 */
	private String getSendStateString(int sendState)
	{
		if(sendState < STATE_SND_IDLE && sendState > STATE_SND_SUCCESS){
			return "ErrorSendState";
		}
		switch (sendState)
		{

		case STATE_SND_IDLE:return "STATE_SND_IDLE";
		case STATE_SND_SENDING:return "STATE_SND_SENDING";
		case STATE_SND_GET_NEXT_WAIT:return "STATE_SND_GET_NEXT_WAIT";
		case STATE_SND_FAIL:return "STATE_SND_FAIL";
		case STATE_SND_SUCCESS:return "STATE_SND_SUCCESS";
		}
		return "STATE_UNDEF";
	}



	//---------------------------utility inner classes -------------------------
	private class SNIntervals{
		public final static int ENTRY_EXISTS = 2;
		public final static int SUCCESS = 1;
		public final static int FAILURE = 0;
		/**
		 * addSN keeps the pairs sorted and merges neighbours, so consecutive SNs form one pair.
		 */
		private List<int[]> m_intervals;
		private int m_startSN, m_endSN;
		/**
		 * Construct an empty interval for sequence numbers.
		 * 
		 * Starting and ending sequence numbers are set.
		 */
		public SNIntervals(int startSN, int endSN){
			m_startSN = startSN;
			m_endSN = endSN;
			m_intervals = new ArrayList<int[]>(); // [1,10] means 1 to 10 inclusive. 
		}
		/**
		 * Gets the current max of the interval.
		 * 
		 * @return ending sequence number.
		 */
		public int getEndSN() {
			return m_endSN;
		}
		/**
		 * Sets the current maximum of the interval.
		 * 
		 * @return true if the new maximum was accepted
		 */
		public boolean setEndSN(int newEndSN) {
			// For example, if m_rcvMaxBatchSize is 10 payloads, end values 0 to 10 are accepted.
			// Pairs already stored are not trimmed.
			if(newEndSN < 0 || newEndSN > (m_rcvMaxBatchSize / BSTPacket.RCV_PAYLOAD_SIZE) ){
				return false;
			}
			m_endSN = newEndSN;
			return true;
		}
		/**
		 * Adds a sequence number to the interval.
		 * 
		 * The interval merges adjacent intervals to continuous intervals. That is a missing sequence number(e.g. packet loss) 
		 * will start a new interval rather than merging intervals together.
		 * 
		 * @return SUCCESS or FAILURE or ENTRY_EXISTS
		 */
		public int addSN(int sn){
			// Scans from the highest pair downward. Example: with [0,3] and [6,8], adding 4
			// extends [0,3] to [0,4]; adding 5 then joins [0,4] and [6,8] into [0,8] and removes
			// the upper pair.
			int[] prev_interval = null, curr_interval = null;
			boolean entry_found = false, entry_added = false;
			// SNs outside the current range are refused, so a frame beyond a lowered end SN is not
			// stored.
			if( (sn < m_startSN) || (sn > m_endSN)){
				logError("SNInterval.addSN() : current SN(" + sn + ") is out of range [min=" + m_startSN + ", max=" + m_endSN + "]");
				return SNIntervals.FAILURE;
			}	  
			// search in all intervals !
			for(int i = m_intervals.size() - 1; i >= 0; i--){
				curr_interval = m_intervals.get(i);
				int curr_interval_start = curr_interval[0];
				int curr_interval_end = curr_interval[1];

				if(sn > curr_interval_end){//larger than this interval
					if(sn == curr_interval_end + 1){ // Just after the current interval end
						// Check if this connects the curr interval with the previous one
						if((prev_interval != null ) && (prev_interval[0] == sn + 1)){
							// Merge the two intervals
							logDebug( "SNInterval.addSN() : Merge intervals !");
							curr_interval[1] = prev_interval[1];
							m_intervals.remove(i + 1);
						}else{// Add this sn to the interval, but interval [sn, sn] does not have to be added to list of intervals
							curr_interval[1] = sn;
						}
					}else if((prev_interval != null) && (prev_interval[0] == sn + 1)){// just before the previous interval start
						logDebug( "SNInterval.addSN() : Update previous interval");
						prev_interval[0] = sn;
					}else{// not adjacent to any interval, add interval [sn, sn] to list of intervals
						logDebug( "SNInterval.addSN() : Create new interval");
						m_intervals.add(i + 1, new int[] {sn, sn}); 
					}
					entry_added = true;
					break;
				}else if(sn < curr_interval_start){ // smaller then current interval
					// Keep a copy to previous interval in case of direct merge with that interval
					prev_interval = m_intervals.get(i);
					continue;
				}else{// sn within interval
					logError("SNInterval.addSN() : Existing Sequence found, ignoring ADD !");
					entry_found = true;
					break;
				}
			}
			if(entry_found)
			{
				return SNIntervals.ENTRY_EXISTS;
			}else if(entry_added == false){
				logDebug( "SNInterval.addSN() : No Sequence added, going to create one");
				if( (m_intervals.size() > 0 ) && (m_intervals.get(0)[0] == sn + 1)){
					logDebug( "SNInterval.addSN() : Update first sequence");
					m_intervals.get(0)[0] = sn;
				}else{
					logDebug( "SNInterval.addSN() : Create first sequence");
					m_intervals.add(0, new int[] {sn, sn});
				}
			}
			return SUCCESS;
		}

		/**
		 * Adds a whole range. Only the first pair that it overlaps or that starts after it is
		 * changed; for example with [5,7], adding [2,3] inserts a new pair before it and adding
		 * [2,6] widens it to [2,7]. A range past every pair is appended.
		 */
		public boolean addSNI(int starting_sn, int ending_sn){
			logDebug("addSNI with start =" + starting_sn + "and end" +       ending_sn);

			// Ranges below the start or beyond the current end are refused, which is why the dss
			// handler moves the end SN before adding.
			if(( starting_sn < m_startSN) || ( ending_sn > m_endSN)){
				logError("out of bounds in addSNI with start =" + starting_sn + "and end" + ending_sn);
				return false;
			}

			for(int i = 0; i < m_intervals.size(); i++){
				logDebug("m_intervals.size() non zero");
				if( starting_sn < m_intervals.get(i)[0]){//if beginning of interval greater then start of current
					if( ending_sn < m_intervals.get(i)[0] ){
						m_intervals.add(i, new int[] {starting_sn, ending_sn});
						return true;
					}else{
						m_intervals.get(i)[0] = starting_sn;
						if(m_intervals.get(i)[1] < ending_sn ){
							m_intervals.get(i)[1] = ending_sn;
						}
						return true;
					}
				}else if(starting_sn <= m_intervals.get(i)[1]){// possible merge if connected
					if( m_intervals.get(i)[1] < ending_sn ){
						m_intervals.get(i)[1] = ending_sn;
					}
					return true;
				}
			}
			logDebug("addSNI at end with start =" + starting_sn + "and end" +       ending_sn);
			m_intervals.add(new int[] {starting_sn, ending_sn});
			return true;
		}

		/**
		 * Gets and removes the smallest sequence number in the intervals.
		 * @return the sequence number, or -1 if there is none
		 */
		public int getAndRemoveNextSN(){
			// Takes the lowest SN; for example [2,4] returns 2 and leaves [3,4], and [4,4] returns
			// 4 and removes the pair.
			int currSn = -1;
			if(m_intervals.size() > 0){
				currSn = m_intervals.get(0)[0];
				if(currSn == m_intervals.get(0)[1]){// interval is continuous sequence of one int
					// This is the last sequence number, remove interval
					m_intervals.remove(0);
				}else{// interval has more then 1 sequence number
					m_intervals.get(0)[0] = currSn + 1;
				}
			}
			return currSn;
		}
		/**
		 * Returns a copy of the lowest pair and removes it, or null when the set is empty.
		 */
		public int[] getAndRemoveNextSNI(){
			int[] currSq = new int[2];
			if(m_intervals.size() > 0){
				currSq[0] = m_intervals.get(0)[0];
				currSq[1] = m_intervals.get(0)[1];

				m_intervals.remove(0);
				return currSq;			  
			}else{
				return null;
			}
		}
		/**
		 * Retrieves up to 9 intervals of missing sequence numbers.
		 * @return the missing intervals, or null if there are none
		 */
		public List<int[]> getNextMissingSNIs(){
			// Returns the gaps between start, the stored pairs and end, capped at MAX_GET_SNIS
			// with the leading gap counted. For example start 0, end 9 and pairs [2,4], [7,7] give
			// [0,1], [5,6] and [8,9]. At least one pair must be stored, since the first one is
			// read directly.
			List<int[]> snis = new ArrayList<int[]>();
			int nextMissingSNI_idx = 0;
			int maxNumSNIs = BSTPacket.MAX_GET_SNIS;
			//Search for the first hole if it exists
			if( m_intervals.get(0)[0] > m_startSN ){
				snis.add(new int[] {m_startSN, m_intervals.get(0)[0] - 1});
				nextMissingSNI_idx++;
			}
			for(int i =0; (nextMissingSNI_idx < maxNumSNIs) && ( i < m_intervals.size() ); i++){
				//Search for sequence numbers between intervals and after the last one.
				if( i < (m_intervals.size() - 1) ) {
					//Look for next missing interval between current and next
					snis.add(new int[] { m_intervals.get(i)[1] + 1, m_intervals.get(i + 1)[0] - 1} );
					nextMissingSNI_idx++;
				}else if( m_intervals.get(i)[1] < m_endSN ){
					//There is a hole between current and end of batch
					snis.add(new int[] { m_intervals.get(i)[1] + 1, m_endSN} );
					nextMissingSNI_idx++;
				}
			}
			if( nextMissingSNI_idx == 0 ){
				return null;
			}
			return snis;
		}	 
	}

	//---------------------------runnable tasks -------------------------------
	private class ConnectionTask implements Runnable{

		/**
		 * Polls m_newConnState without sleeping and runs one action on each handshake transition
		 * until m_running is cleared.
		 */
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while(m_running){
				// The pending state is cleared before the action, so a state posted by the
				// callback that follows is picked up on a later pass.
				if(m_newConnState != STATE_UNDEF){
					m_currConnState = m_newConnState;
					m_newConnState = STATE_UNDEF;

					if(m_currConnState == STATE_CONN_INIT_ACK_WAIT){
						//send init command
						sendCommand(BSTPacket.TYPE_CMD_INIT, null);
					}else if(m_currConnState == STATE_CONN_BATCH_SIZE_WAIT){
						//read batch sizes and version
						readResponse();
					}else if (m_currConnState == STATE_CONN_READY){
						// Start receive/parse worker threads
						m_newRcvState = STATE_RCV_INIT;
						m_newSndState = STATE_SND_IDLE;
						Thread receiveThread = new Thread(new ReceiveWorkerTask());
						receiveThread.setName("ByteSequenceTransfert.ReceiveWorkerTask");
						receiveThread.start();

						Thread parseReceiveThread = new Thread(new ReceiveParserTask());
						parseReceiveThread.setName("ByteSequenceTransfert.ReceiveParserTask");
						parseReceiveThread.start();

						if(m_listener != null) {
							BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_CONN_STATE, true, STATE_CONNECTED, m_version, null, 0);
							m_listener.handleBSTResponse(response);
						}
					}else if (m_currConnState == STATE_CONN_IDLE){
						// The handshake failed: the task ends and reports the disconnection
						m_running = false;
					}
				}
			}
			// stopped: wait for worker threads to exit
			m_currConnState = STATE_CONN_IDLE;
			while(m_receiveWorkerRunning || m_sendWorkerRunning){
				SystemClock.sleep(1);
			}
			if(m_listener != null){
				BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_CONN_STATE, true, STATE_DISCONNECTED, m_version, null, 0);
				m_listener.handleBSTResponse(response);
			}
		}
	}

	/**
	 * Takes queued frames one by one while the connection is READY and moves the receive state
	 * from the frames themselves: it saves them, counts new ones and decides when a batch is
	 * complete or has holes.
	 */
	private class ReceiveParserTask implements Runnable{
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while(m_currConnState == STATE_CONN_READY){
				byte[] notification = m_notificationsQueue.poll();
				// Too-short frames are dropped before the data timeout is touched, so they do not
				// count as activity.
				if(notification != null && notification.length < BSTPacket.PACKET_SIZE){
					logWarning("ReceiveParserTask : ignoring notification of invalid length " + notification.length);
					continue;
				}
				if(notification != null){

					//Reset timeout timer each time data is received
					m_dataTimeoutHandler.removeCallbacks(m_dataTimeoutRunnable);

					// Frames change the same counters and state pair as the callbacks and the
					// timeout, so they are handled under the receive lock.
					synchronized(m_rcvStateLock){
						byte firstByte = notification[0];
						logDebug( "ReceiveParserTask.RCV <= " + Converter.bytesToByteString(notification));
						// handle data packet
						if((m_currRcvState == STATE_RCV_READY) ||(m_currRcvState == STATE_RCV_TRANSFER) || (m_currRcvState == STATE_RCV_NEXT_ACK_WAIT)){

							if(m_currRcvState == STATE_RCV_NEXT_ACK_WAIT){//received data packet before the write ACK
								m_newRcvState = STATE_RCV_TRANSFER;
								m_dataTimeoutHandler.postDelayed(m_dataTimeoutRunnable, DATA_TIMEOUT);
							}else if (m_currRcvState == STATE_RCV_READY){
								// The first frame after the acknowledgement starts the transfer;
								// the timeout was already posted when the acknowledgement came.
								m_newRcvState = STATE_RCV_TRANSFER;
							}

							boolean saved = saveDataFrame(notification);
							int num_sn = (notification[0] & 0xFF);
							// Set from the SN of the latest frame, so after frames 0 to 9 it is
							// 10.
							m_numSNRequested = num_sn + 1;
							// Only new frames count; duplicates that saveDataFrame drops would
							// hide a lost one.
							if(saved)
								m_numSNRetrieved = m_numSNRetrieved + 1;
							// The END_SN bit in the flags byte marks the sender's last packet.
							int isLastPacket = (notification[1] & BSTPacket.END_SN);
							// Neither flagged as last nor at the assumed end SN, so the transfer
							// is still going on and the timeout is posted again.
							if((isLastPacket == 0) && (num_sn != m_currSNEnd )){
								m_dataTimeoutHandler.postDelayed(m_dataTimeoutRunnable, DATA_TIMEOUT);
							}else{
								if( isLastPacket != 0 ) {// Last packet sets max sequence number...(will also be set when max sn is read)
									// A last packet below the assumed end shrinks the batch; for
									// example SN 4 flagged last sets the end SN to 4 and the batch
									// to 5 payloads.
									m_currSNEnd = num_sn;
									m_rcvSNIntervals.setEndSN(m_currSNEnd);
									m_rcvCurrBatchSize = (m_currSNEnd + 1) *  BSTPacket.RCV_PAYLOAD_SIZE;
								}
								m_endReceived = true;

								// For example 10 requested and 9 saved leaves 1 hole, so the get
								// phase starts with its timeout count reset.
								if(m_numSNRequested - m_numSNRetrieved > 0){
									m_getRetry = 0;
									logDebug("ReceiveParserTask(STATE_RCV_GET_ACK_WAIT) : Starting Repeats => numSNRequested = " + m_numSNRequested + ", numSNRetrieved = " + m_numSNRetrieved);
									m_newRcvState = STATE_RCV_GET_ACK_WAIT;
								}else{//the received packets are complete with no missing packets.
									m_newRcvState = STATE_RCV_DATA_OK;
									logDebug( "ReceiveParserTask(1) : No missing packets detected => STATE_RCV_DATA_OK");
								}
							}




						}else if((m_currRcvState == STATE_RCV_GET_READY) ||(m_currRcvState == STATE_RCV_GET_ACK_WAIT)){
							// In the get phase, only frames that were requested again are
							// expected, and the counts compare against what the get command asked
							// for.
							if(m_currRcvState == STATE_RCV_GET_ACK_WAIT)
							{
								logDebug( "ReceiveParserTask() : received data before receiving write hole command ACK, skip state !");
								m_newRcvState = STATE_RCV_GET_READY;
							}
							if(saveDataFrame(notification))
								m_numSNRetrieved = m_numSNRetrieved + 1;
							logDebug( "ReceiveParserTask() : GET_(READY or ACK_WAIT), numSNRequested = " + m_numSNRequested + ", numSNRetrieved = " + m_numSNRetrieved);
							// Any frame restarts the count of timeouts in a row.
							m_getRetry = 0;
							// check if this was the last packet
							int num_sn = (notification[0] & 0xFF);
							int isLastPacket = (notification[1] & BSTPacket.END_SN);
							// More holes are still outstanding, so the timeout is posted again to
							// wait for them.
							if((isLastPacket == 0) && (num_sn != m_currSNEnd) && (m_numSNRequested != m_numSNRetrieved)){
								m_dataTimeoutHandler.postDelayed(m_dataTimeoutRunnable, DATA_TIMEOUT);
							}else{
								// Last packet sets max sequence number...
								if((isLastPacket != 0) && (num_sn != m_currSNEnd)){// current batch size greater by some holes
									// For example, with a get for [5,9] (5 requested), frame 7
									// flagged last removes SNs 8 and 9, so 3 remain requested and
									// the end becomes 7.
									m_numSNRequested = m_numSNRequested - (m_currSNEnd - num_sn);
									m_currSNEnd = num_sn;
									m_rcvSNIntervals.setEndSN(m_currSNEnd);
									m_rcvCurrBatchSize = (m_currSNEnd + 1) *  BSTPacket.RCV_PAYLOAD_SIZE;
								}

								if(m_numSNRequested - m_numSNRetrieved > 0){
									logDebug( "ReceiveParserTask() : Going to do the retry loop #" + m_getRetry);
									m_newRcvState = STATE_RCV_GET_ACK_WAIT;
								}else{//the received packets are complete with no missing packets.
									m_newRcvState = STATE_RCV_DATA_OK;
									logDebug( "ReceiveParserTask() : No missing packets detected => STATE_RCV_DATA_OK");
								}
							}
						}else{
							logDebug( "Unexpected notification");
						}
					}
				}
			}
		}

	}
	/**
	 * Loops while the connection is READY, adopts each posted receive state under the lock and
	 * acts once per transition; the states the callbacks or the parser resolve need no action
	 * here.
	 */
	private class ReceiveWorkerTask implements Runnable{
		@Override
		public void run() {
			// Set so ConnectionTask waits for this thread before reporting the disconnection.
			m_receiveWorkerRunning = true;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while(m_currConnState == STATE_CONN_READY){
				synchronized(m_rcvStateLock){
					//check if there is a new state that must be handled by the state machine
					if(m_newRcvState != STATE_UNDEF){
						m_currRcvState = m_newRcvState;
						m_newRcvState = STATE_UNDEF;
						switch(m_currRcvState){
						case STATE_RCV_INIT://waiting for next RQ_NEXT request
							// INIT moves straight on so the next command is written at once.
							m_newRcvState = STATE_RCV_NEXT_ACK_WAIT;
							break;
						case STATE_RCV_NEXT_ACK_WAIT:
							// assume a full batch until the last packet is known
							m_rcvCurrBatchSize = m_rcvMaxBatchSize;
							// For example a maximum of 10 payloads gives end SN 9 until a frame
							// flagged last or a response read says otherwise.
							m_currSNEnd = (m_rcvMaxBatchSize / BSTPacket.RCV_PAYLOAD_SIZE) - 1;
							logDebug("ReceiveWorkerTask(STATE_RCV_NEXT_ACK_WAIT) : m_resultSize = " + m_rcvCurrBatchSize + ", m_finalSequenceNo = " + m_currSNEnd);
							// New intervals and zeroed counters make each batch start empty; the
							// received buffer itself is reused.
							m_rcvSNIntervals = new SNIntervals(0, m_currSNEnd);
							m_numSNRequested = 0;
							m_numSNRetrieved = 0;
							m_endReceived = false;
							m_currentBatch++;
							logDebug( "ReceiveWorkerTask(STATE_RCV_NEXT_ACK_WAIT) : Send Next CMD, current batch = " + m_currentBatch);
							sendCommand(BSTPacket.TYPE_CMD_NEXT, null);
							break;
						case STATE_RCV_READY:
							break;
						case STATE_RCV_TRANSFER:
							break;
						case STATE_RCV_READ_MAX_SN://reading extra batch data info packet to retrieve max batch sequence number
							logDebug("ReceiveWorkerTask(STATE_RCV_READ_MAX_SN) : Read Response");
							m_bluetoothGatt.readCharacteristic(m_rspChar);
							break;
						case STATE_RCV_GET_ACK_WAIT://Write GET command to request missing SNs list
							List<int[]> missingSNIs = m_rcvSNIntervals.getNextMissingSNIs();
							// A null or empty hole list means nothing is missing, so the batch is
							// delivered.
							if(missingSNIs == null || missingSNIs.size() == 0){
								//the received packets are complete with no missing packets.
								m_newRcvState = STATE_RCV_DATA_OK;
								logDebug("ReceiveWorkerTask() : Should not happen => STATE_RCV_DATA_OK");
							}else{
								logDebug("ReceiveWorkerTask(STATE_RCV_GET_ACK_WAIT) : Repetition is going to take place. number of holes = " + missingSNIs.size());
								byte[] sub_data; // 18 bytes for sub-command (up to 9 missing SNIs)
								// Each hole takes two bytes, and when there are fewer than
								// MAX_GET_SNIS holes the pair 0xFF, 0 marks the end, so the
								// payload must hold 2 * MAX_GET_SNIS bytes.
								sub_data = new byte[BSTPacket.SND_PAYLOAD_SIZE];
								m_numSNRequested = 0;
								m_numSNRetrieved = 0;
								int x =0;
								// A hole equal to (255, 0) would read as the end marker, so the
								// list stops there.
								while((x < missingSNIs.size() ) &&  (!(missingSNIs.get(x)[0] == 255 && missingSNIs.get(x)[1] == 0)) )
								{
									sub_data[x * 2 ] = (byte)(missingSNIs.get(x)[0] & 0xFF);
									sub_data[x * 2 + 1] = (byte)(missingSNIs.get(x)[1] & 0xFF);
									logDebug("ReceiveWorkerTask(STATE_RCV_GET_ACK_WAIT) : Hole #" + x + " => [" + sub_data[x * 2 ] + ", " + sub_data[x * 2 + 1] + "]");
									// Counts only the SNs asked for again; for example holes [5,6]
									// and [8,9] make 4 requested, which the get phase compares
									// with the new frames.
									m_numSNRequested = m_numSNRequested + (missingSNIs.get(x)[1] - missingSNIs.get(x)[0] + 1);
									x++;
								}
								if(x < BSTPacket.MAX_GET_SNIS){
									sub_data[x * 2 ] = (byte) 0xFF;
									sub_data[x * 2 + 1] = 0;
								}
								sendCommand(BSTPacket.TYPE_CMD_GET, sub_data);
							}
							break;
						case STATE_RCV_GET_READY:
							//waiting for missing packets;
							break;
						case STATE_RCV_DATA_OK:
							// The batch size comes from the last frame or the end SN read, so the
							// padding byte is taken from the true last payload. The listener gets
							// a new trimmed array, or the whole buffer if the padding looks wrong.
							byte[] receivedBytes = removePadding(m_rcvBytes, m_rcvCurrBatchSize);
							if(m_listener != null) {
								BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_BYTES_RECEIVED, true, STATE_CONNECTED, m_version, receivedBytes, receivedBytes.length);
								m_listener.handleBSTResponse(response);
							}
							// After delivering, the worker goes straight back to requesting the
							// next batch.
							m_newRcvState = STATE_RCV_INIT;
							break;
						case STATE_RCV_DATA_FAILED:
							if(m_listener != null)
							{
								BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_BYTES_RECEIVED, false, STATE_CONNECTED, m_version, null, 0);
								m_listener.handleBSTResponse(response);
							}
							// A failed batch is reported, and receiving carries on with the next
							// one.
							m_newRcvState = STATE_RCV_INIT;
							break;
						case STATE_RCV_IDLE:
							logDebug("ReceiveWorkerTask(STATE_RCV_IDLE) : waiting for next command to do...");
						default:break;
						}
					}

				}
			}
			// connection no longer ready

			m_currRcvState = STATE_UNDEF;
			m_newRcvState = STATE_UNDEF;
			m_receiveWorkerRunning = false;
		}
	}

	/**
	 * Runs one send from sendBytes() until it succeeds, fails, is cancelled or the connection
	 * leaves READY. It polls its state under the send lock and writes packet groups; write
	 * callbacks and dss notifications post the next state.
	 */
	private class SendWorkerTask implements Runnable {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			m_sendWorkerRunning = true;
			while((m_currConnState == STATE_CONN_READY) && (m_cancelSnd == false)){
				synchronized(m_sndStateLock){
					if(m_newSndState != STATE_UNDEF){
						m_currSndState = m_newSndState;
						m_newSndState = STATE_UNDEF;
						logDebug( "State changed. New state is  =" + m_currSndState);
					}
					if(m_currSndState == STATE_SND_SENDING){
						int maxPackets = MAX_SND_PKTS_PER_CYCLE;
						// Below Lollipop, each write carries a single packet.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
							maxPackets = 1;
						}
						// The group buffer is refilled on each SENDING pass, so a failed write
						// resends only the latest group.
						m_currSndPackets.reset();
						// Try sending a batch of maxPackets at once. if nothing left to send move to get_ack state
						int packetCount = 0;
						for(packetCount = 0; packetCount < maxPackets; packetCount++){
							int nextSn = m_sndSNIntervals.getAndRemoveNextSN();
							if(nextSn >= 0){
								m_currSndPackets.write(nextSn & 0xFF);

								// flags byte: last packet, alternate and padding bits
								boolean isLastPacket = (nextSn == m_sndSNIntervals.getEndSN() );
								m_currSndAlternateFlag = (byte) (m_currSndAlternateFlag ^ BSTPacket.ALT_FLAG); // toggle alternate flag between 0 and 2
								byte flags = (byte)((isLastPacket? BSTPacket.END_SN:0) | m_currSndAlternateFlag);
								if(nextSn == m_paddingSN){
									flags |= BSTPacket.PAD_FLAG;
								}
								m_currSndPackets.write(flags);
								try{
									// The slice always fits, since SN times SND_PAYLOAD_SIZE is at
									// most the batch length, which is under m_sndMaxBatchSize, and
									// the buffer has SND_PAYLOAD_SIZE bytes beyond that.
									m_currSndPackets.write(m_currSndBatch, (nextSn) * BSTPacket.SND_PAYLOAD_SIZE, BSTPacket.SND_PAYLOAD_SIZE);
								}catch(Exception e){
									// ignore
								}
								// The packet with the end flag is kept for the retry path.
								if(((flags & BSTPacket.END_SN) > 0) && ((nextSn * BSTPacket.SND_PAYLOAD_SIZE) + BSTPacket.SND_PAYLOAD_SIZE <= m_currSndBatch.length)){
									// keep a copy of the last packet for retries
									currEndSndPacket[0] = (byte)(nextSn & 0xFF);
									currEndSndPacket[1] = flags;
									System.arraycopy(m_currSndBatch, nextSn * BSTPacket.SND_PAYLOAD_SIZE, currEndSndPacket, 2, BSTPacket.SND_PAYLOAD_SIZE);
								}
							}else{//sent all necessary data
								break;
							}

						}
						// A non-empty group is written as one write, and onWriteCompleted() posts
						// SENDING for the next group. An empty group means every pending SN has
						// been sent, so the worker waits for a dss notification and arms the 100
						// ms send timeout.
						if(packetCount > 0){
							m_newSndState  = STATE_SND_SEND_CONFIRM_WAIT;
							//send all packets currently packed as one write operation.
							m_sndChar.setValue(m_currSndPackets.toByteArray());
							m_bluetoothGatt.writeCharacteristic(m_sndChar);
						}else{
							// batch was sent -> wait for DSS response
							m_sendTimeoutHandler.postDelayed(m_sendTimeoutRunnable, 100);
							m_newSndState  = STATE_SND_GET_NEXT_WAIT;
						}
					}else if(m_currSndState == STATE_SND_RETRY){
						logDebug("ByteSequenceTransfert.SendWorkerTask(): >>>> Snd Retry");
						// The last packet becomes the group that a failed write sends again; the
						// group left from SENDING is empty.
						m_currSndPackets.reset();
						// The retry group is the whole saved last packet, PACKET_SIZE bytes,
						// written as one write.
						m_currSndPackets.write(currEndSndPacket, 0, currEndSndPacket.length);
						m_sndChar.setValue(m_currSndPackets.toByteArray());
						m_bluetoothGatt.writeCharacteristic(m_sndChar);
						m_newSndState = STATE_SND_SEND_CONFIRM_WAIT;
					}
					else if(m_currSndState == STATE_SND_GET_NEXT_WAIT){
						// Check if a DSS next or get was received while sending, and progress
						if(m_dssNextReceived){
							m_dssNextReceived = false;
							if(m_listener != null) {
								BSTResponse response = new BSTResponse(
										BSTResponse.BST_RESP_BYTES_SENT_PROGRESS,
										true, STATE_CONNECTED, m_version, null, m_sndMaxBatchSize * (m_currSndBatchIdx + 1));
								m_listener.handleBSTResponse(response);
							}

							if(setNextBatchToSend()){
								m_newSndState = STATE_SND_SENDING;	  
							}else{
								m_newSndState = STATE_SND_SUCCESS;
							}
						}
						// A latched get has already refilled the pending intervals, so SENDING
						// sends the holes.
						if(m_dssGetReceived){ // after DSS get -> back to sending packets of batch
							m_dssGetReceived = false;
							m_newSndState = STATE_SND_SENDING;
						}
						
					}else if(m_currSndState == STATE_SND_SUCCESS ){
						// IDLE is set here, and the loop is left with break, so the code after the
						// loop reports nothing more.
						m_currSndState = STATE_SND_IDLE;
						m_sndRetry  = 0;
						if(m_listener != null){
							BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_BYTES_SENT, true, STATE_CONNECTED, m_version, null, 0);
							m_listener.handleBSTResponse(response);
						}
						break;
					}else if(m_currSndState == STATE_SND_FAIL){
						m_currSndState  = STATE_SND_IDLE;
						m_sndRetry       = 0;
						if(m_listener != null)
						{
							BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_BYTES_SENT, false, STATE_CONNECTED, m_version, null, 0);
							m_listener.handleBSTResponse(response);
						}
						break;
					}
				}
			}
			// A send that did not end (cancelled, or the connection left READY) fails
			m_sendWorkerRunning = false;
			// Cleared here as well as in sendBytes(), so a cancel that ended this send does not
			// stop the next one.
			m_cancelSnd = false;
			if(m_currSndState != STATE_SND_IDLE ){
				// UNDEF is also accepted by sendBytes(), so a new send can start after a cancel or
				// a lost connection.
				m_currSndState = STATE_UNDEF;
				if(m_listener != null){
					BSTResponse response = new BSTResponse(BSTResponse.BST_RESP_BYTES_SENT, false, STATE_CONNECTED, m_version, null, 0);
					m_listener.handleBSTResponse(response);
				}
			}
		}
	}
}
