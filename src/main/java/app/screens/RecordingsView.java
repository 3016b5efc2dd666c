/*
 * Shows the signed-in profile's recordings as a filterable, editable list. init builds the views,
 * fills the filter picker and starts loadRecordings. The reply is grouped by begin time, newest
 * first, into the recordings array, which updateVisibility filters into the adapter. Tapping a row
 * checks play permission and a two-minute minimum, then openRecording starts an authorization
 * request handled by PlaybackCheckCallback, which may call back into openContentDetails. The
 * navigation bar toggles edit mode, in which rows show a delete button that removes the recording
 * locally and asks the backend to delete it. The filter label opens the picker, whose onDone
 * re-filters the list.
 */
package app.screens;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.managers.RecorderManager;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.NavigationBar;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.views.common.PickerComponent;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.util2.DateUtils;
import config.Theme;
import app.api.ApiClient;
import ui.loading.ProcessingSpinner;
import util.JsonUtils;

import java.util.Collections;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingsView extends UIComponent implements NavigationBar.NavigationListener, PickerComponent.PickerListener {
	/**
	 * Parallel arrays: the label key at index i pairs with the filter value at index i. A value of
	 * -2 means no filtering, and filterRecordings matches the other values.
	 */
	private static String[]                        filterNames        = {"all_records", "not_recorded", "recorded", "recording_now", "failed"};
	private static int[]                           filterValues       = {-2, -1, 0, 1, 2};
	/**
	 * Kept recordings keyed by parsed begin time in descending order; each key holds every kept
	 * recording with that start. groupRecordings rebuilds it on each load.
	 */
	protected      TreeMap<Date, JSONArray>        recordingsByStart;
	private        RecyclerView                    recordingsList;
	private        LinearLayout                    listContainer;
	private        ProcessingSpinner               loadingView;
	private        NavigationBar                   filterPicker;
	private        PickerComponent                 filterPickerView;
	/**
	 * Value of the chosen filter; init sets it to -2 so everything is shown until the picker
	 * changes it.
	 */
	private        int                             selectedFilterValue;
	private        FormLabel                       emptyView;
	/**
	 * Flattened, newest-first list of kept recordings. The adapter also removes deleted entries
	 * from it, so re-filtering does not bring them back.
	 */
	private        JSONArray                       recordings;
	private        RecordingsAdapter               recordingsAdapter;
	/**
	 * Current picker selection, reapplied to the picker each time onRightTap opens it.
	 */
	private        JSONArray                       selectedFilters;
	/**
	 * EDIT means row taps open recordings and delete buttons are hidden; DONE means delete buttons
	 * show and row taps are ignored.
	 */
	private        EditMode                        editMode;
	/**
	 * Handle of the in-flight recordings query, cleared on reply or cancel so cancelLoading only
	 * cancels a live request.
	 */
	private        ApiClient                       pendingRequest;
	public RecordingsView(@NonNull Context context) {
		super(context);
	}

	/**
	 * Only cloud recordings (type 2) whose status is not -2 go on to playback. They also need a
	 * channelId whose channel the channel service knows, and then an authorization request for
	 * that channel's content id and type is sent, with the reply going to PlaybackCheckCallback.
	 * Non-cloud recordings and not-recorded cloud ones get an explanatory popup instead.
	 */
	private void openRecording(final JSONObject recording) {
		int status = recording.optInt("status");
		boolean cloudRecording = recording.has("type") && recording.optInt("type") == 2;
		boolean notRecorded = status == -2;
		String popupText;
		if (!cloudRecording) {
			popupText = "npvr_recording_only";
		} else if (!notRecorded) {
			if (recording.has("channelId")) {
				String channelId = recording.optString("channelId");
				JSONObject channelJson = BackendProxy.getInstance().channelService.getChannel(channelId);
				if (channelJson != null) {
					final ContentModel contentModel = new ContentModel();
					contentModel.content = channelJson;
					String pvrId = contentModel.getContentIdString();
					String contentType = contentModel.getContentTypeName();
					BackendProxy.getInstance().authorizationManager.requestAuthorization(pvrId, contentType, 8, 1, new PlaybackCheckCallback(this, contentModel, channelJson, recording));
				}
			}
			// Returns without a popup even when the channelId or channel lookup is missing, so the
			// tap then has no visible effect.
			return;
		} else {
			popupText = "no_recording_to_show";
		}
		showMessage(localize(popupText));
	}

	/**
	 * Builds picker entries shaped as name (localized label) plus value. On the first call the
	 * first entry, value -2, becomes the selection and the bar's label. Later calls keep the
	 * existing selection.
	 */
	private void setupFilters() {
		JSONArray filters = new JSONArray();
		for (int i = 0; i < filterNames.length; i++) {
			JSONObject filter = new JSONObject();
			JsonUtils.putString(filter, "name", localize(filterNames[i]));
			JsonUtils.putInt(filter, "value", filterValues[i]);
			JsonUtils.add(filters, filter);
		}

		if (selectedFilters == null) {
			JSONObject selectedFilter = filters.optJSONObject(0);
			selectedFilters = new JSONArray();
			JsonUtils.add(selectedFilters, selectedFilter);

			filterPicker.setLabelTitle(selectedFilter.optString("name"));
		}

		filterPickerView.setItems(filters, selectedFilters, false, false);
		filterPickerView.setPickerTitle(localize("filters"));
	}

	/**
	 * One-button popup whose listener callbacks do nothing, so it only informs.
	 */
	private void showMessage(String message) {
		PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext())
                .setTexts(message, localize("ok"))
                .setListener(new PopupFactory.PopupListener() {
					@Override
					public void onConfirm(PopupFactory.BasePopup basePopup) {

					}

					@Override
					public void onDismiss(PopupFactory.BasePopup basePopup) {

					}
				})
				);
	}

	@Override
	public void onCancel() {

	}

	/**
	 * Reverse of showLoading: the spinner is hidden and stopped and the filter bar, list and empty
	 * label come back.
	 */
	protected void showContent() {
		loadingView.setVisibility(GONE);
		loadingView.stopSpinning();
		listContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Picker confirmation. The first selected entry drives both the bar's label and
	 * selectedFilterValue. A null or empty selection leaves the filter value as it was but still
	 * refreshes the list.
	 */
	@Override
	public void onDone(JSONArray selectedItems) {
		if (selectedItems != null) {
			selectedFilters = selectedItems;
			filterPickerView.setSelectedItems(selectedItems);
			if (selectedItems.length() > 0) {
				JSONObject selectedItem = selectedItems.optJSONObject(0);
				if (selectedItem != null) {
					filterPicker.setLabelTitle(selectedItem.optString("name"));
					selectedFilterValue = selectedItem.optInt("value");
				}
			}
		}
		updateVisibility();
	}

	/**
	 * Statuses 0 and 1 count as scheduled and are sorted by end time rather than by their own
	 * value. Filter 0 takes scheduled items that have already ended and filter 1 those that have
	 * not. Other statuses must equal the filter exactly. Example: a status-1 recording that ended
	 * an hour ago shows under filter 0, not 1; a status-2 recording shows only under filter 2.
	 */
	private JSONArray filterRecordings(int status) {
		JSONArray filteredItems = new JSONArray();
		Date now = new Date();
		for (int i = 0; i < this.recordings.length(); i++) {
			JSONObject recording = this.recordings.optJSONObject(i);
			Date endTime = DateUtils.parseDate(recording.optString("endTime"));

			boolean isScheduledRecording = (recording.optInt("status") == 0
											|| recording.optInt("status") == 1);
			if (isScheduledRecording && status == 0 && endTime.before(now)) {
				JsonUtils.add(filteredItems, recording);
				continue;
			}

			if (isScheduledRecording && status == 1 && endTime.after(now)) {
				JsonUtils.add(filteredItems, recording);
				continue;
			}

			if (isScheduledRecording == false && recording.optInt("status") == status) {
				JsonUtils.add(filteredItems, recording);
				continue;
			}
		}

		return filteredItems;
	}

	/**
	 * The empty label shows when nothing was loaded or when the filter matches nothing. Filter -2
	 * hands the adapter the whole array, and any other value a freshly filtered copy.
	 */
	private void updateVisibility() {
		if (recordings.length() == 0) {
			recordingsList.setVisibility(GONE);
			emptyView.setVisibility(View.VISIBLE);
			return;
		}

		if (selectedFilterValue == -2) {
			recordingsList.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);

			recordingsAdapter.setItems(recordings);
			return;
		}

		JSONArray filteredItems = filterRecordings(selectedFilterValue);

		if (filteredItems.length() > 0) {
			recordingsList.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			recordingsAdapter.setItems(filteredItems);
		} else {
			recordingsList.setVisibility(GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds both recordings and recordingsByStart from the backend array. Null entries and
	 * entries without beginTime are dropped, and unless the account is the master profile so are
	 * entries of other profiles. Recordings with the same begin time share a key, with the later
	 * one in input order placed first. The keys are walked newest first to flatten them. Example:
	 * inputs A at 10:00, B at 12:00 and C at 10:00 give B, C, A.
	 */
	private JSONArray groupRecordings(final JSONArray recordings) {
		this.recordings = new JSONArray();
		// Reverse order makes key iteration below yield the latest start first.
		this.recordingsByStart = new TreeMap<>(Collections.reverseOrder());

		if (recordings != null && recordings.length() > 0) {
			String profileId = BackendProxy.getInstance().accountInfo.getProfileId();

			for (int i = 0; i < recordings.length(); i++) {
				JSONObject rec = recordings.optJSONObject(i);
				if (rec == null || !rec.has("beginTime")) {
					continue;
				}

				String recordingProfileId = JsonUtils.getString(rec, "profileId");
				if (!BackendProxy.getInstance().accountInfo.isMasterProfile()) {
					if (!recordingProfileId.equals(profileId)) {
						continue;
					}
				}

				Date date = DateUtils.parseDate(rec.optString("beginTime"));

				JSONArray groupedItems = new JSONArray();
				if (recordingsByStart.containsKey(date)) {
					JSONArray items = recordingsByStart.get(date);
					JsonUtils.add(groupedItems, rec);
					for (int j = 0; j < items.length(); j++) {
						JsonUtils.add(groupedItems, items.optJSONObject(j));
					}
				} else {
					JsonUtils.add(groupedItems, rec);
				}
				recordingsByStart.put(date, groupedItems);
			}
		}

		for (Date key : recordingsByStart.keySet()) {
			JSONArray items = recordingsByStart.get(key);

			for (int i = 0; i < items.length(); i++) {
				JsonUtils.add(this.recordings, items.optJSONObject(i));
			}
		}

		return this.recordings;
	}

	/**
	 * Shows the spinner, then queries the backend and handles the reply on the UI thread. A null
	 * reply counts as failure: the content comes back and a popup offers, on confirm, to leave the
	 * screen when it is in a navigation stack.
	 */
	protected void loadRecordings() {
		showLoading();
		pendingRequest = BackendProxy.getInstance().recorderManager.queryRecordings(new JsonArrayCallback() {
			@Override
			public void onResult(final JSONArray jsonArray) {
				// Cleared as soon as the reply arrives, before the UI work runs, so a later
				// cancelLoading has nothing to cancel.
				pendingRequest = null;

				RecordingsView.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (jsonArray != null) {
							recordings = groupRecordings(jsonArray);
							updateVisibility();
							RecordingsView.this.showContent();
						} else {
							RecordingsView.this.showContent();
							PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext())
									.setTexts(localize("request_failed"), localize("ok"))
									.setListener(new PopupFactory.PopupListener() {

												@Override
												public void onConfirm(PopupFactory.BasePopup basePopup) {
													if (RecordingsView.this.mNavigationView != null) {
														RecordingsView.this.popComponent(true);
													}
												}

												@Override
												public void onDismiss(PopupFactory.BasePopup basePopup) {

												}
											})
							);
						}
					}
				});
			}
		});
	}

	@Override
	public void cancelLoading() {
		super.cancelLoading();
		// A local copy keeps the null check and the cancel on the same handle even if the reply
		// clears the field in between.
		ApiClient request = pendingRequest;
		if (request != null) {
			request.cancel();
			pendingRequest = null;
		}
	}

	/**
	 * Builds a content-details payload and publishes it on the event bus as CONTENT_DETAILS;
	 * AuthorizationCallback calls it once authorization passes. A programId of "-1" copies the
	 * channel, or uses an empty object when the channel is unknown, with shouldLoadContent false.
	 * Any other programId gives a PROGRAM stub from programId and pvrName with shouldLoadContent
	 * true. Both kinds then get the recorder's stored recording, the recordingContent flag and the
	 * pvrId.
	 */
	protected void openContentDetails(final JSONObject recording) {
		if (recording == null) return;

		String recordingId = recording.optString("pvrId");
		try {
			JSONObject contentDetails = null;
			String programId = recording.optString("programId");
			RecorderManager recorderManager = BackendProxy.getInstance().recorderManager;
			if (programId.equals("-1")) {
				String channelId = recording.optString("channelId");
				JSONObject channel = BackendProxy.getInstance().channelService.getChannel(channelId);
				if (channel == null) {
					contentDetails = new JSONObject();
				} else {
					// Copies the channel through its JSON text, so the flags added here do not
					// change the object held by the channel service.
					contentDetails = new JSONObject(channel.toString());
					JsonUtils.putBoolean(contentDetails, "shouldLoadContent", false);
				}
			} else {
				contentDetails = new JSONObject();
				JsonUtils.putString(contentDetails, "id", recording.optString("programId"));
				JsonUtils.putString(contentDetails, "name", recording.optString("pvrName"));
				JsonUtils.putString(contentDetails, "type", "PROGRAM");
				JsonUtils.putBoolean(contentDetails, "shouldLoadContent", true);
			}

			JSONObject recordingContent = recorderManager.getRecording(recordingId);
			JsonUtils.putJson(contentDetails, "recorderContent", recordingContent);
			JsonUtils.putBoolean(contentDetails, "recordingContent", true);

			JsonUtils.putString(contentDetails, "pvrId", recording.optString("pvrId"));
			EventBus.publishWithData("CONTENT_DETAILS", contentDetails);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLeftTap() {

	}

	/**
	 * Implemented by the adapter and set on each row, so a row's delete button reaches the
	 * adapter's list.
	 */
	interface OnRecordingDeleteListener {
		void onDelete(JSONObject recordings);
	}

	/**
	 * Holds the array currently shown, filtered or not. editEnabled is only applied to rows when
	 * they are bound, so changing it needs a notifyDataSetChanged to show.
	 */
	private class RecordingsAdapter extends RecyclerView.Adapter<RecordingsAdapter.RecordingViewHolder> implements OnRecordingDeleteListener {
		public boolean     editEnabled;
		private JSONArray items;
		private Context   context;
		public RecordingsAdapter(Context context) {
			this.context = context;
			this.editEnabled = false;
		}

		/**
		 * Drops every item with this pvrId from the adapter list and from the screen's recordings.
		 * It then asks the backend to delete. The row disappears before the backend
		 * replies, and the reply is ignored. Items without a pvrId are kept.
		 */
		@Override
		public void onDelete(JSONObject item) {
			if (items == null || item == null || !item.has("pvrId") || item.optString("pvrId") == null) {
				return;
			}
			int count = items.length();
			JSONArray updatedItems = new JSONArray();
			String itemPvrId = item.optString("pvrId");
			int index = -1;
			for (int i = 0; i < count; i++) {
				JSONObject currentItem = items.optJSONObject(i);
				if (!currentItem.has("pvrId") || currentItem.optString("pvrId") == null || !currentItem.optString("pvrId").equals(itemPvrId)) {
					JsonUtils.add(updatedItems, currentItem);
					continue;
				}
				index = i;
			}
			items = updatedItems;
			// Walks backwards so removing an entry does not shift the indexes still to be checked.
			for (int i = recordings.length() - 1; i >= 0; i--) {
				if (itemPvrId.equals(recordings.optJSONObject(i).optString("pvrId"))) {
					recordings.remove(i);
				}
			}
			if (index != -1) {
				notifyItemRemoved(index);
			}

			BackendProxy.getInstance().recorderManager.deleteRecording(itemPvrId, new JsonObjectCallback() {
				@Override
				public void onResult(JSONObject jsonObject) {

				}
			});
		}

		/**
		 * Rows are recycled, so the listener and the delete visibility are set again on every
		 * bind.
		 */
		@Override
		public void onBindViewHolder(RecordingViewHolder holder, int position) {
			JSONObject itemData = items.optJSONObject(position);
			holder.item.deleteListener = this;
			holder.item.setDeleteVisible(editEnabled);
			holder.item.setData(itemData);
		}

		@Override
		public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Rows are built with the list's own context rather than the one given to the
			// constructor.
			context = parent.getContext();
			RecordingItemView itemView = new RecordingItemView(context);
			return new RecordingViewHolder(itemView);
		}

		/**
		 * Keeps the passed array by reference and redraws every row.
		 */
		public void setItems(JSONArray newItems) {
			items = newItems;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			if (items != null) {
				return items.length();
			}

			return 0;
		}

		public class RecordingViewHolder extends RecyclerView.ViewHolder {
			RecordingItemView item;

			public RecordingViewHolder(View view) {
				super(view);
				item = (RecordingItemView) view;
			}
		}
	}

	/**
	 * One row: title, duration, a details line with time span, date and status, and a source
	 * label, plus a delete button on the trailing side. On tablets the labels sit in one weighted
	 * horizontal row; on phones they stack vertically.
	 */
	private class RecordingItemView extends UIComponent {
		public OnRecordingDeleteListener deleteListener;
		private LinearLayout infoRow;
		private TextView  channelLabel;
		private TextView  titleLabel;
		private TextView  durationLabel;
		private ETSimpleButton deleteButton;
		private LinearLayout detailsRow;
		private TextView  subtitleLabel;
		private TextView  statusLabel;
		public RecordingItemView(@NonNull Context context) {
			super(context);
		}

		/**
		 * Also styles the screen's empty label each time a row is built.
		 */
		private void applyFonts() {
			applyFont(titleLabel, 3, 14, Color.WHITE);
			applyFont(durationLabel, 3, 12, Color.GRAY);
			applyFont(subtitleLabel, 3, 12, Color.GRAY);
			applyFont(statusLabel, 3, 12, Theme.colors.highlight);
			applyFont(channelLabel, 3, 12, Color.GRAY);
			applyFont(emptyView.getLabel(), 3, 12, Color.GRAY);
		}

		public void setDeleteVisible(boolean visible) {
			deleteButton.setVisibility(visible ? VISIBLE : GONE);
		}

		/**
		 * For Arabic the layout is mirrored: the detail order, padding, gravities and margins
		 * flip, and the delete button moves to the left. The 100 dp margin on title and duration
		 * is on the same side as the delete button, which starts hidden.
		 */
		@Override
		protected void init(Context context) {
			super.init(context);
			int buttonHeight = dpToPx(50);
			infoRow = new LinearLayout(context);
			titleLabel = new TextView(context);
			durationLabel = new TextView(context);
			subtitleLabel = new TextView(context);
			statusLabel = new TextView(context);
			channelLabel = new TextView(context);
			deleteButton = new ETSimpleButton(context);
			titleLabel.setLines(1);
			titleLabel.setEllipsize(TextUtils.TruncateAt.END);
            titleLabel.setMaxLines(1);

			detailsRow = new LinearLayout(context);
			boolean isArabic = isArabic();

			LinearLayout.LayoutParams detailsRowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			detailsRow.setOrientation(LinearLayout.HORIZONTAL);
			FrameLayout.LayoutParams infoRowParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			FrameLayout.LayoutParams deleteButtonParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
			if (isTablet()) {
                deleteButtonParams.setMargins(0, 0, dpToPx(15), 0);
			}
			if (isArabic) {
				statusLabel.setPadding(0, 0, dpToPx(10), 0);
				detailsRowParams.gravity = Gravity.RIGHT;
				detailsRow.setGravity(Gravity.RIGHT);
				infoRow.setGravity(Gravity.RIGHT);

				infoRowParams.gravity = Gravity.RIGHT;
				infoRowParams.setMargins(dpToPx(15), dpToPx(35), 0, 0);

				// Status is added first so it sits left of the subtitle, mirroring the order in
				// the else branch.
				detailsRow.addView(statusLabel);
				detailsRow.addView(subtitleLabel);

				labelParams.gravity = Gravity.RIGHT;
                labelParams.setMargins(dpToPx(100), 0, 0, 0);

                titleLabel.setLayoutParams(labelParams);
                durationLabel.setLayoutParams(labelParams);

				channelLabel.setGravity(Gravity.RIGHT);
				deleteButtonParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			} else {
				statusLabel.setPadding(dpToPx(10), 0, 0, 0);
				detailsRowParams.gravity = Gravity.LEFT;
				detailsRow.setGravity(Gravity.LEFT);
				infoRow.setGravity(Gravity.LEFT);
				infoRowParams.setMargins(0, dpToPx(35), dpToPx(15), 0);
				infoRowParams.gravity = Gravity.LEFT;
				detailsRow.addView(subtitleLabel);
				detailsRow.addView(statusLabel);

				labelParams.gravity = Gravity.LEFT;

				labelParams.setMargins(0, 0, dpToPx(100), 0);

                titleLabel.setLayoutParams(labelParams);
                durationLabel.setLayoutParams(labelParams);

                channelLabel.setGravity(Gravity.LEFT);
				deleteButtonParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			}

			deleteButton.setText(localize("delete_record"));
			deleteButton.getLabel().setGravity(Gravity.CENTER_VERTICAL);
			deleteButton.setLayoutParams(deleteButtonParams);
			detailsRow.setLayoutParams(detailsRowParams);
			infoRow.setLayoutParams(infoRowParams);
			infoRow.setWeightSum(1.0f);
			addView(infoRow);
			addView(deleteButton);
			deleteButton.hide();

			deleteButton.setTextColor(Theme.colors.destructive);
			if (isTablet()) {
				// infoRowParams is already attached to infoRow, so its margins change in place and
				// requestLayout makes them take effect.
				infoRowParams.setMargins(0, 0, dpToPx(15), dpToPx(0));
				deleteButton.setTextGravity(Gravity.CENTER);
				infoRow.requestLayout();

				LinearLayout.LayoutParams dataRowParams = new LinearLayout.LayoutParams(listContainer.getWidth() * 2, LayoutParams.MATCH_PARENT, 1.0f);
				dataRowParams.setMargins(0, 0, dpToPx(15), 0);

				LinearLayout dataRow = new LinearLayout(context);
				dataRow.setOrientation(LinearLayout.HORIZONTAL);
				dataRow.setLayoutParams(dataRowParams);
				// The child weights below add up to this sum: 0.25 + 0.15 + 0.5 + 0.2 = 1.1.
				dataRow.setWeightSum(1.1f);

				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, buttonHeight, 0.25f);
                titleLabel.setGravity(Gravity.CENTER_VERTICAL);
                titleLabel.setLayoutParams(titleParams);

				LinearLayout.LayoutParams durationParams = new LinearLayout.LayoutParams(0, buttonHeight, 0.15f);
                durationLabel.setGravity(Gravity.CENTER_VERTICAL);
                durationLabel.setLayoutParams(durationParams);

				LinearLayout.LayoutParams dataParams = new LinearLayout.LayoutParams(0, buttonHeight, 0.5f);
				detailsRow.setLayoutParams(dataParams);

				LinearLayout.LayoutParams channelParams = new LinearLayout.LayoutParams(0, buttonHeight, 0.2f);
                channelLabel.setGravity(Gravity.CENTER_VERTICAL);
                channelLabel.setLayoutParams(channelParams);

                channelLabel.setGravity(Gravity.END);
				// Both labels already got layout params when they were added to detailsRow, so
				// only their heights are set to match the 50 dp row.
				subtitleLabel.getLayoutParams().height = buttonHeight;
				subtitleLabel.setGravity(Gravity.CENTER_VERTICAL);
				statusLabel.getLayoutParams().height = buttonHeight;
				statusLabel.setGravity(Gravity.CENTER_VERTICAL);

				dataRow.addView(titleLabel);
				dataRow.addView(durationLabel);
				dataRow.addView(detailsRow);
				dataRow.addView(channelLabel);
				infoRow.addView(dataRow);
			} else {
				deleteButton.setTextGravity(Gravity.CENTER);
				infoRow.setOrientation(LinearLayout.VERTICAL);
				infoRow.addView(titleLabel);
				infoRow.addView(durationLabel);
				infoRow.addView(detailsRow);
				infoRow.addView(channelLabel);
			}

			applyFonts();

			setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			deleteButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
				@Override
				public void onTap(UIComponent button) {
					// Sends whatever data the row is bound to now, so a recycled row deletes the
					// recording it currently shows.
					JSONObject recording = RecordingItemView.this.getData();
					if (RecordingItemView.this.deleteListener != null) {
						deleteListener.onDelete(recording);
					}

				}
			});
			// The row takes its drawable state, such as pressed, from its parent.
			setDuplicateParentStateEnabled(true);
		}

		/**
		 * Duration is whole minutes, truncated; for example 10:00 to 11:29:59 gives 89. Status
		 * text follows the clock: recording while now is strictly between begin and end, recorded
		 * after the end, scheduled before the begin. A status of 2 then overrides it with failed.
		 * The source label is the localized cloud storage name for type 2, otherwise deviceId.
		 */
		@Override
		public void setData(JSONObject data) {
			super.setData(data);
			String beginTime = data.optString("beginTime");
			String endTime = data.optString("endTime");
			Date startDate = DateUtils.parseDate(beginTime);
			Date endDate = DateUtils.parseDate(endTime);

			String subtitle = DateUtils.formatTime(beginTime) + " - " + DateUtils.formatTime(endTime);
			String date = DateUtils.formatDate(beginTime);
			int duration = (int) ((endDate.getTime() - startDate.getTime()) / 60000);
			String duruationText = localize("record_duration").replace("$min", String.valueOf(duration));
			durationLabel.setText(duruationText);
			Date now = new Date();

			if (now.after(startDate) && now.before(endDate)) {
				statusLabel.setText(localize("recording_now"));
				statusLabel.setTextColor(Theme.colors.highlight);
			} else if (now.after(endDate)) {
				statusLabel.setText(localize("recorded"));
				statusLabel.setTextColor(Color.GRAY);
			} else if (now.before(startDate)) {
				statusLabel.setText(localize("scheduled"));
				statusLabel.setTextColor(Color.GRAY);
			}
			String channel = data.has("type") && data.optInt("type") == 2 ? Theme.getString("cloud_storage").toUpperCase() : data.optString("deviceId");
			ContentModel model = new ContentModel();
			model.content = data;
			String recordingName = model.getPvrName();
            titleLabel.setText(recordingName);
			// The leading or trailing bar separates the subtitle from the status label that sits
			// beside it in each layout direction.
			String subtitleString = " | " + subtitle + " | " + date;
			if (isArabic()) {
				subtitleLabel.setText(subtitleString);

			} else {
				subtitleString = date + " | " + subtitle + " |";
				subtitleLabel.setText(subtitleString);
			}
			if (data.optInt("status") == 2) {
				statusLabel.setText(localize("failed"));
				statusLabel.setTextColor(Color.GRAY);
			}

			channelLabel.setText(channel);

			ViewGroup.LayoutParams containerParams = infoRow.getLayoutParams();
			// An unspecified measure gives the button's natural width for the margin below, even
			// before any layout pass.
			deleteButton.measure(0,0);
			if (containerParams instanceof FrameLayout.LayoutParams) {
				FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)containerParams;
				// Runs after setDeleteVisible in onBindViewHolder, so the margin on the delete
				// button's side follows the current edit state: 15 dp, or 20 dp plus the button width.
				int sideMargin;
				if (deleteButton.isHidden()) {
					sideMargin = dpToPx(15);
				} else {
					sideMargin = dpToPx(20) + deleteButton.getMeasuredWidth();
				}
				if (isArabic()) {
					frameParams.leftMargin = sideMargin;
				} else {
					frameParams.rightMargin = sideMargin;
				}
			}
		}
	}

	private enum EditMode {
		EDIT, DONE
	}

	/**
	 * Order matters: fields and views must exist before layoutViews, before setupFilters, which
	 * sets the bar's label, and before loadRecordings, which toggles loadingView and
	 * listContainer. editMode starts at EDIT, and viewWillAppear resets it again.
	 */
	@Override
	public void init(Context context)  {
		super.init(context);
		selectedFilterValue = -2;
		recordings = new JSONArray();
		loadingView = ProcessingSpinner.create(context);
		pendingRequest = null;

		filterPickerView = new PickerComponent(context);
		emptyView = new FormLabel(context);
		FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		emptyView.setText(localize("no_record_found"));
		applyFont(emptyView.getLabel(), 3, 14, Color.WHITE);
		emptyView.setLayoutParams(labelParams);
		emptyView.setVisibility(VISIBLE);

		recordingsList = new RecyclerView(context);
		listContainer = new LinearLayout(context);
		filterPicker = new NavigationBar(context);
		filterPicker.hideLeftArrow();
		filterPicker.listener = this;
		filterPickerView.listener = this;
		layoutViews();

		listContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
		recordingsList.setLayoutManager(layoutManager);
		recordingsList.setVisibility(GONE);
		recordingsAdapter = new RecordingsAdapter(context);
		recordingsList.setAdapter(recordingsAdapter);

		addView(loadingView);
		addView(listContainer);
		listContainer.addView(filterPicker);
		listContainer.addView(recordingsList);
		listContainer.addView(emptyView);

		setupFilters();
		loadRecordings();
		editMode = EditMode.EDIT;
		recordingsList.addOnItemTouchListener(new ItemTouchDetector(context, recordingsList, new ItemTouchDetector.ItemListener() {
			@Override
			public void onItemLongPress(View childView, int position) {

			}

			@Override
			public void onItemClick(View childView, int position) {
				// While delete buttons are showing, row taps do nothing.
				if (editMode == EditMode.DONE) {
					return;
				}
				RecordingItemView view = (RecordingItemView) childView;
				JSONObject recording = view.getData();
				ContentModel contentModel = new ContentModel();
				contentModel.content = recording;
				if (!contentModel.isPlayEnabled()) {
					App.instance.showPopup(localize("record_play_disabled"), false);
					return;

				} 
				
				Date now = new Date();
				Date recordEnd = DateUtils.parseDate(recording.optString("endTime"));
				Date recordStart = DateUtils.parseDate(recording.optString("beginTime"));
				// The recorded span ends at now while recording and at the end time once finished.
				// Example: with begin 10:00, end 11:00 and now 10:01:30 the span is 90 s and
				// playback is refused; at now 12:00 the span is 60 minutes and playback goes on. A
				// begin time in the future fails the first test and is not refused here.
				Date recordDate = now.after(recordEnd) ? recordEnd : now;
				// Refuse playback while at most two minutes have been recorded
				if (recordDate.getTime() > recordStart.getTime() && Math.abs(recordDate.getTime() - recordStart.getTime()) <= 2 * 60 * 1000) {
					// Any open popup is closed first, so this message shows alone.
					PopupManager.getInstance().dismissAll();
					PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext())
							.setTexts(localize("recording_too_short_for_playback"), localize("ok"))
							.setListener(new PopupFactory.PopupListener() {
								@Override
								public void onConfirm(PopupFactory.BasePopup basePopup) {

								}

								@Override
								public void onDismiss(PopupFactory.BasePopup basePopup) {

								}
							})
							, true);
					return;
				}
				RecordingsView.this.openRecording(recording);
			}
		}));
	}

	/**
	 * The whole list container, filter bar included, is hidden while the spinner runs.
	 */
	protected void showLoading() {
		loadingView.startSpinning();
		loadingView.setVisibility(VISIBLE);
		listContainer.setVisibility(View.GONE);
	}

	/**
	 * Picker and list both sit Theme.topInset plus 5 dp from the top; the spinner is a centered 50
	 * dp square.
	 */
	private void layoutViews() {
		FrameLayout.LayoutParams filterPickerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		filterPickerParams.setMargins(dpToPx(10), dpToPx(Theme.topInset + 5), dpToPx(10), 0);
		filterPickerView.setLayoutParams(filterPickerParams);

		loadingView.setFrame(0, 0, dpToPx(50), dpToPx(50), Gravity.CENTER);

		FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		listParams.setMargins(dpToPx(20), dpToPx(Theme.topInset + 5), dpToPx(20), 0);
		listParams.gravity = Gravity.CENTER_HORIZONTAL;
		listContainer.setLayoutParams(listParams);
	}

    @Override
    public void onLabelTap() {
        // Tapping the filter label acts like the right arrow and opens the picker.
        this.onRightTap();
    }

	/**
	 * Id 0 cancels any pending query and leaves the screen when it is in a navigation stack. Id 1
	 * flips edit mode, swapping the button text and the adapter's delete flag, then rebinds every
	 * row so the delete buttons appear or vanish.
	 */
	@Override
	public void onNavBarClick(int id,  JSONObject data) {
		super.onNavBarClick(id, data);
		switch (id) {
			case 0: {
				if (mNavigationView != null) {
					cancelLoading();
					popComponent(true);
				}
				break;
			}
			case 1: {
				if (recordingsAdapter == null) {
					return;
				}
				switch (editMode) {
					case EDIT: {
						recordingsAdapter.editEnabled = true;
						mNavigationView.setRightButtonText(localize("done"));
						editMode = EditMode.DONE;
						break;
					}
					case DONE: {
						recordingsAdapter.editEnabled = false;
						mNavigationView.setRightButtonText(localize("edit"));
						editMode = EditMode.EDIT;
						break;
					}
				}
				recordingsAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Each time the screen appears it resets the shared navigation bar to this screen's title and
	 * Edit button and leaves edit mode, so delete buttons are hidden on return.
	 */
	@Override
	public void viewWillAppear(Boolean animate) {
		super.viewWillAppear(animate);
		EventBus.publish("EXIT_FULLSCREEN");
		mNavigationView.sharedParams.hide();
		mNavigationView.rightArrow.reset();
		mNavigationView.rightArrow.clearIcon();
		mNavigationView.rightArrow.setTitle(localize("recordings_capital"));
		mNavigationView.setRightButtonText(localize("edit"));
		editMode = EditMode.EDIT;
		recordingsAdapter.editEnabled = false;
		recordingsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRightTap() {
		// The picker is pushed first, then the kept selection is reapplied to it.
		pushComponent(this.filterPickerView, true);
		filterPickerView.setSelectedItems(selectedFilters);
	}
}
