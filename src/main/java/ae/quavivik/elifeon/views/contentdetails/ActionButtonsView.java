/*
 * Shows the action area of a content-details screen: one full-width button (wideButton) plus a
 * horizontal row of up to three buttons. Each show method hides everything and then reveals either
 * the wide button, titled with a localized word and an optional price label, or some of the row
 * buttons. The row paths end in layoutButtons, which sizes the row and splits its width by weight
 * among the visible buttons. init builds both parts, hides the row buttons and calls
 * arrangeButtons, which reverses the row for Arabic. reminderButton and recordButton are other
 * names for firstButton and secondButton.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.components.ETIconLabelButton;
import ae.quavivik.elifeon.components.ETLineView;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;

public class ActionButtonsView extends ETLineView
{
    /**
     * Added directly to this view next to buttonRow rather than inside it, so its layout is
     * independent of the row's weights.
     */
    protected ETIconLabelButton wideButton;
    protected ETIconLabelButton firstButton;
    protected ETIconLabelButton secondButton;
    protected ETIconLabelButton thirdButton;
    /**
     * Holds the three row buttons in the order arrangeButtons sets; its weight sum is kept equal
     * to the number of visible buttons.
     */
    protected LinearLayout buttonRow;
    /**
     * The first and second row buttons, which programs use for the reminder and the record.
     */
    public ETIconLabelButton reminderButton;
    /**
     * Both are assigned in init to the same objects as firstButton and secondButton, so any change
     * through either name shows on the row buttons.
     */
    public ETIconLabelButton recordButton;

    public ActionButtonsView(@NonNull Context context) {
        super(context);
    }

    public void setActionButtonWidth(int width)
    {

    }

    /**
     * Removes the icons shown on the reminder and record buttons while a request ran.
     */
    public void resetIcon()
    {
        // These are the row's first and second buttons, so their icons are cleared wherever they
        // currently sit in the row.
        reminderButton.hideIcon();
        recordButton.hideIcon();
    }

    /**
     * Affects only the three row buttons; wideButton keeps its enabled state and badge.
     */
    public void refreshButtons()
    {
        firstButton.enable();
        secondButton.enable();
        thirdButton.enable();

        firstButton.hideBadge();
        secondButton.hideBadge();
        thirdButton.hideBadge();
    }

    /**
     * In EDS mode the label is shown and then hidden again, and the price is replaced with an
     * empty text, so only the title is visible; otherwise the price appears in the label.
     */
    public void showPrebookButton(String price)
    {
        show();
        hideAllButtons();
        wideButton.show();
        wideButton.showLabel();
        if(BackendProxy.isEdsMode())
        {
            wideButton.hideLabel();
            wideButton.setTexts(localize("prebook"), "");
        }
        else wideButton.setTexts(localize("prebook"), price);
    }

    /**
     * Same flow as showPrebookButton but with the rent title: the price is dropped in EDS mode and
     * shown otherwise.
     */
    public void showRentButton(String price)
    {
        show();
        hideAllButtons();
        wideButton.show();
        wideButton.showLabel();
        if(BackendProxy.isEdsMode())
        {
            wideButton.hideLabel();
            wideButton.setTexts(localize("rent"), "");
        }
        else wideButton.setTexts(localize("rent"), price);
    }

    /**
     * price must not be null. An empty price switches to the single-text form and hides the label;
     * any other value shows the label with the price.
     */
    public void showSubscribeButton(String price)
    {
        show();
        hideAllButtons();
        wideButton.show();
        if(price.isEmpty())
        {
            wideButton.setText(localize("subscribe"));
            wideButton.hideLabel();
        }
        else {
            wideButton.showLabel();
            wideButton.setTexts(localize("subscribe"), price);
        }
    }
    /**
     * Unlike rent and prebook there is no EDS check, so the price label always shows.
     */
    public void showBuyButton(String price)
    {
        show();
        hideAllButtons();
        wideButton.show();
        wideButton.showLabel();
        wideButton.setTexts(localize("buy"), price);
    }
    /**
     * Relies on showInfoButton for the text and visibility, then runs layoutButtons to reset the
     * wide button's size, margin, centering and colors.
     */
    public void showMoreEpisodesButton()
    {
        show();
        wideButton.hideLabel();
        showInfoButton(localize("more_episodes"));
        layoutButtons();
    }
    /**
     * Single-text variant of the wide button with no price label; it does not call layoutButtons,
     * so the wide button keeps its current layout params.
     */
    public void showInfoButton(String text)
    {
        show();
        hideAllButtons();
        wideButton.show();
        wideButton.hideLabel();
        wideButton.setText(text);
        wideButton.setCenterGravity();
    }

    /**
     * Splits the row equally among visible buttons. Hidden buttons get weight 0 and width 0, so
     * they take no space. On a tablet the row is capped: with three visible buttons the cap is 3 ×
     * 240dp + 2 × 15dp = 750dp, used only when the screen width minus 30dp is larger. On a phone
     * the row matches its parent.
     */
    public void layoutButtons()
    {
        int totalButtons = 3;
        if(firstButton.isHidden()) totalButtons--;
        if(secondButton.isHidden()) totalButtons--;
        if(thirdButton.isHidden()) totalButtons--;

        LinearLayout.LayoutParams layoutParams;
        int rowHeight = dpToPx(50);
        int buttonHeight = dpToPx(45);
        int margin = dpToPx(15);
        int padding = dpToPx(15);
        int rowWidth = FrameLayout.LayoutParams.MATCH_PARENT;
        if(isTablet())
        {
            rowWidth = getScreenWidth(true) - (2 * margin);
            // A single visible button keeps the full width minus margins; only two or more are
            // capped.
            if(totalButtons > 1)
            {
                int proposedWidth = (dpToPx(240) * totalButtons) + ((totalButtons - 1) * padding);
                if(rowWidth > proposedWidth) rowWidth = proposedWidth;
            }
        }
        FrameLayout.LayoutParams rowLayoutParams = new FrameLayout.LayoutParams(rowWidth, rowHeight);
        rowLayoutParams.bottomMargin = margin;
        rowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        buttonRow.setLayoutParams(rowLayoutParams);
        // With every row button hidden the weight sum is 0 and all three buttons have weight 0.
        buttonRow.setWeightSum(totalButtons);

        layoutParams = new LinearLayout.LayoutParams(0, buttonHeight);
        if(!firstButton.isHidden())
        {
            layoutParams.bottomMargin = padding;
            layoutParams.weight = 1;
        }
        // When firstButton is hidden it still gets weight 0 and width 0 but keeps the 45dp height,
        // unlike the second and third buttons, which are set to height 0.
        firstButton.setLayoutParams(layoutParams);
        layoutParams = new LinearLayout.LayoutParams(0, buttonHeight);
        if(!secondButton.isHidden())
        {
            layoutParams.weight = 1;
            layoutParams.bottomMargin = padding;
            // The gap goes on the side facing the previous button; in Arabic the row is reversed
            // by arrangeButtons, so that side is the right.
            if(isArabic()) layoutParams.rightMargin = margin;
            else layoutParams.leftMargin = margin;
        }else {
            layoutParams.height = 0;
        }
        secondButton.setLayoutParams(layoutParams);

        layoutParams = new LinearLayout.LayoutParams(0, buttonHeight);
        if(!thirdButton.isHidden())
        {
            layoutParams.weight = 1;
            layoutParams.bottomMargin = padding;
            if(isArabic()) layoutParams.rightMargin = margin;
            else layoutParams.leftMargin = margin;
        }
        else layoutParams.height = 0;
        thirdButton.setLayoutParams(layoutParams);

        buttonRow.setGravity(Gravity.CENTER_HORIZONTAL);

        // The wide button always spans the parent, 45dp high, with 15dp below it, whatever the row
        // looks like.
        FrameLayout.LayoutParams wideLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        wideLayoutParams.setMargins(0, 0, 0, margin);
        wideButton.setLayoutParams(wideLayoutParams);
        wideButton.setCenterGravity();
        wideButton.setColors(Color.WHITE, Color.WHITE);
    }

    /**
     * Places the first and second buttons side by side with FrameLayout margins instead of
     * weights, centering the pair. For example, on a 1000px phone where 15dp is 15px, width = 400
     * and margin = (1000 − (45 + 800)) / 2 = 77. The first button then starts 77px from the start
     * edge and the second starts at 77 + 15 + 400 = 492px.
     */
    private void setLayout(boolean isRTL)
    {
        FrameLayout.LayoutParams layoutParams;
        int firstGravity = Gravity.LEFT;
        if(isRTL) firstGravity = Gravity.RIGHT;
        int width = dpToPx(200);
        int height = dpToPx(50);
        if(!isTablet()) width = (int)(getScreenWidth() * 0.4);
        int padding = dpToPx(15);
        int margin = (getScreenWidth() - ((padding * 3) + (width * 2)))/2;

        layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = firstGravity;
        if(isRTL) layoutParams.setMargins(0, 0, margin, 0);
        else layoutParams.setMargins(margin, 0, 0, 0);
        firstButton.setLayoutParams(layoutParams);
        layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = firstGravity;
        int buttonOffset;
        buttonOffset = margin + padding + width;
        if(isRTL) layoutParams.setMargins(0, 0, buttonOffset, 0);
        else layoutParams.setMargins(buttonOffset, 0, 0, 0);
        secondButton.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        layoutParams.setMargins(0, padding, 0, padding);
        wideButton.setLayoutParams(layoutParams);
        wideButton.setCenterGravity();
        wideButton.setColors(Color.WHITE, Color.WHITE);
    }

    /**
     * A view cannot be added while it still has a parent, so the row is emptied before re-adding.
     * In Arabic it is always rebuilt in reverse order. Otherwise it is rebuilt only when
     * firstButton is not already the first child.
     */
    public void arrangeButtons()
    {
        if(isArabic())
        {
            buttonRow.removeAllViews();
            buttonRow.addView(thirdButton);
            buttonRow.addView(secondButton);
            buttonRow.addView(firstButton);
        } else if(buttonRow.getChildAt(0) != firstButton) {
            buttonRow.removeAllViews();
            buttonRow.addView(firstButton);
            buttonRow.addView(secondButton);
            buttonRow.addView(thirdButton);
        }
        // Runs after reordering so the margins are recomputed for the new reading direction.
        layoutButtons();
    }

    public void disableFirstButton()
    {
        // Dims to 40% opacity as well as disabling; the matching enable methods restore full
        // opacity.
        firstButton.setEnabled(false);
        firstButton.setAlpha(0.4f);
    }

    public void disableSecondButton()
    {
        secondButton.setEnabled(false);
        secondButton.setAlpha(0.4f);
    }

    public void disableWideButton()
    {
        wideButton.setEnabled(false);
        wideButton.setAlpha(0.4f);
    }

    public void enableFirstButton()
    {
        firstButton.setEnabled(true);
        firstButton.setAlpha(1f);
    }

    public void enableSecondButton()
    {
        secondButton.setEnabled(true);
        secondButton.setAlpha(1f);
    }

    public void enableWideButton()
    {
        wideButton.setEnabled(true);
        wideButton.setAlpha(1f);
    }

    public void enableFirstOrWide()
    {
        // Tablets enable the row's first button; phones enable the wide button instead.
        if(isTablet())
        {
            firstButton.setEnabled(true);
            firstButton.setAlpha(1f);
        } else {
            wideButton.setEnabled(true);
            wideButton.setAlpha(1f);
        }
    }

    /**
     * Only hides the buttons; callers call show() themselves so the whole view stays visible.
     */
    private void hideAllButtons()
    {
        firstButton.hide();
        secondButton.hide();
        thirdButton.hide();
        wideButton.hide();
    }

    /**
     * Neither price may be null. Buttons with a price are aligned to the reading start (end
     * gravity in Arabic). An empty price overrides that with centering and a hidden label. The
     * third and wide buttons are hidden explicitly because hideAllButtons is not called here.
     */
    private void showTwoButtons(String firstText, String firstPrice, String secondText, String secondPrice)
    {
        show();
        firstButton.setTexts(firstText, firstPrice);
        secondButton.setTexts(secondText, secondPrice);

        firstButton.showLabel();
        secondButton.showLabel();
        if(isArabic())
        {
            firstButton.setEndGravity();
            secondButton.setEndGravity();
        } else {
            firstButton.setStartGravity();
            secondButton.setStartGravity();
        }
        if(firstPrice.isEmpty())
        {
            firstButton.setCenterGravity();
            firstButton.hideLabel();
        }
        if(secondPrice.isEmpty())
        {
            secondButton.setCenterGravity();
            secondButton.hideLabel();
        }

        firstButton.show();
        secondButton.show();
        thirdButton.hide();
        wideButton.hide();

        layoutButtons();
    }


    public void showRentAndBuy(String rentPrice, String buyPrice)
    {
        showTwoButtons(localize("rent"), rentPrice, localize("buy"), buyPrice);
    }

    public void showReminderAndRecord(String reminderPrice, String recordPrice)
    {
        showTwoButtons(localize("reminder"), reminderPrice, localize("record"), recordPrice);
    }

    /**
     * Changes only firstButton's texts, label and colors. It neither shows that button nor re-lays
     * out the row. An empty label leaves the label's visibility as it was, while null counts as
     * non-empty and shows it.
     */
    public void showReminderButton(String reminderLabel, int backgroundColor)
    {
        show();
        firstButton.setTexts(localize("reminder"), reminderLabel);
        if(!"".equals(reminderLabel)) firstButton.showLabel();
        firstButton.setColors(Color.WHITE, backgroundColor);
    }

    public void showRecordButton(String recordLabel, int backgroundColor)
    {
        show();
        secondButton.setTexts(localize("record"), recordLabel);
        // Same rule as the reminder button: only a non-empty or null label turns the label on.
        if(!"".equals(recordLabel)) secondButton.showLabel();
        secondButton.setColors(Color.WHITE, backgroundColor);
    }

    public void showSubscribeAndMore(String subscribeLabel)
    {
        // More episodes carries no price, so showTwoButtons centers it and hides its label.
        showTwoButtons(localize("subscribe"), subscribeLabel, localize("more_episodes"), "");
    }

    public void showDownloadButtons()
    {
        // Both prices are empty, so both buttons come out centered with no label.
        showTwoButtons(localize("download"), "", localize("more_episodes"), "");
    }

    /**
     * Each group is [title] or [title, label]. A null or empty group leaves its button hidden. One
     * element collapses the label. Two elements show the label only when it is non-empty and
     * center the button. A longer array shows the button without touching its texts. The view
     * itself is shown only if at least one group is non-empty, and the row is always re-laid out.
     */
    public void showButtonGroups(String[] firstGroup, String[] secondGroup, String[] thirdGroup)
    {
        hideAllButtons();
        wideButton.hide();
        if(firstGroup != null && firstGroup.length > 0)
        {
            firstButton.show();
            if(firstGroup.length == 1)
            {
                // A one-element group is given an empty second text so any earlier label text is
                // cleared.
                firstButton.setTexts(firstGroup[0], "");
                firstButton.collapseLabel();
            } else if(firstGroup.length == 2){
                firstButton.setTexts(firstGroup[0], firstGroup[1]);
                if(!"".equals(firstGroup[1])) firstButton.showLabel();
                else firstButton.collapseLabel();
                firstButton.setCenterGravity();
            }
            show();
        }
        if(secondGroup != null && secondGroup.length > 0)
        {
            secondButton.show();
            if(secondGroup.length == 1)
            {
                secondButton.setTexts(secondGroup[0], "");
                secondButton.collapseLabel();
            } else if(secondGroup.length == 2)
            {
                secondButton.setTexts(secondGroup[0], secondGroup[1]);
                if(!"".equals(secondGroup[1])) secondButton.showLabel();
                else secondButton.collapseLabel();
                secondButton.setCenterGravity();
            }
            show();
        }
        if(thirdGroup != null && thirdGroup.length > 0)
        {
            thirdButton.show();
            if(thirdGroup.length == 1)
            {
                thirdButton.setTexts(thirdGroup[0], "");
                thirdButton.collapseLabel();
            } else if(thirdGroup.length == 2)
            {
                thirdButton.setTexts(thirdGroup[0], thirdGroup[1]);
                if(!"".equals(thirdGroup[1])) thirdButton.showLabel();
                else thirdButton.collapseLabel();
                thirdButton.setCenterGravity();
            }
            show();
        }
        layoutButtons();
    }

    @Override
    protected void init(Context context)
    {
        // The row buttons must exist before arrangeButtons, which reads buttonRow's children and
        // the buttons' hidden state.
        super.init(context);

        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(buttonRow);

        firstButton = new ETIconLabelButton(context);
        buttonRow.addView(firstButton);
        secondButton = new ETIconLabelButton(context);
        buttonRow.addView(secondButton);
        thirdButton = new ETIconLabelButton(context);
        buttonRow.addView(thirdButton);
        // Aliases, not new buttons; resetIcon and outside callers reach the row buttons through
        // these names.
        reminderButton = firstButton;
        recordButton = secondButton;

        wideButton = new ETIconLabelButton(context);
        addView(wideButton);

        // The row starts empty of visible buttons; wideButton is not hidden here.
        firstButton.hide();
        secondButton.hide();
        thirdButton.hide();

        arrangeButtons();
    }

    @Override
    public void hide() {
        super.hide();
    }
}
