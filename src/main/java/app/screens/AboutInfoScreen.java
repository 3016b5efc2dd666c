/*
 * Builds an about screen: a logo, a version line and a localized info text, stacked in one
 * centered vertical column. The version line is filled from the package manager's versionName and
 * versionCode and from the current year. Tablets get a 320dp-wide centered info block, and phones
 * get a full-width, left-aligned one. When the package check on App.instance returns false, the
 * whole screen also counts taps in tapCount. After enough taps it shows a popup that can flip the
 * ENABLE_STAGING preference, log out through BackendProxy and publish a LOGOUT event.
 * viewWillAppear resets that counter, rebuilds the nav bar and locks the orientation.
 */
package app.screens;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.reminder.EventBus;
import app.util.PrefsHelper;

import com.huawei.phone.elife.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class AboutInfoScreen extends UIComponent {

    private ImageView logoView;
    private TextView versionText;
    private TextView infoText;
    private LinearLayout contentLayout;
    /**
     * Counts taps since the last popup or the last appearance; it runs from 0 to 4 and is set back
     * to 0 both when the popup is offered and in viewWillAppear.
     */
    private int tapCount;

    public AboutInfoScreen(@NonNull Context context) {
        super(context);
    }

    @Override
    public void init(Context context) {
        super.init(context);

        logoView = new ImageView(context);
        versionText = new TextView(context);
        infoText = new TextView(context);
        contentLayout = new LinearLayout(context);

        contentLayout = new LinearLayout(context);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        // Side margins of 20dp, with 55dp above the column and 125dp below it.
        contentParams.setMargins(dpToPx(20), dpToPx(55), dpToPx(20), dpToPx(125));
        contentLayout.setLayoutParams(contentParams);

        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dpToPx(55), dpToPx(55));
        logoView.setLayoutParams(logoParams);
        logoView.setImageResource(R.drawable.elifelogo);
        logoView.setPadding(0, dpToPx(20), 0, 0);

        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        versionText.setLayoutParams(versionParams);
        versionText.setGravity(Gravity.CENTER);
        versionText.setPadding(0, dpToPx(30), 0, 0);
        applyFont(this.versionText, 3, 12, -6052957);

        infoText.setTextSize(12);

        LinearLayout.LayoutParams infoParams;
        // The tablet branch gives a fixed 320dp column centered horizontally; the phone branch
        // fills the width and left-aligns both the view and its text.
        if (isTablet()) {
            infoParams = new LinearLayout.LayoutParams(dpToPx(320), LinearLayout.LayoutParams.MATCH_PARENT);
            infoParams.gravity = Gravity.CENTER_HORIZONTAL;
            infoText.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            infoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            infoParams.gravity = Gravity.LEFT;
            infoText.setGravity(Gravity.LEFT);
        }

        infoText.setLayoutParams(infoParams);
        applyFont(infoText, 3, 14, Color.WHITE);
        infoText.setPadding(0, dpToPx(30), 0, 0);

        String text = localize("info_text");
        localize("version_info");

        // The version string appends the versionCode in parentheses, so versionName "2.4" with
        // versionCode 57 becomes "2.4.(57)". If the package lookup throws, the stack trace is
        // printed, versionText keeps no text and the rest of the screen is still built.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            version = version.concat(".(" + String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode) + ")");

            Calendar calendar = new GregorianCalendar();
            int year = calendar.get(Calendar.YEAR);

            // Both placeholders are swapped into the localized template; the year is turned into a
            // string by concatenating it with an empty string.
            versionText.setText(localize("version_info").replace("$versioncode", version).replace("$year", year + ""));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Set outside the try block so the info text appears even when the version lookup fails.
        infoText.setText(text);

        contentLayout.addView(logoView);
        contentLayout.addView(versionText);
        contentLayout.addView(infoText);

        LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        addView(contentLayout);

        if (!App.instance.isHuaweiPackage()) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every fifth tap offers to toggle the staging environment
                    if (tapCount == 4) {
                        // The counter restarts before the popup is built, so a cancelled popup
                        // needs five more taps to appear again.
                        tapCount = 0;
                        // The current flag is read once here and captured by the listener, so
                        // confirming always stores its negation; it also picks the popup's message
                        // key.
                        boolean enableStaging = PrefsHelper.getBooleanPref("ENABLE_STAGING");
                        String message = enableStaging ? "switch_from_staging" : "switch_to_staging";
                        PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext())
                                .setTextsWithCancel(localize(message), localize("yes"), localize("no_thanks"))
                                .setListener(new PopupFactory.PopupListener() {
                                    @Override
                                    public void onConfirm(PopupFactory.BasePopup popup) {
                                        // The flipped preference is stored before logout(null)
                                        // runs and before the LOGOUT event with data "finish" is
                                        // published.
                                        PrefsHelper.putBoolean("ENABLE_STAGING", !enableStaging);
                                        BackendProxy.getInstance().logout(null);
                                        EventBus.publishWithData("LOGOUT", "finish");
                                    }

                                    // Cancelling leaves the preference unchanged; the counter was
                                    // already reset when the popup opened.
                                    @Override
                                    public void onCancel(PopupFactory.BasePopup popup) {

                                    }
                                }).showAnimated());
                    } else {
                        tapCount++;
                    }
                }
            });
            // Turns off the click sound so the repeated taps on the screen give no audible
            // feedback.
            setSoundEffectsEnabled(false);
        }
    }

    @Override
    public void onNavBarClick(int idx, JSONObject data) {
        super.onNavBarClick(idx, data);
        // Only index 0 (back) is handled here; every other index goes only to the superclass.
        switch (idx) {
            // Back Button
            case 0:
                popComponent(true);
                break;
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Both sides of the nav bar are emptied so no items carry over, and the title comes from
        // the "application_info" key.
        mNavigationView.navBar.clearRightItems();
        mNavigationView.navBar.clearLeftItems();
        mNavigationView.navBar.setTitle(localize("application_info"));
        // Resetting on each appearance means the taps must all come within a single visit to the
        // screen.
        tapCount = 0;

        // Tablets are locked to landscape and phones to portrait each time the screen appears.
        if (this.isTablet()) {
            this.requestLandscapeOnly();
        } else {
            this.requestPortraitOnly();
        }
    }
}
