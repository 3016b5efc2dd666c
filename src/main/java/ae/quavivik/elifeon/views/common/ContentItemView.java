/*
 * Builds one list row that shows a poster or a channel logo on one side and three stacked labels
 * (title, content type and extra info) on the other, mirrored for Arabic. init creates the child
 * views and calls setLayout before adding them. setData then fills the row by pointing the shared
 * ContentModel singleton at the given JSON and reading every value through it. Program rows also
 * look up their channel through BackendProxy's channel service, and that lookup decides what the
 * extra line shows.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.util2.DateUtils;

import com.huawei.phone.elife.R;

import app.api.ImageLoader;

import org.json.JSONObject;

public class ContentItemView extends UIComponent {

    private final static String TAG = ContentItemView.class.getSimpleName();
    protected LinearLayout textColumn;
    protected ImageView posterImage;
    protected ImageView overlayIcon;
    protected FrameLayout imageContainer;
    protected FormLabel titleView;
    protected FormLabel subtitleView;
    protected FormLabel extraView;
    protected String label;
    private boolean isSubscribeView = false;

    public ContentItemView(@NonNull Context context) {
        super(context);
    }

    /**
     * Passes the no-picture drawable resource to ImageLoader together with the URL and target
     * view.
     */
    private void loadImage(String url, ImageView imageView) {
        ImageLoader.loadImage(url, R.drawable.ondemand_my_nopicture, imageView);
    }

    /**
     * Mirrors the row for right-to-left. The image frame is 87x128dp with 15dp above and below,
     * and the text column is inset 102dp from the same side (87dp image plus a 15dp gap), so text
     * never overlaps the poster.
     */
    private void setLayout(boolean isArabic) {
        FrameLayout.LayoutParams imageFrame = new FrameLayout.LayoutParams(
            dpToPx(87), dpToPx(128));

        if (isArabic) {
            imageFrame.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        } else {
            imageFrame.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        }

        imageFrame.setMargins(0, dpToPx(15), 0, dpToPx(15));
        imageContainer.setLayoutParams(imageFrame);

        LinearLayout.LayoutParams labelFrame = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // One params object is shared by all three labels, so a later change to it affects each of
        // them.
        labelFrame.gravity = isArabic ? Gravity.RIGHT : Gravity.LEFT;
        titleView.setLayoutParams(labelFrame);
        subtitleView.setLayoutParams(labelFrame);
        extraView.setLayoutParams(labelFrame);

        FrameLayout.LayoutParams columnFrame = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        if (isArabic) {
            columnFrame.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            columnFrame.setMargins(0, 0, dpToPx(102), 0);
        } else {
            columnFrame.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            columnFrame.setMargins(dpToPx(102), 0, 0, 0);
        }
        textColumn.setLayoutParams(columnFrame);

        // The 50dp overlay is centred inside the image container, so a channel logo sits in the
        // middle of the 87x128dp frame.
        FrameLayout.LayoutParams overlayFrame = new FrameLayout.LayoutParams(
            dpToPx(50), dpToPx(50));
        overlayFrame.gravity = Gravity.CENTER;
        overlayIcon.setLayoutParams(overlayFrame);

        FrameLayout.LayoutParams posterFrame = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        posterImage.setLayoutParams(posterFrame);

        FrameLayout.LayoutParams rootFrame = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(rootFrame);
    }

    @Override
    protected void init(Context context) {
        // setLayout runs before the addView calls, so each child keeps the params it was already
        // given. isArabic() is read only here, so the mirroring is fixed when the view is created.
        super.init(context);

        titleView = new FormLabel(context);
        subtitleView = new FormLabel(context);
        extraView = new FormLabel(context);
        imageContainer = new FrameLayout(context);
        posterImage = new ImageView(context);
        overlayIcon = new ImageView(context);
        textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        posterImage.setScaleType(ImageView.ScaleType.FIT_XY);

        titleView.setTextColor(Color.WHITE);
        subtitleView.setTextColor(Color.GRAY);
        extraView.setTextColor(Color.GRAY);

        setLayout(isArabic());
        textColumn.addView(titleView);
        textColumn.addView(subtitleView);
        textColumn.addView(extraView);
        imageContainer.addView(posterImage);
        imageContainer.addView(overlayIcon);
        addView(imageContainer);
        addView(textColumn);
        // The overlay stays hidden until a channel is bound.
        overlayIcon.setVisibility(View.GONE);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        ContentModel content = ContentModel.getInstance();
        // Points the shared ContentModel at this row. Every getter below reads data through it, so
        // this must come first, and other users of the instance see this data afterwards.
        content.content = data;

        // Stays null unless a program's channel is found; the isSimilar branch below depends on
        // it.
        JSONObject channel = null;
        // Channels show their logo in the centred overlay and hide the full-size poster.
        if (content.isChannel()) {
            posterImage.setVisibility(View.GONE);
            overlayIcon.setVisibility(View.VISIBLE);
            loadImage(content.getLogoUrl(), overlayIcon);
            subtitleView.setText(localize("search_channel"));
            posterImage.setBackgroundColor(Color.WHITE);
            imageContainer.setBackgroundColor(Color.WHITE);
        } else {
            overlayIcon.setVisibility(View.GONE);
            posterImage.setVisibility(View.VISIBLE);
            // Runs on every bind because the shared model was just switched to this row's data.
            content.loadPosters();
            loadImage(content.posterVm, posterImage);
        }

        titleView.setText(content.getDisplayName());
        posterImage.setBackgroundColor(Color.BLACK);
        imageContainer.setBackgroundColor(Color.BLACK);

        // These checks are not exclusive and run in order, so a later match overwrites an earlier
        // subtitle. For example, content that is both a series and free ends with "search_movie",
        // and a program always ends with its channel name or an empty string.
        if (content.isSeries()) {
            subtitleView.setText(localize("search_series"));
        }
        if (content.isSeriesEntryContent()) {
            subtitleView.setText(localize("search_episode"));
        }
        if (content.isFreeContent()) {
            subtitleView.setText(localize("search_movie"));
        }
        if (content.isProgram()) {
            channel = BackendProxy.getInstance().channelService.findById(content.getChannelId());
            if (channel != null) {
                subtitleView.setText(channel.optString("name"));
            } else {
                subtitleView.setText("");
            }
        }

        // Reset on every bind because a recycled row may still be GONE from an earlier channel in
        // the isSimilar branch.
        extraView.setVisibility(View.VISIBLE);
        // data must be non-null here. Only the presence of these keys matters, not their values,
        // and isSearchContent wins over isSimilar.
        if (data.has("isSearchContent")) {
            extraView.setText(content.getEpisodeInfo());
            extraView.setVisibility(View.VISIBLE);
        } else if (data.has("isSimilar")) {
            if (content.isProgram()) {
                // Similar programs get a schedule line only when their channel was resolved;
                // otherwise the line is blanked.
                if (channel == null) {
                    extraView.setText("");
                } else {
                    String timeInfo = DateUtils
                        .describeSchedule(content.getStartDate(),
                            content.getEndDate(),
                            false);
                    extraView.setText(timeInfo);
                }
            } else if (content.isChannel()) {
                extraView.setVisibility(View.GONE);
            } else {
                // Subscribed content shows its rent text, and everything else shows its price.
                extraView.setText(
                    content.isSubscribed() ? content.getRentText() : content.getPrice());
            }
        } else {
            // Rows with neither key fall through to the "included_in_pack" text.
            extraView.setText(localize("included_in_pack"));
        }

        imageContainer.setBackgroundColor(Color.WHITE);
    }

    public void setIsSubscribeView(boolean status){
        isSubscribeView = status;
    }
}
