/*
 * Manages one connected Bluetooth LE lock-style device: it turns control requests into packets,
 * gets an authorization code before each ordinary command, frames and chunks outgoing bytes, and
 * rebuilds and dispatches incoming notifications. controlDevice either writes a packet directly or
 * queues an authorization packet plus the command. The device's authorization reply (result 41001)
 * then posts DELAY_NEXT_COMMAND, which pulls the queued command, stamps the code into it and
 * writes it. Incoming chunks go through handleData, which reassembles and decodes them and posts
 * them to CommandHandler; handleResponse then advances the queues and keeps registration rows in
 * an encrypted SQLite table. A once-a-second timer expires stuck packets and sends heartbeats.
 * initialize must run before any other call, and setGatt before any data flows.
 */
package com.garmevik.sdk.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.callback.DeviceCallback;
import database.DatabaseHelper;
import app.device.response.DebugLog;
import app.device.response.ResponseDispatcher;
import app.device.response.ResponseFrame;
import app.protocol.PacketBuffer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

public class Garmevik {
    static {
        // encodeData and decodeData at the bottom are native methods resolved from this library;
        // loading it in the static initializer makes a missing library fail when the class is
        // first initialized, not at the first encode.
        System.loadLibrary("native-lib");
    }

    /**
     * Holds the still hex-encoded characters of the frame being received, with start and end
     * markers removed; a new array replaces it whenever a chunk starting with the start marker
     * arrives.
     */
    private byte[] receiveBuffer;
    /**
     * Decoded bytes of the last complete frame; while incompleteLog is true it keeps the first
     * half of a split log until the second frame is appended to it.
     */
    private byte[] receivedData;
    private int receivedLength;
    /**
     * One of the TYPE_ constants; it selects command variants, whether outgoing bytes go through
     * encodeData, and whether the timer sends heartbeats. It is volatile because the timer thread
     * reads it.
     */
    private volatile int deviceType;
    /**
     * Registration blob read from or written to device_register_db, and passed into the pairing
     * and authorization packets for TYPE_VT20C.
     */
    private volatile byte[] registerId;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private Handler handler;
    private volatile String deviceAddress;
    private String deviceName;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private List<DeviceCallback> listeners;
    private Context context;
    /**
     * Filled only by a 41030 response of at least 24 bytes; minor and major are readable through
     * the getters below.
     */
    private int firmwareVersion;
    private int minorVersion;
    private int majorVersion;
    /**
     * True between a chunk that starts with the start marker and a chunk that ends with the end
     * marker; middle and end chunks are ignored while it is false.
     */
    private boolean receiving;
    /**
     * Set by the EVER_PAIR path; when a 41030 response arrives while it is true, a registration
     * packet is sent instead of a pairing packet.
     */
    private boolean registering;
    /**
     * True after the first half of a split 41005 frame has arrived, so the next complete frame is
     * appended to it instead of parsed alone.
     */
    private boolean incompleteLog;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Counts timer ticks since the last incoming data or queue clear; past CLEAN_MAX_RETRY the
     * queues are cleared.
     */
    private int cleanCount;
    /**
     * Timer ticks spent waiting on mAuthor and mCommand respectively; setting them to -5 delays
     * expiry only while a packet stays pending and nothing resets the counters to zero first.
     */
    private int authorSendCount;
    private int commandSendCount;
    /**
     * Delay in milliseconds before the queued command or next authorization is sent after a reply;
     * its value also picks the retry limits and the scheduleAuthorSend delay.
     */
    private int commandTimeout;
    /**
     * Ticks spent authorized with nothing pending; past IDLE_MAX_RETRY a TYPE_VT20C device gets a
     * heartbeat each tick until a write resets it.
     */
    private int idleCount;
    /**
     * True after an authorization reply and until an error, disconnect, 41013 response or reset;
     * only then does the timer count idle ticks.
     */
    private boolean authorizing;

    /**
     * Command in flight; while it is non-null sendCommandWithAuthCode returns at once, so only one
     * command is outstanding.
     */
    private volatile PacketBuffer mCommand;
    private final Queue<PacketBuffer> mCommandQueue = new LinkedList<>();
    /**
     * Authorization packet in flight; sendNextAuthor refuses to send another until a response or
     * the timer clears it.
     */
    private volatile PacketBuffer mAuthor;
    private final Queue<PacketBuffer> mAuthorQueue = new LinkedList<>();
    /**
     * Outgoing chunks of at most 20 bytes; sendNextWrite removes and writes one per call.
     */
    private final Queue<PacketBuffer> writeQueue = new LinkedList<>();
    /**
     * The pin padded to eight characters by controlDevice; it is the key handed to encodeData and
     * decodeData, so it must be set before any encoded traffic.
     */
    private volatile String currentPin;

    /**
     * The nested holder makes the shared instance get created lazily on the first getInstance
     * call, with class initialization guaranteeing it is built once.
     */
    private static class InstanceHolder {
        private static final Garmevik INSTANCE = new Garmevik();
    }

    /**
     * Runs delayed sends and response handling on the Looper of the thread that called initialize,
     * so handleResponse and the delayed writes are serialized there.
     */
    private static class CommandHandler extends Handler {
        private final WeakReference<Garmevik> garmevikRef;

        private CommandHandler(Garmevik garmevik) {
            this.garmevikRef = new WeakReference<>(garmevik);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The weak reference lets queued messages be dropped instead of keeping the instance
            // alive; a cleared reference just ignores the message.
            Garmevik garmevik = this.garmevikRef.get();
            if (garmevik == null) {
                return;
            }
            switch (msg.what) {
                case DELAY_WRITE:
                    garmevik.writeData((byte[]) msg.obj);
                    return;
                case DELAY_NEXT_AUTHOR:
                    Log.e("GarmevikSDK", "handleMessage: DELAY_NEXT_AUTHOR");
                    garmevik.sendNextAuthor();
                    return;
                case MESSAGE_BLE_RECEIVE:
                    // Uses the address and name stored by handleData just before posting, so a
                    // newer frame from another device could overwrite them first.
                    garmevik.handleResponse(garmevik.deviceAddress, garmevik.deviceName, (byte[]) msg.obj);
                    return;
                case DELAY_ADD_AUTHOR:
                    garmevik.enqueueAuthor((PacketBuffer) msg.obj);
                    garmevik.sendNextAuthor();
                    return;
                case DELAY_NEXT_COMMAND:
                    Log.e("GarmevikSDK", "handleMessage: DELAY_NEXT_COMMAND");
                    // Clearing mCommand first lets the guard in sendCommandWithAuthCode pass, so a
                    // command still marked in flight is replaced by the next queued one.
                    garmevik.mCommand = null;
                    garmevik.sendCommandWithAuthCode((byte[]) msg.obj);
                    return;
            }
        }
    }

