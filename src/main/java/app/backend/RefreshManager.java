/*
 * Runs a refresh loop on the main thread. Every 5000 ms it calls refresh() on each registered
 * Refreshable, then posts itself again. Components are keys of a WeakHashMap, so registering does
 * not keep them alive, and collected ones drop out of the set. getInstance creates one shared
 * instance lazily. destroy stops the loop, empties the set and clears that instance, so the next
 * getInstance builds a new one and starts a new loop.
 */
package app.backend;

import android.os.Handler;
import android.os.Looper;

import app.util.Logger;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class RefreshManager
{
    private Handler handler;
    private Runnable refreshTask;
    private final int refreshIntervalMs = 5000;
    private static RefreshManager instance;
    private WeakHashMap<Refreshable, Boolean> componentSet;

    public interface Refreshable
    {
        void refresh();
    }

    public RefreshManager()
    {
        refreshTask = new Runnable() {
            @Override
            public void run() {
                refreshComponents();
            }
        };
        // The main Looper makes every refresh() run on the UI thread. Posting here means
        // constructing the manager already starts the first tick.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(refreshTask, refreshIntervalMs);
    }

    public static RefreshManager getInstance(){
        if(null==instance){
            instance = new RefreshManager();
        }
        return instance;
    }

    public void register(Refreshable component)
    {
        // The map is created on first registration. Registering the same component again leaves
        // the single existing entry.
        if (componentSet == null)
            componentSet = new WeakHashMap<Refreshable, Boolean>();
        if (!componentSet.containsKey(component)) {
            componentSet.put(component, true);
        }
    }

    public void refreshComponents()
    {
        try {
            if (componentSet != null && componentSet.size() > 0) {
                // Iterating a copied list means a refresh() that registers another component
                // cannot change the map while it is being walked.
                ArrayList<Refreshable> snapshot = new ArrayList<>(componentSet.keySet());
                for (int i = 0; i < snapshot.size(); i++) {
                    Refreshable component = snapshot.get(i);
                    if (component != null)
                        component.refresh();
                }
            }
        } catch (Exception x){
            x.printStackTrace();
            Logger.debug("RefreshManager-->", "index problem in refreshComponents");
        } finally {
            // Rescheduling runs in finally, so the next tick is posted even if a refresh throws.
            if (handler != null)
                handler.postDelayed(refreshTask, refreshIntervalMs);
        }
    }

    public void destroy()
    {
        if (handler != null)
        {
            // Setting handler to null also stops the finally block in refreshComponents from
            // posting again if destroy is called from inside a refresh().
            handler.removeCallbacks(refreshTask);
            handler = null;
        }

        if (componentSet != null)
        {
            componentSet.clear();
            componentSet = null;
        }

        instance = null;
    }
}
