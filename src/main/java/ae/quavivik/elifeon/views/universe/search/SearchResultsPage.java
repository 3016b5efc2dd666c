/*
 * Shows search results in a RecyclerView as a vertical list of sections, one per kind of content.
 * setDataSource walks the flat result array and classifies each item through a shared
 * ContentModel. It appends each item to the ServiceEntry for its kind, creating that entry the
 * first time the kind appears, so sections follow the order of first appearance. The adapter binds
 * each ServiceEntry to a ContentListComponent row, and refreshResults rebinds the rows without
 * regrouping.
 */
package ae.quavivik.elifeon.views.universe.search;

import app.callbacks.ActionListener;
import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.universe.ContentListComponent;
import ae.quavivik.elifeon.components.universe.ServiceEntry;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsPage extends UIComponent {
    public String contentType;
    public String query;
    private RecyclerView recyclerView;
    private ResultsAdapter adapter;
    private LinearLayoutManager layoutManager;

    public SearchResultsPage(@NonNull Context context) {
        super(context);
    }

    public void refreshResults() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        recyclerView = new RecyclerView(context);
        adapter = new ResultsAdapter();
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, dpToPx(15), 0, 0);
        recyclerView.setLayoutParams(params);

        addView(recyclerView);
    }

    /**
     * Replaces the adapter's groups entirely on each call. For example, [movie A, episode B, movie
     * C] gives two groups: movies_0 with A and C, and tv_series with B.
     */
    public void setDataSource(JSONArray searchResults) {
        ArrayList<ServiceEntry> groups = new ArrayList<>();
        ServiceEntry currentGroup = null;
        HashMap<String, ServiceEntry> groupMap = new HashMap<>();
        // One model is reused for every item by swapping its content, so it reflects only the item
        // currently being classified.
        ContentModel contentModel = new ContentModel();

        for (int i = 0; i < searchResults.length(); i++) {
            JSONObject item = searchResults.optJSONObject(i);
            if (item != null) {
                contentModel.content = item;
                String type = item.optString("type");

                // Group results by kind of content
                if (contentModel.isMovie() && !contentModel.isSeries()) {
                    type = "movies_0";
                } else if (contentModel.isSeries() || contentModel.isSeason() || contentModel.isEpisode()) {
                    type = "tv_series";
                } else if (type.equalsIgnoreCase("program")) {
                    type = "programs";
                }

                currentGroup = groupMap.get(type);
                if (currentGroup == null) {
                    currentGroup = new ServiceEntry();
                    groupMap.put(type, currentGroup);
                    groups.add(currentGroup);
                    // Each group gets its own service whose dataArray holds the items. loadContent
                    // fetches nothing and only signals the delegate, if one is set.
                    AbstractService service = new AbstractService() {
                        @Override
                        public void loadContent() {
                            ActionListener listener = this.delegate;
                            if (listener != null) {
                                listener.onPrimaryAction();
                            }
                        }
                    };
                    currentGroup.service = service;
                    service.dataArray = new JSONArray();
                    // normalizedKey is the localized title for the lower-cased key.
                    currentGroup.normalizedKey = localize(type.toLowerCase());
                    currentGroup.key = type.toLowerCase();
                }

                currentGroup = groupMap.get(type);
                if (currentGroup != null && currentGroup.service != null) {
                    JSONArray dataArray = currentGroup.service.dataArray;
                    if (dataArray == null) {
                        dataArray = new JSONArray();
                        currentGroup.service.dataArray = dataArray;
                    }
                    dataArray.put(item);
                }
            }
        }

        adapter.groups = groups;
        adapter.notifyDataSetChanged();
    }

    public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ResultViewHolder> {
        public ArrayList<ServiceEntry> groups = new ArrayList<>();

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            // Holders are reused across groups, so each bind also calls scrollToTop on the list.
            // Exceptions during a bind are printed and the row is left as it was.
            try {
                ServiceEntry entryGroup = groups.get(position);
                holder.contentView.setSource(entryGroup, position);
                holder.contentView.scrollToTop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ContentListComponent contentList = new ContentListComponent(parent.getContext());
            // Gives each row's list the page's navigation view.
            contentList.mNavigationView = mNavigationView;
            return new ResultViewHolder(contentList);
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        public class ResultViewHolder extends RecyclerView.ViewHolder {
            ContentListComponent contentView;

            public ResultViewHolder(View view) {
                super(view);
                contentView = (ContentListComponent) view;
            }
        }
    }
}
