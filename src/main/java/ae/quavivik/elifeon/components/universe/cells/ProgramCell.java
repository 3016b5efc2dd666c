/*
 * Draws a program row: a logo centred in a white square on the left, three one-line texts (title,
 * display name, time range) beside it, and a thin progress bar along the bottom. setData has two
 * modes: a fakeProgram entry resets the row and shows only the channel logo found by channelid,
 * while a real program fills the texts, logo and progress from a ContentModel. updateProgress
 * refreshes just the bar once data is bound, and otherwise falls back to a full setData.
 */
package ae.quavivik.elifeon.components.universe.cells;

import ae.quavivik.elifeon.components.ProgressView;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.model.ContentModel;
import app.backend.BackendProxy;
import config.Theme;
import app.api.ImageLoader;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class ProgramCell extends UIComponent {

    private ImageView thumbnail;
    private FrameLayout imageContainer;
    private LinearLayout textContainer;
    private TextView titleView;
    private TextView subtitleView;
    private TextView timeView;
    private ProgressView progressBar;

    public ProgramCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        imageContainer = new FrameLayout(context);
        imageContainer.setBackgroundColor(Color.WHITE);
        addView(imageContainer);

        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
        imageContainer.addView(thumbnail);

        textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        addView(textContainer);

        titleView = new TextView(context);
        textContainer.addView(titleView);

        subtitleView = new TextView(context);
        textContainer.addView(subtitleView);

        timeView = new TextView(context);
        textContainer.addView(timeView);

        progressBar = new ProgressView(context);
        addView(progressBar);

        progressBar.setColors(Theme.colors.progressColor, 0xEEA3A3A3);
        applyFont(this.titleView, 3, 14, Color.WHITE);
        applyFont(this.subtitleView, 5, 16, Color.WHITE);
        applyFont(this.timeView, 3, 12, Color.WHITE);

        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setMaxLines(1);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        timeView.setMaxLines(1);
        timeView.setEllipsize(TextUtils.TruncateAt.END);

        layoutChildren();
        this.setBackgroundColor(Color.BLACK);
    }

    protected void layoutChildren() {
        int padding = dpToPx(10);
        // At density 1 this is (200 - 6 - 35) / 2 = 159 / 2, which is 79 px with integer division.
        int imageSize = (dpToPx(200) - dpToPx(3) * 2 - dpToPx(35)) / 2;

        int logoSize = dpToPx(60);

        // The image width is counted only while imageContainer is visible; layoutChildren runs
        // once from init, so later visibility changes need another call to reflow.
        int textLeftPadding = padding + (imageContainer != null && imageContainer.getVisibility() == VISIBLE ? imageSize : 0);
        int imghWidth = (imageContainer != null && imageContainer.getVisibility() == VISIBLE ? imageSize : 0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imghWidth, imghWidth);
        if (imageContainer != null)
            imageContainer.setLayoutParams(params);

        // The 60 dp logo is centred in the square container, which is 79 px against 60 px at
        // density 1.
        params = new FrameLayout.LayoutParams(logoSize, logoSize);
        params.gravity = Gravity.CENTER;
        thumbnail.setLayoutParams(params);


        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(textLeftPadding, padding, padding, padding);
        textContainer.setLayoutParams(params);

        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lineParams.setMargins(0, 0, 0, 0);
        titleView.setLayoutParams(lineParams);

        lineParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lineParams.setMargins(0, 0, 0, 0);
        subtitleView.setLayoutParams(lineParams);

        lineParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lineParams.setMargins(0, 0, 0, 0);
        timeView.setLayoutParams(lineParams);


        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(5));
        params.gravity = Gravity.BOTTOM;
        // The left margin equals the image width, so the bar starts at the right edge of the logo
        // square.
        params.setMargins(imghWidth, 0, 0, 0);
        progressBar.setLayoutParams(params);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        if (data != null && data.optBoolean("fakeProgram")) {
            // reset clears mData, so the data is stored again on the next line.
            reset();
            this.mData = data;
            String channelid = data.optString("channelid");
            JSONObject channelData = BackendProxy.getInstance().channelService.findChannel(channelid);
            // An unknown channelid leaves the logo empty.
            if (channelData != null) {
                ContentModel model = new ContentModel();
                model.content = channelData;
                model.loadPosters();
                ImageLoader.loadChannelLogo(model.getLogoUrl(), thumbnail);
            }
            // The texts stay as reset left them: an empty title and time and a localized "not
            // available" subtitle.
            return;
        } else {
            this.mData = data;

            ContentModel model = new ContentModel();
            model.content = data;

            String title = model.getDisplayTitle();
            String subtitle = model.getDisplayName();
            String time = model.getProgramTimeRange(true);
            String logoUrl = model.getLogoUrl();
            float progress = model.getProgress();

            titleView.setText(title);
            subtitleView.setText(subtitle);
            timeView.setText(time);
            ImageLoader.loadLogo(logoUrl, thumbnail);

            // Both 0 and -1 hide the bar and zero it, so no sliver shows for unstarted or unknown
            // progress.
            if (progress == 0 || progress == -1) {
                progressBar.setVisibility(INVISIBLE);
                progressBar.setProgress(0);
            } else {
                progressBar.setVisibility(VISIBLE);
                progressBar.setProgress(progress);
            }
        }
    }

    /**
     * Clears the bound data, so the next updateProgress does a full setData.
     */
    public void reset() {
        mData = null;
        titleView.setText("");
        subtitleView.setText(localize("not_available"));
        timeView.setText("");
        thumbnail.setImageDrawable(null);
        progressBar.setProgress(0);
        progressBar.setVisibility(INVISIBLE);
    }

    public void updateProgress(JSONObject data) {

        // With nothing bound yet, the update becomes a full bind.
        if (mData == null) {
            setData(data);
            return;
        }

        if (data == null)
            return;

        // Only the progress is recomputed; the title, texts and logo stay as they were.
        ContentModel model = new ContentModel();
        model.content = data;
        float progress = model.getProgress();

        if (progress == 0 || progress == -1) {
            progressBar.setVisibility(INVISIBLE);
            progressBar.setProgress(0);
        } else {
            progressBar.setVisibility(VISIBLE);
            progressBar.setProgress(progress);
        }
    }

}
