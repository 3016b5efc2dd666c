/*
 * A remote-control screen with three tabs: the channel list, remote keys with volume and transport
 * controls, and remote keys with a numeric keypad. A tab click goes through dispatchTab, which
 * shows or hides the panels on the main thread. Key presses from the panels arrive in onKeyPressed
 * and are sent by the websocket Receiver. The device key opens a selector instead, and the standby
 * key asks for confirmation first. Every EventBus event delivered to onEvent is forwarded to the
 * receiver as a parameter, and search text from the nav bar is sent as well. setupReceiver
 * registers this screen as the receiver's callback.
 */
package ae.quavivik.elifeon.remote;

import ae.quavivik.elifeon.R;
import ae.quavivik.elifeon.components.OptionPopup;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.remote.components.DeviceSelector;
import ae.quavivik.elifeon.remote.components.RemoteControlPanel;
import ae.quavivik.elifeon.remote.components.RemoteControlPanel2;
import ae.quavivik.elifeon.remote.components.TabletRemoteControlPanel;
import ae.quavivik.elifeon.remote.components.RemoteKeysView;
import ae.quavivik.elifeon.remote.components.TransportControls;
import ae.quavivik.elifeon.remote.receiver.Receiver;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.reminder.EventBus;
import config.Theme;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteScreen extends UniverseBaseView implements EventBus.Listener, RemoteControlPanel2.RemoteKeyListener,
        Receiver.ReceiverCallback, DeviceSelector.OnDeviceSelectedListener, OptionPopup.OptionPopupListener {

    /**
     * Not held in contentLayout: showRemoteView adds it straight to this view and each panel
     * switch removes it.
     */
    protected RemoteDeviceListView listView;
    protected RemoteControlPanel2 remoteControl;
    protected RemoteKeysView volumeKeys;
    protected TransportControls commandPanel;
    protected RemoteControlPanel keypadPanel;
    protected DeviceSelector deviceManager;
    protected UIComponent.KeyboardListener keyboardListener;

    /**
     * Built on first use and then reused. Its order gives the tab indices that dispatchTab
     * switches on.
     */
    protected JSONArray tabBarData;
    /**
     * The selected tab index, from 0 to 2. It is kept so the tab can be restored after the
     * keyboard closes.
     */
    protected int currentTab;
    protected boolean visible;
    protected Receiver receiver;
    /**
     * Holds the four remote panels. The channel list is never placed in it.
     */
    protected FrameLayout contentLayout;

    public RemoteScreen(@NonNull Context context) {
        super(context);
    }

    /**
     * Also dismisses every open popup and takes the channel list out of the view, leaving only
     * contentLayout with hidden panels.
     */
    private void hideAllPanels() {
        keypadPanel.hide();
        volumeKeys.hide();
        commandPanel.hide();
        remoteControl.hide();
        PopupManager.getInstance().dismissAll();
        listView.removeFromParent();
    }

    /**
     * Tab 2: keypad plus remote keys, with the volume and transport panels hidden.
     */
    private void showPanels() {
        volumeKeys.hide();
        commandPanel.hide();
        listView.removeFromParent();
        keypadPanel.show();
        remoteControl.show();
    }

    /**
     * Tab 1: remote keys with volume and transport controls, and the keypad hidden.
     */
    private void showRemotePanels() {
        listView.removeFromParent();
        keypadPanel.hide();
        volumeKeys.show();
        commandPanel.show();
        remoteControl.show();
    }

    /**
     * Running directly when already on the main thread keeps the hide ahead of the addView in
     * showRemoteView. Off the main thread, both steps are posted and run in posting order.
     */
    protected void hideAllPanelsOnUiThread() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            RemoteScreen.this.hideAllPanels();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RemoteScreen.this.hideAllPanels();
                }
            });
        }
    }

    /**
     * Panel slot height h is 100dp, or 50dp when the usable height is under 500dp. For example, if
     * the nav bar, tab bar and status bar take 136dp of a 600dp screen, 464dp remain, so h drops
     * to 50dp.
     */
    protected void layoutPanels() {
        int h = 100;
        int deviceHeight = dpToPx(100) + dpToPx(400);

        if (getScreenHeight() - dpToPx(Theme.navBarHeight + Theme.tabBarHeight) - getStatusBarHeight() < deviceHeight) {
            h = 50;
        }

        // The screen height for the current orientation, used for this view's overall height
        // below.
        int hv = getScreenHeight(isPortrait());

        h = dpToPx(h);

        // main layout
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, hv - dpToPx(Theme.tabBarHeight + Theme.navBarHeight) - getStatusBarHeight());
        // The screen is pushed below the nav bar, and its height already excludes the nav bar, tab
        // bar and status bar.
        params.setMargins(0, dpToPx(Theme.navBarHeight), 0, 0);
        setLayoutParams(params);

        // container layout
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        contentLayout.setLayoutParams(params);

        // device list layout
        params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, h);
        params.setMargins(0, dpToPx(300), 0, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The volume keys sit 300dp down with height h.
        volumeKeys.setLayoutParams(params);

        // command panel layout
        params = new FrameLayout.LayoutParams(dpToPx(320), LayoutParams.WRAP_CONTENT);
        // The transport panel starts right below the volume keys, at h plus 300dp.
        params.setMargins(0, h + dpToPx(300), 0, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        commandPanel.setLayoutParams(params);

        // keypad panel layout
        params = new FrameLayout.LayoutParams(dpToPx(320), dpToPx(100) + h);
        params.setMargins(0, dpToPx(300), 0, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The keypad takes the same 300dp offset as the volume keys with 100dp more height, so it
        // fills the slot those two panels share. The tabs show one or the other.
        keypadPanel.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params);
    }


    /**
     * One popup is reused across calls. Its listener is reset to this screen and its options to
     * null before it is shown.
     */
    public void showPickerSheet() {
        if (mPickerSheet == null) {
            mPickerSheet = new OptionPopup(getContext());
        }

        mPickerSheet.optionListener = this;
        mPickerSheet.options = null;

        PopupManager.getInstance().show(mPickerSheet);
    }

    @Override
    public void onItemSelected(OptionPopup.CheckedOptionItem item) {

    }

    /**
     * Indices match the getTabBarData order. Any other value changes nothing.
     */
    protected void dispatchTab(int tab) {
        switch (tab) {
            case 0:
                showRemoteView();
                break;
            case 1:
                showRemotePanel();
                break;
            case 2:
                showTabPanels();
                break;
        }
    }

    /**
     * The selector gets six entries whose only field is an "id" from "0" to "5". Picking one
     * reaches onDeviceSelected, which passes that id to the receiver.
     */
    protected void setupReceiver() {
        receiver = Receiver.getInstance(Receiver.ReceiverType.WEB_SOCKET);
        receiver.callback = this;
        receiver.context = getContext();
        deviceManager = new DeviceSelector(getContext());
        JSONArray data = new JSONArray();
        for (int i = 0; i < 6; i++) {
            JSONObject object = new JSONObject();

            JsonUtils.putString(object, "id", i + "");
            data.put(object);
        }
        deviceManager.setDevices(data);
        deviceManager.listener = this;
    }

    /**
     * The channel list is reloaded from the backend each time this tab opens.
     */
    protected void showRemoteView() {
        hideAllPanelsOnUiThread();

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            RemoteScreen.this.addView(listView);
            listView.loadContent();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RemoteScreen.this.addView(listView);
                    listView.loadContent();
                }
            });
        }


    }

    protected void showTabPanels() {

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            RemoteScreen.this.showPanels();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RemoteScreen.this.showPanels();
                }
            });
        }

    }

    protected void showRemotePanel() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            RemoteScreen.this.showRemotePanels();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RemoteScreen.this.showRemotePanels();
                }
            });
        }

    }

    /**
     * Every appearance starts on tab 1, the remote with volume and transport controls.
     */
    protected void selectDefaultTab() {
        currentTab = 1;
        mNavigationView.showTabs(getTabBarData(), currentTab);
        showRemotePanel();
    }

    @Override
    protected void checkForTabBar() {
    }

    public void onHidden() {
    }

    /**
     * Three entries, in this order: channels, remote control and extra.
     */
    protected JSONArray getTabBarData() {
        if (tabBarData != null) {
            return tabBarData;
        }

        tabBarData = new JSONArray();

        JSONObject channels = new JSONObject();
        JsonUtils.putString(channels, "title", localize("channels"));
        JsonUtils.putInt(channels, "image", R.drawable.ic_channels);
        tabBarData.put(channels);

        JSONObject remoteControl = new JSONObject();
        JsonUtils.putString(remoteControl, "title", localize("remote_control"));
        JsonUtils.putInt(remoteControl, "image", R.drawable.ic_reminder);
        tabBarData.put(remoteControl);

        JSONObject extra = new JSONObject();
        JsonUtils.putString(extra, "title", localize("extra"));
        JsonUtils.putInt(extra, "image", R.drawable.ic_reminder);
        tabBarData.put(extra);

        return tabBarData;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // Not added to the view here. showRemoteView adds it when tab 0 opens.
        listView = new RemoteDeviceListView(context);

        remoteControl = this.isTablet() ? new TabletRemoteControlPanel(context) : new RemoteControlPanel2(context);
        volumeKeys = new RemoteKeysView(context);
        commandPanel = new TransportControls(context);
        keypadPanel = new RemoteControlPanel(context);

        contentLayout = new FrameLayout(context);
        contentLayout.addView(remoteControl);
        contentLayout.addView(volumeKeys);
        contentLayout.addView(commandPanel);
        contentLayout.addView(keypadPanel);

        addView(contentLayout);
        // Needs all four panels built and added first, because it sets layout parameters on each
        // of them.
        layoutPanels();
        remoteControl.setDelegate(this);
        keypadPanel.setDelegate(this);
        volumeKeys.listener = this;
        commandPanel.listener = this;
        setupReceiver();

        // Phones only. While the keyboard is up the tab bar is hidden. 200ms after it closes, the
        // current tab is dispatched again and the tabs are shown again.
        if (!isTablet()) {
            keyboardListener = new UIComponent.KeyboardListener() {
                @Override
                public void onKeyboardShown() {
                    if (mNavigationView != null) {
                        mNavigationView.tabBar.hide();
                    }
                }

                @Override
                public void onKeyboardHidden() {
                    if (mNavigationView != null && mNavigationView.tabBar != null && mNavigationView.tabBar.isHidden()) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mNavigationView != null) {
                                    onTabBarClick(currentTab, mNavigationView.tabBar.getData());
                                    mNavigationView.showTabs(getTabBarData(), currentTab);
                                }
                            }
                        }, 200);
                    }
                }
            };
        }

        // contentLayout takes focus before its children, so a panel's field is not focused on its
        // own when the screen opens.
        contentLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        contentLayout.setFocusableInTouchMode(true);
    }

    @Override
    public void onEvent(String event, Object object) {
        // Whatever event name and object arrive here are handed to the receiver unchanged.
        receiver.sendParam(event, object);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onNavBarClick(int position, JSONObject content) {
        super.onNavBarClick(position, content);
        // Only nav bar position 5 with a "searchText" field sends text. The search is then closed
        // and the keyboard is asked to close.
        if (position == 5 && content != null && content.has("searchText")) {
            receiver.sendSearchText(content.optString("searchText"));
            mNavigationView.closeSearch();
            EventBus.publish("CLOSE_KEYBOARD");
        }
    }

    @Override
    public void onTabBarClick(int position, JSONObject content) {
        super.onTabBarClick(position, content);
        currentTab = position;

        if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
            dispatchTab(position);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dispatchTab(position);
                }
            });
        }
    }

    @Override
    public void onKeyPressed(String key, UIComponent view) {
        if (key != null && key.equals("rc_device")) {
            PopupManager.getInstance().show(deviceManager);
            return;
        }

        if (key != null && key.equals("rc_standby")) {
            // Standby asks for confirmation only while the receiver has a current device id.
            // Without one the key press is dropped.
            if (Receiver.getInstance(Receiver.ReceiverType.WEB_SOCKET).getCurrentDeviceId() != null) {
                PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(this.getContext())
                        .setTextsWithCancel(localize("standby_confirmation"), localize("ok"), localize("cancel"))
                        .setListener(new PopupFactory.PopupListener() {
                            @Override
                            public void onOk(PopupFactory.BasePopup popup) {
                                receiver.sendKeyPress(key);
                            }

                            @Override
                            public void onCancel(PopupFactory.BasePopup popup) {

                            }
                        }).showAnimated());
            }

            return;
        }

        // A null key or "rc_num" is swallowed. Every other key goes straight to the receiver.
        if (key == null || key.equals("rc_num")) {
            return;
        }

        receiver.sendKeyPress(key);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.setNavBarLocked(false);
        visible = true;
        // The nav bar header is disabled while this screen shows.
        mNavigationView.navBar.header.enabled = false;
        selectDefaultTab();
        // The device key (pairing) works while the receiver lists a box.
        keypadPanel.setPanelEnabled(receiver.getChannels() != null && receiver.getChannels().size() > 0);

        // The keyboard listener is attached here and removed in viewWillDisappear, so it only acts
        // while the screen is visible.
        if (keyboardListener != null) {
            if (!this.isTablet()) {
                setKeyboardListener(keyboardListener);
            }
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        visible = false;

        if (!this.isTablet()) {
            removeKeyboardListener();
        }
    }

    @Override
    public void onDeviceSelected(JSONObject item) {
        // The ids come from the entries set up in setupReceiver, "0" to "5".
        if (item != null && item.has("id")) {
            String id = item.optString("id");
            receiver.selectDevice(id);
        }
    }
}
