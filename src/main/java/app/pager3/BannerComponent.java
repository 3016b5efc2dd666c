package app.pager3;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import org.json.JSONObject;

/**
 * PagerAdapter base for the banner and mini-guide carousels. Subclasses give the page count
 * (getCount), build a page (createPage) and fill it (bindPage); a page is dropped through
 * recyclePage when the pager lets it go. A tap on a page is reported to callbacks.onBannerClick
 * with its position.
 */
public abstract class BannerComponent extends PagerAdapter {

    public interface BannerCallbacks {
        void onBannerClick(int position);

        void onCellContent(JSONObject data);
    }

    /**
     * Holds one page's view; the pager keys its pages by these holders.
     */
    public static class PagerViewHolder {
        public final View view;

        public PagerViewHolder(View view) {
            this.view = view;
        }
    }

    public BannerCallbacks callbacks;

    public abstract PagerViewHolder createPage(ViewGroup container, int position);

    public abstract void bindPage(PagerViewHolder holder, int position);

    protected void recyclePage(PagerViewHolder holder) {
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        PagerViewHolder holder = createPage(container, position);
        bindPage(holder, position);
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.onBannerClick(position);
                }
            }
        });
        container.addView(holder.view);
        return holder;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        PagerViewHolder holder = (PagerViewHolder) object;
        container.removeView(holder.view);
        recyclePage(holder);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return object instanceof PagerViewHolder && ((PagerViewHolder) object).view == view;
    }

    /**
     * Pages are rebuilt on notifyDataSetChanged, so new data always reaches them.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
