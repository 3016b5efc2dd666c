/*
 * Header block for a content details screen: a title, a synopsis of at most two lines, and an info
 * row that pairs a genre column with an IMDB rating label over a star strip. The constructor
 * builds the view tree and lays it out left to right. setData binds a JSON object through the
 * shared ContentModel, fills genres and rating, colours them by content type, and hides the parts
 * that have no data. It then calls setChildrenGravity to size and align everything for the current
 * language. setChildrenGravity reads visibility states that setData sets, so it has to run after
 * them.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.components.ETLineView;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.MaskedImageView;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import config.Theme;

import org.json.JSONObject;

public class ContentHeaderView extends ETLineView {
    private ContentModel content;
    private FormLabel titleView;
    private FormLabel synopsisView;

    private FormLabel extraInfoView;
    private LinearLayout textColumn;

    private FormLabel firstGenreView;
    private FormLabel otherGenresView;
    /**
     * $score is replaced with the integer IMDB score, giving for example " IMDB 7 / 10 "; the
     * outer spaces pad the label.
     */
    private String ratingTemplate = " IMDB $score / 10 ";
    private FormLabel ratingView;
    private MaskedImageView starsView;
    private LinearLayout ratingColumn;

    private LinearLayout genreColumn;
    private LinearLayout infoRow;

    /**
     * Colours the genre labels and picks the star image by content type. Types other than KMovie
     * and KProgram keep whatever colours and image an earlier bind left.
     */
    private void applyStarsStyle() {
        switch (content.getType()) {
            case KMovie:
                // Within movies, VOD type one, series and series entries get purple; all other
                // movies get green.
                if (content.isVodTypeOne() || content.isSeries() || content.isSeriesEntryContent()) {
                    firstGenreView.setTextColor(Theme.colors.purple);
                    otherGenresView.setTextColor(Theme.colors.purple);
                    starsView.setImageResource(R.drawable.stars_purple);
                } else {
                    firstGenreView.setTextColor(Theme.colors.green);
                    otherGenresView.setTextColor(Theme.colors.green);
                    starsView.setImageResource(R.drawable.stars_green);
                }
                break;
            case KProgram:
                firstGenreView.setTextColor(Theme.colors.orange);
                otherGenresView.setTextColor(Theme.colors.orange);
                starsView.setImageResource(R.drawable.stars_orange);
                break;
        }
    }

    private void applyTextStyles() {
        titleView.setLabelFont(3, 18, Color.WHITE);
        synopsisView.setLabelFont(3, 12, Color.GRAY);
    }

    public ContentHeaderView(@NonNull Context context) {
        super(context);
        titleView = new FormLabel(context);
        synopsisView = new FormLabel(context);
        extraInfoView = new FormLabel(context);
        textColumn = new LinearLayout(context);
        content = new ContentModel();

        firstGenreView = new FormLabel(context);
        otherGenresView = new FormLabel(context);
        ratingView = new FormLabel(context);

        genreColumn = new LinearLayout(context);
        ratingColumn = new LinearLayout(context);
        infoRow = new LinearLayout(context);
        starsView = new MaskedImageView(context);

        genreColumn.setOrientation(LinearLayout.VERTICAL);
        genreColumn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        ratingColumn.setOrientation(LinearLayout.VERTICAL);
        ratingColumn.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        infoRow.setOrientation(LinearLayout.HORIZONTAL);

        genreColumn.addView(firstGenreView);
        genreColumn.addView(otherGenresView);
        ratingColumn.addView(ratingView);
        ratingColumn.addView(starsView);

        // Sets reading order for Arabic. The non-reverse path of setChildrenGravity never
        // reorders, so the order chosen here stays in that case.
        if (isArabic()) {
            infoRow.addView(ratingColumn);
            infoRow.addView(genreColumn);
        } else {
            infoRow.addView(genreColumn);
            infoRow.addView(ratingColumn);
        }

        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.addView(titleView);
        textColumn.addView(synopsisView);

        textColumn.addView(infoRow);


        // Lets the synopsis wrap to two lines at 1.2x line spacing instead of staying on a single
        // line.
        synopsisView.getLabel().setSingleLine(false);
        synopsisView.getLabel().setMaxLines(2);
        synopsisView.getLabel().setLineSpacing(0, 1.2f);


        addView(textColumn);
        // A ViewGroup skips onDraw by default; clearing this flag makes the framework call it for
        // this view.
        setWillNotDraw(false);
        // Initial left-to-right layout with no data yet; setData lays everything out again for the
        // real language.
        setChildrenGravity(false);
    }

    /**
     * Computes all layout params for the header. reverse right-aligns the text and puts the rating
     * column before the genre column.
     */
    private void setChildrenGravity(boolean reverse) {
        int spacing = dpToPx(15);
        int ratingWidth = dpToPx(92);
        int screenWidth = getScreenWidth(true);

        int scanDataWidth = screenWidth - spacing * 2;
        // measure(0, 0) is an UNSPECIFIED spec, so ratingView reports the natural width of its
        // current text.
        ratingView.measure(0, 0);

        int rWidth = ratingWidth;
        int w = ratingView.getMeasuredWidth();

        // The rating column is at least 92dp wide and grows to fit a wider label.
        if (w > rWidth) {
            rWidth = w;
        }

        ratingWidth = rWidth;

        // The genre column gets what is left after both 15dp side paddings, the rating width and a
        // 15dp gap. With a 1080px screen, 45px per 15dp and a 276px rating width: 1080 - 90 - 276
        // - 45 = 669px.
        scanDataWidth = scanDataWidth - rWidth - dpToPx(15);

        FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        textColumn.setLayoutParams(columnParams);
        textColumn.setPadding(dpToPx(15), 0, dpToPx(15), 0);


        // One params object is shared by both genre labels, so they always get the same width and
        // gravity.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int gravity;

        if (reverse) {
            gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        } else {
            gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        }
        params.gravity = gravity;

        firstGenreView.setLayoutParams(params);
        firstGenreView.getLabel().setGravity(gravity);
        firstGenreView.setTextGravity(gravity);

        otherGenresView.setLayoutParams(params);
        otherGenresView.getLabel().setGravity(gravity);
        otherGenresView.setTextGravity(gravity);


        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (reverse) {
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        } else {
            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        }

        titleView.setLayoutParams(params);
        synopsisView.setLayoutParams(params);
        extraInfoView.setLayoutParams(params);


        int ratingHeight = dpToPx(20);

        LinearLayout.LayoutParams ratingLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ratingHeight);
        LinearLayout.LayoutParams starsLayout = new LinearLayout.LayoutParams(dpToPx(92), ratingHeight);

        // Only the reverse path rebuilds the row with rating first; the other path keeps the
        // existing child order.
        if (reverse) {
            ratingLayout.gravity = Gravity.LEFT;
            starsLayout.gravity = Gravity.LEFT;


            infoRow.removeAllViews();
            infoRow.addView(ratingColumn);
            infoRow.addView(genreColumn);

        } else {
            ratingLayout.gravity = Gravity.RIGHT;
            starsLayout.gravity = Gravity.RIGHT;
        }

        // Depends on setData having already set infoRow's visibility. A hidden row gives the
        // rating label and stars zero height.
        if (infoRow.getVisibility() != View.VISIBLE) {
            starsLayout.height = 0;
            ratingLayout.height = 0;
        }

        ratingView.setLayoutParams(ratingLayout);
        starsView.setLayoutParams(starsLayout);

        // The row is two 20dp lines high. It drops to one line only when one genre label is hidden
        // and the rating column is not visible.
        int aggregateRows = 2;
        if ((otherGenresView.isHidden() || firstGenreView.isHidden()) && ratingColumn.getVisibility() != View.VISIBLE) {
            aggregateRows = 1;
        }
        params = new LinearLayout.LayoutParams(scanDataWidth, aggregateRows * ratingHeight);

        if (reverse) {
            params.gravity = Gravity.RIGHT;
            genreColumn.setGravity(Gravity.LEFT);
        } else {
            genreColumn.setGravity(Gravity.RIGHT);
        }

        genreColumn.setLayoutParams(params);


        // The margin goes on the rating column's side that faces the genre column, giving a 15dp
        // gap in either order.
        params = new LinearLayout.LayoutParams(ratingWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (reverse) {
            params.rightMargin = spacing;
            ratingColumn.setGravity(Gravity.LEFT);
        } else {
            params.leftMargin = spacing;
            ratingColumn.setGravity(Gravity.RIGHT);
        }

        ratingColumn.setLayoutParams(params);


        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, aggregateRows * ratingHeight);
        infoRow.setLayoutParams(params);
    }

    public void setRtlLayout() {
        setChildrenGravity(true);
    }

    /**
     * Binds the current content again, e.g. after its end time changed.
     */
    public void refresh() {
        setData(content.content);
    }

    /**
     * Refreshes only the synopsis from the current content, leaving title, genres and rating as
     * they are.
     */
    public void updateSynopsis() {
        String ch = content.getEpisodeInfo();
        synopsisView.setText(ch);
    }

    @Override
    public void setData(JSONObject jsonObject) {
        content.content = jsonObject;

        titleView.setText(content.getDisplayName());

        String ch = content.getEpisodeInfo();
        synopsisView.setText(ch);

        applyTextStyles();

        String[] genres = content.getGenres();

        // Both labels are cleared first so no genre from an earlier bind survives.
        String g = "";
        firstGenreView.setText(g);
        otherGenresView.setText(g);

        if (genres != null) {
            genreColumn.setVisibility(VISIBLE);

            // For ["Drama", "Crime", "Thriller"], the first label shows "Drama" and the second
            // shows "Crime, Thriller". A comma is added after every genre except the last.
            if (genres.length > 1) {
                firstGenreView.setText(genres[0]);

                for (int c = 1; c < genres.length; c++) {
                    g = g.concat(c == genres.length - 1 ? genres[c] : genres[c] + ", ");
                }

                if (!g.isEmpty()) {
                    otherGenresView.show();
                } else {
                    otherGenresView.hide();
                }

                otherGenresView.setText(g);
            } else {
                // A single genre uses only the first label.
                firstGenreView.setText(genres[0]);
                otherGenresView.hide();
            }
        } else {
            // INVISIBLE keeps the column's space in the row, unlike GONE.
            genreColumn.setVisibility(INVISIBLE);
        }

        // The star mask is rating * 18dp / 2 wide, using integer division. If dpToPx(18) is 54, a
        // score of 7 gives 7 * 54 / 2 = 189px. A score of 10 gives 90dp, just inside the 92dp
        // stars box.
        int rating = content.getImdbScore();
        int ratingWidth = dpToPx(18);
        int maxSize = dpToPx(18);
        int h = rating * ratingWidth / 2;

        Rect rect = new Rect(0, 0, h, maxSize);
        g = ratingTemplate.replace("$score", String.valueOf(rating));
        ratingView.setText(g);

        // A score of 0 hides the rating column but keeps its space.
        if (rating == 0) {
            ratingColumn.setVisibility(INVISIBLE);
        } else {
            ratingColumn.setVisibility(VISIBLE);
        }

        starsView.setRect(rect);

        applyStarsStyle();


        // Null-safe read of the label text, falling back to "" when either the label or its text
        // is null.
        String genresText = firstGenreView.getLabel() != null ? firstGenreView.getLabel().getText() != null ? firstGenreView.getLabel().getText().toString() : "" : "";
        String otherGenresText = otherGenresView.getLabel() != null ? otherGenresView.getLabel().getText() != null ? otherGenresView.getLabel().getText().toString() : "" : "";

        // With no genres and no rating, the whole info row is removed from layout, and the star
        // mask gets zero height.
        if (genresText.isEmpty() && otherGenresText.isEmpty() && rating == 0) {
            infoRow.setVisibility(GONE);
            rect.bottom = 0;
            starsView.setRect(rect);
        } else {
            infoRow.setVisibility(VISIBLE);
        }

        // Runs last so the row-height and zero-height decisions see the visibility values set
        // above.
        setChildrenGravity(isArabic());
    }
}
