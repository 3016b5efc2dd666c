/*
 * Builds a row of three square icon buttons (mute, volume down, volume up) and turns each tap into
 * a key code string handed to the public listener. init creates and adds the buttons, wires their
 * taps, and only then calls layoutButtons and styleButtons, both of which dereference the button
 * fields and so need them created first. Taps that arrive while listener is null are dropped.
 */
package ae.quavivik.elifeon.remote.components;

import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

public class RemoteKeysView extends UIComponent {

    protected IconButton muteButton;
    protected IconButton volumeMinusButton;
    protected IconButton volumePlusButton;

    /**
     * Set from outside after construction. Each button's tap checks it at tap time, so it can be
     * assigned or replaced at any point.
     */
    public RemoteControlPanel2.RemoteKeyListener listener;

    public RemoteKeysView(@NonNull Context context) {
        super(context);
    }

    /**
     * Places the buttons side by side using left margins, not a row layout. Each button is 50dp
     * square, so the offsets 0, 50 and 100dp make them touch edge to edge, e.g. volume plus starts
     * at size * 2 = 100dp.
     */
    protected void layoutButtons() {
        int size = dpToPx(50);

        FrameLayout.LayoutParams muteParams = new FrameLayout.LayoutParams(size, size);
        muteParams.gravity = Gravity.CENTER_VERTICAL;
        muteButton.setLayoutParams(muteParams);

        FrameLayout.LayoutParams volumeMinusParams = new FrameLayout.LayoutParams(size, size);
        volumeMinusParams.setMargins(size, 0, 0, 0);
        volumeMinusParams.gravity = Gravity.CENTER_VERTICAL;
        volumeMinusButton.setLayoutParams(volumeMinusParams);

        FrameLayout.LayoutParams volumePlusParams = new FrameLayout.LayoutParams(size, size);
        volumePlusParams.setMargins(size * 2, 0, 0, 0);
        volumePlusParams.gravity = Gravity.CENTER_VERTICAL;
        volumePlusButton.setLayoutParams(volumePlusParams);
    }

    /**
     * Sets 30dp icons inside the 50dp buttons. The icons are aligned left, centered and right, so
     * as a group they spread across the 150dp row.
     */
    protected void styleButtons() {
        int iconSize = dpToPx(30);

        muteButton.setIcon(R.drawable.remote_icn_vol_mute, 0);
        volumePlusButton.setIcon(R.drawable.remote_volume_plus, 0);
        volumeMinusButton.setIcon(R.drawable.remote_volume_minus, 0);

        muteButton.setIconLayout(iconSize, iconSize, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        volumePlusButton.setIconLayout(iconSize, iconSize, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        volumeMinusButton.setIconLayout(iconSize, iconSize, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        muteButton = new IconButton(context);
        volumeMinusButton = new IconButton(context);
        volumePlusButton = new IconButton(context);

        addView(muteButton);
        addView(volumeMinusButton);
        addView(volumePlusButton);

        // Each button maps to a fixed key code: mute sends "rc_mute", minus sends "rc_vminus" and
        // plus sends "rc_vplus". The tapped view is passed along with the key code.
        muteButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent view) {
                if (listener != null) {
                    listener.onKeyPressed("rc_mute", view);
                }
            }
        });

        volumeMinusButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent view) {
                if (listener != null) {
                    listener.onKeyPressed("rc_vminus", view);
                }
            }
        });

        volumePlusButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent view) {
                if (listener != null) {
                    listener.onKeyPressed("rc_vplus", view);
                }
            }
        });

        layoutButtons();
        styleButtons();
    }
}
