/*
 * Shows a list of devices in a popup and reports the chosen one. Each JSON device becomes a
 * DeviceItemView row, built by DeviceAdapter. Tapping a row stores it in selectedDevice and moves
 * the adapter's highlight to the first row with the same "id". The confirm button passes the
 * device to listener and then dismisses the popup through PopupManager. Two pieces of state work
 * together here: selectedDevice is the last tapped row, and adapter.selectedIndex is the
 * highlighted position, which starts at 0.
 */
package ae.quavivik.elifeon.remote.components;

import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import config.Theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.phone.elife.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceSelector extends UIComponent {
    public interface  OnDeviceSelectedListener {
        void onDeviceSelected(JSONObject device);
    }
    private RecyclerView deviceList;
    private DeviceAdapter adapter;
    private ETSimpleButton confirmButton;
    private ImageView background;
    private ImageView divider;

    /**
     * Stays null until a row is tapped, so confirming without a tap falls back to the highlighted
     * row.
     */
    private JSONObject selectedDevice;

    /**
     * Public field that callers assign directly; when it is null, confirming only dismisses the
     * popup.
     */
    public OnDeviceSelectedListener listener;

    public DeviceSelector(@NonNull Context context) {
        super(context);
    }

    /**
     * Replaces the listed devices. A null array empties the list.
     */
    public void setDevices(JSONArray devices) {
        // The highlighted position is kept as is, not reset, so after a swap the row at the same
        // index stays highlighted.
        adapter.devices = devices != null ? devices : new JSONArray();
        adapter.notifyDataSetChanged();
    }


    /**
     * Fills the view with a white rounded rectangle that has a 5px black stroke and a 5dp corner
     * radius; the view must be an ImageView or the cast throws.
     */
    public void setBorderStyle(View view) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(5, Color.BLACK);
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setCornerRadius(dpToPx(5));
        ((ImageView)view).setImageDrawable(gradientDrawable);
    }

    /**
     * Holds the device array and the highlighted position; selectedIndex defaults to 0, so the
     * first row is highlighted until another one is chosen.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        private JSONArray devices = new JSONArray();
        private int selectedIndex;

        public DeviceAdapter() {

        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            JSONObject device = devices.optJSONObject(position);
            // Selection is set on every bind because RecyclerView reuses rows, and a reused row
            // would otherwise keep its old colors.
            holder.item.setSelected(this.selectedIndex == position);
            holder.item.setData(device);
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            DeviceItemView item = new DeviceItemView(getContext());
            return new DeviceViewHolder(item);
        }

        /**
         * Scans from the start, so with duplicate ids the first match wins; if nothing matches,
         * the highlight stays where it was but all rows are still rebound. Example: for
         * [{"id":"a"},{"id":"b"}], selectById("b") sets index 1.
         */
        public void selectById(String id) {
            if (null == this.devices || devices.length() <= 0) {
                return;
            }
            int size = devices.length();
            for (int i = 0; i < size; i++) {
                JSONObject device = this.devices.optJSONObject(i);
                if (device != null && device.optString("id").equals(id)) {
                    this.selectedIndex = i;
                    break;
                }
            }
            // A full rebind clears the highlight from the previously selected row as well as
            // setting it on the new one.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return null != devices ? devices.length() : 0;
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder {
           DeviceItemView item;

           public DeviceViewHolder(View itemView) {
                super(itemView);
                // The cast holds because onCreateViewHolder builds every row as a DeviceItemView.
                this.item = (DeviceItemView) itemView;
            }
        }
    }

    /**
     * A 45dp-high row with a device icon and a label, mirrored to the right edge when isArabic()
     * is true.
     */
    public class DeviceItemView extends UIComponent {
        private ImageView icon;
        private TextView label;

        public DeviceItemView(@NonNull Context context) {
            super(context);
        }

        public void layoutContents() {
            boolean rtl = isArabic();
            setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(45)));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // The 35dp inset on the start side leaves room for the 30dp icon, which sits at that
            // same edge, so the text does not overlap it.
            int sideMargin = dpToPx(35);
            if (!rtl) {
                params.setMargins(sideMargin, 0, 0, 0);
                params.gravity = Gravity.CENTER|Gravity.LEFT;
            } else {
                params.setMargins(0, 0, sideMargin, 0);
                params.gravity = Gravity.CENTER|Gravity.RIGHT;
            }
            this.label.setLayoutParams(params);
            // The label spans the full width, so its text gravity must match the side it is inset
            // from for the text to line up beside the icon.
            if (rtl) {
                this.label.setGravity(Gravity.CENTER|Gravity.RIGHT);
            } else {
                this.label.setGravity(Gravity.CENTER|Gravity.LEFT);
            }
            params = new FrameLayout.LayoutParams(dpToPx(30), dpToPx(30));
            if (rtl) {
                params.gravity = Gravity.CENTER|Gravity.RIGHT;
            } else {
                params.gravity = Gravity.CENTER|Gravity.LEFT;
            }
            this.icon.setLayoutParams(params);
            this.icon.setImageResource(R.drawable.rc_device);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            this.icon = new ImageView(context);
            this.label = new TextView(context);
            this.label.setTextColor(Color.BLACK);
            addView(this.icon);
            addView(this.label);
            // layoutContents dereferences icon and label, so it must run after both are created.
            layoutContents();
            setWillNotDraw(false);
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            if (data != null) {
                String id = data.optString("id");
                // The localized "box_id" text is a template; "$id" is replaced with the device id,
                // so a template such as "Box $id" with id "12" reads "Box 12".
                String tmp = localize("box_id");
                tmp = tmp.replace("$id", id);
                this.label.setText(tmp);
            }
        }

        /**
         * Only recolors the row: the highlight color with white text when selected, white with
         * black text otherwise.
         */
        @Override
        public void setSelected(boolean selected) {
            if (selected) {
                setBackgroundColor(Theme.Colors.highlightColor);
                this.label.setTextColor(Color.WHITE);
            } else {
                setBackgroundColor(Color.WHITE);
                this.label.setTextColor(Color.BLACK);
            }
        }
    }


    /**
     * The dialog is a centered 320x270dp box. The list's 50dp bottom margin equals the 45dp button
     * plus its 5dp bottom margin, so the list ends just above the button. The 1dp divider, also
     * 50dp from the bottom, marks that boundary.
     */
    public void layoutChildren() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(320), dpToPx(270));
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);

        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(45));
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.setMargins(dpToPx(5), 0, dpToPx(5), dpToPx(5));
        this.confirmButton.setLayoutParams(params);
        this.confirmButton.setText(localize("ok"));
        this.confirmButton.setTextColor(Color.BLACK);
        this.confirmButton.setTextGravity(Gravity.CENTER);
        this.confirmButton.setBackgroundColor(Color.WHITE);

        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        params.setMargins(dpToPx(5), dpToPx(10), dpToPx(5), dpToPx(50));
        this.deviceList.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1));
        params.gravity = Gravity.BOTTOM;
        params.setMargins(0, 0, 0, dpToPx(50));
        this.divider.setLayoutParams(params);
        this.divider.setBackgroundColor(Theme.Colors.dividerColor);

        params =  new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        this.background.setLayoutParams(params);
        setBorderStyle(this.background);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        this.deviceList = new RecyclerView(context);
        // setDevices dereferences adapter, so this must run before any devices are set.
        this.adapter = new DeviceAdapter();
        this.deviceList.setAdapter(adapter);
        this.confirmButton = new ETSimpleButton(context);
        this.background = new ImageView(context);
        this.divider = new ImageView(getContext());


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        this.deviceList.setLayoutManager(layoutManager);
        // Inside the anonymous listeners `this` is the listener itself, so the outer view is
        // captured here for dismiss().
        DeviceSelector selector = this;
        this.deviceList.addOnItemTouchListener(new ItemTouchDetector(context, deviceList, new ItemTouchDetector.ItemListener() {
            @Override
            public void onItemLongPress(View view, int position) {

            }

            @Override
            public void onItemClick(View view, int position) {
                // The highlight is matched by id and not by position, so the first row sharing
                // this id is the one that lights up.
                DeviceItemView deviceItemView = (DeviceItemView) view;
                selectedDevice = deviceItemView.getData();
                adapter.selectById(selectedDevice.optString("id"));
            }
        }));

        this.confirmButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent cell) {
                // The listener receives the last tapped device, or the highlighted row's device
                // if no row was tapped.
                if (listener != null) {
                    // With an empty list, optJSONObject returns null for index 0, and the listener
                    // receives null.
                    JSONObject device = selectedDevice != null ? selectedDevice : adapter.devices.optJSONObject(adapter.selectedIndex);
                    listener.onDeviceSelected(device);
                }
                // Runs after the listener, so the choice is reported before PopupManager closes
                // this view.
                PopupManager.getInstance().dismiss(selector);
            }
        });

        this.confirmButton.setClickable(true);

        // FrameLayout draws children in the order they are added, so the bordered background sits
        // beneath the list, the button and the divider.
        addView(this.background);
        addView(this.deviceList);
        addView(this.confirmButton);
        addView(this.divider);

        layoutChildren();
    }
}
