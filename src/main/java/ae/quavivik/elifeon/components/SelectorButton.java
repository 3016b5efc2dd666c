/*
 * Implements a tappable form row showing a caption, the current value and an arrow. Tapping calls
 * openPicker, which fills a PickerComponent (created once in init) from dataArray, selectedItems
 * and the public flags. When the tag is "age", a DateWheelPicker popup opens instead. The picker
 * reports back through onDone and onCancel: onDone refreshes the value text with updateDisplay,
 * and both forward to SelectionListener. With the "profile_pic" tag, the first selection goes to
 * profileView rather than the value label, and onDraw paints thin top and bottom dividers.
 */
package ae.quavivik.elifeon.components;

import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.views.common.PickerComponent;
import app.backend.BackendProxy;
import app.reminder.EventBus;
import config.Theme;
import util.JsonUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selector Button
 *
 */
public class SelectorButton extends ETSimpleButton implements PickerComponent.PickerListener {

  /**
   * openPicker calls this when dataArray is null or empty, whatever the tag.
   */
  public interface EmptyListener {
        void onEmpty();
    }

  /**
   * onSelected receives the array given to onDone, and onClosed follows a picker cancel. The date
   * popup reports to neither.
   */
  public interface SelectionListener {
        void onSelected(JSONArray selection);

        void onClosed();
    }

  private FormLabel valueLabel;

    private ImageView arrowIcon;

    private Paint dividerPaint;

    private int dividerColor = 0xff89898b;

    /**
     * The options handed to the picker. For the "age" tag, its first object seeds the date popup,
     * and the array is replaced by the confirmed date.
     */
    public JSONArray dataArray;

    private boolean showTopDivider = true;

    private boolean showBottomDivider = true;

    private PickerComponent picker;

    private DateWheelPicker datePicker;

    private boolean mandatory;



    private int defaultIndex = 0;


    private LinearLayout container;

    public ProfileForm profileView;

    public int pickerIcon = -1;



    public SelectionListener selectionListener;

    /**
     * If set before bindData, it replaces this button as the picker's listener, and onDone and
     * onCancel here stop being called.
     */
    public PickerComponent.PickerListener pickerListener;

    public EmptyListener emptyListener;

    public boolean allowEmpty;

    /**
     * Passed as stored to picker.setRequiresPin on each open; searchable and clearable likewise go
     * to setChangingPin and setShowPicker.
     */
    public boolean sortable;

    public boolean searchable;

    public boolean clearable = false;

    public boolean multiSelect;

    /**
     * bindData and the ordinary open path copy this into the picker's multiSelect field. This is
     * separate from the multiSelect flag passed to setItems.
     */
    public boolean pickerMode;
    private boolean disabled;

    public JSONArray selectedItems;

    /**
     * When non-null, openPicker shows it in a popup instead of pushing the picker, and returns
     * before the date and profile picture branches.
     */
    public String errorMessage;

    public SelectorButton(@NonNull Context context) {
        super(context);
    }

    /**
     * Builds a base popup with the message and a localized "ok" button, then hands it to the
     * shared PopupManager.
     */
    private void showError(String errorMessage) {
        PopupManager.getInstance().show(PopupFactory.createBasePopup(mContext).setMessage(errorMessage, localize("ok")).build());
    }

