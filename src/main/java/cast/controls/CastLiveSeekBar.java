/*
 * Extends the playback progress bar with a live tooltip label that follows the progress point.
 * setData parses the item into a ContentModel. Live, non-PVR items get start and end times from
 * their time window plus an elapsed fraction, both applied 200ms later. Other items hide the label
 * and show a range from zero to their length in milliseconds. setLiveLabel clamps progress to
 * 0..1, places the label along the track between the current-time and total-time views, and passes
 * the fraction on to setLive.
 */
package cast.controls;

import ae.quavivik.elifeon.components.TooltipView;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.player.PlaybackProgressView;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.util2.DateUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * The live progress bar UI component for Cast plugin
 * 
 */
public class CastLiveSeekBar extends PlaybackProgressView {

    protected TooltipView liveLabel;
    protected int labelWidth;

    public ContentModel contentModel;

    public CastLiveSeekBar(@NonNull Context context) {
        super(context);
    }

    /**
     * Resets live bar data
     */
    public void resetLive() {
        // Clears the times and moves the label to the start, then hides it, because setLiveLabel
        // shows it.
        resetTimes();
        setLiveLabel(0f);
        liveLabel.hide();
    }

    /**
     * Creates and set up all the views
     *
     * @param context The application context
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        liveLabel = new TooltipView(context);
        liveLabel.setText(localize("livetv"));

        // Width kept for the label; half of it is taken off the track length when the label is
        // placed.
        labelWidth = dpToPx(75);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        lp.setMargins(0, 0, 0, dpToPx(37));
        liveLabel.setLayoutParams(lp);

        addView(liveLabel);
    }

    /**
     * Sets up all the current progress item's information into the interface
     *
     * @param data          The progress position data
     */
    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if(data == null) return;
        setLiveLabel(0);
        // Label and progress go back to zero before the item type is checked.
        setProgress(0);
        contentModel = new ContentModel();
        contentModel.content = data;
        if(contentModel.isLive() && !contentModel.isPvr()) {
            final ContentModel.TimeWindow timeWindow = contentModel.getTimeWindow();
            if(timeWindow != null) {
                // Progress is the share of the window that has passed: for example start 20:00,
                // end 21:00 and now 20:15 give 15/60 = 0.25.
                final float progress = (timeWindow.nowTime.getTime() - timeWindow.startTime.getTime()) * 1.0f / (timeWindow.endTime.getTime() - timeWindow.startTime.getTime());
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setTimes(DateUtils.formatTime(timeWindow.startTime), DateUtils.formatTime(timeWindow.endTime), progress);
                        setLiveLabel(progress);
                    }
                }, 200);

            } else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setTimes("00:00", "00:00", 0f);
                    }
                }, 200);
            }
        } else {
            liveLabel.hide();

            // Show start and end times
            float endTime = 0f;
            // getDuration is multiplied by 1000 to match the millisecond span used for locator
            // items, so 90 gives 90000. A locator item with both dates overrides this with end
            // minus start.
            if(contentModel.isPlaylistItem()) { // playlist item
                endTime = 1000.0f * contentModel.getDuration();
            }
            if(contentModel.isLocatorItem()) { // locator item
                Date end =  contentModel.getEndDate();
                Date start = contentModel.getStartDate();
                if(end != null && start != null) endTime = (float) (end.getTime() - start.getTime());
            }
            updateFromMillis(0, (long)endTime);
        }
    }

    /**
     * Gives the LiveLabel its position
     *
     * @param progress      The normalised progress position (0..1)
     */
    public void setLiveLabel(float progress) {
        if(liveLabel.getVisibility() != View.VISIBLE) liveLabel.show();
        if (progress < 0) progress = 0;
        if (progress > 1) progress = 1;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) liveLabel.getLayoutParams();
        lp.gravity = Gravity.BOTTOM;
        {
            if(liveLabel.isHidden() && progress > 0f) liveLabel.show();
            int startWidth = currentTimeView.getWidth();
            int endWidth = totalTimeView.getWidth();
            // Left margin = startWidth + (track - labelWidth/2) * progress, where track is the bar
            // width minus both time views. For example, startWidth 100, endWidth 100, width 1000,
            // labelWidth 200 and progress 0.5 give 100 + (800 - 100) * 0.5 = 450px.
            lp.setMargins((int)(startWidth + (getWidth() - startWidth - endWidth - labelWidth/2)*progress), 0, 0, dpToPx(37));
            liveLabel.setLayoutParams(lp);
            // Change UI to live
            setLive(progress);
        }
    }
}
