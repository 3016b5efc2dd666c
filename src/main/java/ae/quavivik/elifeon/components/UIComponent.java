package ae.quavivik.elifeon.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import app.backend.BackendProxy;
import app.header.NavigationView;
import app.util.FontManager;
import app.util.Logger;
import config.Theme;
import menu.MenuManager;
import menu.ProfileModel;

/**
 * UI Component is the base class for all UI components.
 * Many base methods are abstracted here for simplified developer usage.
 */
public class UIComponent extends FrameLayout {
    /**
     * Shared by every component and computed once per process by checkScreen; rotation does not
     * change the result because the diagonal is the same either way.
     */
    protected static boolean mScreenChecked;
    protected static boolean mTablet10Inch;
    protected static boolean mTablet7Inch;

    /**
     * One static timer for all components, so a new orientation request from any component cancels
     * the reset another one scheduled.
     */
    private static Timer mResetTimer;

    private Rect mRect;
    protected Context mContext;
    protected JSONObject mData = null;

    protected KeyboardListener mListener;
    protected ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    public NavigationView mNavigationView;
    public int mIndex;

    public UIComponent(@NonNull Context context) {
        super(context);
        init(context);
    }

    public UIComponent(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UIComponent(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Highlight the trailing star of a label, appending one in EDS mode if missing
     */
    public Spannable addStarToText(String label) {
        // A null label returns null rather than an empty Spannable.
        if (label != null) {
            // Add a star in eds mode when the label has none
            if (!label.contains("*") && BackendProxy.isEdsMode()) {
                label += "*";
            }
            // Only the first star is considered, and it is styled only when it is the last or
            // second-to-last character. "Name*" (length 5, star at 4) and "Name* " (star at 4 =
            // count - 2) are styled, but "*Name" comes back unstyled.
            int index = label.indexOf('*');
            int count = label.length();
            Spannable spannable = new SpannableString(label);
            if (index < 0 || (index != count - 1 && index != count - 2)) {
                return spannable;
            }
            RelativeSizeSpan size = new RelativeSizeSpan(1.5f);
            spannable.setSpan(size, index, index + 1, 0);
            ForegroundColorSpan color = new ForegroundColorSpan(Theme.colors.accentColor);
            spannable.setSpan(color, index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        } else {
            return null;
        }
    }

    /**
     * Animate the view to hide it
     */
    public void animateHide() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 1, 0);
        anim.setDuration(500);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
            }
        });
        anim.start();
    }

    /**
     * Animate the view to show it
     */
    public void animateShow() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 0, 1);
        anim.setDuration(1000);
        // Visibility is set before the animator starts so that the fade from 0 runs on a visible
        // view.
        setVisibility(VISIBLE);
        anim.start();
    }

    /**
     * Assign a font and size to text view
     */
    public void applyFont(TextView label, int font, int size, int color) {
        // Apply font according to arabic status
        font = isArabic() ? 6 : font;
        FontManager.applyFont(label, font);

        // Update font size
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);

        // Update color
        label.setTextColor(color);
    }

    /**
     * Measure the unconstrained width of a view
     */
    public int calculateViewWidth(View v) {
        // UNSPECIFIED lets the view report its natural width. This overwrites the view's current
        // measured size until its next layout pass.
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        v.measure(widthMeasureSpec, heightMeasureSpec);
        return v.getMeasuredWidth();
    }

    /**
     * Hide any loading views or progress indicators
     */
    public void cancelLoading() {

    }

    public void onResume() {

    }
    /**
     * Cancel and remove the reset timer
     */
    protected void cancelResetTimer() {
        try {
            if (mResetTimer != null) {
                mResetTimer.cancel();
                mResetTimer.purge();
                mResetTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check screen to know if it's a phone or tablet
     */
    protected void checkScreen() {
        if (mScreenChecked) return;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        float dpi_x = dm.xdpi;
        float dpi_y = dm.ydpi;

        // The diagonal is in inches. For example, 1200 px at 200 dpi gives 6, 1600 px at 200 dpi
        // gives 8, and the diagonal is 10, so the screen counts as 10-inch.
        float x = (w / dpi_x);
        float y = (h / dpi_y);
        double s = Math.sqrt((x * x) + (y * y));

        // Only 6 <= s < 10 counts as 7-inch. Anything at or above 10, below 6, or NaN (for example
        // 0/0 dpi) falls into the 10-inch branch.
        if (s >= 10.0 || !(s >= 6.0)) {
            mTablet10Inch = true;
            mTablet7Inch = false;

        } else {
            mTablet7Inch = true;
            mTablet10Inch = false;

        }

        mScreenChecked = true;
    }

    /**
     * Deallocate this view
     */
    public void dealloc() {
        mNavigationView = null;
        mData = null;
        mRect = null;
        // After this, getScreenWidth returns 0 because it reads mContext. getScreenHeight reads
        // getContext() and is unaffected.
        mContext = null;
    }

    /**
     * Destroy
     */
    public void destroy() {

    }

    /**
     * Convert DP to PX
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Get screen height according to orientation
     */
    public int getCurrentScreenHeight() {
        return getScreenHeight(isPortrait());
    }

    /**
     * Get screen width according to orientation
     */
    public int getCurrentScreenWidth() {
        return getScreenWidth(isPortrait());
    }

    /**
     * Get this UIComponent's data
     */
    public JSONObject getData() {
        return mData;
    }

    /**
     * Get frame height
     */
    public int getFrameHeight() {
        // Returns 0 until setFrameRect is called; init clears the rect, and setFrame never updates
        // it.
        return mRect != null ? mRect.height() : 0;
    }

    /**
     * Get frame width
     */
    public int getFrameWidth() {
        return mRect != null ? mRect.width() : 0;
    }

    /**
     * Get frame x
     */
    public int getFrameX() {
        return mRect != null ? mRect.left : 0;
    }

    /**
     * Get frame y
     */
    public int getFrameY() {
        return mRect != null ? mRect.top : 0;
    }

    /**
     * Get number of columns
     */
    public int getNumOfColumns(int itemWidth, int padding) {
        return getNumofColumns(getScreenWidth(isPortrait()),itemWidth,padding);
    }

    /**
     * Get number of columns for the screen passed
     */
    public int getNumofColumns(int screenWidth, int itemWidth, int padding) {
        // Padding is applied on both sides. The quotient is rounded to the nearest whole number,
        // not floored. For example, 1080 px wide, 20 padding and 300 item gives 1040 / 300 = 3.47,
        // so 3. A result of 3.6 would give 4, even though only 3 full items fit.
        int totalPadding = padding * 2;
        int usableWidth = screenWidth - totalPadding;
        // An itemWidth of 0 makes the quotient infinite, so the result is Integer.MAX_VALUE, or 0
        // when the usable width is also 0.
        float columns = usableWidth / (1.0f * itemWidth);
        return Math.round(columns);
    }

    /**
     * Get screen height
     */
    public int getScreenHeight() {
        return getScreenHeight(true);
    }

    /**
     * Get screen height with portrait flag
     */
    public int getScreenHeight(Boolean isPortrait) {
        Context ctx = getContext();
        if (ctx instanceof Activity) {
            Display disp = ((Activity) ctx).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            try {
                disp.getSize(size);
            } catch (NoSuchMethodError e) {
                disp.getSize(size);
            }
            // Height is the longer display side for portrait and the shorter for landscape,
            // whatever the real rotation is. A null flag throws on unboxing.
            return isPortrait ? Math.max(size.x, size.y) : Math.min(size.x, size.y);
        } else {
            Logger.debug("ERROR", "UIComponent context should always be an instance of Activity (getScreenHeight)");
        }
        // A non-Activity context yields 0.
        return 0;
    }

    /**
     * Get screen width
     */
    public int getScreenWidth() {
        return getScreenWidth(true);
    }

    /**
     * Get screen width with portrait flag
     */
    public int getScreenWidth(Boolean isPortrait) {
        Context ctx = mContext;
        if (ctx instanceof Activity) {
            Display disp = ((Activity) ctx).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            try {
                disp.getSize(size);
            } catch (NoSuchMethodError e) {
                disp.getSize(size);
            }
            // This mirrors getScreenHeight. On a 1080x1920 display, portrait width is 1080 and
            // landscape width is 1920.
            return isPortrait ? Math.min(size.x, size.y) : Math.max(size.x, size.y);
        } else {
            Logger.debug("ERROR", "UIComponent context should always be an instance of Activity (getScreenWidth)");
        }
        return 0;
    }

    /**
     * Get status bar height
     */
    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimen, so the result stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Hide this view
     */
    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Initialize view for context.
     *
     * <p>You should always override this method to add your own views to the parent</p>
     */
    protected void init(Context context) {
        // Runs from every constructor, before subclass field initializers. Subclass fields
        // assigned in an override must not also have initializers, or those initializers would
        // overwrite them.
        mRect = null;
        mContext = context;
    }

    /**
     * Check if this is a 10" tablet
     *
     * <p>Synonymous to isTablet but with around the 10" (25.4cm) threshold.</p>
     * @returns True if this is a 10 inch tablet device, false otherwise.
     */
    public boolean is10inchTablet() {
        checkScreen();
        // Phones (smallest width below 600dp) always return false, whatever the diagonal.
        if (isTablet()) {
            return mTablet10Inch;
        } else {
            return false;
        }
    }

    /**
     * Check if this is a 7" tablet
     *
     * <p>Synonymous to isTablet but with around the 7" (17.8cm) threshold.</p>
     * @returns True if this is a 7 inch tablet device, false otherwise.
     */
    public boolean is7inchTablet() {
        checkScreen();
        if (isTablet()) {
            return mTablet7Inch;
        } else {
            return false;
        }
    }

    /**
     * Check if we're currently on kids portal and the arabic version
     */
    protected boolean isArabic() {
        // Fetched before the kids-mode check, but only dereferenced in kids mode.
        ProfileModel pm = BackendProxy.getInstance().accountInfo;
        if (MenuManager.getInstance().isKidsMode()) {
            // The font override in applyFont depends on this, so Arabic fonts apply only in kids
            // mode.
            return pm.isArabic();
        } else {
            return false;
        }
    }

    /**
     * Check visibility
     *
     * @return True if this view is not visible, false otherwise.
     */
    public boolean isHidden() {
        // INVISIBLE also counts as hidden, even though the view still takes up layout space.
        return getVisibility() == GONE || getVisibility() == INVISIBLE;
    }

    /**
     * Check orientation and check if it's landscape
     */
    protected boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Check orientation and check if it's portrait
     */
    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Check if this is a tablet device
     *
     * @return true if this is a tablet device, false otherwise.
     */
    public boolean isTablet() {
        // Uses the smallest width, so the answer does not change on rotation.
        return getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Localize the given text
     *
     * @return Localized string for target text
     */
    public String localize(String text) {
        return Theme.getLocalizedString(text);
    }

    /**
     * Perform on back press action
     *
     * @return True to consume, False otherwise.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onPause() {

    }

    /**
     * Nav bar listener to find what image view was clicked and apply the right click action
     */
    public void onNavBarClick(int id, JSONObject data) {

    }

    /**
     * Tab bar listener to find what view was clicked and apply the right click action
     */
    public void onTabBarClick(int id, JSONObject data) {

    }

    /**
     * Pop the current individual component
     */
    public void popComponent(boolean animated) {
        if (mNavigationView != null) {
            mNavigationView.popView(animated);
        }
    }

    /**
     * Push an individual component to the parent view
     */
    public void pushComponent(UIComponent uiComponent, boolean animated) {
        if (mNavigationView != null) {
            mNavigationView.pushView(uiComponent, animated);
        }
    }

    /**
     * Convert PX to DP
     */
    public int pxToDp(int px) {
        return (int) (px / getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Remove this UIComponent from its parent view
     *
     * <p>Works with any ViewGroup parent</p>
     */
    public void removeFromParent() {
        ViewParent pv = getParent();
        if (pv instanceof ViewGroup) {
            ((ViewGroup) pv).removeView(this);
        }
    }

    /**
     * Remove keyboard listener
     */
    public void removeKeyboardListener() {
        mListener = null;

        // mListener is already null at this point, so a layout pass still queued cannot deliver a
        // callback.
        if (mLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        }
    }

    /**
     * Remove a view from its parent
     *
     */
    public void removeViewFromParent(View mView) {
        if (mView == null) return;
        ViewParent pv = mView.getParent();
        if (pv instanceof ViewGroup) {
            ((ViewGroup) pv).removeView(mView);
        }
    }

    /**
     * Request auto screen orientation
     */
    protected void requestAutoOrientation() {
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Cancelling here also ends the periodic reset after its first run, so in practice it
        // fires only once.
        cancelResetTimer();
    }

    /**
     * Request landscape screen orientation and reset in 5 seconds
     */
    protected void requestLandscape() {
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        cancelResetTimer();
        // The old timer is cancelled first so that only one reset is ever pending.
        // startResetTimerTask requires this timer to be non-null.
        mResetTimer = new Timer();
        startResetTimerTask();
    }

    /**
     * Request landscape screen orientation only
     */
    protected void requestLandscapeOnly() {
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Cancels any pending reset so that the lock stays in place.
        cancelResetTimer();
    }

    /**
     * Request portrait screen orientation and reset in 5 seconds
     */
    protected void requestPortrait() {
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        cancelResetTimer();
        mResetTimer = new Timer();
        startResetTimerTask();
    }

    /**
     * Request portrait screen orientation only
     */
    protected void requestPortraitOnly() {
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        cancelResetTimer();
    }

    /**
     * Running on UI Thread
     */
    public void runOnUiThread(Runnable r) {
        // Always posts, even when called on the main thread, so r never runs synchronously.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }

    /**
     * Set this UIComponent's data
     */
    public void setData(JSONObject data) {
        mData = data;
    }

    /**
     * Set the component frame to the given size with no scaling
     */
    public void setLayoutFrame(int x, int y, int w, int h) {
        FrameLayout.LayoutParams lp;
        lp = new LayoutParams(w, h);
        // Left and top margins act as the position, which assumes the parent honours FrameLayout
        // margins. This does not change the rect stored by setFrameRect.
        lp.setMargins(x, y, 0, 0);
        setLayoutParams(lp);
    }

    /**
     * Set the component frame to the given size and gravity with no scaling
     */
    public void setFrame(int x, int y, int w, int h, int gravity) {
        FrameLayout.LayoutParams lp;
        lp = new LayoutParams(w, h);
        lp.setMargins(x, y, 0, 0);
        lp.gravity = gravity;
        setLayoutParams(lp);
    }

    /**
     * Save frame for this view
     */
    public void setFrameRect(Rect frame) {
        // Stores the caller's Rect itself, so later changes to it show up in getFrame*.
        mRect = frame;
    }

    /**
     * Add and start keyboard listener
     */
    public void setKeyboardListener(final KeyboardListener listener) {
        mListener = listener;
        if (mLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        }
        mLayoutListener= new ViewTreeObserver.OnGlobalLayoutListener() {
            private Boolean shown;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                getWindowVisibleDisplayFrame(rect);
                getRootView().getHeight();
                int screenHeight = getRootView().getHeight();
                // The keyboard counts as shown when it covers more than 15% of the root height.
                // For example, with a root of 2000 and a visible bottom of 1400, the delta is 600,
                // which exceeds 300, so it is shown.
                double delta = (double) (screenHeight - rect.bottom);
                double length = screenHeight * 0.15;
                // Read on every pass so that removeKeyboardListener stops callbacks. Only a change
                // is reported: a listener that lays views out again would otherwise be called on
                // every layout it causes, without end.
                KeyboardListener l = mListener;
                if (shown != null && shown == (delta > length)) {
                    return;
                }
                shown = delta > length;
                if (delta > length) {
                    if (l != null) {
                        l.onKeyboardShown();
                    }
                } else if (l != null) {
                    l.onKeyboardHidden();
                }
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    /**
     * Assign a text to the view
     */
    public void setText(String text) {

    }

    /**
     * Show this view
     */
    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Start the reset timer once UI Components rotates to landscape or portrait
     */
    protected void startResetTimerTask() {
        try {
            // The task runs on the Timer's own thread and posts the reset to the main thread. The
            // first run cancels the timer through requestAutoOrientation, so the 5 s period never
            // repeats.
            final Timer timer = mResetTimer;
            mResetTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mResetTimer == timer) {
                                requestAutoOrientation();
                            }
                        }
                    });
                }
            }, 5000, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update Font used for this UIComponent and its children
     */
    public void updateFont() {

    }

    /**
     * Update UI Layout for any resize events
     */
    protected void updateLayout() {

    }

    /**
     * Perform on view will appear actions
     */
    public void viewWillAppear(Boolean animate) {

    }

    /**
     * Perform on view will disappear actions
     */
    public void viewWillDisappear(Boolean animate) {

    }

    /**
     * Callbacks come from a global layout listener and are not de-duplicated.
     */
    public interface KeyboardListener {
        void onKeyboardHidden();
        void onKeyboardShown();
    }

}
