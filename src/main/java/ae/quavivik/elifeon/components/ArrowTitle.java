/*
 * Shows a centered text label with a 17dp arrow image beside it that points left for Arabic and
 * right otherwise. init creates both views and calls setLayout, which centers the label, picks the
 * arrow drawable and sets the localized default text. Each onDraw then places the arrow from the
 * label's current width.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

public class ArrowTitle extends UIComponent {

    private FormLabel titleLabel;
    private ImageView arrowView;

    public ArrowTitle(@NonNull Context context) {
        super(context);
    }

    private void setLayout(boolean isArabic) {
        FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        titleLabel.setLayoutParams(lp);

        if (isArabic) {
            arrowView.setImageResource(R.drawable.arrow_left);
        } else
            arrowView.setImageResource(R.drawable.arrow_right);

        // The text is reset to the localized default here, so updateLayout also replaces any text
        // given earlier to setTitle.
        titleLabel.setText(localize("show_all_content"));
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        titleLabel = new FormLabel(context);
        arrowView = new ImageView(context);

        addView(titleLabel);
        addView(arrowView);

        // A FrameLayout skips onDraw by default, so without this the arrow placement below would
        // never run.
        setWillNotDraw(false);
        setLayout(isArabic());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        FrameLayout.LayoutParams lp = new LayoutParams(dpToPx(17), dpToPx(17));
        lp.gravity = Gravity.CENTER_VERTICAL;

        if (isArabic()) {
            // The margin is the label's measured width plus 20dp. For example, a 200px label at
            // density 2 gives 240px. Arabic uses the right margin; other languages use the left.
            lp.setMargins(0, 0, dpToPx(20) + titleLabel.getWidth(), 0);
        } else
            lp.setMargins(dpToPx(20) + titleLabel.getWidth(), 0, 0, 0);

        arrowView.setLayoutParams(lp);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
        applyFont(titleLabel.getLabel(), 3, 12, Color.WHITE);
    }

    @Override
    public void updateLayout() {
        setLayout(isArabic());
    }
}