    /**
     * Each enqueue method locks on the queue object itself, the same lock clearQueues and the send
     * methods use, because callers, the timer and the handler run on different threads.
     */
    private void enqueueAuthor(PacketBuffer packet) {
        synchronized (mAuthorQueue) {
            mAuthorQueue.add(packet);
        }
    }

    private void enqueueCommand(PacketBuffer packet) {
        synchronized (mCommandQueue) {
            mCommandQueue.add(packet);
        }
    }

    private void enqueueWrite(PacketBuffer packet) {
        synchronized (writeQueue) {
            writeQueue.add(packet);
        }
    }

    /**
     * deviceType starts as 1, which is TYPE_VT20L, and commandTimeout at 120, which gives the
     * four-retry limits in the timer.
     */
    public Garmevik() {
        this.deviceType = 1;
        this.listeners = new ArrayList<>();
        this.mCommand = null;
        this.mAuthor = null;
        this.receiveBuffer = new byte[20];
        this.receivedLength = 0;
        this.commandTimeout = 120;
        this.cleanCount = 0;
        this.authorSendCount = 0;
        this.commandSendCount = 0;
        this.idleCount = 0;
        this.incompleteLog = false;
        this.receiving = false;
        this.authorizing = false;
        this.firmwareVersion = 0;
        this.minorVersion = 0;
        this.majorVersion = 0;
        this.registering = false;
    }

