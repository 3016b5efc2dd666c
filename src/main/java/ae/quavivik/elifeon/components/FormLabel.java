/*
 * Wraps one single-line, end-ellipsized TextView centred in the component and forwards font, size,
 * colour, gravity and layout calls to it. When the label is marked required, setText highlights a
 * trailing asterisk by doubling its size and giving it the theme's required colour. setIsRequired
 * only affects later setText calls, so it must be called before the text is set.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import config.Theme;

public class FormLabel extends UIComponent {
    protected TextView label;
    /**
     * Read only inside setText, so changing it does not restyle text that is already shown.
     */
    private boolean required;

    public void setLabelFont(int style, int textSize, int skin) {
        applyFont(label, style, textSize, skin);
    }

    public TextView getLabel() {
        return this.label;
    }


    @Override
    protected void init(Context context) {
        super.init(context);

        label = new TextView(context);
        label.setSingleLine(true);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(label, 3, 14, Color.WHITE);
        addView(label);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        label.setLayoutParams(flp);

        label.setText("");
    }

    public void setIsRequired(boolean value) {
        required = value;
    }

    @Override
    public void setText(String text) {
        super.setText(text);

        // Plain text is used when the label is not required, when the text is null, or when it
        // contains no asterisk.
        if (!required || text == null ||!text.contains("*")) {
            label.setText(text);
            return;
        }

        SpannableString spannableString = new SpannableString(text);

        // Only the first asterisk is considered; any later ones are never styled.
        int index = text.indexOf("*");

        // highlight the required marker only when it sits at the end of the text
        if (index == text.length()-1 || index == text.length()-2) {
            // Example: for "Name *" (length 6) the star is at index 5, the last position, and for
            // "Name* " it is at index 4, which is 6 minus 2, so both are styled. A leading "*Name"
            // gets no spans but is still set as a SpannableString.
            RelativeSizeSpan bigger = new RelativeSizeSpan(2f);
            spannableString.setSpan(bigger, index, index+1, 0);

            ForegroundColorSpan redColor = new ForegroundColorSpan(Theme.colors.requiredColor);
            spannableString.setSpan(redColor, index, index+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        label.setText(spannableString);
    }

    public void setTextSize(int size) {
        label.setTextSize(size);
    }

    public void setTextColor(int color) {
        label.setTextColor(color);
    }

    public void setTextLayoutParams(FrameLayout.LayoutParams params) {
        label.setLayoutParams(params);
    }

    public void setTextGravity(int layoutGravity) {
        // The cast relies on the label still holding FrameLayout params, which init and
        // setTextLayoutParams provide.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) label.getLayoutParams();
        lp.gravity = layoutGravity;
        label.setLayoutParams(lp);
    }

    public FormLabel(@NonNull Context context) {
        super(context);
    }
}
