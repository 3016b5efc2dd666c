/*
 * Touch listener that consumes nothing: onTouch always returns false, so normal handling
 * continues.
 */
package ae.quavivik.elifeon.components.universe;

import android.view.MotionEvent;
import android.view.View;

class UniverseTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
