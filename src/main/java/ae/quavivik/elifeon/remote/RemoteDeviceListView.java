/*
 * Shows the available channels as a vertical list and lets the user pick one, which the websocket
 * receiver is then asked to open. loadContent takes the channel array from the backend and passes
 * the same array to RemoteChannelService to fetch current programs. When the service reports its
 * secondary action, every row is redrawn on the main thread so the programs appear. Each row is a
 * ChannelItemView that compares its channel id with the shared selectedId to decide its highlight,
 * so a change of selection redraws the whole list. The "no devices" label sits under the list
 * container and shows while that container is gone.
 */
package ae.quavivik.elifeon.remote;

import ae.quavivik.elifeon.backend.services.RemoteChannelService;
import ae.quavivik.elifeon.components.ChannelRow;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.remote.receiver.Receiver;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.backend.BackendProxy;
import app.callbacks.ActionListener;
import app.util2.DateUtils;
import config.Theme;
import app.api.ImageLoader;

import java.util.Date;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDeviceListView extends UIComponent {

    private RecyclerView recyclerView;
    private DeviceListAdapter adapter;
    private JSONArray channelData;
    private String selectedId;
    private Receiver receiver;
    private WebSocket webSocket;
    private RemoteChannelService channelService;
    private FormLabel emptyLabel;
    private LinearLayout container;

    public RemoteDeviceListView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        container = new LinearLayout(context);
        recyclerView = new RecyclerView(context);
        adapter = new DeviceListAdapter();
        // Stable ids come from getItemId below, which turns each channel's "id" into a long, so
        // RecyclerView keeps rows tied to their channels across the full redraws this view relies
        // on.
        adapter.setHasStableIds(true);
        channelData = new JSONArray();
        emptyLabel = new FormLabel(context);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        emptyLabel.setText(localize("no_devices_available"));
        labelParams.gravity = Gravity.CENTER;
        emptyLabel.setLayoutParams(labelParams);
        this.addView(emptyLabel);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayoutManager  divisionLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(divisionLayoutManager);
        recyclerView.setLayoutParams(params);
        recyclerView.setAdapter(adapter);
        // With no item animator, the full redraws after a tap or a program load change row colours
        // and text at once, without fade animations.
        recyclerView.setItemAnimator(null);
        container.addView(recyclerView);
        addView(container);

        // Hidden until loadContent finds at least one channel, which leaves the empty label
        // showing.
        container.setVisibility(View.GONE);

        // Receiver.getInstance is asked for the WEB_SOCKET receiver here, and RemoteScreen asks
        // for it the same way.
        receiver = Receiver.getInstance(Receiver.ReceiverType.WEB_SOCKET);
        recyclerView.addOnItemTouchListener(new ItemTouchDetector(context, recyclerView, new ItemTouchDetector.ItemListener() {
            @Override
            public void onItemLongPress(View item, int position) {

            }

            @Override
            public void onItemClick(View item, int position) {
                // The touched view is a row whose data was set in onBindViewHolder, so getData
                // returns that row's channel object.
                JSONObject mJSONObject = ((UIComponent)item).getData();
                selectedId = mJSONObject.optString("id");
                receiver.openChannel(mJSONObject);
                // The whole list is redrawn because both the old and the new selected rows change
                // colour.
                adapter.notifyDataSetChanged();
            }
        }));

        channelService = new RemoteChannelService();
        // Only the secondary action does anything. It redraws the rows through runOnUiThread, so
        // the adapter is touched on the main thread whichever thread calls the delegate.
        channelService.delegate = new ActionListener() {
            @Override
            public void onPrimaryAction() {

            }

            @Override
            public void onSecondaryAction() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RemoteDeviceListView.this.adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onCancel() {

            }
        };

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rows are rebound after a configuration change because binding calls layoutOrientation
        // and the title order depends on isArabic.
        adapter.notifyDataSetChanged();
    }

    public void setWebSocket(WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    /**
     * Lists the available channels and starts loading their current programs, which land in the
     * same channel objects. The list shows only while there is at least one channel.
     */
    public void loadContent() {
        JSONArray channels = BackendProxy.getInstance().channelService.getAvailableChannels();
        // A null result from the channel service is treated as an empty list, so the container
        // stays hidden and the adapter reports zero rows.
        channelData = channels != null ? channels : new JSONArray();
        container.setVisibility(channelData.length() > 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        // The fetch gets the very array the adapter reads, so results written into these channel
        // objects show up on the redraw that onSecondaryAction triggers.
        channelService.fetchCurrentPrograms(channelData);
    }

    /**
     * Reads the outer channelData field on every call, so replacing that array in loadContent is
     * enough for the adapter to see the new channels.
     */
    private class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            JSONObject object = channelData.optJSONObject(position);
            holder.itemView.layoutOrientation();
            holder.itemView.setData(object);
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            mContext = parent.getContext();
            ChannelItemView view = new ChannelItemView(getContext());
            return new DeviceViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null array counts as no rows.
            return channelData != null ? channelData.length() : 0;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the numeric "id" field, so "12" gives 12; an id that is not a number
            // gives its hash, still one per row. A missing row or key falls back to the base
            // adapter id.
            long id = 0;
            try {
                String channelId = channelData.getJSONObject(position).getString("id");
                try {
                    // An id outside the int range, such as "3000000000", also throws
                    // NumberFormatException and so falls back to the string's hash.
                    id = Integer.parseInt(channelId);
                } catch (NumberFormatException e) {
                    id = channelId.hashCode();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return super.getItemId(position);
            }
            return id;
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            ChannelItemView itemView;

            public DeviceViewHolder(View view) {
                super(view);
                itemView = (ChannelItemView) view;
            }
        }
    }

    /**
     * An inner class, so every row reads the list's current selectedId when it is bound.
     */
    public class ChannelItemView extends ChannelRow {
        protected String lastLogo;

        public ChannelItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        public void setData(JSONObject mData) {
            // The data is stored before any branch, so the click handler's getData finds the
            // channel even for rows that return early.
            this.mData = mData;
            // The selected row gets the accent background with a white subtitle. Every other row
            // is reset to transparent with grey, which clears the highlight from a recycled row.
            if (selectedId != null && selectedId.equals(mData.optString("id"))) {
                setBackgroundColor(Theme.Colors.accent);
                this.subtitleView.setTextColor(Color.WHITE);
            } else {
                this.setBackgroundColor(Color.TRANSPARENT);
                this.subtitleView.setTextColor(Color.GRAY);
            }
            // Objects carrying "type" are drawn by ChannelRow's own setData after the colours are
            // set, skipping the logo, title and program logic below.
            if (mData.has("type")) {
                super.setData(mData);
                return;
            }

            if (mData.has("logo")) {
                String url = mData.optString("logo");
                // The logo is reloaded only when its URL differs from the last one this row
                // loaded, so the full redraws after each tap do not fetch it again.
                if (lastLogo == null || !lastLogo.equals(url)) {
                    ImageLoader.load(url, logoView);
                    lastLogo = url;
                }
            } else {
                // Clearing the image and lastLogo stops a recycled row from keeping the previous
                // channel's logo.
                logoView.setImageDrawable(null);
                lastLogo = null;
            }

            // Title order follows the language. For example, channo "5" and name "News" give "5.
            // News", or "News .5" when isArabic is true.
            String title = isArabic() ? "$channelName .$channelNo" : "$channelNo. $channelName";

            if (mData.has("channo") && mData.has("name")) {
                title = title.replace("$channelNo", mData.optString("channo"));
                // Removes "amp;" left from escaped ampersands, so "A&amp;B" shows as "A&B".
                title = title.replace("$channelName", mData.optString("name").replace("amp;", ""));
                titleView.setText(title);
            }

            // The subtitle reads the "currentProgram" object that the program fetch adds to the
            // channel.
            if (mData.has("currentProgram")) {
                JSONObject content = mData.optJSONObject("currentProgram");
                ContentModel model = new ContentModel();
                model.content = content;
                Date startDate = model.getStartDate();
                Date endDate = model.getEndDate();

                // The subtitle needs both dates. It shows the start and end times from
                // DateUtils.formatTime and then the program's display name, separated by "|".
                if (startDate != null && endDate != null) {
                    String subtitle = "$startTime-$endTime | $program";
                    subtitle = subtitle.replace("$startTime", DateUtils.formatTime(startDate));
                    subtitle = subtitle.replace("$endTime", DateUtils.formatTime(endDate));
                    subtitle = subtitle.replace("$program", model.getDisplayName());
                    this.subtitleView.setText(subtitle);
                    this.subtitleView.setVisibility(View.VISIBLE);
                    return;
                }

            }

            // Reached when there is no program or one of its dates is missing, so the subtitle is
            // hidden.
            this.subtitleView.setVisibility(View.GONE);
        }
    }
}