    /**
     * The caption's side follows isArabic() rather than isRTL. applyLeftLayout and
     * applyRightLayout therefore only move the value, the arrow and their container.
     */
    private void setDefaultLayout(boolean isRTL) {

        int imageSize = dpToPx(14);

        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(isArabic ()) {

            labelParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            labelParams.setMargins(0, 0, dpToPx(5),0);
        }
        else {

            labelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            labelParams.setMargins(dpToPx(5), 0, 0,0);
        }
        label.setLayoutParams(labelParams);


        label.setTextColor( 0xff888888);



        LinearLayout.LayoutParams arrowImageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        // Clearing first lets repeated layout calls re-add the two views without duplicates. The
        // arrow comes before the value in RTL and after it otherwise.
        container.removeAllViews();

        if(isRTL) {
            arrowImageParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            arrowImageParams.setMargins(dpToPx(5), 0, 0, 0);
            arrowIcon.setImageResource(R.drawable.arrow_left);

            container.addView(arrowIcon);
            container.addView(valueLabel);


        } else {
            arrowImageParams.setMargins(0, 0, dpToPx(5),0);
            arrowImageParams.gravity = Gravity.CENTER_VERTICAL;
            arrowIcon.setImageResource(R.drawable.arrow_right);

            container.addView(valueLabel);
            container.addView(arrowIcon);
        }



        arrowIcon.setLayoutParams(arrowImageParams);

        // The value box is a fixed 200dp wide, and its label below is one line with an end
        // ellipsis, so longer text is truncated.
        LinearLayout.LayoutParams textboxParams = new LinearLayout.LayoutParams(dpToPx(200), ViewGroup.LayoutParams.WRAP_CONTENT);

        if(isRTL) {

            textboxParams.gravity = Gravity.LEFT;
        } else {
            textboxParams.gravity = Gravity.RIGHT;
            textboxParams.setMargins(dpToPx(15), 0, dpToPx(10),0);
        }

        valueLabel.setLayoutParams(textboxParams);

        valueLabel.setTextColor( 0xffffffff);

        FrameLayout.LayoutParams textboxLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if(isRTL) {
            textboxLabelParams.setMargins(0,0,dpToPx(15),0);
            textboxLabelParams.gravity = Gravity.LEFT;
        } else {
            textboxLabelParams.setMargins(dpToPx(15),0,0,0);
            textboxLabelParams.gravity = Gravity.RIGHT;
        }

        valueLabel.getLabel().setLayoutParams(textboxLabelParams);
        valueLabel.getLabel().setMaxLines(1);
        valueLabel.getLabel().setEllipsize(TextUtils.TruncateAt.END);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if(isRTL) {
                layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        } else {
                layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                layoutParams.setMargins(dpToPx(15),0,0,0);
        }
        container.setLayoutParams(layoutParams);
    }


    /**
     * Non-null text on a mandatory field gets addStarToText's star, so setIsMandatoryField must
     * come before setLabel. Null text is set without a star.
     */
    private void setLabelText(String text) {
        CharSequence label = null;

        if (mandatory && text != null) {
            label = addStarToText(text);
        } else {
            label = text;
        }
        this.label.setText(label);
    }

    /**
     * Only asks the picker to show its reset button and doesn't remove the picker;
     * closePickerPopup does that.
     */
    public void closePicker() {

            if(picker != null) {
                picker.showResetButton();
            }
    }

    public void applyRightLayout() {
        setDefaultLayout(false);

    }
    public void applyLeftLayout() {
        setDefaultLayout(true);

    }

    public void setPickerDirty() {
            if(this.picker != null) {
            picker.dirty = true;
            }
    }

    public void hideArrow() {
        arrowIcon.setVisibility(View.GONE);
    }

    /**
     * The PickerListener callback for a cancelled picker. It only tells selectionListener and
     * leaves the value and selection unchanged.
     */
    @Override
    public void onCancel() {
            if(selectionListener != null) {
                selectionListener.onClosed();
            }
    }
    /**
     * Centres the caption across the row and hides the arrow; the value container keeps its own
     * layout.
     */
    public void centerLabel() {
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        labelParams.gravity = Gravity.CENTER;
        label.setLayoutParams(labelParams);
        label.setGravity(Gravity.CENTER);
        hideArrow();

    }

    /**
     * Stores the selection and refreshes the text before notifying, so getSelectedItems already
     * returns the new array inside onSelected.
     */
    @Override
    public void onDone(JSONArray selection) {

        updateDisplay(selection);

        if(selectionListener != null) {
            selectionListener.onSelected(selection);
        }
    }

