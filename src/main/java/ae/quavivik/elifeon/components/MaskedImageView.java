/*
 * Shows an image at half opacity with a full-opacity copy stacked above it, and the copy is drawn
 * only inside a settable rectangle. setImageResource loads the same drawable into both images, and
 * setRect moves the visible window of the top copy.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class MaskedImageView extends UIComponent {
    public class ClipView extends UIComponent {
        public ImageView innerImage;

        public Rect clipRect;

        public void setRect(Rect rect) {
            // The rect is kept by reference and no redraw is requested here, so a new or changed
            // rect applies on the next draw.
            this.clipRect = rect;
        }

        @Override
        protected void init(Context context) {
            super.init(context);

            this.innerImage = new ImageView(context);
            // Stays empty until setRect is called, so at first the top copy draws nothing.
            this.clipRect = new Rect();
            this.addView(this.innerImage);

            // ViewGroups skip onDraw by default; clearing this flag makes the clip below run.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The clip remains on the canvas when View.draw goes on to draw the children, which
            // limits innerImage to clipRect.
            canvas.clipRect(clipRect);
            super.onDraw(canvas);
        }

        public ClipView(@NonNull Context context) {
            super(context);
        }
    }


    private ImageView image;
    private ClipView clipView;

    public MaskedImageView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        this.clipView = new ClipView(context);

        this.image = new ImageView(context);
        this.image.setAlpha(.5f);

        this.addView(this.image);
        // Added after the dimmed image so it is drawn on top of it.
        this.addView(this.clipView);
    }

    public void setImageResource(int drawableId) {
        this.image.setImageResource(drawableId);
        this.clipView.innerImage.setImageResource(drawableId);
    }

    public void setRect(Rect rect) {
        this.clipView.setRect(rect);
    }
}
