/*
 * Shows one banner image sized to the carousel's poster height with a 16:9 width, loading the
 * item's URL together with its banner date.
 */
package ae.quavivik.elifeon.components.universe.cells;

import ae.quavivik.elifeon.components.UIComponent;
import app.api.ImageLoader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

import org.json.JSONObject;

public class PagerCell extends UIComponent {

    private ImageView imageView;

    public PagerCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        imageView = new ImageView(context);
        addView(imageView);
        layoutViews();
    }

    private void layoutViews() {
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int posterHeight = BannerCarousel.getBannerPosterHeight();
        // Float division, so a height of 180 gives exactly 320 and 200 gives 356 after rounding.
        int posterWidth = Math.round(16 * posterHeight / 9.0f);

        params.height = posterHeight;
        params.width = posterWidth;
        imageView.setLayoutParams(params);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (data != null) {
            String url = data.optString("url");
            // Falls back to the current time when bannerDate is missing or is not a Date object.
            Date date = data.opt("bannerDate") instanceof Date ? (Date) data.opt("bannerDate") : new Date();
            ImageLoader.loadBannerWithDate(url, imageView, date);
        }
    }

}
