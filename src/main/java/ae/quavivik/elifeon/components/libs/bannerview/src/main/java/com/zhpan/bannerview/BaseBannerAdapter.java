package ae.quavivik.elifeon.components.libs.bannerview.src.main.java.com.zhpan.bannerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import viewholder.GenericViewHolder;

/**
 * Base adapter of a BannerViewPager. A subclass names the page layout (getLayoutId) and binds one
 * item to an inflated page (bindData). In loop mode the pager sees many rounds of the items, and
 * every adapter position is brought back to the item's own index before binding.
 */
public abstract class BaseBannerAdapter<T> extends RecyclerView.Adapter<GenericViewHolder<T>> {

    /** Rounds of the items offered to the pager in loop mode. */
    static final int LOOP_ROUNDS = 500;

    protected List<T> data = new ArrayList<>();

    boolean canLoop;

    BannerViewPager.OnPageClickListener pageClickListener;

    /**
     * Layout resource of a page of the given view type.
     */
    public abstract int getLayoutId(int viewType);

    /**
     * Binds one item to its page; position is the item's index in the data, pageSize their count.
     */
    protected abstract void bindData(GenericViewHolder<T> holder, T data, int position, int pageSize);

    @NonNull
    @Override
    public GenericViewHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        return new GenericViewHolder<>(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GenericViewHolder<T> holder, int position) {
        final int realPosition = getRealPosition(position);
        bindData(holder, data.get(realPosition), realPosition, data.size());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageClickListener != null) {
                    pageClickListener.onPageClick(v, realPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if (canLoop && data.size() > 1) {
            return data.size() * LOOP_ROUNDS;
        }
        return data.size();
    }

    public List<T> getData() {
        return data;
    }

    void setData(List<T> list) {
        data = list != null ? new ArrayList<>(list) : new ArrayList<T>();
    }

    int getListSize() {
        return data.size();
    }

    int getRealPosition(int position) {
        int size = data.size();
        return size == 0 ? 0 : position % size;
    }
}