    public void openPicker() {
        EventBus.publish("CLOSE_KEYBOARD");

        // Ordinary tags only. With data present, the picker is refilled and reconfigured on every
        // open, and pushed only when errorMessage is null.
        if (dataArray != null && dataArray.length() > 0 && (getTag() == null || (!getTag().equals("age") && !getTag().equals("profile_pic")))) {
            picker.multiSelect = pickerMode;
            picker.setItems(dataArray, selectedItems, multiSelect, allowEmpty);
            picker.setPickerIcon(pickerIcon);
            picker.setRequiresPin(sortable);
            picker.setChangingPin(searchable);
            picker.setShowPicker(clearable);

            if(errorMessage == null) {
                pushComponent(picker, true);
                picker.setSelectedItems(selectedItems);
            }
        }

        // Checked regardless of the tag. An "age" button with no data still calls onEmpty and then
        // opens the date popup.
        if(dataArray == null || dataArray.length() == 0) {
            if (emptyListener != null) {
                emptyListener.onEmpty();
            }
        }

        // Returning here skips both tagged branches below, so an error message also blocks the
        // date popup and the profile picture picker.
        if(errorMessage != null) {
            showError(errorMessage);
            return;
        }
        if(getTag() != null && getTag().equals("age")) {
            // A new date picker is built on each open, seeded from the first entry of dataArray,
            // or null when there is none.
            datePicker = new DateWheelPicker(getContext());
            datePicker.setSelectedDate(dataArray != null ? dataArray.optJSONObject(0) : null);
            datePicker.listener = new DateWheelPicker.DatePickerListener() {
                @Override
                public void onConfirm(JSONObject date) {
                    // The confirmed date must carry "name". dataArray and selectedItems both
                    // become one-element arrays holding it, so the next open starts from this
                    // date; selectionListener is not told.
                    if(date != null && date.has("name")) {
                        selectedItems = new JSONArray();
                        dataArray = new JSONArray();
                        JsonUtils.append(selectedItems, date);
                        JsonUtils.append(dataArray, date);
                        valueLabel.setText(date.optString("name"));
                    }
                }

                @Override
                public void onCancel() {

                }

            };
            PopupManager.getInstance().show(datePicker.slideIn());

        }

        // Fills the picker like the ordinary branch, but without checking for data and without
        // copying pickerMode into picker.multiSelect.
        if(getTag() != null && getTag().equals("profile_pic")) {
            picker.setItems(dataArray, selectedItems, multiSelect, allowEmpty);
            picker.setPickerIcon(pickerIcon);
            picker.setRequiresPin(sortable);
            picker.setChangingPin(searchable);
            picker.setShowPicker(clearable);

            if(errorMessage == null) {
                pushComponent(picker, true);
                picker.setSelectedItems(selectedItems);
            }
        }
    }

    public void closePickerPopup() {
        if(picker != null) {
          picker.popComponent(true);
        }
    }

    /**
     * Stores both arrays and refreshes the value text. A non-null pickerListener replaces this
     * button as the picker's listener.
     */
    public void bindData(JSONArray dataArray, JSONArray selection) {

        this.dataArray = dataArray;
        this.selectedItems = selection;

        updateDisplay(selection);

        if(pickerListener != null) {
                picker.listener = pickerListener;
        }

        picker.multiSelect = pickerMode;
    }

    /**
     * Also gives the picker the localized caption as its title, so the picker must already exist;
     * init creates it before calling this.
     */
    public void setLabel(String labelKey, String value) {
        setLabelText(localize(labelKey));
        valueLabel.setText(value);
        picker.setPickerTitle(localize(labelKey));


    }

    public void setTitleKeys(String labelKey, String value) {
        setLabel(labelKey, value);
    }

    public void setSelectionFlags(boolean multiSelect, boolean allowEmpty) {
        this.multiSelect = multiSelect;
        this.allowEmpty = allowEmpty;
    }

    /**
     * The Boolean parameters are unboxed, so passing null throws. The change appears on the next
     * draw.
     */
    public void setDividers(Boolean showTop, Boolean showBottom) {
        showTopDivider = showTop;
        showBottomDivider = showBottom;
    }

    public JSONArray getDataArray() {
        return dataArray;
    }

