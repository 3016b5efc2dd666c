/*
 * Shows elapsed and total time labels on either side of a custom seek track, and turns touches on
 * that track into a 0–1 fraction reported to a ScrubListener. init builds one horizontal row
 * (current label, weighted track, total label) and then resets to 00:00 with zero progress. Times
 * arrive either as ready strings (updateFromText, setTimes) or as milliseconds (updateFromMillis),
 * which formatTime renders and divides into a fraction. setProgress and setLive clamp to 0–1
 * before the inner SeekTrack moves its thumb and bars by margins. The inner track reads the outer
 * seekEnabled, touchableArea and listener, and writes trackWidth.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

/**
 * A UI component for displaying time progress in a seek bar/scrubber.
 */

public class PlaybackProgressView extends UIComponent
{
    /**
     * Used by the inner track as the log tag for touch coordinates.
     */
    public String tag = this.getClass().getSimpleName();
    protected LinearLayout container;
    protected FormLabel currentTimeView;

    protected SeekTrack seekTrack;

    protected FormLabel totalTimeView;
    /**
     * Receives drag updates and the release value; every call to it is guarded by a null check, so
     * it may stay unset.
     */
    public PlaybackProgressView.ScrubListener listener;
    /**
     * When false, touches still reach the track, but no value change or listener call happens.
     */
    protected boolean seekEnabled = true;
    /**
     * Fraction of the track width, measured from the left, that accepts touches; 1.0 allows the
     * whole width.
     */
    protected float touchableArea = 1.0f;

    public PlaybackProgressView(@NonNull Context context)
    {
        super(context);
    }

    /**
     * Hide live indicator
     */
    public void hideLiveIndicator()
    {
        seekTrack.liveView.setVisibility(GONE);
    }

    /**
     * Reset the timers
     */

    public void resetTimes()
    {
        currentTimeView.setText("00:00");
        totalTimeView.setText("00:00");
        // Goes through setProgress so the track's thumb and fill also move back to the left edge.
        setProgress(0);
    }

    /**
     * Set by SeekTrack.setValue to the track width in pixels each time the thumb is positioned.
     */
    protected float trackWidth = 0;

    /**
     * Convert seconds into user-friendly time format
     */
    protected String formatTime(int secs)
    {
        // Splits whole seconds into hours, minutes and seconds; for example 3725 gives 1 hour,
        // then 125 left, then 2 minutes and 5 seconds, producing "01:02:05".
        int secondsLeft = secs;

        int hours = secondsLeft / 3600;
        secondsLeft = secondsLeft - hours * 3600;

        int minutes = secondsLeft / 60;
        secondsLeft = secondsLeft - minutes * 60;

        int seconds = secondsLeft;

        String formattedTime = "";
        // Minutes and seconds are always padded to two digits, so 59 seconds becomes "00:59".
        if (minutes <= 9)
            formattedTime += "0";
        formattedTime += minutes + ":";

        if (seconds <= 9)
            formattedTime += "0";

        formattedTime += seconds;

        // The hours part appears only when nonzero and is padded only below 10, so 36000 seconds
        // gives "10:00:00".
        if (hours > 0)
        {
            if (hours <= 9)
                formattedTime = "0" + hours + ":" + formattedTime;
            else
                formattedTime = hours + ":" + formattedTime;
        }

        return formattedTime;
    }

    /**
     * Update the UI components with display values
     */
    public void updateFromText(String currentTimeStr, String totalTimeStr, float progress)
    {
        currentTimeView.setText(currentTimeStr);
        totalTimeView.setText(totalTimeStr);
        setProgress(progress);
    }

    public void setTimes(String currentTimeStr, String totalTimeStr, float progress)
    {
        updateFromText(currentTimeStr, totalTimeStr, progress);
    }

