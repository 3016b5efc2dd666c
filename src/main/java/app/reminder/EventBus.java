/*
 * Keeps one process-wide map from event name to listeners, filled by subscribe and emptied by
 * unsubscribe. Every publish and post variant goes through publishWithData, which calls the
 * listeners for that exact name in the order they subscribed and passes the data object, or null.
 */
package app.reminder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class EventBus {
    private static HashMap<String, ArrayList<EventBus.Listener>> listeners = new HashMap<String, ArrayList<EventBus.Listener>>();

    public static void subscribe(final String eventName, final Listener listener) {
        // Lists are created on first use and are never removed. The same listener can be added
        // twice, and it is then called twice per event.
        if (!listeners.containsKey(eventName)) listeners.put(eventName, new ArrayList<Listener>());
        listeners.get(eventName).add(listener);
    }

    public static void publish(final String eventName) {
        EventBus.publishWithData(eventName, null);
    }

    public static void publish(final String eventName, final Object data) {
        EventBus.publishWithData(eventName, data);
    }

    public static void post(final String eventName, final Object data) {
        EventBus.publishWithData(eventName, data);
    }

    public static void publishWithData(final String eventName, final Object data) {
        if (listeners.containsKey(eventName)) {
            // Looping over a copy lets a listener subscribe or unsubscribe during delivery without
            // changing this loop.
            ArrayList<Listener> list = new ArrayList<Listener>(listeners.get(eventName));
            for (int i = 0, size = list.size(); i < size; i++) {
                list.get(i).onEvent(eventName, data);
            }
        }
    }

    public static void unsubscribe(final Listener listener) {
        Iterator it = listeners.keySet().iterator();

        while (it.hasNext()) {
            String key = (String) it.next();
            // ArrayList.remove drops only the first matching entry in each list.
            listeners.get(key).remove(listener);
        }
    }

    public interface Listener {
        void onEvent(String event, Object data);
    }
}
