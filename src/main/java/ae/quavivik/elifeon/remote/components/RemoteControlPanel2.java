/*
 * Builds the main remote keypad: home, menu, number, back and standby keys set around a round
 * directional pad, with each tap forwarded to a RemoteKeyListener as a key string plus the tapped
 * view. init creates the children, adds them, calls layoutButtons and then setupButtons, and
 * attaches the tap handlers; the inner DirectionalPad follows the same sequence for its five keys.
 * DirectionalPad is a non-static inner class, so its handlers read this panel's delegate and both
 * send to one listener. The number key opens a NumberPad popup with this panel as its listener,
 * and its digits come back through onNumberKeyPressed to the same delegate.
 */
package ae.quavivik.elifeon.remote.components;

import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupManager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import config.Theme;

import org.json.JSONObject;

public class RemoteControlPanel2 extends ae.quavivik.elifeon.components.UIComponent implements NumberPad.NumberKeyListener {
    /**
     * Receives keys as strings such as "rc_ok", "rc_home" or "rc_7", together with the view that
     * was tapped.
     */
    public interface RemoteKeyListener {
        void onKeyPressed(String key, UIComponent view);
    }

    /**
     * Being an inner class, it can only be created together with an enclosing panel, whose
     * delegate field its tap handlers read when a key is tapped.
     */
    public class DirectionalPad extends UIComponent {
        protected RemoteKeyButton upButton, downButton, leftButton, rightButton, okButton;
        protected ImageView backgroundImage;
        protected GradientDrawable backgroundDrawable;

        public DirectionalPad(@NonNull Context context) {
            super(context);
        }

        /**
         * Places five 50dp keys by gravity alone: up at top centre, down at bottom centre, left
         * and right at mid-height on the sides, and OK in the middle. Their spacing therefore
         * follows the size the outer panel gives the pad (a 200dp square).
         */
        protected void layoutButtons() {
            int buttonSize = dpToPx(50);

            FrameLayout.LayoutParams okButtonLayoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            okButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            okButton.setLayoutParams(okButtonLayoutParams);
            okButton.setBorderRadius(buttonSize / 2);

            FrameLayout.LayoutParams upButtonLayoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            upButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            upButton.setLayoutParams(upButtonLayoutParams);

            FrameLayout.LayoutParams leftButtonLayoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            leftButtonLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            leftButton.setLayoutParams(leftButtonLayoutParams);

            FrameLayout.LayoutParams rightButtonLayoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            rightButtonLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            rightButton.setLayoutParams(rightButtonLayoutParams);

            FrameLayout.LayoutParams downButtonLayoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            downButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            downButton.setLayoutParams(downButtonLayoutParams);
        }

        /**
         * Runs after layoutButtons, so its 25dp radius on the OK key replaces the half-size radius
         * set there; both are 25dp before pixel rounding.
         */
        protected void setupIcons() {
            upButton.setIcon(R.drawable.rc_up, 0);
            upButton.setBorderRadius(dpToPx(25));
            upButton.showHighlight = false;
            upButton.getIcon().setColorFilter(Color.TRANSPARENT);

            FrameLayout.LayoutParams leftButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(35));
            leftButtonParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            leftButton.setIcon(R.drawable.remotearrowleft, 0);
            leftButton.setBorderRadius(dpToPx(25));
            leftButton.showHighlight = false;

            rightButton.setIcon(R.drawable.remotearrowright, 0);
            rightButton.setBorderRadius(dpToPx(25));
            rightButton.showHighlight = false;

            downButton.setIcon(R.drawable.rc_down, 0);
            downButton.setBorderRadius(dpToPx(25));
            downButton.showHighlight = false;
            downButton.getIcon().setColorFilter(Color.TRANSPARENT);

            okButton.setIcon(R.drawable.ok, 0);
            okButton.showHighlight = false;
            okButton.setDotVisible(true);
            okButton.setBorderRadius(dpToPx(25));
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            upButton = new RemoteKeyButton(context);
            downButton = new RemoteKeyButton(context);
            leftButton = new RemoteKeyButton(context);
            rightButton = new RemoteKeyButton(context);
            okButton = new RemoteKeyButton(context);
            backgroundImage = new ImageView(context);

            // The background gets its stroke and fill here but no corner radius; the outer panel
            // supplies that through setBorderRadius.
            backgroundDrawable = new GradientDrawable();
            backgroundDrawable.setStroke(dpToPx(1), Color.WHITE);
            backgroundDrawable.setColor(Theme.colors.surface);
            backgroundImage.setImageDrawable(backgroundDrawable);

