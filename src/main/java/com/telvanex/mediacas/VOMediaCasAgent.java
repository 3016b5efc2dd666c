/*
 * Base class that holds at most one MediaCasSession, a set of event listeners and a handler
 * thread; subclasses supply initialize, getDescription and getMediaTypeSessionInUse. isReady and
 * processEcm forward to the session only when one is set. With no session, isReady returns false
 * and ECMs are dropped without notice. onMediaCasEvent passes each event to every registered
 * listener on the calling thread. reset and close both release and clear the session, so a
 * subclass must set a new one before readiness or ECM handling can resume.
 */
package com.telvanex.mediacas;

import android.content.Context;
import android.media.MediaCas;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

/**
 * Base agent. The constructor starts its own HandlerThread and builds mHandler on its looper;
 * reset only releases the session, close also quits the HandlerThread.
 */
public abstract class VOMediaCasAgent {

	private static final String TAG = VOMediaCasAgent.class.getSimpleName();
	
	/**
	 * CA system ids that subclasses copy into mCaSystemId; the VODRM agent uses the second one.
	 */
	protected static int WIDEWINE_CAS_SYSTEM_ID = 0x4AD4;
	protected static int VODRM_CAS_SYTEM_ID = 0x0500;

	public interface EcmListener extends EventListener {}

	protected int mCaSystemId;
	    	
	protected final Context mContext;

	/**
	 * A set, so registering the same listener twice has no effect; iteration works on a snapshot,
	 * so listeners may add or remove themselves during dispatch.
	 */
	protected final CopyOnWriteArraySet<MediaCasEventListener> mMediaCasEventsListener;

	protected MediaCasType mMediaCasType;
	
	protected MediaCasSession 		mVOMediaCasSession;
	protected Handler 				mHandler;
		
	protected HandlerThread 		mHandlerThread;
	protected boolean				mVOMediaCasAgentKeepActive;
	
	protected EcmListener mEcmListener;
	
	public enum MediaCasType {
		NONE,
		VRM_VODRM,
		VRM_WIDEVINE,
		WIDEVINE
	}

	public enum MediaCasEvent {
		INDIVIDUALIZATION_COMPLETE,
		WAITING_FOR_LICENSE,
		DESCRAMBLING_OK,
		REFRESH_OK,
		REFRESH_SCHEDULED,
		ACCESS_DENIED_BY_PARENTAL_CONTROL,
		AGE_RESTRICTION_UPDATED,
		CAS_ERROR,
		CAS_NOT_PROVISIONED,
		INDIVIDUALIZATION_FAILED,
		REFRESH_FAILED,
		REFRESH_STARTED,
		CAS_INITIALIZED
	}

    public interface MediaCasEventListener extends EventListener {
    	void onMediaCasEvent(MediaCasEvent event, Object arg);
    }

	/**
	 * The returned executor runs each task at once on the thread that submits it; subclasses can
	 * override it to run tasks elsewhere.
	 */
	protected Executor getExecutor() {
		return Runnable::run;
	}

	
	protected VOMediaCasAgent(Context context) {
		
		mMediaCasEventsListener = new CopyOnWriteArraySet<MediaCasEventListener>();
		mMediaCasType = MediaCasType.NONE;
		mVOMediaCasSession = null;
		mHandler = null;
		mHandlerThread = new HandlerThread("VOMediaCasAgent");
		mContext = context;
		
		mVOMediaCasAgentKeepActive = false;
		
		mVOMediaCasSession = null;
		
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
	}

	protected abstract boolean initialize();
	
	/**
	 * The boolean from initialize is discarded, so callers cannot tell from this call whether
	 * initialization succeeded.
	 */
	public void useMediaCas() {
		initialize();					

		return;
	}

	public void addMediaCasEventsListener(MediaCasEventListener eventListener) {
		mMediaCasEventsListener.add(eventListener);
	}
	
	/**
	 * MediaCas.enumeratePlugins is only called on API level 26 (O) or later; on older devices the
	 * empty array is kept and the loop has nothing to visit.
	 */
	public static void listMediaCasPlugins() {
		MediaCas.PluginDescriptor[] descriptors = new MediaCas.PluginDescriptor[0];
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	descriptors = MediaCas.enumeratePlugins();
		}
        
        if (descriptors != null) {
            for (MediaCas.PluginDescriptor pd : descriptors) {
            }
        }        		
	}

	/**
	 * Releases and drops the session and quits the handler thread; a second call does nothing.
	 */
	public void close() {
		if (mVOMediaCasSession != null) {
			mVOMediaCasSession.release();
			mVOMediaCasSession = null;
		}
		// Once the looper quits it no longer runs messages posted to mHandler, so the agent's
		// handler is unusable after close.
		mHandlerThread.quit();
    }

    public abstract String getDescription();
	
    public boolean getKeepActive() {
		return mVOMediaCasAgentKeepActive;
	}

	public MediaCasType getMediaCasType() {
		return mMediaCasType;
	}

	public abstract MediaCasType getMediaTypeSessionInUse();


	public boolean isReady() {
		if (mVOMediaCasSession != null) {
			return mVOMediaCasSession.isReady();
		} else {
			return false;
		}		
	}
	
	protected void onEvent(int event, int arg, byte[] data) {
		
	}

	/**
	 * Listeners run synchronously in the set's iteration order; an exception thrown by one
	 * listener stops delivery to the listeners after it.
	 */
	protected void onMediaCasEvent(final MediaCasEvent mediaCasEvent, final Object arg) {
		if (mMediaCasEventsListener != null) {
			for (MediaCasEventListener medi: mMediaCasEventsListener) {
				medi.onMediaCasEvent(mediaCasEvent, arg);
			}
		}
	}


	
	protected void onPluginStatusUpdate(int pluginId, int status) {
		
	}

    
	public void processEcm(byte[] ecm) {
		if (mVOMediaCasSession != null) {
			mVOMediaCasSession.processEcm(ecm);
		}

	}


    public void removeMediaCasEventsListener(MediaCasEventListener eventListener) {
    	mMediaCasEventsListener.remove(eventListener);
    }
	
	/**
	 * After reset, isReady returns false and processEcm does nothing until a new session is
	 * assigned.
	 */
	public void reset() {
		if (mVOMediaCasSession != null) {
			mVOMediaCasSession.release();
			mVOMediaCasSession = null;
		}
    	
	}
    
	public void setEcmListener(EcmListener ecmListener) {
		mEcmListener = ecmListener;
	}
	
	/**
	 * The flag is only stored here and read back through getKeepActive.
	 */
	public void setKeepActive (boolean shouldKeepActive) {
		mVOMediaCasAgentKeepActive = shouldKeepActive;
	}
	
}