    /**
     * Update the time display and progress from media times
     *
     * @param currentTime current media time, in milliseconds
     * @param totalTime   total duration, in milliseconds
     */
    public void updateFromMillis(long currentTime, long totalTime)
    {
        // Integer division drops the leftover milliseconds, so 1999 ms shows as 00:01.
        int currSecs = (int) (currentTime / 1000);
        int totalSecs = (int) (totalTime / 1000);

        currentTimeView.setText(formatTime(currSecs));
        totalTimeView.setText(formatTime(totalSecs));

        // Progress is only updated for a positive duration, so a zero duration changes the labels
        // but leaves the bar where it was; for example 30000 of 120000 ms gives 0.25.
        if (totalTime > 0)
        {
            float progress = (1f * currentTime) / totalTime;
            setProgress(progress);
        }
    }

    /**
     * Show live indicator
     */
    public void showLiveIndicator()
    {
        seekTrack.liveView.setVisibility(VISIBLE);
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);

        container = new LinearLayout(context);
        addView(container);
        container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.HORIZONTAL);

        currentTimeView = new FormLabel(context);
        totalTimeView = new FormLabel(context);

        currentTimeView.setLabelFont(3, 14, Color.WHITE);
        totalTimeView.setLabelFont(3, 14, Color.WHITE);

        int margin = dpToPx(5);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        currentTimeView.setLayoutParams(ll);
        container.addView(currentTimeView);
        currentTimeView.setPadding(margin, 0, margin, 0);

        // The track gets width weight 1, so it takes whatever space the two wrap-content labels
        // leave.
        seekTrack = new SeekTrack(context);
        ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll.weight = 1;
        seekTrack.setLayoutParams(ll);
        container.addView(seekTrack);

        ll = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        totalTimeView.setLayoutParams(ll);
        container.addView(totalTimeView);
        totalTimeView.setPadding(margin, 0, margin, 0);

        // Must run after the track exists, because setProgress passes the value on to it.
        resetTimes();
    }

    /**
     * Progress value between 0 and 1. This sets the live progress indicator in the seek bar.
     */
    public void setLive(float value)
    {
        // Clamped here and again inside the track, so an out-of-range value such as 1.3 becomes 1.
        if (value > 1)
            value = 1;

        if (value < 0)
            value = 0;

        seekTrack.setLive(value);
    }

    /**
     * Progress value between 0 and 1
     */
    public void setProgress(float value)
    {
        if (value > 1)
            value = 1;

        if (value < 0)
            value = 0;

        seekTrack.setValue(value);
    }

    /**
     * The argument is divided by 1000 before formatting, the same millisecond scale as
     * updateFromMillis.
     */
    public void setStartTime(long currentSecs)
    {
        currentTimeView.setText(formatTime((int) (currentSecs / 1000)));
    }

    /**
     * Only later touches read this value; it does not move an existing thumb.
     */
    public void setTouchableArea(float touchableArea)
    {
        this.touchableArea = touchableArea;
    }

    /**
     * onSeeking fires on each accepted press and move with the new fraction; onSeekEnd fires once
     * on release with the value limited to touchableArea.
     */
    public interface ScrubListener
    {
        void onSeeking(float value);

        void onSeekEnd(float value);
    }

    /**
     * Draws a thin background bar, an optional live bar, a progress bar and a square thumb stacked
     * in one frame, each sized by margins taken from its width.
     */
    private class SeekTrack extends UIComponent
    {
        protected View trackView;
        protected View progressView;
        protected View thumbView;
        protected View liveView;
        protected FormLabel labelView;
        protected float value;
        protected int thumbSize;

        public SeekTrack(@NonNull Context context)
        {
            super(context);
        }

        private void setLive(float value)
        {
            // The live bar starts hidden and is shown by the first positive value; zero leaves its
            // visibility unchanged and collapses its width.
            if (liveView.getVisibility() != VISIBLE && value > 0)
                liveView.setVisibility(VISIBLE);

            if (value < 0)
                value = 0;

            if (value > 1)
                value = 1;

            FrameLayout.LayoutParams fl = (LayoutParams) liveView.getLayoutParams();
            if (value == 0)
            {
                fl.width = 0;
            }
            else
            {
                fl.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // The right margin trims the full-width bar to the fraction; with a 400 px track
                // and value 0.75 the margin is 100 px, so 300 px stays visible.
                fl.setMargins(0, 0, (int) (getWidth() * (1 - value)), 0);
            }
            liveView.setLayoutParams(fl);
        }

        @Override
        protected void init(Context context)
        {
            super.init(context);

            trackView = new View(context);
            progressView = new View(context);
            liveView = new View(context);
            thumbView = new View(context);
            labelView = new FormLabel(context);

            // Children are added back to front, so the thumb, added last, sits above the progress,
            // live and background bars; all are vertically centred, the bars 8dp tall and the
            // thumb 10dp square.
            addView(trackView);
            LayoutParams fl = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(8));
            fl.gravity = Gravity.CENTER_VERTICAL;
            trackView.setLayoutParams(fl);
            trackView.setBackgroundColor(-8487298);

            addView(liveView);
            fl = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(8));
            fl.gravity = Gravity.CENTER_VERTICAL;
            liveView.setLayoutParams(fl);
            liveView.setBackgroundColor(-6052957);
            liveView.setVisibility(GONE);

            addView(progressView);
            fl = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(8));
            fl.gravity = Gravity.CENTER_VERTICAL;
            progressView.setLayoutParams(fl);
            progressView.setBackgroundColor(Color.WHITE);

            addView(thumbView);
            thumbSize = dpToPx(10);
            fl = new LayoutParams(thumbSize, thumbSize);
            fl.gravity = Gravity.CENTER_VERTICAL;
            thumbView.setLayoutParams(fl);
            thumbView.setBackgroundColor(Color.GRAY);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    float x = event.getX();
                    app.util.Logger.debug(tag, "X: " + x);

                    // The touch x is divided by the track width; on a 500 px track a touch at x
                    // 250 gives 0.5.
                    float newValue = event.getX() / getWidth();
                    // A press past touchableArea is ignored but still returns true below, so later
                    // move events keep arriving and are accepted once they come back within the
                    // area.
                    if (!seekEnabled || newValue > touchableArea)
                        break;
                    value = newValue;
                    setValue(newValue);

                    if (listener != null)
                        listener.onSeeking(newValue);

                    break;

                case MotionEvent.ACTION_MOVE:
                    app.util.Logger.debug(tag, "X: " + event.getX());

                    newValue = event.getX() / getWidth();
                    if (!seekEnabled || newValue > touchableArea)
                        break;
                    value = newValue;
                    setValue(newValue);
                    if (listener != null)
                        listener.onSeeking(newValue);

                    break;

                case MotionEvent.ACTION_UP:
                    newValue = event.getX() / getWidth();
                    if (listener != null && seekEnabled)
                    {
                        // On release, a position past touchableArea is pulled back to it rather
                        // than ignored; for example 0.9 with an area of 0.8 reports 0.8. The thumb
                        // is not moved here.
                        if (newValue > touchableArea)
                            newValue = touchableArea;
                        value = newValue;
                        listener.onSeekEnd(newValue);
                    }
                    break;

                default:
                    return false;
            }

            // Returning true for press and move keeps the gesture's events coming to this view;
            // release and any other action return false.
            return (event.getAction() != MotionEvent.ACTION_UP);
        }

        public void setValue(float value)
        {
            this.value = value;

            if (value < 0)
                this.value = 0;

            if (this.value > 1)
                this.value = 1;

            trackWidth = getWidth();

            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) thumbView.getLayoutParams();
            // The thumb's left margin uses the width minus the thumb size so the thumb stays
            // inside the track; with 400 px, a 20 px thumb and 0.5, the margin is 190 px.
            fl.setMargins((int) ((getWidth() - thumbSize) * this.value), 0, 0, 0);
            thumbView.setLayoutParams(fl);

            fl = (FrameLayout.LayoutParams) progressView.getLayoutParams();
            // A zero argument collapses the progress bar; any other value sets it to full width
            // minus a right margin for the unfilled share.
            if (value == 0)
            {
                fl.width = 0;
            }
            else
            {
                fl.width = LayoutParams.MATCH_PARENT;
                fl.setMargins(0, 0, (int) (getWidth() * (1 - this.value)), 0);
            }
        }
    }
}
