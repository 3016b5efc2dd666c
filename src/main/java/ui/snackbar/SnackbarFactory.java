/*
 * Builds snackbars pinned to the bottom edge and drives each one through a slide-in, a timed stay
 * and a slide-out fade. Text and an optional SnackbarCallback are stored by the chained with
 * methods. startShow then creates a Timer and calls showFor, and the end of the slide-in schedules
 * dismissOnUiThread after the duration. animateOut, reached from that timer or from a tap, slides
 * the bar down and then calls SnackbarQueue.getInstance().dismiss, which cancels the timer,
 * removes the bar and starts the next queued one. A queue instance must therefore exist before any
 * bar leaves. onShown fires as the slide-in starts, and onDismissed fires after the slide-out
 * ends.
 */
package ui.snackbar;

import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.UIComponent;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import config.Theme;

import java.util.Timer;
import java.util.TimerTask;

public class SnackbarFactory {
    /**
     * Each call makes a new bar that is not yet shown; nothing is queued here.
     */
    public static Snackbar create(Context context) {
        return new Snackbar(context);
    }

    public interface SnackbarCallback {
        void onShown();
        void onDismissed();
    }

    public static class Snackbar extends ETSimpleButton {
        private Timer timer;
        /**
         * Milliseconds before the first auto-dismiss and between later timer runs; each call to
         * showFor overwrites it.
         */
        private int duration = 3000;
        private String text;
        private SnackbarCallback callback;
        /**
         * While true, taps do not dismiss the bar and the end of the slide-in schedules no timer;
         * animateOut sets it back to false.
         */
        private boolean paused = false;

        public Snackbar(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void init(Context context) {
            super.init(context);

            setOnTapListener(new OnTapListener() {
                @Override
                public void onTap(UIComponent component) {
                    if (!paused) {
                        dismissOnUiThread();
                    }
                }
            });
            setBackgroundColor(Theme.Colors.snackbarBackground);
            applyLayout();
        }

        /**
         * Nulls the field after cancelling so a later slide-in end finds no timer; showing the bar
         * again with auto-dismiss needs startShow to make a new one.
         */
        public void cancelTimer() {
            if (this.timer != null) {
                this.timer.cancel();
            }
            this.timer = null;
        }

        public void dismissOnUiThread() {
            // animateOut changes the view, so a call from any other thread, such as the Timer's,
            // is handed to runOnUiThread.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                animateOut();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        animateOut();
                    }
                });
            }
        }

        private void animateOut() {
            Snackbar snackbar = this;

            // Moves the bar down 70 dp, its full height from applyLayout, and fades it to
            // transparent over 500 ms.
            animate()
                    .translationYBy(0)
                    .translationY(dpToPx(70))
                    .alpha(0)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // The queue is updated first, so the next bar has already started
                            // showing when onDismissed runs.
                            SnackbarQueue.getInstance().dismiss(snackbar);
                            paused = false;

                            if (callback != null) {
                                callback.onDismissed();
                            }
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);

                            // Makes the fade start from full opacity.
                            snackbar.setAlpha(1);
                        }
                    });
        }

        public void applyLayout() {
            // The bar is 70 dp tall and pinned to the bottom, which is why both slide animations
            // travel exactly 70 dp.
            FrameLayout.LayoutParams surfaceLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(70));
            surfaceLayoutParams.gravity = Gravity.BOTTOM;
            surfaceLayoutParams.setMargins(0, 0, 0, 0);
            setLayoutParams(surfaceLayoutParams);

            // The label fills the whole bar, and its text is centred in both directions.
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            textParams.gravity = Gravity.CENTER;
            label.setLayoutParams(textParams);
            label.setGravity(Gravity.CENTER);
            applyFont(label, 3, 16, Color.WHITE);
        }

        @Override
        protected void onPressed() {
            // intentional
        }

        /**
         * Only stores the text; nothing appears until showFor or startShow is called.
         */
        public Snackbar withText(String text) {
            this.text = text;

            return this;
        }

        public Snackbar withTextAndCallback(String text, SnackbarCallback callback) {
            this.text = text;
            this.callback = callback;

            return this;
        }

        public Snackbar setMessage(String text) {
            return withText(text);
        }

        /**
         * Same as withText; like setMessage, it shows nothing by itself.
         */
        public Snackbar withMessage(String text) {
            return withText(text);
        }

        /**
         * Only stores the text and callback, as withTextAndCallback does; showing the bar still
         * takes startShow.
         */
        public Snackbar showWithCallback(String text, SnackbarCallback callback) {
            return withTextAndCallback(text, callback);
        }

        // Shows for the default 3000 ms.
        public void showForDefaultDuration() {
            showFor(3000);
        }

        public void showFor(int duration) {
            // Applies the stored text, so withText or withTextAndCallback has to come first; if
            // neither was called, null is passed.
            setText(this.text);
            this.duration = duration;
            // A shown-before snackbar is still faded out and moved down by animateOut.
            setAlpha(1);
            setTranslationY(0);
            show();

            Animation anim =
                new TranslateAnimation(0, 0, dpToPx(70), 0);
            anim.setDuration(500);
            anim.setFillAfter(true);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (callback != null) {
                        callback.onShown();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When only showFor was called, without startShow, the timer is null, so the
                    // bar stays until it is tapped.
                    if (timer != null && !paused) {
                        // The first run comes duration ms after the slide-in ends, for example
                        // 3000 ms for showForDefaultDuration.
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                // The fixed rate would repeat every duration ms. With the default,
                                // the first run at 3000 ms starts a 500 ms slide-out, and dismiss
                                // in SnackbarQueue then cancels the timer at about 3500 ms, well
                                // before a second run at 6000 ms.
                                dismissOnUiThread();
                            }
                        }, Snackbar.this.duration, Snackbar.this.duration);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // intentional
                }
            });

            startAnimation(anim);
        }

        public void startShow() {
            // A fresh Timer is made for each show, since cancelTimer leaves none behind and a
            // cancelled Timer accepts no new tasks.
            this.timer = new Timer();
            showForDefaultDuration();
        }
    }
}
