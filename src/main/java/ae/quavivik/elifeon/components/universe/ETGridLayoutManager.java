package ae.quavivik.elifeon.components.universe;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Vertical grid layout of the section and filter grids, spanCount columns wide.
 */
public class ETGridLayoutManager extends GridLayoutManager {

    public ETGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
