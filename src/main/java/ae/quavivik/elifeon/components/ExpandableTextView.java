/*
 * Shows a titled block of text that can be expanded and collapsed, with an arrow in the title row
 * and an optional divider along the bottom. init builds the views with the two-line view showing.
 * Each setText call re-runs setLayout, which places the title row and text, mirrors title and
 * arrow for Arabic, and installs the click handler that swaps the two text views. In the shown
 * code both text views always hold the same string: fullText is capped at two lines with an
 * ellipsis, while shortText has no line limit. The arrow forwards taps to performClick, so
 * toggling only works once setText has run.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import config.Theme;

public class ExpandableTextView extends UIComponent {
	/**
	 * When true, onDraw paints a 1dp gray line along the bottom edge, and the flag is read on each
	 * draw.
	 */
	public boolean showDivider;

	private TextView shortText;
	private TextView fullText;
	private Rect dirtyRect;
	private Paint dividerPaint;
	private FormLabel titleLabel;
	private FrameLayout labelRow;
	private IconButton arrowView;

	public ExpandableTextView(@NonNull Context context) {
		super(context);
		showDivider = true;
	}

	private void styleLabels(){
		titleLabel.setLabelFont(3, 12, Color.GRAY);
		applyFont(shortText, 3, 14, Color.WHITE);
		applyFont(fullText, 3, 14, Color.WHITE);
	}

	private void setLayout(boolean arabic){
		LayoutParams labelParams;

		labelParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The 30dp top margin places the text just below the 30dp-high title row at the top of
		// this view, and both text views share this params object.
		labelParams.setMargins(0, dpToPx(30), 0, dpToPx(15));
		shortText.setLayoutParams(labelParams);
		fullText.setLayoutParams(labelParams);

		labelParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(30));
		labelRow.setLayoutParams(labelParams);

		labelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Arabic puts the title on the right and the arrow on the left, and other languages swap
		// the sides.
		if(arabic)
			labelParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
		else
			labelParams.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;

		titleLabel.setLayoutParams(labelParams);
		titleLabel.setText(localize("plot"));

		labelParams = new FrameLayout.LayoutParams(dpToPx(14), dpToPx(14));

		if(arabic)
			labelParams.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
		else
			labelParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;

		arrowView.setLayoutParams(labelParams);

		final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(dpToPx(15), 0, dpToPx(15), 0);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// On tablets a tap changes nothing, so the view stays in whichever state it was
				// in.
				if(isTablet())
					return;

				// Rotation 0 means collapsed, so a tap turns the arrow to 180 and shows the
				// unlimited shortText in place of the two-line fullText. Any other rotation
				// collapses it again.
				if(arrowView.getRotation() == 0){
					arrowView.setRotation(180);

					fullText.setVisibility(GONE);
					shortText.setVisibility(VISIBLE);
				}
				else{
					arrowView.setRotation(0);
					fullText.setVisibility(VISIBLE);
					shortText.setVisibility(GONE);
				}

				// Setting the params again makes the parent LinearLayout lay this view out anew
				// after the swap.
				setLayoutParams(rowParams);
			}
		});

		setLayoutParams(rowParams);
	}

	public void applyRtlLayout() {
		setLayout(true);
	}

	/**
	 * Shows the whole text with no line limit and hides the arrow.
	 */
	public void showShortText(){
		fullText.setVisibility(GONE);
		arrowView.setVisibility(GONE);
		shortText.setVisibility(VISIBLE);
	}

	public String getText(){
		// Returns an empty string if init has not yet created the text views.
		if(shortText != null)
			return shortText.getText().toString();

		return "";
	}

	@Override
	protected void init(Context paramContext) {
		super.init(paramContext);

		shortText = new TextView(paramContext);
		fullText = new TextView(paramContext);
		arrowView = new IconButton(paramContext);
		titleLabel = new FormLabel(paramContext);
		labelRow = new FrameLayout(paramContext);

		dirtyRect = new Rect();
		dividerPaint = new Paint();
		dividerPaint.setColor(Color.GRAY);

		labelRow.addView(titleLabel);
		labelRow.addView(arrowView);

		setSoundEffectsEnabled(false);
		arrowView.setIcon(R.drawable.arrow_down, R.drawable.arrow_down);
		arrowView.setOnTapListener(new IconButton.TapListener() {
			@Override
			public void onTap(UIComponent button) {
				ExpandableTextView.this.performClick();
			}
		});

		fullText.setMaxLines(2);
		fullText.setEllipsize(TextUtils.TruncateAt.END);

		fullText.setTextColor(Color.WHITE);
		shortText.setTextColor(Color.WHITE);

		fullText.setLineSpacing(0, 1.2f);
		shortText.setLineSpacing(0, 1.2f);

		fullText.setText("");
		shortText.setText("");

		shortText.setVisibility(GONE);

		addView(labelRow);
		addView(fullText);
		addView(shortText);

		// Without this, the framework skips onDraw for this container and the divider would never
		// be drawn.
		setWillNotDraw(false);

		styleLabels();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(showDivider){
			dirtyRect.set(0, getHeight() - dpToPx(1), getWidth(), getHeight());
			canvas.drawRect(dirtyRect, dividerPaint);
		}
	}

	@Override
	public void setText(String text) {
		// The layout and click handler are rebuilt on every call, so a change in language takes
		// effect on the next setText.
		if (this.isArabic())
			applyRtlLayout();
		else
			setLayout(false);

		// Null or empty text shows the localized not_available string in both views instead of
		// leaving them blank.
		if(text == null || text.isEmpty()){
			shortText.setText(Theme.localize("not_available"));
			fullText.setText(Theme.localize("not_available"));
		}
		else{
			shortText.setText(text);
			fullText.setText(text);
		}

		setVisibility(VISIBLE);
	}
}
