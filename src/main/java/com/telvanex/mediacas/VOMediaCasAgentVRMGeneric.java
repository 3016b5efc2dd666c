/*
 * Generic VRM agent that stores server URLs, the PMT, the current rights and the VRM information.
 * Every URL setter raises mNeedNewVRM when it changes the stored value. Its initialize returns
 * false, so any subclass that chains to it fails as well. close extends the base close by clearing
 * session usage, the received-event list, the lock and the cached rights and information.
 * Readiness always comes from the session; mReady is written only by setReady under mLock.
 */
package com.telvanex.mediacas;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

public class VOMediaCasAgentVRMGeneric extends VOMediaCasAgent {

	private static final String TAG = VOMediaCasAgentVRMGeneric.class.getSimpleName();
	
	/**
	 * Not created in this class; close empties and drops it when a subclass has set it.
	 */
	protected ArrayList<Integer> mReceivedEvent;
	
	/* Values of sessionUsage */
	protected int 	mSessionUsage 		= -1;
	protected String mProvisioningUrl;	// provisioningUrl
	protected String mRightUrl;			// rightUrl;
	protected String mLoginUrl;			// loginUrl
	protected String mLicenserUrl;		// licenserUrl
	protected String mNotificationUrl;	// notificationUrl
	protected String mProviderName;		// providerName
	protected byte[] mPmt;				// pmt 
	
	protected boolean mLoginOk;
	protected boolean mReady;			// Is VRM ready 

	/**
	 * -1 means no refresh date. getRefreshRightsDate reads the value as seconds since the
	 * epoch.
	 */
	protected int mRefreshUnixEpoc;

	protected VOVRMInformation mCurrentVRMInformation; 			// vrmInformation
	protected VOVRMRights	mCurrentVRMRight;			// VRMRights

	/**
	 * Set to true by the URL setters when a value changes; no code in this class sets it back to
	 * false after the constructor.
	 */
	protected boolean mNeedNewVRM;
	
	/**
	 * Monitor for setReady. close sets it to null, so a later setReady would throw
	 * NullPointerException when it synchronizes on it.
	 */
	protected Object mLock;
	
	public class VOVRMInformation {		
		private String deviceInformation; // deviceInformation
		private String userInformation; // userInformation
		
		public VOVRMInformation() {
			this.deviceInformation = null;
			this.userInformation = null;
		}

		public VOVRMInformation(String deviceInformation, String userInformation) {
			this.deviceInformation = deviceInformation;
			this.userInformation = userInformation;
		}
		
		public String getDeviceInformation() {
			return deviceInformation;	
		}

		public String getUserInformation() {
			return userInformation;
		}
		
		public void setDeviceInformation(String deviceInformation) {					
			this.deviceInformation = deviceInformation;	
		}

		public void setUserInformation(String userInformation) {
			this.userInformation = userInformation;
		}
	}			
	
	public class VOVRMRights {
		
		private String rights;
		
		private String vrmState;
		
		public VOVRMRights() {
			this.rights = null;
			this.vrmState = null;
		}
		
		public VOVRMRights(String rights, String vrmState) {
			this.rights = rights;
			this.vrmState = vrmState;
		}

		public String getRights() {
			return rights;
		}

		public String getVrmState() {
			return vrmState;
		}

		public void setRights(String rights) {
			this.rights = rights;
		}

		public void setVrmState(String vrmState) {
			this.vrmState = vrmState;
		}
						
	}
	
	protected VOMediaCasAgentVRMGeneric(Context context) {
		super(context);
		
		mNeedNewVRM = false;
		
		mSessionUsage = -1;
		
		mProvisioningUrl = null;
		mRightUrl = null;
		mLoginUrl = null;
		mLicenserUrl = null;
		mNotificationUrl = null;
		mProviderName = null;

		mPmt = null;
		mLoginOk = false;
		mReady = false;
		mRefreshUnixEpoc = -1;

		mCurrentVRMInformation = null; 			// vrmInformation
		mCurrentVRMRight = null;					// VRMRights
		
		mLock = new Object();
	}

	@Override
	protected boolean initialize() {
		return false;
	}
	
	/**
	 * notifyAll wakes every thread waiting on mLock, so waiters can check mReady again after each
	 * change.
	 */
	private void setReady(boolean vrmReady) {
		synchronized (mLock) {
			mReady = vrmReady;
			mLock.notifyAll();
		}
	}	

