/*
 * Polls connectivity every five seconds on the main thread and publishes EventBus events when the
 * device goes online or offline or changes network type. start stores the context and runs the
 * first check, and each check reposts itself through a shared main-looper Handler until stop
 * removes it. The last online state and type name are kept in static fields, so the first check
 * only records them and later checks compare against them. isOnline and isOnMobileData are one-off
 * queries that use the App instance, not the monitor's context.
 */
package app.api;

import ae.quavivik.elifeon.App;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import app.reminder.EventBus;

public class NetworkMonitor
{
	private static int     checkIntervalMs     = 5 * 1000;
	private static Context appContext          = null;
	private static Handler handler             = null;
	private static int     lastNetworkType     = -1;
	private static String  lastTypeName        = null;
	private static boolean paused              = false;

	private static Runnable checkRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			checkNetwork();
		}
	};

	/**
	 * Runs one check and schedules the next one; until start has supplied a context it does
	 * nothing and schedules nothing.
	 */
	protected static void checkNetwork()
	{

		if (appContext == null)
		{
			return;
		}

		// The do/while(false) lets each early break skip rescheduling while still reaching the
		// reset of paused below.
		do
		{
			if (paused)
			{
				break;
			}

			ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connMgr == null)
			{
				break;
			}

			NetworkInfo netInf = connMgr.getActiveNetworkInfo();
			boolean     isOnline;

			if (netInf == null)
			{
				isOnline = false;
			}
			else
			{
				isOnline = netInf.isConnectedOrConnecting();
			}

			String nwTypeName = null;

			if (isOnline)
			{
				// check the connection type and publish any that are different from the last
				String lastName = lastTypeName;
				String newName  = netInf.getTypeName();
				nwTypeName = newName;

				// A type change is published only when a previous name exists. Going offline
				// stores null, so coming back on a different type publishes no type change.
				if (lastName == null || lastName.equals(newName) == false)
				{
					if (lastName != null)
					{
						EventBus.publish("NETWORK_TYPE_CHANGE");
					}
				}
			}

			lastTypeName = nwTypeName;

			// -1 means no check has run yet, so the first state is recorded without an event.
			if (lastNetworkType == -1)
			{
				// this is the initializing-- set flag
				lastNetworkType = isOnline ? 1 : 0;
			}
			else
			{
				int newNwType = isOnline ? 1 : 0;

				if (newNwType != lastNetworkType)
				{
					// network has changed connectivity status
					lastNetworkType = newNwType;
					EventBus.publishWithData("NETWORK_CHANGE", newNwType != 0);
				}
			}

			// setup next one
			if (handler == null)
			{
				handler = new Handler(Looper.getMainLooper());
			}

			handler.postDelayed(checkRunnable, checkIntervalMs);

		}
		while (false);

		// A check that finds paused set does nothing else but clears the flag, so a later start
		// polls normally.
		paused = false;
	}

	public static boolean isOnline()
	{
		boolean        retVal = false;
		ConnectivityManager cm     =
				(ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
		{
			return retVal;
		}

		NetworkInfo info = cm.getNetworkInfo(0);
		if (info == null)
		{
			return retVal;
		}

		retVal = info.isConnectedOrConnecting();
		return retVal;
	}

	/**
	 * True when the active network is a connected mobile one.
	 */
	public static boolean isOnMobileData()
	{
		ConnectivityManager cm = (ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static void start(Context context)
	{
		paused = false;
		appContext = context;
		checkNetwork();
	}

	public static void stop()
	{
		if (handler != null)
		{
			handler.removeCallbacks(checkRunnable);
		}

		handler = null;
		paused = true;
	}
}
