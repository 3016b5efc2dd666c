/*
 * Shows a full-screen PlaybackView inside a UIComponent and hides the navigation bar while it is
 * on screen. When playback stops, the stop listener publishes EXIT_FULLSCREEN on the EventBus and
 * then pops this component. When the component disappears, the nav bar comes back and the player
 * is detached.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.player.PlaybackView;
import app.reminder.EventBus;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class FullscreenPlayerView extends UIComponent
{
    private PlaybackView player;
    private String playUrl;

    public FullscreenPlayerView(@NonNull Context context)
    {
        super(context);
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);
        player = new PlaybackView(context);
        player.stopListener = new PlaybackView.OnStopListener()
        {
            @Override
            public void onStop()
            {
                EventBus.publish("EXIT_FULLSCREEN");
                FullscreenPlayerView.this.popComponent(true);
            }
        };

        player.removeFromParent();
        player.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        addView(player);
    }

    /**
     * Starts playback at once; the player only exists once init has run, so this can be called
     * after the constructor returns.
     */
    public void setPlayUrl(String url)
    {
        this.playUrl = url;
        player.play(url);
    }

    @Override
    public void viewWillAppear(Boolean animated)
    {
        super.viewWillAppear(animated);
        mNavigationView.navBar.hide();
    }

    @Override
    public void viewWillDisappear(Boolean animated)
    {
        super.viewWillDisappear(animated);
        mNavigationView.navBar.show();
        // Detaching on the way out takes the player out of this view's hierarchy.
        if(player != null)
            player.removeFromParent();
    }
}
