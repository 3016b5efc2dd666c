/*
 * Lays out a tablet remote-control screen on top of RemoteControlPanel2. init adds record and
 * device keys plus three inner rows (header, playback and colour buttons), setupButtons styles the
 * two extra keys, and onStateChanged positions the keys and rows from one width value.
 * onStateChanged stores contentWidth before asking the header and playback rows to lay themselves
 * out, because both inner classes read that outer field to space their buttons. Taps on the keys
 * shown here end in a RemoteKeyListener call with an "rc_" key string. setDelegate copies the
 * panel's listener into the rows, so it has to run after init has built them.
 */
package ae.quavivik.elifeon.remote.components;

import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;
import config.Theme;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

public class TabletRemoteControlPanel extends RemoteControlPanel2 {

    public RemoteKeyButton recordButton;
    public RemoteKeyButton deviceButton;
    public PlaybackControlRow playbackRow;
    /**
     * Declared with the ColorButtonsPanel type, but init stores a TransportButtonRow, whose
     * layoutButtons places the four colour keys in one line.
     */
    public ColorButtonsPanel transportRow;
    public HeaderButtonRow headerRow;
    /**
     * Width shared with the inner rows for spacing their buttons. It stays 0 until onStateChanged
     * computes it as activeId minus twice the side inset.
     */
    protected int contentWidth;

