/*
 * Lays out search results as a grid of content cells and turns a tap into a details, popup or
 * subscription event. The column count comes from the screen and cell sizes, and it is recomputed
 * whenever the configuration changes. A tap places the item into the shared ContentModel, builds a
 * details object (a channel record from the backend or the result itself), tags that object with
 * the public keyword and the tap position, and then runs the app's authorization check. The
 * callback publishes CONTENT_DETAILS or OPEN_SUBSCRIBE_VIEW, or it shows a localized restriction
 * popup.
 */
package ae.quavivik.elifeon.views.universe.search;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.universe.ContentCell;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.annotation.NonNull;

import app.callbacks.AuthorizationCallback;
import app.backend.BackendProxy;
import app.reminder.EventBus;
import util.JsonUtils;

import com.huawei.phone.elife.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsView extends UIComponent {
    private GridView grid;
    private SearchResultsAdapter resultsAdapter;
    public String keyword;

    // Fits as many content cells as the screen width allows
    private void updateColumnCount() {
        // In landscape the screen height is taken as the width; the 15dp margin is subtracted
        // before dividing.
        int screenWidth = isLandscape() ? getScreenHeight() : getScreenWidth();
        int itemHorizontalMargin = dpToPx(15);
        int cellWidth = screenWidth - itemHorizontalMargin;
        // The height available to a cell is the screen height minus the theme's header and footer
        // heights, converted from dp.
        int cellHeight = getScreenHeight(Boolean.FALSE) - dpToPx(config.Theme.headerHeight + config.Theme.footerHeight);
        int columnWidth = ContentCell.calculateCellSize(cellHeight, isTablet(), dpToPx(ContentCell.aspectWidth), dpToPx(ContentCell.aspectHeight)).x;
        // Integer division drops the remainder: with 1035px available and a 300px column width,
        // the grid gets 3 columns.
        int columnCount = cellWidth / columnWidth;
        grid.setNumColumns(columnCount);
    }

    public SearchResultsView(@NonNull Context context) {
        super(context);
    }

    public boolean hasResults() {
        return resultsAdapter.getCount() > 0;
    }

    public void notifyResultsChanged() {
        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Rebinds the cells in place, keeping the results, e.g. when the screen shows again.
     */
    public void reset() {
        notifyResultsChanged();
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        grid = new GridView(context);
        resultsAdapter = new SearchResultsAdapter();
        grid.setAdapter(resultsAdapter);
        // The columns are computed once here and again on each configuration change.
        updateColumnCount();

        FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        grid.setLayoutParams(gridParams);
        // A transparent selector keeps the grid from drawing a highlight on the pressed cell.
        grid.setSelector(R.color.transparent);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ContentModel is a shared instance, and its content is replaced on every tap. The
                // callback below uses the channel flag captured at tap time.
                final ContentModel model = ContentModel.getInstance();
                model.content = resultsAdapter.getItem(position);
                JSONObject details;
                if (model.isChannel()) {
                    // For a channel, the grid item is replaced by the record the channel service
                    // returns for the model's channel id.
                    details = BackendProxy.getInstance().channelService.getChannel(model.getChannelId());
                } else {
                    // Otherwise the grid's own object is used, so the rented flags below are
                    // written into the adapter's array entry and remain there for later taps.
                    details = resultsAdapter.getItem(position);
                    if (model.isRented()) {
                        JsonUtils.putBoolean(details, "shouldLoadContent", Boolean.TRUE);
                        JsonUtils.putInt(details, "issubscribed", 1);
                    }
                }
                // For example, a tap at position 4 with keyword "news" adds behaviour {source:"1",
                // keyword:"news", number:4}, where number is the zero-based grid position.
                JSONObject behaviorNode = new JSONObject();

                JsonUtils.putString(behaviorNode, "source", "1");
                JsonUtils.putString(behaviorNode, "keyword", keyword);
                JsonUtils.putInt(behaviorNode, "number", position);
                JsonUtils.putObject(details, "behaviour", behaviorNode);
                // These are copied into final locals so that the anonymous callback can capture
                // them.
                JSONObject finalDetails = details;
                final boolean isChannel = model.isChannel();
                App.instance.checkAuthorizationOnUi(details, new AuthorizationCallback() {
                    @Override
                    public void onAuthorization(AuthorizationManager.AuthorizationType state, JSONObject data) {
                        // The three allowed states open details with the tagged object; the geo
                        // and ISP cases choose channel or content wording; subscription passes on
                        // the callback's own data rather than the details; any other state does
                        // nothing.
                        switch (state) {
                            case AUTHORIZED:
                            case IGNORE:
                            case WATCH_AND_BUY_SUPPORT:
                                EventBus.publishWithData("CONTENT_DETAILS", finalDetails);
                                break;
                            case GEO_RESTRICTION: {
                                String message = null;
                                if (isChannel) {
                                    message = localize("channel_geo_restriction");
                                } else {
                                    message = localize("content_geo_restricton");
                                }

                                App.instance.showPopup(message, false);
                                break;
                            }
                            case ISP_RESTRICTION: {
                                String message = null;
                                if (isChannel) {
                                    message = localize("channel_isp_restriction");
                                } else {
                                    message = localize("content_geo_restricton_ISP");
                                }

                                App.instance.showPopup(message, false);
                                break;
                            }
                            case DEVICE_RESTRICTION: {
                                String message = localize("content_device_restriction");
                                App.instance.showPopup(message, false);
                                break;
                            }
                            case SUBSCRIBE_ONLINE:
                                EventBus.publishWithData("OPEN_SUBSCRIBE_VIEW", data);
                                break;
                        }
                    }
                });
            }
        });

        addView(grid);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the screen sizes, so the column count is derived again.
        updateColumnCount();
    }

    public void setDataSource(JSONArray dataSource) {
        // The whole array is replaced and the grid is redrawn from it.
        resultsAdapter.items = dataSource;
        resultsAdapter.notifyDataSetChanged();
    }

    public class SearchResultsAdapter extends BaseAdapter {
        public JSONArray items = new JSONArray();

        @Override
        public JSONObject getItem(int position) {
            // Returns null when there is no array or when the entry cannot be read as a JSON
            // object.
            JSONObject result = null;
            try {
                if (items != null) {
                    result = items.getJSONObject(position);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultItemView result = null;
            // A recycled view is reused after a cast, since this adapter only ever creates
            // ResultItemView cells.
            if (convertView == null) {
                result = new ResultItemView(mContext);
            } else {
                result = (ResultItemView) convertView;
            }

            result.setData(getItem(position));

            return result;
        }
    }

    public class ResultItemView extends ContentCell {

        public ResultItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void init(Context context) {
            super.init(context);

            // Each cell takes the ContentCell frame size plus 10dp in each dimension, set as
            // AbsListView params because the cell is a GridView child.
            int cellWidth = getFrameWidth() + dpToPx(10);
            int cellHeight = getFrameHeight() + dpToPx(10);
            AbsListView.LayoutParams itemLayoutParams = new AbsListView.LayoutParams(cellWidth, cellHeight);
            setLayoutParams(itemLayoutParams);
        }
    }
}
