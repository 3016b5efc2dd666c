/* Stand-in for the video SDK's DRM scheme ids (a DRM client is not rebuilt here): Widevine's
 * published system id. */
package com.telvanex.drm.impl;

import java.util.UUID;

public class VoDrmAgent {
    public static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
}
