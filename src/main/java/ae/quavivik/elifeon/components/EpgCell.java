/*
 * Renders one row of the EPG table: a white title vertically centred with 5dp side margins and a
 * 1dp divider along the bottom in the theme divider colour. setData shows the object's "name"
 * value, and layoutContent is the per-row hook EpgTableView calls with the current scroll position
 * after each layout pass.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import config.Theme;

public class EpgCell extends UIComponent {
    protected TextView titleView;
    protected View dividerView;

    public EpgCell(@NonNull Context context) {
        super(context);
    }

    /**
     * Empty in this class, so base cells ignore scrolling; subclasses can override it to
     * reposition content.
     */
    public void layoutContent(int scrollX, int scrollY, int contentWidth, int contentHeight) {

    }

    @Override
    protected void init(Context context) {
        super.init(context);
        titleView = new TextView(context);
        titleView.setClickable(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(dpToPx(5), 0, dpToPx(5), 0);
        titleView.setTextColor(Color.WHITE);
        titleView.setLayoutParams(params);
        addView(titleView);

        dividerView = new View(context);
        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
        dividerParams.gravity = Gravity.BOTTOM;
        dividerView.setLayoutParams(dividerParams);
        dividerView.setBackgroundColor(Theme.Colors.divider);
        addView(dividerView);
    }

    @Override
    public void setData(JSONObject dataObject) {
        super.setData(dataObject);
        try {
            // The has check keeps getString from throwing on a missing key; a JSONException is
            // only printed and leaves the previous title.
            if (dataObject.has("name")) {
                titleView.setText(dataObject.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
