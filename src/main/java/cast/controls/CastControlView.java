/*
 * Builds one shared cast control panel below the top bar, with a poster image, a title, a progress
 * bar, previous/play/next buttons and a swipe strip. setData parses the given content into a
 * ContentModel and shows its title and logo. It then takes the first device in DeviceRegistry and
 * starts the cast there, at a bookmark position looked up by channel or content id. For live
 * channels it also asks the backend for the current program, which then refreshes the bar and the
 * title. Each backend request is held in a field until its reply clears it, so a new request
 * either cancels the pending one or is skipped. The panel also listens for CAST_DISCONNECTED: it
 * hides itself and may send a bookmark request for the channel that was playing.
 */
package cast.controls;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.multiRoom.BaseDevice;
import ae.quavivik.elifeon.multiRoom.DeviceRegistry;
import ae.quavivik.elifeon.player.PlaybackProgressView;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.api.ApiClient;
import app.api.ImageLoader;
import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import callbacks.SuccessCallback;
import app.reminder.EventBus;
import app.util.Logger;

import com.connectsdk.service.command.ServiceCommandError;
import com.huawei.phone.elife.R;

import org.json.JSONArray;
import org.json.JSONObject;

import config.Theme;
import util.JsonUtils;

	/**
	 * UI component for Cast plugin
	 *
	 */
	public class CastControlView extends UIComponent implements BaseDevice.DeviceInfo, PlaybackProgressView.ScrubListener, EventBus.Listener {
		
		/**
		 * Shared panel set by createInstance; getInstance returns null until the first call.
		 */
		private static CastControlView instance;

		
		protected FormLabel titleOverlay;
		public IconButton extraButton;
		protected LinearLayout buttonRow;
		protected CastLiveSeekBar liveSeekBar;
		protected CastHeaderView hideTimer;
		protected IconButton fullscreenButton;
		protected IconButton playButton;
		protected IconButton previousButton;
		protected IconButton nextButton;
		protected CastSwipeView swipeView;
		/**
		 * Signed step that the previous and next buttons send to the device with setVolumeStep; it
		 * starts at 1, so the first tap on either button sends -2 or 2.
		 */
		protected int seekStep = 1;
		protected boolean liveMode = false;
		public boolean playing, castActive = false;
		protected boolean seeking = false;
		public boolean ready;
	    /**
	     * Last content data given through setData, setOfflineData or setupOfflineData, or
	     * refreshed by updateTitleAndImage; getOfflineData returns it.
	     */
	    private JSONObject offlineData;
		protected ContentModel content;
		protected ImageView imageView;
		public String mediaUrl;
		
		/**
		 * Each request field stays set until its reply arrives: requestChannelProgram cancels a
		 * pending epgRequest, while fetchCurrentProgram does nothing while programRequest is set.
		 */
		protected ApiClient epgRequest, programRequest;
	
		protected String channelImageUrl;
		protected String channelName;
		protected ApiClient channelRequest;
		/**
		 * Reply of the channel lookup in setData, kept so the disconnect handler can compare its
		 * first entry's channel code with the disconnected channel.
		 */
		protected JSONArray channelList;
		protected int channelNumber;

		/**
		 * A playbackPosition of zero makes the disconnect handler stop early; durationMs scales
		 * the scrub fraction in onSeeking.
		 */
		protected long playbackPosition, durationMs;
		protected BaseDevice device;

		protected String titleText;

		public CastControlView(@NonNull Context context) {
			super(context);
		}

		/**
		 * The first call builds the view, and so does a call from another context (an activity
		 * made again), so that the panel follows the live activity. The old panel stops listening.
		 */
		public static void createInstance(Context context) {
			// Contexts are compared by reference, so any different Context object, even for the
			// same kind of activity, builds a new panel.
			if(instance == null || instance.getContext() != context) {
				if(instance != null) EventBus.unsubscribe(instance);
				instance = new CastControlView(context);
			}
		}

		public static CastControlView getInstance() {
			return instance;
		}

		@Override
		public void onSeeking(float position) {
			seeking = true;
			// The bar gives a 0..1 fraction: for example 0.25 with durationMs 3600000 sets a start
			// time of 900000.
			liveSeekBar.setStartTime((int) (position * durationMs));
		}
	
		@Override
		public void onSeekEnd(float position) {
			seeking = false;
			// The released bar fraction goes to the device's setVolume; with no device picked,
			// releasing only clears the seeking flag.
			if(device != null) device.setVolume(position);
		}

		
	
		protected void requestChannelProgram(String channelId, int time1, int time2) {
			// Only one such request is kept: a pending one is cancelled first. The channel id and
			// the two ints go to bookmarkService.addBookmark, and the reply is used only to clear
			// the field.
			if(epgRequest != null) {
				epgRequest.cancel();
				epgRequest = null;
			}
		
			epgRequest = BackendProxy.getInstance().bookmarkService.addBookmark(channelId, time1, time2 , new JsonObjectCallback() {
				@Override
				public void onResult(JSONObject programList) {
					epgRequest = null;
				}
			});
		}
	
		/**
		 * Disables the previous, play and next buttons and dims them to half opacity; setData and
		 * setupOfflineData use this for live content.
		 */
		protected void disableControls() {
			previousButton.setEnabled(false);
			previousButton.setAlpha(0.5f);
			nextButton.setEnabled(false);
			nextButton.setAlpha(0.5f);
			playButton.setEnabled(false);
			playButton.setAlpha(0.5f);
		}
	
		protected void enableControls() {
			previousButton.setEnabled(true);
			previousButton.setAlpha(1);
			nextButton.setEnabled(true);
			nextButton.setAlpha(1);
			playButton.setEnabled(true);
			playButton.setAlpha(1);
		}
		
		/**
		 * Requests the current program of the current content's channel
		 */
		protected void fetchCurrentProgram() {
			
			// While a program request is pending, further calls return here without sending again
			// and without showing loading.
			if (programRequest != null) {
				return;
			}
			
			hideTimer.startLoading();
			
			// Without parsed content no request is sent.
			if (content != null && content.content != null) {
				final String channelId = content.getChannelId();
				final JSONArray channels = new JSONArray();
				channels.put(channelId);
	            programRequest = BackendProxy.getInstance().playBillLoader.fetchCurrentPrograms(channels, new JsonArrayCallback() {
	                @Override
	                public void onResult(JSONArray content) {
	                    // The reply comes off the UI thread.
	                    runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                            hideTimer.stopLoading();
	                        }
	                    });
	                	// Clearing the field lets the next fetchCurrentProgram send a new request.
	                	programRequest = null;
	                	// Channel info comes from the local channel service, using the id captured
	                	// before the request.
	                	JSONObject channelInfo = BackendProxy.getInstance().channelService.getChannel(channelId);
	                	if (content != null && content.length() > 0) {
	                		// The reply holds one program list per requested channel. Only one
	                		// channel was sent, so only index 0 is read, and its first entry is
	                		// stored as the current program.
	                		JSONArray programs = content.optJSONArray(0);
	                		if (programs.length() > 0) {
		                		JsonUtils.putObject(channelInfo, "currentProgram", programs.optJSONObject(0));
		                		JsonUtils.putArray(channelInfo, "currentProgramList", programs);
	                			// CastControlView.this is needed because the callback parameter
	                			// named content hides the field. The channel info, now holding
	                			// currentProgram and currentProgramList, replaces the content
	                			// data, so updateTitleAndImage reparses it.
	                			CastControlView.this.content.content = channelInfo;
		                		setCurrentData(channelInfo);
				                updateTitleAndImage();
	                		}
	                	}
	                }
	            });
			}
		}
		
		/**
		 * Requests the channel info of the given channel id
		 *
		 * @param channelId     The channel id
		 * @param callback      Receives the result, may be null
		 */
		protected void fetchChannelInfo(String channelId, final JsonArrayCallback callback) {
			// A pending lookup is cancelled so that only the latest channel's reply reaches a
			// callback.
			if (channelRequest != null) {
				channelRequest.cancel();
				channelRequest = null;
			}
			
			channelRequest = BackendProxy.getInstance().similarContentService.fetchChannel(channelId, new JsonArrayCallback() {
				@Override
				public void onResult(JSONArray content) {
					channelRequest = null;
					if(callback != null) callback.onResult(content);
				}
			});
		}
		
		/**
		 * Set the size and position for each of the views
		 */
		protected void layoutViews() {
			// Sizes are in dp. The image column is imageWidth = 52 wide plus imageGap = 15 of gap, so
			// the title, seek bar and header start 67dp from the left.
			int iconButtonSize = dpToPx(40);
			int imageWidth = dpToPx(52);
			int imageGap = dpToPx(15);
			int smallGap = dpToPx(5);
			int seekBarTop = dpToPx(30);
			int imageLeft = dpToPx(5);
			FrameLayout.LayoutParams lp;

			lp = new FrameLayout.LayoutParams(imageWidth, dpToPx(80));
			lp.setMargins(imageLeft, dpToPx(5), 0, 0);
			imageView.setLayoutParams(lp);

			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// The title starts right of the image column and leaves iconButtonSize + imageGap =
			// 55dp free on the right.
			lp.setMargins(imageWidth + imageGap, dpToPx(5), iconButtonSize + imageGap, 0);
			titleOverlay.setLayoutParams(lp);

			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(65));
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			// The top margin is seekBarTop - 5 = 25dp.
			lp.setMargins(imageWidth + imageGap, 0 + seekBarTop - dpToPx(5), imageWidth + imageGap, 0);
			liveSeekBar.setLayoutParams(lp);
	
			lp = new FrameLayout.LayoutParams(iconButtonSize, iconButtonSize);
			lp.gravity = Gravity.BOTTOM;
			// This centres the button under the 52dp image column and adds smallGap:
			// (52 - 40) / 2 + 5 = 11dp.
			lp.setMargins((imageWidth - iconButtonSize)/2 + smallGap, 0, 0, smallGap);
			extraButton.setLayoutParams(lp);
	
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			// Top of the button row = seekBarTop + iconButtonSize + 15 = 85dp, which puts it below
			// the seek bar.
			lp.setMargins(0, seekBarTop + iconButtonSize+ dpToPx(15), 0, smallGap);
			buttonRow.setLayoutParams(lp);
	
			int buttonSize = dpToPx(55);
			LinearLayout.LayoutParams buttonLp;
			buttonLp = new LinearLayout.LayoutParams(buttonSize , buttonSize);
			previousButton.setLayoutParams(buttonLp);
			
			buttonLp = new LinearLayout.LayoutParams(buttonSize, buttonSize);
			playButton.setLayoutParams(buttonLp);
	
			buttonLp = new LinearLayout.LayoutParams(buttonSize, buttonSize);
			nextButton.setLayoutParams(buttonLp);
	
			lp = new FrameLayout.LayoutParams(iconButtonSize, dpToPx(135));
			lp.gravity = Gravity.RIGHT;
			lp.setMargins(0, dpToPx(10), imageGap, smallGap);
			// The swipe strip is 40dp wide and 135dp tall, set 15dp in from the right edge.
			swipeView.setLayoutParams(lp);
	
			lp = new FrameLayout.LayoutParams(iconButtonSize, iconButtonSize);
			lp.gravity = Gravity.RIGHT;
			lp.setMargins(0, seekBarTop + iconButtonSize, iconButtonSize + imageGap, 0 + smallGap);
			fullscreenButton.setLayoutParams(lp);
	
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			lp.setMargins(imageWidth + imageGap, 0, 0, 0);
			hideTimer.setLayoutParams(lp);

			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// The panel spans the full width and starts below the top bar, whose height Theme
			// gives in dp.
			lp.setMargins(0, dpToPx(Theme.topBarHeight), 0, 0);
			setLayoutParams(lp);
		}
		
		/**
		 * Clears the labels of the previous/next buttons
		 */
		protected void clearButtonLabels() {
			int ds = dpToPx(15);
			// Labels are emptied using a 15dp size value; the play tap also does this before
			// toggling.
			previousButton.setLabel("", ds);
			nextButton.setLabel("", ds);
		}
		
		/**
		 * Creates and set up all the views
		 *
		 * @param context The application context
		 */
		@Override
		protected void init(final Context context) {
			super.init(context);
			
			imageView = new ImageView(context);
			titleOverlay = new FormLabel(context);
			buttonRow = new LinearLayout(context);
			liveSeekBar = new CastLiveSeekBar(context);
			fullscreenButton = new IconButton(context);
			playButton = new IconButton(context);
			previousButton = new IconButton(context);
			nextButton = new IconButton(context);
			swipeView = new CastSwipeView(context);
			extraButton = new IconButton(context);
			hideTimer = new CastHeaderView(context);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);

			extraButton.setIcon(R.drawable.extra_icon, 0);
			extraButton.setIconLayout(dpToPx(15), dpToPx(13), Gravity.CENTER);
			
			fullscreenButton.setIcon(R.drawable.enter_fs, 0);
			fullscreenButton.setIconLayout(dpToPx(15), dpToPx(15), Gravity.CENTER);

			int ds = dpToPx(50);
			playButton.setIcon(R.drawable.play_button, 0);
			playButton.setIconLayout(ds, ds, Gravity.CENTER);

			previousButton.setIcon(R.drawable.previous, 0);
			previousButton.setIconLayout(dpToPx(25), dpToPx(25), Gravity.CENTER);

			nextButton.setIcon(R.drawable.next, 0);
			nextButton.setIconLayout(dpToPx(25), dpToPx(25), Gravity.CENTER);

			// Children are drawn in the order they are added, so hideTimer, which covers
			// everything right of the image column, lies over the title and bar, and swipeView,
			// added last, is on top.
			addView(imageView);
			addView(titleOverlay);
			addView(liveSeekBar);
			addView(extraButton);
			addView(buttonRow);
			addView(hideTimer);
			buttonRow.addView(previousButton);
			buttonRow.addView(playButton);
			buttonRow.addView(nextButton);
			addView(swipeView);
			
			// Layout needs every view to exist, so it runs only after the constructors above.
			layoutViews();
	
			setBackgroundColor(0xFF000000);
			imageView.setBackgroundColor(0xFF000000);
			
			// Swipes call pause and play on the picked device directly; they change neither the
			// playing flag nor the play icon.
			swipeView.listener = new CastSwipeView.SwipeListener() {
				@Override
				public void onPauseSwipe() {
					if(device != null) device.pause();
				}
	
				@Override
				public void onPlaySwipe() {
					if(device != null) device.play();
				}
			};
	
			playButton.setOnTapListener(new IconButton.TapListener() {
				@Override
				public void onTap(UIComponent holder) {
					// A tap first flips the local playing state and icon, then calls startPlayback
					// on the device whichever way the toggle went.
					clearButtonLabels();
					togglePlayPause();
					if(device != null) device.startPlayback();
				}
			});
	
			previousButton.setOnTapListener(new IconButton.TapListener() {
				@Override
				public void onTap(UIComponent holder) {

					// Tracing from 1, taps give -2, -4, -8, -16, -32 and then -64. After that,
					// each tap clamps -64 to -32 and doubles it back to -64. Any step of zero or
					// more, for example after next taps, restarts at -2.
					if(seekStep < -32) {
						seekStep = -32;
					}
					if(seekStep == 1 || seekStep == 0  || seekStep > 0) {
						seekStep = -2;
					} else {
						seekStep = seekStep * 2;
					}
					Logger.debug("OnPrevTap", seekStep + "");
					// The result callbacks only write to the log.
					if(device != null) device.setVolumeStep(seekStep, new SuccessCallback<Object>() {

						@Override
						public void onSuccess(Object object) {
							Logger.debug("test","onsuccess-tester");
						}

						@Override
						public void onError(ServiceCommandError error) {
							Logger.debug("test", "onerror-tester");
						}
					});

				}
			});
	
			nextButton.setOnTapListener(new IconButton.TapListener() {
				@Override
				public void onTap(UIComponent holder) {
					// Tracing from 1, taps give 2, 4, 8, 16 and 32. Once the step is 32, a tap
					// returns early and sends nothing. A zero or negative step restarts at 2.
					if(seekStep > 0) {
						if(seekStep >= 32) {
							seekStep = 32;
							return;
						}
						seekStep = seekStep * 2;
					} else {
						seekStep = 2;
					}
					// Sent without a result callback, and logged after sending, whereas the
					// previous button logs before sending.
					if(device != null) device.setVolumeStep(seekStep, null);
					Logger.debug("OnNextTap", seekStep + "");

				}
			});
			
			liveSeekBar.listener = this;
			hideTimer.stopLoading();
			// View.setOnClickListener makes the view clickable even with a null listener, so taps
			// on empty parts of the panel are consumed here instead of reaching views beneath.
			setOnClickListener(null);
			ready = false;
			// Shown while content is handed to it (setData), until the cast is disconnected.
			setVisibility(GONE);

			// The subscription lasts until createInstance replaces this panel and unsubscribes it.
			EventBus.subscribe("CAST_DISCONNECTED", this);
			
		}

		/**
		 * Requests the channel program when the cast is disconnected
		 *
		 * @param event         The event name
		 * @param data          The event data
		 */
		@Override
		public void onEvent(final String event, final Object data) {
			// Handling is posted to the UI thread because it changes visibility; events other than
			// CAST_DISCONNECTED are ignored.
			runOnUiThread(new Runnable() {
				@Override
				  public void run() {
					if("CAST_DISCONNECTED".equals(event)) {
						setVisibility(GONE);
						// Nothing to do without a playback position
						if(playbackPosition == 0) return;
						
						if(data != null && data instanceof JSONObject) {
							JSONObject channel = (JSONObject) data;
							ContentModel model = new ContentModel();
							model.content = channel;
							String channelId = model.getId();
							JSONArray segments = channelList;
							// Channel with known channel info
							if(model.isChannel() && segments != null && segments.length() > 0) {
								JSONObject currentPlaying = segments.optJSONObject(0);
								ContentModel contentModel = new ContentModel();
								contentModel.content = currentPlaying;
								// Check if channel is currently playing
								if((contentModel.getChannelCode().equals(channelId) || (channelName != null && channelName.equals(channelId))) && channelName != null) {
									requestChannelProgram(channelName, (int)playbackPosition, channelNumber);
								}
							} else {
								// Check if channel is currently playing
								if(channelName != null && channelId.equals(channelName)) {
									requestChannelProgram(channelName, (int)playbackPosition, channelNumber);
								}
							}
						}
					}

				  }
				});
		}

		/**
		 * Sets up the control interface with the given data
		 *
		 * @param data          The model data
		 */
		@Override
		public void setData(final JSONObject data) {

			// Labels and the live bar are reset before the same-data check, so even a repeated
			// call clears them.
			clearButtonLabels();

			liveSeekBar.resetLive();

			// Same data while playing: only refresh the UI
			if (getData() != null && getData().equals(data) && playing) {
				setupOfflineData(getData());
				return;
			}
			
			// From here on the call starts a new cast, so playing stays false until
			// togglePlayPause sets it.
			super.setData(data);
			offlineData = data;
			playing = false;
			
			// Null data clears the stored data but leaves the panel's visibility and views as they
			// were.
			if(data == null) return;
			setVisibility(VISIBLE);
			
			content = new ContentModel();
			content.content = data;
			content.parse();

			// Set selected content name
			titleText = content.getTitle();

			// Set selected channel logo
			channelImageUrl = content.posterVm;

			// For PVR items, the title is the item's language field when it has one, else its
			// pvrName. The logo is looked up by the item's channelId only when the content gave no
			// poster.
			if(content.isPvr()) {
				// PVR content, set title and channel logo
				JSONObject pvrBookmarkItem = content.getPvrItem();
				String channelName = pvrBookmarkItem.optString("pvrName");

				titleText = pvrBookmarkItem.has("language") ? pvrBookmarkItem.optString("language") : channelName;

				if (channelImageUrl == null && pvrBookmarkItem.has("channelId")) {
					JSONObject channel = BackendProxy.getInstance().channelService.getChannel(pvrBookmarkItem.optString("channelId"));
					if(channel != null) {
						ContentModel channelModel = new ContentModel();
						channelModel.content = channel;
						channelImageUrl = channelModel.getLogoUrl();
					}
				}
			}
			ImageLoader.load(channelImageUrl, imageView);
			titleOverlay.setText(titleText);

			// Send data to renderer
			final DeviceRegistry registry = DeviceRegistry.getInstance();
			// Only the registry's first device entry is used, with its value field as the key for
			// getDevice. With no devices nothing is cast, and device keeps its earlier value.
			if(registry.getDevicesJson() != null && registry.getDevicesJson().length() > 0) {
				JSONObject deviceEntry = registry.getDevicesJson().optJSONObject(0);
				if(deviceEntry != null) {
					this.device = registry.getDevice(deviceEntry.optString("value"));
					if(content.isChannel()) {
						// Channel content without channel info first looks the channel up by code.
						// The cast then starts in the reply, using the looked-up id or, on an
						// empty reply, the content id, and the reply is also saved in channelList.
						if(content.getChannelInfo() == null) {
							fetchChannelInfo(content.getChannelCode(), new JsonArrayCallback() {
								@Override
								public void onResult(JSONArray content) {

									String channelId = CastControlView.this.content.getId();
									if(content != null && content.length() > 0) {
										JSONObject channel = content.optJSONObject(0);
										channelId = channel.optString("id");
									}
									int bookmarkPosition = BackendProxy.getInstance().bookmarkService.getPosition(channelId);
									// Uses the data of this call together with whichever device is
									// held when the reply arrives.
									CastControlView.this.device.startCast(data, bookmarkPosition);

									// Save channel info for future use
									channelList = content;
								}
							});
						} else {
							String channelId = content.getChannelInfo().optString("id");
							int bookmarkPosition = BackendProxy.getInstance().bookmarkService.getPosition(channelId);
							this.device.startCast(data, bookmarkPosition);
						}
					} else {
						// Non-channel content keys its bookmark by content id.
						String channelId = content.getContentId();
						int bookmarkPosition = BackendProxy.getInstance().bookmarkService.getPosition(channelId);
						this.device.startCast(data, bookmarkPosition);
					}
					// Registers this panel with the device; for a channel being looked up, this
					// runs before the cast has started.
					this.device.setDeviceInfo(this);
				}
			}

			hideTimer.stopLoading();

			// Handle live content
			if (content.isLive() && !content.isPvr()) {
				mediaUrl = content.getChannelId();
				// Load current program
				fetchCurrentProgram();
			}
			
			// Update UI
			if (content.isLive()) {
				// All live content, PVR included, gets its transport buttons disabled.
				disableControls();
			} else {
				enableControls();
			}
			
			// As in setupOfflineData, only non-live content can be scrubbed.
			liveSeekBar.setTouchableArea(content.isLive() ? 0f : 1f);
			liveSeekBar.setData(content.content);
		}

		public void setOfflineData(JSONObject data) {
			offlineData = data;
		}

		/**
		 * Redraws from data without starting a cast. Compared with setData, it uses
		 * ImageLoader.loadOffline and the plain content title, fetches no program and leaves
		 * visibility alone, but it still points the first registered device at this panel.
		 */
		public void setupOfflineData(JSONObject data) {
			offlineData = data;
			playing = false;

			if(data == null) return;

			content = new ContentModel();
			content.content = data;
			content.parse();

			// Set selected content name
			imageView.setVisibility(View.VISIBLE);
			titleOverlay.show();
			titleOverlay.setText(content.getTitle());

			// Set selected channel logo
			ImageLoader.loadOffline(content.posterVm, imageView);

			hideTimer.stopLoading();

			// Send data to renderer
			final DeviceRegistry registry = DeviceRegistry.getInstance();
			if(registry.getDevicesJson() != null && registry.getDevicesJson().length() > 0) {
				JSONObject deviceEntry = registry.getDevicesJson().optJSONObject(0);
				if(deviceEntry != null) {
					this.device = registry.getDevice(deviceEntry.optString("value"));
					this.device.setDeviceInfo(this);
				}
			}

			// Handle live content
			if (content.isLive()) {
				mediaUrl = content.getChannelId();
			}

			// Update UI
			if (content.isLive()) {
				liveSeekBar.setTouchableArea(0f);
				disableControls();
			} else {
				liveSeekBar.setTouchableArea(1f);
				enableControls();
			}

			liveSeekBar.setData(content.content);
		}

		public JSONObject getOfflineData() {
			return offlineData;
		}

		/**
		 * Sets up views based on current state - called when user clicks play/pause
		 *
		 */
		public void togglePlayPause() {
			// Flips playing; switching to not playing also stops the loading indicator.
			if(playing) {
				playing = false;
				hideTimer.stopLoading();
				playButton.setIcon(R.drawable.pause_button, R.drawable.pause_button);
			} else {
				playing = true;
				playButton.setIcon(R.drawable.play_button, R.drawable.play_button);
			}
		}

		/**
		 * Updates the title and image from the current content
		 */
		protected void updateTitleAndImage() {
			if (content == null || content.content == null) {
				return;
			}

			// Need to use main thread to update UI
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The content's JSON becomes the stored data and is reparsed, so posterVm and
					// getTitle reflect the current program put in by fetchCurrentProgram.
					offlineData = content.content;
					content.parse();

	            	String image = content.posterVm;
	            	String name = content.getTitle();

	            	// Image and title change only when one was already set and differs, so a null
	            	// channelImageUrl or titleText is never filled here.
	            	if (channelImageUrl != null && !channelImageUrl.equals(image)) {
	            		channelImageUrl = image;
	            		ImageLoader.load(channelImageUrl, imageView);
	            		imageView.setVisibility(View.VISIBLE);
	            	}
	            	if (titleText != null && !titleText.equals(name)) {
	            		titleText = name;
	                    titleOverlay.setText(titleText);
	                    titleOverlay.show();
	                }
				}
			});	
		}

		/**
		 * Sets up views based on given progress item's data
		 *
		 * @param data          The progress item's data
		 */
		protected void setCurrentData(final JSONObject data) {
			// On the main thread, the bar is set at once and again when the posted runnable runs;
			// on other threads, only the posted call sets it.
			if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
				liveSeekBar.setData(data);
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					liveSeekBar.setData(data);
				}
			});
		}
		
		@Override
		public void cancelLoading() {
			super.cancelLoading();
			// Also cancels a pending program request and clears the field so that
			// fetchCurrentProgram can send again; epgRequest and channelRequest keep running.
			if(programRequest != null) {
				programRequest.cancel();
				programRequest = null;
			}
		}
	}
