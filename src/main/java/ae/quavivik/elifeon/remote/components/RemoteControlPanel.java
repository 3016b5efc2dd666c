/*
 * Stacks a top button row and a 100dp footer of color buttons, and turns taps into key names for a
 * RemoteControlPanel2.RemoteKeyListener. Each of the four top-row buttons sends its own key string
 * together with the tapped component. setDelegate hands the same listener to the footer, and the
 * pairing button starts disabled.
 */
package ae.quavivik.elifeon.remote.components;

import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.IconButton;
import config.Theme;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class RemoteControlPanel extends UIComponent {

    public TopButtonRow remote;
    public ColorButtonsPanel footer;

    /**
     * Null until setDelegate is called; until then, taps on the top row are ignored.
     */
    protected RemoteControlPanel2.RemoteKeyListener delegate;

    public RemoteControlPanel(@NonNull Context context) {
        super(context);
    }

    /**
     * Affects only the pairing button, tinting it activeSkin when enabled and white when disabled.
     */
    public void setPanelEnabled(boolean enabled) {
        this.remote.pairingButton.setEnabled(enabled);
        this.remote.pairingButton.setImageSkin(enabled ? Theme.Colors.activeSkin : Color.WHITE);
    }

    /**
     * The top row shrinks from 100dp to 50dp when the screen height, minus the header and footer
     * heights, is less than 100dp plus 400dp, which is 500dp.
     */
    protected void layoutPanels() {
        int topPanelHeight = dpToPx(100);
        int panelPadding = dpToPx(400);

        /**
         * adjust top button row panel height, for smaller screens
         */
        if ((getScreenHeight() - dpToPx(Theme.headerHeight + Theme.footerHeight)) < (topPanelHeight + panelPadding)) {
            topPanelHeight = dpToPx(50);
        }

        // The footer stays 100dp tall at the bottom, whatever height the top row gets.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(100));
        params.gravity = Gravity.BOTTOM;
        this.footer.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topPanelHeight);
        this.remote.setLayoutParams(params);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        this.remote = new TopButtonRow(context);
        this.footer = new ColorButtonsPanel(context);
        addView(this.remote);
        addView(this.footer);
        layoutPanels();

        this.remote.pairingButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent cell) {
                if (delegate != null) {
                    delegate.onKeyPressed("rc_device", cell);
                }
            }
        });

        this.remote.settingsButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent cell) {
                if (delegate != null) {
                    // The settings button sends "rc_record", so the listener receives that name
                    // for it.
                    delegate.onKeyPressed("rc_record", cell);
                }
            }
        });
        this.remote.subtitlesButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent cell) {
                if (delegate != null) {
                    delegate.onKeyPressed("rc_subtitles", cell);
                }
            }
        });

        this.remote.languageButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent cell) {
                if (delegate != null) {
                    delegate.onKeyPressed("rc_language", cell);
                }
            }
        });

        // The pairing button stays disabled and white until setPanelEnabled(true) is called.
        setPanelEnabled(false);
    }

    /**
     * Use this rather than assigning delegate directly, because the footer keeps its own reference
     * and only this method updates it.
     */
    public void setDelegate(RemoteControlPanel2.RemoteKeyListener keyListener) {
        this.delegate = keyListener;
        this.footer.delegate = this.delegate;
    }
}
