/*
 * Static entry points that forward each call unchanged to the UbdManager singleton and return its
 * result, so all callers share one manager, one configuration and one switch state.
 */
package ubd;

import android.content.Context;

public class UbdApi {
    public static int init(TabletDisplayUtils aConfig) {
        return UbdManager.getInstance().init(aConfig);
    }

    public static int recordBehavior(Behavior aBe) {
        return UbdManager.getInstance().recordBehavior(aBe);
    }

    public static void copyCertificate(Context aContext, String aFileName) {
        UbdManager.getInstance().copyCertificate(aContext, aFileName);
    }

    public static void setCallback(UbdManager.ResultCallback aCallback) {
        UbdManager.getInstance().setCallback(aCallback);
    }

    public static boolean setSwitchOpen(boolean isOpen) {
        return UbdManager.getInstance().setSwitchOpen(isOpen);
    }
}
