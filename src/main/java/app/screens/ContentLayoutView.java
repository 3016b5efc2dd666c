package app.screens;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ae.quavivik.elifeon.components.SelectorButton;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;

/**
 * Screen that rebuilds its base rows into two side-by-side vertical columns inside one frame, with
 * a footer pinned to the bottom centre.
 */
public class ContentLayoutView extends BaseScreen {

    private LinearLayout leftColumn;
    private LinearLayout rightColumn;
    private SelectorButton statusToggle;
    private FrameLayout contentFrame;

    public ContentLayoutView(@NonNull Context context) {
        super(context);
    }

    private void updateLayoutParams(){
        FrameLayout.LayoutParams lp;
        // -1 is MATCH_PARENT; -2, used below, is WRAP_CONTENT.
        int availableWidth = -1;

        //  Each column takes half of the portrait width
        int W = isLandscape() ? getScreenHeight() : getScreenWidth();
        // W is always the portrait width, so the columns keep the same size after rotation. At W =
        // 1080 px and 3 px per dp, col = 540 - 150 = 390 px.
        int col = (W / 2) - dpToPx(50);
        int top = dpToPx(150);

        //  COLUMNS
        lp = new FrameLayout.LayoutParams(col, -2);
        lp.setMargins(dpToPx(25), top, dpToPx(25), 0);
        leftColumn.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(col, -2);
        // Both columns share one FrameLayout, so the right one is placed only by its left margin.
        // At W = 1080 px and 3 px per dp it starts at 540 + 75 = 615 px.
        lp.setMargins(W/2 + dpToPx(25), top, dpToPx(25), 0);
        rightColumn.setLayoutParams(lp);

        //  S-BUTTON
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(availableWidth,dpToPx(50));
        this.leftSelector.setLayoutParams(llp);
        leftSelector.setDividers(false, true);

        //  ZERO-MARGIN ROWS
        llp = new LinearLayout.LayoutParams(availableWidth,dpToPx(50));
        llp.setMargins(0, 0, 0, 0);
        fourthLeftRow.setLayoutParams(llp);
        fifthLeftRow.setLayoutParams(llp);
        statusToggle.setLayoutParams(llp);
        statusToggle.setDividers(true, false);

        //  ROWS
        llp = new LinearLayout.LayoutParams(availableWidth,dpToPx(50));
        firstLeftRow.setLayoutParams(llp);
        secondLeftRow.setLayoutParams(llp);
        sixthLeftRow.setLayoutParams(llp);
        seventhLeftRow.setLayoutParams(llp);
        rightSelector.setLayoutParams(llp);
        eighthLeftRow.setLayoutParams(llp);
        ninthLeftRow.setLayoutParams(llp);
        edsRow.setLayoutParams(llp);
        lastLeftRow.setLayoutParams(llp);
        firstRightRow.setLayoutParams(llp);
        secondRightRow.setLayoutParams(llp);
        thirdRightRow.setLayoutParams(llp);
        fourthRightRow.setLayoutParams(llp);
        sixthRightRow.setLayoutParams(llp);
        seventhRightRow.setLayoutParams(llp);
        eighthRightRow.setLayoutParams(llp);
        ninthRightRow.setLayoutParams(llp);
        tenthRightRow.setLayoutParams(llp);
        lastRightRow.setLayoutParams(llp);

        //  SCREEN AND CONTENT CONTAINER
        lp = new FrameLayout.LayoutParams(availableWidth, availableWidth);
        lp.setMargins(0, dpToPx(100), 0, 0);
        this.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(availableWidth, availableWidth);
        lp.setMargins(0, 0, 0, dpToPx(100));
        contentContainer.setLayoutParams(lp);

        //  COLUMN CONTAINER
        lp = new FrameLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, dpToPx(100));
        contentFrame.setLayoutParams(lp);

        //  FOOTER
        lp = new FrameLayout.LayoutParams(dpToPx(300), dpToPx(50));
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The footer sits 50dp above the bottom in portrait and 25dp in landscape.
        lp.setMargins(0, 0, 0, isPortrait() ? dpToPx(50) : dpToPx(25));
        this.footerView.setLayoutParams(lp);

    }

    /**
     * Left empty; this screen is laid out only by updateLayoutParams.
     */
    @Override
    protected void applyLayoutParams(){
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        leftColumn = new LinearLayout(context);
        rightColumn = new LinearLayout(context);
        statusToggle = new SelectorButton(context);
        contentFrame = new FrameLayout(context);

        // Detaches what the base init attached so the same rows can be added again below. Android
        // rejects addView for a view that still has a parent.
        removeAllViews();
        headerContainer.removeAllViews();
        contentContainer.removeAllViews();

        leftColumn.setOrientation(LinearLayout.VERTICAL);
        rightColumn.setOrientation(LinearLayout.VERTICAL);

        statusToggle.hideArrow();

        //  LEFT COLUMN
        leftColumn.addView(statusToggle);
        leftColumn.addView(firstLeftRow);
        leftColumn.addView(secondLeftRow);
        leftColumn.addView(leftSelector);
        leftColumn.addView(fourthLeftRow);
        leftColumn.addView(fifthLeftRow);
        leftColumn.addView(sixthLeftRow);
        leftColumn.addView(seventhLeftRow);
        leftColumn.addView(eighthLeftRow);
        leftColumn.addView(ninthLeftRow);
        // edsRow is added only in EDS mode, but updateLayoutParams still sets its params.
        if(BackendProxy.isEdsMode()) leftColumn.addView(edsRow);
        rightSelector.setDividers(false, true);
        leftColumn.addView(lastLeftRow);

        //  RIGHT COLUMN
        rightColumn.addView(firstRightRow);
        rightColumn.addView(secondRightRow);
        rightColumn.addView(thirdRightRow);
        rightColumn.addView(fourthRightRow);
        rightColumn.addView(rightSelector);
        rightColumn.addView(sixthRightRow);
        rightColumn.addView(seventhRightRow);
        rightColumn.addView(eighthRightRow);
        rightColumn.addView(ninthRightRow);
        rightColumn.addView(tenthRightRow);
        rightColumn.addView(lastRightRow);

        //  COLUMN CONTAINER
        contentFrame.addView(backgroundView);
        contentFrame.addView(leftColumn);
        contentFrame.addView(rightColumn);
        contentContainer.addView(contentFrame);

        //  CONTENT AND FOOTER
        addView(this.contentContainer);
        addView(this.footerView);

        ninthLeftRow.setDividers(false, true);
        lastLeftRow.setDividers(false, true);
        firstRightRow.setDividers(true, true);
        secondRightRow.setDividers(false, true);
        thirdRightRow.setDividers(false, true);
        fourthRightRow.setDividers(false, true);
        sixthRightRow.setDividers(false, false);
        seventhRightRow.setDividers(true, false);
        sixthLeftRow.setDividers(false, true);
        ninthRightRow.setDividers(true, false);

        // Must run after every view above exists, because it uses all of them.
        updateLayoutParams();

    }

    @Override
    protected void bindFieldsToProfile() {
        super.bindFieldsToProfile();
        statusToggle.setLabel("status", localize("standard"));
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Called again so the orientation-dependent footer margin is updated after rotation.
        updateLayoutParams();
    }

}
