/*
 * Settings screen for backend URLs and connection flags, backed by PrefsHelper. init builds a
 * vertical list inside a scroll view: three URL fields, three labelled switches, a play row with a
 * button, and a play URL field. It reads the switch states from preferences, gives the switches
 * rounded drawables, wires listeners, and finally calls layoutViews. Switches write their
 * preference as soon as they are toggled, but URL text is written only by Done (nav id 1); Back
 * (id 0) discards edits. viewWillAppear refills the fields from preferences each time the screen
 * is shown.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.ETEditText;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.annotation.NonNull;

import app.reminder.EventBus;
import app.util.FontManager;
import app.util.PrefsHelper;
import com.huawei.phone.elife.R;
import config.Theme;

import org.json.JSONObject;

/**
 * BackendSettingsView
 * Screen for configuring backend URLs and related flags.
 **/
public class BackendSettingsView extends UIComponent {

    protected ScrollView scrollView;
    protected LinearLayout contentLayout;
    /**
     * Text labels on the left of each row. Despite their names, only the switches hold the on/off
     * state.
     */
    protected FormLabel edsToggle,playToggle, v6Toggle, httpsToggle;
    /**
     * Three switches only; the play row holds playButton instead.
     */
    protected Switch edsSwitch, httpsSwitch, v6Switch;
    protected FrameLayout v6Row, edsRow, httpsRow,playRow;
    protected ETEditText backendUrlInput;
    protected ETEditText v2BackendUrlInput;
    protected ETEditText edsMgwUrlInput;
    protected ETEditText playUrlInput;
    /**
     * Kept as fields so the update*Colors methods can recolor them on every toggle without
     * replacing the drawables.
     */
    private GradientDrawable edsThumb, edsTrack;
    private GradientDrawable v6Thumb, v6Track;
    private GradientDrawable httpsThumb, httpsTrack;
    protected IconButton playButton;
    public BackendSettingsView(@NonNull Context context) {
        super(context);
    }


