/* Stand-in for the video SDK's DRM agent base (a DRM client is not rebuilt here): the context, the
 * player whose stream it serves (mediaSource) and the license acquisition settings it is given, and
 * the helpers for MediaDrm's "securityLevel" property ("L1" .. "L3"). A MediaDrm agent made for a
 * player becomes that player's current agent. */
package com.telvanex.drm.impl;

import android.content.Context;

import com.telvanex.drm.VOCommonDrmAgent;
import com.telvanex.voplayer.VOPlayer;

public abstract class DrmAgent {
    /** Operator id sent with a JSON license challenge; none is configured here. */
    public static final String OP_ID = null;

    protected final Context context;
    protected final VOCommonDrmAgent.EDrmType drmType;
    /** The player whose stream this agent serves. */
    protected final VOPlayer mediaSource;
    protected String contentIdentifier;
    protected boolean securityGateway;
    /** Token sent with a JSON license challenge. */
    protected String token;
    /** Whether the license challenge is sent as JSON (opid, token, challenge). */
    protected boolean useJsonChallenge;

    private String licenseAcquisitionURL;
    private String licenseAcquisitionURLParameters;
    private String[] licenseAcquisitionCookies;
    private String[] licenseAcquisitionCustomHeaders;

    protected DrmAgent(Context context, VOCommonDrmAgent.EDrmType type, VOPlayer player) {
        this.context = context;
        this.drmType = type;
        this.mediaSource = player;
        if (player != null && this instanceof VOBaseMediaDrmAgent) {
            player.internalSetCurrentMediaDrmAgent((VOBaseMediaDrmAgent) this);
        }
    }

    /** "L1" for 1; null for a level below 1. */
    public static String buildSecurityLevelProperty(int level) {
        return level >= 1 ? "L" + level : null;
    }

    /** 1 for "L1"; 0 when the property is missing or not of that form. */
    public static int convertSecurityLevelProperty(String property) {
        if (property == null || property.length() < 2 || property.charAt(0) != 'L') {
            return 0;
        }
        try {
            return Integer.parseInt(property.substring(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether androidx is on the class path. */
    public static boolean useAndroidXDependency() {
        try {
            Class.forName("androidx.core.content.ContextCompat");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void setLicenseAcquisitionURL(String url) {
        this.licenseAcquisitionURL = url;
    }

    public String getLicenseAcquisitionURL() {
        return licenseAcquisitionURL;
    }

    public void setLicenseAcquisitionURLParameters(String parameters) {
        this.licenseAcquisitionURLParameters = parameters;
    }

    public String getLicenseAcquisitionURLParameters() {
        return licenseAcquisitionURLParameters;
    }

    public void setLicenseAcquisitionCookies(String[] cookies) {
        this.licenseAcquisitionCookies = cookies;
    }

    public String[] getLicenseAcquisitionCookies() {
        return licenseAcquisitionCookies;
    }

    public void setLicenseAcquisitionCustomHeaders(String[] headers) {
        this.licenseAcquisitionCustomHeaders = headers;
    }

    public String[] getLicenseAcquisitionCustomHeaders() {
        return licenseAcquisitionCustomHeaders;
    }

    /** The provisioning server: none is configured here, so null (the one MediaDrm names). */
    public String getPersonalizationServerUrl() {
        return null;
    }
}
