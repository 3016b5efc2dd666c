/*
 * Covers its parent with a centered 200x100dp white card with rounded corners. A ProcessingSpinner
 * and an optional message are stacked in a vertical container over the card. setMessage shows or
 * hides the text, lays the views out again and starts the spinner. clearMessage stops the spinner
 * and empties the text.
 */
package ui.loading;

import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import config.Theme;

public class MessagePanel extends UIComponent {
    protected LinearLayout container;
    protected ImageView iconView;
    protected TextView messageText;
    protected ProcessingSpinner spinner;
    protected GradientDrawable background;

    public MessagePanel(@NonNull Context context) {
        super(context);
    }
    protected void layoutViews() {
        // The card is 200x100dp and the spinner 40dp square; the local names reuse the field names
        // for these sizes.
        Point container = new Point(dpToPx(200), dpToPx(100));
        int spinner = dpToPx(40);
        // The card drawable sits in iconView, sized to the card and centered. The container wraps
        // its content and is also centered, so the spinner and text overlay the card's middle.
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(container.x, container.y);
        iconParams.gravity = Gravity.CENTER;

        iconView.setLayoutParams(iconParams);

        LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);

        FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        linearParams.gravity = Gravity.CENTER;

        this.container.setLayoutParams(linearParams);

        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(spinner, spinner);
        spinnerParams.gravity = Gravity.CENTER;

        this.spinner.setLayoutParams(spinnerParams);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 5dp gap above the text is added only when there is text, so a lone spinner stays
        // centered.
        if (messageText.getText() == null || messageText.getText().toString().isEmpty()) {
            textParams.setMargins(0, 0, 0, 0);
        } else {
            textParams.setMargins(0, dpToPx(5), 0, 0);
        }
        textParams.gravity = Gravity.CENTER;

        messageText.setLayoutParams(textParams);
    }

    public void setMessage(String message) {
        // A null or empty message hides the text view instead of showing blank space.
        if ((message == null) || message.isEmpty()) {
            messageText.setVisibility(GONE);

        } else {
            messageText.setText(message);
            messageText.setVisibility(VISIBLE);

        }
        // Layout runs again because the text margin depends on whether a message is present.
        layoutViews();
        spinner.startSpinning();
    }

    public void clearMessage() {
        spinner.stopSpinning();
        messageText.setText("");
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        iconView = new ImageView(context);

        addView(iconView);

        background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // The white card's corners are rounded to 10dp.
        background.setCornerRadius(dpToPx(10));

        iconView.setImageDrawable(background);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        spinner = new ProcessingSpinner(context);
        container.addView(spinner);

        messageText = new TextView(context);
        // Hidden until setMessage supplies non-empty text.
        messageText.setVisibility(GONE);
        applyFont(messageText, 0, 16, Theme.Colors.textColor);
        container.addView(messageText);

        // Android's View marks itself clickable even when the listener is null, so the panel takes
        // taps aimed at views beneath it.
        setOnClickListener(null);

        layoutViews();
    }
}
