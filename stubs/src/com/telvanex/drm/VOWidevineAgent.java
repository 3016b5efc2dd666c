/* Stand-in for the video SDK's Widevine agent API (a DRM client is not rebuilt here): only the type,
 * which VODownloader returns; no member of it is called. */
package com.telvanex.drm;

public interface VOWidevineAgent {
}
