/*
 * VODRM variant of the VRM agent. It fixes the CAS type to VRM_VODRM and the CA system id to the
 * VODRM value, and it owns one parental-control holder created in the constructor.
 * getMediaTypeSessionInUse reports VRM_VODRM only while mSessionUsage differs from -1. initialize
 * chains to the generic agent, which returns false, so this agent's initialize also returns false.
 */
package com.telvanex.mediacas;

import android.content.Context;

public class VOMediaCasAgentVRMVODRM extends VOMediaCasAgentVRMGeneric {
	
	public class VOParentalControl {
		
		private byte userAgeLevel;
		
		private int contentAgeLevel;
		
		private boolean autoUnlockEnabled;
			
		public VOParentalControl(){
			super();
			this.userAgeLevel = 0x0;
			// -1 marks "no content level"; getContentAgeLevel returns null for it.
			this.contentAgeLevel = -1;
			
			this.autoUnlockEnabled = false;
		}	
		
		// The first argument is not used
		public VOParentalControl(int reserved, byte userAgeLevel, byte contentAgeLevel){
			this.autoUnlockEnabled = false;
			this.userAgeLevel = userAgeLevel;
			this.contentAgeLevel = contentAgeLevel;
		}
		
		public String getContentAgeLevel() {
			return (-1 == contentAgeLevel)? null:String.valueOf(contentAgeLevel);
		}
		
		public String getUserAgeLevel() {
			// The byte field is widened for the comparison, so a stored 0xFF equals -1 and yields
			// null; the default 0 yields "0".
			return (-1 == userAgeLevel)? null:String.valueOf(userAgeLevel);
		}
		
		public boolean isAutoUnlockEnabled() {		
			return autoUnlockEnabled;
		}

		/*
		 * Sets the user age level (15 when none is given) and the auto unlock flag.
		 */
		public void setParentalControlAgeLevel(String userAgeLevel, boolean autoUnlockEnabled) {
			// A non-numeric string throws NumberFormatException. The cast keeps only the low 8
			// bits, so "300" is stored as 44.
			this.userAgeLevel = (userAgeLevel != null) ? (byte) Integer.parseInt(userAgeLevel) : (byte) 0x0F;
			this.autoUnlockEnabled = autoUnlockEnabled;
		}

		public void unlockSession() {
		}
	}
	
	
	private static final String TAG = VOMediaCasAgentVRMVODRM.class.getSimpleName();
	
	private VOParentalControl mParentalControl;
	
	public VOMediaCasAgentVRMVODRM(Context context) {
		super(context);
		mParentalControl = null;
		mMediaCasType = MediaCasType.VRM_VODRM; 
		mCaSystemId = VODRM_CAS_SYTEM_ID;
		
		mParentalControl = new VOParentalControl();
	}

	@Override
	public String getDescription() {
		return "VODRM VO VRM";
	}

	@Override
	public MediaCasType getMediaTypeSessionInUse() {			
		if (mSessionUsage != -1) {
			return MediaCasType.VRM_VODRM;
		} else {
			return MediaCasType.NONE;
		}			
	}

	public VOParentalControl getParentalControl() {
		return mParentalControl;
	}

	@Override
	protected boolean initialize() {
		if (!super.initialize()) {
			return false;
		}
		return true;
	}


	
}
