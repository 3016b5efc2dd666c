/*
 * Builds a filter header: a title text above a full-width toggle button that shows the current
 * choice, a direction arrow and a white bottom divider. Tapping the toggle flips its arrow between
 * down and up and reports the new state to the toggle's listener, which bind installs. collapse
 * resets the arrow to down without any report, so the owner can close the dropdown itself. init
 * creates the children and positions them once, so bind and setCurrentCategory only change text
 * and the listener.
 */
package ae.quavivik.elifeon.components.universe;

import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

public class
DropdownFilterView
extends UIComponent
{
    /**
     * A copy of the toggle's own listener; taps are reported through the toggle's field, not
     * through this one.
     */
    public ToggleListener listener;
    protected TextView title;
    protected DropdownToggle toggle;

    public
    DropdownFilterView(@NonNull Context context)
    {
        super(context);
    }

    public void
    collapse()
    {
        this.toggle.collapseArrow();
    }

    protected void
    layoutViews()
    {
        // The parent is a FrameLayout stack, so the toggle is pushed below the title by a top
        // margin rather than placed in a linear flow.
        int titleMargin = this.dpToPx(5);
        FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.gravity = Gravity.START;
        this.title.setLayoutParams(titleLayoutParams);
        // Measuring with zero specs (UNSPECIFIED) gives the title's natural height for its text
        // and style at this moment. The offset is fixed here, and bind does not recompute it.
        this.title.measure(0, 0);
        int titleHeight = this.title.getMeasuredHeight();
        // For example, if dpToPx(5) is 10 and the title measures 40, the toggle starts 50 pixels
        // from the top.
        int topOffset = titleMargin + titleHeight + 0;
        // The toggle spans the full width at a fixed 44dp.
        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.dpToPx(44));
        buttonLayoutParams.topMargin = topOffset;
        this.toggle.setLayoutParams(buttonLayoutParams);
    }

    public void
    bind(String titleText, String toggleText, ToggleListener toggleListener)
    {
        this.listener = toggleListener;
        this.title.setText(titleText);
        this.toggle.setText(toggleText);
        // Without this, the tap handler would flip the arrow but notify no one, because it reads
        // only the toggle's field.
        this.toggle.toggleListener = toggleListener;
    }

    @Override
    protected void
    init(Context context)
    {
        super.init(context);
        this.title = new TextView(context);
        this.addView(this.title);
        this.toggle = new DropdownToggle(context);
        this.addView(this.toggle);
        this.layoutViews();
    }

    public void
    setCurrentCategory(String name)
    {
        // Changes only the visible text; the arrow and the expanded state stay as they are.
        this.toggle.setText(name);
    }

    public
    interface ToggleListener
    {
        /**
         * Receives the state after the flip: true when the arrow has just turned up, false when it
         * has just turned down.
         */
        void onToggle(boolean expanded);
    }

    public
    class DropdownToggle
    extends ETSimpleButton
    {
        protected ImageView arrowIcon;
        /**
         * Expansion flag: 0 means collapsed and 1 means expanded.
         */
        private int expanded;
        protected View divider;
        public ToggleListener toggleListener;

        public
        DropdownToggle(@NonNull Context context)
        {
            super(context);
        }

        public void
        collapseArrow()
        {
            // Resets the state silently. Unlike a tap, it never calls toggleListener, so calling
            // it from inside onToggle does not start a loop.
            this.arrowIcon.setImageResource(R.drawable.arrow_down);
            this.expanded = 0;
        }

        protected void
        layoutChildren()
        {
            int iconSize = this.dpToPx(20);
            int iconMargin = this.dpToPx(5);
            int dividerHeight = this.dpToPx(2);

            FrameLayout.LayoutParams iconLP = new FrameLayout.LayoutParams(iconSize, iconSize);
            // The layout is mirrored for Arabic: the arrow sits at the left edge with a 5dp gap,
            // and otherwise at the right edge.
            if (isArabic()) {
                iconLP.leftMargin = iconMargin;
                iconLP.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            } else {
                iconLP.rightMargin = iconMargin;
                iconLP.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            }
            this.arrowIcon.setLayoutParams(iconLP);

            FrameLayout.LayoutParams dividerLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dividerHeight);
            dividerLP.gravity = Gravity.BOTTOM;
            this.divider.setLayoutParams(dividerLP);

            FrameLayout.LayoutParams textLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textLP.gravity = Gravity.START;
            // The label reserves the arrow's width on the arrow's side so the text never runs
            // under it. For example, with a 20dp icon the non-Arabic label has a 20dp right
            // margin.
            if (isArabic()) {
                textLP.leftMargin = iconSize;
                textLP.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                textLP.rightMargin = 0;
            } else {
                textLP.rightMargin = iconSize;
                textLP.leftMargin = 0;
                textLP.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            }
            this.label.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            this.label.setLayoutParams(textLP);
        }

        @Override
        protected void
        init(Context context)
        {
            super.init(context);
            this.arrowIcon = new ImageView(context);
            this.arrowIcon.setImageResource(R.drawable.arrow_down);
            // Every toggle starts collapsed with the down arrow, the same state that collapseArrow
            // sets.
            this.expanded = 0;
            this.addView(this.arrowIcon);

            this.setOnTapListener(new OnTapListener() {
                @Override
                public void
                onTap(UIComponent ui)
                {
                    // The branch depends on the old state. 0 becomes 1 with an up arrow and
                    // onToggle(true); 1 becomes 0 with a down arrow and onToggle(false). If no
                    // listener is set, the report is skipped.
                    if (DropdownToggle.this.expanded == 0) {
                        DropdownToggle.this.arrowIcon.setImageResource(R.drawable.arrow_up);
                        DropdownToggle.this.expanded = 1;
                        if (DropdownToggle.this.toggleListener != null)
                            DropdownToggle.this.toggleListener.onToggle(true);
                    } else {
                        DropdownToggle.this.arrowIcon.setImageResource(R.drawable.arrow_down);
                        DropdownToggle.this.expanded = 0;
                        if (DropdownToggle.this.toggleListener != null)
                            DropdownToggle.this.toggleListener.onToggle(false);
                    }
                }
            });

            this.divider = new View(context);
            this.divider.setBackgroundColor(Color.WHITE);
            this.addView(this.divider);

            // Runs last because it sets layout params on arrowIcon and divider, which must already
            // exist.
            this.layoutChildren();
        }
    }
}
