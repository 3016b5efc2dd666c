/*
 * Renders one channel row: a title and an optional programme subtitle on the start side, and the
 * channel logo framed at the end edge. init builds the text column, a layered background behind
 * the logo and a hidden border on top. setData binds a JSON channel through ContentModel, reloads
 * the logo only when its URL changes, and formats the title and the time-window subtitle. On
 * tablets, layoutOrientation and alignText rearrange the text for portrait, landscape and Arabic.
 */
package ae.quavivik.elifeon.components;

import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import app.util2.DateUtils;
import config.Theme;
import app.api.ImageLoader;

public class ChannelRow extends ETLineView
{
	protected ImageView logoView;
	protected TextView titleView;
	protected LinearLayout textContainer;
	protected TextView subtitleView;
	/**
	 * URL of the logo last requested. It is null until the first setData, so the first bind always
	 * loads.
	 */
	protected String lastLogoUrl;
	protected ImageView backgroundView;
	protected LayerDrawable layers;
	protected ContentModel content;
	protected GradientDrawable border;
	protected ImageView borderView;

	public ChannelRow(@NonNull Context context)
	{
		super(context);
	}


	/**
	 * Tablet only. Arabic gets end gravity and a 5dp end margin; otherwise new params without
	 * gravity or margins replace any set before.
	 */
	public void alignText()
	{
		if (!this.isTablet()) return;

		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (this.isArabic())
        {
            this.textContainer.setGravity(Gravity.END);
            textParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            textParams.setMargins(0,0, dpToPx(5),0);
            this.titleView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            this.subtitleView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }
        else
        {
        	this.textContainer.setGravity(Gravity.START);
			this.titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			this.subtitleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        this.titleView.setLayoutParams(textParams);
        this.subtitleView.setLayoutParams(textParams);

	}

	public void layoutOrientation()
	{
		if (!this.isTablet()) return;

		// In portrait, title and subtitle sit side by side. Both are MATCH_PARENT with weight 1,
		// so with width W the negative remainder W - 2W is split equally and each ends up W/2.
		if (this.isPortrait())
		{
			this.textContainer.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			this.textContainer.setGravity(this.isArabic() ? Gravity.END : Gravity.START);
			textParams.weight = 1;
			this.titleView.setLayoutParams(textParams);
			this.subtitleView.setLayoutParams(textParams);
		}
		else
		{
			this.textContainer.setOrientation(LinearLayout.VERTICAL);
			this.alignText();
		}
	}

	@Override
	protected void init(Context context)
	{
		super.init(context);

		this.lastLogoUrl = null;

		this.textContainer = new LinearLayout(context);
		this.titleView = new TextView(context);
        this.borderView = new ImageView(context);

        boolean isArabic = this.isArabic();

		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		containerParams.gravity = Gravity.CENTER_VERTICAL;
		// The 50dp end margin keeps the text clear of the 47dp logo area at the end edge.
		containerParams.setMargins(dpToPx(5), 0, dpToPx(50), 0);
		this.textContainer.setLayoutParams(containerParams);
		this.textContainer.setOrientation(LinearLayout.VERTICAL);

		// Title and subtitle share this one params object, so the Arabic changes below reach both
		// views even though they are made after setLayoutParams.
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.CENTER_VERTICAL;
		this.titleView.setLayoutParams(textParams);
		this.applyFont(this.titleView, 3, 16, Color.WHITE);
		this.textContainer.addView(this.titleView);

		this.setMinimumHeight(dpToPx(45));

		this.subtitleView = new TextView(context);
		this.subtitleView.setLayoutParams(textParams);
		this.applyFont(this.subtitleView, 3, 14, Color.GRAY);
		this.textContainer.addView(this.subtitleView);
		this.subtitleView.setMaxLines(1);
		this.subtitleView.setEllipsize(TextUtils.TruncateAt.END);

		if (isArabic)
		{
			this.textContainer.setGravity(Gravity.END);
			textParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
			textParams.setMargins(0,0, dpToPx(5),0);
			this.titleView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			this.subtitleView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		}
		else
		{
			this.textContainer.setGravity(Gravity.START);
			this.titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			this.subtitleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		}


		// Logo
		this.logoView = new ImageView(context);
		this.backgroundView = new ImageView(context);

		// Across the 47dp width, layer 0 covers all but the last 1dp, layer 2 all but the first
		// 1dp, and layer 4 all but 1dp at each side. The shared colour of layers 0 and 2 therefore
		// shows only as a 1dp strip at each edge, around a 45dp middle of layer 4's colour.
		Drawable colors[] = new Drawable[] {
				new ColorDrawable(0xFF89898B),
				new ColorDrawable(0x00000000),
				new ColorDrawable(0xFF89898B),
				new ColorDrawable(0x00000000),
				new ColorDrawable(0xFF000000)
		};


		layers = new LayerDrawable(colors);
		layers.setLayerInset(0, 0, 0, dpToPx(1), 0);
		layers.setLayerInset(1, 0, 0, 0, 0);
		layers.setLayerInset(2, dpToPx(1), 0, 0, 0);
		layers.setLayerInset(3, 0, 0, 0, 0);
		layers.setLayerInset(4, dpToPx(1), 0, dpToPx(1), 0);
        backgroundView.setImageDrawable(layers);


        border = new GradientDrawable();
		border.setColor(0x00000000);
		border.setStroke(dpToPx(1), Theme.colors.borderColor);
		borderView.setImageDrawable(border);

		// Adding order sets drawing order: the background first, the logo over it, then the border
		// over both.
		this.addView(this.textContainer);
		this.addView(this.backgroundView);
		this.addView(this.logoView);
		this.addView(this.borderView);

		// The 45dp-wide logo with a 1dp end margin sits exactly over the 45dp middle of the 47dp
		// background.
		FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(dpToPx(45), dpToPx(44));
		logoParams.gravity = Gravity.END;
		logoParams.setMargins(0,0,dpToPx(1),0);
		this.logoView.setLayoutParams(logoParams);

		FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(dpToPx(47), dpToPx(44));
		bgParams.gravity = Gravity.END;
		backgroundView.setLayoutParams(bgParams);

        borderView.setLayoutParams(bgParams);
        // Shares bgParams with the background so the border frames the same 47x44dp box; it starts
        // hidden.
        borderView.setVisibility(View.INVISIBLE);

		this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(45)));
	}

	@Override
	public void setData(JSONObject data)
	{
		super.setData(data);

		// This row's data is written into the ContentModel instance and every value below is read
		// back from it, so all reads must come after this assignment and loadPosters.
		this.content = ContentModel.getInstance();
		content.content = data;
		content.loadPosters(true);

		// Loads only when the URL differs from the last one, so rebinding the same channel does
		// not restart the image load.
		if (this.lastLogoUrl == null || !lastLogoUrl.equals(this.content.posterVm))
		{
			ImageLoader.loadImage(content.posterVm,this.logoView);
		}
		this.lastLogoUrl = content.posterVm;
		
		// Example: number 7 and name News give "7. News"; the Arabic template puts the name first,
		// "News .7".
		String mTitle = isArabic() ? "$channelName .$channelNo" : "$channelNo. $channelName";
		mTitle = mTitle.replace("$channelNo", this.content.getChannelNumber());
		mTitle = mTitle.replace("$channelName", this.content.getTitle());
		this.titleView.setText(mTitle);

		setBackgroundColor(Color.TRANSPARENT);

		// The subtitle has the shape start-end | programme name, with both times formatted by
		// DateUtils.formatTime. Without a time window the subtitle is hidden.
		ContentModel.TimeWindow timeWindow = this.content.getTimeWindow();

		if (timeWindow != null)
		{
			String title = "$startTime-$endTime | $program";
			title = title.replace("$startTime", DateUtils.formatTime(timeWindow.startTime));
			title = title.replace("$endTime", DateUtils.formatTime(timeWindow.endTime));
			// With a time window but no current program, the subtitle is hidden.
			if (this.content.getCurrentProgram() != null)
			{
				title = title.replace("$program", this.content.getCurrentProgram().optString("name"));
				this.subtitleView.setText(title);
				this.subtitleView.setVisibility(VISIBLE);
			}
			else
			{
				this.subtitleView.setVisibility(GONE);
			}
		}
		else
		{
			this.subtitleView.setVisibility(GONE);
		}
	}
}
