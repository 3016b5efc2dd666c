package ae.quavivik.elifeon.multiRoom;

/**
 * The type Lg device.
 */
public class LgDevice extends BaseDevice {

    @Override
    public void connect() {
        // This behaves the same as BaseDevice.connect.
        super.connect();
    }
}
