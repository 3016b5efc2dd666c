/*
 * A single-row card that shows a poster on one side and, beside it, a text column with a white
 * title over a grey subtitle. The layout is mirrored when isArabic() is true. init builds the
 * views with an 80x45dp poster and a 60dp-high row, then applyTextDirection places the poster and
 * pads the text column so the text starts just past the poster. layoutPoster switches the card to
 * a compact 55dp row with a 50x50dp poster. setData fills the title, picks a subtitle and a poster
 * URL from the JSON, and hands the URL to ImageLoader.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.api.ImageLoader;

import org.json.JSONObject;

public class ContentCardView extends UIComponent {
    /**
     * Created once in init and re-pointed at each new JSON object in setData, so every getter on
     * it reflects the last bound data.
     */
    protected ContentModel content;
    protected FormLabel titleView;
    protected FormLabel subtitleView;
    protected ImageView posterView;
    protected LinearLayout textColumn;


    public ContentCardView(Context context) {
        super(context);
    }


    /**
     * Compact list-row layout: the card becomes 55dp high inside a FrameLayout and the poster
     * becomes 50x50dp. The text padding is recomputed from the new poster width, so text still
     * starts 15dp past the poster.
     */
    public void layoutPoster() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int h = dpToPx(55);

        params.height = h;
        setLayoutParams(params);

        // params is reused as a variable here, so the frame params above stay with this card and
        // the new object goes to the poster.
        params = new FrameLayout.LayoutParams(dpToPx(50), dpToPx(50));

        posterView.setLayoutParams(params);
        posterView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        posterView.setBackgroundColor(Color.BLACK);

        // Gravity is set on the same params object the poster already holds, so the poster keeps
        // it without another setLayoutParams call.
        if (isArabic()) {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

            // Padding is on the poster's side. If dpToPx(50) gives 100 and dpToPx(15) gives 30,
            // the text column gets 130px of padding.
            textColumn.setPadding(0, 0, params.width + dpToPx(15), 0);
        } else {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

            textColumn.setPadding(params.width + dpToPx(15), 0, 0, 0);
        }
    }

    /**
     * Builds the children, adds the poster first and the text column second, so the text column
     * draws over the poster's area but is padded clear of it.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        content = new ContentModel();
        titleView = new FormLabel(context);
        subtitleView = new FormLabel(context);
        posterView = new ImageView(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(80), dpToPx(45));
        posterView.setLayoutParams(params);
        posterView.setBackgroundColor(Color.BLACK);

        addView(posterView);


        textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.addView(titleView);
        textColumn.addView(subtitleView);
        // This padding assumes a left-side poster; applyTextDirection replaces it right away for
        // the current language.
        textColumn.setPadding(params.width + dpToPx(15), 0, 0, 0);
        textColumn.setGravity(Gravity.CENTER_VERTICAL);

        subtitleView.setTextColor(Color.GRAY);
        addView(textColumn);
        // Must run after textColumn and both labels exist, because it sets their padding, layout
        // params and fonts.
        applyTextDirection(isArabic());

        // 60dp is the default row height; layoutPoster overrides it with 55dp.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(60)));
    }

    /**
     * Rebuilds fresh 80x45dp poster params on every call. Calling it after layoutPoster (for
     * example through setRtlLayout) returns the poster to 80x45dp and the padding to 80dp+15dp.
     */
    private void applyTextDirection(boolean reverse) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(80), dpToPx(45));
        int left = 0;
        int right = 0;

        if (reverse) {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            right = params.width + dpToPx(15);
            titleView.setTextGravity(Gravity.RIGHT);
            subtitleView.setTextGravity(Gravity.RIGHT);
        } else {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            left = params.width + dpToPx(15);
            titleView.setTextGravity(Gravity.LEFT);
            subtitleView.setTextGravity(Gravity.LEFT);
        }

        textColumn.setPadding(left, 0, right, 0);
        posterView.setLayoutParams(params);

        // Both labels fill the column width, so their text gravity, not their position, decides
        // which edge the text hugs.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleView.setLayoutParams(textParams);

        textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(textParams);

        titleView.setLabelFont(3, 14, Color.WHITE);
        subtitleView.setLabelFont(3, 12, Color.GRAY);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        // content must hold the new JSON before loadPosters and the getters below run.
        content.content = data;
        content.loadPosters();
        titleView.setText(content.getDisplayName());


        String posterUrl;

        // Only the key's presence is tested, so a value of false still selects the episode-info
        // subtitle and the posterVm image.
        if (data.has("isOtherAiring")) {
            posterUrl = content.posterVm;
            subtitleView.setText(content.getEpisodeInfo());
        } else {
            posterUrl = content.posterHb;

            // Checks run in order: subscription wins, then the included cases, and the price is
            // shown only when neither applies.
            if (content.isSubscribed()) {
                subtitleView.setText(localize("included_in_pack"));
            } else if (content.isSeriesEntryContent()
                    || (content.isSeries() && content.hasFatherVod())) {
                subtitleView.setText(localize("included"));
            } else {
                subtitleView.setText(content.getPrice());
            }
        }

        // Loads whichever URL the branch above picked into the poster view.
        ImageLoader.load(posterUrl, posterView);
    }


    public void setRtlLayout() {
        applyTextDirection(true);
    }

    public void setImageResource(int resId) {
        posterView.setImageResource(resId);
    }
}
