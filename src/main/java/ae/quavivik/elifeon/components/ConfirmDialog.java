/*
 * Builds a fixed-size dialog with a close icon in the top end corner, a centred message and a
 * full-width confirm button along the bottom. The base constructor calls init, which creates the
 * three child views, wires their taps and then sizes them through layoutViews. setContent fills in
 * the texts and the listener afterwards. Until a listener is set, both taps do nothing.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import config.Theme;

public class ConfirmDialog extends UIComponent {

    protected IconButton
            closeButton;

    protected TextView
            messageView;

    protected ETSimpleButton
            confirmButton;

    protected ActionListener
            listener;

    public interface ActionListener {
        void onCloseTapped(UIComponent uiComponent);
        void onConfirmTapped(UIComponent uiComponent);
    }

    /**
     * super(context) runs init, so the child views exist and are laid out by the time this
     * returns.
     */
    public ConfirmDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Must run after the child views are created, because it dereferences all three.
     */
    private void layoutViews() {
        int closeSize = dpToPx(50);
        int buttonHeight = dpToPx(60);
        int iconSize = dpToPx(20);
        int w = dpToPx(300);
        int h = dpToPx(200);
        int m = dpToPx(15);
        LayoutParams lp;
        lp = new LayoutParams(closeSize,closeSize);
        lp.gravity = Gravity.END;
        closeButton.setIconLayout(iconSize,iconSize,Gravity.CENTER);
        closeButton.setLayoutParams(lp);
        // The message fills the space left between the 50 dp close row and the 60 dp button, less
        // 15 dp on each side, e.g. on a 300 x 200 dp dialog it gets 270 x 90 dp.
        lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        lp.bottomMargin = buttonHeight;
        lp.topMargin = closeSize;
        lp.leftMargin = m;
        lp.rightMargin = m;
        messageView.setLayoutParams(lp);
        messageView.setGravity(Gravity.CENTER);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT,buttonHeight);
        lp.gravity = Gravity.BOTTOM;
        confirmButton.setLayoutParams(lp);
        lp = new LayoutParams(w,h);
        lp.gravity = Gravity.CENTER;
        setLayoutParams(lp);
    }

    /**
     * Replaces any earlier listener. Passing null makes both buttons ignore taps.
     */
    public void setContent(String message, String buttonTitle, ActionListener listener) {
        confirmButton.setText(buttonTitle);
        messageView.setText(message);
        this.listener = listener;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        closeButton = new IconButton(context);
        closeButton.setIcon(R.drawable.cross,0);
        closeButton.setImageSkin(Color.BLACK);
        closeButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent uiComponent) {
                if (listener != null) {
                    // Close reports the dialog itself. Confirm reports the dialog itself as well.
                    listener.onCloseTapped(ConfirmDialog.this);
                }
            }
        });
        addView(closeButton);

        messageView = new TextView(context);
        // Font 3 at 16 dp, which applyFont swaps for font 6 when isArabic is true.
        applyFont(messageView,3,16, Theme.colors.textColor);
        addView(messageView);

        confirmButton = new ETSimpleButton(context);
        confirmButton.setBackgroundColor(Theme.colors.buttonColor);
        confirmButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent uiComponent) {
                if (listener != null){
                    listener.onConfirmTapped(ConfirmDialog.this);
                }
            }
        });
        addView(confirmButton);

        setBackgroundColor(Theme.colors.backgroundColor);

        // Called last so the sizes apply to views that have already been added.
        layoutViews();
    }

    @Override
    public void removeFromParent() {
        super.removeFromParent();
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
    }
}
