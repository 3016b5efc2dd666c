package ae.quavivik.elifeon.remote;

public class RemoteHelper {

    /**
     * Has an empty body, so calling it changes nothing.
     */
    public static void reset() {
    }

}
