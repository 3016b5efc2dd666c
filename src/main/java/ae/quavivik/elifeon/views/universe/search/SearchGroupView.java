/*
 * Shows one titled group of search suggestions: a gray title label above a 150dp vertical list of
 * text rows built from a JSON array, with a message frame that can replace the list. setDataSource
 * swaps the adapter's array and shows the list, while showMessage hides the list and shows text
 * instead. Taps on rows pass through ItemTouchDetector to the public itemClickListener as a
 * position, and getValueAt reads the "value" string at that same position from the adapter's
 * array. The other methods all depend on the views that init creates.
 */
package ae.quavivik.elifeon.views.universe.search;

import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.phone.elife.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGroupView extends UIComponent {
    private FormLabel groupLabel;
    private RecyclerView itemList;
    private LinearLayoutManager layoutManager;
    public ItemClickListener itemClickListener;
    private GroupAdapter groupAdapter;
    private LinearLayout contentLayout;
    private FrameLayout emptyFrame;
    private TextView emptyText;

    public SearchGroupView(@NonNull Context context) {
        super(context);
    }

    /**
     * Reads the "value" field of the row at this index from the adapter's current array; a
     * non-object entry, a missing key or an out-of-range index raises JSONException, which is
     * caught and turned into an empty string.
     */
    public String getValueAt(int index) {
        try {
            return groupAdapter.items.getJSONObject(index).getString("value");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only the list is hidden, so the group title stays on screen above the message; making the
     * frame clickable lets it consume touches that reach it.
     */
    public void showMessage(String message) {
        itemList.setVisibility(GONE);
        emptyFrame.setClickable(true);
        emptyFrame.setVisibility(VISIBLE);
        emptyText.setText(message);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        groupLabel = new FormLabel(context);
        // Wrapping the context with the ScrollbarRecyclerView style lets the RecyclerView read
        // that style's attributes when it is constructed.
        itemList = new RecyclerView(new ContextThemeWrapper(context, R.style.ScrollbarRecyclerView));
        groupAdapter = new GroupAdapter();
        contentLayout = new LinearLayout(context);
        emptyFrame = new FrameLayout(context);
        emptyText = new TextView(context);

        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // The title has a fixed 35dp height, its width wraps the text, and it is centered
        // horizontally in the vertical layout.
        LinearLayout.LayoutParams groupLabelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(35));
        if (isTablet()) {

        }
        groupLabelParams.setMargins(0, dpToPx(15), 0, 0);
        groupLabelParams.gravity = Gravity.CENTER_HORIZONTAL;
        groupLabel.setLayoutParams(groupLabelParams);
        groupLabel.setTextGravity(Gravity.CENTER);


        // The list has a fixed 150dp height, so groups with more rows than fit scroll inside it.
        LinearLayout.LayoutParams itemListParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(150));
        itemListParams.gravity = Gravity.CENTER;
        itemListParams.setMargins(0, dpToPx(15), 0, 0);
        itemList.setLayoutParams(itemListParams);

        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        itemList.setLayoutManager(layoutManager);

        itemList.setAdapter(groupAdapter);

        // Long presses are ignored, and clicks are forwarded with the adapter position that
        // getValueAt expects.
        itemList.addOnItemTouchListener(new ItemTouchDetector(context, itemList, new ItemTouchDetector.ItemListener() {
            @Override
            public void onItemLongPress(View childView, int position) {

            }

            @Override
            public void onItemClick(View childView, int position) {
                itemClickListener.onItemClick(childView, position);
            }
        }));

        contentLayout.addView(groupLabel);
        contentLayout.addView(itemList);

        // The message frame is added before the content layout, so it comes earlier in the child
        // order; its 150dp height matches the list's height.
        addView(emptyFrame);
        addView(contentLayout);

        FrameLayout.LayoutParams emptyFrameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(150));
        emptyFrameParams.setMargins(0, dpToPx(50), 0, 0);
        emptyFrame.setLayoutParams(emptyFrameParams);

        FrameLayout.LayoutParams emptyTextParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        emptyTextParams.gravity = Gravity.CENTER;
        emptyText.setLayoutParams(emptyTextParams);
        emptyFrame.addView(emptyText);
        emptyText.setTextColor(Color.WHITE);
    }

    /**
     * Visibility is reset even for a null array, in which case the previous items stay on display.
     */
    public void setDataSource(JSONArray dataSource) {

        emptyFrame.setVisibility(GONE);
        itemList.setVisibility(VISIBLE);

        if (dataSource != null) {
            groupAdapter.items = dataSource;
            groupAdapter.notifyDataSetChanged();
        }
    }

    public void setGroupTitle(String title) {
        groupLabel.setText(title);
        groupLabel.setTextColor(Color.GRAY);
        // The gray color is set on the FormLabel and is also passed to applyFont for the inner
        // label view.
        applyFont(groupLabel.getLabel(), 3, 12, Color.GRAY);
    }

    /**
     * Binds rows from its public items array, which the outer view replaces as a whole; every row
     * is a GroupItemView.
     */
    public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ItemViewHolder> {
        public JSONArray items = new JSONArray();

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            // If the entry is not a JSON object, the exception is swallowed and a recycled row
            // keeps the text from its previous binding.
            try {
                JSONObject item = items.getJSONObject(position);
                GroupItemView itemView = holder.itemView;
                itemView.setData(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            GroupItemView itemView = new GroupItemView(parent.getContext());
            return new ItemViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        /**
         * The cast holds because onCreateViewHolder only ever passes in a GroupItemView.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            GroupItemView itemView;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                this.itemView = (GroupItemView) itemView;
            }
        }
    }

    /**
     * A single row: full width, 50dp tall, with a white label centered in it.
     */
    public class GroupItemView extends UIComponent {
        private FormLabel label;

        public GroupItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void init(Context context) {
            super.init(context);

            label = new FormLabel(context);

            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            labelParams.gravity = Gravity.CENTER;
            label.setLayoutParams(labelParams);

            applyFont(label.getLabel(), 3, 14, Color.WHITE);

            FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(50));
            setLayoutParams(viewParams);
            addView(label);
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            // The label is updated only when "value" is present, so without that key a recycled
            // row keeps its earlier text.
            if (data != null) {
                try {
                    if (data.has("value")) {
                        String text = data.getString("value");
                        label.setText(text);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Receives the tapped row's position, which getValueAt can turn into that row's text.
     */
    public interface ItemClickListener {
        void onItemClick(View childView, int position);
    }
}
