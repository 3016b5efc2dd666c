/* Stand-in for the video SDK's Viaccess agent API (a DRM client is not rebuilt here): only the type,
 * which VODownloader returns; no member of it is called. */
package com.telvanex.drm;

public interface VOViaccessAgent {
}
