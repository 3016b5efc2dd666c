/*
 * A content cell sized for a grid. On phones it is one of two columns across the screen; on
 * tablets it takes the size that computeCellSize returns for the height left below the navigation
 * and tab bars.
 */
package ae.quavivik.elifeon.components.universe;

import android.content.Context;
import android.graphics.Point;

import androidx.annotation.NonNull;

import config.Theme;

public class
UnlimitedListCell extends ContentCell {
    public UnlimitedListCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context ctx) {
        super.init(ctx);
    }

    @Override
    public int getFrameHeight() {
        // Usable height is 90% of the screen height minus both bars. The width and height from
        // computeCellSize set the aspect ratio that a phone cell keeps.
        int sh = (int)((double)this.getScreenHeight(false) * 0.9) - this.dpToPx(Theme.navBarHeight + Theme.tabBarHeight);
        Point rectFloat = computeCellSize(sh, this.isTablet(), this.dpToPx(aspectWidth), this.dpToPx(aspectHeight));
        float ratio = ((float)rectFloat.x * 1.0F) / ((float)rectFloat.y * 1.0F);
        if (!this.isTablet()) {
            // Height is the phone width divided by that ratio; for example, a width of 472 pixels
            // and a ratio of 0.5 give 944.
            return (int)((this.getScreenWidth() - this.dpToPx(15) - this.dpToPx(15) * 2) / 2 / ratio);
        } else {
            return rectFloat.y;
        }
    }

    @Override
    public int getFrameWidth() {
        int sh = (int)((double)this.getScreenHeight(false) * 0.9) - this.dpToPx(Theme.navBarHeight + Theme.tabBarHeight);
        Point rectFloat = computeCellSize(sh, this.isTablet(), this.dpToPx(aspectWidth), this.dpToPx(aspectHeight));
        if (!this.isTablet()) {
            // Subtracts 15dp plus 2 × 15dp of margins and halves the rest. For example, if
            // dpToPx(15) is 45, a 1080-pixel screen gives (1080 − 45 − 90) / 2 = 472 with integer
            // division.
            return (this.getScreenWidth() - this.dpToPx(15) - this.dpToPx(15) * 2) / 2;
        } else {
            return rectFloat.x;
        }
    }

}
