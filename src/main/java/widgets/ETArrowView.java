package widgets;

import ae.quavivik.elifeon.components.popup.PopupFactory.PopOverView.PathType;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A filled triangle that fills the view's bounds and points the way direction says: UP and its
 * UP_* variants to the top edge, BOTTOM to the bottom edge, LEFT and RIGHT to the sides. Pop-overs
 * and tooltips use it to point at their anchor.
 */
public class ETArrowView extends View {
    public PathType direction = PathType.UP;

    private final Paint paint;
    private final Path path;

    public ETArrowView(@NonNull Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        path = new Path();
    }

    public void setColorCode(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        path.reset();
        switch (direction != null ? direction : PathType.UP) {
            case BOTTOM:
                path.moveTo(0, 0);
                path.lineTo(w, 0);
                path.lineTo(w / 2f, h);
                break;
            case LEFT:
                path.moveTo(w, 0);
                path.lineTo(w, h);
                path.lineTo(0, h / 2f);
                break;
            case RIGHT:
                path.moveTo(0, 0);
                path.lineTo(0, h);
                path.lineTo(w, h / 2f);
                break;
            default:
                path.moveTo(0, h);
                path.lineTo(w, h);
                path.lineTo(w / 2f, 0);
                break;
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
