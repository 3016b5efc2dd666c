/*
 * Switches a universe screen to a live channel shortcut when the device turns to landscape, and
 * back to portrait otherwise. onConfigurationChanged compares the orientation with the shared
 * PlaybackView.liveFromShortcut flag and acts only when they disagree; openedFromShortcut mirrors
 * that flag locally. Landscape opens the live channel through an EventBus event, and a failed
 * player open reported on the bus resets to portrait. Tablets are locked to landscape on appear,
 * and orientation changes after viewWillDisappear are ignored.
 */
package ae.quavivik.elifeon.views.universe;

import ae.quavivik.elifeon.player.PlaybackView;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.reminder.EventBus;

import org.json.JSONObject;

public class OrientationUniverseView extends UniverseView implements EventBus.Listener
{
    private boolean openedFromShortcut;
    private boolean disappearing;

    public OrientationUniverseView(@NonNull Context context) {
        super(context);
    }

    private void resetToPortrait()
    {
        openedFromShortcut = false;
        PlaybackView.getInstance().liveFromShortcut = false;
        requestPortrait();
    }

    private void openLiveShortcut()
    {
        // When no live channel is available, both flags are cleared and portrait is requested
        // instead of publishing.
        JSONObject bean = BackendProxy.getInstance().channelService.getLiveChannel(true);
        if (bean == null)
        {
            resetToPortrait();
            return;
        }

        openedFromShortcut = true;
        PlaybackView.getInstance().liveFromShortcut = true;
        EventBus.publishWithData("OPEN_SHORT_CUT_LIVE", bean);
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);

        // Subscribes so that a failed player open started from the shortcut can undo the shortcut
        // state.
        EventBus.subscribe("OPEN_PLAYER_FROM_TV_FAILED", this);
    }

    @Override
    public void onEvent(String event, Object data)
    {
        if (event != null)
        {
            if (event.equalsIgnoreCase("OPEN_PLAYER_FROM_TV_FAILED"))
            {
                if (PlaybackView.getInstance().liveFromShortcut)
                {
                    resetToPortrait();
                }
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (disappearing) return;

        // The assignment copies the shared flag into the local one before testing it. The method
        // returns when the state already matches: shortcut open in landscape, or no shortcut in
        // portrait.
        if ((openedFromShortcut = PlaybackView.getInstance().liveFromShortcut))
        {
            if (isLandscape()) return;
        }
        else
        {
            if (isPortrait()) return;
        }

        // On a mismatch, landscape opens the shortcut and portrait clears it.
        if (isLandscape())
        {
            openLiveShortcut();
        }
        else
        {
            resetToPortrait();
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Reset and new data both clear the shortcut flags, so the next rotation is judged from a
        // clean state.
        PlaybackView.getInstance().liveFromShortcut = false;
        openedFromShortcut = false;
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        PlaybackView.getInstance().liveFromShortcut = false;
        openedFromShortcut = false;
    }

    @Override
    public void viewWillAppear(Boolean lastTime)
    {
        super.viewWillAppear(lastTime);
        disappearing = false;

        if (isTablet()) {
            requestLandscapeOnly();
        } else {
            requestPortrait();
        }
    }

    @Override
    public void viewWillDisappear(Boolean lastTime)
    {
        super.viewWillDisappear(lastTime);

        disappearing = true;
    }
}
