package ui.snackbar;

import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Pending snackbars in arrival order. The first entry is the one on screen, and it stays in the
 * list until dismiss removes it.
 */
public class SnackbarQueue extends UIComponent {
    private ArrayList<SnackbarFactory.Snackbar> queue;
    private FrameLayout rootView;

    private static SnackbarQueue instance;

    public SnackbarQueue(@NonNull Context context) {
        super(context);
    }

    /**
     * Later calls with the same context return the same instance; a different context replaces it.
     */
    public static SnackbarQueue getOrCreate(Context context) {
        if (SnackbarQueue.instance == null || SnackbarQueue.instance.getContext() != context) {
            SnackbarQueue.instance = new SnackbarQueue(context);
        }

        return SnackbarQueue.instance;
    }

    public static SnackbarQueue getInstance() {
        return instance;
    }

    // Shows the snackbar at once when nothing is queued; otherwise it waits for the ones ahead of it.
    public void enqueue(SnackbarFactory.Snackbar snackbar) {
        // setRootView must have been called before the first enqueue. The queue adds itself to
        // that root lazily, once.
        if (getParent() == null) {
            rootView.addView(this);
        }

        if (snackbar != null) {
            if (this.queue != null && this.queue.size() == 0) {
                addView(snackbar);
                setClickable(false);
                snackbar.startShow();
            }

            // The shown snackbar is added too, so that index 0 always matches what is on screen.
            this.queue.add(snackbar);
        }
    }

    // Drops the head of the queue and shows the next snackbar, if any.
    public void dismiss(SnackbarFactory.Snackbar snackbar) {
        snackbar.removeFromParent();
        snackbar.cancelTimer();
        setClickable(false);

        // Removes index 0 whatever snackbar was passed. Callers are expected to dismiss only the
        // head.
        if (this.queue.size() > 0) {
            this.queue.remove(0);

            if (this.queue.size() > 0) {
                addView(this.queue.get(0));
                this.queue.get(0).startShow();
            }
        }
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        this.queue = new ArrayList<>();
    }

    public void setRootView(View rootView) {
        this.rootView = (FrameLayout)rootView;
    }
}
