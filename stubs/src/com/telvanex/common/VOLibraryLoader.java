/* Stand-in for the video SDK's native library loader (the SDK's native libraries are not shipped
 * here): the libraries are never loaded. */
package com.telvanex.common;

public class VOLibraryLoader {
    public static boolean isLibraryLoaded() {
        return false;
    }
}
