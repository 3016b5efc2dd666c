/* Stand-in for the video SDK's MediaDrm agent API (a DRM client is not rebuilt here): the license
 * settings that VOBaseMediaDrmAgent implements and VOMediaDrmSession names. */
package com.telvanex.drm;

public interface VOMediaDrmAgent extends VOCommonDrmAgent {

    enum EDrmLicenseAcquisitionType {
        PERSISTENT,
        TEMPORARY
    }

    enum EDrmLicenseRenewKeyPolicy {
        AUTOMATIC,
        MANUAL
    }

    enum EContentType {
        VIDEO,
        AUDIO
    }

    void enableMultiDrmSession();

    void setLicenseAcquisitionType(EDrmLicenseAcquisitionType type);

    void setLicenseValidityThreshold(long minutes);

    void setLicenseDurationThreshold(long minutes);

    void setLicenseRenewKeyPolicy(EDrmLicenseRenewKeyPolicy policy);
}
