/*
 * Draws a 45dp bar with a title between a left and a right arrow button, and an optional divider
 * along its bottom. init builds and places the three children and forwards arrow taps and title
 * clicks to the public listener whenever one is set. The mode methods switch between stepping
 * arrows and a single down arrow. setActive dims and disables the bar and its children together.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

public class NavigationBar extends UIComponent {
	private boolean showDivider;
	private Rect dirtyRect;
	private Paint dividerPaint;

	private IconButton leftArrow;
	private IconButton rightArrow;
	private FormLabel labelView;

	public interface NavigationListener {
		void onLeftTap();
		void onRightTap();
		void onLabelTap();
	}

	/**
	 * This is optional, and taps are dropped while it is null.
	 */
	public NavigationListener listener;

	public NavigationBar(@NonNull Context context) {
		super(context);
	}

	/**
	 * An inactive bar is drawn at half opacity, and the same flag is passed to both arrows and the
	 * title.
	 */
	public void setActive(boolean active){
		if(active){
			this.setEnabled(true);
			this.setAlpha(1f);
		}
		else{
			this.setEnabled(false);
			this.setAlpha(.5f);
		}

		leftArrow.setActive(active);
		rightArrow.setActive(active);
		labelView.setEnabled(active);
	}

	public void hideLeftArrow(){
		this.leftArrow.setVisibility(View.GONE);
	}

	public void setDividerVisible(boolean visible){
		showDivider = visible;
		// onDraw only runs on this container when will-not-draw is cleared, so the divider depends
		// on this call.
		this.setWillNotDraw(false);
	}

	public void showLeftArrow(){
		leftArrow.setVisibility(View.VISIBLE);
	}

	/**
	 * Stepping mode: an arrow at each end, pointing left and right.
	 */
	public void setArrowsMode(){
		showLeftArrow();
		// Both icon states get the same resource, so switching back from dropdown mode restores
		// the right-pointing icon.
		setRightArrow(R.drawable.arrow_right);
		setRightArrowVisible(true);
	}

	/**
	 * Dropdown mode: no left arrow, and a down arrow at the right end.
	 */
	public void setDropdownMode(){
		hideLeftArrow();
		setRightArrow(R.drawable.arrow_down);
		setRightArrowVisible(true);
	}

	public void setRightArrowVisible(boolean visible){
		rightArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public FormLabel getLabel(){
		return labelView;
	}

	public String getTitleText(){
		return labelView.getLabel().getText().toString();
	}

    /**
     * init reuses this as a scratch variable. Each child gets its own new instance, and the field
     * ends up holding the title's params.
     */
    private FrameLayout.LayoutParams sharedParams;

	@Override
	protected void init(Context paramContext) {
		super.init(paramContext);

		leftArrow = new IconButton(paramContext);
		rightArrow = new IconButton(paramContext);
		labelView = new FormLabel(paramContext);

		dirtyRect = new Rect();

		dividerPaint = new Paint();
		dividerPaint.setColor(0xff89898b);

        int height = dpToPx(45);

        sharedParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);

		sharedParams.gravity = Gravity.CENTER;
		setLayoutParams(sharedParams);
		int mSize = dpToPx(14);
        // Each arrow is a 50dp-wide, full-height touch area holding a 14dp icon pinned to its
        // outer edge.
        int width = dpToPx(50);

        sharedParams = new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        sharedParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;

		leftArrow.setLayoutParams(sharedParams);
		leftArrow.setIcon(R.drawable.arrow_left, R.drawable.arrow_left);
		leftArrow.setIconLayout(mSize, mSize, Gravity.LEFT|Gravity.CENTER_VERTICAL);

        sharedParams = new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        sharedParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;

		rightArrow.setLayoutParams(sharedParams);
		rightArrow.setIcon(R.drawable.arrow_right, R.drawable.arrow_right);
		rightArrow.setIconLayout(mSize, mSize, Gravity.RIGHT|Gravity.CENTER_VERTICAL);

        sharedParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        sharedParams.gravity = Gravity.CENTER;
        // The title fills the bar with 20dp side margins, so it overlaps each 50dp arrow area by
        // 30dp.
        mSize = dpToPx(20);
        sharedParams.setMargins(mSize, 0, mSize, 0);
		labelView.setLayoutParams(sharedParams);
		setLabelTitle("");

		leftArrow.setOnTapListener(new IconButton.TapListener() {
			@Override
			public void onTap(UIComponent iconButton) {
				if(listener != null)
					listener.onLeftTap();
			}
		});

		rightArrow.setOnTapListener(new IconButton.TapListener() {
			@Override
			public void onTap(UIComponent iconButton) {
				if(listener != null)
					listener.onRightTap();
			}
		});

		labelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onLabelTap();
			}
		});

		// The title is added first, so the arrows are drawn over it and receive touches first
		// where they overlap.
		addView(labelView);
		addView(leftArrow);
		addView(rightArrow);

		showDivider = true;
		this.setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(showDivider){
			// A 1dp strip along the bottom edge, in the gray set in init.
			dirtyRect.set(0, getHeight() - dpToPx(1), getWidth(), getHeight());
			canvas.drawRect(dirtyRect, dividerPaint);
		}
	}

	public void setLabelTitle(String text){
		labelView.setText(text);

		// The font is reapplied after every text change, in gray at size 14.
		applyFont(labelView.getLabel(), 3, 14, Color.GRAY);
	}

	public void setRightArrow(int resId){
		rightArrow.setIcon(resId, resId);
	}
}
