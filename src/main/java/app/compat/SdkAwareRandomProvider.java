/*
 * Supplies Kotlin's default platform Random, choosing PlatformThreadLocalRandom when the Android
 * SDK level is 34 or higher, or cannot be determined, and the base class default otherwise. The
 * SDK level is read once by reflection into a static holder, and every later check reads that
 * cached value.
 */
package app.compat;

import java.lang.reflect.Field;

import kotlin.internal.PlatformImplementations;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class SdkAwareRandomProvider extends PlatformImplementations {

    private static final class SdkInfo {
        public static final SdkInfo INSTANCE = new SdkInfo();
        public static final Integer SDK_INT;

        static {
            Integer sdkInt = null;
            try {
                // Reflection keeps this class loadable off Android: any failure, including a
                // missing class or field, is caught and leaves the level unknown.
                Class<?> buildVersionClass = Class.forName("android.os.Build$VERSION");
                Field sdkIntField = buildVersionClass.getField("SDK_INT");
                Object fieldValue = sdkIntField.get(null);
                if (fieldValue instanceof Integer) {
                    sdkInt = (Integer) fieldValue;
                } else {
                    sdkInt = null;
                }
            } catch (Throwable throwable) {
                sdkInt = null;
            }

            // A non-positive level is turned into null, so it counts as unknown and gets the newer
            // Random.
            SDK_INT = sdkInt != null && sdkInt.intValue() > 0 ? sdkInt : null;
        }
    }

    private boolean isSdkAtLeast(int requiredSdkVersion) {
        Integer sdk = SdkInfo.SDK_INT;
        // If SDK version is unknown (null), assume support. Otherwise check >= requiredSdkVersion.
        return sdk == null || sdk >= requiredSdkVersion;
    }

    @Override
    public Random defaultPlatformRandom() {
        // API 34 and above, or an unknown SDK, gets PlatformThreadLocalRandom; anything older falls
        // back to the base default.
        if (isSdkAtLeast(34)) {
            return new PlatformThreadLocalRandom();
        }
        return super.defaultPlatformRandom();
    }
}