 // Layout
    private void layoutViews() {
        // On tablets the screen is a 320dp column centered horizontally; on phones it fills the
        // parent.
        FrameLayout.LayoutParams lp;
        if (isTablet()) {
            lp = new FrameLayout.LayoutParams(dpToPx(320), FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        setLayoutParams(lp);
        // The scroll view wraps its content height, so the screen is only as tall as the list when
        // that fits.
        FrameLayout.LayoutParams svParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        scrollView.setLayoutParams(svParams);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentLayout.setLayoutParams(contentParams);
        int margin = dpToPx(15);
        int height = dpToPx(50);
        // These must be LinearLayout.LayoutParams because the fields sit in contentLayout, a
        // LinearLayout. Height is 50dp with 15dp side margins.
        ViewGroup.MarginLayoutParams edsMgnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
        // This field is the first child of contentLayout, so its 65dp top margin pushes the whole
        // list down.
        int edsMgm_top= dpToPx(65);
        edsMgnParams.setMargins(margin,edsMgm_top,margin,0);
        edsMgwUrlInput.setLayoutParams(edsMgnParams);
        ViewGroup.MarginLayoutParams v6BackLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        v6BackLp.setMargins(margin, 0, margin, 0);
        backendUrlInput.setLayoutParams(v6BackLp);
        ViewGroup.MarginLayoutParams v2BackLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        v2BackLp.setMargins(margin, 0, margin, 0);
        v2BackendUrlInput.setLayoutParams(v2BackLp);
        LinearLayout.LayoutParams edsRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
        edsRowParams.topMargin = 0;
        edsRow.setLayoutParams(edsRowParams);

        // Rows are FrameLayouts, so label and switch positions come from gravity and margins.
        // Labels sit 10 + 15 = 25dp from the left edge.
        FrameLayout.LayoutParams edsLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int lMargin = dpToPx(10);
        edsLabelParams.leftMargin = lMargin + margin;
        edsLabelParams.gravity = Gravity.START;
        edsToggle.setLayoutParams(edsLabelParams);
        edsToggle.getLabel().setGravity(Gravity.CENTER_VERTICAL);

        // The switch is 100dp wide and fills the row height, with a 25dp right margin. The second
        // gravity assignment replaces the first, so it is anchored at END.
        FrameLayout.LayoutParams edsSwitchParams = new FrameLayout.LayoutParams(dpToPx(100), ViewGroup.LayoutParams.MATCH_PARENT);
        edsSwitchParams.gravity = Gravity.CENTER_VERTICAL;
        int rMargin = dpToPx(10);
        edsSwitchParams.rightMargin = rMargin + margin;
        edsSwitchParams.gravity = Gravity.END;
        edsSwitch.setLayoutParams(edsSwitchParams);
        edsSwitch.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams v6SwitchRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
        v6SwitchRowParams.topMargin = 0;
        v6Row.setLayoutParams(v6SwitchRowParams);

        FrameLayout.LayoutParams v6SwitchLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int v6lMargin = dpToPx(10);
        v6SwitchLabelParams.leftMargin = v6lMargin + margin;
        v6SwitchLabelParams.gravity = Gravity.START;
        v6Toggle.setLayoutParams(v6SwitchLabelParams);
        v6Toggle.getLabel().setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams v6SwitchParams = new FrameLayout.LayoutParams(dpToPx(100), ViewGroup.LayoutParams.MATCH_PARENT);
        v6SwitchParams.gravity = Gravity.CENTER_VERTICAL;
        int v6RMargin = dpToPx(10);
        v6SwitchParams.rightMargin = v6RMargin + margin;
        v6SwitchParams.gravity = Gravity.END;
        v6Switch.setLayoutParams(v6SwitchParams);
        v6Switch.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams httpsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
        httpsParams.topMargin = 0;
        httpsRow.setLayoutParams(httpsParams);

        FrameLayout.LayoutParams httpsLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int httpslMargin = dpToPx(10);
        httpsLabelParams.leftMargin = httpslMargin + margin;
        httpsLabelParams.gravity = Gravity.START;
        httpsToggle.setLayoutParams(httpsLabelParams);
        httpsToggle.getLabel().setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams httpsSwitchParams = new FrameLayout.LayoutParams(dpToPx(100), ViewGroup.LayoutParams.MATCH_PARENT);
        httpsSwitchParams.gravity = Gravity.CENTER_VERTICAL;
        int httpsRMargin = dpToPx(10);
        httpsSwitchParams.rightMargin = httpsRMargin + margin;
        httpsSwitchParams.gravity = Gravity.END;
        httpsSwitch.setLayoutParams(httpsSwitchParams);
        httpsSwitch.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams playRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
        playRowParams.topMargin = 0;
        playRow.setLayoutParams(playRowParams);

        FrameLayout.LayoutParams playLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int lPlayMargin = dpToPx(10);
        playLabelParams.leftMargin = lPlayMargin+margin;
        playLabelParams.gravity = Gravity.START;
        playToggle.setLayoutParams(playLabelParams);
        playToggle.getLabel().setGravity(Gravity.CENTER_VERTICAL);

        // The play button is 55dp square inside a 50dp row, and sits 25dp from the right edge.
        int playSize = dpToPx(55);
        FrameLayout.LayoutParams playBtnParams = new FrameLayout.LayoutParams(playSize, playSize);
        playBtnParams.gravity = Gravity.CENTER_VERTICAL;
        int playLMargin = dpToPx(10);
        playBtnParams.rightMargin = playLMargin+margin;
        playBtnParams.gravity = Gravity.END;
        playButton.setLayoutParams(playBtnParams);

        // The play URL field follows the play row and uses the same 50dp height and 15dp side
        // margins as the other URL fields.
        ViewGroup.MarginLayoutParams playLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        playLp.setMargins(margin, 0, margin, 0);
        playUrlInput.setLayoutParams(playLp);

    }


    /**
     * The track takes the palette's active or inactive color from the given state, and the thumb
     * stays white. It is called once in init and on every toggle so the color follows the switch.
     */
    private void updateEdsColors(boolean on) {
        edsTrack.setColor(on ? Theme.palette.activeColor : Theme.palette.inactiveColor);
        edsThumb.setColor(Color.WHITE);
    }


    /**
     * Same scheme as updateEdsColors, for the V6 switch.
     */
    private void updateV6Colors(boolean on) {
        v6Track.setColor(on ? Theme.palette.activeColor : Theme.palette.inactiveColor);
        v6Thumb.setColor(Color.WHITE);
    }


    /**
     * Same scheme as updateEdsColors, for the HTTPS switch.
     */
    private void updateHttpsColors(boolean on) {
        httpsTrack.setColor(on ? Theme.palette.activeColor : Theme.palette.inactiveColor);
        httpsThumb.setColor(Color.WHITE);
    }


    /** Saves the entered backend URLs into preferences and exits the screen. */
    protected void saveBackendUrls() {
        // Values are stored as read, with no check for empty or malformed URLs. The screen then
        // pops with animation.
        String backendUrl = backendUrlInput.getText();
        String v2BackendUrl = v2BackendUrlInput.getText();
        String edS_MWG_BackUrl = edsMgwUrlInput.getText();
        String playUrl = playUrlInput.getText();

        PrefsHelper.putString("V2_BACKEND_URL", v2BackendUrl);
        PrefsHelper.putString("BACKEND_URL", backendUrl);
        PrefsHelper.putString("EDS_MWG_BACKEND_URL", edS_MWG_BackUrl);
        PrefsHelper.putString("PLAY_INPUT_URL", playUrl);

        popComponent(true);
    }

    // Lifecycle
    @Override
    protected void init(Context context) {
        super.init(context);

        // Build order sets the on-screen order: the EDS MGW field first, then V6, V2, the three
        // switch rows, the play row and the play URL field.
        scrollView = new ScrollView(context);
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);
        edsMgwUrlInput = new ETEditText(context);
        edsMgwUrlInput.setPlaceHolder("OTT EDS MGW");
        contentLayout.addView(edsMgwUrlInput);

        // V6 URL
        backendUrlInput = new ETEditText(context);
        backendUrlInput.setPlaceHolder("Enter V6 Backend url");
        contentLayout.addView(backendUrlInput);

        // V2 URL
        v2BackendUrlInput = new ETEditText(context);
        v2BackendUrlInput.setPlaceHolder("Enter V2 Backend url");
        contentLayout.addView(v2BackendUrlInput);

        edsRow = new FrameLayout(context);
        contentLayout.addView(edsRow);

        edsToggle = new FormLabel(context);
        edsToggle.setText("USE OTT EDS MGW");
        edsRow.addView(edsToggle);

        edsSwitch = new Switch(context);
        edsRow.addView(edsSwitch);

        v6Row = new FrameLayout(context);
        contentLayout.addView(v6Row);

        v6Toggle = new FormLabel(context);
        v6Toggle.setText("USE V6");
        v6Row.addView(v6Toggle);

        v6Switch = new Switch(context);
        v6Row.addView(v6Switch);

        httpsRow = new FrameLayout(context);
        contentLayout.addView(httpsRow);

        httpsToggle = new FormLabel(context);
        httpsToggle.setText("USE HTTPS");
        httpsRow.addView(httpsToggle);

        httpsSwitch = new Switch(context);
        httpsRow.addView(httpsSwitch);
        // States are set before any listener is attached, so filling them here writes nothing back
        // to preferences.
        boolean useEdsMgw = PrefsHelper.getBooleanPref("USE_EDS_MGW");
        edsSwitch.setChecked((useEdsMgw));

        // On first run USE_V6 is missing, so it is stored as true and the switch starts on. Later
        // runs read the stored value.
        if (!PrefsHelper.hasPref("USE_V6")) {
            PrefsHelper.putBoolean("USE_V6", true);
            v6Switch.setChecked(true);
        } else {
            boolean useV6 = PrefsHelper.getBooleanPref("USE_V6");
            v6Switch.setChecked((useV6));
        }

        boolean useHttps = PrefsHelper.getBooleanPref("USE_HTTPS");
        httpsSwitch.setChecked((useHttps));

        playRow = new FrameLayout(context);
        contentLayout.addView(playRow);

        playToggle = new FormLabel(context);
        playToggle.setText("PLAY URL");
        playRow.addView(playToggle);

        playButton = new IconButton(context);
        int iconSize = dpToPx(50);
        playButton.setIcon(R.drawable.play_button, 0);
        playButton.setIconLayout(iconSize, iconSize, Gravity.CENTER);
        playRow.addView(playButton);

        playUrlInput = new ETEditText(context);
        playUrlInput.setPlaceHolder("Enter Play Url");
        contentLayout.addView(playUrlInput);

        edsThumb = new GradientDrawable();
        edsTrack = new GradientDrawable();

        v6Thumb = new GradientDrawable();
        httpsThumb = new GradientDrawable();

        v6Track = new GradientDrawable();
        httpsTrack = new GradientDrawable();

        // Thumbs are 28dp squares with a 14dp corner radius, which makes them circles. Tracks use
        // the same radius to match.
        edsThumb.setSize(dpToPx(28), dpToPx(28));
        edsThumb.setCornerRadius(dpToPx(14));
        edsSwitch.setThumbDrawable(edsThumb);

        v6Thumb.setSize(dpToPx(28), dpToPx(28));
        v6Thumb.setCornerRadius(dpToPx(14));
        v6Switch.setThumbDrawable(v6Thumb);

        httpsThumb.setSize(dpToPx(28), dpToPx(28));
        httpsThumb.setCornerRadius(dpToPx(14));
        httpsSwitch.setThumbDrawable(httpsThumb);

        edsTrack.setCornerRadius(dpToPx(14));
        edsSwitch.setTrackDrawable(edsTrack);
        // Colors are applied after the track drawable is attached and the checked state is loaded,
        // so the first paint matches the stored preference.
        updateEdsColors(edsSwitch.isChecked());

        v6Track.setCornerRadius(dpToPx(14));
        v6Switch.setTrackDrawable(v6Track);
        updateV6Colors(v6Switch.isChecked());

        httpsTrack.setCornerRadius(dpToPx(14));
        httpsSwitch.setTrackDrawable(httpsTrack);
        updateHttpsColors(httpsSwitch.isChecked());

        edsSwitch.setSwitchTypeface(FontManager.getFont(0), Typeface.BOLD);
        edsSwitch.setSwitchTextAppearance(context, R.style.SwitchTheme);

        v6Switch.setSwitchTypeface(FontManager.getFont(0), Typeface.BOLD);
        v6Switch.setSwitchTextAppearance(context, R.style.SwitchTheme);

        httpsSwitch.setSwitchTypeface(FontManager.getFont(0), Typeface.BOLD);
        httpsSwitch.setSwitchTextAppearance(context, R.style.SwitchTheme);

        // Each toggle writes its preference at once, independent of Done, then recolors the track.
        edsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsHelper.putBoolean("USE_EDS_MGW", isChecked);
                updateEdsColors(isChecked);
            }
        });

        v6Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsHelper.putBoolean("USE_V6", isChecked);
                updateV6Colors(isChecked);
            }
        });

        httpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsHelper.putBoolean("USE_HTTPS", isChecked);
                updateHttpsColors(isChecked);
            }
        });
        // An empty or null play URL shows a popup and stops. Otherwise the URL is saved to
        // PLAY_INPUT_URL right away, even without Done, and a fullscreen player is pushed with it.
        playButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent view) {
                String urlStr = playUrlInput.getText();

                if (urlStr == null || urlStr.isEmpty()) {
                    App.instance.showPopup("Please input Play Url",false);
                    return;
                }
                PrefsHelper.putString("PLAY_INPUT_URL", urlStr);

                FullscreenPlayerView playerView = new FullscreenPlayerView(context);
                playerView.setPlayUrl(urlStr);

                pushComponent(playerView, true);
            }
        });
        // Runs last because it sets layout params on every view created above; called earlier, it
        // would hit null fields.
        layoutViews();
    }

    // Navigation
    @Override
    public void onNavBarClick(int id, JSONObject payload) {
        super.onNavBarClick(id, payload);
        switch (id) {
            case 0:
                EventBus.publish("CLOSE_KEYBOARD");
                popComponent(true);
                break;
            case 1:
                EventBus.publish("CLOSE_KEYBOARD");
                saveBackendUrls();
                break;
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        // The nav bar is reset on every appearance: a back button, a localized "done" right button
        // and the title.
        mNavigationView.clearButtons();
        mNavigationView.showBackButton();
        mNavigationView.showRightButton(localize("done"));
        mNavigationView.setTitle("CHANGE BACKEND URL");

        // Fields are refilled from preferences on each appearance. A missing preference (null)
        // leaves the field's current text unchanged.
        String backEnd_Url = PrefsHelper.getStringPref("BACKEND_URL");
        if (backEnd_Url != null) backendUrlInput.setText(backEnd_Url);

        String v2BackEnd_Url = PrefsHelper.getStringPref("V2_BACKEND_URL");
        if (v2BackEnd_Url != null) v2BackendUrlInput.setText(v2BackEnd_Url);

        String edS_MWG_BACKEND_URL_V = PrefsHelper.getStringPref("EDS_MWG_BACKEND_URL");
        if (edS_MWG_BACKEND_URL_V != null) edsMgwUrlInput.setText(edS_MWG_BACKEND_URL_V);

        String playUrl = PrefsHelper.getStringPref("PLAY_INPUT_URL");
        if (playUrl != null) playUrlInput.setText(playUrl);

        // Phones are locked to portrait and tablets to landscape.
        if (!isTablet()) {
            requestPortraitOnly();
        } else {
            requestLandscapeOnly();
        }
    }
}
