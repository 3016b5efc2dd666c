/* Stand-in for the video SDK's DRM helpers (a DRM client is not rebuilt here): raises a VOException
 * for a status code. */
package com.telvanex.drm.impl;

import com.telvanex.exceptions.VOException;
import com.telvanex.exceptions.VOStatusCode;

public class DrmHelperUtils {
    public static void throwVOException(VOStatusCode code) {
        throw new VOException(code, code.name());
    }
}
