/*
 * A tappable row that flips a checked flag on each tap and shows a 12dp on or off image, tinted
 * with tintColor, beside a label. The image sits at the vertical center on the left, or on the
 * right for Arabic, and the label is offset from that same side so it starts past the image.
 * Pressing dims the whole view to half opacity and release restores it. The state lives only in
 * checked and is drawn by updateImage.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.phone.elife.R;

public class ETCheckBox extends ETSimpleButton
{
    protected boolean checked;
    protected ImageView checkImage;
    protected int tintColor;
    public ETCheckBox(Context context)
    {
        super(context);
    }

    public ETCheckBox(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onPressed()
    {
        super.onPressed();
        this.setAlpha(0.5f);
    }

    @Override
    protected void onReleased()
    {
        this.setAlpha(1);
    }

    @Override
    protected void onTap()
    {
        toggle();
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void toggle()
    {
        setChecked(!checked);
    }

    /**
     * Reapplies the tint on every call, so a color stored by setCheckBoxSkin first appears on the
     * image here.
     */
    protected void updateImage() {
        if (checked)
        {
            checkImage.setImageResource(R.drawable.checkbox_on);
        } else {
            checkImage.setImageResource(R.drawable.checkbox_off);
        }
        checkImage.setColorFilter(tintColor);
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);
        checkImage = new ImageView(context);
        int size = dpToPx(12);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER_VERTICAL;
        if (isArabic()) {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        }
        checkImage.setLayoutParams(params);
        checkImage.setImageResource(R.drawable.checkbox_off);
        tintColor = Color.WHITE;
        checked = false;
        FrameLayout.LayoutParams labelParams =  new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER_VERTICAL;
        // The offset is the 12dp image plus a 5dp gap, 17dp in all, on the side the image
        // occupies.
        if (isArabic())
        {
            labelParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            labelParams.setMargins(0, 0, size + dpToPx(5), 0);

        } else {
            labelParams.setMargins(size + dpToPx(5), 0, 0, 0);
        }
        label.setLayoutParams(labelParams);
        label.setTextColor(Color.WHITE);
        label.setText("Checkbox");
        addView(checkImage);
    }

    /**
     * Recolors the label at once but the image only at the next updateImage, through toggle or
     * setChecked.
     */
    public void setCheckBoxSkin(int tintColor) {
        label.setTextColor(tintColor);
        this.tintColor = tintColor;
    }

    /**
     * isChecked must not be null, since it is unboxed into the boolean field.
     */
    public void setChecked(Boolean isChecked) {
        this.checked = isChecked;
        updateImage();
    }
}
