package cast.controls;

import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import ui.loading.LoadingView;

/**
 * Covers the cast controls with a dark layer and a spinner while the current program loads.
 */
public class CastHeaderView extends UIComponent {

    protected LoadingView loadingView;

    public CastHeaderView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        setBackgroundColor(0xB0000000);
        // Touches on the layer do not reach the buttons under it.
        setClickable(true);

        loadingView = new LoadingView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(25), dpToPx(25));
        lp.gravity = Gravity.CENTER;
        loadingView.setLayoutParams(lp);
        addView(loadingView);
    }

    public void startLoading() {
        show();
        loadingView.show();
    }

    public void stopLoading() {
        loadingView.hide();
        hide();
    }
}
