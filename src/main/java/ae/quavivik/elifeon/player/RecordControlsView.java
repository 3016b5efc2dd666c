/*
 * Builds a recording panel: a title, a selector for the recording option, and a row holding the
 * record button and a secondary button. These sit in a 320dp column centred over a clickable
 * overlay, with a spinner and an error label on top. Tapping the selector opens a FilterPicker, as
 * a popover on tablets or added inline on phones, and a picked selection replaces options. Tapping
 * the record button flips its tag between "start" and "stop" and reports the first option's value
 * to the RecordListener. setData loads the given JSON into the shared ContentModel, which
 * layoutControls reads to choose the initial record state.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.backend.managers.RecorderManager;
import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETIconLabelButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.SelectorButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import config.Theme;
import ui.loading.ProcessingSpinner;
import app.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for creating the record button and a drop-down selector to select the recording period
 */

public class RecordControlsView extends UIComponent {
    private LinearLayout contentLayout;
    private FormLabel titleView;
    private SelectorButton selector;
    public ETIconLabelButton recordButton;
    public ETButton secondaryButton;
    private LinearLayout buttonRow;
    private FilterPicker optionsPanel;
    /**
     * The current recording choices, read as JSON objects with "name" and "value"; replaced by
     * each non-empty picker selection.
     */
    private JSONArray options;
    /**
     * Passed to the picker together with options each time it opens.
     */
    private JSONArray items;
    private String channelId;
    private String subtitle;
    private int channelNumber;
    private int selectedPosition;
    /**
     * Value reported to the listener; refreshed from the first option on every record tap, so it
     * stays null while options is null or empty.
     */
    private String selectedValue;
    private ProcessingSpinner loader;
    public FrameLayout overlay;
    private FormLabel errorLabel;
    /**
     * Pending requests that cancelLoading cancels and clears.
     */
    private ApiClient requestCanceller;
    private ApiClient secondaryCanceller;
    private String contentId;
    private ContentModel content;
    public RecordListener listener;