            // Added first, the background sits beneath the keys in both drawing and touch order.
            addView(backgroundImage);
            addView(upButton);
            addView(okButton);
            addView(leftButton);
            addView(rightButton);
            addView(downButton);

            layoutButtons();
            setupIcons();

            // Each handler goes straight to the enclosing panel's delegate and skips the tap while
            // that delegate is null.
            upButton.setOnTapListener(new IconButton.TapListener() {
                @Override
                public void onTap(UIComponent source) {
                    if (delegate != null) {
                        delegate.onKeyPressed("rc_up", source);
                    }
                }
            });

            downButton.setOnTapListener(new IconButton.TapListener() {
                @Override
                public void onTap(UIComponent source) {
                    if (delegate != null) {
                        delegate.onKeyPressed("rc_down", source);
                    }
                }
            });

            leftButton.setOnTapListener(new IconButton.TapListener() {
                @Override
                public void onTap(UIComponent source) {
                    if (delegate != null) {
                        delegate.onKeyPressed("rc_left", source);
                    }
                }
            });

            rightButton.setOnTapListener(new IconButton.TapListener() {
                @Override
                public void onTap(UIComponent source) {
                    if (delegate != null) {
                        delegate.onKeyPressed("rc_right", source);
                    }
                }
            });

            okButton.setOnTapListener(new IconButton.TapListener() {
                @Override
                public void onTap(UIComponent source) {
                    if (delegate != null) {
                        delegate.onKeyPressed("rc_ok", source);
                    }
                }
            });
        }