    /**
     * Returns null when there is no selection. It also returns null, after printing the
     * JSONException, when the first entry is not an object or has no "name".
     */
    public String getFirstSelectedName() {

        String name = null;

        if(selectedItems != null && selectedItems.length() > 0) {

            try {
                name = selectedItems.getJSONObject(0).getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return name;
    }
    /**
     * Follows the same rules as getFirstSelectedName, but for "value".
     */
    public String getFirstSelectedValue() {

        String value = null;

        if(selectedItems != null && selectedItems.length() > 0) {
            try {
                value = selectedItems.getJSONObject(0).getString("value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    public JSONArray getSelectedItems() {
        return selectedItems;
    }

    public void showArrow() {
        arrowIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the selection even when null; a null selection leaves the text unchanged. One item
     * shows its "name". Several show the localized "x_selected" with "$count" replaced, so three
     * items put "3" there, and an empty array puts "0". With the "profile_pic" tag, the text stays
     * as it is and the first item's "name" becomes a hybrid URL for profileView.
     */
    public void updateDisplay(JSONArray selection) {
        selectedItems = selection;

        if(selectedItems == null) return;

        int selectedCount = selectedItems.length();

        if(selectedCount > 0) {
            if (getTag() == null || !getTag().equals("profile_pic")) {
                if (selectedItems.length() == 1) {
                    JSONObject selected = selectedItems.optJSONObject(0);
                    if (selected != null && selected.has("name")) {
                        String text = selectedItems.optJSONObject(0).optString("name");
                        valueLabel.setText(text);
                    }
                } else {
                    String multiValue = localize("x_selected").replace("$count", String.valueOf(selectedItems.length()));
                    valueLabel.setText(multiValue);
                }
            }

            if(profileView != null) {
                if (getTag() != null && getTag().equals("profile_pic")) {
                    profileView.setUserProfile(BackendProxy.getInstance().getHybridUrl(selectedItems.optJSONObject(0).optString("name")));

                }
            }
        } else {

            String multiValue = localize("x_selected").replace("$count", "0");
            valueLabel.setText(multiValue);

        }
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        disabled = false;
        arrowIcon = new ImageView(context);
        valueLabel = new FormLabel(context);
        clipRect = new Rect();
        dividerPaint = new Paint();
        container = new LinearLayout(context);

        picker = new PickerComponent(context);

        int margin = dpToPx(15);

        // The row is full width and 50dp tall, with 15dp margins on both sides.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(margin, 0, margin,0);

        setLayoutParams(layoutParams);

        picker.setPickerListBackground(Theme.colors.pickerBackground);

        addView(container);
        setLabel("Label", "Value");

        // Views flagged as not drawing skip onDraw; clearing the flag lets the dividers be
        // painted.
        setWillNotDraw(false);


        setOnTapListener(new ETSimpleButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                openPicker();
            }
        });
        // This button receives onDone and onCancel until bindData installs a pickerListener.
        picker.listener = this;
        picker.setPickerIcon(pickerIcon);


        applyFont(label, 3, 12, 0xff888888);
        applyFont(valueLabel.getLabel(), 3, 14,0xffffffff);

        setDefaultLayout(isArabic());

        searchable = false;
    }

    private Rect clipRect;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        dividerPaint.setColor(dividerColor);

        if(showBottomDivider) {
            // The bottom divider covers the last 1dp of height across the full width. For example,
            // at 100px height and 2px per dp it spans y 98 to 100; the same clipRect is reused for
            // the top one.
            clipRect.set(0, getHeight() - dpToPx(1), getWidth(), getHeight());
            canvas.drawRect(clipRect, dividerPaint);
        }

        if(showTopDivider) {
            // top rect
            clipRect.set(0, 0, getWidth(), dpToPx(1));
            canvas.drawRect(clipRect, dividerPaint);
        }
    }
    @Override
    protected void onReleased() {
        super.onReleased();

        if(!disabled && isClickable()) {
            setBackgroundColor(Color.TRANSPARENT);
            label.setTextColor(0xff888888);
            valueLabel.setTextColor(0xffffffff);
            arrowIcon.setColorFilter(0xffffffff);
        }
    }

    /**
     * Pressing turns the row white with black text and arrow, and onReleased restores a
     * transparent background, grey caption and white value and arrow. Both skip this when disabled
     * or not clickable.
     */
    @Override
    protected void onPressed() {
        super.onPressed();

        if(!disabled && isClickable()) {
            setBackgroundColor(Color.WHITE);
            label.setTextColor(Color.BLACK);
            valueLabel.setTextColor(Color.BLACK);
            arrowIcon.setColorFilter(Color.BLACK);
        }
    }

    public void setEligibleSelectedItems(JSONArray eligibleItems) {
        picker.setEligibleSelectedItems(eligibleItems);
    }

    public void setIsMandatoryField(boolean isMandatory) {
        mandatory = isMandatory;
    }

    public void setValue(String value) {
        this.valueLabel.setText(value);
    }

    /**
     * Finds the first dataArray entry whose "value" equals id and records its index; for example,
     * values "1","2" with id "2" give defaultIndex 1. The entry is appended to selectedItems,
     * which is created if needed, and the selection goes to the picker. Entries that throw are
     * printed and skipped, earlier selections are kept, and the value text is not refreshed.
     */
    public void setupDefaultValueIndex(String id) {
        defaultIndex = 0;

        if (id != null) {

            if (dataArray != null && dataArray.length() > 0) {

                for (int i = 0; i < dataArray.length(); i++) {
                    try {
                        String value = dataArray.getJSONObject(i).getString("value");
                        if (value != null && value.equals(id)) {
                            defaultIndex = i;
                            if(selectedItems == null) {
                                selectedItems = new JSONArray();
                            }
                            selectedItems.put(dataArray.getJSONObject(i));
                            picker.setSelectedItems(selectedItems);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
}
