package ae.quavivik.elifeon.components;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The remote control panels' name for IconButton; TapButton.TapListener is
 * IconButton.TapListener.
 */
public class TapButton extends IconButton {

    public TapButton(@NonNull Context context) {
        super(context);
    }
}
