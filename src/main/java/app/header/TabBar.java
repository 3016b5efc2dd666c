/*
 * Draws a bottom bar of tab buttons with a 1dp divider line along its top; each button shows an
 * icon over a label taken from a JSON object with title and image keys. setTabs rebuilds the row
 * from a JSON array and reuses detached buttons through a cache. A tap sets the selected button to
 * full alpha, dims the others, and reports the new index and its data to the owning NavigationView
 * through onTabBarClick. selectedIndex is shared by setTabs, onTap and setSelectedIndex, and a tap
 * on the already selected index is ignored.
 */
package app.header;

import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.UIComponent;

import config.Theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabBar extends UIComponent implements ETSimpleButton.TapListener {

	/**
	 * Buttons currently in the row, in index order; onTap looks buttons up here by mIndex.
	 */
	private ArrayList<TabButton> tabButtons;

	/**
	 * One tab, a vertical column of a 16dp icon over the label centred in a 100 by 45 dp frame; an
	 * unselected tab shows the column at half alpha.
	 */
	private class TabButton extends ETSimpleButton {

		protected ImageView icon;
		LinearLayout iconContainer;

		@Override
		protected void onPressed() {

		}

		@Override
		protected void onTap() {
			// The listener is the TabBar, set when setTabs creates the button and kept while the
			// button is reused.
			if (tapListener != null) {
				tapListener.onTap(this);
			}
		}

		public void setSelectedState(Boolean isSelected) {
			this.iconContainer.setAlpha(isSelected ? 1f : 0.5f);
		}

		public TabButton(@NonNull Context context) {
			super(context);
		}

		@Override
		public int getFrameHeight() {
			return dpToPx(45);
		}

		@Override
		public int getFrameWidth() {
			return dpToPx(100);
		}

		@Override
		protected void init(Context context) {
			super.init(context);
			setLayoutParams(new FrameLayout.LayoutParams(getFrameWidth(), getFrameHeight()));
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			label.setLayoutParams(labelParams);
			label.setPadding(0, dpToPx(5), 0, 0);
			applyFont(label, 0, 12, Color.WHITE);

			icon = new ImageView(context);
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(16));
			icon.setLayoutParams(iconParams);
			// The base button's label is moved into iconContainer, below the icon.
			removeView(label);

			iconContainer = new LinearLayout(context);
			iconContainer.setOrientation(LinearLayout.VERTICAL);
			FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			containerParams.gravity = Gravity.CENTER;
			iconContainer.setLayoutParams(containerParams);
			label.setGravity(Gravity.CENTER);

			iconContainer.addView(icon);
			iconContainer.addView(label);			
			addView(iconContainer);
		}

		@Override
		public void setData(JSONObject data) {
			// Text and icon are cleared first, so a reused button keeps nothing from its previous
			// tab. A missing title throws before the image is set, leaving the icon empty. The
			// image value is a drawable resource id.
			mData = data;
			label.setText("");
			icon.setImageDrawable(null);
			try {
				label.setText(mData.getString("title"));
				applyFont(label, 0, 12, Color.WHITE);
				icon.setImageResource(mData.getInt("image"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private LinearLayout buttonRow;
	private FrameLayout buttonContainer;
	private JSONArray tabData;
	/**
	 * Buttons taken out of the row by setTabs; they are reused before any new button is created.
	 */
	private ArrayList<TabButton> buttonCache;

	public static int TAB_BAR_HEIGHT = 55;

	/**
	 * Not range-checked: a value past the last tab leaves every button dimmed.
	 */
	private int selectedIndex;
	private Rect dividerRect = new Rect();
	private Paint dividerPaint;

	/**
	 * Returns null for a null or empty tab list or an index outside it; e.g. with 2 tabs, index -1
	 * or 2 gives null.
	 */
	public JSONObject getTabData(int index) {

		if (tabData != null && tabData.length() != 0) {
			int tabNumber = tabData.length();
			if (index >= 0 && index < tabNumber) {
				return tabData.optJSONObject(index);
			}
		}
		return null;
	}

	/**
	 * Setting an empty tab list moves every button into the cache.
	 */
	public void hideTabBar() {
		Theme.tabBarVisible = false;
		setTabs(new JSONArray(), 0);
		setVisibility(GONE);
	}

	public void setTabs(JSONArray tabs, int selectedIdx) {

		tabData = tabs;
		selectedIndex = selectedIdx;

		// Index 0 is removed on each pass, so the count is read once before the loop and every
		// child moves into the cache.
		int count = buttonRow.getChildCount();
		for (int i = 0; i < count; i++) {
			buttonCache.add((TabBar.TabButton) buttonRow.getChildAt(0));
			buttonRow.removeViewAt(0);
		}
		int length = tabData.length();
		tabButtons.clear();

		// Buttons come from the front of the cache when there are any. mIndex is rewritten, so a
		// tap reports the button's new position.
		for (int i = 0; i < length; i++) {
			TabButton button;
			if (buttonCache.size() > 0) {
				button = buttonCache.get(0);
				buttonCache.remove(0);
			} else {
				button = new TabButton(mContext);
				button.setOnTapListener(this);
			}
			button.mIndex = i;
			buttonRow.addView(button);
			tabButtons.add(button);
			button.setSelectedState(i == selectedIdx);
			// An entry that is not a JSON object yields a button with empty data instead of
			// stopping the rebuild.
			try {
				button.setData(tabData.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
				button.setData(new JSONObject());
			}
		}
	}

	@Override
	public void onTap(UIComponent item) {

		// Tapping the selected tab again changes nothing and sends no event.
		if (item.mIndex == selectedIndex) {
			return;
		}
		for (int i = 0; i < tabButtons.size(); i++) {
			tabButtons.get(i).setSelectedState(false);
		}
		selectedIndex = item.mIndex;
		tabButtons.get(selectedIndex).setSelectedState(true);
		// Taps are not reported until NavigationView sets this back-reference.
		if (mNavigationView != null) {
			JSONObject tabData = item.getData();
			mNavigationView.onTabBarClick(selectedIndex, tabData);
		}
	}

	public TabBar(Context context) {
		super(context);
	}

	@Override
	protected void init(Context context) {
		super.init(context);
		// -1 means no tab is chosen; the setTabs call at the end of init sets it to 0.
		selectedIndex = -1;
		buttonCache = new ArrayList<>();
		tabButtons = new ArrayList<>();
		dividerPaint = new Paint();
		dividerPaint.setColor(Theme.palette.dividerColor);
		// The height comes from Theme.tabBarHeight, and the bar is docked to the bottom of its
		// FrameLayout parent.
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(Theme.tabBarHeight));
		frameParams.gravity = Gravity.BOTTOM;
		setLayoutParams(frameParams);
		setBackgroundColor(0xEE111111);
		buttonContainer = new FrameLayout(context);
		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		containerParams.gravity = Gravity.CENTER;
		buttonContainer.setLayoutParams(containerParams);
		addView(buttonContainer);
		buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonRow.setLayoutParams(rowParams);
		// The row sits 5dp lower inside the centred container.
		buttonRow.setY(dpToPx(5));
		buttonContainer.addView(buttonRow);
		// Dummy
		JSONArray dummyTabs = new JSONArray();
		JSONObject tab;
		try {
			tab = new JSONObject();
			tab.put("title", "Title1");
			tab.put("image", R.drawable.tvicon);
			dummyTabs.put(tab);
			tab = new JSONObject();
			tab.put("title", "Title2");
			tab.put("image", R.drawable.tvicon);
			dummyTabs.put(tab);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setTabs(dummyTabs, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each draw paints a 1dp strip across the top edge in the theme divider colour, over the
		// background.
		dividerRect.set(0, 0, getWidth(), dpToPx(1));
		canvas.drawRect(dividerRect, dividerPaint);
	}

	/**
	 * Updates only how the buttons look, with no call to NavigationView, and does nothing when the
	 * index is unchanged.
	 */
	public void setSelectedIndex(int index) {
		if (selectedIndex == index) {
			return;
		}
		selectedIndex = index;
		for (int i = 0; i < tabButtons.size(); i++) {
			tabButtons.get(i).setSelectedState(i == selectedIndex);
		}
	}
}
