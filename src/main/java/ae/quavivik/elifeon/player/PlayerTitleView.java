/*
 * Black panel with one horizontally centred, 30dp-tall title label whose top margin depends on
 * orientation. Portrait uses 50dp; landscape uses half of (screen height − 80dp) minus 35dp. On a
 * 1080px-high screen at density 3 that is (1080 − 240) / 2 − 105 = 315px. onConfigurationChanged
 * recomputes the margin with the same two formulas.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class PlayerTitleView extends UIComponent {

    protected FormLabel titleLabel;

    public PlayerTitleView(@NonNull Context context) {
        super(context);
    }

    protected void layoutTitle() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(30));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, isPortrait() ? dpToPx(50)
                : (getScreenHeight(false) - dpToPx(80)) / 2 - dpToPx(35), 0, 0);
        titleLabel.setLayoutParams(lp);
    }

    public void setTitleText(String text) {
        titleLabel.setText(text);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        titleLabel = new FormLabel(context);
        addView(titleLabel);
        setBackgroundColor(0xFF000000);
        layoutTitle();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Changes topMargin on the label's existing params object rather than building new params
        // as layoutTitle does.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) titleLabel.getLayoutParams();
        if (lp != null) {
            if (isPortrait()) {
                lp.topMargin = dpToPx(50);
            } else {
                lp.topMargin = (getScreenHeight(false) - dpToPx(80)) / 2 - dpToPx(35);
            }
        }
    }
}
