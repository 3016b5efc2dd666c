/*
 * Provides a password entry row: a masked EditText, plus a padlock icon and a status label that
 * share the trailing corner. showLockIcon and setStatusMessage switch between the icon and the
 * message, so after either call only one of them is visible. Text changes, the keyboard's done or
 * Enter action and focus changes are all forwarded to PinFieldListener together with this field.
 * When the locale is Arabic the layout is mirrored, swapping the sides of the text, the icon and
 * the label.
 */
package ae.quavivik.elifeon.components;

import config.Theme;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

/**
 * PinField
 *
 */

public class PinField extends ETLineView {

    /**
     * onTextChanged receives the whole current text after every change, including the empty text
     * set by clearInput.
     */
    public interface PinFieldListener {

        void onTextChanged(String value);

        void onEditorDone(PinField field);

        void onFocusChanged(PinField field, boolean hasFocus);
    }

    /**
     * Uses the runtime class, so a subclass reports its own simple name.
     */
    public String className = getClass().getSimpleName();

    private EditText inputField;

    private FormLabel statusLabel;

    private ImageView lockIcon;

    /**
     * May be null; every callback checks it first, so events that arrive before it is set are
     * dropped.
     */
    public PinFieldListener listener;

    /**
     * Only setPlaceHolder reads this, so it must be set before the hint is applied to have any
     * effect.
     */
    private boolean required;

    public PinField(@NonNull Context context) {
        super(context);
    }

    /**
     * Also reaches onTextChanged with an empty string through the text watcher.
     */
    public void clearInput() {
        inputField.setText("");
    }

    public void showLockIcon() {
        lockIcon.setVisibility(VISIBLE);
        statusLabel.setVisibility(INVISIBLE);
    }

    /**
     * Hides any status message and shows the padlock again.
     */
    public void resetStatus() {
        showLockIcon();
    }

    /**
     * Returns an empty string when the field has no text object, so the result is never null.
     */
    public String getPinText() {
        if(inputField.getText() != null) {
            return inputField.getText().toString();
        }

        return "";
    }


    @Override
    protected void init(Context context) {
        super.init(context);

        inputField = new EditText(context);
        statusLabel = new FormLabel(context);
        lockIcon = new ImageView(context);

        // Read once here, so a later language switch doesn't re-lay out this field.
        final boolean isRTL = isArabic();

        applyFont(inputField, 3, 14, 0xffffffff);
        inputField.setHintTextColor(0xffffffff);
        inputField.setTextColor(0xffffffff);

        applyFont(statusLabel.getLabel(), 3, 16, Theme.colors.statusText);
        statusLabel.getLabel().setGravity(Gravity.CENTER_VERTICAL);

        final PinField pinField = this;

        // The input fills the row but keeps a 30dp margin on the trailing side. That leaves room
        // for the 14dp icon and its 5dp inset.
        FrameLayout.LayoutParams inputFieldParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if(isRTL) {
            inputFieldParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            inputFieldParams.setMargins(dpToPx(30),0,0,0);
            inputField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            inputFieldParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            inputFieldParams.setMargins(0,0,dpToPx(30),0);
            inputField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        inputField.setLayoutParams(inputFieldParams);

        // Combines the text class with the password variation, so typed characters are masked.
        inputField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        inputField.setBackgroundColor(0x00000000);
        inputField.setTextColor(0xffffffff);
        inputField.setHintTextColor(0xffffffff);

        FrameLayout.LayoutParams lockIconMargins = new FrameLayout.LayoutParams(dpToPx(14), dpToPx(14));

        if(isRTL) {
            lockIconMargins.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            lockIconMargins.setMargins(dpToPx(5),0,0,0);
        } else {
            lockIconMargins.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            lockIconMargins.setMargins(0,0,dpToPx(5),0);
        }
        lockIcon.setLayoutParams(lockIconMargins);
        lockIcon.setImageResource(R.drawable.padlock);

        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Uses the same trailing edge and 5dp inset as the padlock, so the two overlap and are
        // meant to be shown one at a time.
        if(isRTL) {
            labelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            labelParams.setMargins(dpToPx(5), 0, 0,0);
        } else {
            labelParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            labelParams.setMargins(0,0,dpToPx(5),0);
        }

        statusLabel.setLayoutParams(labelParams);

        statusLabel.setTextColor(Theme.colors.statusText);

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on a hardware Enter key event or on the IME done action. Returning false
                // leaves the action unconsumed, so the default editor handling still runs.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if(listener != null) {
                        listener.onEditorDone(pinField);
                    }
                }
                return false;
            }
        });


        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(listener != null) {
                     // Reads the whole current text rather than the changed span, so listeners
                     // always get the full value.
                     listener.onTextChanged(inputField.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(listener != null) {
                    listener.onFocusChanged(pinField, hasFocus);
                }
            }
        });


        // In a FrameLayout, later children draw on top, so statusLabel sits above lockIcon where
        // they overlap.
        addView(inputField);
        addView(lockIcon);
        addView(statusLabel);

    }

    public void setIsRequired(boolean isRequired) {
        required = isRequired;
    }

    /**
     * The star is added through addStarToText only when required is already true; otherwise the
     * hint is used as given.
     */
    public void setPlaceHolder(String placeHolder) {
        CharSequence placeHolderString = placeHolder;
        if(required) {
            placeHolderString = addStarToText(placeHolder);
            inputField.setHint(placeHolderString);
        } else {
            inputField.setHint(placeHolderString);
        }

    }

    public void setStatusLabelColor(int color) {
        statusLabel.setTextColor(color);
    }


    /**
     * Swaps the padlock for the message; resetStatus or showLockIcon reverses this.
     */
    public void setStatusMessage(String failure) {
        statusLabel.setText(failure);
        lockIcon.setVisibility(INVISIBLE);
        statusLabel.setVisibility(View.VISIBLE);
    }
}
