/*
 * Runs one Android BLE GATT link to a printer as a state machine driven through onMessage. After
 * connect posts a ConnectTask, the link passes through connection, service discovery,
 * characteristic selection, notification descriptor writes and, from Lollipop on, MTU negotiation.
 * Each of these steps is timed out back to state 16777216, which releases the gatt. GattCallback
 * passes events from the current gatt to postTask rather than acting on them. write and flush
 * enter through messages 513 and 514; the send states cut sendData into packetSize chunks, pace
 * them on write callbacks and timeouts, then take the pending buffer or call onWriteFinished.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dothantech.bluetooth.BluetoothHelper;
import com.dothantech.common.AppEnvironment;
import com.dothantech.common.ByteUtils;
import com.dothantech.printer.IDzPrinter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Subclasses supply onConnectionStateUpdate. onWriteFinished and the RSSI step cast this to
 * BleConnection, so instances are expected to be of that type.
 */
public abstract class BluetoothBlePrinter extends BasePrinter {
    public static final Logger LOG = Logger.getLogger("Printer.BluetoothBLE");
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902). State 271581184
     * queues it ahead of a characteristic's other descriptors.
     */
    public static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    // MTU sizes tried in order
    public static int[] mtuSizes = {153, 63, 23};
    /**
     * Cleared together with gatt by disconnect, and passed to onConnectionStateUpdate on each
     * reported state.
     */
    public BluetoothDevice device;
    /**
     * isCurrentGatt compares callbacks against this gatt, so clearing or replacing it under the
     * lock makes events from an older connection be ignored.
     */
    public BluetoothGatt gatt;
    /**
     * Target of every packet write, chosen by selectCharacteristics; it may or may not notify
     * itself.
     */
    public BluetoothGattCharacteristic dataCharacteristic;
    /**
     * Notifying characteristics of all usable services, with dataCharacteristic first when it
     * notifies. The descriptor queue is built from this list.
     */
    public List<BluetoothGattCharacteristic> notifyCharacteristics;
    /**
     * Queue consumed from index 0 by the descriptor-write step; it is set on entering state
     * 271581184 and nulled on leaving it.
     */
    public List<BluetoothGattDescriptor> descriptors;
    /**
     * Delivers command 258 data in onConnectedMessage; it is read and written under the object
     * lock.
     */
    public Callbacks callbacks;
    /**
     * The buffer being sent. While it is non-null a write is in progress, so a new write is parked
     * in pendingData instead.
     */
    public byte[] sendData;
    /**
     * Index of the next byte of sendData to send; each accepted packet advances it.
     */
    public int sendOffset;
    /**
     * Bytes still to send. When it reaches 0, the send step takes pendingData or finishes.
     */
    public int sendRemaining;
    /**
     * Holds at most one queued buffer, and a further write while it is set is refused. It is
     * cleared when promoted and on leaving state 538968064.
     */
    public byte[] pendingData;
    public int pendingOffset;
    public int pendingLength;
    /**
     * Bytes per characteristic write. 20 fits the default ATT MTU of 23 minus its 3-byte header;
     * the MTU step raises it to the granted MTU minus 3. This value also scales the per-packet
     * timeouts in onMessage.
     */
    public int packetSize = 20;
    /**
     * Never null, because the constructor falls back to AppEnvironment's context.
     */
    public final Context context;

    /**
     * Starts in state 16777216, the same state that the connection steps fall back to on failure
     * or timeout.
     */
    public BluetoothBlePrinter(Context context) {
        super("DzPrinter.BluetoothBLE");
        this.context = context == null ? AppEnvironment.getContext() : context;
        setState(16777216);
    }

    /**
     * Returns false for an empty address, no BLE support, a null device or any exception while
     * looking the device up. True only means the ConnectTask was posted; the outcome arrives later
     * through onConnectionStateUpdate.
     */
    public final boolean connect(String deviceAddress) {
        if (!TextUtils.isEmpty(deviceAddress) && AppEnvironment.isBleSupported()) {
            // resetState and disconnect drop the previous link first, so late callbacks from its
            // gatt fail isCurrentGatt.
            resetState();
            disconnect();
            try {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                if (device != null) {
                    // The state is set before the task is posted, so connection events find the
                    // machine already in 269484032.
                    setState(269484032);
                    HandlerHelper.getHandler().post(new ConnectTask(this, device));
                    return true;
                }
                return false;
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Ends one write call's data, whether it succeeded or not. The manager's main state machine
     * gets message 10485760 with param0 1 or 0, but only while this connection is still the
     * manager's transport. The machine then moves to state 537919744 in either case.
     */
    public final void onWriteFinished(boolean success) {
        this.sendData = null;
        if (success) {
            LOG.isInfoEnabled();
        } else {
            LOG.error("BluetoothBLE.writeFinished() failed.");
        }
        BleConnection connection = (BleConnection) this;
        BluetoothPrinter manager = connection.manager;
        if (connection == manager.transport) {
            manager.mainFsm.sendMessage(10485760, success ? 1 : 0, null);
        }
        setState(537919744);
    }

    /**
     * Clears the fields under the lock first, so isCurrentGatt turns false at once and
     * GattCallback drops further events. The teardown of the old gatt and device is left to a
     * posted DisconnectTask. When gatt is already null nothing happens, and device is left as it
     * is.
     */
    public final void disconnect() {
        final BluetoothGatt oldGatt = this.gatt;
        if (oldGatt != null) {
            BluetoothDevice oldDevice = this.device;
            synchronized (this) {
                this.device = null;
                this.gatt = null;
                this.dataCharacteristic = null;
                this.notifyCharacteristics = null;
            }
            HandlerHelper.getHandler().post(new DisconnectTask(this, oldGatt, oldDevice));
        }
    }

    /**
     * True only while callbacks is set. onConnectedMessage sets it on enter in state
     * 536870912 and clears it on exit.
     */
    public final boolean isTransportReady() {
        synchronized (this) {
            return this.callbacks != null;
        }
    }

    // The data is always taken from index 0; offset is not used.
    public final boolean write(byte[] data, int offset, int length) {
        // Returns true when the data is either submitted or parked as pending. It returns false on
        // null, empty or too long input, when the transport is not ready, when a pending buffer
        // already waits, or when message 513 is refused. The array is kept by reference, so
        // changes made to it before sending reach the printer.
        if (data == null || length <= 0) {
            return false;
        }
        if (length > data.length) {
            return false;
        }
        if (!isTransportReady()) {
            return false;
        }
        // One buffer in flight and one pending at most; a third call fails until the send step
        // promotes the pending one.
        if (this.sendData != null) {
            if (this.pendingData != null) {
                return false;
            }
            this.pendingData = data;
            this.pendingOffset = 0;
            this.pendingLength = length;
            if (LOG.isInfoEnabled()) {
                String message = "BluetoothBLE.write(" + length + ") is pending successfully";
                LOG.isInfoEnabled();
            }
            return true;
        }
        this.sendData = data;
        this.sendOffset = 0;
        this.sendRemaining = length;
        // A 0 result is treated as refusal. sendData is reset so that later writes are not parked
        // behind a send that never starts.
        if (sendMessage(513, 0, null) == 0) {
            this.sendData = null;
            return false;
        }
        if (LOG.isInfoEnabled()) {
            String message = "BluetoothBLE.write(" + length + ") is submitted successfully";
            LOG.isInfoEnabled();
        }
        return true;
    }

    /**
     * Message 514 with param0 1 starts RSSI polling when the machine is in 537919488, and param0 0
     * ends the polling. Returns false when not connected or when the machine returns 0.
     */
    public final boolean flush(boolean immediately) {
        if (!isTransportReady()) {
            return false;
        }
        return sendMessage(514, immediately ? 1 : 0, null) != 0;
    }

    /**
     * Returns the service's characteristics, or null for services to skip. Skipped services are
     * any service on the Bluetooth base UUID (0000xxxx-0000-1000-8000-00805F9B34FB), any whose
     * characters 5 to 8 read FFC0, and any with no characteristics. For example, 1234FFC0-… is
     * skipped by the FFC0 check alone.
     */
    public static List<BluetoothGattCharacteristic> getUsableCharacteristics(BluetoothGattService service) {
        String uuid = StringHelper.toUpperCase(service.getUuid().toString());
        if (uuid.startsWith("0000") && uuid.endsWith("-0000-1000-8000-00805F9B34FB")) {
            return null;
        }
        String tag = uuid;
        if (tag == null) {
            tag = "";
        }
        // UUID.toString always gives 36 characters, so tag becomes the four characters after the
        // first four.
        if (tag != null && tag.length() > 4) {
            if (tag.length() > 8) {
                tag = tag.substring(4, 8);
            } else {
                tag = tag.substring(4);
            }
        }
        if ("FFC0".equals(tag)) {
            return null;
        }
        if (uuid.length() <= 4) {
            if (uuid.compareTo("1800") >= 0 && uuid.compareTo("2AFF") <= 0) {
                return null;
            }
            if ("FFC0".equals(uuid)) {
                return null;
            }
        }
        // getCharacteristics may return an empty list; null is returned then, so callers only need
        // one check.
        List<BluetoothGattCharacteristic> list = service.getCharacteristics();
        if (list != null && list.size() > 0) {
            return list;
        }
        return null;
    }

    /**
     * Picks dataCharacteristic in two passes over the usable services and then gathers all
     * notifying characteristics. Returns true only when a write target exists and at least one
     * characteristic will notify. A service whose setCharacteristicNotification call fails or
     * throws is passed over for the next one.
     */
    public final boolean selectCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null || gattServices.size() <= 0) {
            return false;
        }
        if (this.gatt == null) {
            return false;
        }
        // First choice: one characteristic that both notifies and accepts writes without response
        for (BluetoothGattService service : gattServices) {
            // A dataCharacteristic left from an earlier call would skip both passes; disconnect
            // clears it before each new link.
            if (this.dataCharacteristic != null) {
                break;
            }
            List<BluetoothGattCharacteristic> charList = getUsableCharacteristics(service);
            if (charList != null) {
                for (BluetoothGattCharacteristic c : charList) {
                    // setCharacteristicNotification only enables local delivery; the device side
                    // is switched on by the descriptor writes in state 271581184.
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                        try {
                            if (this.gatt.setCharacteristicNotification(c, true)) {
                                this.dataCharacteristic = c;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Otherwise a writable characteristic paired with a notifying one of the same service
        for (BluetoothGattService service : gattServices) {
            if (this.dataCharacteristic != null) {
                break;
            }
            List<BluetoothGattCharacteristic> charList = getUsableCharacteristics(service);
            if (charList != null) {
                // writeChar is the first write-without-response characteristic of the
                // service. It becomes the write target once any notifying characteristic of the
                // same service accepts notification. That notifying characteristic is not stored
                // here; the collection loop below picks it up.
                BluetoothGattCharacteristic writeChar = null;
                Iterator<BluetoothGattCharacteristic> it = charList.iterator();
                while (true) {
                    if (it.hasNext()) {
                        BluetoothGattCharacteristic c = it.next();
                        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                            writeChar = c;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // A service without a write-without-response characteristic is not considered
                // further in this pass.
                if (writeChar != null) {
                    Iterator<BluetoothGattCharacteristic> it2 = charList.iterator();
                    while (true) {
                        if (it2.hasNext()) {
                            BluetoothGattCharacteristic c = it2.next();
                            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                try {
                                    if (this.gatt.setCharacteristicNotification(c, true)) {
                                        this.dataCharacteristic = writeChar;
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        if (this.dataCharacteristic == null) {
            return false;
        }
        // The list is rebuilt on every successful selection. dataCharacteristic goes first when it
        // notifies, and the loop below skips it to avoid a duplicate.
        this.notifyCharacteristics = new ArrayList<>();
        if ((this.dataCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            this.notifyCharacteristics.add(this.dataCharacteristic);
        }
        // Notifying characteristics from every usable service are collected, not only those of the
        // chosen service, so all their descriptors are written later. Only the characteristic
        // passed to setCharacteristicNotification above gets local delivery.
        for (BluetoothGattService service : gattServices) {
            List<BluetoothGattCharacteristic> charList = getUsableCharacteristics(service);
            if (charList != null) {
                for (BluetoothGattCharacteristic c : charList) {
                    if (c != this.dataCharacteristic && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        this.notifyCharacteristics.add(c);
                    }
                }
            }
        }
        return !this.notifyCharacteristics.isEmpty();
    }

    // State machine: connect, discover services, enable notifications, negotiate MTU, then send data.
    @Override
    public final int onMessage(int state, int command, int param0, Object param1) {
        // Across states, timeouts and timers are started on enter and stopped on exit.
        // Timeout and timer events are handled only where startTimeout and startTimer are used.
        switch (state) {
            // Entering this state releases the gatt through disconnect.
            case 16777216:
                if (command == StateMachine.EVENT_ENTER) {
                    disconnect();
                }
                return 0;
            // Reports Connecting and posts message 2130706678 after 10 s; the message is removed
            // again on exit. If it arrives first, the attempt ends in 16777216.
            case 268435456:
                if (command == StateMachine.EVENT_ENTER) {
                    onConnectionStateUpdate(this.device, IDzPrinter.PrinterState.Connecting);
                    postMessageDelayed(2130706678, 10000L);
                } else if (command == StateMachine.EVENT_EXIT) {
                    removeDelayedMessage();
                } else if (command == 2130706678) {
                    setState(16777216);
                    return 1;
                }
                return 0;
            // Waits up to 10 s for command 1. Only param0 STATE_CONNECTED continues; any other
            // connection state is consumed and the wait goes on.
            case 269484032:
                switch (command) {
                    case 1:
                        if (param0 == BluetoothProfile.STATE_CONNECTED) {
                            // High connection priority asks for a low-latency link on Lollipop and
                            // later; a failure is only logged.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                try {
                                    this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                            try {
                                // discoverServices only starts discovery, and its result comes
                                // back as command 2 in the next state. A false return or an
                                // exception ends the link.
                                if (this.gatt.discoverServices()) {
                                    setState(270532608);
                                    return 1;
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            setState(16777216);
                        }
                        return 1;
                    case StateMachine.EVENT_ENTER:
                        startTimeout(10000L);
                        return 0;
                    case StateMachine.EVENT_EXIT:
                        stopTimeout();
                        return 0;
                    case StateMachine.EVENT_TIMEOUT:
                        setState(16777216);
                        return 1;
                    default:
                        return 0;
                }
            // Reports Connected2 on enter and waits up to 10 s for command 2, whose param0 is the
            // discovery status. Success with a usable characteristic set moves on; anything else
            // ends in 16777216.
            case 270532608:
                switch (command) {
                    case 2:
                        try {
                            if (param0 == BluetoothGatt.GATT_SUCCESS && selectCharacteristics(this.gatt.getServices())) {
                                setState(271581184);
                                return 1;
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        setState(16777216);
                        return 1;
                    case StateMachine.EVENT_ENTER:
                        onConnectionStateUpdate(this.device, IDzPrinter.PrinterState.Connected2);
                        startTimeout(10000L);
                        return 0;
                    case StateMachine.EVENT_EXIT:
                        stopTimeout();
                        return 0;
                    case StateMachine.EVENT_TIMEOUT:
                        setState(16777216);
                        return 1;
                    default:
                        return 0;
                }
            // Writes ENABLE_NOTIFICATION_VALUE into the queued descriptors one at a time, because
            // the Android GATT client handles one outstanding request at a time. The 10 ms timer
            // starts the first write, and command 3 or the timer triggers each next one.
            case 271581184:
                switch (command) {
                    case StateMachine.EVENT_ENTER: {
                        // Client configuration descriptors are written first, the others after them
                        List<BluetoothGattDescriptor> others = new ArrayList<>();
                        // For example, two notifying characteristics, each with a client
                        // configuration descriptor and one other descriptor, give the order
                        // config1, config2, other1, other2.
                        this.descriptors = new ArrayList<>();
                        for (BluetoothGattCharacteristic characteristic : this.notifyCharacteristics) {
                            List<BluetoothGattDescriptor> characteristicDescriptors = characteristic.getDescriptors();
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
                            if (descriptor != null) {
                                this.descriptors.add(descriptor);
                                others.addAll(characteristicDescriptors);
                                // remove drops the client configuration descriptor that addAll
                                // copied in, so it is written only once.
                                others.remove(descriptor);
                                continue;
                            }
                            others.addAll(characteristicDescriptors);
                        }
                        this.descriptors.addAll(others);
                        // The 3 s timeout covers the step until a write is accepted; each accepted
                        // write restarts it.
                        startTimeout(3000L);
                        startTimer(10L);
                        return 0;
                    }
                    case StateMachine.EVENT_EXIT:
                        this.descriptors = null;
                        stopTimeout();
                        stopTimer();
                        return 0;
                    case StateMachine.EVENT_TIMEOUT:
                        setState(16777216);
                        return 1;
                    case 3:
                    case StateMachine.EVENT_TIMER: {
                        // The status in command 3's param0 is not read, so each command 3 simply
                        // advances the queue.
                        List<BluetoothGattDescriptor> remaining = this.descriptors;
                        if (remaining != null && !remaining.isEmpty()) {
                            BluetoothGattDescriptor descriptor = this.descriptors.get(0);
                            this.descriptors.remove(0);
                            try {
                                // After an accepted write, the step waits for command 3 under a
                                // fresh 3 s timeout instead of the timer.
                                if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && this.gatt.writeDescriptor(descriptor)) {
                                    startTimeout(3000L);
                                    return 1;
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            // A refused or throwing write is skipped, and the next descriptor is
                            // tried after 10 ms.
                            startTimer(10L);
                        } else {
                            // MTU requests need Lollipop, so older systems go straight to
                            // 537919744 with packetSize left at 20.
                            setState(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 272629760 : 537919744);
                        }
                        return 1;
                    }
                    default:
                        return 0;
                }
            // Asks for mtuSizes[stepIndex] from the 1 ms timer and waits 3 s for command 4. A
            // refused or throwing request ends negotiation with the current packetSize.
            case 272629760:
                switch (command) {
                    case StateMachine.EVENT_ENTER:
                        // Older systems and LeMobile devices skip the largest MTU
                        this.stepIndex = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || StringHelper.equalsIgnoreCase(Build.MANUFACTURER, "LeMobile") ? 1 : 0;
                        startTimer(1L);
                        return 0;
                    case StateMachine.EVENT_EXIT:
                        stopTimeout();
                        stopTimer();
                        return 0;
                    case StateMachine.EVENT_TIMER:
                        try {
                            if (this.gatt.requestMtu(mtuSizes[this.stepIndex])) {
                                startTimeout(3000L);
                                return 1;
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        setState(537919744);
                        return 1;
                    case 4:
                    case StateMachine.EVENT_TIMEOUT:
                        // Command 4 with param0 0 ends negotiation, and the granted MTU less its
                        // 3-byte header becomes packetSize. A failure or timeout moves to the next
                        // smaller size, and after 23 the link goes on anyway. For example,
                        // stepIndex 1 tries 63 and then 23.
                        if (command == 4 && param0 == BluetoothGatt.GATT_SUCCESS) {
                            // For example, a granted MTU of 153 gives packetSize 150, and 63 gives
                            // 60.
                            this.packetSize = (Integer) param1 - 3;
                        }
                        if (command == 4 && param0 == BluetoothGatt.GATT_SUCCESS || ++this.stepIndex >= mtuSizes.length) {
                            setState(537919744);
                        } else {
                            startTimer(1L);
                        }
                        return 1;
                    default:
                        return 0;
                }
            // Delegates to onConnectedMessage, which owns callbacks and the data path for command
            // 258.
            case 536870912:
                return onConnectedMessage(command, param1);
            // Message 513 from write starts sending at 538968320. Message 514 from flush starts
            // RSSI polling only when param0 is non-zero; otherwise it is consumed with no effect.
            case 537919488:
                if (command == 513) {
                    setState(538968320);
                    return 1;
                }
                if (command == 514) {
                    if (param0 != 0) {
                        setState(537920512);
                    }
                    return 1;
                }
                return 0;
            // Reads the remote RSSI 10 ms after entry, then every 300 ms after each result, and
            // retries after 3 s when readRemoteRssi is refused. flush(false) sends 514 with 0,
            // which returns the machine to 537919744.
            case 537920512:
                switch (command) {
                    case 5:
                        // A successful negative reading is offered to the manager as a discovery
                        // result. This happens only while this connection is still its transport,
                        // the manager knows the address and the name maps to a printer type. A BLE
                        // address is reported only when BLE is supported. Readings of 0 or above
                        // are not reported.
                        if (param0 == BluetoothGatt.GATT_SUCCESS && (param1 instanceof Integer)) {
                            int rssi = (Integer) param1;
                            if (rssi < 0) {
                                BleConnection connection = (BleConnection) this;
                                BluetoothPrinter manager = connection.manager;
                                if (connection == manager.transport) {
                                    String address = BluetoothHelper.getAddress(connection.device);
                                    IDzPrinter.PrinterAddress printerAddress = manager.findDevice(null, address);
                                    PrinterDiscovery.DiscoveryResult result = null;
                                    if (printerAddress != null
                                            && BluetoothHelper.getPrinterType(printerAddress.name, true, null) != BluetoothHelper.PrinterType.None
                                            && (printerAddress.addressType != IDzPrinter.AddressType.BLE || AppEnvironment.isBleSupported())) {
                                        result = new PrinterDiscovery.DiscoveryResult(printerAddress, printerAddress.addressType, rssi);
                                    }
                                    if (result != null) {
                                        connection.manager.notifyCallback(IDzPrinter.GeneralProgress.Info, result);
                                    }
                                }
                            }
                        }
                        // The next read is scheduled whatever the result, so one failed reading
                        // does not stop the polling.
                        startTimeout(300L);
                        return 1;
                    case 514:
                        if (param0 == 0) {
                            setState(537919744);
                        }
                        return 0;
                    case StateMachine.EVENT_ENTER:
                        startTimeout(10L);
                        return 0;
                    case StateMachine.EVENT_EXIT:
                        stopTimeout();
                        return 0;
                    case StateMachine.EVENT_TIMEOUT:
                        try {
                            // A started read returns without setting a timeout; the next read is
                            // scheduled only when command 5 arrives.
                            if (this.gatt.readRemoteRssi()) {
                                return 1;
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        startTimeout(3000L);
                        return 1;
                    default:
                        return 0;
                }
            // Frame around a whole send. The send ends through onWriteFinished(false) on a failed
            // characteristic write (command 257 with a non-success status while sendData is set)
            // or on message 2130706678.
            case 538968064:
                if (command == 257) {
                    if (this.sendData != null && param0 != BluetoothGatt.GATT_SUCCESS) {
                        onWriteFinished(false);
                    }
                    return 1;
                }
                if (command == 2130706678) {
                    onWriteFinished(false);
                    return 1;
                }
                if (command == StateMachine.EVENT_ENTER) {
                    if (LOG.isDebugEnabled()) {
                        String message = "mBluetoothGatt.writeCharacteristic() start " + this.sendRemaining
                                + (this.sendRemaining >= 2 ? ", command " + HexUtil.toHex(this.sendData[this.sendOffset + 1], false) : "");
                        LOG.isDebugEnabled();
                    }
                    // The overall deadline grows with the data: 3 ms per remaining byte plus 3 s,
                    // so 1000 bytes get 6 s.
                    postMessageDelayed(2130706678, this.sendRemaining * 3 + 3000);
                } else if (command == StateMachine.EVENT_EXIT) {
                    if (LOG.isDebugEnabled()) {
                        LOG.isDebugEnabled();
                    }
                    // Leaving the frame drops both the buffer in flight and any pending buffer, so
                    // a pending write accepted before the exit is not sent.
                    this.pendingData = null;
                    this.sendData = null;
                    removeDelayedMessage();
                }
                return 0;
            // Sends one packet per timeout; the first packet starts right away through the 0 ms
            // timeout set on enter.
            case 538968320:
                switch (command) {
                    case StateMachine.EVENT_ENTER:
                        startTimeout(0L);
                        return 0;
                    case StateMachine.EVENT_EXIT:
                        stopTimeout();
                        return 0;
                    case StateMachine.EVENT_TIMEOUT: {
                        int writeCount = this.sendRemaining;
                        // Once sendData is used up, the pending buffer becomes the new sendData
                        // and starts 1 ms later. Without a pending buffer, the whole write has
                        // succeeded.
                        if (writeCount <= 0) {
                            byte[] pending = this.pendingData;
                            if (pending != null) {
                                this.sendData = pending;
                                this.sendOffset = this.pendingOffset;
                                this.sendRemaining = this.pendingLength;
                                this.pendingData = null;
                                if (LOG.isInfoEnabled()) {
                                    String message = "BluetoothBLE.write(" + this.sendRemaining + ") for pending data";
                                    LOG.isInfoEnabled();
                                }
                                startTimeout(1L);
                            } else {
                                onWriteFinished(true);
                            }
                        } else {
                            try {
                                // For example, 45 bytes with packetSize 20 go out as 20, 20 and 5
                                // bytes, each through one pass of this step and of 538968576.
                                int countToWrite = Math.min(writeCount, this.packetSize);
                                byte[] data = this.sendData;
                                int start = this.sendOffset;
                                int end = this.sendOffset + countToWrite;
                                byte[] packet = null;
                                // The copy is clipped to data.length, and packet stays null when
                                // start is out of range.
                                if (data != null && start >= 0 && end >= 0 && start < end && start < data.length) {
                                    if (end > data.length) {
                                        end = data.length;
                                    }
                                    packet = new byte[end - start];
                                    ByteUtils.copyRange(packet, 0, data, start, end);
                                }
                                if (LOG.isDebugEnabled()) {
                                    String message = "mBluetoothGatt.writeCharacteristic() count = " + countToWrite;
                                    LOG.isDebugEnabled();
                                }
                                // The write type is set again for every packet.
                                this.dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                if (this.dataCharacteristic.setValue(packet) && this.gatt.writeCharacteristic(this.dataCharacteristic)) {
                                    // The offsets advance only after writeCharacteristic accepts
                                    // the packet, so a refused packet is not counted as sent.
                                    this.sendOffset += countToWrite;
                                    this.sendRemaining -= countToWrite;
                                    setState(538968576);
                                    return 1;
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            // Any refused write or exception ends the send as a failure.
                            onWriteFinished(false);
                        }
                        return 1;
                    }
                    default:
                        return 0;
                }
            // Paces the packets. A successful write callback shortens the wait to 4 ms for 20-byte
            // packets or 2 ms for larger ones. Without a callback, the timeout set on entry
            // (packetSize × 3 + 2000 ms, or 2060 ms at 20) still moves on to the next packet.
            case 538968576:
                if (command == 257) {
                    if (this.sendData != null && param0 == BluetoothGatt.GATT_SUCCESS) {
                        startTimeout(this.packetSize <= 20 ? 4L : 2L);
                    }
                    return 0;
                }
                switch (command) {
                    case StateMachine.EVENT_ENTER:
                        startTimeout(this.packetSize * 3 + 2000);
                        return 0;
                    case StateMachine.EVENT_EXIT:
                        stopTimeout();
                        return 0;
                    case StateMachine.EVENT_TIMEOUT:
                        setState(538968320);
                        return 1;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    /**
     * Handles state 536870912. Entering creates the TransportImpl that makes the transport ready
     * and reports Connected. Leaving clears it, so write and flush return false from then on.
     * Command 258 hands the received bytes to callbacks.
     */
    public final int onConnectedMessage(int command, Object param1) {
        if (command == 258) {
            this.callbacks.onDataReceived((byte[]) param1);
            return 1;
        }
        if (command == StateMachine.EVENT_ENTER) {
            synchronized (this) {
                this.callbacks = new TransportImpl(this);
            }
            onConnectionStateUpdate(this.device, IDzPrinter.PrinterState.Connected);
        } else if (command == StateMachine.EVENT_EXIT) {
            synchronized (this) {
                this.callbacks = null;
            }
        }
        return 0;
    }

    /**
     * Compares under the same lock that disconnect uses, so an event from a gatt replaced by
     * disconnect or a new connection is dropped.
     */
    public final boolean isCurrentGatt(BluetoothGatt gatt) {
        synchronized (this) {
            return gatt == this.gatt;
        }
    }

    /**
     * Receives Connecting, Connected2 and Connected from onMessage as the link advances.
     */
    public abstract void onConnectionStateUpdate(BluetoothDevice bluetoothDevice, IDzPrinter.PrinterState printerState);

    /**
     * Each override ignores events from any gatt but the current one and passes the rest to
     * postTask rather than acting on them here.
     */
    public final class GattCallback extends BluetoothGattCallback {
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (BluetoothBlePrinter.this.isCurrentGatt(gatt)) {
                if (BluetoothBlePrinter.LOG.isDebugEnabled()) {
                    String message = "MyBluetoothGattCallback.onConnectionStateChange(" + gatt.getDevice() + ", " + status + ", " + newState + ")";
                    BluetoothBlePrinter.LOG.isDebugEnabled();
                }
                BluetoothBlePrinter.this.postTask(new ConnectionStateTask(this, gatt, status, newState));
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (BluetoothBlePrinter.this.isCurrentGatt(gatt)) {
                if (BluetoothBlePrinter.LOG.isDebugEnabled()) {
                    String message = "MyBluetoothGattCallback.onServicesDiscovered(" + gatt.getDevice() + ", " + status + ")";
                    BluetoothBlePrinter.LOG.isDebugEnabled();
                }
                BluetoothBlePrinter.this.postTask(new ServicesDiscoveredTask(this, gatt, status));
            }
        }

        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (BluetoothBlePrinter.this.isCurrentGatt(gatt)) {
                if (BluetoothBlePrinter.LOG.isDebugEnabled()) {
                    String message = "MyBluetoothGattCallback.onReadRemoteRssi(" + gatt.getDevice() + ", " + rssi + ", " + status + ")";
                    BluetoothBlePrinter.LOG.isDebugEnabled();
                }
                BluetoothBlePrinter.this.postTask(new RssiReadTask(this, gatt, status, rssi));
            }
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (BluetoothBlePrinter.this.isCurrentGatt(gatt)) {
                if (BluetoothBlePrinter.LOG.isDebugEnabled()) {
                    String message = "MyBluetoothGattCallback.onDescriptorWrite(" + gatt.getDevice() + ", " + status + ")";
                    BluetoothBlePrinter.LOG.isDebugEnabled();
                }
                BluetoothBlePrinter.this.postTask(new DescriptorWriteTask(this, gatt, status));
            }
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (BluetoothBlePrinter.this.isCurrentGatt(gatt)) {
                if (BluetoothBlePrinter.LOG.isVerboseEnabled()) {
                    String message = "MyBluetoothGattCallback.onCharacteristicWrite(" + gatt.getDevice() + ", " + status + ")";
                    BluetoothBlePrinter.LOG.isVerboseEnabled();
                }
                BluetoothBlePrinter.this.postTask(new CharacteristicWriteTask(this, gatt, status));
            }
        }

        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (BluetoothBlePrinter.this.isCurrentGatt(gatt)) {
                BluetoothBlePrinter.this.postTask(new MtuChangedTask(this, gatt, status, mtu));
            }
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (BluetoothBlePrinter.this.isCurrentGatt(gatt)) {
                byte[] value = characteristic.getValue();
                // Only non-empty values are forwarded, and the array from getValue is handed to
                // the task as it is.
                if (value != null && value.length > 0) {
                    if (BluetoothBlePrinter.LOG.isVerboseEnabled()) {
                        String message = "MyBluetoothGattCallback.onCharacteristicChanged(" + gatt.getDevice() + ", " + value.length + ")";
                        BluetoothBlePrinter.LOG.isVerboseEnabled();
                    }
                    BluetoothBlePrinter.this.postTask(new CharacteristicChangedTask(this, gatt, value));
                }
            }
        }
    }
}
