/*
 * A layout variant that keeps the channel list and the remote on screen together, with the volume,
 * transport and keypad panels removed. In portrait, the remote fills the top half, then comes a
 * 1px accent divider, with the list below. In landscape, the list takes a side panel on the left
 * and the remote fills the rest. The layout is redone on init, on configuration change and on each
 * appearance.
 */
package ae.quavivik.elifeon.remote;

import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import config.Theme;

public class RemoteScreenLayout extends RemoteScreen implements UIComponent.KeyboardListener {

    protected FrameLayout container;

    public RemoteScreenLayout(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void layoutPanels() {
        boolean portrait = this.isPortrait();
        int w = getScreenWidth(portrait);
        int h = getScreenHeight(portrait);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(0, dpToPx(Theme.navBarHeight), 0, 0);
        setLayoutParams(params);

        int bx = 0;

        if (portrait) {
            // Height below the nav bar is split in two and the odd pixel goes to the remote. For
            // example, if 1801px remain, topH is 900 and margin is 901, so the divider sits at 901
            // and the list starts at 902.
            int topH = (h - dpToPx(Theme.navBarHeight)) / 2;
            int margin = h - topH - dpToPx(Theme.navBarHeight);

            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, topH);
            params.setMargins(0, margin + dpToPx(1), 0, 0);
            listView.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1));
            params.setMargins(0, margin, 0, 0);
            container.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, margin);
            contentLayout.setLayoutParams(params);

        } else {

            // In landscape the list is Theme.sidePanelWidth wide. The divider sits at that offset,
            // and the remote starts 1dp after it with the remaining width.
            bx = dpToPx(Theme.sidePanelWidth);
            params = new FrameLayout.LayoutParams(bx, LayoutParams.MATCH_PARENT);
            listView.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(dpToPx(1), LayoutParams.MATCH_PARENT);
            params.setMargins(bx, 0, 0, 0);
            container.setLayoutParams(params);

            int margin = bx;
            w = w - margin;

            params = new FrameLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
            params.setMargins(margin + dpToPx(1), 0, 0, 0);
            contentLayout.setLayoutParams(params);

        }

        params = new FrameLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        remoteControl.setLayoutParams(params);
        // The remote gets the width left for it: the full screen width in portrait, or the width
        // beside the list in landscape.
        remoteControl.onStateChanged(w);
    }


    /**
     * Empty, so appearing selects no tab and no panel switch removes the list.
     */
    @Override
    protected void selectDefaultTab() {
    }

    @Override
    protected void init(Context context) {
        // Created before super.init because super.init calls this class's layoutPanels, which sets
        // the divider's layout parameters.
        container = new FrameLayout(context);
        addView(container);
        super.init(context);

        // The list stays on screen for good, unlike the tab-driven base screen.
        addView(listView);
        commandPanel.removeFromParent();
        keypadPanel.removeFromParent();
        volumeKeys.removeFromParent();

        container.setBackgroundColor(Theme.Colors.accent);
        layoutPanels();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutPanels();
    }

    @Override
    public void onKeyboardShown() {

    }

    @Override
    public void onKeyboardHidden() {

    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Auto orientation is requested here, and layoutPanels then lays out for the current
        // orientation.
        requestAutoOrientation();
        mNavigationView.setTitle(localize("elife"));

        layoutPanels();
    }
}
