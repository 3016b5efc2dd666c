/*
 * Draws a checkbox as a round box with a check mark beside a label, mirrored for Arabic, and
 * reports the state after each tap to CheckListener. init adds the box view before the base
 * initialisation and then lays everything out. updateImage switches fill, stroke and check
 * visibility to match checked.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.huawei.phone.elife.R;

import config.Theme;

public class BoxCheckBox extends ETCheckBox
{
	public CheckListener listener;

	protected ImageView boxView;
	protected GradientDrawable boxDrawable;

	@Override
	protected void onTap()
	{
		// Runs first, so the listener sees checked as the base tap handling leaves it.
		super.onTap();

		if (this.listener != null) this.listener.onChanged(this.checked);
	}

	public BoxCheckBox(Context context)
	{
		super(context);
	}

	@Override
	protected void updateImage()
	{
		// Checked: the box is filled with no stroke and the check image is shown. Unchecked: the
		// check is hidden but keeps its space, and a 1dp white stroke outlines the box.
		if (this.checked)
		{
			this.checkImage.setImageResource(R.drawable.check_17);
			this.checkImage.setVisibility(View.VISIBLE);
			this.boxDrawable.setColor(Theme.colors.checkedFillColor);
			this.boxDrawable.setStroke(0, 0);
		}
		else
		{
			this.checkImage.setVisibility(View.INVISIBLE);
			this.boxDrawable.setColor(Theme.colors.uncheckedFillColor);
			this.boxDrawable.setStroke(dpToPx(1), Color.WHITE);
		}
	}
	protected void layoutCheckBox()
	{
		int boxSize = dpToPx(25);
		int checkSize = dpToPx(13);
		// Centres the 13dp check in the 25dp box: (25 - 13) / 2 = 6dp from the box's start edge.
		int checkPadding = (boxSize - checkSize)/2;
		int boxGravity = this.isArabic() ? Gravity.RIGHT : Gravity.LEFT;

		FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(boxSize, boxSize);
		boxParams.gravity = boxGravity|Gravity.CENTER_VERTICAL;
		// A radius of half the side turns the square box into a circle.
		this.boxDrawable.setCornerRadius(boxSize/2f);
		this.boxView.setLayoutParams(boxParams);

		FrameLayout.LayoutParams checkImageParams = new FrameLayout.LayoutParams(checkSize, checkSize);
		checkImageParams.gravity = boxGravity|Gravity.CENTER_VERTICAL;
		if (this.isArabic()) checkImageParams.rightMargin = checkPadding;
		else checkImageParams.leftMargin = checkPadding;
		this.checkImage.setLayoutParams(checkImageParams);

		FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		labelParams.gravity = boxGravity|Gravity.CENTER_VERTICAL;
		// The label starts 15dp past the box, 25 + 15 = 40dp from the start edge.
		if (this.isArabic()) labelParams.rightMargin = boxSize + dpToPx(15);
		else labelParams.leftMargin = boxSize + dpToPx(15);
		this.label.setLayoutParams(labelParams);
	}

	@Override
	protected void init(Context context)
	{
		this.boxView = new ImageView(context);
		this.boxDrawable = new GradientDrawable();

		this.boxDrawable.setColor(Theme.colors.uncheckedFillColor);
		this.boxDrawable.setStroke(dpToPx(1), Color.WHITE);

		this.boxView.setBackground(this.boxDrawable);

		this.addView(this.boxView);

		// boxView is added before super.init so it comes first in child order. layoutCheckBox runs
		// afterwards because it uses checkImage and label.
		super.init(context);

		this.checkImage.setImageResource(-1);
		this.layoutCheckBox();
	}

	public interface CheckListener
	{
		void onChanged(boolean checked);
	}
}
