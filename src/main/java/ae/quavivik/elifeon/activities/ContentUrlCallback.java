/*
 * Receives the resolved text for a scrolling message whose content was a URL, then on the UI
 * thread shows that message as EventTask does for plain content and sets its status in
 * FileMessageDatabase to 1.
 */
package ae.quavivik.elifeon.activities;

import ae.quavivik.elifeon.player.PlaybackView;

import android.webkit.URLUtil;

import app.api.ApiClient;
import message.FileMessageDatabase;
import util.JsonUtils;

import org.json.JSONObject;

class ContentUrlCallback implements ApiClient.ResultCallback {
    final EventTask eventTask;

    ContentUrlCallback(EventTask task) {
        this.eventTask = task;
    }

    @Override
    public void onResult(final String value) {
        // runOnUi drops the runnable when no activity is attached, so then the message is neither
        // shown nor marked.
        eventTask.controller.runOnUi(() -> {
                    // Replace the message's content URL with the resolved text
                    if (value != null && URLUtil.isValidUrl(((JSONObject) eventTask.data).optString("content"))) {
                        JsonUtils.putString(((JSONObject) eventTask.data), "content", value);
                    }
                    // With no activity or screen manager, the message is shown only in remote
                    // mode, as a seek preview.
                    if (eventTask.controller.activity != null && eventTask.controller.activity.screenManager != null) {
                        if (!PlaybackView.getInstance().remoteMode) {
                            eventTask.controller.activity.screenManager.updateNavBarData(((JSONObject) eventTask.data));
                        } else {
                            PlaybackView.getInstance().showSeekPreview(((JSONObject) eventTask.data));
                        }
                    } else {
                        if (PlaybackView.getInstance().remoteMode)
                            PlaybackView.getInstance().showSeekPreview(((JSONObject) eventTask.data));
                    }
                    FileMessageDatabase.getInstance().setMessageStatus(((JSONObject) eventTask.data).optString("id"), 1);
                }
        );
    }
}