    public static Garmevik getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Reports a missing gatt before a missing characteristic and returns true only when both are
     * set; each failure fires onError once per listener.
     */
    private boolean checkGatt() {
        if (gatt == null) {
            for (DeviceCallback garmevikCallback : listeners) {
                garmevikCallback.onError("", "", ERROR_GATT_IS_NULL);
            }
            return false;
        } else if (characteristic == null) {
            for (DeviceCallback garmevikCallback : listeners) {
                garmevikCallback.onError("", "", ERROR_CHARACTERISTIC_IS_NULL);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Applies the result code returned by ResponseDispatcher to the queues, registration table and
     * listeners. Any result of zero or below drops all pending authorization and command state.
     */
    private void handleResponse(String deviceId, String deviceName, byte[] data) {
        idleCount = 0;
        int result = ResponseDispatcher.dispatchResponse(deviceId, deviceName, data, listeners);
        if (result > 0) {
            // Codes of 41000 and above end the command in flight; every code except the
            // authorization reply 41001 also ends the authorization in flight, since 41001 is what
            // releases the queued command.
            if (result >= 41000) {
                mCommand = null;
            }
            if (result != 41001) {
                mAuthor = null;
            }
            switch (result) {
                case 21002:
                case 21003:
                    clearQueues();
                    break;
                case 21020:
                case 21021:
                case 21022:
                    // These three codes mark the stored registration invalid: an existing row gets
                    // a single zero byte as register_id and has_register 0, so the next
                    // CONTROL_CONNECT_AUTHOR reports ERROR_REGISTER. No row is inserted when none
                    // exists.
                    authorizing = false;

                    Cursor errorCursor = database.query("device_register_db", null, "mac=?", new String[]{deviceId}, null, null, null);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("register_id",new byte[]{0x00});
                    contentValues.put("has_register", 0x00);
                    if (errorCursor.getCount() > 0) {
                        //更新数据库
                        database.update("device_register_db", contentValues, "mac=?", new String[]{deviceId});
                    }
                    errorCursor.close();
                    Log.e("GarmevikSDK", "controlDevice: REGISTER_ERROR3");
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onError(deviceId,deviceName,ERROR_REGISTER);
                    }
                    break;
                case 41001:
                    //授权回复
                    authorizing = true;
                    // A reply with no command waiting clears everything and still reports
                    // STATUS_RESULT, so listeners see the authorization succeed.
                    if (mCommandQueue.isEmpty()) {
                        mAuthorQueue.clear();
                        mCommand = null;
                        mAuthor = null;
                        DebugLog.logError("author queue is empty");
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onStatus(deviceId, deviceName, STATUS_RESULT);
                        }
                        return;
                    }
                    byte[] authorCode = OrderUtilsPro.getInstance().getAuthorCode(data);
                    Log.d("GarmevikSDK", "授权码1");

                    // Removing any earlier DELAY_NEXT_COMMAND first keeps two replies from sending
                    // two commands; the 4-byte code rides in the message and is checked in
                    // sendCommandWithAuthCode.
                    handler.removeMessages(DELAY_NEXT_COMMAND);
                    Message message = new Message();
                    message.what = DELAY_NEXT_COMMAND;
                    message.obj = authorCode;
                    handler.sendMessageDelayed(message, commandTimeout);
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onStatus(deviceId, deviceName, STATUS_RESULT);
                    }
                    break;
                case 41013:
                    authorizing = false;
                    idleCount = 0;
                    // Unlike other positive codes, this one clears authorizing, so the timer stops
                    // counting toward heartbeats.
                    ResponseDispatcher.dispatchData(deviceId, deviceName, data, listeners);
                    break;
                case 41030:
                    //VT20C配对回复
                    deviceType = TYPE_VT20C;
                    Log.e("GarmevikSDK", "decodeData: 版本号");
                    if (data != null && data.length >= 24) {
                        majorVersion = data[20]&0xff; //major
                        minorVersion = data[21]&0xff; //minor
                        // Firmware is little-endian over bytes 22 and 23; for example bytes 0x10
                        // and 0x02 give 16 + 2 * 256 = 528.
                        firmwareVersion = (data[22]&0xff)+(data[23]&0xff)*256;
                    }

                    clearQueues();
                    // Queues are cleared so no stale command follows the pairing, and the counters
                    // start at -5 to give the next packet more timer ticks before it expires.
                    authorSendCount = -5;
                    commandSendCount = -5;
                    cleanCount = 0;
                    // Part of the EVER_PAIR sequence: the registration packet goes out once and
                    // registering is cleared, so this branch runs only for the first 41030 after
                    // EVER_PAIR.
                    if (registering) {
                        sendPacket(OrderUtilsPro.getInstance().registerDevice(currentPin));
                        registering = false;
                        return;
                    }
                    Log.d("GarmevikSDK", "controlDevice: pair mac=" + deviceId);
                    Cursor pairCursor = database.query("device_register_db", null, "mac=?", new String[]{deviceId}, null, null, null);
                    Log.d("GarmevikSDK", "controlDevice: pair cursor=" + pairCursor.getCount());
                    // A stored row with has_register 1 lets pairing go ahead with its register_id;
                    // a missing row or any other flag value reports STATUS_RESET so listeners can
                    // start a new registration.
                    if (pairCursor.getCount() > 0) {
                        pairCursor.moveToFirst();
                        int hasRegisterIndex = pairCursor.getColumnIndex("has_register");
                        int hasRegister = pairCursor.getInt(hasRegisterIndex);
                        Log.d("GarmevikSDK", "controlDevice: pair hasRegister=" + hasRegister);
                        if (hasRegister == 1) {
                            int registerIdIndex = pairCursor.getColumnIndex("register_id");
                            registerId = pairCursor.getBlob(registerIdIndex);
                            sendPacket(OrderUtilsPro.getInstance().pairProDeviceWithName(registerId, currentPin));
                        } else {
                            for (int i = 0; i < listeners.size(); i++) {
                                listeners.get(i).onStatus(deviceId,deviceName,STATUS_RESET);
                            }
                        }
                    } else {
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onStatus(deviceId,deviceName,STATUS_RESET);
                        }
                    }
                    pairCursor.close();
                    break;
                case 41031:
                    //VT20C注册成功
                    registerId = OrderUtilsPro.getInstance().getRegisterId(data);
                    Log.d("GarmevikSDK", "register code");

                    //写入数据库
                    Cursor cursor = database.query("device_register_db", null, "mac=?", new String[]{deviceId}, null, null, null);
                    ContentValues registeredValues = new ContentValues();
                    registeredValues.put("register_id", registerId);
                    registeredValues.put("has_register", 1);
                    if (cursor.getCount() > 0) {
                        Log.d("GarmevikSDK", "decodeData: 更新数据库");
                        database.update("device_register_db", registeredValues, "mac=?", new String[]{deviceId});
                    }else{
                        Log.d("GarmevikSDK", "decodeData: 插入数据库");
                        registeredValues.put("mac", deviceId);
                        database.insert("device_register_db", null, registeredValues);
                    }
                    cursor.close();

                    // As in the 41030 case, stale packets are dropped and counters given extra
                    // ticks before the pairing packet is sent directly.
                    clearQueues();
                    authorSendCount = -5;
                    commandSendCount = -5;
                    cleanCount=0;
                    sendPacket(OrderUtilsPro.getInstance().pairProDeviceWithName(registerId, currentPin));
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onStatus(deviceId,deviceName,STATUS_REGISTER);
                    }
                    break;
                default:
                    // Every other positive code forwards the data to listeners and, except for
                    // 41014 and 41015, schedules the next queued authorization after
                    // commandTimeout milliseconds, replacing any scheduled earlier.
                    ResponseDispatcher.dispatchData(deviceId, deviceName, data, listeners);
                    if (result != 41014 && result != 41015) {
                        handler.removeMessages(DELAY_NEXT_AUTHOR);
                        handler.sendEmptyMessageDelayed(DELAY_NEXT_AUTHOR, commandTimeout);
                        break;
                    }
                    break;
            }
            return;
        }
        // A non-positive result resets all pending state, so a failed or unknown response never
        // leaves a packet blocking the queues.
        authorizing = false;
        mAuthor = null;
        mCommand = null;
        clearQueues();
    }

    /**
     * Sends a packet outside the authorization queues. For TYPE_VT20C it needs at least ten bytes,
     * since bytes 8 and 9 choose the encoding, and the write is posted 200 ms later through
     * DELAY_WRITE; other types write at once.
     */
    private void sendPacket(byte[] data) {
        if (deviceType == TYPE_VT20C) {
            Message message = new Message();
            message.what = DELAY_WRITE;
            boolean everPair = false;
            // Packets with this pair at bytes 8 and 9 are written without encodeData; all others
            // are encoded with the current pin.
            if ((data[8]&0xff) == 0x3a && (data[9]&0xff) == 0xcd) {
                everPair = true;
            }
            if(everPair) {
                message.obj = data;
            }else {
                // Because && binds tighter than ||, the flag is set when byte 8 is 0x45 or 0x46
                // with byte 9 0xcd, or when byte 8 is 0x81 with byte 9 0xad.
                if (((data[8]&0xff) == 0x45 || (data[8]&0xff) == 0x46) && (data[9]&0xff) == 0xcd || (data[8]&0xff) == 0x81 && (data[9]&0xff) == 0xad) {
                    everPair = true;
                }
                message.obj = encodeData(data, currentPin, data.length, everPair);
            }
            handler.sendMessageDelayed(message, 200);
        } else {
            writeData(data);
        }
    }
    
    /**
     * Queues a pin-only authorization packet and tries to send it at once; sendNextAuthor does
     * nothing while another authorization is in flight.
     */
    private void requestAuthor(String pin) {
        
        PacketBuffer authorPacket = new PacketBuffer();
        authorPacket.setCommand(41001);
        authorPacket.setData(OrderUtilsPro.getInstance().getAuthor(pin));
        enqueueAuthor(authorPacket);
        sendNextAuthor();
    }

    /**
     * The registered variant builds the packet from the pin and registerId, then posts it through
     * DELAY_ADD_AUTHOR: 200 ms later when commandTimeout is at least 120, otherwise 50 ms, and the
     * handler queues and sends it then.
     */
    private void scheduleAuthorSend(String pin, byte[] registerId) {
        
        PacketBuffer authorPacket = new PacketBuffer();
        authorPacket.setCommand(41001);
        authorPacket.setData(OrderUtilsPro.getInstance().getAuthorPro(pin, registerId));
        
        Message msg = new Message();
        msg.what = DELAY_ADD_AUTHOR;
        msg.obj = authorPacket;
        handler.sendMessageDelayed(msg, commandTimeout >= 120 ? 200 : 50);
    }

    /**
     * Synchronized on the instance so the timer, handler and callers cannot both pass the mAuthor
     * check and send two authorizations.
     */
    private synchronized void sendNextAuthor() {
        PacketBuffer next;
        if (mAuthor != null) {
            DebugLog.logError("mAuthor != null");
            return;
        }
        synchronized (mAuthorQueue) {
            if (mAuthorQueue.isEmpty()) {
                return;
            }
            next = mAuthorQueue.remove();
        }
        if(next == null){
            return;
        }
        mAuthor = next;
        // The retry counter restarts for the new packet, so the timer measures its wait from this
        // send.
        authorSendCount = 0;
        byte[] data = mAuthor.getData();
        // A packet without data clears both queues; TYPE_VT20C authorizations are always encoded
        // with the special flag set.
        if (data == null) {
            clearQueues();
        } else if (deviceType == TYPE_VT20C) {
            writeData(encodeData(data, currentPin, data.length, true));
        } else {
            writeData(data);
        }
    }

    /**
     * Takes the next queued command, writes the 4-byte authorization code into it, recomputes its
     * CRC, and writes it. Any other code length or an empty queue leaves the queue untouched.
     */
    private synchronized void sendCommandWithAuthCode(byte[] authorCode) {
        if (mCommand != null) {
            DebugLog.logError("mCommand != null");
            return;
        }
        if (authorCode == null || authorCode.length != 4) {
            return;
        }
        PacketBuffer next;
        synchronized (mCommandQueue) {
            if(mCommandQueue.isEmpty()){
                return;
            }
            next = this.mCommandQueue.remove();
            this.mCommand = next;
        }
        if (next == null) {
            return;
        }
        this.commandSendCount = 0;
        byte[] data = this.mCommand.getData();
        if (data == null) {
            clearQueues();
            return;
        }

        // The code is set before the CRC is calculated so the checksum covers the code bytes.
        byte[] commandWithAuthor = OrderUtilsPro.getInstance().setAuthor(data, authorCode);
        System.out.println("得到授权码后发送");

        byte[] crcCommand = OrderUtilsPro.getInstance().calculateCrc(commandWithAuthor);

        if (deviceType == TYPE_VT20C) {
            int command = ResponseDispatcher.readCommand(crcCommand);
            // The command byte read from the finished packet decides the encodeData flag: 0x08 or
            // 0x16 set it, anything else clears it.
            writeData(encodeData(crcCommand, currentPin, crcCommand.length, command == 0x08 || command == 0x16));
        } else {
            writeData(crcCommand);
        }
    }

    /**
     * Writes one queued chunk per call, without waiting for a response; the remaining chunks stay
     * queued until flushWriteQueue is called again.
     */
    private void sendNextWrite() {
        PacketBuffer packet;
        synchronized (writeQueue) {
            if (writeQueue.isEmpty()) {
                return;
            }
            packet = writeQueue.remove();
        }
        if (packet == null) {
            return;
        }
        DebugLog.logDebug("begin to send");
        byte[] data = packet.getData();
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(data);
        if (gatt != null) {
            gatt.writeCharacteristic(characteristic);
        } else {
            for (DeviceCallback garmevikCallback : listeners) {
                garmevikCallback.onError("", "", ERROR_GATT_IS_NULL);
            }
        }
    }

    /**
     * Reports a rejected argument list for a control request; it sends nothing to the device.
     */
    private void notifyFailure(String deviceId) {
        for (DeviceCallback garmevikCallback : listeners) {
            garmevikCallback.onError(deviceId, "", ERROR_ILLEGAL_ARGUMENT);
        }
    }

    /**
     * The list is created here if missing so listeners can be added in any order relative to other
     * calls; the same callback added twice is called twice.
     */
    public void addGarmevikListener(DeviceCallback garmevikCallback) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        Log.d("GarmevikSDK", "addGarmevikListener: ");
        listeners.add(garmevikCallback);
    }

    public void removeGarmevikListener(DeviceCallback garmevikCallback) {
        List<DeviceCallback> listeners = this.listeners;
        if (listeners == null) {
            return;
        }
        Log.d("GarmevikSDK", "removeGarmevikListener: ");
        listeners.remove(garmevikCallback);
    }

    /**
     * Stops the timer and drops pending packets but leaves gatt, the write queue and registration
     * data as they are; setGatt restarts the timer.
     */
    public void reset() {
        stopTimer();
        clearQueues();
        authorizing = false;
        registering = false;
    }

    /**
     * Only one task is ever scheduled: it returns early while a task exists, so repeated setGatt
     * calls do not add timers.
     */
    private void startTimer() {
        if (timerTask != null) {
            return;
        }
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            // Runs every second on the Timer's thread; it stops itself once gatt is null and
            // otherwise expires stuck packets and drives heartbeats.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (gatt == null) {
                        stopTimer();
                        return;
                    }

                    if (mAuthor != null) {
                        // With commandTimeout at 120 or more an authorization may wait four ticks;
                        // the fifth tick without a response drops it and clears the queues. The
                        // shorter luminance timeout allows one tick.
                        int AUTHOR_MAX_RETRY=commandTimeout >= 120 ? 4 : 1;
                        if (++authorSendCount > AUTHOR_MAX_RETRY) {
                            Log.d("GarmevikSDK", "run: mAuthorSend>5");
                            mAuthor = null;
                            authorSendCount = 0;
                            clearQueues();
                        }
                    } else {
                        authorSendCount = 0;
                    }
                    if (mCommand != null) {
                        int COMMAND_MAX_RETRY=commandTimeout < 120 ? 1 : 4;
                        if (++commandSendCount > COMMAND_MAX_RETRY) {
                            Log.d("GarmevikSDK", "run: mCurrentSend>5");
                            mCommand = null;
                            commandSendCount = 0;
                            clearQueues();
                        }
                    } else {
                        commandSendCount = 0;
                    }

                    // Thirteen ticks, about 13 seconds, without incoming data or a clear empty the
                    // queues, even when nothing is in flight.
                    if (++cleanCount > CLEAN_MAX_RETRY) {
                        clearQueues();
                        cleanCount = 0;
                        Log.d("GarmevikSDK", "run: cleanCount>20");
                    }
                    // Idle time counts only while authorized with nothing pending; from the ninth
                    // such tick a TYPE_VT20C heartbeat goes out each tick, and the write it causes
                    // resets idleCount.
                    if (authorizing && mAuthor == null && mCommand == null) {
                        if (++idleCount > IDLE_MAX_RETRY && deviceType == TYPE_VT20C) {
                            sendPacket(OrderUtilsPro.getInstance().getHeartbeatPro(currentPin));
                        }
                    } else {
                        idleCount = 0;
                    }
                }
            };
        }
        // Read into a local first so a concurrent stopTimer setting the field to null cannot cause
        // a null dereference between the check and schedule.
        Timer timer = this.timer;
        if (timer != null && timerTask != null) {
            
            timer.schedule(timerTask, 0L, 1000L);
        }
    }

    /**
     * Cancels the task before the timer and nulls both, so the next startTimer creates a new
     * Timer, since a cancelled Timer cannot take new tasks.
     */
    private void stopTimer() {
        if (timerTask != null) {
            
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Drops scheduled command and authorization messages, both queues and both in-flight packets,
     * and restarts the clean counter. Chunks already in writeQueue are kept. It uses handler, so
     * it throws if initialize has not run.
     */
    public void clearQueues() {
        DebugLog.logDebug("clear queue");
        handler.removeMessages(DELAY_NEXT_COMMAND);
        handler.removeMessages(DELAY_NEXT_AUTHOR);
        cleanCount = 0;
        synchronized (mCommandQueue) {
            mCommandQueue.clear();
        }
        synchronized (mAuthorQueue) {
            mAuthorQueue.clear();
        }
        mCommand = null;
        mAuthor = null;
    }

    /**
     * Entry point for every request. It pads the pin, builds the packet for controlType, then
     * either writes it directly for pairing types or starts an authorization and queues the
     * command. Synchronized so two requests cannot interleave their queue updates.
     */
    public synchronized void controlDevice(int controlType, String deviceId, String pin, Object... args) {
        String paddedPin;
        
        // Pulling a large idle count back to 3 keeps a heartbeat from going out right after a new
        // request.
        if (idleCount > 6) {
            idleCount = 3;
        }
        // Pins of four to eight characters are left-padded with zeros to eight, so "1234" becomes
        // "00001234"; any other length returns with no callback.
        int length = pin.length();
        if(length == 4){
            paddedPin = "0000" + pin;
        } else if (length==5){
            paddedPin = "000" + pin;
        }else if (length==6){
            paddedPin = "00" + pin;
        }else if (length==7){
            paddedPin = "0" + pin;
        } else if (length==8){
            paddedPin = pin;
        }else{
            return;
        }

        currentPin=paddedPin;

        byte[] data = null;
        PacketBuffer packet = new PacketBuffer();
        // When set, the packet skips authorization and is written through sendPacket.
        boolean onceAuthCommand = false;
        switch (controlType) {
            case CONTROL_OPEN:
                data = OrderUtilsPro.getInstance().openDoor();
                break;
            case CONTROL_SYNCHRONIZED_TIME:
                Log.d("GarmevikSDK", "SYNCHRONIZED_TIME: deviceType=" + deviceType);
                switch (deviceType) {
                    case TYPE_VT20:
                        data = OrderUtilsPro.getInstance().updateTimeVT20();
                        break;
                    case TYPE_VT20L:
                    case TYPE_VT20C:
                        data = OrderUtilsPro.getInstance().updateTimePro();
                        break;
                }
                break;
            case CONTROL_CONNECT_AUTHOR:
                // Cancels a pending command send so this authorization starts fresh; only
                // TYPE_VT20C needs a stored registration, all other types use the pin alone.
                handler.removeMessages(DELAY_NEXT_COMMAND);
                if (deviceType != TYPE_VT20C) {
                    requestAuthor(paddedPin);
                    return;
                }

                Log.d("GarmevikSDK", "controlDevice: author mac=" + deviceId);
                Cursor cursor = database.query("device_register_db", null, "mac=?", new String[]{deviceId}, null, null, null);
                Log.d("GarmevikSDK", "controlDevice: author cursor=" + cursor.getCount());
                if (cursor.getCount() <= 0) {
                    Log.e("GarmevikSDK", "controlDevice: REGISTER_ERROR1");
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onError(deviceId,"",ERROR_REGISTER);
                    }
                    cursor.close();
                    return;
                }

                cursor.moveToFirst();
                int hasRegisterIndex = cursor.getColumnIndex("has_register");
                int hasRegister = cursor.getInt(hasRegisterIndex);
                // Any nonzero has_register is accepted here, while the 41030 path requires exactly
                // 1.
                if (hasRegister != 0x00) {
                    int registerIdIndex = cursor.getColumnIndex("register_id");
                    registerId = cursor.getBlob(registerIdIndex);
                    scheduleAuthorSend(paddedPin, registerId);
                } else {
                    Log.e("GarmevikSDK", "controlDevice: REGISTER_ERROR2");
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onError(deviceId,"",ERROR_REGISTER);
                    }
                }
                cursor.close();
                return;
            case CONTROL_DISCONNECT:
                authorizing = false;
                data = OrderUtilsPro.getInstance().disconnect();
                break;
            case CONTROL_SET_LUMINANCE:
                // Only this command sets a packet command, which later selects the short 50 ms
                // timeout and the queue-length throttling.
                if (args.length == 1 && args[0] instanceof Integer) {
                    packet.setCommand(CONTROL_SET_LUMINANCE);
                    data = OrderUtilsPro.getInstance().setLuminance((Integer) args[0]);
                    break;
                }
                notifyFailure(deviceId);
                return;
            case CONTROL_SET_SOUND:
                if (args.length == 1 && args[0] instanceof Boolean) {
                    data = OrderUtilsPro.getInstance().setSound((Boolean) args[0]);
                    break;
                }
                notifyFailure(deviceId);
                return;
            case CONTROL_GET_LOG:
                data = OrderUtilsPro.getInstance().getLog();
                break;
            case CONTROL_CLEAR_LOG:
                data = OrderUtilsPro.getInstance().clearLog();
                break;
            case CONTROL_SET_VOLUME:
                data = OrderUtilsPro.getInstance().setLogMode(2);
                break;
            case CONTROL_SET_ALARM:
                data = OrderUtilsPro.getInstance().setLogMode(3);
                break;
            case CONTROL_SET_DOOR_SETTING:
                if (args.length == 1 && args[0] instanceof Boolean) {
                    data = OrderUtilsPro.getInstance().setDoorMode((Boolean) args[0]);
                    break;
                }
                notifyFailure(deviceId);
                return;
            case CONTROL_SET_ALARM_LEVEL:
                // Only the four listed alarm level bytes are accepted; anything else, including a
                // boxed Integer, goes to notifyFailure.
                if (args.length == 1 && (args[0] instanceof Byte) && ((Byte) args[0] == 0x20
                        || (Byte) args[0] == 0x23
                        || (Byte) args[0] == 0x22
                        || (Byte) args[0] == 0x21)) {
                    data = OrderUtilsPro.getInstance().setAlarmLevel((byte) args[0]);
                    break;
                }
                notifyFailure(deviceId);
                return;
            case CONTROL_SET_TWO_FACTOR:
                if (args.length == 1 && args[0] instanceof Boolean) {
                    data = OrderUtilsPro.getInstance().setTwoFactor((Boolean) args[0]);
                    break;
                }
                notifyFailure(deviceId);
                return;
            case CONTROL_GET_FINGERS:
                data = OrderUtilsPro.getInstance().getFinger();
                break;
            case CONTROL_SET_SOUND_VT20:
                data = OrderUtilsPro.getInstance().setSoundVT20();
                break;
            case CONTROL_RENAME:
                if (args.length == 1 && args[0] instanceof String) {
                    // Names longer than 15 characters are rejected with ERROR_NAME_TOO_LONG before
                    // any packet is built.
                    if (((String) args[0]).length() > 15) {
                        for (DeviceCallback garmevikCallback : listeners) {
                            garmevikCallback.onError(deviceId, "", ERROR_NAME_TOO_LONG);
                        }
                        return;
                    }
                    data = OrderUtilsPro.getInstance().setDeviceName((String) args[0]);
                    Log.d("GarmevikSDK", "controlDevice: rename");
                    // Prints the rename packet as space-separated two-digit hex to standard
                    // output.
                    for(byte b:data){
                        System.out.format("%02x ", b);
                    }
                    System.out.println("");
                    break;
                }
                notifyFailure(deviceId);
                return;
            case CONTROL_GET_DEVICE_NAME:
                data = OrderUtilsPro.getInstance().getDeviceName();
                break;
            case CONTROL_DELETE_ALL_USER:
                data = OrderUtilsPro.getInstance().deleteAllUser();
                break;
            case CONTROL_DELETE_USER:
                // Both user id bytes must be boxed Byte values; two Integers are rejected.
                if (args.length == 2 && args[0] instanceof Byte && args[1] instanceof Byte) {
                    data = OrderUtilsPro.getInstance().deleteUser(new byte[]{
                            (Byte) args[0], (Byte) args[1]});
                    break;
                }
                notifyFailure(deviceId);
                return;
            case CONTROL_GET_INFO:
                data = OrderUtilsPro.getInstance().getInfo();
                break;
            case CONTROL_PAIR_NEW_DEVICE:
                // Pairing clears the queues and writes directly, using a pairing packet that
                // depends on the current device type; an unknown type leaves data null and nothing
                // is sent.
                registering = false;
                Log.d("GarmevikSDK", "controlDevice: deviceType=" + deviceType);
                onceAuthCommand=true;
                packet.setCommand(CONTROL_PAIR_NEW_DEVICE);
                clearQueues();
                authorSendCount=-5;
                commandSendCount=-5;
                cleanCount=0;
                switch (deviceType) {
                    case TYPE_VT20:
                        data = OrderUtilsPro.getInstance().pairVt20Device(deviceId);
                        break;
                    case TYPE_VT20L:
                        data = OrderUtilsPro.getInstance().pairProDevice(paddedPin);
                        break;
                    case TYPE_VT20C:
                        data = OrderUtilsPro.getInstance().pairNewProDevice();
                        break;
                }
                break;
            case CONTROL_SET_DEVICE_MODE:
                if (args.length == 1 && (args[0] instanceof Byte) && ((Byte) args[0] == 0x10
                        || (Byte) args[0] == 0x11
                        || (Byte) args[0] == 0x12)) {
                    data = OrderUtilsPro.getInstance().setController((byte) args[0]);
                    break;
                }
                notifyFailure(deviceId);
                // Unlike the other argument checks this one breaks instead of returning, but data
                // stays null, so nothing is queued.
                break;
            // First call: sets registering, switches to TYPE_VT20L and sends the new-device
            // pairing packet unencoded; the 41030 reply then sends the registration. A second call
            // while registering sends the registration packet straight away and leaves data null.
            case EVER_PAIR:
                clearQueues();
                onceAuthCommand=true;
                authorSendCount=-5;
                commandSendCount=-5;
                cleanCount=0;
                if (registering) {
                    sendPacket(OrderUtilsPro.getInstance().registerDevice(currentPin));
                    break;
                }else{
                    registering = true;
                    packet.setCommand(CONTROL_PAIR_NEW_DEVICE);
                    data = OrderUtilsPro.getInstance().pairNewProDevice();
                    deviceType = TYPE_VT20L;
                }
                break;
            default:
                // An unknown control type reports ERROR_UNKNOWN_COMMAND and leaves data null.
                for (DeviceCallback garmevikCallback : listeners) {
                    garmevikCallback.onError(deviceId, "", ERROR_UNKNOWN_COMMAND);
                }
                break;
        }

        if (data != null && data.length > 0) {
            
            DebugLog.logDebug("join queue");
            packet.setData(data);
            // Direct sends also reset commandTimeout, 200 for TYPE_VT20C and 120 otherwise, which
            // the retry limits and send delays then use.
            if (onceAuthCommand) {
                    commandTimeout = 120;
                    if(deviceType==TYPE_VT20C) commandTimeout = 200;
                    DebugLog.logDebug("direct send");
                    sendPacket(packet.getData());
            } else {
                if(packet.getCommand()==CONTROL_SET_LUMINANCE){
                    commandTimeout = 50;
                    // Luminance requests are throttled: with both queues empty an authorization
                    // starts; with something queued but fewer than two entries in each queue the
                    // request returns without enqueueing; with longer queues everything is cleared
                    // and a new authorization starts.
                    if(!(mAuthorQueue.size() > 0 || mCommandQueue.size() > 0)) {
                        if(deviceType==TYPE_VT20C) {
                            scheduleAuthorSend(paddedPin,registerId);
                        }else{
                            requestAuthor(paddedPin);
                        }
                    }else if(mAuthorQueue.size() < 2 && mCommandQueue.size() < 2){
                        return;
                    } else{
                        clearQueues();
                        if (deviceType == TYPE_VT20C) {
                            scheduleAuthorSend(paddedPin,registerId);
                        } else {
                            requestAuthor(paddedPin);
                        }
                    }
                }else {
                    // For TYPE_VT20C the authorization is posted with a delay and the timeout set
                    // to 200 after scheduleAuthorSend has read 120, so the authorization is posted
                    // after 200 ms.
                    commandTimeout = 120;
                    if (deviceType == TYPE_VT20C) {
                        scheduleAuthorSend(paddedPin,registerId);
                        commandTimeout = 200;
                    } else {
                        requestAuthor(paddedPin);
                    }
                }
                // The command is queued after its authorization is started; requestAuthor is
                // called inside this same synchronized call, so the command is queued before the
                // 41001 reply reaches handleResponse on the handler thread.
                enqueueCommand(packet);
            }
        }
    }

    
    /**
     * Must be called once on a thread with a Looper before any other method, because the handler
     * is bound to that Looper and the database opens here. The first context given is kept; later
     * calls rebuild the handler and database with it.
     */
    public void initialize(Context context) {
        if (this.context == null) {
            this.context = context;
        }
        SQLiteDatabase.loadLibs(this.context);
        handler = new CommandHandler(this);
        dbHelper = new DatabaseHelper(this.context);
        // The encrypted database is opened with the key from getLocalKey, so the same key must be
        // returned on every run for existing rows to stay readable.
        database = dbHelper.getWritableDatabase(getLocalKey());
    }

    /**
     * The key comes from OrderUtilsPro each time it is called; this class never stores it.
     */
    public String getLocalKey() {
        return OrderUtilsPro.getInstance().getDbPassword();
        
    }

    
    public int getDeviceType() {
        return deviceType;
        
    }
    public int getMinorVersion() {
        return minorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }


    /**
     * Request codes for controlDevice; they are only matched in its switch, and
     * CONTROL_PAIR_NEW_DEVICE and CONTROL_SET_LUMINANCE are also stored as packet commands.
     */
    private static final int CONTROL_OPEN = 0x01;
    private static final int CONTROL_DISCONNECT = 0x07;
    private static final int CONTROL_GET_LOG = 0x0e;
    private static final int CONTROL_CLEAR_LOG = 0x0f;
    private static final int CONTROL_PAIR_NEW_DEVICE = 0x08;
    private static final int CONTROL_CONNECT_AUTHOR = 0x00;
    private static final int CONTROL_SET_DEVICE_MODE = 0x09;
    private static final int CONTROL_SET_SOUND = 0x02;
    private static final int CONTROL_SET_ALARM_LEVEL = 0x0a;
    private static final int CONTROL_SET_TWO_FACTOR = 0x0b;
    private static final int CONTROL_GET_FINGERS = 0x12;
    private static final int CONTROL_SYNCHRONIZED_TIME = 0x06;
    private static final int CONTROL_SET_VOLUME = 0x10;
    private static final int CONTROL_SET_ALARM = 0x11;
    private static final int CONTROL_SET_SOUND_VT20 = 0x14;
    private static final int CONTROL_RENAME = 0x0c;
    private static final int CONTROL_GET_DEVICE_NAME = 0x0d;
    private static final int CONTROL_DELETE_ALL_USER = 0x05;

    private static final int CONTROL_DELETE_USER = 0x04;

    private static final int CONTROL_GET_INFO = 0x13;

    private static final int CONTROL_SET_LUMINANCE = 0x03;


    /**
     * What codes for CommandHandler messages; removeMessages relies on each being distinct within
     * the handler.
     */
    private static final int DELAY_NEXT_COMMAND = 0x0b;
    private static final int DELAY_NEXT_AUTHOR = 0x0c;
    private static final int MESSAGE_BLE_RECEIVE = 0x0a;
    private static final int DELAY_ADD_AUTHOR = 0x0d;
    private static final int DELAY_WRITE = 0x0e;
    /**
     * These two are controlDevice request codes, not handler message codes.
     */
    private static final int CONTROL_SET_DOOR_SETTING = 0x15;
    private static final int EVER_PAIR = 0x16;

    /**
     * Values stored in deviceType; the constructor's default of 1 is TYPE_VT20L.
     */
    private static final int TYPE_VT20 = 0;
    private static final int TYPE_VT20L = 1;
    private static final int TYPE_VT20C = 2;

    /**
     * Codes sent through onStatus, STATUS_RESULT after authorization replies and the other two
     * from the registration flow.
     */
    private static final int STATUS_RESULT = 0;
    private static final int STATUS_REGISTER = 22;
    private static final int STATUS_RESET = 23;

    /**
     * Negative codes sent through onError.
     */
    private static final int ERROR_GATT_IS_NULL = -2;
    private static final int ERROR_CHARACTERISTIC_IS_NULL = -3;
    private static final int ERROR_UNKNOWN_COMMAND = -22;
    private static final int ERROR_ILLEGAL_ARGUMENT = -23;
    private static final int ERROR_NAME_TOO_LONG = -24;
    private static final int ERROR_REGISTER = -26;

    /**
     * Tick limits for the once-a-second timer: the queues clear after 13 silent ticks and
     * heartbeats begin after 9 idle ticks.
     */
    private static final int CLEAN_MAX_RETRY = 12;
    private static final int IDLE_MAX_RETRY = 8;

    /**
     * Only notifications whose action equals ACTION_DATA_AVAILABLE_READ are reassembled; each
     * complete frame is broadcast with this action and the bytes under EXTRA_DATA.
     */
    private static final String ACTION_DATA_AVAILABLE_READ = "com.albevo.bluetooth.le.ACTION_DATA_AVAILABLE_READ";
    private static final String EXTRA_DATA = "com.albevo.bluetooth.le.EXTRA_DATA";



    
    /**
     * Reassembles one frame from 20-byte notifications, hex-decodes it, joins split 41005 log
     * frames, broadcasts the result and posts it to the handler. gatt must already be set, since
     * the sender's address is compared with it.
     */
    public void handleData(String action, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        if (!gatt.getDevice().getAddress().equals(this.gatt.getDevice().getAddress())) {
            Log.e("GarmevikSDK", "handleData: receive but address is not the same");
            return;
        }
        // Any notification from the connected device restarts the timer's clean count, even one
        // that is ignored below.
        cleanCount = 0;
        byte END_OF_BLE = (byte) 0xff;
        Intent intent = new Intent(action);
        intent.putExtra("address", this.gatt.getDevice().getAddress());
        byte[] value = characteristic.getValue();
        if (value != null && value.length > 0 && action.equals(ACTION_DATA_AVAILABLE_READ)) {
            Log.d("GarmevikSDK", "handleData: receive");
            boolean receiveEnd = false;
            // A chunk with both the start byte 1 and the end byte 0xff holds a whole frame; both
            // markers are stripped and decoding runs at once.
            if (value[0] == 1 && value[value.length - 1] == END_OF_BLE) { //只有开头和结束都有
                receiving = true;
                //去掉开头和结束的标色
                receiveBuffer = new byte[value.length - 2];
                receivedLength = 0;
                System.arraycopy(value, 1, receiveBuffer, 0, value.length - 2);
                receiveEnd = true;
            } else if (value[0] == 1 && value[value.length - 1] != END_OF_BLE) { //只有开头
                receiving = true;
                //去掉开头部分标色
                receiveBuffer = new byte[value.length - 1];
                receivedLength = value.length - 1;
                System.arraycopy(value, 1, receiveBuffer, 0, value.length - 1);
            } else if (value[0] != 1 && value[value.length - 1] != END_OF_BLE && receiving) { //前后都没有
                int newLength = receiveBuffer.length + value.length;
                byte[] newdata = new byte[newLength];
                System.arraycopy(receiveBuffer, 0, newdata, 0, receiveBuffer.length);
                System.arraycopy(value, 0, newdata, receiveBuffer.length, value.length);
                receiveBuffer = newdata;
                receivedLength += value.length;
            } else if (value[0] != 1 && value[value.length - 1] == END_OF_BLE && receiving) { //只有结尾
                int newLength = receiveBuffer.length + value.length - 1;//去掉结尾
                byte[] newdata = new byte[newLength];
                System.arraycopy(receiveBuffer, 0, newdata, 0, receiveBuffer.length);
                System.arraycopy(value, 0, newdata, receiveBuffer.length, value.length - 1);
                receiveBuffer = newdata;
                receivedLength = 0;
                receiveEnd = true;
            }
            if (receiveEnd) {
                receiving = false;
                // The second split frame is hex-decoded and appended after the first frame's
                // bytes; the first part keeps whatever decoding it got earlier.
                if (incompleteLog) { //收到了第二个 incomplete log
                    DebugLog.logDebug("receive second log");
                    int oldLength = receiveBuffer.length / 2;
                    byte[] secondData = new byte[oldLength];
                    int combinedLength = oldLength + receivedData.length;
                    byte[] newData = new byte[combinedLength];
                    System.arraycopy(receivedData, 0, newData, 0, receivedData.length);
                    for (int i = 0; i < oldLength; i++) {
                        // Each pair of characters becomes one byte: 'd' and 'm' give (100 - 97) *
                        // 16 + (109 - 97) = 60, which is 0x3C, the inverse of the encoding in
                        // writeData.
                        secondData[i] = (byte) ((((receiveBuffer[i * 2] & 0xff) - 97) * 16) + ((receiveBuffer[(i * 2) + 1] & 0xff) - 97));
                    }
                    System.arraycopy(secondData, 0, newData, receivedData.length, oldLength);
                    intent.putExtra(EXTRA_DATA, newData);
                    context.sendBroadcast(intent);
                    deviceAddress = gatt.getDevice().getAddress();
                    deviceName = gatt.getDevice().getName();
                    Message message = new Message();
                    message.what = MESSAGE_BLE_RECEIVE;
                    // The combined frame is passed to decodeData only when both byte 14 and byte
                    // 15 are nonzero; the broadcast above carries the bytes before this step.
                    if (newData.length > 15 && newData[14] != 0x00 && newData[15] != 0x00) { //解密
                        message.obj = decodeData(newData,currentPin,combinedLength);
                    }else {
                        message.obj = newData;
                    }
                    handler.sendMessage(message);

                    incompleteLog = false;
                } else { //是第一个 incomplete log 或者其他正常的
                    receivedData = new byte[receiveBuffer.length / 2];
                    for (int i = 0; i < receivedData.length; i++) {
                        receivedData[i] = (byte) ((((receiveBuffer[i * 2] & 0xff) - 97) * 16) + ((receiveBuffer[(i * 2) + 1] & 0xff) - 97));
                    }
                    Log.d("GarmevikSDK", "handleData: deviceType=" + deviceType);
                    // Single frames are decoded when either byte 14 or byte 15 is nonzero, so the
                    // tests differ between the two paths.
                    if (receivedData.length > 15 && (receivedData[14] != 0x00 || receivedData[15] != 0x00)) {
                        Log.d("GarmevikSDK", "handleData: decodeData");
                        receivedData = decodeData(receivedData,currentPin,receivedData.length);
                    }
                    ResponseFrame responseParseResult = OrderUtilsPro.getInstance().parseResponse(receivedData,this.context,gatt.getDevice().getAddress(),gatt.getDevice().getName(),this.listeners);
                    // A frame is held back only when it parses as command 41005 with more data
                    // than payload; otherwise it is broadcast and posted at once.
                    if (responseParseResult == null || responseParseResult.getDataLength() <= responseParseResult.getPayloadLength() || responseParseResult.getCommand() != 41005) {
                        incompleteLog = false;
                    } else {
                        DebugLog.logDebug("receive first incomplete log");
                        incompleteLog = true;
                    }
                    if (!incompleteLog) {
                        intent.putExtra(EXTRA_DATA, receivedData);
                        context.sendBroadcast(intent);
                        deviceAddress = gatt.getDevice().getAddress();
                        deviceName = gatt.getDevice().getName();
                        Message message = new Message();
                        message.what = MESSAGE_BLE_RECEIVE;
                        message.obj = receivedData;
                        handler.sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Frames bytes as two characters each between a start and an end marker, splits the result
     * into 20-byte chunks, queues them and writes the first. A null input clears the queues
     * instead.
     */
    private void writeData(byte[] bytes) {
        idleCount = 0;
        if (bytes == null) {
            clearQueues();
            return;
        }
        byte START_OF_BLE = 1;
        byte END_OF_BLE = (byte) 0xff;
        // A false result only logs a warning here; the gatt and characteristic test further down
        // decides whether anything is queued.
        if (!checkGatt()) {
            DebugLog.logWarning("bluetooth param is null");
        }

        // hex-like encoding: every byte becomes two chars starting at 'a', framed by start and end markers
        int hexLength = bytes.length * 2 + 2;
        byte[] sendHexData = new byte[hexLength];
        sendHexData[0] = START_OF_BLE;
        sendHexData[sendHexData.length - 1] = END_OF_BLE;

        // For example 0x3C splits into 3 and 12, giving 'd' (100) and 'm' (109); 15 input bytes
        // make 15 * 2 + 2 = 32 framed bytes.
        for (int i = 0; i < bytes.length; i++) {
            sendHexData[1 + i * 2] = (byte) (((bytes[i] & 0xf0) >> 4) + 97);
            sendHexData[2 + i * 2] = (byte) ((bytes[i] & 0x0f) + 97);
        }

        if (characteristic != null && gatt != null) {
            int temp = 0;
            do {
                // Chunks are cut 20 bytes at a time from the front; the 32-byte example gives a
                // 20-byte chunk and then a 12-byte chunk, and the loop ends when the remaining
                // length reaches zero.
                if (hexLength <= 20) {
                    byte[] writeData = new byte[hexLength];
                    System.arraycopy(sendHexData, temp * 20, writeData, 0, hexLength);
                    hexLength = 0;
                    enqueueWriteData(writeData);
                } else {
                    byte[] writeData = new byte[20];
                    System.arraycopy(sendHexData, temp * 20, writeData, 0, 20);
                    hexLength -= 20;
                    enqueueWriteData(writeData);
                }
                temp++;
                // Sleeps 10 ms per chunk on the calling thread, which may be the handler's Looper
                // thread, so long frames hold up other messages there.
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (hexLength != 0);

            // Only the first chunk goes out here; each later chunk needs a flushWriteQueue call.
            sendNextWrite();
        } else {
            DebugLog.logError("mBluetoothGatt is null");
        }
    }

    /**
     * Each chunk gets its own PacketBuffer so writeQueue holds ready-to-write values.
     */
    private void enqueueWriteData(byte[] chunk) {
        PacketBuffer packet = new PacketBuffer();
        packet.setData(chunk);
        enqueueWrite(packet);
    }

    /**
     * Binding a new connection drops the in-flight packets and authorized state, but not the
     * queues, and starts the timer if it is not already running.
     */
    public void setGatt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        mAuthor = null;
        mCommand = null;
        idleCount = 0;
        authorizing = false;
        startTimer();
    }

    /**
     * Overrides the type normally learned from responses; it changes which command variants and
     * encoding later sends use.
     */
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Writes the next queued chunk, so it has to be called once per remaining chunk to finish a
     * multi-chunk packet.
     */
    public void flushWriteQueue() {
        sendNextWrite();
    }

    /**
     * Implemented in native-lib; it takes the padded pin as key and the flag chosen by the callers
     * above, and its result is what writeData frames.
     */
    private native byte[] encodeData(byte[] data, String key, int len, boolean special);

    /**
     * Implemented in native-lib; handleData applies it to hex-decoded frames whose bytes 14 and 15
     * meet its tests, with the current padded pin as key.
     */
    private native byte[] decodeData(byte[] data, String key, int len);
}
