/*
 * Turns raw touches on a RecyclerView into item tap and long-press callbacks that carry the
 * touched child view and its adapter position. Events pass through a GestureDetector: its
 * single-tap-up result marks a click, and its long-press callback looks up the child itself using
 * the RecyclerView captured at construction.
 */
package ae.quavivik.elifeon.components.universe;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class
ItemTouchDetector
implements RecyclerView.OnItemTouchListener
{
    private GestureDetector
            gestureDetector;
    private ItemTouchDetector.ItemListener
            listener;

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        View view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        // Because of the short-circuit order, the gesture detector receives only events that land
        // on a child while a listener is set, so long presses are also detected only from such
        // events.
        if ((view != null) && (this.listener != null) && (this.gestureDetector.onTouchEvent(motionEvent))) {
            // getChildAdapterPosition returns RecyclerView.NO_POSITION if the view is no longer
            // bound to an adapter item.
            this.listener.onItemClick(view, recyclerView.getChildAdapterPosition(view));
        }
        // Never intercepts, so the RecyclerView keeps scrolling and its children still get their
        // touches.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent (boolean disallowIntercept) {
    }

    public ItemTouchDetector(Context context, final RecyclerView recyclerView, ItemTouchDetector.ItemListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp (MotionEvent e)
            {
                // Returning true is what makes onInterceptTouchEvent report a click when the
                // finger lifts.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if ((child != null) && (ItemTouchDetector.this.listener != null)) {
                    ItemTouchDetector.this.listener.onItemLongPress(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    public interface ItemListener {
        void onItemClick(View view, int position);

        void onItemLongPress(View view, int position);
    }
}