    public TabletRemoteControlPanel(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void layoutButtons() { }

    @Override
    protected void setupButtons() {
        // Icon sizes and a 30dp corner radius for the two extra keys. onStateChanged later sets
        // the same radius again, as half of its 60dp key size.
        int iconSizeD = dpToPx(19);
        int margin = dpToPx(16);
        int radius = dpToPx(30);

        super.setupButtons();

        // deviceButton gets a 19 by 16 icon box, the same pair TopButtonRow uses for its pairing
        // icon, while recordButton below gets a 19dp square.
        deviceButton.setIconLayout(iconSizeD, margin, Gravity.CENTER);
        deviceButton.setIcon(R.drawable.pairing, 0);
        deviceButton.setBorderRadius(radius);
        deviceButton.setOnTapListener(new IconButton.TapListener() {
            @Override public void onTap(UIComponent button) {
                if (delegate != null) delegate.onKeyPressed("rc_device", button);
            }
        });

        recordButton.setOnTapListener(new IconButton.TapListener() {
            @Override public void onTap(UIComponent button) {
                if (delegate != null) delegate.onKeyPressed("rc_record", button);
            }
        });
        recordButton.setIconLayout(iconSizeD, iconSizeD, Gravity.CENTER);
        recordButton.setIcon(R.drawable.record_button, 0);
        recordButton.setBorderRadius(radius);

        // The device key starts disabled and white-tinted until a caller passes true to
        // setDeviceEnabled.
        setDeviceEnabled(false);
    }

    /**
     * Enables or disables the device key and swaps its icon tint between the theme skin colour
     * when enabled and white when disabled.
     */
    public void setDeviceEnabled(boolean enabled) {
        deviceButton.setEnabled(enabled);
        deviceButton.setImageSkin(enabled ? Theme.colors.skinColor : Color.WHITE);
    }

    @Override
    protected void init(Context context) {
        // The extra keys and rows are built before super.init, so they are non-null if the
        // parent's initialisation calls overridden methods such as setupButtons that use them.
        recordButton = new RemoteKeyButton(context);
        deviceButton = new RemoteKeyButton(context);
        playbackRow = new PlaybackControlRow(context);
        transportRow = new TransportButtonRow(context);
        headerRow = new HeaderButtonRow(context);

        super.init(context);
        // Added after super.init returns, so they come later in the child order than any views the
        // parent added there.
        addView(recordButton);
        addView(deviceButton);
        addView(headerRow);
        addView(playbackRow);
        addView(transportRow);
    }

    /**
     * Places the keys with absolute margins. activeId enters only as a horizontal extent, centring
     * the 200dp pad and setting the side gaps. Example with dpToPx as identity and activeId 600:
     * top 75, padTop 145, padDiff 107, margin2 200.
     */
    @Override
    public void onStateChanged(int activeId) {
        int size = dpToPx(60);
        int size2 = dpToPx(200);
        int borderRadius = size/2;
        int margin = dpToPx(15);
        boolean portrait = isPortrait();

        // top puts the pad one key plus 15dp below the top edge. padTop is the pad's top plus half
        // of (pad minus key), here 75 + 70 = 145.
        int top = margin+size;
        int padSize = size2 - size;
        int padTop = top + padSize/2;
        // padDiff is padTop times sin 48°, e.g. (int)(145 × 0.743) = 107. Portrait mode uses it as
        // the side inset of the record and device keys.
        int padDiff = (int) (padTop*Math.sin(Math.toRadians(48)));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        homeButton.setLayoutParams(lp);
        homeButton.setBorderRadius(borderRadius);

        lp = new FrameLayout.LayoutParams(size2, size2);
        lp.setMargins(0, top, 0, 0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        directionalPad.setLayoutParams(lp);
        directionalPad.setBorderRadius(size2/2);

        // margin2 is the gap on each side of the centred pad: (600 − 200)/2 = 200. In portrait,
        // the numpad and menu keys move one key width further in, to 140.
        int margin2 = (activeId - size2)/2;
        int rightMargin = portrait ? margin2 - size : margin2;

        lp = new FrameLayout.LayoutParams(size, size);
        // numpadButton keeps FrameLayout's default top-left placement, so rightMargin is its left
        // offset. menuButton mirrors it from the right edge.
        lp.setMargins(rightMargin, borderRadius,0,0);
        numpadButton.setLayoutParams(lp);
        numpadButton.setBorderRadius(borderRadius);

        lp = new FrameLayout.LayoutParams(size, size);
        lp.setMargins(0, borderRadius, rightMargin, 0);
        lp.gravity = Gravity.RIGHT;
        menuButton.setLayoutParams(lp);
        menuButton.setBorderRadius(borderRadius);

        lp = new FrameLayout.LayoutParams(size, size);
        // Standby and back sit mirrored left and right. Landscape puts them one key inside the pad
        // gap, 75dp down. Portrait averages the numpad inset with padDiff and padTop with the key
        // radius, e.g. (140 + 107)/2 = 123 across and (145 + 30)/2 = 87 down.
        int margin4_1 = (!portrait) ? margin2 - size : (rightMargin + padDiff)/2 ;
        int margin4_2 = (!portrait) ? borderRadius*2+margin : (padTop + borderRadius)/2 ;
        lp.setMargins(margin4_1, margin4_2,0,0);
        lp.gravity = Gravity.LEFT;
        standbyButton.setLayoutParams(lp);
        standbyButton.setBorderRadius(borderRadius);

        lp = new FrameLayout.LayoutParams(size, size);
        lp.setMargins(0, margin4_2, margin4_1, 0);
        lp.gravity = Gravity.RIGHT;
        backButton.setLayoutParams(lp);
        backButton.setBorderRadius(borderRadius);

        lp = new FrameLayout.LayoutParams(size, size);
        // In landscape, padDiff is replaced by the pad gap minus a key and a half, 200 − 60 − 30 =
        // 110. That value then drives both the record/device inset and contentWidth.
        if (!portrait) {
            padDiff = margin2 - size - borderRadius;
        }
        lp.setMargins(padDiff, padTop,0,0);
        recordButton.setLayoutParams(lp);
        recordButton.setBorderRadius(borderRadius);

        lp = new FrameLayout.LayoutParams(size, size);
        lp.setMargins(0, padTop, padDiff,0);
        lp.gravity = Gravity.RIGHT;
        deviceButton.setLayoutParams(lp);
        deviceButton.setBorderRadius(borderRadius);

        int margin6 = padDiff;
        // contentWidth is the width left after both insets, 600 − 2 × 107 = 386 in the portrait
        // example. It must be set before the row layoutButtons calls below, which read it.
        contentWidth = activeId-margin6*2;

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The header spans the width between the two
        // insets and starts below the pad, at 30 + 60 + 200 = 290.
        lp = new FrameLayout.LayoutParams(-1, -2);
        lp.setMargins(margin6, margin*2+size+size2,  margin6,0);
        headerRow.setLayoutParams(lp);
        headerRow.layoutButtons();

        // The playback row is one key wider than contentWidth, so its background reaches half a
        // key past the button area on each side. It starts one key plus 15dp below the header, at
        // 365.
        lp = new FrameLayout.LayoutParams(contentWidth+size, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, size*2+margin*3+size2, 0, 0);
        playbackRow.setLayoutParams(lp);
        playbackRow.layoutButtons();

        lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // The colour row is centred one key plus 30dp below the playback row, at 455, with a 15dp
        // bottom margin.
        lp.setMargins(0, size*3+margin*5+size2, 0, dpToPx(15));
        transportRow.setLayoutParams(lp);
    }

    /**
     * Stores the listener on the panel and copies it into each row, which dereferences the rows
     * and so needs init to have run. Assigning the panel's delegate field alone later does not
     * reach the rows.
     */
    @Override
    public void setDelegate(RemoteKeyListener delegate) {
        this.delegate = delegate;
        transportRow.delegate = delegate;
        playbackRow.listener = delegate;
        headerRow.listener = delegate;
    }

    /**
     * A panel containing buttons starting from language button to volume button
     */
    public class HeaderButtonRow extends RemoteKeysView {

        protected RemoteKeyButton languageButton, subtitlesButton;

        public HeaderButtonRow(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void layoutButtons() {
            int size = dpToPx(60);
            FrameLayout.LayoutParams lp;
            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            languageButton.setLayoutParams(lp);

            // Five 60dp keys share four equal gaps across contentWidth, with volume-plus pinned
            // right. For 386 the gap is (386 − 300)/4 = 21, giving offsets 0, 81, 162 and 243, and
            // 326 for the right-pinned key in a 386-wide row.
            int margin = (contentWidth-size*2-size*3)/4;

            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMargins(margin+size, 0,0,0);
            subtitlesButton.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMargins((margin+size)*2, 0,0,0);
            muteButton.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(size, size);
            lp.setMargins((margin+size)*3, 0,0,0);
            lp.gravity = Gravity.CENTER_VERTICAL;
            volumeMinusButton.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            volumePlusButton.setLayoutParams(lp);
        }

        @Override
        protected void styleButtons() {
            int iconSizeS = dpToPx(30);
            muteButton.setIcon(R.drawable.mute_btn, 0);
            volumePlusButton.setIcon(R.drawable.plus_btn, 0);
            volumeMinusButton.setIcon(R.drawable.minus_btn, 0);
            muteButton.setIconLayout(iconSizeS, iconSizeS, Gravity.CENTER);
            volumePlusButton.setIconLayout(iconSizeS, iconSizeS, Gravity.CENTER);
            volumeMinusButton.setIconLayout(iconSizeS, iconSizeS, Gravity.CENTER);

            languageButton.setIcon(R.drawable.language, 0);
            subtitlesButton.setIcon(R.drawable.subtitle, 0);
            languageButton.setIconLayout(iconSizeS, iconSizeS, Gravity.CENTER);
            languageButton.showHighlight = false;
            subtitlesButton.setIconLayout(iconSizeS, iconSizeS, Gravity.CENTER);
            subtitlesButton.showHighlight = false;
        }

        @Override
        protected void init(Context context) {
            // Created before super.init and added after it, in the same order the panel uses for
            // its own extra keys.
            languageButton = new RemoteKeyButton(context);
            subtitlesButton = new RemoteKeyButton(context);

            super.init(context);
            addView(languageButton);
            addView(subtitlesButton);

            // These two taps go straight to the enclosing panel's delegate rather than to the
            // row's listener field, so they follow whatever the panel's delegate field holds at
            // tap time.
            languageButton.setOnTapListener(new IconButton.TapListener() {
                @Override public void onTap(UIComponent button) {
                    if (TabletRemoteControlPanel.this.delegate != null) TabletRemoteControlPanel.this.delegate.onKeyPressed("rc_language", button);
                }
            });
            subtitlesButton.setOnTapListener(new IconButton.TapListener() {
                @Override public void onTap(UIComponent button) {
                    if (TabletRemoteControlPanel.this.delegate != null) TabletRemoteControlPanel.this.delegate.onKeyPressed("rc_subtitles", button);
                }
            });
        }
    }

    /**
     * A panel containing a rounded rectangle shaped background with the transport controls inside(play, stop,
     * previous, next, forward, and rewind).
     */
    public class PlaybackControlRow extends TransportControls {

        public PlaybackControlRow(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void layoutButtons() {
            int size = dpToPx(60);

            FrameLayout.LayoutParams lp;
            // Six 60dp keys share five equal gaps across contentWidth. For 386: margin = (386 −
            // 360)/5 = 5 and inset = 65, giving left offsets 0, 65, 130, 195 and 260, with next
            // pinned right.
            int margin = (contentWidth - size*6)/5;
            int inset = margin+size;

            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.LEFT;
            previousButton.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.LEFT;
            lp.setMargins(inset, 0, 0, 0);
            fastBackwardButton.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(size, size);
            lp.setMargins(inset*2, 0, 0, 0);
            lp.gravity = Gravity.CENTER_VERTICAL;
            stopButton.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMargins(inset*3, 0, 0, 0);
            playPauseButton.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMargins(inset*4, 0, 0, 0);
            fastForwardButton.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            nextButton.setLayoutParams(lp);

            // The buttons sit in a centred, contentWidth-wide container. The background is one key
            // wider and pinned top-left, which leaves half a key of background on each side.
            lp = new FrameLayout.LayoutParams(contentWidth, -2);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            buttonContainer.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(contentWidth+size, size);
            bgImage.setLayoutParams(lp);
        }

        @Override
        protected void setupIcons() {
            int iconSizeS = dpToPx(30);
            int iconSizeT = dpToPx(16);

            fastBackwardButton.setIconLayout(iconSizeS, iconSizeS, Gravity.CENTER);
            previousButton.setIconLayout(iconSizeS, iconSizeS, Gravity.CENTER);
            fastForwardButton.setIconLayout(iconSizeS, iconSizeS, Gravity.CENTER);
            nextButton.setIconLayout(iconSizeS, iconSizeS, Gravity.CENTER);
            playPauseButton.setIconLayout(iconSizeT, iconSizeT, Gravity.CENTER);;
            stopButton.setIconLayout(iconSizeT, iconSizeT, Gravity.CENTER);

            fastBackwardButton.setIcon(R.drawable.backward_btn, 0);
            fastForwardButton.setIcon(R.drawable.forward_btn, 0);
            playPauseButton.setIcon(R.drawable.pause_btn, 0);
            stopButton.setIcon(R.drawable.stop_btn, 0);
            previousButton.setIcon(R.drawable.prev_btn, 0);
            nextButton.setIcon(R.drawable.next_btn, 0);

            bgDrawable.setCornerRadius(iconSizeS);
            // Clears the highlight on all six keys, as the base setupIcons also does.
            super.resetSelection();
        }
    }

    /**
     * 4 color buttons
     */
    public class TransportButtonRow extends ColorButtonsPanel {

        public TransportButtonRow(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void layoutButtons() {
            // Four 60dp colour keys sit side by side with no gaps, starting half a key in, at left
            // offsets 30, 90, 150 and 210.
            int size = dpToPx(60);
            int margin = size/2;
            FrameLayout.LayoutParams lp;

            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMargins(margin, 0, 0, 0);
            redButton.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMargins(margin+size, 0,0,0);
            greenButton.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMargins(margin+size*2, 0, 0,0);
            yellowButton.setLayoutParams(lp);

            lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMargins(margin+size*3, 0, 0, 0);
            blueButton.setLayoutParams(lp);

            // The background is 30 + 240 + 30 = 300 wide, leaving a 30dp end on each side that
            // matches its 30dp corner radius.
            lp = new FrameLayout.LayoutParams(margin*2+size*4, size);
            backgroundImage.setLayoutParams(lp);
            backgroundDrawable.setCornerRadius(margin);
            backgroundImage.setImageDrawable(backgroundDrawable);
        }

        @Override
        protected void setupColors() {
            super.setupColors();
            backgroundDrawable.setCornerRadius(dpToPx(30));
            resetButtons();
            setImagesBorderRadius(dpToPx(30));
        }
    }
}
