package signature;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ApplicationVersionSignature;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * A {@link Key} that can be used to invalidate disk cache when ui mode changes.
 */
public final class UiModeSignature implements Key {
    private final int uiMode;
    private final Key delegate;

    private UiModeSignature(int uiMode, Key delegate) {
        this.uiMode = uiMode;
        this.delegate = delegate;
    }

    /**
     * Returns a signature combining the app version signature with the night mode bits of the
     * current ui mode.
     */
    @NonNull
    public static Key of(@NonNull Context context) {
        Key delegate = ApplicationVersionSignature.obtain(context);
        // Only the night-mode bits are kept. A change to any other ui mode bit, such as the mode
        // type, gives an equal key and does not invalidate the cache.
        int uiMode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return new UiModeSignature(uiMode, delegate);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        delegate.updateDiskCacheKey(messageDigest);
        // The masked mode is written as four big-endian bytes after the delegate's bytes. Two
        // signatures for the same app version therefore still digest differently between day and
        // night.
        messageDigest.update(ByteBuffer.allocate(4).putInt(uiMode).array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UiModeSignature) {
            UiModeSignature other = (UiModeSignature) o;
            // Equality and hashCode use the same two inputs as the digest, so the three stay
            // consistent.
            return uiMode == other.uiMode && delegate.equals(other.delegate);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(delegate, uiMode);
    }
}
