/*
 * Builds a bottom sheet of tappable options from a JSON array and reports taps through
 * ActionSheetListener. init creates the views and picks the phone or tablet layout. On phones a
 * fixed cancel row sits below a white item container; on tablets only the container is shown.
 * setData builds rows while none exist and afterwards only relabels the existing rows. Each
 * OptionItem lays out its icon and label from its JSON, and CancelButton calls cancel(), which
 * forwards to onCancel.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.Theme;

public class ActionSheet extends UIComponent
{

	/**
	 * Set to the row being built and its position during the load loop of setData; after loading
	 * they refer to the last row added.
	 */
	protected OptionItem currentItem;
	protected int currentIndex;

	protected ImageView icon;
	public ActionSheetListener listener;

	public interface ActionSheetListener
	{
		void onItemTap(int index, JSONObject data);
		void onCancel();

	}

	protected FrameLayout container;
	protected NestedScrollView scrollView;
	protected LinearLayout itemList;
	/**
	 * Rows in display order. An empty list is what makes setData build rows instead of relabelling
	 * them.
	 */
	protected ArrayList<OptionItem> items;
	protected CancelButton cancelButton;

	public ActionSheet(@NonNull Context context)
	{
		super(context);
	}

	public void cancel()
	{
		if (this.listener != null)
			this.listener.onCancel();
	}

	// region Layout
	public void layoutForPhone()
	{
		// Only valid after init has created container, itemList and cancelButton; init calls this
		// right after creating them.
		this.container.setBackgroundColor(Color.WHITE);
		this.container.addView(itemList);

		this.cancelButton.setOnTapListener(new ETSimpleButton.TapListener() {
			@Override
			public void onTap(UIComponent view)
			{
				cancel();
			}
		});

		LayoutParams cancelParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(50));
		cancelParams.gravity = Gravity.BOTTOM;
		cancelParams.setMargins(0,0,0,0);
		this.cancelButton.setLayoutParams(cancelParams);

		// The 50dp bottom margin equals the cancel button height set above, so the container ends
		// where the cancel row begins.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		params.setMargins(0,0,0,dpToPx(50));
		this.container.setLayoutParams(params);
	}

	public void layoutForTablet()
	{
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.container.setLayoutParams(params);

		this.container.addView(itemList);
	}
	// endregion

	@Override
	protected void init(Context context)
	{
		super.init(context);

		icon = new ImageView(context);
		this.cancelButton = new CancelButton(context);
		this.container = new FrameLayout(context);
		this.scrollView = new NestedScrollView(context);
		this.itemList = new LinearLayout(context);
		this.itemList.setOrientation(LinearLayout.VERTICAL);

		this.items = new ArrayList<>();

		// The layout methods only configure views. The cancel button is attached below, and only
		// on phones, so tablets show no cancel row.
		if (this.isTablet()) this.layoutForTablet();
		else this.layoutForPhone();

		if (!this.isTablet())
		{
			this.addView(this.cancelButton);
		}
		this.addView(this.container);

		// Android's setOnClickListener marks the view clickable even with a null listener, so taps
		// inside the container are consumed there instead of reaching views beneath it.
		this.container.setOnClickListener(null);

	}

	public void setData(JSONArray data)
	{
		try
		{
			// Rows are only built while none exist. Once loaded, a later array of a different
			// length does not rebuild them; it only relabels the first items.size() rows.
			if (this.items.size() == 0)
			{
				// Load
				if (data != null && data.length() > 0)
				{
					for (int i = 0; i < data.length(); i++)
					{
						// Copied into a per-iteration local because the tap listener below
						// captures it and needs a value fixed for this row.
						int index = i;
						this.currentIndex = i;
						this.currentItem = new OptionItem(getContext());
						// getJSONObject throws JSONException for a non-object entry. Either that
						// or a missing name ends the loop in the catch below, and the rows already
						// added stay in place.
						JSONObject item = data.getJSONObject(index);
						// Throws if the item has no name
						item.getString("name");
						this.currentItem.setData(item);
						this.currentItem.setOnTapListener(new ETSimpleButton.TapListener() {
							@Override
							public void onTap(UIComponent view)
							{
								if (listener != null)
								{
									// Reports the object captured at load time, so relabelling
									// through the update branch does not change what a tap
									// reports.
									listener.onItemTap(index, item);
								}
							}
						});

						this.itemList.addView(this.currentItem);
						this.items.add(this.currentItem);
					}
				}
			}
			else
			{
				// Update
				for (int i = 0; i < this.items.size(); i++)
				{
					// Entries are matched by row position: the i-th entry relabels the i-th row
					// and entries beyond items.size() are ignored. A shorter array throws, which
					// ends the update at that row.
					JSONObject item = data.getJSONObject(i);
					if (item != null && this.items.get(i) != null) this.items.get(i).setText(item.optString("name"));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public class OptionItem extends ETSimpleButton
	{
		public boolean selected = false;
		protected ImageView icon;
		private View separator;

		public OptionItem(@NonNull Context context)
		{
			super(context);
		}

		/**
		 * Places the icon and label from the start edge, which is right for Arabic and left
		 * otherwise. With a visible icon the label margin is 15 + 20 + 15 = 50dp; with a missing
		 * or hidden icon, size and spacing drop to 0, giving 15dp.
		 */
		protected void updateIconLayout()
		{
			int iconSize = dpToPx(20);
			int iconMargin = dpToPx(15);
			int iconTextSpacing = dpToPx(15);

			int iconGravity = this.isArabic() ? Gravity.RIGHT : Gravity.LEFT;

			if (this.icon == null || this.icon.getVisibility() != VISIBLE)
			{
				iconSize = 0;
				iconTextSpacing = 0;
			}

			FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
			iconParams.gravity = iconGravity|Gravity.CENTER_VERTICAL;
			if (iconGravity == Gravity.RIGHT) iconParams.rightMargin = iconMargin;
			else if (iconGravity == Gravity.LEFT) iconParams.leftMargin = iconMargin;
			if (this.icon != null) this.icon.setLayoutParams(iconParams);

			FrameLayout.LayoutParams paramsIgnoreBtnImage = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			paramsIgnoreBtnImage.gravity = iconGravity|Gravity.CENTER_VERTICAL;
			if (iconGravity == Gravity.RIGHT) paramsIgnoreBtnImage.rightMargin = iconMargin+iconSize+iconTextSpacing;
			else if (iconGravity == Gravity.LEFT) paramsIgnoreBtnImage.leftMargin = iconMargin+iconSize+iconTextSpacing;
			this.label.setLayoutParams(paramsIgnoreBtnImage);
		}

		@Override
		protected void init(Context context)
		{
			// Icon
			this.icon = new ImageView(context);
			this.icon.setElevation(dpToPx(1));
			this.addView(this.icon);

			// The icon is added before super.init, so it comes earlier in the child order than
			// whatever the base init adds. updateIconLayout runs only after super.init returns,
			// because it sets layout params on this.label.
			super.init(context);

			this.separator = new View(context);
			// LinearLayout params, because rows are added to the vertical itemList: each row is
			// 50dp tall with 5dp on every side.
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(50));
			buttonParams.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));

			this.setLayoutParams(buttonParams);
			int textColor = isTablet() ? Color.BLACK : Theme.colors.textColor;
			this.setLabelPosition(isArabic()?Gravity.RIGHT|Gravity.CENTER_VERTICAL:Gravity.LEFT|Gravity.CENTER_VERTICAL, 0);
			this.applyFont(this.getLabel(), 3, 16, textColor);
			this.updateIconLayout();
		}

		@Override
		public void setData(JSONObject data)
		{
			super.setData(data);

			if (data != null)
			{
				String name = data.optString("name");
				this.label.setText(name);
				// The icon is shown only when the key is present and its value is not -1.
				// Otherwise the icon is GONE and updateIconLayout pulls the label back to 15dp.
				if (data.has("icon") && data.optInt("icon") != -1)
				{
					this.icon.setVisibility(VISIBLE);
					this.icon.setImageResource(data.optInt("icon"));
				}
				else
				{
					this.icon.setVisibility(GONE);
				}
				// A filter set by an earlier call stays when this key is absent. keepOriginal
				// clears it and wins over a colorFilter in the same data.
				if (data.has("colorFilter"))
					this.icon.setColorFilter(data.optInt("colorFilter"));
				if (data.optBoolean("keepOriginal"))
					this.icon.clearColorFilter();

				this.updateIconLayout();
			}
		}
	}

	public class CancelButton extends ETSimpleButton
	{
		private View separator;

		public CancelButton(@NonNull Context context)
		{
			super(context);
		}
		/**
		 * Pressing turns the label black, and release restores the theme label colour applied in
		 * init.
		 */
		@Override
		protected void onPressed() {
			this.getLabel().setTextColor(Color.BLACK);

		}

		@Override
		protected void onReleased() {
			this.getLabel().setTextColor(Theme.colors.labelTextColor);
		}

		@Override
		protected void init(Context context)
		{
			super.init(context);

			this.separator = new View(context);
			// A 1dp line along the top edge, inset 15dp on both sides, separates the cancel row
			// from the items above it.
			FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1));
			separatorParams.gravity = Gravity.TOP;
			separatorParams.setMargins(dpToPx(15), 0, dpToPx(15), 0);
			this.separator.setLayoutParams(separatorParams);
			this.separator.setBackgroundColor(Theme.colors.separatorColor);
			this.addView(this.separator);

			// Arabic passes 0 to setLabelPosition and adds 15dp right padding; other languages
			// pass 15dp to setLabelPosition and add no padding.
			if (this.isArabic())
			{
				this.setLabelPosition(Gravity.RIGHT|Gravity.CENTER_VERTICAL,0);
				this.setPadding(0,0, dpToPx(15),0);
			}
			else
			{
				this.setLabelPosition(Gravity.LEFT|Gravity.CENTER_VERTICAL,dpToPx(15));
			}
			this.setBackgroundColor(Color.WHITE);
			this.setText(localize("cancel_option"));
			this.applyFont(this.getLabel(), 3, 16, Theme.colors.labelTextColor);
		}
	}
}
