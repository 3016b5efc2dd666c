/*
 * Shows one content poster in a fixed 284×164 dp frame, with a full-size overlay layer on top.
 * setData either clears the cell for empty data or loads the model's posterHb image, stretched
 * over the whole frame. The overlay is hidden when the content is now on air and shown otherwise.
 */
package ae.quavivik.elifeon.components.universe.cells;

import ae.quavivik.elifeon.components.universe.ContentCell;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import config.Theme;

import app.api.ImageLoader;

import org.json.JSONObject;

public class PosterCell extends ContentCell {
    protected FrameLayout overlay;

    public PosterCell(@NonNull Context context) {
        super(context);
    }

    @Override
    public String layoutForModel(ContentModel model, int listItemType) {
        if (model == null) return null;
        return model.posterHb;
    }

    @Override
    public int getFrameHeight() {
        return dpToPx(164);
    }
    @Override
    public int getFrameWidth() {
        return dpToPx(284);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // The overlay is added after the parent's views, so it is drawn above them and covers the
        // whole cell.
        overlay = new FrameLayout(context);
        overlay.setBackgroundColor(Theme.Colors.overlay);
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(l);
        addView(overlay);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        // For empty data the cell turns fully transparent. The title, the bottom overlay, the
        // progress bar and the overlay are all hidden, so nothing is drawn from the earlier
        // content.
        if (data == null || data.length() == 0) {
            FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            coverImage.setLayoutParams(l);
            coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
            coverImage.setBackgroundColor(Color.TRANSPARENT);

            setBackgroundColor(Color.TRANSPARENT);
            progressBar.hide();
            titleView.setVisibility(GONE);
            bottomOverlay.setVisibility(GONE);
            overlay.setVisibility(INVISIBLE);

            return;
        }
        setBackgroundColor(Color.BLACK);
        progressBar.hide();
        titleView.setVisibility(GONE);
        ContentModel model = new ContentModel();
        model.content = data;
        // The poster fields must be loaded before posterHb is read for the image request.
        model.loadPosters();
        ImageLoader.load(model.posterHb, coverImage);
        bottomOverlay.setVisibility(GONE);
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        coverImage.setLayoutParams(l);
        // FIT_XY stretches the image to fill the frame and does not keep its aspect ratio.
        coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        if (model.isNowOnAir()) overlay.setVisibility(INVISIBLE); else overlay.setVisibility(VISIBLE);
    }
}
