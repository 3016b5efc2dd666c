/*
 * Abstract start/stop/release lifecycle for a location component, created through a static
 * factory. createInstance loads com.telvanex.voplayer.VOLocationManagerImpl by name and then asks
 * the factory for an instance, returning null when no factory is set.
 */
package com.telvanex.voplayer;

import android.content.Context;

import com.telvanex.common.VOLogger;
import com.telvanex.exceptions.VOException;
import com.telvanex.exceptions.VOStatusCode;

abstract class LocationManager {

	static abstract class Factory {
		protected abstract LocationManager create(Context context,	VOPlayer player);
	}
	protected static Factory factory;

	public static LocationManager createInstance(Context context,
			VOPlayer player) throws VOException {



		 try {
			// Class.forName also initializes the class, so its static initializers run before
			// factory is read. Any Throwable, such as a missing class, is logged and rethrown as
			// VOException with ERROR_NOT_SUPPORTED.
			Class.forName("com.telvanex.voplayer.VOLocationManagerImpl");
			return (factory != null) ? factory.create(context, player) : null;
		} catch (Throwable e) {
			VOLogger.logThrowable("VOLocationManager", e);
			throw new VOException(VOStatusCode.ERROR_NOT_SUPPORTED,			e.getMessage());
		}

	}

	protected abstract void start();

	protected abstract void stop();
	
	protected abstract void release();
}
