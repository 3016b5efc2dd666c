/*
 * Shows a vertical list of option buttons that fill the component, share its height equally and
 * forward taps to an ActionSheet.ActionSheetListener. setData rebuilds every button when the list
 * is empty or the array length changes; otherwise it pushes the new entries into the existing
 * buttons. Each OptionButton shows an icon only when its data has an icon key, and shifts its
 * label past that icon.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionList extends UIComponent
{
	/**
	 * Only onItemTap is called from this class.
	 */
	public ActionSheet.ActionSheetListener listener;

	protected LinearLayout list;
	protected ArrayList<ETSimpleButton> buttons;
	protected OptionList.OptionButton currentButton;
	protected int currentIndex;

	public OptionList(@NonNull Context context)
	{
		super(context);
	}

	private void setFullSize()
	{
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);
	}

	/**
	 * Empties the button list but leaves the views attached. The next setData then sees size 0 and
	 * rebuilds, removing the old views first.
	 */
	public void clearButtons()
	{
		if (this.buttons != null)
		{
			this.buttons.clear();
		}
	}

	@Override
	protected void init(Context context)
	{
		super.init(context);

		this.list = new LinearLayout(context);
		this.list.setOrientation(LinearLayout.VERTICAL);
		this.addView(this.list);

		this.buttons = new ArrayList<>();

		this.setFullSize();
	}

	public void setData(JSONArray data)
	{
		// Example: three buttons and an array of four trigger a rebuild, and an array of three
		// updates in place. A null array leaves existing buttons unchanged.
		boolean reset = this.buttons != null && this.buttons.size() == 0;
		if (data != null && this.buttons != null && this.buttons.size() != data.length()) reset = true;

		try
		{
			if (reset)
			{
				// Load
				this.list.removeAllViews();
				this.buttons.clear();
				if (data != null && data.length() > 0)
				{
					for (int i = 0; i < data.length(); i++)
					{
						int index = i;
						this.currentIndex = i;
						this.currentButton = new OptionList.OptionButton(getContext());
						JSONObject item = data.getJSONObject(index);
						// getString throws JSONException for a missing name, which ends the loop
						// in the catch with only the earlier buttons added.
						String name = item.getString("name");
						this.currentButton.setText(name);
						this.currentButton.setData(item);
						this.currentButton.setOnTapListener(new ETSimpleButton.TapListener() {
							@Override
							public void onTap(UIComponent view)
							{
								if (listener != null)
								{
									// Reports the button's current data, which the update branch
									// replaces, so a tap sees the newest entry for that position.
									listener.onItemTap(index, view.getData());
								}
							}
						});
						// MATCH_PARENT with weight 1 in a vertical list gives each button an equal
						// share of the height; with four buttons, each gets a quarter.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						params.weight = 1f;
						this.currentButton.setLayoutParams(params);
						this.currentButton.setTextColor(Color.BLACK);

						this.list.addView(this.currentButton);
						this.buttons.add(this.currentButton);
					}
				}
			}
			else if (data != null)
			{
				// Update
				for (int i = 0; i < this.buttons.size(); i++)
				{
					JSONObject item = data.getJSONObject(i);
					if (item != null && this.buttons.get(i) != null)
					{
						this.buttons.get(i).setData(item);
						this.buttons.get(i).setText(item.optString("name"));
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public class OptionButton extends ETSimpleButton
	{
		protected ImageView icon;

		public OptionButton(@NonNull Context context)
		{
			super(context);
		}

		/**
		 * The icon sits 20dp from the start edge, which is right for Arabic. The label also starts
		 * 20dp in, or 20 + 25 + 15 = 60dp when the icon is visible.
		 */
		protected void layoutIconAndLabel()
		{
			boolean isArabic = this.isArabic();

			int gravity = isArabic ? Gravity.RIGHT : Gravity.LEFT;
			int iconSize = dpToPx(25);
			int iconMargin = dpToPx(20);
			int iconTextSpacing = dpToPx(15);

			FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
			iconParams.gravity = gravity|Gravity.CENTER_VERTICAL;
			if (isArabic) iconParams.rightMargin = iconMargin;
			else iconParams.leftMargin = iconMargin;
			if (this.icon != null) this.icon.setLayoutParams(iconParams);

			FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			labelParams.gravity = gravity|Gravity.CENTER_VERTICAL;
			if (this.icon != null && this.icon.getVisibility() == VISIBLE)
			{
				iconMargin += iconSize + iconTextSpacing;
			}
			if (isArabic) labelParams.rightMargin = iconMargin;
			else labelParams.leftMargin = iconMargin;
			this.label.setLayoutParams(labelParams);
		}

		public void setIconVisible(boolean visible)
		{
			// icon is created in init, so this must not run before init.
			this.icon.setVisibility(visible ? VISIBLE : GONE);
			this.layoutIconAndLabel();
		}

		@Override
		protected void init(Context context)
		{
			// Icon
			this.icon = new ImageView(context);
			// The black filter tints every icon image set later.
			this.icon.setColorFilter(Color.BLACK);
			this.addView(this.icon);

			super.init(context);
		}

		@Override
		public void setData(JSONObject data)
		{
			super.setData(data);

			if (data != null)
			{
				boolean iconVisible = false;
				// Any icon key shows the icon, whatever its value. Without the key the icon is
				// GONE and the label moves back to 20dp.
				if (data.has("icon"))
				{
					int iconId = data.optInt("icon");
					this.icon.setImageResource(iconId);
					iconVisible = true;
				}

				this.setIconVisible(iconVisible);
			}
		}
	}
}
