/*
 * Test stand-in (Robolectric shadow) for android.bluetooth.BluetoothDevice: a declared printer's
 * name, class, bond state, pairing and RFCOMM sockets come from SimulatedBluetooth; any other
 * address behaves as Robolectric's ShadowBluetoothDevice, except that its sockets fail to connect.
 */
package io.aldemex.uniplugin.stubs.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowSimBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    private RemotePrinter printer() {
        return SimulatedBluetooth.printer(device.getAddress());
    }

    @Implementation
    @Override
    protected String getName() {
        RemotePrinter printer = printer();
        return printer != null ? printer.name : super.getName();
    }

    @Implementation
    @Override
    public BluetoothClass getBluetoothClass() {
        RemotePrinter printer = printer();
        return printer != null ? new BluetoothClass(printer.deviceClass) : super.getBluetoothClass();
    }

    @Implementation
    @Override
    protected int getType() {
        return printer() != null ? BluetoothDevice.DEVICE_TYPE_CLASSIC : super.getType();
    }

    @Implementation
    @Override
    protected int getBondState() {
        RemotePrinter printer = printer();
        return printer != null ? printer.getBondState() : super.getBondState();
    }

    @Implementation
    @Override
    protected boolean createBond() {
        RemotePrinter printer = printer();
        return printer != null ? SimulatedBluetooth.createBond(printer) : super.createBond();
    }

    /** Recorded (see getPin); a non-empty PIN completes a pending pairing. */
    @Implementation
    @Override
    protected boolean setPin(byte[] pin) {
        super.setPin(pin);
        RemotePrinter printer = printer();
        return printer == null || SimulatedBluetooth.answerPairing(printer, pin != null && pin.length > 0);
    }

    /** Recorded (see getPairingConfirmation); completes or refuses a pending pairing. */
    @Implementation
    @Override
    public boolean setPairingConfirmation(boolean confirm) {
        super.setPairingConfirmation(confirm);
        RemotePrinter printer = printer();
        return printer == null || SimulatedBluetooth.answerPairing(printer, confirm);
    }

    /** The hidden isConnected(): an open link (ACL) to the printer. */
    @Implementation
    @Override
    protected boolean isConnected() {
        RemotePrinter printer = printer();
        return printer != null ? printer.isConnected() : super.isConnected();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return newSocket();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return newSocket();
    }

    /** A socket of its own for this device (Robolectric would share one); IOException while off. */
    private BluetoothSocket newSocket() throws IOException {
        if (!SimulatedBluetooth.isEnabled()) {
            throw new IOException("Bluetooth is off");
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", device);
        ((ShadowSimBluetoothSocket) Shadow.extract(socket)).simulated = true;
        return socket;
    }
}
