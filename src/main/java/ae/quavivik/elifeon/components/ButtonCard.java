/*
 * Builds a fixed-width popup card: a vertical column with a close icon at the top right, an
 * optional title, a centred message and a full-width action button at the bottom. init creates and
 * stacks the views and then calls layoutViews to size them, so the views must exist before layout
 * runs. setContent fills in the texts and stores one ActionListener. Both tap handlers read that
 * listener only when a tap happens, so it can be set or replaced after the card is built, and
 * while it is null taps do nothing.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import config.Theme;

public class ButtonCard extends UIComponent {
    /**
     * The card adds only this column directly; every other child view goes inside it.
     */
    protected LinearLayout container;

    protected IconButton closeButton;
    protected TextView titleView;
    protected TextView messageView;
    protected ETSimpleButton actionButton;

    /**
     * Shared by the close and action tap handlers. When it is null, both kinds of tap are ignored.
     */
    protected ActionListener listener;

    private void layoutViews() {
        int sideButtonWidth = dpToPx(50);
        int buttonHeight = dpToPx(60);
        int padding = dpToPx(20);
        int width = dpToPx(300);
        int sidePadding = dpToPx(30);

        // The close button is a 50dp square pinned to the top end, with its icon shrunk to 20dp by
        // 20dp and centred inside it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sideButtonWidth, sideButtonWidth);
        lp.gravity = Gravity.END | Gravity.TOP;
        closeButton.setIconLayout(padding, padding, Gravity.CENTER);
        closeButton.setLayoutParams(lp);

        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        lp.setMargins(sidePadding, 0, sidePadding, 0);
        titleView.setLayoutParams(lp);

        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 60dp bottom margin matches the action button height, which keeps the message clear
        // of the button.
        lp.bottomMargin = buttonHeight;
        lp.topMargin = dpToPx(30);
        lp.leftMargin = sidePadding;
        lp.rightMargin = sidePadding;
        messageView.setLayoutParams(lp);
        messageView.setGravity(Gravity.CENTER);

        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
        lp.gravity = Gravity.BOTTOM;
        actionButton.setLayoutParams(lp);

        // The card sets FrameLayout params on itself: 300dp wide, as tall as its content, centred
        // in its parent.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        this.setLayoutParams(flp);
    }

    /**
     * A null title hides the title view with GONE, so it takes no space. The message and
     * addNumText are always applied, and addNumText becomes the action button's label.
     */
    public void setContent(String title, String message, String addNumText, ActionListener listener) {
        if (title != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        actionButton.setText(addNumText);
        messageView.setText(message);
        this.listener = listener;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        this.addView(container);

        closeButton = new IconButton(context);
        // setIcon only stores the skin argument of 0. The black tint comes from setImageSkin on
        // the next line.
        closeButton.setIcon(R.drawable.cross, 0);
        closeButton.setImageSkin(Color.BLACK);
        closeButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent button) {
                if (listener != null) {
                    // onClose receives the card itself, whereas onAction below receives the tapped
                    // action button.
                    listener.onClose(ButtonCard.this);
                }
            }
        });
        container.addView(closeButton);

        titleView = new TextView(context);
        applyFont(titleView, Typeface.NORMAL, 32, Color.BLACK);
        container.addView(titleView);
        titleView.setGravity(Gravity.CENTER);

        messageView = new TextView(context);
        applyFont(messageView, 3, 16, Theme.colors.textColor);
        container.addView(messageView);

        actionButton = new ETSimpleButton(context);
        actionButton.setBackgroundColor(Theme.colors.buttonColor);
        actionButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent comp) {
                if (listener != null) {
                    listener.onAction(comp);
                }
            }
        });
        container.addView(actionButton);

        setBackgroundColor(Theme.colors.cardColor);

        // This call must stay last, because layoutViews dereferences every child created above.
        layoutViews();
    }

    public interface ActionListener {
        void onClose(UIComponent comp);
        void onAction(UIComponent comp);
    }

    public ButtonCard(@NonNull Context context) {
        super(context);
    }
}
