/*
 * Shows an action sheet whose rows each carry a dot while selected. setData builds the rows from a
 * JSON array of options with "name", "value" and "isSTB" keys. Each row is matched against the
 * options field by selectMatching, so that field must be set before setData. A tap on a row runs
 * clearSelection and then OptionPopupListener.onItemSelected. Cancelling only notifies the
 * listener.
 */
package ae.quavivik.elifeon.components;

import config.Theme;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OptionPopup
 *
 */

public class OptionPopup extends ActionSheet {

    /**
     * An option row that shows a dot while selected. checked holds the last value passed to
     * setSelected.
     */
    public class CheckedOptionItem extends ActionSheet.OptionItem {

        protected ImageView dot;
        public boolean checked;

        public CheckedOptionItem(@NonNull Context context) {
            super(context);

            checked = false;
        }

        @Override
        protected void init(Context context) {
            super.init(context);

            // The dot is a 15dp square at the right edge, vertically centred and inset 15dp. It
            // starts hidden, so a new row reads as unselected.
            dot = new ImageView(context);
            FrameLayout.LayoutParams radioLayoutParams = new FrameLayout.LayoutParams(dpToPx(15), dpToPx(15));
            radioLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            radioLayoutParams.setMargins(0,0,dpToPx(15),0);
            dot.setLayoutParams(radioLayoutParams);
            addView(dot);

            dot.setVisibility(GONE);
            checked = false;
            dot.setImageResource(R.drawable.pickerdot);
            dot.setColorFilter(Theme.colors.selectionDot);



        }

        @Override
        public void setSelected(boolean selected) {
            checked = selected;

            if(selected) {
                dot.setVisibility(View.VISIBLE);
            } else {
                dot.setVisibility(View.GONE);
            }
        }
    }

    public interface OptionPopupListener {

        void onCancel();

        void onItemSelected(CheckedOptionItem item);
    }

    public OptionPopupListener optionListener;
    public JSONArray options;

    public OptionPopup(@NonNull Context context) {
        super(context);
    }

    /**
     * Only notifies the listener; the ActionSheet implementation is not called from here.
     */
    @Override
    public void cancel() {
        if(optionListener != null) {
            optionListener.onCancel();
        }
    }


    /**
     * Deselects every non-null row, the tapped row included. The row stays unselected unless the
     * onItemSelected handler marks it.
     */
    public void clearSelection() {
        if (items != null && items.size() > 0) {

            int count = items.size();
            for (int i = 0; i < count; i++) {
                if (items.get(i) != null) {
                    items.get(i).setSelected(false);
                }
            }
        }
    }

    /**
     * Each option with a "value" that differs from the row's data "value" deselects the row, and
     * the first match selects it and stops. Example: options [{"value":"a"},{"value":"b"}] with a
     * row valued "b": the first pass deselects and the second selects and returns. A row without
     * data is left untouched, and null or empty options deselect it.
     */
    public void selectMatching(ActionSheet.OptionItem item) {

        if( (options == null) || (options.length() == 0)) {
            item.setSelected(false);
            return;
        }

        int count = options.length();
        for(int i = 0; i < count; i++) {

            JSONObject option = options.optJSONObject(i);
            if(option != null && option.has("value") && option.optString("value") != null)  {
                if(item != null && item.getData() != null) {
                    String value = item.getData().optString("value");
                    if(option.optString("value").equals(value)) {
                        item.setSelected(true);
                        return;
                    } else {
                        item.setSelected(false);
                    }
                }
            }
        }
    }

    @Override
    public void setData(JSONArray data) {
        // A null array is ignored and any existing rows are kept.
        if(data == null) return;

        // Rows are built only when none exist. When rows already exist, the else branch just
        // removes them and never reads data.
        if(items.size() == 0) {
            if (data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    currentIndex = i;
                    currentItem = new CheckedOptionItem(getContext());
                    JSONObject option = data.optJSONObject(i);
                    String label = option.optString("name");

                    // Rows flagged "isSTB" true get the disabled text colour, can't be tapped and
                    // are drawn at half opacity.
                    if (option.has("isSTB") && option.optBoolean("isSTB") == true) {
                        currentItem.setTextColor(Theme.colors.disabledText);
                        currentItem.setEnabled(false);
                        currentItem.setAlpha(0.5f);
                    } else {
                        currentItem.setEnabled(true);
                        currentItem.setAlpha(1.0f);
                        currentItem.setTextColor(Theme.colors.itemText);
                    }

                    // The data is attached before selectMatching, which reads the row's "value"
                    // from it.
                    currentItem.setData(option);
                    selectMatching(currentItem);


                    // optString yields an empty string for a missing "name", so such rows show
                    // their "value" instead.
                    if (label.isEmpty()) {
                        if (option.has("value")) {
                            label = option.optString("value");
                        }
                    }

                    currentItem.setText(label);
                    currentItem.setOnTapListener(new ETSimpleButton.TapListener() {
                        @Override
                        public void onTap(UIComponent component) {
                            // The cast holds because the listener is only attached to
                            // CheckedOptionItem rows built in this loop.
                            clearSelection();
                            if (optionListener != null) {
                                optionListener.onItemSelected((CheckedOptionItem) component);
                            }
                        }
                    });

                    itemList.addView(currentItem);
                    items.add(currentItem);
                }
            }
        } else {
            for(int i = 0; i < items.size(); i++) {
                items.get(i).removeFromParent();
            }
            items.clear();
        }
    }

}
