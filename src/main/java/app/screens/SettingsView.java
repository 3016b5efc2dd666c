/*
 * Builds the settings list from the profile menu, keeping only the entries allowed by backend
 * mode, VIP status and theme, and shows it in a RecyclerView. Tapping a row dispatches on its
 * "value" string, either pushing the matching screen, opening the system app-details page, or
 * asking about biometrics. The adapter and row view are shared with the nested device-management
 * screen, which shows a fixed three-row list with its own tap handling. Both screens keep the
 * biometric choice in the USE_BIOMETRIC preference: "1" is stored on enable, and the key is
 * removed on disable or when biometrics cannot be used.
 */
package app.screens;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.components.ETLineView;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.backend.BackendProxy;
import app.selnorel.BillServiceListComponent;
import app.selnorel.EbillRegistrationComponent;
import app.message.BaseComponent;
import app.message.MessagesContainerView;
import app.message.MessagesListView;
import app.ui.rows.ProfilesView;
import app.util.Logger;
import app.util.PrefsHelper;
import config.Theme;
import menu.MenuManager;
import util.JsonUtils;

import com.huawei.phone.elife.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsView extends UniverseBaseView {

    private static final String TAG = SettingsView.class.getSimpleName();
    private JSONArray items;
    private FrameLayout container;
    private RecyclerView recyclerView;

    private SettingsAdapter adapter;
    private LinearLayoutManager layoutManager;

    private BaseComponent messagesScreen;


    /**
     * Returns true only when canAuthenticate reports success. Hardware unavailable, none enrolled
     * and no hardware each show a localized error popup first; any other code returns false with
     * no popup, and so does a null context.
     */
    private boolean checkBiometricAvailable() {
        String msg = null;

        if (mContext == null)
            return false;


        BiometricManager biometricManager = BiometricManager.from(mContext);
        int res = biometricManager.canAuthenticate();

        if (res == BiometricManager.BIOMETRIC_SUCCESS) {
            return true;
        }

        switch (res) {
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE: {
                msg = localize("biometric_unavailable_hw");
                break;
            }

            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: {
                msg = localize("biometric_not_enrolled");
                break;
            }

            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE: {
                msg = localize("biometric_no_hw");
                break;
            }
        }

        if (msg != null) {
            App.instance.showErrorPopup(msg);
        }

        return false;

    }

    public SettingsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Renders each JSON item with a SettingsRowView. The items array is assigned by whoever
     * creates the adapter, and binding decides whether a row's separator line is drawn by looking
     * one item ahead.
     */
    public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder> {

        public class SettingsViewHolder extends RecyclerView.ViewHolder {
            SettingsRowView row;

            public SettingsViewHolder(View v) {
                super(v);
                row = (SettingsRowView)v;
            }
        }

        /**
         * Starts empty so getItemCount is 0 until a caller replaces it with its own array; the
         * adapter holds that same array instance, not a copy.
         */
        public JSONArray items = new JSONArray();
        @Override
        public void onBindViewHolder(SettingsViewHolder holder,  int position) {
            try {
                // getJSONObject throws when the entry is not an object; the catch below then skips
                // setData, so a recycled row keeps what it showed before.
                JSONObject item = items.getJSONObject(position);
                holder.row.setData(item);

                if (this.items == null)
                    return;
                // Runs after setData, so it overrides the line state setData applies. Example:
                // items [a, {"spacer":true}] at position 0 sees a spacer next and hides a's line,
                // unless a has "bottom_line" true.
                if (position + 1 < this.items.length()) {
                    JSONObject nextItem = this.items.optJSONObject(position + 1);

                    JSONObject curObj = item;
                    if (nextItem != null && nextItem.optBoolean("spacer")) {
                        if (curObj != null) {
                            if (!curObj.optBoolean("bottom_line")) {
                                holder.row.setLineVisibility(false, false);
                            }

                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            SettingsRowView v = new SettingsRowView(parent.getContext());

            return new SettingsViewHolder(v);
        }

        @Override
        public int getItemCount() {
            if (items != null)
                return items.length();
            else return 0;
        }
    }

    /**
     * The messages screen is created on the first call and the same instance is pushed on later
     * calls: a list view on phones, a container view on tablets.
     */
    public void openMessages() {

        if (this.messagesScreen == null) {
            if (!App.instance.isTablet())
                messagesScreen = new MessagesListView(getContext());
            else
                messagesScreen = new MessagesContainerView(getContext());
        }

        pushComponent(messagesScreen, true);
    }

    private void openReportProblem() {
        ReportProblemView rpView = new ReportProblemView(getContext());

        pushComponent(rpView, true);
    }

    /**
     * Sets up the container, builds the filtered item list, attaches the adapter and installs the
     * tap dispatcher. Tablets get a 320dp column with no side margins; phones get full width with
     * 15dp on each side. Both get a 65dp top margin (50 + 15).
     */
    @Override
    public void init(Context context) {
        super.init(context);
        container = new FrameLayout(context);
        int conWidth = -1;
        int conMargin = 15;

        FrameLayout.LayoutParams containerParams;
        if (isTablet()) {
            conWidth = 320;
            conMargin = 0;
            containerParams = new FrameLayout.LayoutParams(dpToPx(conWidth), ViewGroup.LayoutParams.MATCH_PARENT);
            containerParams.setMargins(0, dpToPx(50 + 15), 0, 0);

        } else {
            containerParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            containerParams.setMargins(dpToPx(15), dpToPx(50 + 15), dpToPx(conMargin), 0);

        }
        containerParams.gravity = Gravity.CENTER_HORIZONTAL;
        container.setLayoutParams(containerParams);
        addView(container);

        recyclerView = new RecyclerView(context);

        items = new JSONArray();

        // Each menu entry must be a JSON object with a "value" key; any other entry is dropped
        // before the checks below.
        JSONArray profileMenu = MenuManager.getInstance().getProfileMenu();

        if (profileMenu != null && profileMenu.length() > 0) {
            for (int i = 0; i < profileMenu.length(); i++) {
                JSONObject item = profileMenu.optJSONObject(i);
                if (item != null && item.has("value")) {
                    String val = item.optString("value");



                    // The three outer checks list settings_downloads, purchases and messages only
                    // in EDS mode; outside it, these three values are skipped.
                    if (BackendProxy.isEdsMode() || !val.equals("settings_downloads")) {

                        if (BackendProxy.isEdsMode() || !val.equals("purchases")) {

                            if (BackendProxy.isEdsMode() || !val.equals("messages")) {

                                // bill inquiry is only listed outside eds mode
                                if (!val.equals("bill_inquiry") || !BackendProxy.isEdsMode()) {

                                    // ebill registration is only listed in eds mode
                                    if (!val.equals("ebill_registration") || BackendProxy.isEdsMode()) {

                                        // && binds tighter than ||, so this reads VIP || (not
                                        // bill_inquiry && not ebill_registration). Non-VIP users,
                                        // and those with no accountInfo, never see either billing
                                        // entry. VIP users still get only the one their mode
                                        // allows.
                                        if ((BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.isVipUser()) || !val.equals("bill_inquiry") && !val.equals("ebill_registration")) {
                                            // my_channels_list also needs the theme's channel-list
                                            // flag; with no braces, only the put below is guarded.
                                            if (!val.equals("my_channels_list") || Theme.isChannelListEnabled())

                                                items.put(item);

                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }

        }

        layoutManager  = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        adapter = new SettingsAdapter();
        // The view and its adapter share this one array, so later changes to items are seen by the
        // adapter without copying.
        adapter.items = items;
        recyclerView.setAdapter(adapter);

        container.addView(recyclerView);
        // The cast assumes every child is a SettingsRowView, which holds because
        // onCreateViewHolder creates only those. The drawer is refreshed on every tap before
        // dispatch, including taps on values that match no branch.
        recyclerView.addOnItemTouchListener(new ItemTouchDetector(context, recyclerView, new ItemTouchDetector.ItemListener() {
            @Override
            public void onItemClick(View view, int position) {

                SettingsRowView row = (SettingsRowView)view;
                MainController.getInstance().refreshDrawer();
                try {
                    // getString throws if the row has no "value"; the catch at the end then turns
                    // the tap into a no-op. Rows built here always have one because of the filter
                    // in init.
                    String type = row.getData().getString("value");
                    if (type.equals("profiles")) {
                        ProfilesView pv = new ProfilesView(context);
                        pv.editing = true;
                        pushComponent(pv, true);
                    } else if (type.equals("rental_history")) {
                        pushComponent(new RentalHistoryView(getContext()), true);
                    } else if (type.equalsIgnoreCase("purchases")) {
                        pushComponent(new PurchasesHistoryScreen(getContext()), true);
                    } else if (type.equals("reset_password")) {
                        pushComponent(new ResetPasswordComponent(getContext()), true);
                    } else if (type.equals("contact_us")) {
                        HelpScreen hs = new HelpScreen(getContext());
                        hs.contactMode = true;
                        pushComponent(hs, true);
                    } else if (type.equals("report_problem")) {
                        openReportProblem();
                    } else if (type.equals("subscriptions")) {

                        // Tablets get the split list-and-detail SubscriptionsScreen, which extends
                        // SubscriptionPage; phones get the plain page.
                        if (isTablet()) {
                            SubscriptionsScreen hs = new SubscriptionsScreen(getContext());
                            pushComponent(hs, true);

                        } else {
                            SubscriptionPage hs = new SubscriptionPage(getContext());
                            pushComponent(hs, true);
                        }

                    }
                    else if (type.equals("recordings")) {
                        pushComponent(new RecordingsView(getContext()), true);
                    }
                    else if (type.equals("device_rename")) {
                        pushComponent(new DeviceRenameScreen(getContext()), true);
                    }
                    else if (type.equals("settings_biometrics")) {

                        // When biometrics are unusable the preference is cleared, so the feature
                        // stays off even if it was on; any error popup comes from
                        // checkBiometricAvailable.
                        if (!checkBiometricAvailable()) {
                            PrefsHelper.removePref("USE_BIOMETRIC");
                        } else {
                            String popupText = localize("enable_biometric_popup");
                            String locDisabled = localize("disabled");

                            String enOrDis = locDisabled;
                            // append the current state of the setting
                            if (PrefsHelper.getStringPref("USE_BIOMETRIC") != null)
                                enOrDis = localize("enabled");

                            // The state word is appended with no separator, so the localized
                            // prompt text must end with its own spacing or punctuation.
                            popupText+= enOrDis;

                            // The enable button maps to onOk and stores "1"; the disable button
                            // maps to onCancel and removes the key. Only the key's presence is
                            // checked when reading the state, not its value.
                            PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext())
                                    .setTextsWithCancel(popupText, localize("enable"), localize("disable"))
                                    .setListener(new PopupFactory.PopupListener() {
                                @Override
                                public void onOk(PopupFactory.BasePopup popup) {
                                    PrefsHelper.putString("USE_BIOMETRIC", "1");
                                }

                                @Override
                                public void onCancel(PopupFactory.BasePopup popup) {
                                    PrefsHelper.removePref("USE_BIOMETRIC");
                                }
                            }).showAnimated());
                        }

                    } else if (type.equals("my_channels_list")) {
                        pushComponent(new ChannelListView(getContext()), true);
                    } else if (type.equals("application_settings")) {
                        Logger.error(TAG, "should open native settings!");
                        // Opens the system "app details" settings page for this package, using a
                        // "package:" URI built from the running package name.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getContext().getPackageName());
                        intent.setData(uri);
                        getContext().startActivity(intent);
                    } else if (type.equals("application_info")) {
                        pushComponent(new AboutInfoScreen(getContext()), true);
                    } else if (type.equals("bill_inquiry")) {
                        BillServiceListComponent bs = new BillServiceListComponent(getContext());
                        pushComponent(bs, true);
                    } else if (type.equals("ebill_registration")) {
                        EbillRegistrationComponent ln = new EbillRegistrationComponent(context);
                        pushComponent(ln, true);
                    } else if (type.equals("settings_downloads")) {
                        SdCardSettingsView dv = new SdCardSettingsView(getContext());
                        pushComponent(dv, true);
                    }
                    else if (type.equals("messages")) {
                        // open messages screen
                        openMessages();

                    }
                    else if (type.equalsIgnoreCase("device_management")) {
                        DeviceManagementScreen dms = new DeviceManagementScreen(getContext());
                        pushComponent(dms, true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onItemLongPress(View view, int position) {

            }
        }));
    }


    /**
     * Each time settings appears, the navigation is switched to the main layout, not back
     * navigation.
     */
    @Override
    public void viewWillAppear(Boolean appeared) {
        super.viewWillAppear(appeared);
        mNavigationView.showMainNavigation();

    }

    /**
     * Lists rename, biometrics and (conditionally) reset password using the outer SettingsAdapter
     * and rows. Taps are handled by its own switch, and it reuses the outer class's biometric
     * check.
     */
    public class DeviceManagementScreen extends UniverseBaseView {

        protected RecyclerView recyclerView;
        protected SettingsAdapter adapter;

        public DeviceManagementScreen(@NonNull Context context) {
            super(context);
        }

        /**
         * The list fills the screen below the theme header, with a 15dp gap under the header and
         * 15dp side margins.
         */
        protected void applyLayoutParams() {
            int margin = dpToPx(15);
            FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rp.topMargin = dpToPx(Theme.headerHeight + 15);
            rp.leftMargin = margin;
            rp.rightMargin = margin;
            recyclerView.setLayoutParams(rp);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            recyclerView = new RecyclerView(context);
            LinearLayoutManager lm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(lm);
            recyclerView.addOnItemTouchListener(new ItemTouchDetector(context, recyclerView, new ItemTouchDetector.ItemListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // Views that are not UIComponents are ignored, and values that match no case
                    // fall through the switch with no effect. The drawer is refreshed only for
                    // UIComponent taps.
                    if (view instanceof UIComponent) {
                        MainController.getInstance().refreshDrawer();
                        UIComponent component = (UIComponent) view;
                        JSONObject dataObj = component.getData();
                        if (dataObj != null) {
                            String val = dataObj.optString("value");
                            switch (val) {
                                case "reset_password":
                                    pushComponent(new ResetPasswordComponent(getContext()), true);
                                    break;
                                case "device_rename":
                                    pushComponent(new DeviceRenameScreen(getContext()), true);
                                    break;
                                case "settings_biometrics":
                                    if (!checkBiometricAvailable()) {
                                        PrefsHelper.removePref("USE_BIOMETRIC");
                                    } else {
                                        String popupText = localize("enable_biometric_popup");
                                        String locDisabled = localize("disabled");

                                        String enOrDis = locDisabled;
                                        // append the current state of the setting
                                        if (PrefsHelper.getStringPref("USE_BIOMETRIC") != null)
                                            enOrDis = localize("enabled");

                                        popupText+= enOrDis;

                                        PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext())
                                                .setTextsWithCancel(popupText, localize("enable"), localize("disable"))
                                                .setListener(new PopupFactory.PopupListener() {
                                            @Override
                                            public void onOk(PopupFactory.BasePopup popup) {
                                                PrefsHelper.putString("USE_BIOMETRIC", "1");
                                            }

                                            @Override
                                            public void onCancel(PopupFactory.BasePopup popup) {
                                                PrefsHelper.removePref("USE_BIOMETRIC");
                                            }
                                        }).showAnimated());
                                    }

                                    break;



                            }
                        }
                    }

                }

                @Override
                public void onItemLongPress(View view, int position) {

                }
            }));
            addView(recyclerView);

            JSONArray data = new  JSONArray();

            // Array order sets the on-screen row order.
            String[] values = {"device_rename", "settings_biometrics", "reset_password"};
            for (int i = 0;i < values.length;i++) {
                // Outside EDS mode reset_password is always listed. Example: in EDS mode with
                // accountInfo null, only device_rename and settings_biometrics remain.
                if (values[i].equalsIgnoreCase("reset_password")) {
                    if (BackendProxy.isEdsMode()) {
                        // reset password is only visible for vip user in eds
                        if (BackendProxy.getInstance().accountInfo == null || !BackendProxy.getInstance().accountInfo.isVipUser()) {
                            continue;
                        }
                    }
                }
                JSONObject row = new JSONObject();
                JsonUtils.putSafe(row, "value", values[i]);
                data.put(row);
            }

            adapter = new SettingsAdapter();
            adapter.items = data;
            recyclerView.setAdapter(adapter);

            // Runs after addView so the RecyclerView is already in this view when its FrameLayout
            // params are set.
            applyLayoutParams();
            adapter.notifyDataSetChanged();


        }

        /**
         * Only navigation position 0 is handled here, as back; other positions get only the base
         * class behaviour.
         */
        @Override
        public void onNavBarClick(int position, JSONObject data) {
            super.onNavBarClick(position, data);

            if (position == 0) {
                // back
                popComponent(true);
            }
        }

        @Override
        public void viewWillAppear(Boolean appeared) {
            super.viewWillAppear(appeared);

            mNavigationView.showBackNavigation();
            mNavigationView.showTitleBar();
            mNavigationView.setTitle(localize("device_management"));

        }
    }

    /**
     * One settings row: an optional leading icon, a localized label and a direction arrow. All
     * three are placed by layoutRow and mirrored for Arabic.
     */
    public class SettingsRowView extends ETLineView  {

        protected TextView label;
        private ImageView arrow;
        protected ImageView icon;

        /**
         * Icon slot is dpToPx(25) wide and the arrow is 14dp square. The label is pushed past the
         * icon by icon width + 10dp only when the icon is visible. So this must run after setData
         * has decided icon visibility, and again whenever that changes.
         */
        protected void layoutRow() {
            int btnSize = 14;
            int iconMargin = 25;
            int margin = 10;
            int iconSize = dpToPx(iconMargin);
            FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(dpToPx(btnSize), dpToPx(btnSize));

            if (isArabic()) {

                if (icon.getVisibility() == View.VISIBLE)
                    rp.rightMargin = iconSize + dpToPx(margin);
                rp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                arrowParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

                // The arrow image is swapped so it points toward the reading direction's end.
                arrow.setImageResource(R.drawable.arrow_left);
            } else {
                if (icon.getVisibility() == View.VISIBLE)
                    rp.leftMargin = iconSize + dpToPx(margin);

                rp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                arrowParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                arrow.setImageResource(R.drawable.arrow_right);
            }
            label.setLayoutParams(rp);
            arrow.setLayoutParams(arrowParams);

            rp = new FrameLayout.LayoutParams(iconSize, ViewGroup.LayoutParams.MATCH_PARENT);
            rp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            if (isArabic())
                rp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            icon.setLayoutParams(rp);

        }

        public SettingsRowView(@NonNull Context context) {
            super(context);

            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(icon);

            arrow = new ImageView(context);

            label = new TextView(context);
            // Constructor font is 16pt white; setData reapplies 12pt white for normal rows, so the
            // size seen depends on the row type bound.
            applyFont(label, 3, 16, Color.WHITE);

            addView(label);
            addView(arrow);

            setMinimumHeight(dpToPx(45));
            setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(45)));




        }

        /**
         * Rows are recycled, so each bind first resets arrow, line, 45dp height and 12pt font to
         * the normal-row defaults. Spacer and title flags then override them. Without the reset, a
         * reused title row would keep its gray font and wrapped height.
         */
        @Override
        public void setData(JSONObject dat) {
            super.setData(dat);

            try {
                arrow.setVisibility(View.VISIBLE);
                setLineVisibility(false, true);

                setMinimumHeight(dpToPx(45));
                applyFont(label, 3, 12, Color.WHITE);
                setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(45)));
                // Throws when "value" is missing; the catch below then skips label, icon and
                // layoutRow, leaving the row half-reset.
                String idStr = dat.getString("value");



                label.setText(localize(idStr));

                // A spacer row keeps its 45dp height but shows nothing: empty label, no arrow, no
                // line.
                if (dat.optBoolean("spacer")) {
                    setLineVisibility(false, false);
                    arrow.setVisibility(View.GONE);
                    label.setText("");
                }

                // A title row is gray 16pt text with no arrow or line, wraps its content with a
                // 30dp minimum height, and gets no icon.
                if (dat.optBoolean("title")) {
                    applyFont(label, 3, 16, Color.GRAY);
                    setLineVisibility(false, false);
                    arrow.setVisibility(View.GONE);
                    setMinimumHeight(dpToPx(30));
                    setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                if (idStr.isEmpty() || dat.optBoolean("title")) {
                    icon.setVisibility(View.GONE);
                } else {

                    // Theme.getIconResource returns -1 when the value has no icon, and the icon is
                    // hidden in that case.
                    int imgRes = Theme.getIconResource(idStr, true);
                    if (imgRes != -1) {
                        icon.setImageResource(imgRes);
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        icon.setVisibility(View.GONE);
                    }

                }

                // Last, because it reads the icon visibility chosen above to offset the label.
                layoutRow();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
