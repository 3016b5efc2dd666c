/*
 * Builds all keys once in init. A loop places keys 1 to 9 from their index, then the 0 key is
 * added separately. All keys go into an inner grid that is itself centred in the pad. Each key's
 * tap handler calls the public listener field at tap time, so the listener may be assigned after
 * construction, and taps are dropped while it is null.
 */
package ae.quavivik.elifeon.remote.components;

import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import util.JsonUtils;

/**
 * Popup grid of digit keys 1 to 9 in three rows, with 0 centred below them. Each key's data
 * carries an "id" such as "rc_7", and the listener gets the key with its digit.
 */
public class NumberPad extends UIComponent {
    public interface NumberKeyListener {
        void onNumberKeyPressed(UIComponent source, int key);
    }

    protected FrameLayout buttonGrid;
    public NumberKeyListener listener;

    public NumberPad(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        buttonGrid = new FrameLayout(context);

        // Key size comes from IconTitleButton's shared constants, so the spacing follows any
        // change there, while the keys themselves still size to their content.
        int buttonWidth = dpToPx(IconTitleButton.buttonWidth);
        int buttonHeight = dpToPx(IconTitleButton.buttonHeight);
        int buttonVerticalSpacing = dpToPx(15);

        String[] keys = new String[]{
            "rc_1", "rc_2", "rc_3",
            "rc_4", "rc_5", "rc_6",
            "rc_7", "rc_8", "rc_9"
        };

        // Worked example: i = 5 gives title "6", id "rc_6", column 5 % 3 = 2 and row 5 / 3 = 1, so
        // x is four button widths and y is one button height plus 15dp.
        for (int i = 0; i < 9; i++) {
            IconTitleButton button = new IconTitleButton(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            // A copy of i is needed because the anonymous handler may only capture an effectively
            // final local; the handler reports position + 1, not the title text.
            int position = i;
            button.setTitle(String.valueOf(i + 1));
            JSONObject data = new JSONObject();
            JsonUtils.put(data, "id", keys[i]);
            button.setData(data);

            // three keys per row, each column two button widths to the right of the previous one
            int x = i % 3 == 0 ? 0 : i % 3 * buttonWidth * 2;
            layoutParams.setMargins(x, (i / 3) * (buttonHeight + buttonVerticalSpacing), 0, 0);
            button.setLayoutParams(layoutParams);

            button.setOnTapListener(new ETSimpleButton.OnTapListener() {
                @Override
                public void onTap(UIComponent view) {
                    if (listener != null) {
                        listener.onNumberKeyPressed(view, position + 1);
                    }
                }
            });

            buttonGrid.addView(button);
        }

        IconTitleButton key_0 = new IconTitleButton(context);
        FrameLayout.LayoutParams key_0_LayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Row 3 lies below the three digit rows. When each key measures one buttonWidth across,
        // the grid is five widths wide (the third column starts at four), so the centred 0 lands
        // at two widths, under the middle column.
        key_0_LayoutParams.setMargins(0, 3 * (buttonHeight + buttonVerticalSpacing), 0, 0);
        key_0_LayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        key_0.setLayoutParams(key_0_LayoutParams);
        key_0.setTitle("0");

        JSONObject buttonData = new JSONObject();
        JsonUtils.put(buttonData, "id", "rc_0");

        key_0.setData(buttonData);
        key_0.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent view) {
                if (listener != null) {
                    listener.onNumberKeyPressed(view, 0);
                }
            }
        });

        buttonGrid.addView(key_0);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The grid wraps its keys and is centred in the pad, so the key block stays in the middle
        // however the pad itself is sized.
        layoutParams.gravity = Gravity.CENTER;
        buttonGrid.setLayoutParams(layoutParams);
        addView(buttonGrid);
    }
}
