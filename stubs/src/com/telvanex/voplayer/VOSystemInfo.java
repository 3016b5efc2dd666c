/* Stand-in for the video SDK's description of the device (the SDK is not rebuilt here): the fields
 * its callers read, filled by VOSystemInfoRetriever. */
package com.telvanex.voplayer;

public class VOSystemInfo {
    public int androidVersion;
    public String deviceModel;
    public String deviceBrand;
    public String devicePlatform;
    public String osArch;
    /** Name and first colour format of the H.264 video decoder, null and 0 when there is none. */
    public String codecName;
    public int codecColorFormat;
    /** Codec exception from the SDK's own device tables; 0 when none applies. */
    public int codecTypeException;
    /** Names of the AC3 and E-AC3 audio decoders, null when there is none. */
    public String codecNameAC3;
    public String codecNameEC3;
    /** Largest channel count and the encodings of the audio outputs. */
    public int audioChannels;
    public int[] audioEncodings = new int[0];
    public int screenWidth;
    public int screenHeight;
    public boolean isTV;
    /** True when Google's services are not installed. */
    public boolean isAOSP;
}
