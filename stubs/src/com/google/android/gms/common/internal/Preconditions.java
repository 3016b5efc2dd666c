/* Stand-in for Play services' argument checks (Play services are not served here): the null check
 * that firebase-components' EventBus calls. */
package com.google.android.gms.common.internal;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
