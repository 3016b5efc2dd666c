package ae.quavivik.elifeon.components.popup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainActivity;
import ae.quavivik.elifeon.components.UIComponent;
import config.Theme;
import ui.loading.MessagePanel;

/**
 * Shows popups over the current activity's content, each on its own full-screen layer that dims
 * the screen and takes the touches meant for the views below. The newest popup is on top; a
 * queued popup waits until no popup is showing. A pop-over closes on a tap outside its panel.
 */
public class PopupManager {
    private static PopupManager instance;

    private final List<UIComponent> showing = new ArrayList<>();
    private final List<UIComponent> queue = new ArrayList<>();
    private MessagePanel loader;
    private UIComponent castView;

    public static PopupManager getInstance() {
        if (instance == null) {
            instance = new PopupManager();
        }
        return instance;
    }

    private ViewGroup host() {
        Activity activity = App.instance != null ? App.instance.getCurrentActivity() : null;
        return activity == null ? null : activity.findViewById(android.R.id.content);
    }

    public void show(UIComponent popup) {
        show(popup, false);
    }

    /**
     * Shows the popup at once; animated fades its layer in.
     */
    public void show(final UIComponent popup, boolean animated) {
        ViewGroup host = host();
        if (host == null || popup == null || showing.contains(popup)) {
            return;
        }
        FrameLayout layer = new FrameLayout(host.getContext());
        layer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layer.setClickable(true);
        layer.setSoundEffectsEnabled(false);
        if (popup instanceof PopupFactory.PopOverView) {
            layer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss(popup);
                }
            });
        } else if (!(popup instanceof PopupFactory.ProgressPopup) && !(popup instanceof MessagePanel)) {
            layer.setBackgroundColor(Theme.Colors.overlayBackground);
        }
        popup.removeFromParent();
        layer.addView(popup);
        showing.add(popup);
        popup.viewWillAppear(animated);
        host.addView(layer);
        if (animated) {
            layer.setAlpha(0f);
            layer.animate().alpha(1f).setDuration(200);
        }
    }

    /**
     * Shows the popup now when none is showing, else once the ones before it are gone.
     */
    public void queuePopup(UIComponent popup, boolean animated) {
        if (showing.isEmpty()) {
            show(popup, animated);
        } else {
            queue.add(popup);
        }
    }

    /** Dismisses the popup on top. */
    public void dismiss() {
        if (!showing.isEmpty()) {
            dismiss(showing.get(showing.size() - 1));
        }
    }

    public void dismiss(UIComponent popup) {
        if (popup == null || !showing.remove(popup)) {
            return;
        }
        popup.viewWillDisappear(false);
        View layer = (View) popup.getParent();
        if (layer != null && layer.getParent() instanceof ViewGroup) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        if (showing.isEmpty() && !queue.isEmpty()) {
            show(queue.remove(0), true);
        }
    }

    public void dismissAll() {
        queue.clear();
        while (!showing.isEmpty()) {
            dismiss(showing.get(showing.size() - 1));
        }
    }

    /** A spinner with the text under it, until hide. */
    public void showProgress(String text) {
        hide();
        ViewGroup host = host();
        if (host == null) {
            return;
        }
        loader = new MessagePanel(host.getContext());
        loader.setMessage(text);
        show(loader, false);
    }

    public void showTransparentLoader() {
        showProgress(null);
    }

    public void showLoader() {
        showTransparentLoader();
    }

    public void hideLoader() {
        hide();
    }

    /** Takes away the loader of showProgress or showTransparentLoader. */
    public void hide() {
        if (loader != null) {
            loader.clearMessage();
            dismiss(loader);
            loader = null;
        }
    }

    public boolean isPopupShowing() {
        return !showing.isEmpty();
    }

    public boolean isQueueBusy() {
        return !queue.isEmpty();
    }

    /**
     * Keeps the cast panel on the screen, above the screens and below the popups: in the screens'
     * container, which slides away under the side menu.
     */
    public void setCastView(UIComponent view) {
        MainActivity activity = App.instance != null ? (MainActivity) App.instance.getCurrentActivity() : null;
        ViewGroup host = activity == null ? null : (ViewGroup) activity.screenManager.getParent();
        if (view == null || host == null || view == castView && view.getParent() == host) {
            return;
        }
        if (castView != null) {
            castView.removeFromParent();
        }
        castView = view;
        view.removeFromParent();
        host.addView(view, Math.min(1, host.getChildCount()));
    }
}
