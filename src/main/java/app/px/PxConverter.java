package app.px;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to pixels with the system display density.
 */
public final class PxConverter {

    private PxConverter() {
    }

    /**
     * Rounds to the nearest pixel; for example 8dp at density 1.5 gives 12.
     */
    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
