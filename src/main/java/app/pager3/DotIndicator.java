/*
 * Shows a horizontal row of dots, one per element of a JSONArray, and highlights the dot at a
 * given position. setDataSource builds the dots once into the LinearLayout created in init.
 * setSelected then restyles every dot, making the chosen one white and opaque and the rest gray at
 * 60% alpha.
 */
package app.pager3;

import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;

@SuppressWarnings("FieldCanBeLocal")
public class DotIndicator extends UIComponent {

    private LinearLayout container;

    private ArrayList<Dot> dots;

    public DotIndicator(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);


        this.container = new LinearLayout(context);
        this.container.setOrientation(LinearLayout.HORIZONTAL);

        this.dots = new ArrayList<>();

        this.addView(this.container);

    }

    /**
     * Fills only once: null or empty arrays are ignored, and so is any call after dots exist, so a
     * later array of a different length leaves the old row unchanged. Only the array length is
     * used.
     */
    public void setDataSource(JSONArray array) {
        if (array == null) return;
        if (array.length() == 0) return;
        if (dots == null) return;
        if (dots.size() != 0) return;
        int len = array.length();
        for (int i = 0; i < len; i++) {
            Dot dot = new Dot(getContext());
            dots.add(dot);
            this.container.addView(dot);
        }
    }

    /**
     * A position outside 0 to size-1, such as -1, leaves every dot unselected.
     */
    public void setSelected(int position) {
        if (dots == null) return;
        int len = dots.size();
        for (int i = 0; i < len; i++) {
            if (i == position) {
                dots.get(position).setSelected(true);
            } else dots.get(i).setSelected(false);
        }
    }

    public class Dot extends UIComponent {

        private ImageView dotImage;
        private GradientDrawable dotBackground;

        public Dot(@NonNull Context context) {
            super(context);
        }

        /**
         * Each dot is a 15dp square cell with a 10dp image centered inside. A 5dp corner radius,
         * half the 10dp side, makes the drawable a circle.
         */
        public void applyDefaultStyle () {
            FrameLayout.LayoutParams dotImageParam = new FrameLayout.LayoutParams(dpToPx(10), dpToPx(10));
            dotImageParam.gravity = Gravity.CENTER;
            dotImage.setLayoutParams(dotImageParam);
            dotBackground.setColor(Color.GRAY);
            dotBackground.setCornerRadius(dpToPx(5));

            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dpToPx(15), dpToPx(15));

            setLayoutParams(dotParams);
        }

        @Override
        protected void init(Context context) {
            super.init(context);

            dotImage = new ImageView(context);
            dotBackground = new GradientDrawable();

            // The GradientDrawable is kept in a field so setSelected can recolor it later without
            // replacing the image.
            dotImage.setImageDrawable(dotBackground);
            dotImage.setElevation(dpToPx(1));

            addView(dotImage);

            applyDefaultStyle();
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected) {
                dotBackground.setColor(Color.WHITE);
                setAlpha(1.0f);
            } else {
                dotBackground.setColor(Color.GRAY);
                setAlpha(0.6f);
            }
        }
    }
}
