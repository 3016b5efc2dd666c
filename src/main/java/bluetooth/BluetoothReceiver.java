package bluetooth;

import ae.quavivik.elifeon.remote.receiver.Receiver;

/**
 * Receiver for the Bluetooth connection type. It adds nothing to Receiver, so every method keeps
 * the base behaviour of doing nothing or returning null.
 */
public class BluetoothReceiver extends Receiver {
}