	@Override
	public void close() {
		super.close();
		
		mSessionUsage = -1;
		if (mReceivedEvent != null) {
			// Emptying the list before dropping the reference also clears it for any other holder
			// of the same list object.
			mReceivedEvent.removeAll(mReceivedEvent);
			mReceivedEvent = null;
		}

		mLock = null;

		mCurrentVRMInformation = null;
		mCurrentVRMRight = null;
	}
	
	@Override
	public String getDescription() {
		return "VO VRM";
	}

	@Override
	public MediaCasType getMediaTypeSessionInUse() {			
		return MediaCasType.NONE;
	}

	public Date getRefreshRightsDate() {

		Date refreshDate = null;
		if (mRefreshUnixEpoc != -1) {
			// The 1000L literal makes the multiplication happen in long. For example, 2000000000
			// seconds becomes 2000000000000 ms, which would overflow if computed in int.
			refreshDate = new Date(mRefreshUnixEpoc * 1000L);
		}

		return refreshDate;
	}


	public VOVRMRights getRights() {
		return mCurrentVRMRight;
	}

	public VOVRMInformation getVrmInformation() {
		return mCurrentVRMInformation;
	}



	@Override
	public boolean isReady() {				
		return mVOMediaCasSession != null && mVOMediaCasSession.isReady();		
	}

	/**
	 * Returns the stored refresh date as it is; this class fetches nothing new.
	 */
	public Date refreshRights() {
		return getRefreshRightsDate();
	}

	public void refreshRightsAsynch() {	
	}

	/**
	 * Change rule: a new non-null value, or null replacing a non-null value, sets mNeedNewVRM. An
	 * equal value, or null over null, leaves it unchanged. The argument is stored in every case.
	 * For example, "a" then "a" sets nothing the second time, while "a" then null sets the flag.
	 */
	public void setLicenserUrl(String licenserUrl) {
		if ((licenserUrl != null) && ((mLicenserUrl == null) || (!mLicenserUrl.equals(licenserUrl)))) {
			mNeedNewVRM = true;
			mLicenserUrl = licenserUrl;
		} else 
			if ((licenserUrl == null) && (mLicenserUrl != null)) { 
				mNeedNewVRM = true;
			}
			mLicenserUrl = licenserUrl;
	}
	
	/**
	 * Same change rule as setLicenserUrl, applied to the login URL.
	 */
	public void setLoginUrl(String loginUrl) {
		if ((loginUrl != null) && ((mLoginUrl == null) || (!mLoginUrl.equals(loginUrl)))) {
			mNeedNewVRM = true;
			mLoginUrl = loginUrl;
		} else 
			if ((loginUrl == null) && (mLoginUrl != null)) { 
				mNeedNewVRM = true;
			}
			mLoginUrl = loginUrl;
	}

	/**
	 * Same change rule as setLicenserUrl, applied to the notification URL.
	 */
	public void setNotificationUrl(String notificationUrl) {
		if ((notificationUrl != null) && ((mNotificationUrl == null) || (!mNotificationUrl.equals(notificationUrl)))) {
			mNeedNewVRM = true;
			mNotificationUrl = notificationUrl;
		} else 
			if ((notificationUrl == null) && (mNotificationUrl != null)) { 
				mNeedNewVRM = true;
			}		
			mNotificationUrl = notificationUrl;
	}
	
	/**
	 * Stores the array reference as given and, unlike the URL setters, does not touch mNeedNewVRM.
	 */
	public void setPmt(byte[] pmt) {
		mPmt = pmt;
	};

	/**
	 * Same change rule as setLicenserUrl, applied to the provisioning URL.
	 */
	public void setProvisioningUrl(String provisioningUrl) {
		if ((provisioningUrl != null) && ((mProvisioningUrl == null) || (!mProvisioningUrl.equals(provisioningUrl)))) {
			mNeedNewVRM = true;
			mProvisioningUrl = provisioningUrl;
		} else 
			if ((provisioningUrl == null) && (mProvisioningUrl != null)) { 
				mNeedNewVRM = true;
			}
			mProvisioningUrl = provisioningUrl;
	};

	/**
	 * Same change rule as setLicenserUrl, applied to the rights URL.
	 */
	public void setRightUrl(String rightUrl) {
		if ((rightUrl != null) && ((mRightUrl == null) || (!mRightUrl.equals(rightUrl)))) {
			mNeedNewVRM = true;
			mRightUrl = rightUrl;
		} else 
			if ((rightUrl == null) && (mRightUrl != null)) { 
				mNeedNewVRM = true;
			}
			mRightUrl = rightUrl;
	};

	public void setVrmFlags(int vrmFlag) {

	};

}
