/* Stand-in for the video SDK's TLS settings (the SDK is not rebuilt here): the minimum TLS version
 * handed to native code, which is the default since nothing here sets another. */
package com.telvanex.common;

public class VOSSLManager {
    /** Passed to native code by ordinal. */
    public enum VOSSLVersion {
        VO_SSL_VERSION_DEFAULT
    }

    public static VOSSLVersion getMinSSLVersion() {
        return VOSSLVersion.VO_SSL_VERSION_DEFAULT;
    }
}
