/*
 * Displays a photo inside a round border by stacking two equal-size centered views: borderView
 * shows a stroked GradientDrawable circle, and photoView sits above it. setBorder and
 * setBorderStyle size both views and pad the photo by the border width so the picture stays inside
 * the stroke. The load and setImage methods hand images to ImageLoader or set a resource directly.
 * Every method relies on the views and drawable created in init.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.api.ImageLoader;

public class Avatar extends UIComponent {
    // UI
    private ImageView borderView;
    /**
     * Added after borderView, so it is drawn on top of the border ring.
     */
    private ImageView photoView;

    // Data
    private GradientDrawable borderDrawable;

    public Avatar(@NonNull Context context) {
        super(context);
    }

    /**
     * Gives a transparent fill with a circular stroke. A corner radius of size/2 turns the
     * size×size square into a circle; for example, size 146px gives radius 73. The padding is
     * rewritten only when it differs from the border width.
     */
    public void setBorder(int size, int borderWidth, int borderColor) {
        borderDrawable.setColor(Color.TRANSPARENT);
        borderDrawable.setStroke(borderWidth, borderColor);
        borderDrawable.setCornerRadius((float) size / 2.0f);

        LayoutParams lp = new LayoutParams(size, size);
        lp.gravity = Gravity.CENTER;
        borderView.setLayoutParams(lp);

        lp = new LayoutParams(size, size);
        lp.gravity = Gravity.CENTER;
        if (photoView.getPaddingLeft() != borderWidth)
            photoView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        photoView.setLayoutParams(lp);
    }

    /**
     * Like setBorder, but it fills the circle with color. The radius is (size + borderWidth) / 2,
     * so size 146 with width 4 gives 75.
     */
    public void setBorderStyle(int size, int color, int borderColor, int borderWidth) {
        borderDrawable.setColor(color);
        borderDrawable.setStroke(borderWidth, borderColor);
        borderDrawable.setCornerRadius(((float) size + (float) borderWidth) / 2.0f);

        LayoutParams lp = new LayoutParams(size, size);
        lp.gravity = Gravity.CENTER;
        borderView.setLayoutParams(lp);

        lp = new LayoutParams(size, size);
        lp.gravity = Gravity.CENTER;
        // The padding is reset only when the border width changes; the new size always reaches photoView.
        if (photoView.getPaddingLeft() != borderWidth) {
            photoView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        }
        photoView.setLayoutParams(lp);
    }

    public void loadPhotoResource(int resId, int placeholderResId) {
        ImageLoader.loadResource(resId, photoView, placeholderResId);
    }

    /**
     * ImageLoader.loadUrl takes the placeholder before the target view, which is the reverse of
     * loadResource's argument order.
     */
    public void loadPhotoUrl(String urlStr, int placeholderResId) {
        ImageLoader.loadUrl(urlStr, placeholderResId, photoView);
    }

    /**
     * Alias of loadPhotoResource; loadImageUrl and setImage likewise forward to loadPhotoUrl.
     */
    public void loadImageResource(int resId, int placeholderResId) {
        loadPhotoResource(resId, placeholderResId);
    }

    public void loadImageUrl(String urlStr, int placeholderResId) {
        loadPhotoUrl(urlStr, placeholderResId);
    }

    public void setImage(String urlStr, int placeholderResId) {
        loadPhotoUrl(urlStr, placeholderResId);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        photoView = new ImageView(context);
        borderView = new ImageView(context);
        borderDrawable = new GradientDrawable();

        // Adding borderView first means photoView draws over it.
        addView(borderView);
        addView(photoView);

        // The drawable is attached once, and setBorder and setBorderStyle then change this same
        // instance, so no reassignment is needed.
        borderView.setImageDrawable(borderDrawable);
    }

    /**
     * Sets the resource directly on the photo, with no placeholder and no ImageLoader.
     */
    public void setImageResource(int imagePath) {

        photoView.setImageResource(imagePath);
    }

    public void setImageResource(String imageUrl) {

        // Goes through ImageLoader.display, which takes no placeholder, unlike loadPhotoUrl.
        ImageLoader.display(imageUrl, photoView);
    }
}
