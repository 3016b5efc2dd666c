/*
 * Builds a vertical list of metadata rows for one content item (produce year, audio languages,
 * subtitles, directors and stars) from a JSON object. init creates every label once, sets its
 * alignment and style, and adds an empty container. setData clears the container and re-adds only
 * the rows whose text is non-empty, reusing the same label objects each time. hasContent reports
 * whether the last setData produced any row, and setAllLabelsLayout can be called again to switch
 * alignment.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.components.ETLineView;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class ContentInfoView extends ETLineView
{
    /**
     * A single model reused across setData calls; its content field is replaced each time.
     */
    private ContentModel content;
    private FrameLayout.LayoutParams containerLayoutParams;
    private LinearLayout.LayoutParams labelLayoutParams;
    private FormLabel audioValue;
    private FormLabel subtitlesValue;
    private FormLabel directorsValue;
    private FormLabel starsValue;
    private FormLabel subtitlesLabel;
    private FormLabel directorsLabel;
    private FormLabel starsLabel;
    private FormLabel audioLabel;
    private FormLabel titleLabel;
    private LinearLayout container;

    public ContentInfoView(@NonNull Context context) {
        super(context);
    }

    /**
     * showDivider draws the bottom line; usePadding keeps 15dp on both sides.
     */
    public void setDividerAndPadding(Boolean showDivider, Boolean usePadding)
    {
        // showBottomLine comes from ETLineView. invalidate triggers a redraw so a changed divider
        // appears, and only left and right padding change.
        showBottomLine = showDivider;
        int padding = usePadding ? dpToPx(15) : 0;
        setPadding(padding, 0, padding, 0);
        invalidate();
    }

    public boolean hasContent()
    {
        // False before init has built the container, after setData(null), and after data where
        // every field was empty.
        return container != null && container.getChildCount() > 0;
    }

    private void styleLabels()
    {
        // Headings use white text; values in styleValues use gray so headings stand out.
        audioLabel.setLabelFont(3, 12, Color.WHITE);
        subtitlesLabel.setLabelFont(3, 12, Color.WHITE);
        directorsLabel.setLabelFont(3, 12, Color.WHITE);
        starsLabel.setLabelFont(3, 12, Color.WHITE);
    }

    private void styleValues()
    {
        audioValue.setLabelFont(3, 14, Color.GRAY);
        subtitlesValue.setLabelFont(3, 14, Color.GRAY);
        directorsValue.setLabelFont(3, 14, Color.GRAY);
        starsValue.setLabelFont(3, 14, Color.GRAY);
    }

    @Override
    protected void init(Context context)
    {
        // The labels must be created before setAllLabelsLayout and the style methods, which use
        // each of them. The container gets no rows here; they are added only by setData.
        super.init(context);
        content = new ContentModel();
        container = new LinearLayout(context);

        titleLabel = new FormLabel(context);
        audioLabel = new FormLabel(context);
        subtitlesLabel = new FormLabel(context);
        audioLabel = new FormLabel(context);
        audioValue = new FormLabel(context);
        subtitlesValue = new FormLabel(context);
        starsLabel = new FormLabel(context);
        starsValue = new FormLabel(context);
        directorsLabel = new FormLabel(context);
        directorsValue = new FormLabel(context);

        container.setOrientation(LinearLayout.VERTICAL);
        containerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        containerLayoutParams.setMargins(0, dpToPx(15), 0, dpToPx(15));
        container.setLayoutParams(containerLayoutParams);
        container.setGravity(Gravity.LEFT);
        // Starts with left alignment; callers pass true later for right-to-left.
        setAllLabelsLayout(false);
        styleLabels();
        styleValues();
        addView(container);
    }

    private void applyLabelLayout(FormLabel view, int topMargin, boolean isRTL)
    {
        // Each view gets its own new params object, so margins set for a heading never carry over
        // to its value label.
        labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.gravity = (isRTL ? Gravity.RIGHT:Gravity.LEFT);
        // The alignment is applied to the layout, the inner text view and the FormLabel's text
        // gravity, so the text itself sits on the chosen side.
        view.getLabel().setGravity(labelLayoutParams.gravity);
        view.setTextGravity(labelLayoutParams.gravity);
        labelLayoutParams.setMargins(0, topMargin, 0, 0);
        view.setLayoutParams(labelLayoutParams);
    }

    public void setAllLabelsLayout(boolean isRTL)
    {
        int topMargin;

        // Unlike the other rows, the title wraps its content and takes its side from isArabic()
        // rather than the isRTL argument.
        labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.gravity = (isArabic() ? Gravity.RIGHT:Gravity.LEFT);
        titleLabel.setLayoutParams(labelLayoutParams);

        // Headings get 10dp above them to separate rows, while values use 0 so they sit directly
        // under their heading.
        topMargin = dpToPx(10);
        applyLabelLayout(audioLabel, topMargin, isRTL);

        applyLabelLayout(audioValue, 0, isRTL);
        audioValue.getLabel().setSingleLine(false);
        // setLines(2) fixes the height at two lines even for short text, so the audio and subtitle
        // rows keep a steady height; stars and directors keep FormLabel's default.
        audioValue.getLabel().setLines(2);
        audioValue.getLabel().setMaxLines(2);

        applyLabelLayout(subtitlesLabel, topMargin, isRTL);
        applyLabelLayout(subtitlesValue, 0, isRTL);
        subtitlesValue.getLabel().setSingleLine(false);
        subtitlesValue.getLabel().setLines(2);
        subtitlesValue.getLabel().setMaxLines(2);

        applyLabelLayout(starsLabel, topMargin, isRTL);
        applyLabelLayout(starsValue, 0, isRTL);

        applyLabelLayout(directorsLabel, topMargin, isRTL);
        applyLabelLayout(directorsValue, 0, isRTL);
    }

    @Override
    public void setData(JSONObject jsonObject)
    {
        // Clearing first lets the same label objects be added again without already having a
        // parent, and removes rows from the previous item; a null object leaves the view empty.
        container.removeAllViews();
        if(jsonObject != null)
        {
            // The ContentModel getters below read from this object, so it must be set before any
            // of them is called.
            content.content = jsonObject;

            String subtitle = "";
            if(!content.getProduceYear().isEmpty())
            {
                titleLabel.setText(content.getProduceYear());
                container.addView(titleLabel);
            }

            if(!content.getLanguagesText().equals(""))
            {
                audioLabel.setText(localize("audio"));
                audioValue.setText(content.getLanguagesText());
                container.addView(audioLabel);
                container.addView(audioValue);
            }

            subtitle = content.getSubtitles();
            if(subtitle != null && !subtitle.equals(""))
            {
                subtitlesLabel.setText(localize("subtitles"));
                subtitlesValue.setText(subtitle);
                container.addView(subtitlesLabel);
                container.addView(subtitlesValue);
            }

            // Rows are added in a fixed order: year, audio, subtitles, directors, then stars.
            if(!content.getDirectors().equals(""))
            {
                directorsLabel.setText(localize("directors"));
                directorsValue.setText(content.getDirectors());
                container.addView(directorsLabel);
                container.addView(directorsValue);
            }

            if(!content.getActors().equals(""))
            {
                starsLabel.setText(localize("stars"));
                starsValue.setText(content.getActors());
                container.addView(starsLabel);
                container.addView(starsValue);
            }
        }
    }
}
