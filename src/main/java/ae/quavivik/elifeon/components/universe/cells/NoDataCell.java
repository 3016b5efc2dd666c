/*
 * Shows a centred, multi-line message on a dark backdrop in place of content. setupCell builds the
 * message label and lays out the cell from the frame size set by the parent. setNoDataMessage then
 * only changes the text.
 */
package ae.quavivik.elifeon.components.universe.cells;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.universe.ContentCell;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class NoDataCell extends ContentCell {
    private FormLabel messageLabel;

    public NoDataCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
    }

    /**
     * messageLabel is created only in setupCell, so this method must not be called before
     * setupCell has run.
     */
    public void setNoDataMessage(String msg) {
        messageLabel.setText(msg);
    }

    @Override
    protected void setupCell(Context context) {

        messageLabel = new FormLabel(context);
        // The cell takes the parent's frame size and sits 30 dp from the top, aligned right for
        // Arabic and left otherwise.
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(getFrameWidth(), getFrameHeight());
        l.setMargins(0, dpToPx(30), 0, 0);
        l.gravity = isArabic() ? Gravity.RIGHT : Gravity.LEFT;
        setLayoutParams(l);

        // The text is centred, wraps onto several lines with 1.2× line spacing, and keeps 15 dp
        // clear on each side.
        FrameLayout.LayoutParams ml = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ml.setMargins(dpToPx(15), 0, dpToPx(15), 0);
        ml.gravity = Gravity.CENTER;
        messageLabel.setLayoutParams(ml);

        messageLabel.getLabel().setSingleLine(false);
        messageLabel.getLabel().setLineSpacing(0.0f, 1.2f);
        messageLabel.getLabel().setGravity(Gravity.CENTER);
        messageLabel.setLabelFont(0, 16, Color.WHITE);
        setBackgroundColor(0xee000000);
        addView(messageLabel);
    }
}
