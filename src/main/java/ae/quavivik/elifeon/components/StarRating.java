/*
 * Shows a row of five tappable stars and keeps the rating in value. init places each StarIcon in a
 * 35dp square at x = i × starSize, sets the value to 1 and maps touches to a star index. setValue
 * checks stars 0 to value - 1 and unchecks the rest. Each StarIcon shows its state either by
 * swapping between two images or, when its unchecked image is negative, by changing its opacity;
 * setStarImages decides which mode applies.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class StarRating extends UIComponent {
    // UI components
    private ArrayList<StarIcon> stars;

    // Data
    private int starCount;
    /**
     * Width of each star's slot in pixels, used both for placement and for mapping touches.
     */
    private int starSize;
    /**
     * Touch input keeps this between 1 and starCount. setValue itself only raises values below 1.
     */
    private int value;

    public StarRating(@NonNull Context context) {
        super(context);
    }

    /**
     * The current rating is not reapplied here; each star shows its base image until the next
     * setValue.
     */
    public void setStarImages(int checked, int image) {
        for (int i = 0; i < stars.size(); i++) {
            StarIcon starIcon = stars.get(i);
            starIcon.setImages(checked, image);
        }
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        stars = new ArrayList<>();
        starCount = 5;
        starSize = dpToPx(35);

        for (int i = 0; i < starCount; i++) {

            StarIcon star = new StarIcon(getContext());
            addView(star);
            star.setLayoutFrame(i * starSize, 0, starSize, starSize);
            stars.add(star);
        }

        // Stars start with the first one checked.
        setValue(1);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Maps touch x to a star. With starSize 70px, x=150 gives idx 2 and value 3. Down,
                // move and up all update. A touch right of the last star gives starCount,
                // which checks every star.
                int idx = Math.min((int) (motionEvent.getX() / starSize), starCount - 1);
                setValue(idx + 1);
                return true;
            }
        });

        FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // Wrap-content width keeps the row only as wide as the stars, centered in its parent.
        setLayoutParams(lp);

    }

    public void setValue(int value) {

        this.value = value;

        // Zero or negative becomes 1. Values above starCount are stored as given and check every
        // star.
        if (this.value <= 0) {
            this.value = 1;
            value = 1;
        }

        for (int i = 0; i < stars.size(); i++) {
            StarIcon starIcon = stars.get(i);
            starIcon.setChecked(i < value);
        }
    }

    public class StarIcon extends UIComponent {
        protected boolean checked;

        protected int checkedImage;
        protected int uncheckedImage;
        protected ImageView icon;

        public StarIcon(@NonNull Context context) {
            super(context);

            // Init star icon
            icon = new ImageView(context);

            FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            // A 5dp inset on each side shrinks the image inside its square.
            int p = dpToPx(5);

            lp.gravity = Gravity.CENTER;
            lp.setMargins(p, p, p, p);
            icon.setLayoutParams(lp);

            addView(icon);
        }

        public void setImages(int checkedImage, int uncheckedImage) {

            this.checkedImage = checkedImage;
            this.uncheckedImage = uncheckedImage;

            // A negative uncheckedImage selects opacity mode, where the checked image is always
            // the one shown.
            if (uncheckedImage < 0)
                icon.setImageResource(checkedImage);
            else
                icon.setImageResource(uncheckedImage);
        }

        public boolean getChecked() {
            return checked;
        }

        public void setChecked(boolean isChecked) {
            checked = isChecked;

            // Without an unchecked image, the state is shown by the icon's opacity
            if (checked) {
                if (uncheckedImage >= 0)
                    icon.setImageResource(checkedImage);
                else
                    icon.setAlpha(1.0f);
            } else {
                if (uncheckedImage >= 0)
                    icon.setImageResource(uncheckedImage);
                else
                    icon.setAlpha(0.5f);
            }
        }
    }
}
