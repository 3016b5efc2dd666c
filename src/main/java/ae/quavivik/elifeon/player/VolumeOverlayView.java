/*
 * A volume control for the music stream: a mute button at the bottom with a vertical slider above
 * it that is shown for a while after changes. The slider reports drags and releases through
 * SliderListener, and syncVolumeFromSlider writes the matching level to AudioManager. A
 * ContentObserver on system settings pushes outside volume changes back into the slider and the
 * mute icon. muted and savedVolume are shared by the button, the observer and the slider, so
 * unmuting restores the last non-zero level. The slider value runs from top to bottom, so volume
 * is 1 minus value, and VolumeChangeListener is told whenever the slider's visibility may have
 * changed.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.R;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.Timer;
import java.util.TimerTask;

public class VolumeOverlayView extends UIComponent {

    protected IconButton muteButton;
    /**
     * Last non-zero stream level seen; unmuting restores it.
     */
    protected int savedVolume;
    protected boolean muted;
    protected AudioManager audioManager;
    protected VolumeSlider volumeSlider;
    /**
     * True while a finger is on the slider; the hide timer leaves the slider visible while it is
     * set.
     */
    protected boolean dragging;
    protected SliderListener sliderListener;
    /**
     * Pending auto-hide; each showVolumeOverlay call replaces it, and it is cleared once it fires.
     */
    protected Timer hideTimer;
    public interface VolumeChangeListener {
        void onVolumeVisibilityChanged(int visibility);
    }
    protected VolumeChangeListener volumeListener;

    /**
     * Positions the slider at the level as a fraction of the stream maximum, for example level 6
     * of 15 gives 0.4, then shows it and restarts a 5-second countdown that hides it unless a drag
     * is in progress.
     */
    private void showVolumeOverlay(int audioLevel) {

        if (volumeSlider.getVisibility() == View.VISIBLE) {
            volumeSlider.setVisibility(View.INVISIBLE);
        } else {
            volumeSlider.setVisibility(View.VISIBLE);
        }

        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float alpha = (float) (audioLevel * 1.0) / max;
        volumeSlider.setVolume(alpha);

        volumeSlider.show();
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        // Timer runs on its own thread, so the hide work is posted back to the UI thread;
        // cancelling the previous timer first means only the latest call's countdown can hide the
        // slider.
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!dragging) {
                            volumeSlider.hide();
                            if(volumeListener!=null) {
                                volumeListener.onVolumeVisibilityChanged(volumeSlider.getVisibility());
                            }
                        }
                        // Drops the finished timer so the next call starts from a clean state.
                        if (hideTimer!=null) {
                            hideTimer.cancel();
                            hideTimer = null;
                        }
                    }
                });
            }
        }, (long) 5000);

        if(volumeListener!=null) {
            volumeListener.onVolumeVisibilityChanged(volumeSlider.getVisibility());
        }

    }

    /**
     * Any level above zero counts as unmuted and becomes the level to restore; zero switches to
     * the mute icon and leaves savedVolume unchanged.
     */
    private void updateMuteState(int audioLevel) {
        if (audioLevel > 0) {
            muteButton.setIcon(R.drawable.player_icon_volume, R.drawable.player_icon_volume);
            muted = false;
            savedVolume = audioLevel;
        } else {
            muteButton.setIcon(R.drawable.player_icon_mute, R.drawable.player_icon_mute);
            muted = true;
        }
    }

    private void applyVolumeLevel(int currentLevel, int maxLevel) {
        // For example, level 3 of 15 gives 0.2, which setVolume inverts into a slider position.
        float alpha = (float) (currentLevel * 1.0) / maxLevel;
        volumeSlider.setVolume(alpha);
        updateMuteState(currentLevel);
    }

    /**
     * Mirrors the current music-stream level into the slider and mute state whenever a watched
     * setting changes; the stream maximum is read once, at construction.
     */
    public class VolumeObserver extends ContentObserver {

        private int maxVolume;
        private AudioManager audioManager;

        /**
         * The handler decides which thread onChange runs on; init passes one bound to the looper
         * of the creating thread.
         */
        public VolumeObserver(Handler handler) {
            super(handler);
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }


        @Override
        public void onChange(boolean selfChange) {
            int currentLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            applyVolumeLevel(currentLevel, maxVolume);
        }
    }
    protected VolumeObserver volumeObserver;


    /**
     * Pairs with the registration in init; until this is called, the observer keeps receiving
     * changes.
     */
    public void unregisterVolumeObserver() {
        getContext().getContentResolver().unregisterContentObserver(volumeObserver);
    }

    public VolumeOverlayView(@NonNull Context context) {
        super(context);
    }

    /**
     * Turns the slider position into a stream level by truncation, for example a maximum of 15 and
     * slider volume 0.5 give 7; flags of 0 ask for no system volume UI, and the mute icon follows
     * the new level.
     */
    protected void syncVolumeFromSlider() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int currentLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolumeLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumeLevel = volumeSlider.getVolume();
        int newVolumeLevel = (int) ((float) maxVolumeLevel * volumeLevel);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolumeLevel, 0);
        updateMuteState(newVolumeLevel);
    }
    @Override
    protected void init(Context context) {
        super.init(context);

        volumeObserver = new VolumeObserver(new Handler());
        // Registered on the whole settings URI including descendants, so any settings change
        // triggers a fresh read of the stream level.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);

        dragging = false;

        muteButton = new IconButton(context);
        int muteButtonHeight = dpToPx(40);
        int muteButtonWidth = dpToPx(40 - 5);
        int s = dpToPx(30);
        muteButton.setIconLayout(s, s, Gravity.CENTER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(muteButtonWidth, muteButtonHeight);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        muteButton.setLayoutParams(layoutParams);
        addView(muteButton);

        volumeSlider = new VolumeSlider(context);
        // The slider fills the view above the button, and a bottom margin equal to the button
        // height keeps the two apart.
        ViewGroup.LayoutParams stripeLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        ((FrameLayout.LayoutParams) stripeLayoutParams).gravity = Gravity.TOP | Gravity.CENTER;
        ((FrameLayout.LayoutParams) stripeLayoutParams).setMargins(0, 0, 0, muteButtonHeight);
        volumeSlider.setLayoutParams(stripeLayoutParams);
        addView(volumeSlider);

        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        savedVolume = currentVolume;
        updateMuteState(currentVolume);

        // The slider starts hidden.
        volumeSlider.setVisibility(View.INVISIBLE);

        muteButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                // Unmuting restores savedVolume and shows the slider at that level; muting moves
                // the slider to the bottom, where value 1.0 means volume 0, and sets the stream to
                // zero without touching savedVolume.
                if (muted) {
                    // Unmute
                    updateMuteState(savedVolume);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                    showVolumeOverlay(savedVolume);
                } else {
                    // Mute
                    volumeSlider.setValue(1.0f);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    updateMuteState(0);
                }

            }
        });

        // A drag applies the volume at once, while a release also schedules the slider to hide
        // after 5 seconds and then reports its visibility.
        sliderListener = new SliderListener() {
            @Override
            public void onSliderReleased(float value) {
                syncVolumeFromSlider();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        volumeSlider.hide();
                        if(volumeListener!=null) {
                            volumeListener.onVolumeVisibilityChanged(volumeSlider.getVisibility());
                        }

                    }
                }, 5000);
            }

            @Override
            public void onSliderDragged(float value) {
                syncVolumeFromSlider();
            }
        };

        volumeSlider.setDelegate(sliderListener);
    }

    protected class VolumeSlider extends UIComponent {

        protected View track;
        protected View progress;
        protected View thumb;
        protected int thumbSize;
        protected Boolean enabled;
        /**
         * Position from 0 at the top to 1 at the bottom; volume is the inverse of this value.
         */
        protected float value;
        protected SliderListener listener;

        public VolumeSlider(@NonNull Context context) {
            super(context);
        }

        /**
         * For example, value 0.25, a quarter of the way down the track, gives volume 0.75.
         */
        public float getVolume() {
            return 1.0f - value;
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            enabled = true;
            track = new View(context);
            progress = new View(context);
            thumb = new View(context);

            addView(track);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPx(8), FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            track.setLayoutParams(layoutParams);
            track.setBackgroundColor(0xFFA3A3A3);

            addView(progress);
            layoutParams = new FrameLayout.LayoutParams(dpToPx(8), FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            progress.setLayoutParams(layoutParams);
            progress.setBackgroundColor(Color.WHITE);

            addView(thumb);
            thumbSize = dpToPx(10);
            layoutParams = new FrameLayout.LayoutParams(thumbSize, thumbSize);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            thumb.setLayoutParams(layoutParams);
            thumb.setBackgroundColor(Color.GRAY);

        }
        /**
         * Touch Y divided by the view height gives the value, which setValue clamps; down and move
         * apply it and report a drag when enabled, while up and cancel report a release with the
         * stored value.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            float v;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    v = event.getY() / getHeight();
                    if (enabled) {
                        setValue(v);
                        if (listener!=null) {
                            listener.onSliderDragged(v);
                        }
                    }
                    // dragging is set even when the slider is disabled, so the auto-hide waits
                    // while a finger is down.
                    dragging = true;
                    return true;

                case  MotionEvent.ACTION_MOVE:
                    dragging = true;
                    v = event.getY() / getHeight();
                    if (enabled) {
                        setValue(v);
                        if (listener!=null) {
                            listener.onSliderDragged(v);
                        }
                    }
                    return true;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    if(listener!=null) {
                        if(enabled) {
                            listener.onSliderReleased(value);
                        }
                    }
                    return false;
                default:
                    return false;
            }

        }

        public void setDelegate(SliderListener sliderListener) {
            listener = sliderListener;
        }

        /**
         * Clamps to the range 0 to 1, then gives the thumb a top margin of value times (height
         * minus thumb size); a 200px height, a 10px thumb and value 0.5 give 95px. The white
         * progress bar's top margin is value times the full height, so white fills the part below
         * the thumb.
         */
        public void setValue(float value) {
            this.value = value;
            if (this.value < 0) {
                this.value = 0;
            }
            if (this.value > 1) {
                this.value = 1;
            }
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) thumb.getLayoutParams();
            int pos = (int) (this.value * (getHeight() - thumbSize));
            layoutParams.setMargins(0, pos, 0, 0);
            thumb.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) progress.getLayoutParams();
            int pheight = getHeight();
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.setMargins(0, (int) (pheight * this.value), 0, 0);
        }

        /**
         * Inverts a volume fraction into a slider value, so full volume puts the thumb at the top.
         */
        public void setVolume(float alpha) {
            setValue(1.0f - alpha);
        }
    }

    /**
     * Slider callbacks; both receive a slider value, but the listener built in init ignores it and
     * reads the slider directly.
     */
    private interface SliderListener {
        void onSliderReleased(float value);
        void onSliderDragged(float value);
    }

}
