/*
 * Builds the app's modal popups and hands each one out through static create methods:
 * title-and-button dialogs, a masked text-input dialog, a star-rating dialog, a full-screen
 * progress overlay, a popover with an arrow pointing at an anchor view, and a password-change
 * form. BasePopup lays out its card in init by calling createBackground, createContentContainer,
 * createTitleView and createButtons in that order. Subclasses extend it by overriding those hooks
 * and calling super first, so each subclass's views are appended below the base views. Every
 * dialog button tap dismisses through PopupManager, publishes CLOSE_KEYBOARD on EventBus, and then
 * calls the listener. PopOverView needs setAnchor before showContent, because showContent only
 * places and attaches the content once setAnchor has stored a path type.
 */
package ae.quavivik.elifeon.components.popup;

import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETEditText;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.StarRating;
import ae.quavivik.elifeon.components.UIComponent;

import app.reminder.EventBus;
import app.util.MemoryProfiler;
import config.Theme;
import widgets.ETArrowView;
import ui.loading.LoadingView;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

public class PopupFactory {
    public static BasePopup createConfirmPopup(Context context) {
        return new ConfirmPopup(context);
    }

    public static PopupBuilder createPopupBuilder(Context context) {
        return new PopupBuilder(context);
    }

    public static TextInputPopup createTextInputPopup(Context context) {
        return new TextInputPopup(context);
    }

    public static ProgressPopup createProgressPopup(Context context) {
        return new ProgressPopup(context);
    }

    public static PopOverView createPopOverView(Context context) {
        return new PopOverView(context);
    }

    public static BasePopup createPopup(Context context) {
        return new BasePopup(context);
    }

    /**
     * Alias of createPopup: a plain BasePopup with a title and a single OK button.
     */
    public static BasePopup createBasePopup(Context context) {
        return createPopup(context);
    }

    public static BasePopup createMessagePopup(Context context) {
        return createPopup(context);
    }

    /**
     * Returns a ConfirmPopup, which adds a CANCEL button beside OK.
     */
    public static BasePopup createDualButtonPopup(Context context) {
        return createConfirmPopup(context);
    }

    /**
     * Both input aliases build the same TextInputPopup, whose field is set up as a password field.
     */
    public static TextInputPopup createInputPopup(Context context) {
        return createTextInputPopup(context);
    }

    public static TextInputPopup createPinPopup(Context context) {
        return createTextInputPopup(context);
    }

    /**
     * The builder's inner popup is a plain BasePopup, so it has no CANCEL button and any cancel
     * text given to its setters is dropped.
     */
    public static PopupBuilder with(Context context) {
        return createPopupBuilder(context);
    }

    /**
     * The OK button reports to onConfirmed and the CANCEL button to onCancelled. Listeners name
     * the same two answers onConfirm/onOk/onPositive/onPrimaryAction and
     * onCancel/onDismiss/onNegative/onSecondaryAction; each name hands on to the next.
     */
    public interface PopupListener {
        default void onConfirmed(BasePopup popup) {
            onConfirm(popup);
        }

        default void onCancelled(BasePopup popup) {
            onCancel(popup);
        }

        default void onConfirm(BasePopup popup) {
            onOk(popup);
        }

        default void onOk(BasePopup popup) {
            onPositive(popup);
        }

        default void onPositive(BasePopup popup) {
            onPrimaryAction(popup);
        }

        /**
         * End of the confirm chain, with no action, so a listener that overrides nothing ignores
         * OK; overriding an earlier name in the chain stops the call from reaching the later ones.
         */
        default void onPrimaryAction(BasePopup popup) {
        }

        default void onCancel(BasePopup popup) {
            onDismiss(popup);
        }

        default void onDismiss(BasePopup popup) {
            onNegative(popup);
        }

        default void onNegative(BasePopup popup) {
            onSecondaryAction(popup);
        }

        default void onSecondaryAction(BasePopup popup) {
        }
    }

    /**
     * Centered 250dp-wide card with a rounded background, a title and an OK button; the subclasses
     * add views through the create hooks that init calls.
     */
    public static class BasePopup extends UIComponent {
        protected TextView titleView;

        protected ETEditText inputField;

        protected ETSimpleButton okButton, cancelButton;

        protected LinearLayout contentContainer, buttonRow;

        protected FrameLayout titleContainer;

        protected ImageView backgroundImage;

        protected GradientDrawable backgroundDrawable;

        protected View buttonSeparator, buttonsDivider;

        /**
         * Read when a button is tapped, not when the popup is built, so it can be set or replaced
         * at any time before the tap; while it is null a tap only dismisses.
         */
        public PopupListener listener;

