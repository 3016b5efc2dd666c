/* Stand-in for the video SDK's Verimatrix DRM agent API (a DRM client is not rebuilt here): the
 * settings its callers hand in; com.telvanex.drm.impl.VerimatrixAgent keeps them. */
package com.telvanex.drm;

import com.telvanex.exceptions.VOException;

public interface VOVerimatrixAgent {
    /** Sets the Verimatrix boot server, as "ip:port". */
    void setBootAddress(String bootAddress);

    void setCompanyName(String companyName);

    void setOfflineMode(boolean offline);

    /** Returns the version of the Verimatrix client, or null when none is present. */
    String getVersion() throws VOException;
}
