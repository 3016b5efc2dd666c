/*
 * Shows one settings row whose switch chooses whether downloads go to the SD card, stored as the
 * boolean preference USE_SD_CARD. init builds the row, restyles the switch with rounded drawables
 * whose track colour follows the checked state, and installs a listener that saves each change.
 * Turning the switch on when DownloadManager reports no external storage flips it back off, stores
 * false and shows an error popup. layoutViews sizes everything once at the end of init, and
 * viewWillAppear sets up the navigation bar and locks the orientation.
 */
package app.screens;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.annotation.NonNull;

import app.util.FontManager;
import app.util.PrefsHelper;

import com.huawei.phone.elife.R;

import config.Theme;

import org.json.JSONObject;

public class SdCardSettingsView extends UIComponent {

    protected ScrollView scrollView;
    protected LinearLayout contentLayout;
    protected FrameLayout switchRow;
    protected FormLabel sdCardLabel;
    protected FormLabel downloadLabel;
    protected Switch sdCardSwitch;
    /**
     * Kept as fields so updateSwitchColors can recolour them after they are installed on the
     * switch.
     */
    private GradientDrawable trackDrawable;
    private GradientDrawable thumbDrawable;

    public SdCardSettingsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Tablets get a 320dp centred column and phones the full screen. Inside the 70dp row, the
     * title sits at the top and the description at the bottom, both inset 25dp (15 + 10) from the
     * start. The 100dp-wide switch is pinned to the end with the same inset.
     */
    private void layoutViews(){
        FrameLayout.LayoutParams lp;
        LinearLayout.LayoutParams llp;

        // -1 is MATCH_PARENT.
        int width = -1;
        int minSpace = dpToPx(15);
        int height = dpToPx(70);
        int top = dpToPx(Theme.contentTopMargin);

        if(isTablet()){
            lp = new FrameLayout.LayoutParams(dpToPx(320), FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        }
        else{
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        }

        this.setLayoutParams(lp);
        scrollView.setLayoutParams(  new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        llp = new LinearLayout.LayoutParams(width, height);
        llp.setMargins(0, top, 0, 0);
        switchRow.setLayoutParams(llp);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(minSpace + dpToPx(10), dpToPx(15), 0, 0);
        lp.gravity = Gravity.TOP;
        sdCardLabel.setLayoutParams(lp);
        sdCardLabel.getLabel().setGravity(Gravity.CENTER_VERTICAL);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(minSpace + dpToPx(10), 0, 0, dpToPx(15));
        lp.gravity = Gravity.BOTTOM;
        downloadLabel.setLayoutParams(lp);
        downloadLabel.getLabel().setGravity(Gravity.CENTER_VERTICAL);

        lp = new FrameLayout.LayoutParams(dpToPx(100), FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.rightMargin = minSpace + dpToPx(10);
        // This assignment overwrites the CENTER_VERTICAL above, so END is the gravity that takes
        // effect; the switch centres its own content below.
        lp.gravity = Gravity.END;
        sdCardSwitch.setLayoutParams(lp);
        sdCardSwitch.setGravity(Gravity.CENTER);

    }

    @Override
    protected void init(Context context) {
        super.init(context);

        this.scrollView = new ScrollView(context);
        this.addView(this.scrollView);

        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.scrollView.addView(this.contentLayout);

        this.switchRow = new FrameLayout(context);
        this.contentLayout.addView(this.switchRow);

        this.sdCardLabel = new FormLabel(context);
        this.sdCardLabel.setText("Use SD Card");
        this.switchRow.addView(this.sdCardLabel);

        this.downloadLabel = new FormLabel(context);
        this.downloadLabel.setText("Download videos to the SD Card");
        this.switchRow.addView(this.downloadLabel);
        this.downloadLabel.setTextColor(Color.GRAY);

        this.sdCardSwitch = new Switch(context);
        this.switchRow.addView(this.sdCardSwitch);
        // The initial state comes from the saved preference. Because setChecked runs before the
        // listener is attached, it neither re-saves nor shows the error.
        this.sdCardSwitch.setChecked(PrefsHelper.getBooleanPref("USE_SD_CARD"));

        //---------START-----CUSTOMIZE SWITCH------

        thumbDrawable = new GradientDrawable();
        trackDrawable = new GradientDrawable();

        thumbDrawable.setSize(dpToPx(28), dpToPx(28));
        // 28 / 2 is integer 14, so the radius is half the 28dp thumb size and the thumb draws as a
        // circle.
        thumbDrawable.setCornerRadius(dpToPx(28 / 2));

        sdCardSwitch.setThumbDrawable(thumbDrawable);

        trackDrawable.setCornerRadius(dpToPx(28 /2));

        sdCardSwitch.setTrackDrawable(trackDrawable);

        // Colours must be set once here, because the listener only recolours on later changes.
        updateSwitchColors(sdCardSwitch.isChecked());
        //---------END------CUSTOMIZE SWITCH-----

        int textStyle = 1;
        // The style value 1 is Typeface.BOLD.
        sdCardSwitch.setSwitchTypeface(FontManager.getFont(0), textStyle);

        sdCardSwitch.setSwitchTextAppearance(context, R.style.SwitchTheme);

        sdCardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {

                // Turning the switch off always saves; turning it on saves only when external
                // storage is present.
                if(!isChecked || DownloadManager.getInstance().hasExternalStorage()){
                    PrefsHelper.putBoolean("USE_SD_CARD", isChecked);
                    updateSwitchColors(isChecked);
                }else{
                    // This setChecked re-enters the listener with false, which saves false and
                    // recolours before the lines below run again.
                    sdCardSwitch.setChecked(false); //  TOGGLE BUTTON TO UNCHECKED STATE
                    PrefsHelper.putBoolean("USE_SD_CARD", false);
                    updateSwitchColors(false);
                    App.instance.showErrorPopup(localize("no_sd_card"));
                }
            }
        });

        layoutViews();
    }

    /**
     * The track takes the theme's checked or unchecked colour; the thumb stays white in both
     * states.
     */
    private void updateSwitchColors(boolean isChecked){
        if(isChecked){
            this.trackDrawable.setColor(Theme.Colors.checkedTrack);
        }else{
            this.trackDrawable.setColor(Theme.Colors.uncheckedTrack);
        }

        this.thumbDrawable.setColor(Color.WHITE);

    }

    @Override
    public void onNavBarClick(int buttonID, JSONObject button){
        super.onNavBarClick(buttonID, button);

        // Only the back button (0) is handled.
        if(buttonID == 0) {
            popComponent(true);
        }
    }

    @Override
    public void viewWillAppear(Boolean restored){
        super.viewWillAppear(restored);

        this.mNavigationView.showBackButton();
        this.mNavigationView.hideRightButton();
        this.mNavigationView.setTitle(this.localize("settings_downloads"));

        // Phones are held in portrait and tablets in landscape while this screen is shown.
        if(!isTablet()){
            requestPortraitOnly();
        }else{
            requestLandscapeOnly();
        }
    }

}