    public RecordControlsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Hide the loader and show the page content
     */
    private void showContent() {
        // Runs on the UI thread, since view visibility must be changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.hide();
                contentLayout.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Set positions and layout measurements
     */
    protected void layoutControls() {
        LayoutParams fl = new LayoutParams(dpToPx(320), LayoutParams.WRAP_CONTENT);
        fl.gravity = Gravity.CENTER_HORIZONTAL;
        contentLayout.setLayoutParams(fl);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        ll.gravity = Gravity.CENTER_HORIZONTAL;
        ll.setMargins(0, dpToPx(15), 0, 0);
        titleView.setLayoutParams(ll);

        ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
        ll.setMargins(0, dpToPx(25), 0, 0);
        selector.setLayoutParams(ll);

        // Arabic mirrors the layout: the selector uses its left layout and the record button's
        // content moves to the start.
        if (isArabic()) {
            selector.applyLeftLayout();
            recordButton.setStartGravity();
        } else {
            selector.applyRightLayout();
            recordButton.setEndGravity();
        }

        // The selector shares this panel's navigation view.
        selector.mNavigationView = mNavigationView;

        ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setMargins(0, dpToPx(50), 0, 0);
        buttonRow.setLayoutParams(ll);

        ll = new LinearLayout.LayoutParams(0, dpToPx(50));
        ll.weight = 1;
        ll.setMargins(0, 0, dpToPx(15), 0);
        recordButton.setLayoutParams(ll);
        recordButton.setColors(Color.WHITE, Color.WHITE);

        // The initial tag follows the recorder: "stop" if the current program is recording,
        // otherwise "start", and "start" without content or a current program. Only setData
        // assigns content, so the recorder is consulted only when data was set before this runs.
        if (content != null && content.getCurrentProgram() != null) {
            String programId = content.getCurrentProgram().optString("id");
            if (programId != null) {
                recordButton.setTag(BackendProxy.getInstance().recorderManager.getProgramStatus(programId) == RecorderManager.RecorderStatus.RECORDING ? "stop" : "start");
                recordButton.setText(localize(recordButton.getTag().toString()));
            }
            else recordButton.setTag("start");
        }
        else recordButton.setTag("start");

        recordButton.setOnTapListener(new ETSimpleButton.TapListener() {
            @Override
            public void onTap(UIComponent view) {
                String tag = recordButton.getTag().toString();
                recordButton.setColors(Color.WHITE, Color.WHITE);

                // The tag is flipped and relabelled before the listener runs, without waiting for
                // any result. Both branches first take the first option's value, so the reported
                // value is the first entry of the latest selection.
                switch (tag) {
                    case "start":
                        recordButton.setTag("stop");
                        recordButton.setText(localize("stop"));
                        if (options != null && options.length() > 0)
                            selectedValue = options.optJSONObject(0).optString("value");
                        if (listener != null)
                            listener.onRecordStarted(selectedValue);
                        break;

                    case "stop":
                        recordButton.setTag("start");
                        recordButton.setText(localize("start"));
                        if (options != null && options.length() > 0)
                            selectedValue = options.optJSONObject(0).optString("value");
                        if (listener != null)
                            listener.onRecordStopped(selectedValue);
                        break;

                    // An unknown tag returns early, leaving the subscribe prompt open.
                    default:
                        return;
                }
                // Every handled tap also dismisses the playback view's subscribe prompt.
                PlaybackView.getInstance().dismissSubscribePrompt();
            }
        });

        ll = new LinearLayout.LayoutParams(0, dpToPx(50));
        ll.weight = 1;
        ll.gravity = Gravity.RIGHT;
        ll.setMargins(dpToPx(15), 0, 0, 0);
        secondaryButton.setLayoutParams(ll);

        fl = new LayoutParams(dpToPx(44), dpToPx(44));
        fl.gravity = Gravity.CENTER;
        loader.setLayoutParams(fl);

        fl = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fl.gravity = Gravity.CENTER;
        errorLabel.setLayoutParams(fl);
        errorLabel.setText(localize("request_failed"));

        fl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(fl);
        overlay.setBackgroundColor(Theme.colors.overlayBackground);
        // Clickable so taps land on the overlay rather than on views beneath the panel.
        overlay.setClickable(true);
    }

    @Override
    public void cancelLoading() {
        // Shows the content again and cancels both requests; clearing the references makes a
        // repeated call skip the cancels.
        super.cancelLoading();
        showContent();
        if (requestCanceller != null)
            requestCanceller.cancel();
        if (secondaryCanceller != null)
            secondaryCanceller.cancel();
        requestCanceller = null;
        secondaryCanceller = null;
    }

    /**
     * Set the user interface objects
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        titleView = new FormLabel(context);
        selector = new SelectorButton(context);
        recordButton = new ETIconLabelButton(context);
        secondaryButton = new ETButton(context);

        buttonRow = new LinearLayout(context);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);

        optionsPanel = new FilterPicker(context);
        loader = new ProcessingSpinner(context);
        overlay = new FrameLayout(context);
        errorLabel = new FormLabel(context);
        // The error label starts hidden; its text is set in layoutControls.
        errorLabel.hide();

        contentLayout.addView(titleView);
        contentLayout.addView(selector);
        contentLayout.addView(buttonRow);

        buttonRow.addView(recordButton);
        buttonRow.addView(secondaryButton);

        selector.setOnTapListener(new ETSimpleButton.TapListener() {
            @Override
            public void onTap(UIComponent view) {
                // Detached first because a view can have only one parent, and the phone path adds
                // it again below.
                optionsPanel.removeFromParent();
                // Loaded on every open so the picker reflects the latest options.
                optionsPanel.setFilterData(items, options);

                if (RecordControlsView.this.isTablet()) {
                    PopupFactory.PopOverView suggestionsPopup = PopupFactory.createPopOverView(RecordControlsView.this.getContext());
                    suggestionsPopup.setAnchor(selector, PopupFactory.PopOverView.PathType.UP_CENTER);
                    suggestionsPopup.showContent(optionsPanel, dpToPx(Theme.popoverWidth), dpToPx(300), dpToPx(300));
                    PopupManager.getInstance().show(suggestionsPopup);
                }
                else {
                    optionsPanel.layoutByLocale();
                    addView(optionsPanel);
                }
            }
        });

        // Tapping the picker's overlay closes it the same way it was opened: dismissing the popup
        // on tablets, detaching it on phones.
        optionsPanel.overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTablet())
                    PopupManager.getInstance().dismiss();
                else
                    optionsPanel.removeFromParent();
            }
        });

        optionsPanel.listener = new FilterPicker.PickerListener() {
            @Override
            public void onCancel() {
                if (isTablet())
                    PopupManager.getInstance().dismiss();
                else
                    optionsPanel.removeFromParent();
            }

            @Override
            public void onSelect(JSONArray selection) {
                // A selection is applied only when it has entries. It replaces
                // options entirely, and its first entry's name is shown on the selector.
                if (selection != null && selection.length() > 0) {
                    options = selection;
                    String key = options.optJSONObject(0).optString("name");
                    selector.setValue(key);
                }

                // Closes the picker even when the selection was empty and changed nothing.
                if (isTablet())
                    PopupManager.getInstance().dismiss();
                else
                    optionsPanel.removeFromParent();
            }
        };

        // Add order sets stacking: the overlay at the back, then the content, then the spinner and
        // error label on top.
        addView(overlay);
        addView(contentLayout);
        addView(loader);
        addView(errorLabel);

        // Layout runs once here, so the record tag chosen from content is fixed at this point.
        layoutControls();
    }

    public interface RecordListener {
        /**
         * Both methods receive the selected option value, named duration here.
         */
        void onRecordStarted(String duration);
        void onRecordStopped(String duration);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // Writes the data into the shared ContentModel instance, replacing its content for every
        // other reader of that model.
        content = ContentModel.getInstance();
        content.content = data;
        contentId = content.getContentIdString();
        // parseInt throws NumberFormatException when the channel number is not a plain integer.
        channelNumber = Integer.parseInt(content.getChannelNumber());
        channelId = content.getStartTime();
        subtitle = content.getEndTime();
        // -1 marks that no position is selected.
        selectedPosition = -1;
    }
}
