/* Stand-in for the video SDK's common DRM agent API (a DRM client is not rebuilt here): the types
 * and operations that its agents implement and its callers name. */
package com.telvanex.drm;

public interface VOCommonDrmAgent {

    /** The DRM system of an agent. */
    enum EDrmType {
        WIDEVINE,
        PLAYREADY
    }

    /** Rights held for one content. */
    interface VODrmRightsInfo {
        enum ELicenseType {
            UNKNOWN,
            STREAMING,
            OFFLINE
        }
    }

    void acquireRights();

    void deleteRights();

    void deleteStore();

    VODrmRightsInfo[] getRightsInfo();

    void setContentIdentifier(String contentId);

    void setSecurityLevel(int securityLevel);

    int getSecurityLevel();

    String getSecurityLevelString();

    int getMaxSecurityLevel();

    String getMaxSecurityLevelString();

    boolean isSupported();

    void setLicenseAcquisitionURL(String url);

    void useVOSecurityGateway(boolean value);
}
