/*
 * Base screen for the universe pages. init paints the theme background and registers the view with
 * MemoryProfiler. viewWillAppear resets the shared navigation view, titles it from the "id" of
 * mData, fixes the orientation by device type and shows a stored scrolling message 300 ms later.
 * onNavBarClick rebuilds the navigation bar for tags 6 and 4 and opens search for tag 13, using
 * that same "id" as the sender. reset clears mData, which turns off the titling and every
 * sender-specific step.
 */
package ae.quavivik.elifeon.views.universe;

import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.components.OptionPopup;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.multiRoom.DeviceRegistry;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

import config.Theme;
import app.util.MemoryProfiler;
import app.util.PrefsHelper;
import message.FileMessageDatabase;
import app.reminder.EventBus;
import util.JsonUtils;

import org.json.JSONObject;

public class UniverseBaseView extends UIComponent
{
	public String mUniverseTag = null;
	protected OptionPopup mPickerSheet;

	public UniverseBaseView(@NonNull Context context)
	{
		super(context);
	}

	/**
	 * Routes through reset, so a subclass that overrides reset changes exit as well.
	 */
	public void exit()
	{
		reset();
	}

	@Override
	protected void init(Context context)
	{
		super.init(context);
		setBackgroundColor(Theme.colors.background);

		// Every init registers this view and prints the retained set, so each construction leaves
		// a profiler trace.
		MemoryProfiler.track(this);
		MemoryProfiler.printRetained();
	}

	@Override
	public void onNavBarClick(int tag, JSONObject data)
	{
		super.onNavBarClick(tag, data);
		
		// Null when no data is set; each sender check below tests for null first, so a cleared
		// view skips every home or epg specific step.
		String sender = mData != null ? mData.optString("id") : null;

		switch (tag) {
			case 6:
				
				mNavigationView.clearNavBar();
				
				// On tablets only the live icon offset depends on the sender; phones reset layout
				// and panel, call the checkForTabBar hook, then refresh the panel by sender.
				if(isTablet()){
					
					if (sender != null) {
						if(sender.equals("home")) {
							mNavigationView.headerBar.setLiveIconRight(dpToPx(50));
						}
					}
					
					mNavigationView.resetNavBarState();
					mNavigationView.showTitleBar();
					
				} else {
					
					mNavigationView.resetLayout();
					mNavigationView.resetPanel();
					mNavigationView.showTitleBar();
					
					checkForTabBar();
					
					if(sender != null){
						if(sender.equals("home")) {
							mNavigationView.resetNavBarPanel();
						}
					}
					
					if(sender != null){
						if(sender.equals("epg")) {
							mNavigationView.refreshNavBarPanel();
						}
					}
					
					if(mData != null){
						mNavigationView.setTitle(localize(JsonUtils.getString(mData, "id")));
						applyFont(mNavigationView.getTitleLabel(), Typeface.NORMAL, 16, Color.WHITE);
					}
				}
				
				break;

			case 4:
				
				if(isTablet()){

					if(sender != null){
						if(sender.equals("home")){
							// Tag 4 puts the live icon at 275 dp for the home sender, against 50
							// dp in tag 6 and in viewWillAppear.
							mNavigationView.headerBar.setLiveIconRight(dpToPx(275));
						}
					}
					
					mNavigationView.clearSearch();
					
				} else {
					
					mNavigationView.resetLayout();
					mNavigationView.resetPanel();
					checkForTabBar();
				}
				
				mNavigationView.hideTitleBar();
				mNavigationView.headerBar.menuBar.refreshNavBar();
				mNavigationView.headerBar.menuBar.showMenu();
				break;
				
			case 13:
				MainController.getInstance().openSearch();
				break;
			
			default:
				break;
		}
	}

	public void openConnectTVHelpDialog()
	{
	}

	/**
	 * Does nothing here; the phone branches of onNavBarClick call it, so a subclass can override
	 * it to adjust the tab bar.
	 */
	protected void checkForTabBar()
	{
	}

	public void reset()
	{
		mData = null;
	}

	/**
	 * Returns the stored open message if its mode is "0", otherwise null.
	 */
	protected JSONObject shouldShowScrollingMessage()
	{
		String messageId = PrefsHelper.getStringPref("OPEN_MESSAGE_ID");
		
		if (messageId != null && !messageId.isEmpty()) {
			FileMessageDatabase db = FileMessageDatabase.getInstance();
			JSONObject messageObj = db.getMessageObject(messageId);
			
			// optString yields an empty string for a missing mode, so a message without a mode
			// never matches.
			if (messageObj != null && messageObj.optString("mode").equals("0")) {
				return messageObj;
			}
		}
		
		return null;
	}

	@Override
	public void viewWillAppear(Boolean restored)
	{
		super.viewWillAppear(restored);

		mNavigationView.resetLayout();
		// Search is enabled only while DeviceRegistry reports at least one device.
		mNavigationView.setSearchActive(DeviceRegistry.getInstance().hasAnyDevice());
		mNavigationView.setNavBarLocked(false);
		mNavigationView.headerBar.setLiveIconRight(dpToPx(50));
		
		if(mData != null){
			mNavigationView.setTitle(localize(JsonUtils.getString(mData, "id")));
			applyFont(mNavigationView.getTitleLabel(), Typeface.NORMAL, 16, Color.WHITE);
		}
		
		mNavigationView.resetPanel();
		mNavigationView.showTitleBar();
		mNavigationView.headerBar.menuBar.active = true;
		mNavigationView.clearNavBar();
		
		if (!isTablet()) requestPortraitOnly();
		else requestLandscapeOnly();
		
		// Show scrolling message if needed
		final JSONObject messageData = shouldShowScrollingMessage();
		// The pref is removed inside the delayed task, so a second appearance within the 300 ms
		// reads the same id and posts the message again.
		if (messageData != null) {
			postDelayed(() -> {
				mNavigationView.showScrollingMessage(messageData);
				// Clear the stored message ID after showing it
				PrefsHelper.removePref("OPEN_MESSAGE_ID");
			}, 300);
		}
	}
  
	@Override
	public void viewWillDisappear(Boolean closing)
	{
		super.viewWillDisappear(closing);
		// Fires on every disappearance, whatever the closing flag.
		EventBus.publish("CLOSE_KEYBOARD");
	}
}
