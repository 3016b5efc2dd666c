/*
 * Shows a date picker panel anchored to the bottom of the screen, with day, month and year columns
 * that step up and down and wrap around, and returns the confirmed date as JSON. init builds and
 * sizes the views, then setupWheels fills the shared years/months/days lists and connects each
 * column's change listener to the picker's selectedYear/selectedMonth/selectedDay fields. Each
 * change runs adjustDays, which limits how far the day column wraps for the month, and
 * updateSelection, which pulls a date after today back to today when the current year is shown.
 * Until setSelectedDate runs, column taps do nothing, because each column's indexMap is still
 * null. Done builds a yyyyMMdd value and passes it to the listener; both Done and Cancel dismiss
 * the popup.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.util2.DateUtils;
import ae.quavivik.elifeon.components.popup.PopupManager;
import config.Theme;
import util.JsonUtils;

import com.huawei.phone.elife.R;

import java.util.Locale;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.json.JSONArray;
import org.json.JSONObject;

public class DateWheelPicker extends UIComponent {

    /**
     * Gets the confirmed date or the cancel. It may be null, in which case both buttons only
     * dismiss the popup.
     */
    public DatePickerListener listener;

    private LinearLayout wheelRow;
    private ImageView background;
    private GradientDrawable borderDrawable;
    private ButtonBar buttonBar;
    private WheelColumn yearWheel, monthWheel, dayWheel;
    /**
     * Each element is {name, value}. setupWheels appends to these once, and every later setItems
     * call reuses the same arrays.
     */
    private JSONArray years, months, days;
    /**
     * Localization keys for January through December, indexed 0 to 11. They name both the month
     * items and the month chosen in setSelectedDate.
     */
    private String[] monthNames;
    /**
     * The column listeners keep the three selected fields up to date. result holds the last date
     * passed to onConfirm.
     */
    private JSONObject selectedYear, selectedMonth, selectedDay, result;

    public DateWheelPicker(@NonNull Context context) {
        super(context);
    }

    public interface DatePickerListener {
        void onConfirm(JSONObject date);
        void onCancel();
    }

    public interface WheelListener {
        void onChange(JSONObject item);
    }

    /**
     * A single column with a label between an up and a down button. indexMap maps each position to
     * its item and index is the current position. count is the wrap limit and can be smaller than
     * the list, as when the day column stops at 30.
     */
    private class WheelColumn extends UIComponent {
        private FormLabel label;
        private IconButton upButton, downButton;
        private LinearLayout container;
        private JSONArray items;
        private JSONObject selected;
        private TreeMap<Integer, JSONObject> indexMap;
        private int index, count;
        private WheelListener listener;

        public WheelColumn(@NonNull Context context) {
            super(context);
        }

        public JSONObject getSelected() {
            return selected;
        }

        /**
         * Needs indexMap to be set already. It does not call the listener, so the picker's
         * selectedDay keeps the old item; Done reads getSelected() instead.
         */
        public void resetToFirst() {
            index = 0;
            selected = indexMap.get(0);
            label.setText(selected.optString("name"));
        }

        /**
         * Does nothing if either argument is null. The matching index is found by comparing
         * "value" as strings, so an int 5 matches the string "5". If nothing matches, index keeps
         * its old value. count goes back to the full list size, replacing any earlier setCount.
         */
        public void setItems(JSONArray items, JSONObject selected) {
            if (items != null && selected != null) {
                this.items = items;
                this.selected = selected;

                this.indexMap = new TreeMap<>();

                for (int i = 0, il = this.items.length(); i < il; i++) {
                    this.indexMap.put(i, this.items.optJSONObject(i));
                    JSONObject item = this.items.optJSONObject(i);
                    if (item.has("value") && item.optString("value").equals(selected.optString("value"))) {
                        index = i;
                    }
                }

                count = indexMap.size();
                // The label shows the name of the object passed in, not the list's item. For
                // example, a day with int name 7 shows "7", not "07".
                label.setText(selected.optString("name"));
            }
        }

        /**
         * Changes only where the tap handlers wrap. It does not move index or selected, so callers
         * reset the column themselves when the current position lies beyond the new count.
         */
        public void setCount(int count) {
            this.count = count;
        }

        @Override
        protected void init(Context context) {
            super.init(context);

            label = new FormLabel(context);
            upButton = new IconButton(context);
            downButton = new IconButton(context);
            container = new LinearLayout(context);

            addView(upButton);
            addView(label);
            addView(downButton);
            addView(container);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
            params.gravity = Gravity.CENTER;
            label.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(dpToPx(50), dpToPx(50));
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            params.setMargins(0, dpToPx(15), 0, 0);
            upButton.setLayoutParams(params);
            upButton.setIcon(R.drawable.expand, R.drawable.expand);
            upButton.setIconLayout(dpToPx(15), dpToPx(15), Gravity.CENTER);

            params = new FrameLayout.LayoutParams(dpToPx(50), dpToPx(50));
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            params.setMargins(0, 0, 0, dpToPx(15));
            downButton.setLayoutParams(params);
            downButton.setIcon(R.drawable.arrow_down, R.drawable.arrow_down);
            downButton.setIconLayout(dpToPx(15), dpToPx(15), Gravity.CENTER);

            // Moves forward and wraps from count-1 back to 0. With count 28, index 27 steps to 28,
            // which is at the limit, so it becomes 0 and day 1 is shown.
            upButton.setOnTapListener(new IconButton.TapListener() {
                @Override
                public void onTap(UIComponent view) {
                    if (indexMap != null && indexMap.size() > 0) {
                        index++;
                        if (index >= count) {
                            index = 0;
                        }
                        selected = indexMap.get(index);
                        if (selected != null) {
                            label.setText(selected.optString("name"));
                        }
                        if (listener != null) {
                            listener.onChange(selected);
                        }
                    }
                }
            });

            // From 0 it jumps to count and then steps back one. With count 30, index 0 becomes 29,
            // which is day 30.
            downButton.setOnTapListener(new IconButton.TapListener() {
                @Override
                public void onTap(UIComponent view) {
                    if (indexMap != null && indexMap.size() > 0) {
                        if (index == 0) {
                            index = count;
                        }
                        index--;
                        selected = indexMap.get(index);
                        if (selected != null) {
                            label.setText(selected.optString("name"));
                        }
                        if (listener != null) {
                            listener.onChange(selected);
                        }
                    }
                }
            });

            applyFont(label.getLabel(), 2, 16, Color.WHITE);

        }
    }

    /**
     * The bottom strip holding Done, a divider and Cancel. Done and Cancel take equal widths.
     */
    public class ButtonBar extends ETLineView {
        private LinearLayout buttonRow;
        private ETSimpleButton doneButton, cancelButton;
        private View divider;

        protected void layoutButtons() {
            // With zero width and weight 1, Done and Cancel share the row's width left over after
            // the 1dp divider.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(50));
            params.weight = 1f;
            doneButton.setLayoutParams(params);
            cancelButton.setLayoutParams(params);

            params = new LinearLayout.LayoutParams(dpToPx(1), dpToPx(50));
            divider.setLayoutParams(params);
            divider.setBackgroundColor(0xff89898b);

            setLineVisibility(true, false);

            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
            buttonRow.setLayoutParams(frameParams);

            // The bar sizes to its content and sits at the bottom of the picker's frame, under the
            // 150dp wheels and their 50dp bottom margin.
            frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.BOTTOM;
            setLayoutParams(frameParams);
        }

        public ButtonBar(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            buttonRow = new LinearLayout(context);
            doneButton = new ETSimpleButton(context);
            cancelButton = new ETSimpleButton(context);
            divider = new View(context);

            doneButton.setText(localize("done"));
            cancelButton.setText(localize("cancel"));

            buttonRow.addView(doneButton);
            buttonRow.addView(divider);
            buttonRow.addView(cancelButton);
            addView(buttonRow);

            // Runs after the children exist, because it sets layout params on each of them.
            layoutButtons();
        }
    }

    /**
     * Sets the day column's wrap count from the month and resets the day to 1 when the current day
     * is past the month's end. Months with 31 days never reset. February has 29 days when the year
     * divides by 4, so 2024 gives 29 and 2023 gives 28.
     */
    private void adjustDays(int month) {

        // Returns until setSelectedDate has filled the year and month.
        if (selectedYear == null || selectedMonth == null) {
            return;
        }

        int year, day;
        year = selectedYear.optInt("value");
        // The day comes from the picker's selectedDay, which the day listener updates on each tap.
        day = selectedDay.optInt("value");

        switch (month) {
            case DateTimeConstants.JANUARY:
                dayWheel.setCount(31);
                break;
            case DateTimeConstants.FEBRUARY:
                //-- check leap year
                if (year % 4 == 0) {
                    dayWheel.setCount(29);
                    if (day > 29) dayWheel.resetToFirst();
                } else {
                    dayWheel.setCount(28);
                    if (day > 28) dayWheel.resetToFirst();
                }
                break;
            case DateTimeConstants.MARCH:
                dayWheel.setCount(31);
                break;
            case DateTimeConstants.APRIL:
                dayWheel.setCount(30);
                if (day > 30) dayWheel.resetToFirst();
                break;
            case DateTimeConstants.MAY:
                dayWheel.setCount(31);
                break;
            case DateTimeConstants.JUNE:
                dayWheel.setCount(30);
                if (day > 30) dayWheel.resetToFirst();
                break;
            case DateTimeConstants.JULY:
                dayWheel.setCount(31);
                break;
            case DateTimeConstants.AUGUST:
                dayWheel.setCount(31);
                break;
            case DateTimeConstants.SEPTEMBER:
                dayWheel.setCount(30);
                if (day > 30) dayWheel.resetToFirst();
                break;
            case DateTimeConstants.OCTOBER:
                dayWheel.setCount(31);
                break;
            case DateTimeConstants.NOVEMBER:
                dayWheel.setCount(30);
                if (day > 30) dayWheel.resetToFirst();
                break;
            case DateTimeConstants.DECEMBER:
                dayWheel.setCount(31);
                break;
            // Any month outside 1 to 12 gets a 31-day count.
            default:
                dayWheel.setCount(31);
                break;
        }
    }

    /**
     * Holds back dates after today, but only when the current year is selected. Suppose today is
     * 15 March 2024 and the user has chosen 20 April 2024. The month column is reset to March, and
     * because 20 is at least 15 the day column is set to 15. The up buttons of both columns are
     * also marked locked.
     */
    private void updateSelection() {

        if (this.selectedYear != null && this.selectedMonth != null && this.selectedDay != null) {
            int year, day, month;
            year = selectedYear.optInt("value");
            month = selectedMonth.optInt("value");
            day = selectedDay.optInt("value");

            DateTime now = new DateTime();
            int tYear = now.getYear();
            int tMonth = now.getMonthOfYear();
            int tDay = now.getDayOfMonth();

            // Earlier months, and all other years, take the else branch, which clears both locked
            // flags.
            if (year == tYear && month >= tMonth) {

                monthWheel.upButton.locked = true;

                if (month > tMonth) {
                    // These locals hide the fields of the same name. Only the columns get the
                    // reset items, and Done reads month and day back from the columns.
                    JSONObject selectedMonth = new JSONObject();
                    // tMonth runs from 1 to 12, so subtracting 1 gives the index into monthNames.
                    // Its "value" is a string, but setItems still matches it to the int item.
                    JsonUtils.putString(selectedMonth, "name", localize(monthNames[tMonth - 1])); //-- JAN
                    JsonUtils.putString(selectedMonth, "value", "" + tMonth);
                    monthWheel.setItems(months, selectedMonth);
                }

                // The test includes equality, so choosing today itself also locks the day column's
                // up button and sets the column again.
                if (day >= tDay) {
                    dayWheel.upButton.locked = true;

                    JSONObject selectedDay = new JSONObject();
                    JsonUtils.putString(selectedDay, "name", String.format("%02d", tDay) ); //-- 01
                    JsonUtils.putString(selectedDay, "value", "" + tDay);
                    dayWheel.setItems(days, selectedDay);
                } else {
                    dayWheel.upButton.locked = false;
                }

            } else {

                monthWheel.upButton.locked = false;
                dayWheel.upButton.locked = false;

            }
        } else {
            monthWheel.upButton.locked = false;
            dayWheel.upButton.locked = false;
        }
    }

    /**
     * Each call appends to years, months and days, so it runs once from init, before any setItems
     * call.
     */
    private void setupWheels() {

        //-- init years
        DateTime now = new DateTime();
        this.monthNames = new String[]{"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
        int startYear, endYear;
        int thisYear = now.getYear();

        //-- Allow selecting from the start year up to the current year
        endYear = thisYear;
        // The list runs from the start year up to this year, inclusive. In the non-EDS case in
        // 2024 that is 1970 to 2024, which is 55 items.
        if (BackendProxy.isEdsMode()) {
            startYear = 1920;
        } else {
            startYear = 1970;
        }

        for (int i = startYear; i <= endYear; i++) {
            JSONObject year = new JSONObject();
            JsonUtils.putInt(year, "name", i);
            JsonUtils.putInt(year, "value", i);
            JsonUtils.addItem(this.years, year);
        }

        for (int i = 1; i <= 12; i++) {
            JSONObject month = new JSONObject();
            JsonUtils.putString(month, "name", localize(this.monthNames[i - 1])); //-- JAN
            JsonUtils.putInt(month, "value", i);
            JsonUtils.addItem(this.months, month);
        }

        // The day list always has 31 entries. Shorter months are handled through the column's
        // count, not by removing items.
        for (int i = 1; i <= 31; i++) {
            JSONObject day = new JSONObject();
            JsonUtils.putString(day, "name", String.format("%02d", i) ); //-- 01
            JsonUtils.putInt(day, "value", i);
            JsonUtils.addItem(this.days, day);
        }

        // adjustDays runs first, so the day count fits the new month before updateSelection looks
        // at today's date.
        this.monthWheel.listener = new WheelListener() {
            @Override
            public void onChange(JSONObject item) {

                if (item != null) {
                    int month = item.optInt("value");
                    selectedMonth = item;

                    adjustDays(month);
                    updateSelection();
                }
            }
        };

        // Runs adjustDays again with the current month, so February's 28 or 29 follows a change of
        // year. It reads selectedMonth, which setSelectedDate fills.
        this.yearWheel.listener = new WheelListener() {
            @Override
            public void onChange(JSONObject item) {

                if (item != null) {
                    selectedYear = item;
                    adjustDays(selectedMonth.optInt("value"));
                    updateSelection();
                }
            }
        };

        this.dayWheel.listener = new WheelListener() {
            @Override
            public void onChange(JSONObject item) {
                if (item != null) {
                    selectedDay = item;
                    updateSelection();
                }
            }
        };

    }

    /**
     * The picker is 200dp tall at the bottom of its parent. Each wheel is 150dp with a 50dp bottom
     * margin, which leaves 150 + 50 = 200dp and room for the 50dp button bar.
     */
    private void layoutViews() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        wheelRow.setLayoutParams(params);
        LinearLayout.LayoutParams wheelParams = new LinearLayout.LayoutParams(0, dpToPx(150));
        wheelParams.weight = 1f;
        wheelParams.setMargins(0, 0, 0, dpToPx(50));

        yearWheel.setLayoutParams(wheelParams);
        monthWheel.setLayoutParams(wheelParams);
        dayWheel.setLayoutParams(wheelParams);

        wheelRow.setGravity(Gravity.CENTER_HORIZONTAL);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(200));
        params.gravity = Gravity.BOTTOM;
        setLayoutParams(params);

        setBackgroundColor(Theme.colors.background);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.BOTTOM;
        background.setLayoutParams(params);

        // A 1-pixel white outline with a transparent fill, drawn by the background image behind
        // the wheels.
        borderDrawable.setShape(GradientDrawable.RECTANGLE);
        borderDrawable.setStroke(1, Color.WHITE);
        borderDrawable.setColor(Color.TRANSPARENT);
        background.setImageDrawable(borderDrawable);
    }

    /**
     * Starts 150dp lower and slides up over 300 ms. setFillAfter keeps the end position. It
     * returns this so callers can chain it.
     */
    public DateWheelPicker slideIn() {
        Animation slide = new TranslateAnimation(0, 0, dpToPx(150), 0);
        slide.setDuration(300);
        slide.setFillAfter(true);

        startAnimation(slide);

        return this;
    }

    /**
     * The background is added first so it is drawn behind the wheels. From left to right the
     * columns run day, month, year.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        wheelRow = new LinearLayout(context);
        wheelRow.setOrientation(LinearLayout.HORIZONTAL);
        background = new ImageView(context);
        borderDrawable = new GradientDrawable();
        buttonBar = new ButtonBar(context);

        // These must exist before setupWheels appends to them.
        this.years = new JSONArray();
        this.months = new JSONArray();
        this.days = new JSONArray();

        this.dayWheel = new WheelColumn(context);
        this.monthWheel = new WheelColumn(context);
        this.yearWheel = new WheelColumn(context);

        wheelRow.addView(dayWheel);
        wheelRow.addView(monthWheel);
        wheelRow.addView(yearWheel);
        addView(background);
        addView(wheelRow);
        addView(buttonBar);
        layoutViews();

        setupWheels();

        setClickable(true);

        // Dismisses without calling back unless a listener is set and all three selections are
        // present.
        buttonBar.doneButton.setOnTapListener(new ETSimpleButton.TapListener() {
            @Override
            public void onTap(UIComponent view) {
                if (listener != null && selectedYear != null && selectedMonth != null && selectedDay != null) {

                    // Month and day are read again from the columns, because updateSelection and
                    // resetToFirst change the columns without updating these fields.
                    selectedMonth = monthWheel.getSelected();
                    selectedDay = dayWheel.getSelected();

                    //-- yyyyMMdd
                    String year = selectedYear.optString("value");
                    // Locale.US keeps the digits ASCII. Year 2024, month 3 and day 7 give value
                    // "20240307" and name "07/03/2024".
                    String month = String.format(Locale.US, "%02d", selectedMonth.optInt("value"));
                    String day = String.format(Locale.US, "%02d", selectedDay.optInt("value"));

                    String value = year + month + day;
                    String name = day + "/" + month + "/" + year;

                    result = new JSONObject();
                    JsonUtils.putString(result, "name", name);
                    JsonUtils.putString(result, "value", value);
                    listener.onConfirm(result);
                }

                // Runs whether or not a date was confirmed.
                PopupManager.getInstance().dismiss();
            }
        });

        buttonBar.cancelButton.setOnTapListener(new ETSimpleButton.TapListener() {
            @Override
            public void onTap(UIComponent view) {
                if (listener != null) {
                    listener.onCancel();
                }

                PopupManager.getInstance().dismiss();

            }
        });
    }

    /**
     * A date with a "value" is split by DateUtils. Its month index is zero-based, so 1 is added;
     * otherwise today's date is used. Fresh selected objects are built and handed to the columns,
     * and adjustDays runs last because each setItems call puts count back to the full list size.
     */
    public void setSelectedDate(JSONObject date) {

        int year, monthIndex, month, dayOfMonth;

        //-- Read the selected date from its value
        if (date != null && date.has("value")) {

            year = DateUtils.parseYear(JsonUtils.getString(date,"value"));
            monthIndex = DateUtils.parseMonth(JsonUtils.getString(date,"value"));
            month = monthIndex + 1; // there's no 0th month
            dayOfMonth = DateUtils.parseDayOfMonth(JsonUtils.getString(date,"value"));

        } else {

            DateTime now = new DateTime();
            year = now.getYear();
            month = now.getMonthOfYear();
            monthIndex = month - 1;
            dayOfMonth = now.getDayOfMonth();

        }

        this.selectedYear = new JSONObject();
        this.selectedMonth = new JSONObject();
        this.selectedDay = new JSONObject();

        JsonUtils.putInt(this.selectedYear, "name", year);
        JsonUtils.putInt(this.selectedYear, "value", year);
        // A month index below 0 or past the last name falls back to January.
        if (monthIndex < 0 || monthIndex >= this.monthNames.length) {
            monthIndex = 0;
            month = 1;
        }
        JsonUtils.putString(this.selectedMonth, "name", localize(this.monthNames[monthIndex])); //-- JAN
        JsonUtils.putInt(this.selectedMonth, "value", month);
        // The day's name is stored as an int, so the column label shows "7", not "07", until the
        // first tap.
        JsonUtils.putInt(this.selectedDay, "name", dayOfMonth);
        JsonUtils.putInt(this.selectedDay, "value", dayOfMonth);

        this.dayWheel.setItems(this.days, this.selectedDay);
        this.monthWheel.setItems(this.months, this.selectedMonth);
        this.yearWheel.setItems(this.years, this.selectedYear);

        this.adjustDays(month);
    }
}