        /**
         * Only the background's corners change. The outer layoutButtons calls this with 100dp,
         * half the 200dp pad, which makes the background a circle.
         */
        protected void setBorderRadius(int radius) {
            backgroundDrawable.setCornerRadius(radius);
        }
    }

    protected RemoteKeyButton homeButton, menuButton, backButton, numpadButton, standbyButton;
    protected DirectionalPad directionalPad;
    /**
     * Shared by this panel's keys, the directional pad and the number pad path. Any tap while this
     * is null is ignored, and the number key then opens nothing.
     */
    public RemoteKeyListener delegate;

    public RemoteControlPanel2(@NonNull Context context) {
        super(context);
    }

    /**
     * Worked at one pixel per dp: keys 60, offset 48 (60 * 0.8, truncated), panel width 5 * 60 + 2
     * * 10 = 320. Back spans 0 to 60 and standby 260 to 320 at top 96, leaving exactly the 200dp
     * pad between them at the same top. Menu (60 to 120) and number (200 to 260) sit at 48, and
     * home sits at the top centre (130 to 190).
     */
    protected void layoutButtons() {
        int bigButtonSize = dpToPx(60);
        int smallButtonSize = bigButtonSize;
        int padSize = dpToPx(200);
        int parentWidth = bigButtonSize * 5 + dpToPx(10) * 2;
        int offset = (int)(bigButtonSize * 0.8);

        // The panel sets its own width and centring here; layout params a caller sets later
        // replace these.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(parentWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        setLayoutParams(layoutParams);

        FrameLayout.LayoutParams homeButtonParams = new FrameLayout.LayoutParams(bigButtonSize, bigButtonSize);
        homeButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        homeButtonParams.setMargins(0, 0, 0, 0);
        homeButton.setLayoutParams(homeButtonParams);
        homeButton.setBorderRadius(bigButtonSize / 2);

        FrameLayout.LayoutParams numpadButtonParams = new FrameLayout.LayoutParams(bigButtonSize, bigButtonSize);
        numpadButtonParams.gravity = Gravity.RIGHT;
        // A right margin of one key width keeps this key one slot in from the right edge,
        // mirroring menu on the left.
        numpadButtonParams.setMargins(0, offset, bigButtonSize, 0);
        numpadButton.setLayoutParams(numpadButtonParams);
        numpadButton.setBorderRadius(smallButtonSize / 2);

        FrameLayout.LayoutParams standbyButtonParams = new FrameLayout.LayoutParams(bigButtonSize, bigButtonSize);
        standbyButtonParams.gravity = Gravity.RIGHT;
        standbyButtonParams.setMargins(0, offset * 2, 0, 0);
        standbyButton.setLayoutParams(standbyButtonParams);
        standbyButton.setBorderRadius(bigButtonSize / 2);

        FrameLayout.LayoutParams menuButtonParams = new FrameLayout.LayoutParams(smallButtonSize, smallButtonSize);
        menuButtonParams.gravity = Gravity.LEFT;
        menuButtonParams.setMargins(bigButtonSize, offset, 0, 0);
        menuButton.setLayoutParams(menuButtonParams);
        menuButton.setBorderRadius(smallButtonSize / 2);

        FrameLayout.LayoutParams backButtonParams = new FrameLayout.LayoutParams(bigButtonSize, bigButtonSize);
        backButtonParams.gravity = Gravity.LEFT;
        backButtonParams.setMargins(0, offset * 2, 0, 0);
        backButton.setLayoutParams(backButtonParams);
        backButton.setBorderRadius(bigButtonSize / 2);

        FrameLayout.LayoutParams directionalPadParams = new FrameLayout.LayoutParams(padSize, padSize);
        directionalPadParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The pad's top at 96dp plus its 200dp height puts its bottom at 296dp, below every key.
        directionalPadParams.setMargins(0, offset * 2, 0, 0);
        directionalPad.setBorderRadius(dpToPx(100));
        directionalPad.setLayoutParams(directionalPadParams);
    }

    public void onStateChanged(int state) {

    }

    @Override
    public void onNumberKeyPressed(UIComponent source, int key) {
        // The key string comes from the key's "id" data rather than the int argument, so NumberPad
        // keys reach the delegate as "rc_0" to "rc_9". A source without data, or a missing
        // delegate, sends nothing.
        JSONObject data = source.getData();

        if (data != null && delegate != null) {
            delegate.onKeyPressed(data.optString("id"), source);
        }
    }

    /**
     * Builds a new pad on every call: full width, 320dp high, anchored to the bottom above the tab
     * bar. It is shown through the popup manager with this panel as its listener; it takes the
     * taps on itself only, so the keys and tabs around it stay in reach (a tab closes it).
     */
    public void showNumberPad() {
        NumberPad pad = new NumberPad(getContext());
        FrameLayout.LayoutParams padLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(320));
        padLayoutParams.gravity = Gravity.BOTTOM;
        padLayoutParams.bottomMargin = dpToPx(Theme.tabBarHeight);

        pad.setLayoutParams(padLayoutParams);
        pad.setBackgroundColor(Theme.colors.background);
        pad.listener = this;
        pad.setClickable(true);

        // The next line looks up the pad's parent, which exists only once this call has attached
        // the pad to a container, so these two steps must stay in this order.
        PopupManager.getInstance().show(pad);
        ((FrameLayout) pad.getParent()).setClickable(false);
    }

    /**
     * Has the same effect as assigning the public delegate field directly.
     */
    public void setDelegate(RemoteKeyListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Standby, home and back show icons, with standby's icon at 35dp against 25dp for the other
     * two; menu and number show localized text labels instead.
     */
    protected void setupButtons() {
        int smallIconSize = dpToPx(25);
        int panelIconSize = dpToPx(35);
        standbyButton.setIconLayout(panelIconSize, panelIconSize, Gravity.CENTER);
        homeButton.setIconLayout(smallIconSize, smallIconSize, Gravity.CENTER);
        backButton.setIconLayout(smallIconSize, smallIconSize, Gravity.CENTER);

        standbyButton.setIcon(R.drawable.input, 0);
        menuButton.setLabelText(localize("menu"), dpToPx(30));
        numpadButton.setLabelText(localize("123"), dpToPx(30));
        homeButton.setIcon(R.drawable.home, 0);
        backButton.setIcon(R.drawable.back, 0);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        homeButton = new RemoteKeyButton(context);
        menuButton = new RemoteKeyButton(context);
        backButton = new RemoteKeyButton(context);
        numpadButton = new RemoteKeyButton(context);
        standbyButton = new RemoteKeyButton(context);
        directionalPad = new DirectionalPad(context);

        // The pad is added first, so the later keys sit above it. Menu and number (48 to 108dp)
        // overlap the pad's square bounds from 96dp down and get touches there before the pad
        // does.
        addView(directionalPad);
        addView(homeButton);
        addView(menuButton);
        addView(backButton);
        addView(numpadButton);
        addView(standbyButton);

        layoutButtons();
        setupButtons();

        homeButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent source) {
                if (delegate != null) {
                    delegate.onKeyPressed("rc_home", source);
                }
            }
        });

        menuButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent source) {
                if (delegate != null) {
                    delegate.onKeyPressed("rc_menu", source);
                }
            }
        });

        // This key sends no key string itself. With a delegate set, it opens a fresh number pad
        // whose digits return through onNumberKeyPressed.
        numpadButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent source) {
                if (delegate != null) {
                    showNumberPad();
                }
            }
        });

        backButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent source) {
                if (delegate != null) {
                    delegate.onKeyPressed("rc_back", source);
                }
            }
        });

        standbyButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent source) {
                if (delegate != null) {
                    delegate.onKeyPressed("rc_standby", source);
                }
            }
        });
    }
}
