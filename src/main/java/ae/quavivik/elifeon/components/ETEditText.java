/*
 * Wraps a single-line EditText in a frame and draws 1dp separator lines along the top and bottom
 * edges in onDraw, using the theme line color read once in init. By default only the bottom line
 * shows. showBackground swaps the lines for a white rounded background inserted behind the field,
 * created once and reused on later calls. Several configuring methods return this so calls can be
 * chained, and the required flag only affects hints set after it.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.phone.elife.R;

import java.lang.reflect.Field;

import config.Theme;

public class ETEditText extends UIComponent
{
    protected GradientDrawable background;
    protected ImageView backgroundView;
    protected EditText inputField;
    public Boolean showBottomLine;
    public Boolean showTopLine;
    private Paint linePaint;
    private Rect lineRect;
    private boolean required;

    public ETEditText(@NonNull Context context)
    {
        super(context);
    }

    public ETEditText(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Replaces the whole input type, so the no-suggestions flag set in init is dropped.
     */
    public void setPassword() {
        inputField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType
                .TYPE_CLASS_TEXT);
    }


    public ETEditText resetLines()
    {
        showTopLine = false;
        showBottomLine = false;
        return this;
    }

    /**
     * Arguments are in dp. The new params fill both directions, so the 50dp height and vertical
     * centering from init are lost; e.g. (10, 0, 10, 0) leaves 10dp on each side.
     */
    public ETEditText setInputMargins(int left, int top, int right, int bottom)
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
        inputField.setLayoutParams(params);
        return this;
    }

    public ETEditText showBackground()
    {
        // Lines are turned off because onDraw paints before the child views, so the full-size
        // background would cover them.
        resetLines();
        if (background == null)
        {
            background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setCornerRadius(dpToPx(5));
            background.setColor(Color.WHITE);
            backgroundView = new ImageView(getContext());
            addView(backgroundView, 0);
            backgroundView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            backgroundView.setImageDrawable(background);
        }
        return this;
    }

    public ETEditText configureInput()
    {
        return showBackground();
    }

    public EditText getInputText()
    {
        return inputField;
    }

    public String getText()
    {
        return inputField.getText().toString();
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);
        lineRect = new Rect();
        linePaint = new Paint();
        linePaint.setColor(Theme.current.lineColor);
        inputField = new EditText(context);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addView(inputField);
        showTopLine = false;
        showBottomLine = true;
        applyFont(inputField, 0, 14, Color.BLACK);
        inputField.setBackgroundColor(Color.TRANSPARENT);
        // Overrides the color given to applyFont, so text starts out white.
        inputField.setTextColor(Color.WHITE);
        inputField.setMaxLines(1);
        inputField.setSingleLine(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        params.setMargins(dpToPx(5), dpToPx(2), dpToPx(3), 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        inputField.setLayoutParams(params);
        // Sets TextView's private cursor drawable field by reflection so the field uses the green
        // cursor resource.
        try {
            Field cursor = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursor.setAccessible(true);
            cursor.set(inputField, R.drawable.green_cursor);
        } catch (Exception ex) {
            // the field may be missing; the default cursor is kept then
        }
        // A layout view skips onDraw unless this flag is cleared, and the separator lines depend
        // on onDraw.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Both flags are Boolean objects and must not be null here. The bottom strip covers the
        // last 1dp of the height, e.g. from 49dp to 50dp on a 50dp-tall view.
        if (showBottomLine)
        {
            lineRect.set(0, getHeight() - dpToPx(1), getWidth(), getHeight());
            canvas.drawRect(lineRect, linePaint);
        }
        if (showTopLine)
        {
            lineRect.set(0, 0, getWidth(), dpToPx(1));
            canvas.drawRect(lineRect, linePaint);
        }
    }

    public void setIsRequired(boolean required) {
        this.required = required;
    }

    /**
     * Call setIsRequired first: the star is added only if required is already true at this point.
     */
    public void setPlaceHolder(String placeHolder)
    {
        inputField.setHint(required? addStarToText(placeHolder) : placeHolder);
    }

    @Override
    public void setText(String text)
    {
        super.setText(text);
        inputField.setText(text);
    }

    public void setTextColor(int color)
    {
        inputField.setTextColor(color);
    }

    public void setTextSize(int size)
    {
        inputField.setTextSize(size);
    }
}
