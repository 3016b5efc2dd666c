/*
 * Renders one banner page: a poster image with a placeholder image stacked on top of it. setData
 * hides the placeholder, starts loading the banner URL into the poster and shows the placeholder
 * again only if loading fails. On tablets the poster gets the carousel's banner height and a 16:9
 * width; elsewhere it fills the cell.
 */
package ae.quavivik.elifeon.components.universe.cells;

import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.model.ContentModel;
import config.Theme;
import app.api.ImageLoader;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.huawei.phone.elife.R;

import java.util.Date;

import org.json.JSONObject;

public class BannerImageCell extends UIComponent {
    protected ImageView posterView;
    protected ImageView placeholderView;

    public BannerImageCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        posterView = new ImageView(context);
        posterView.setScaleType(ImageView.ScaleType.FIT_XY);
        posterView.setBackgroundColor(Theme.colors.background);
        addView(posterView);

        // Added after posterView, so in the frame it draws over the poster and covers it while
        // visible.
        placeholderView = new ImageView(context);
        placeholderView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        placeholderView.setBackgroundColor(Color.WHITE);
        placeholderView.setImageResource(R.drawable.nopicture_free_bg);
        addView(placeholderView);

        layoutViews();
    }

    protected void layoutViews() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (isTablet()) {
            params.height = BannerCarousel.getBannerPosterHeight();
            // This uses float division, unlike getSecondaryBannerDisplayedWidth: a height of 200
            // gives 355.56, rounded to 356.
            params.width = Math.round(16 * params.height / 9.0f);
        }
        posterView.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        placeholderView.setLayoutParams(params);


        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // With null data the views keep whatever the previous bind left in them.
        if (data == null)
            return;

        String url = data.optString("url");

        // bannerDate is used only when it is a Date object; otherwise the current time is passed.
        Date date = data.opt("bannerDate") instanceof Date ? (Date) data.opt("bannerDate") : new Date();

        ContentModel model = new ContentModel();
        model.content = data;
        model.loadPosters();

        // Hidden before loading so that a placeholder left from a previous failed bind does not
        // cover the new image.
        placeholderView.setVisibility(View.INVISIBLE);
        ImageLoader.loadBanner(url, posterView, -1, new RequestListener() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                placeholderView.setVisibility(View.VISIBLE);
                // Returning false lets Glide go on with its default handling of the target after
                // the listener runs.
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                placeholderView.setVisibility(View.INVISIBLE);
                return false;
            }
        }, date);
    }
}
