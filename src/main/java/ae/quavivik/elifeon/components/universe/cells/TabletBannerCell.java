/*
 * Tablet version of BannerImageCell: it creates side images, a top bar and a border view with a 1
 * dp white outline, then paints its background with the theme background colour. Layout comes
 * unchanged from the parent class.
 */
package ae.quavivik.elifeon.components.universe.cells;

import config.Theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class TabletBannerCell extends BannerImageCell {

    protected ImageView leftImage;
    protected ImageView rightImage;
    protected View topBar;
    protected View borderView;
    protected GradientDrawable borderDrawable;

    public TabletBannerCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {

        // Created before super.init, which calls layoutViews, so that these fields are already set
        // during that call.
        leftImage = new ImageView(context);
        rightImage = new ImageView(context);
        topBar = new View(context);
        topBar.setBackgroundColor(Theme.colors.borderColor);
        borderView = new View(context);

        super.init(context);

        borderDrawable = new GradientDrawable();
        // A 1 dp white stroke on a transparent fill draws only an outline.
        borderDrawable.setStroke(dpToPx(1), Color.WHITE);
        borderDrawable.setColor(Color.TRANSPARENT);
        borderView.setBackground(borderDrawable);

        setBackgroundColor(Theme.colors.background);
    }

    @Override
    protected void layoutViews() {
        super.layoutViews();
    }
}
