/*
 * Shows contact options as rows in a vertical LinearLayout placed under the nav bar: a dial row
 * first and a fax row below it. Each row is an inner OptionView with an icon, a white title and a
 * note. The note starts with a localized "note" label in white, and the rest is gray. contactMode
 * chooses the title key ("contact_us" or "help") and whether viewWillAppear clears the nav bar
 * items. It is false after init, so a caller sets it before the screen appears. Each OptionView
 * picks a mirrored layout when isArabic() is true.
 */
package app.screens;

import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import config.Theme;

import org.json.JSONObject;

public class HelpScreen extends UniverseBaseView {

    /**
     * Set to false in init and read only in viewWillAppear.
     */
    public boolean contactMode;
    protected LinearLayout contentLayout;
    protected OptionView faxOption;
    protected OptionView dialOption;
    protected View divider;

    public HelpScreen(@NonNull Context context) {
        super(context);
    }

    /**
     * Tablets get a 320dp column centered horizontally and phones the full width; both are pushed
     * down by Theme.topMargin, converted from dp.
     */
    public void layoutContent() {
        FrameLayout.LayoutParams lp;

        if (this.isTablet()) {
            lp = new FrameLayout.LayoutParams(dpToPx(320), FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        lp.setMargins(0, dpToPx(Theme.topMargin), 0, 0);


        contentLayout.setLayoutParams(lp);
    }

    /**
     * Fills the rows created in init, so it must run after them; within each row, setTexts sets
     * the title and the styled note.
     */
    protected void populateOptions() {
        faxOption.setTexts(localize("fax_within_uae"), localize("fax_outside_uae"));
        faxOption.setIconImage(R.drawable.fax_icon);

        dialOption.setTexts(localize("dial_within_uae"), localize("dial_outside_uae"));
        dialOption.setIconImage(R.drawable.call_icon);

        divider.setBackgroundColor(Color.GRAY);
    }


    @Override
    protected void init(Context context) {
        super.init(context);
        this.contactMode = false;
        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);

        // Dial is added to the column before fax, so it is the top row.
        dialOption = new OptionView(context);
        faxOption = new OptionView(context);

        divider = new View(context);

        this.contentLayout.addView(dialOption);
        this.contentLayout.addView(faxOption);


        addView(contentLayout);

        // Layout and texts are applied only after the column and its rows exist, since both
        // methods use those fields directly.
        layoutContent();
        populateOptions();
    }

    @Override
    public void onNavBarClick(int idx, JSONObject data) {
        super.onNavBarClick(idx, data);
        switch (idx) {
            // Back Button
            case 0:
                this.popComponent(true);
                break;
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Nav bar items are cleared only in contact mode; otherwise whatever the superclass leaves
        // stays in place.
        if (this.contactMode) {
            this.mNavigationView.navBar.clearRightItems();
            this.mNavigationView.navBar.clearLeftItems();
        }

        this.mNavigationView.navBar.setTitle(localize(this.contactMode ? "contact_us" : "help"));
    }

    /**
     * One option row built as a frame: the icon is pinned to one side, a vertical title-and-note
     * block is offset past it, and a gray divider sits at the bottom edge.
     */
    public class OptionView extends UIComponent {
        private ImageView iconView;
        private TextView titleText;
        private TextView noteText;
        private LinearLayout textContainer;
        private View dividerView;

        public OptionView(@NonNull Context context) {
            super(context);
        }

        /**
         * Left-to-right layout: a 48dp icon with a 15dp left margin, so the text block starts at
         * 78dp (15 + 48 + 15). The divider is 1dp high.
         */
        protected void layoutDefault() {
            FrameLayout.LayoutParams iconViewParams = new FrameLayout.LayoutParams(dpToPx(48), dpToPx(48));
            iconViewParams.setMargins(dpToPx(15), dpToPx(30), 0, 0);
            iconViewParams.gravity = Gravity.LEFT;
            iconView.setLayoutParams(iconViewParams);

            FrameLayout.LayoutParams textContainerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textContainerParams.setMargins(dpToPx(78), dpToPx(15), dpToPx(15), 0);
            textContainer.setLayoutParams(textContainerParams);

            LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleText.setLayoutParams(titleTextParams);

            LinearLayout.LayoutParams noteTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            noteTextParams.setMargins(0, dpToPx(15), 0, dpToPx(15));
            noteText.setLayoutParams(noteTextParams);

            FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
            dividerParams.gravity = Gravity.BOTTOM;
            dividerView.setLayoutParams(dividerParams);
        }

        /**
         * Picks the mirrored layout for Arabic and the left-to-right one otherwise; init calls it
         * once the children are added.
         */
        public void layoutForLocale() {
            if (isArabic()) layoutArabic();
            else layoutDefault();
        }

        /**
         * Mirrored layout: a 24dp icon on the right with a 15dp right margin, so the text block
         * keeps 54dp (15 + 24 + 15) clear on the right. The divider is 2dp high, and the row sets
         * its own size to full width and content height.
         */
        protected void layoutArabic() {
            FrameLayout.LayoutParams iconViewParams = new FrameLayout.LayoutParams(dpToPx(24), dpToPx(24));
            iconViewParams.setMargins(0, dpToPx(30), dpToPx(15), 0);
            iconViewParams.gravity = Gravity.RIGHT;
            iconView.setLayoutParams(iconViewParams);

            FrameLayout.LayoutParams textContainerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textContainerParams.gravity = Gravity.RIGHT;
            textContainerParams.setMargins(dpToPx(15), dpToPx(15), dpToPx(54), 0);
            textContainer.setLayoutParams(textContainerParams);

            LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleText.setLayoutParams(titleTextParams);

            LinearLayout.LayoutParams noteTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            noteTextParams.setMargins(0, dpToPx(15), 0, dpToPx(15));
            noteText.setLayoutParams(noteTextParams);

            FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(2));
            dividerParams.gravity = Gravity.BOTTOM;
            dividerView.setLayoutParams(dividerParams);

            ViewGroup.LayoutParams baseParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutParams(baseParams);
        }

        public void setTexts(String title, String note) {
            titleText.setText(title);
            titleText.setTextColor(Color.WHITE);
            applyFont(titleText, 3, 13, Color.WHITE);

            // The label is joined to the note with one space, so the label's length plus one marks
            // where the note begins.
            String notePrefix = localize("note").concat(" ");

            SpannableString styledNote = new SpannableString(notePrefix.concat(note));
            int index = notePrefix.length();

            applyFont(noteText, 3, 13, Color.WHITE);
            // For a 5-character label the prefix has 6 characters and index is 6. White then
            // covers characters 0–4, the label without its space, and gray covers 6 to the end.
            styledNote.setSpan(new ForegroundColorSpan(Color.WHITE), 0, index - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledNote.setSpan(new ForegroundColorSpan(Color.GRAY), index, styledNote.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            noteText.setText(styledNote);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            this.iconView = new ImageView(context);
            this.titleText = new TextView(context);
            this.noteText = new TextView(context);

            this.textContainer = new LinearLayout(context);
            this.dividerView = new View(context);

            this.textContainer.setOrientation(LinearLayout.VERTICAL);
            this.textContainer.addView(titleText);
            this.textContainer.addView(this.noteText);

            this.dividerView.setBackgroundColor(Color.GRAY);

            addView(iconView);
            addView(textContainer);
            addView(dividerView);
            // Runs after the three children are added, because it replaces their layout params.
            layoutForLocale();
        }

        public void setIconImage(int drawableId) {
            this.iconView.setImageResource(drawableId);
        }
    }
}
