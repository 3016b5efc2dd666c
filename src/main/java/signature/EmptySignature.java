package signature;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * A no-op {@link Key} implementation, shared as a singleton, for when there is no signature data
 * to add to the digest.
 */
public final class EmptySignature implements Key {
    /**
     * The constructor is private, so this is the only instance and identity equality is enough.
     */
    private static final EmptySignature INSTANCE = new EmptySignature();

    private EmptySignature() { }

    @NonNull
    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    /**
     * Adds no bytes, so the digest is left unchanged.
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
