/*
 * Wraps an item view for a RecyclerView. The constructor also creates an empty SparseArray of
 * views keyed by int.
 */
package viewholder;

import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GenericViewHolder<T> extends RecyclerView.ViewHolder {

  private final SparseArray<View> views;

  public GenericViewHolder(@NonNull View itemView) {
    super(itemView);
    views = new SparseArray<>();
  }


}
