/*
 * A frame view that draws 1dp horizontal lines at its top and bottom edges, with only the bottom
 * line shown by default. onDraw copies the public lineColor into the paint on every pass, so a new
 * color shows on the next redraw.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;

public class ETLineView extends UIComponent
{
    protected Paint linePaint;
    protected Rect lineRect;
    protected Boolean showBottomLine;
    protected Boolean showTopLine;
    public int lineColor = 0xff89898b;

    public ETLineView(@NonNull Context context)
    {
        super(context);
    }

    /**
     * Neither argument may be null. No redraw is requested here, so the change shows on the next
     * draw.
     */
    public void setLineVisibility(Boolean showTop, Boolean showBottom)
    {
        showTopLine = showTop;
        showBottomLine = showBottom;
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);
        showTopLine = false;
        showBottomLine = true;
        lineRect = new Rect();
        linePaint = new Paint();
        linePaint.setColor(lineColor);
        // Needed so that the layout view calls onDraw at all.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        linePaint.setColor(lineColor);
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
}
