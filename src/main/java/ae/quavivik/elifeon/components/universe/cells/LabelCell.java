/*
 * Draws one single-line list row, 44 dp tall. It holds a title label and a thin accent bar at the
 * start edge. layoutViews places the accent bar and the label, mirroring the label margin for
 * Arabic. setData fills the text from the JSON data and shows the accent bar and colour while the
 * item is selected.
 */
package ae.quavivik.elifeon.components.universe.cells;

import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import config.Theme;

import org.json.JSONObject;

public class LabelCell extends UIComponent {
    protected TextView label;
    protected View accent;

    public LabelCell(@NonNull Context context) {
        super(context);
    }

    protected void layoutViews() {
        int ml = dpToPx(5);
        int mr = dpToPx(2);
        // The accent bar is 2 dp wide and full height. The label starts 7 dp in (5 dp plus the 2
        // dp bar) from the start side. That is the right side in Arabic and the left side
        // otherwise.
        FrameLayout.LayoutParams al = new FrameLayout.LayoutParams(mr, FrameLayout.LayoutParams.MATCH_PARENT);
        al.gravity = Gravity.START;
        accent.setLayoutParams(al);

        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        l.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        if (isArabic()) l.rightMargin = mr + ml;
        else l.leftMargin = mr + ml;
        label.setLayoutParams(l);

        FrameLayout.LayoutParams vl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(44));
        setLayoutParams(vl);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        accent = new View(context);
        accent.setBackgroundColor(Theme.Colors.accent);
        addView(accent);

        label = new TextView(context);
        label.setSingleLine(true);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(label, 3, 14, Color.WHITE);
        addView(label);

        layoutViews();
    }

    @Override
    public void setData(JSONObject data) {
        // A null data object leaves the text and the highlight unchanged.
        super.setData(data);

        if (data != null) {
            // optString returns an empty string for a missing key. A non-empty "name" is applied
            // after "value", so it wins when both are present. If both are empty, the previous
            // text stays.
            String title = data.optString("value");
            String titleAr = data.optString("name");
            if (!title.isEmpty()) {
                label.setText(title);
            }
            if (!titleAr.isEmpty()) {
                label.setText(titleAr);
            }

            boolean highlight = data.optBoolean("isSelected");
            if (highlight) {
                accent.setVisibility(VISIBLE);
                label.setTextColor(Theme.Colors.accent);
            } else {
                // INVISIBLE hides the accent bar but keeps its space, so the label does not shift
                // when the selection changes.
                accent.setVisibility(INVISIBLE);
                label.setTextColor(Color.WHITE);
            }
        }
    }
}