        public BasePopup(@NonNull Context context) {
            super(context);
        }

        /**
         * Starts fully transparent at 110% scale, then after 50ms animates to opaque and normal
         * size, giving a fade-and-shrink entrance; returns this so it can end a setter chain.
         */
        public BasePopup showAnimated() {
            this.setAlpha(0.0f);
            this.setScaleX(1.1f);
            this.setScaleY(1.1f);
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f);
                }
            }, 50);

            return this;
        }

        /**
         * Added as the first child so the rounded drawable is drawn beneath the content container
         * that init adds next; the MATCH_PARENT size makes it stretch to whatever height the
         * content gives the card.
         */
        protected void createBackground() {
            backgroundImage = new ImageView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            backgroundImage.setLayoutParams(params);
            this.addView(backgroundImage);

            backgroundDrawable = new GradientDrawable();
            backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
            backgroundDrawable.setCornerRadius(dpToPx(5));
            backgroundDrawable.setColor(Theme.Colors.popupBackground);
            backgroundImage.setImageDrawable(backgroundDrawable);
        }

        /**
         * Creates the button row with the OK button
         */
        protected void createButtons() {
            // The row is a fixed 50dp high; contentContainer must already exist, which init
            // ensures by calling createContentContainer first.
            int buttonHeight = dpToPx(50);
            buttonRow = new LinearLayout(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight);
            buttonRow.setLayoutParams(params);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);

            // Divider line above the button row
            buttonsDivider = new View(getContext());
            buttonsDivider.setBackgroundColor(0xff1f212d);
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1));
            buttonsDivider.setLayoutParams(params);

            // The divider is added just before the row so it sits directly above the buttons;
            // since createTitleView runs before this in init, the title and any field or rating
            // bar a subclass adds there end up above the divider.
            contentContainer.addView(buttonsDivider);
            contentContainer.addView(buttonRow);
            okButton = new ETSimpleButton(getContext());
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            okButton.setLayoutParams(params);
            okButton.setText("OK");
            okButton.setTextColor(Theme.Colors.buttonText);

            buttonRow.addView(okButton);

            final BasePopup popup = this;
            // Order on tap: the popup is removed, the keyboard is closed, and only then does the
            // listener run onConfirmed, which passes down the PopupListener chain.
            okButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
                @Override
                public void onTap(UIComponent button) {
                    PopupManager.getInstance().dismiss(popup);
                    EventBus.publish("CLOSE_KEYBOARD");
                    if (listener != null) {
                        listener.onConfirmed(popup);
                    }
                }
            });
        }

        /**
         * The title sits in its own FrameLayout with 15dp side margins and 20dp above and below;
         * the placeholder "text" stays until setTexts is called.
         */
        protected void createTitleView() {
            titleView = new TextView(getContext());
            titleView.setTextColor(Color.BLACK);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(dpToPx(15), dpToPx(20), dpToPx(15), dpToPx(20));
            titleView.setGravity(Gravity.CENTER);
            titleView.setLayoutParams(params);
            titleView.setText("text");

            titleContainer = new FrameLayout(mContext);

            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleContainer.setLayoutParams(containerParams);
            titleContainer.addView(titleView);
            contentContainer.addView(titleContainer);
        }

        public BasePopup setTexts(String title, String ok) {
            return setTextsWithCancel(title, ok, null);
        }

        /**
         * title and ok are always applied; cancel is applied only when this popup has a cancel
         * button and the text is non-null, so on a BasePopup it is ignored and on a ConfirmPopup a
         * null keeps the default "CANCEL".
         */
        public BasePopup setTextsWithCancel(String title, String ok, String cancel) {
            titleView.setText(title);
            okButton.setText(ok);
            if (cancelButton != null && cancel != null) {
                cancelButton.setText(cancel);
            }

            return this;
        }

        public BasePopup setListener(PopupListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * These aliases all set just the title and the OK text, leaving any cancel text as it is.
         */
        public BasePopup setMessage(String title, String ok) {
            return setTexts(title, ok);
        }

        public BasePopup setContent(String title, String ok) {
            return setTexts(title, ok);
        }

        public BasePopup withMessage(String title, String ok) {
            return setTexts(title, ok);
        }

        public BasePopup setMessageWithButton(String title, String ok) {
            return setTexts(title, ok);
        }

        public BasePopup setMessageWithButtons(String title, String ok, String cancel) {
            return setTextsWithCancel(title, ok, cancel);
        }

        public BasePopup withButtons(String title, String ok, String cancel) {
            return setTextsWithCancel(title, ok, cancel);
        }

        public BasePopup withListener(PopupListener listener) {
            return setListener(listener);
        }

        /**
         * Ends a chain of setters; the popup is ready once built.
         */
        public BasePopup build() {
            return this;
        }

        /**
         * Returns "" for popups that never create the field (BasePopup, ConfirmPopup,
         * RatingPopup); only TextInputPopup creates it, in its createTitleView.
         */
        public String getInputText() {
            if (inputField != null) {
                return inputField.getText();
            }
            return "";
        }

        @Override
        protected void init(Context context) {
            super.init(context);

            // The card is 250dp wide and as tall as its content, centered in a FrameLayout parent;
            // the call order below matters because the title and the button steps both add to
            // contentContainer.
            int width = dpToPx(250);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            this.setLayoutParams(params);
            createBackground();
            createContentContainer();
            createTitleView();
            createButtons();
            // Being clickable, the card consumes taps on its empty areas so they do not reach the
            // views beneath it.
            this.setClickable(true);
            MemoryProfiler.track(this);
            MemoryProfiler.printRetained();
            // Runs after createTitleView, because titleView must already exist here.
            applyFont(titleView, 2, 14, Color.BLACK);
        }

        /**
         * A vertical LinearLayout stacks its children in the order the create steps add them:
         * title, any subclass field or rating bar, divider, button row.
         */
        protected void createContentContainer() {
            contentContainer = new LinearLayout(getContext());
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            contentContainer.setLayoutParams(containerParams);
            contentContainer.setOrientation(LinearLayout.VERTICAL);
            this.addView(contentContainer);
        }

        public void setMarginBottom(int marginBottom) {
            // The cast relies on the FrameLayout.LayoutParams set in init; left, top and right
            // margins are reset to 0. With CENTER gravity a FrameLayout shifts the card up by the
            // whole bottom margin, so 100px raises it 100px.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
            params.setMargins(0, 0, 0, marginBottom);
            this.setLayoutParams(params);
        }
    }

    /**
     * Dialog whose button row holds OK, a 1dp separator and CANCEL, left to right.
     */
    public static class ConfirmPopup extends BasePopup {
        public ConfirmPopup(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void createButtons() {
            // super runs first so that buttonRow and okButton exist and the new children are
            // appended after OK.
            super.createButtons();
            buttonSeparator = new View(getContext());
            buttonSeparator.setBackgroundColor(-14737107);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(1), LayoutParams.MATCH_PARENT);
            buttonSeparator.setLayoutParams(params);
            buttonRow.addView(buttonSeparator);

            cancelButton = new ETSimpleButton(getContext());
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 0.5f;
            cancelButton.setLayoutParams(params);
            cancelButton.setText("CANCEL");
            cancelButton.setTextColor(Theme.Colors.buttonText);
            buttonRow.addView(cancelButton);

            // OK's base params had no weight, so they are replaced with the same 0.5 weight as
            // CANCEL. With both at MATCH_PARENT and equal weights, a 250dp row minus the 1dp
            // separator splits into two halves of 124.5dp each.
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 0.5f;
            okButton.setLayoutParams(params);

            final BasePopup popup = this;
            // Mirrors the OK handler (dismiss, close keyboard, then listener), but goes down the
            // cancel chain through onCancelled.
            cancelButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
                @Override
                public void onTap(UIComponent button) {
                    PopupManager.getInstance().dismiss(popup);
                    EventBus.publish("CLOSE_KEYBOARD");
                    if (listener != null) {
                        listener.onCancelled(popup);
                    }
                }
            });
        }
    }

    /**
     * ConfirmPopup with a masked input field under the title; pressing Enter or Done on the
     * keyboard confirms just like OK. The keyboard is requested shortly after the popup is built
     * and closed when it disappears.
     */
    public static class TextInputPopup extends ConfirmPopup {
        public TextInputPopup(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void createTitleView() {
            // super first, so the field is added below the title; createButtons runs later in init
            // and puts the divider and buttons under the field.
            super.createTitleView();

            inputField = new ETEditText(getContext()).resetLines();
            inputField.configureInput();
            inputField.setTextColor(Color.BLACK);
            inputField.setTextSize(14);
            inputField.setPassword();
            // The field is 35dp tall, with 15dp side margins and a 5dp gap above the divider.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(35));
            params.setMargins(dpToPx(15), dpToPx(0), dpToPx(15), dpToPx(5));
            inputField.setLayoutParams(params);
            contentContainer.addView(inputField);

            inputField.requestFocus();
            int minHeight = Math.min(getScreenHeight(), getScreenWidth());
            // IME_FLAG_NO_EXTRACT_UI keeps the soft keyboard from replacing the popup with its
            // full-screen extracted editor, for example in landscape.
            inputField.getInputText().setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            final BasePopup popup = this;
            inputField.getInputText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Matches a key-down of Enter from a key event, or the IME Done action; other
                    // actions fall through. Returning false leaves the event unconsumed, so the
                    // editor's default handling still runs.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                            && event.getAction() == KeyEvent.ACTION_DOWN)
                            || actionId == EditorInfo.IME_ACTION_DONE) {
                        PopupManager.getInstance().dismiss(popup);
                        EventBus.publish("CLOSE_KEYBOARD");
                        if (listener != null) {
                            listener.onConfirmed(popup);
                        }
                    }
                    return false;
                }
            });

            // The 200ms delay before SHOW_KEYBOARD gives the popup time to be attached and focused
            // first.
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.publish("SHOW_KEYBOARD");
                }
            }, 200);
        }

        @Override
        public void viewWillDisappear(Boolean animated) {
            // Only closes the keyboard; super.viewWillDisappear is not called here.
            EventBus.publish("CLOSE_KEYBOARD");
        }
    }

    /**
     * Full-screen tinted overlay with a 35dp loading indicator in the center.
     */
    public static class ProgressPopup extends UIComponent {
        private LoadingView progressView;

        public ProgressPopup(@NonNull Context context) {
            super(context);
        }

        /**
         * Both methods only pass through to the LoadingView, which init creates.
         */
        public void showProgress() {
            progressView.show();
        }

        public void hideProgress() {
            progressView.hide();
        }

        @Override
        protected void init(Context context) {
            super.init(context);

            progressView = new LoadingView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(35), dpToPx(35));
            params.gravity = Gravity.CENTER;
            progressView.setLayoutParams(params);

            FrameLayout.LayoutParams paramsSelf = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.setLayoutParams(paramsSelf);
            this.setBackgroundColor(Theme.Colors.overlayBackground);

            this.addView(progressView);
            // Clickable with a null click listener, so the overlay takes every touch and nothing
            // beneath it can be tapped while progress is shown.
            this.setClickable(true);
            this.setOnClickListener(null);
        }
    }

    /**
     * Full-screen holder for a touch-blocking overlay and a plain BasePopup; its setters pass
     * through to that popup and return the builder for chaining.
     */
    public static class PopupBuilder extends UIComponent {
        protected FrameLayout overlay;

        protected BasePopup popup;

        public PopupBuilder(@NonNull Context context) {
            super(context);
        }

        public PopupBuilder showAnimated() {
            popup.showAnimated();
            return this;
        }

        /**
         * The inner popup is a BasePopup with no cancel button, so the cancel argument has no
         * effect here.
         */
        public PopupBuilder setTexts(String title, String ok, String cancel) {
            popup.setTextsWithCancel(title, ok, cancel);
            return this;
        }

        public PopupBuilder setListener(PopupListener listener) {
            popup.setListener(listener);
            return this;
        }

        public PopupBuilder setMessage(String title, String ok, String cancel) {
            return setTexts(title, ok, cancel);
        }

        public PopupBuilder build() {
            return this;
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            // The overlay is a full-size, clickable layer with click sound turned off; it swallows
            // taps outside the popup without making a sound.
            overlay = new FrameLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            overlay.setLayoutParams(params);
            overlay.setClickable(true);
            overlay.setSoundEffectsEnabled(false);
            overlay.setOnClickListener(null);
            this.addView(overlay);

            // The popup is added after the overlay so it is drawn above it; the field is assigned
            // inside the addView call.
            this.addView(popup = new BasePopup(context));
        }
    }

    /**
     * Popover pointing at an anchor view: setAnchor records the anchor's window position and
     * places an arrow, then showContent sizes the container by orientation and positions it next
     * to the arrow.
     */
    public static class PopOverView extends UIComponent {
        private View anchorView;
        /**
         * Anchor position in window pixels and size, plus the arrow size, all filled in by
         * setAnchor and setTriangleLayout.
         */
        private int anchorX, anchorY, anchorWidth, anchorHeight, arrowHeight, arrowWidth;
        /**
         * Set by showContent; positionContainer picks landscapeHeight or portraitHeight according
         * to the current orientation.
         */
        private int popupWidth, landscapeHeight, portraitHeight;
        private Rect anchorRect;
        private Point anchorPoint;
        private FrameLayout container;
        private ETArrowView arrow;
        private ImageView arrowImage;
        private PathType pathType;

        public PopOverView(@NonNull Context context) {
            super(context);
        }

        /**
         * UP, LEFT and RIGHT also serve as arrow directions; the UP_* values only choose where the
         * arrow and container go. BOTTOM and UNKNOWN match no case in either switch.
         */
        public enum PathType {
            UP_CENTER, UP_RIGHT, UP_CONNECT_TV, UP_DOWNLOADS, UP_PLAYER, UP, LEFT, RIGHT, BOTTOM, UNKNOWN
        }

        /**
         * Without a prior setAnchor, pathType is null, so only the rounded background is added and
         * the component is not shown.
         */
        public void showContent(UIComponent component, int width, int portraitHeight, int landscapeHeight) {
            applyRoundedBackground(10, arrowImage);
            this.portraitHeight = portraitHeight;
            this.landscapeHeight = landscapeHeight;
            this.popupWidth = width;
            if (pathType != null) {
                positionContainer();
                component.removeFromParent();
                container.addView(component);

                this.addView(arrow);
                this.addView(container);
            }
        }

        /**
         * Hangs the component under the anchor with only its bottom corners rounded, sized by
         * size.x by size.y.
         */
        public void attachBelowAnchor(UIComponent component, final UIComponent anchor, Point size) {
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {Theme.Colors.popoverBackground, Theme.Colors.popoverBackground});
            // Radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left
            // corners: the top corners are square and the bottom ones have a 10px radius.
            gd.setCornerRadii(new float[] {0,0,0,0, 10, 10,10,10});

            int[] xy = new int[] {0, 0};
            anchor.getLocationInWindow(xy);
            arrowImage.setImageDrawable(gd);
            container.addView(arrowImage);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.x, size.y);
            params.gravity = Gravity.LEFT;
            // Margins come from the anchor's getX/getY, which are relative to its parent; an
            // anchor at x 40, y 100 and 48 high gives a left margin of 40 and a top margin of 148.
            params.setMargins((int) anchor.getX(), (int) (anchor.getY() + anchor.getHeight()), 0, 0);
            container.setLayoutParams(params);
            component.removeFromParent();
            container.addView(component);
            this.addView(container);
        }

        /**
         * Pins the component to the right edge 50dp from the top; size sets the width and
         * topMargin sets the height. Only the bottom-left corner is rounded.
         */
        public void attachAtTop(UIComponent component, int size, int topMargin) {
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {Theme.Colors.popoverBackground, Theme.Colors.popoverBackground});
            gd.setCornerRadii(new float[] {0,0,0,0, 0, 0,10,10});

            arrowImage.setImageDrawable(gd);
            container.addView(arrowImage);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, topMargin);
            params.gravity = Gravity.RIGHT;
            params.setMargins(0, dpToPx(50), 0, 0);
            container.setLayoutParams(params);
            component.removeFromParent();
            container.addView(component);
            this.addView(container);
        }

        /**
         * Positions the container through setX/setY translations that depend on the arrow; the
         * size is applied last through the layout params.
         */
        private void positionContainer() {
            int[] wh = getSizeFromOrientation();
            int width = wh[0];
            int height = wh[1];
            int popupHeight;
            if (isLandscape()) {
                popupHeight = landscapeHeight;
            }  else {
                popupHeight = portraitHeight;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(popupWidth, popupHeight);

            switch (pathType) {

                // UP_CONNECT_TV, UP_DOWNLOADS and UP_RIGHT share a rule. With screen width 1080
                // and popupWidth 600, an arrow at x 500 is at least 480, so the container is
                // pinned at 480 minus 5dp. An arrow at x 300 is not, so the container starts 2
                // arrow widths to the left of the arrow, at 300 - 44 for a 22px arrow.
                case UP_CONNECT_TV:
                    if (arrow.getX() >= width - popupWidth) {
                        // Keep the container inside the right edge of the screen
                        container.setX(width - popupWidth - dpToPx(5));
                    } else {
                        container.setX(arrow.getX() - arrowWidth * 2);
                    }
                    // The container's top sits 1dp above the arrow's bottom so the two overlap and
                    // no seam shows.
                    container.setY(arrow.getY() + arrowHeight - dpToPx(1));
                    break;
                case UP_DOWNLOADS:
                    if (arrow.getX() >= width - popupWidth) {
                        container.setX(width - popupWidth - dpToPx(5));
                    } else {
                        container.setX(arrow.getX() - arrowWidth * 2);
                    }
                    container.setY(arrow.getY() + arrowHeight - dpToPx(1));
                    break;
                case UP_PLAYER:
                    // Places the container's right edge at anchorPoint.x plus arrowWidth: with
                    // anchor center 900, popupWidth 300 and arrowWidth 22, x is 622 and the right
                    // edge is 922.
                    container.setX(anchorPoint.x - popupWidth + arrowWidth);
                    container.setY(arrow.getY() + arrowHeight - dpToPx(1));
                    break;
                case UP_RIGHT:
                    if (arrow.getX() >= width - popupWidth) {
                        container.setX(width - popupWidth - dpToPx(5));
                    } else {
                        container.setX(arrow.getX() - arrowWidth * 2);
                    }
                    container.setY(arrow.getY() + arrowHeight - dpToPx(1));
                    break;
                case LEFT:
                    // The container starts at the arrow's right side, overlapping it by 1dp; its
                    // bottom lines up with the anchor's bottom, since y plus popupHeight equals
                    // anchorY plus anchorHeight.
                    container.setX(anchorPoint.x + arrowWidth - dpToPx(1));
                    container.setY(anchorY - popupHeight + anchorHeight);
                    break;
                case UP_CENTER:
                    float arrowX = arrow.getX();
                    // Centers the container under the arrow. popupWidth 300 and arrowWidth 22 give
                    // arrowX - 150 + 11; popupWidth / 2 is integer division. Near the left edge
                    // the container is kept 5dp inside the screen.
                    container.setX(Math.max(dpToPx(5), arrowX - popupWidth / 2 + arrowWidth / 2));
                    container.setY(arrow.getY() + arrowHeight - dpToPx(1));
                    break;
                case RIGHT:
                    // The container's right edge touches the arrow's left side; its top is
                    // popupHeight above the arrow, moved down by 110dp.
                    container.setX(arrow.getX() - popupWidth);
                    container.setY(arrow.getY() - popupHeight + dpToPx(110));
                    break;
            }

            // For UP, BOTTOM and UNKNOWN no case runs, so the container keeps its current
            // translation and only its size changes.
            container.setLayoutParams(params);
        }

        /**
         * The radius is in pixels. The view is added to the container, so this must run before the
         * content is added in order to stay beneath it, as it does in showContent.
         */
        private void applyRoundedBackground(int radius, ImageView view) {
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Theme.Colors.popoverBackground, Theme.Colors.popoverBackground});
            gd.setCornerRadius(radius);


            view.setImageDrawable(gd);
            container.addView(view);
        }

        /**
         * Returns {width, height} for the current orientation, swapping the two screen values in
         * landscape; despite their names, the locals hold the width and the height.
         */
        private int[] getSizeFromOrientation() {
            int orientation = getResources().getConfiguration().orientation;
            int portrait = getScreenWidth();
            int landscape = getScreenHeight();
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Swap
                portrait = getScreenHeight();
                landscape = getScreenWidth();
            }
            return new int[] {portrait, landscape};
        }

        /**
         * The arrow defaults to 22dp wide and 15dp tall for the UP-pointing cases; LEFT and RIGHT
         * swap it to 15 by 22. pathType is stored even for types that match no case.
         */
        private void setTriangleLayout(PathType type) {
            arrowHeight = dpToPx(15);
            arrowWidth = dpToPx(22);
            this.pathType = type;

            switch (type) {
                case LEFT:
                    arrowHeight = dpToPx(22);
                    arrowWidth = dpToPx(15);
                    arrow.setX(anchorPoint.x);
                    // Centers the arrow vertically on the anchor's top edge, just right of the
                    // anchor's horizontal center.
                    arrow.setY(anchorY - (arrowHeight / 2));
                    arrow.direction = PathType.LEFT;
                    break;
                case UP_RIGHT:
                    arrow.direction = PathType.UP;
                    // Subtracting half the arrow width from the anchor's center x puts the middle
                    // of the arrow over the anchor's middle.
                    arrow.setX(anchorPoint.x - arrowWidth / 2);
                    arrow.setY(anchorY - arrowHeight / 2 + (anchorHeight));
                    break;
                case UP_CENTER:
                    arrow.setX(anchorPoint.x - arrowWidth / 2);
                    arrow.setY(anchorY + arrowHeight  + dpToPx(15));
                    arrow.direction = PathType.UP;
                    break;
                case UP_CONNECT_TV:
                    arrow.direction = PathType.UP;
                    // Uses the anchor's getX, which is relative to its parent, not its window x.
                    arrow.setX(anchorView.getX());
                    arrow.setY(anchorY + anchorHeight/2);
                    break;
                case UP_DOWNLOADS:
                    arrow.direction = PathType.UP;
                    arrow.setX(anchorPoint.x - arrowWidth / 2);
                    arrow.setY(anchorY - arrowHeight / 2 + (anchorHeight/2));
                    break;
                case UP_PLAYER:
                    arrow.direction = PathType.UP;
                    arrow.setX(anchorPoint.x - arrowWidth / 2);
                    arrow.setY(anchorY + (anchorHeight));
                    break;
                case RIGHT:
                    arrowHeight = dpToPx(22);
                    arrowWidth = dpToPx(15);
                    arrow.direction = PathType.RIGHT;
                    arrow.setX(anchorPoint.x - arrowWidth - dpToPx(5));
                    // For RIGHT, anchorPoint holds the anchor's top-left, so the arrow sits 5dp
                    // left of the anchor and 20dp above its top.
                    arrow.setY(anchorPoint.y - dpToPx(20));
                    break;
            }

            // Sized after the switch so the swapped dimensions for LEFT and RIGHT take effect.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(arrowWidth, arrowHeight);
            arrow.setLayoutParams(params);
        }

        /**
         * Reads the anchor's window location and size, so it needs the anchor attached and laid
         * out; otherwise the width and height read 0.
         */
        public void setAnchor(View anchor, PathType type) {
            this.anchorView = anchor;
            int[] xy = new int[2];
            anchor.getLocationInWindow(xy);
            anchorWidth = anchor.getWidth();
            anchorHeight = anchor.getHeight();
            anchorX = xy[0];
            anchorY = xy[1];

            int orientation = getResources().getConfiguration().orientation;
            int portrait = getSizeFromOrientation()[0];
            int landscape = getSizeFromOrientation()[1];
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getScreenHeight();
                landscape = getScreenWidth();
            }

            // x is the anchor's horizontal center. y is measured up from the height value: with a
            // height of 1920, anchorY 300 and anchor height 100, y is 1920 - 300 - 50 = 1570. Only
            // the RIGHT case reads anchorPoint.y, and for RIGHT it is overwritten with the
            // anchor's top-left.
            anchorPoint.set(anchorX + anchorWidth / 2, landscape - anchorY - anchorHeight / 2);
            if (type == PathType.RIGHT) {
                anchorPoint.set(anchorX, anchorY);
            }
            setTriangleLayout(type);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            arrow = new ETArrowView(context);
            arrowImage = new ImageView(context);

            container = new FrameLayout(context);
            anchorRect = new Rect();
            anchorPoint = new Point();
            // The arrow takes the same color as the popover background so the two look like one
            // shape.
            arrow.setColorCode(Theme.Colors.popoverBackground);
            // A ViewGroup skips onDraw unless this flag is cleared.
            this.setWillNotDraw(false);
        }

        @Override
        protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // The 50ms delay lets the new configuration's layout run before the anchor's window
            // location and the screen size are read again. Only positions are recomputed; no views
            // are added again.
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (anchorView != null) {
                        setAnchor(anchorView, pathType);
                        positionContainer();
                    }
                }
            }, 50);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
    }

    /**
     * ConfirmPopup with a star bar under the title; OK reports the star value to ratingListener,
     * while CANCEL still goes to the PopupListener chain.
     */
    public static class RatingPopup extends ConfirmPopup {
        private StarRating ratingBar;

        public interface RatingListener {
            void onRated(int value);
        }

        public RatingListener ratingListener;

        public RatingPopup(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void createTitleView() {
            // Added after the title and before createButtons adds the divider. Centering the
            // content gravity centers the wrap-content star bar.
            super.createTitleView();
            ratingBar = new StarRating(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            params.setMargins(0, 0, 0, dpToPx(25));
            ratingBar.setLayoutParams(params);
            contentContainer.addView(ratingBar);
            contentContainer.setGravity(Gravity.CENTER);

            setStars(R.drawable.star_green, R.drawable.star_gray);
        }

        /**
         * Drawable resource ids for the selected and unselected stars; createTitleView applies
         * green and gray defaults, and callers can replace them later.
         */
        public void setStars(int onI, int offI) {
            ratingBar.setStarImages(onI, offI);
        }

        public int getValue() {
            return ratingBar.getValue();
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            // Replaces the base placeholders with localized texts; this runs after super.init, so
            // every view already exists.
            setTextsWithCancel(localize("rate"), localize("ok"), localize("cancel"));
            // This is set after createButtons has installed the dismiss-and-confirm handler. This
            // handler dismisses the popup and reports the rating; it does not call listener.
            okButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
                @Override
                public void onTap(UIComponent button) {
                    PopupManager.getInstance().dismiss(RatingPopup.this);
                    if (ratingListener != null) {
                        ratingListener.onRated(getValue());
                    }
                }
            });
        }

        public void setValue(int value) {
            ratingBar.setValue(value);
        }
    }

    /**
     * Full-screen form with a touch-blocking overlay and a centered card holding a title, a
     * description, two masked fields and a change button.
     */
    public static class PasswordChangePopup extends UIComponent {
        protected ETEditText newPasswordField, confirmPasswordField;

        protected ETButton changeButton;

        protected FormLabel passwordLabel, descriptionLabel;

        protected ImageView backgroundImage;

        protected GradientDrawable backgroundDrawable;

        protected FrameLayout overlay, contentFrame, container;

        protected LinearLayout contentLayout;

        protected PasswordChangeListener listener;

        public interface PasswordChangeListener {
            void onPasswordChanged(String value, String confirmedValue);
        }

        /**
         * The constructor is protected, so only subclasses or classes in this package can create
         * one.
         */
        protected PasswordChangePopup(@NonNull Context context) {
            super(context);
        }

        protected void layoutViews() {
            int padding = dpToPx(15);
            int contentFrameHeight = dpToPx(50);
            // Content frame leaves room for the change button
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The bottom margin equals the 50dp button height, so the content ends above the
            // button that is pinned to the card's bottom.
            params.bottomMargin = contentFrameHeight;
            contentFrame.setLayoutParams(params);

            // Content frame layout
            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.leftMargin = params.rightMargin = padding;
            contentLayout.setLayoutParams(params);

            // Background layout
            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            backgroundImage.setLayoutParams(params);

            // Title layout
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            subParams.topMargin = padding;
            passwordLabel.setLayoutParams(subParams);
            passwordLabel.getLabel().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            // Description layout
            subParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            subParams.topMargin = padding;
            descriptionLabel.setLayoutParams(subParams);

            // Password layout
            subParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, contentFrameHeight);
            subParams.topMargin = padding;
            newPasswordField.setLayoutParams(subParams);

            // Confirm password field
            subParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, contentFrameHeight);
            // No top margin, so the confirm field sits directly under the new-password field.
            confirmPasswordField.setLayoutParams(subParams);

            // Change button
            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, contentFrameHeight);
            params.gravity = Gravity.BOTTOM;
            changeButton.setLayoutParams(params);

            // Finally layout the container
            params = new FrameLayout.LayoutParams(dpToPx(Theme.popupWidth), LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            container.setLayoutParams(params);

            // Overlay gets the whole size
            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            overlay.setLayoutParams(params);

            // This view fills its parent as well
            setLayoutParams(params);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            // The order of addView sets the drawing order: overlay at the bottom, then the card.
            // Inside the card come the background, the content frame and, on top, the change
            // button.
            overlay = new FrameLayout(context);
            overlay.setClickable(true);
            overlay.setSoundEffectsEnabled(false);
            overlay.setOnClickListener(null);
            this.addView(overlay);

            container = new FrameLayout(context);
            this.addView(container);

            backgroundImage = new ImageView(context);
            backgroundDrawable = new GradientDrawable();
            backgroundDrawable.setColor(Theme.Colors.popupBackground);
            backgroundDrawable.setCornerRadius(dpToPx(5));
            backgroundImage.setImageDrawable(backgroundDrawable);
            container.addView(backgroundImage);

            contentFrame = new FrameLayout(context);
            container.addView(contentFrame);

            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentFrame.addView(contentLayout);

            passwordLabel = new FormLabel(context);
            passwordLabel.setTextColor(Color.BLACK);
            passwordLabel.setText(localize("login_password"));
            contentLayout.addView(passwordLabel);

            descriptionLabel = new FormLabel(context);
            descriptionLabel.setTextColor(Color.BLACK);
            descriptionLabel.getLabel().setSingleLine(false);
            descriptionLabel.setText(localize("new_password_desc"));
            contentLayout.addView(descriptionLabel);

            newPasswordField = new ETEditText(context);
            newPasswordField.setPlaceHolder(localize("new_password"));
            newPasswordField.setTextColor(Color.BLACK);
            newPasswordField.setPassword();
            contentLayout.addView(newPasswordField);

            confirmPasswordField = new ETEditText(context);
            confirmPasswordField.setPlaceHolder(localize("confirm_password"));
            confirmPasswordField.setTextColor(Color.BLACK);
            confirmPasswordField.setPassword();
            contentLayout.addView(confirmPasswordField);

            changeButton = new ETButton(context);
            changeButton.setText(localize("change"));
            changeButton.setColors(Color.BLACK, Color.WHITE);
            // Passes both raw field texts on without comparing them and without dismissing; with
            // no listener set the tap does nothing.
            changeButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
                @Override
                public void onTap(UIComponent button) {
                    if (listener != null) {
                        listener.onPasswordChanged(newPasswordField.getText(), confirmPasswordField.getText());
                    }
                }
            });
            container.addView(changeButton);

            // Runs last because it sets params on every view created above.
            layoutViews();
        }

        /**
         * Stores the listener the change button calls; null disables the callback.
         */
        public void setDelegate(PasswordChangeListener listener) {
            this.listener = listener;
        }
    }
}
