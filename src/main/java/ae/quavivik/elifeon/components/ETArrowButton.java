/*
 * Extends the simple button with a 20dp arrow image pinned to a top corner and a top-aligned label
 * showing the localized "choose" text. init lets the parent build the label first, then adds the
 * arrow and calls setLayout once with the current isArabic result. setLayout mirrors both views:
 * for Arabic the arrow and label go to the top left, otherwise to the top right.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

public class ETArrowButton extends ETSimpleButton
{
    ImageView arrowView;

    public ETArrowButton(@NonNull Context context)
    {
        super(context);
    }

    private void setLayout(boolean arabic)
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(20), dpToPx(20));
        if (arabic) {
            params.gravity = Gravity.TOP | Gravity.LEFT;
            arrowView.setImageResource(R.drawable.arrow_left);
        } else {
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            arrowView.setImageResource(R.drawable.arrow_right);
        }
        arrowView.setLayoutParams(params);
        setTextGravity(arabic ? Gravity.LEFT : Gravity.RIGHT);

        // The 25dp side margin keeps the label clear of the 20dp arrow in the same corner with a
        // 5dp gap, and the 2dp top margin moves the text down slightly.
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (arabic) {
            labelParams.setMargins(dpToPx(25), dpToPx(2), 0, 0);
            labelParams.gravity = Gravity.TOP | Gravity.LEFT;
            label.setGravity(Gravity.TOP | Gravity.LEFT);
        } else {
            labelParams.setMargins(0, dpToPx(2), dpToPx(25), 0);
            labelParams.gravity = Gravity.TOP | Gravity.RIGHT;
            label.setGravity(Gravity.TOP | Gravity.RIGHT);
        }
        label.setLayoutParams(labelParams);
        setText(localize("choose"));
    }

    @Override
    protected void init(Context context)
    {
        // super.init must run first because setLayout reads and repositions label, which the
        // parent's init creates.
        super.init(context);
        arrowView = new ImageView(context);
        addView(arrowView);
        setLayout(isArabic());
    }

}
