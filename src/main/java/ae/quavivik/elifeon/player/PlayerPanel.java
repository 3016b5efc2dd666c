/*
 * Stacks the player chrome: a 40dp top bar whose buttons open PlaybackView menus, a 180dp bottom
 * bar, the centered PlaybackControls, and a one-cell watchlist row that moves between a collapsed
 * spot 50dp above the screen bottom and an expanded spot one cell height plus 15dp above the
 * bottom. onTouchEvent turns a press into a delayed controls toggle and vertical drags into row
 * movement, and on release snapWatchlist settles the row at one end and hides the bottom bar if it
 * ended expanded. PlaybackView's touchActive flag is shared: drags set it, snaps clear it, and the
 * delayed toggle runs only while it is false. A DragListener, when set, replaces those
 * PlaybackView calls.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.json.JSONArray;

public class PlayerPanel extends UIComponent {
    protected PlayerControlBar topBar;
    protected PlayerControlsView bottomBar;

    protected PlaybackControls controls;
    protected ContentRowView watchlist;

    /**
     * Y of the previous DOWN or MOVE event, so each move applies only the distance since the last
     * one.
     */
    private float lastTouchY;
    /**
     * True when the last move had a negative y delta, meaning the finger went up the screen.
     */
    private boolean movingDown;

    /**
     * When set, onPress replaces the controls toggle, onCancel replaces clearing touchActive, and
     * onDrag replaces stopping the refresh timer and setting touchActive; the row still follows
     * the finger.
     */
    public interface DragListener{
        public void onPress();
        public void onCancel();
        public void onDrag();
    }

    public DragListener dragListener;

    public PlayerPanel(Context context) {
        super(context);
    }

    // Snaps the watchlist to its expanded or collapsed position
    public void snapWatchlist(){
        PlaybackView psc = PlaybackView.getInstance();

        // Cleared first so the next press can toggle the controls again.
        psc.touchActive = false;
        float watchlistY = watchlist.getY();

        int screenHeight = getScreenHeight(Boolean.FALSE);
        // Example with 1px per dp: screenHeight=800, cell height 120 gives expandedY=665,
        // collapsedY=750, and middleY below = 700.
        final float expandedY = screenHeight - watchlist.getCellSize().y - dpToPx(15);
        final float collapsedY = screenHeight - dpToPx(50);

        float middleY = getScreenHeight(Boolean.FALSE) - dpToPx(100);
        
        // The expand branch is taken only when watchlistY lies strictly between expandedY and
        // middleY; any other position, including exactly on either bound, collapses. With the
        // example numbers, a row at 680 expands to 665, while one at 700 or 720 collapses to 750.
        if ((watchlistY > middleY && watchlistY < expandedY) || (!(watchlistY < middleY)) || (!(watchlistY > expandedY))){
            float toY = collapsedY;
            watchlist.animate().setDuration(200).translationY(toY);
            psc.watchlistExpanded = false;
        }
        else if (watchlistY < middleY && watchlistY > expandedY){
            float toY = expandedY;
            watchlist.animate().setDuration(200).translationY(toY);
            // A tap expands the row as a drag does.
            psc.watchlistExpanded = true;
        }
        
        // The 250ms delay outlasts the 200ms animation, so the check sees where the row settled;
        // the bottom bar hides only if that is exactly expandedY.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (watchlist.getY() == expandedY)
                    bottomBar.hide();
                else
                    bottomBar.show();
            }
        }, 250);
    }
    
    /**
     * Showing the row lifts the bottom bar's progress bar, live indicator, volume control and
     * fullscreen button by 50dp, the height of the collapsed row strip, and grows the bar
     * background from 40dp to 90dp; hiding resets them to 0 and 40dp and shows the bar unless this
     * panel is hidden. Either way the row is then snapped.
     */
    public void setWatchlistVisible(boolean visible){
        int screenHeight = getScreenHeight();
        float collapsedY = screenHeight - dpToPx(50);

        FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams) bottomBar.progressBar.getLayoutParams();
        FrameLayout.LayoutParams liveParams = (FrameLayout.LayoutParams) bottomBar.liveIndicator.getLayoutParams();
        FrameLayout.LayoutParams seekParams = (FrameLayout.LayoutParams) bottomBar.volumeControl.getLayoutParams();
        FrameLayout.LayoutParams fullscreenParams = (FrameLayout.LayoutParams) bottomBar.fullscreenButton.getLayoutParams();

        int bottomMargin = 0;
        if (visible){
            watchlist.setVisibility(VISIBLE);
            bottomBar.setBackgroundHeight(dpToPx(90));
            bottomMargin = dpToPx(50);
        }
        else{
            watchlist.setVisibility(GONE);
            if (!isHidden())
                bottomBar.show();
            bottomBar.setBackgroundHeight(dpToPx(40));
        }

        progressParams.bottomMargin = bottomMargin;
        bottomBar.progressBar.setLayoutParams(progressParams);

        liveParams.bottomMargin = bottomMargin;
        seekParams.bottomMargin = bottomMargin;
        bottomBar.liveIndicator.setLayoutParams(liveParams);
        bottomBar.volumeControl.setLayoutParams(seekParams);
        
        fullscreenParams.bottomMargin = bottomMargin;
        bottomBar.fullscreenButton.setLayoutParams(fullscreenParams);
        
        snapWatchlist();
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        topBar = new PlayerControlBar(context);
        addView(topBar);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(40));
        lp.gravity = Gravity.TOP;
        topBar.setLayoutParams(lp);
        
        bottomBar = new PlayerControlsView(context);
        addView(bottomBar);
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(180));
        lp.gravity = Gravity.BOTTOM;
        bottomBar.setLayoutParams(lp);
        
        controls = new PlaybackControls(context);
        controls.setFrame(0, 0, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(controls);
        
        watchlist = new ContentRowView(context);
        // The row is one cell tall, inset 40dp per side, and starts hidden at the collapsed
        // position.
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, watchlist.getCellSize().y);
        lp.leftMargin = dpToPx(40);
        lp.rightMargin = dpToPx(40);
        watchlist.setLayoutParams(lp);
        watchlist.setY(getScreenHeight(Boolean.FALSE) - dpToPx(50));
        addView(watchlist);
        watchlist.hide();
        
        // Each top-bar button calls the PlaybackView singleton fetched at tap time without a null
        // check, so an instance must exist by then.
        topBar.hdButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                PlaybackView.getInstance().showQualityOptions();
            }
        });
        
        topBar.recordButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                PlaybackView.getInstance().toggleRecordControls();
            }
        });
        
        topBar.audioButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                PlaybackView.getInstance().showAudioOptions();
            }
        });
        
        topBar.subtitlesButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                PlaybackView.getInstance().showSubtitleOptions();
            }
        });

        topBar.extraButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                PlaybackView.getInstance().showChannelSelector();
            }
        });

        topBar.epgButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                PlaybackView.getInstance().showChannelGuide();
            }
        });
        
        topBar.filterButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                PlaybackView.getInstance().showDevicePicker();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PlaybackView psc = PlaybackView.getInstance();

        // Asks ancestors not to intercept, so the rest of the gesture comes to this panel.
        requestDisallowInterceptTouchEvent(true);
        
        isPortrait();

        int screenHeight = getScreenHeight(Boolean.FALSE);
        // The same bounds as snapWatchlist computes.
        float expandedY = screenHeight - watchlist.getCellSize().y - dpToPx(15);
        float collapsedY = screenHeight - dpToPx(50);
        
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                // Without a DragListener, a move within these 200ms while the row is showing sets
                // touchActive and the pending toggle is skipped, so a drag does not also toggle
                // the controls.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dragListener != null)
                            dragListener.onPress();
                        else{
                            if (psc.touchActive == false)
                                psc.toggleControls();
                        }
                    }
                }, 200);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragListener != null)
                    dragListener.onCancel();
                else
                    psc.touchActive = false;
                
                break;
            // Every lift snaps the row, even after a plain tap.
            case MotionEvent.ACTION_UP:
                snapWatchlist();
                return true;
            
            case MotionEvent.ACTION_MOVE:
                // While the row is hidden a move is not consumed and touch state is untouched.
                if (watchlist.isHidden())
                    return false;
                    
                if (dragListener != null)
                    dragListener.onDrag();
                else{
                    psc.cancelRefreshTimer();
                    psc.touchActive = true;
                }
                
                float y = event.getY();
                float diffy = y - lastTouchY;

                if (diffy < 0)
                    movingDown = true;
                else
                    movingDown = false;
                    
                float watchlistY = watchlist.getY();
                
                watchlistY += (diffy);
                
                // Rising stops before the row would reach expandedY and falling before it would
                // reach collapsedY: with expandedY 665 and the row at 670, a move of -10 gives
                // 660, so the row stays put.
                if ((movingDown && watchlistY > expandedY) || (!movingDown && watchlistY < collapsedY)) {
                    watchlist.animate().y(watchlistY).setDuration(0).start();
                    // Uses the same middle line, 100dp above the screen bottom, as snapWatchlist.
                    if (watchlistY < getScreenHeight(Boolean.FALSE) - dpToPx(100))
                        bottomBar.hide();
                    else
                        bottomBar.show();
                }

                lastTouchY = y;

                return true;
        }

        return false;
    }

    /**
     * Whatever is passed, true is forwarded, so a child asking to allow interception instead asks
     * to disallow it.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(true);
    }

    public void setWatchlistDataSource(JSONArray array) {
        watchlist.setDataArray(array);
    }
}
