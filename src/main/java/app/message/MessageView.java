/*
 * Displays one stored message in a scrolling column made of a title, a date, a body text and a
 * registration button that stays hidden unless the message calls for it. init builds and sizes the
 * child views, and a caller then passes a message entity to setTVMessage. That method takes the
 * body from JSON language fields, from cached reminders, from a remote fetch when the content is a
 * URL, or from the raw string. A generation counter, shared by setTVMessage and the fetch
 * callback, stops a late reply from overwriting a newer message. Showing a message also marks it
 * read, both on the entity and in the file-backed store.
 */
package app.message;

import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import android.content.Context;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import app.selnorel.EbillRegistrationComponent;
import app.backend.RollMessageService;
import app.util.PrefsHelper;
import app.util2.DateUtils;
import config.Theme;
import message.FileMessageDatabase;
import message.MessageEntity;
import app.api.ApiClient;
import util.JsonUtils;

import java.util.Date;

import org.json.JSONObject;

public class MessageView extends UniverseBaseView {
    private NestedScrollView scrollView;
    private LinearLayout contentLayout;
    private FormLabel titleView;
    private FormLabel dateView;
    private FormLabel messageView;
    private ETButton actionButton;
    /**
     * setTVMessage raises this counter for every message it shows; a pending fetch callback
     * compares the value it captured with this one and drops its result when they differ.
     */
    private int messageGeneration;


    public MessageView(@NonNull Context context) {
        super(context);
    }

    /**
     * The tapped component is ignored; the registration form is pushed with animation on top of
     * this view.
     */
    private void onActionTap(UIComponent form) {
        EbillRegistrationComponent registrationForm = new EbillRegistrationComponent(getContext());
        MainController.getInstance().pushView(registrationForm, true);
    }

    /**
     * Must run only after init has created every field, or the setters below hit null views. Text
     * aligns right for Arabic and left otherwise, and the scroll view starts below the navigation
     * bar height.
     */
    private void applyLayoutParams() {
        int padding = dpToPx(10);
        int margin = dpToPx(15);
        int actionWidth = dpToPx(200);
        int actionHeight = dpToPx(50);
        int gravity = isArabic() ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = dpToPx(Theme.NAVIGATION_HEIGHT);
        scrollView.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.leftMargin = margin;
        frameLayoutParams.rightMargin = margin;
        frameLayoutParams.topMargin = margin;
        contentLayout.setLayoutParams(frameLayoutParams);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.topMargin = padding;
        linearLayoutParams.gravity = gravity;
        titleView.setLayoutParams(linearLayoutParams);
        titleView.setTextGravity(gravity);
        titleView.getLabel().setGravity(gravity);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity = gravity;
        dateView.setLayoutParams(linearLayoutParams);
        dateView.setTextGravity(gravity);
        dateView.getLabel().setGravity(gravity);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.topMargin = padding;
        linearLayoutParams.gravity = gravity;
        messageView.setLayoutParams(linearLayoutParams);
        messageView.setTextGravity(gravity);
        messageView.getLabel().setGravity(gravity);

        linearLayoutParams = new LinearLayout.LayoutParams(actionWidth, actionHeight);
        linearLayoutParams.topMargin = dpToPx(30);
        // On tablets the fixed-width button gets no side margins.
        if (!isTablet()) {
            linearLayoutParams.leftMargin = margin;
            linearLayoutParams.rightMargin = margin;
        }
        actionButton.setLayoutParams(linearLayoutParams);
    }

    /**
     * The hierarchy is scroll view, then vertical column, then title, date, body and button; the
     * button starts INVISIBLE rather than GONE, so it keeps its space in the column.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        scrollView = new NestedScrollView(context);
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        titleView = new FormLabel(context);
        titleView.getLabel().setSingleLine(false);
        contentLayout.addView(titleView);

        dateView = new FormLabel(context);
        contentLayout.addView(dateView);

        messageView = new FormLabel(context);
        messageView.getLabel().setSingleLine(false);
        contentLayout.addView(messageView);

        actionButton = new ETButton(context);
        actionButton.setText(localize("ebill_registration"));
        contentLayout.addView(actionButton);
        actionButton.setVisibility(INVISIBLE);
        actionButton.setOnTapListener(button -> onActionTap(button));

        applyLayoutParams();
    }

    @Override
    public void onNavBarClick(int index, JSONObject data) {
        super.onNavBarClick(index, data);

        // Index 0 acts as the back button and pops this view with animation.
        if (index == 0) {
            popComponent(true);
        }
    }

    /**
     * A null message returns at once and leaves the previous message on screen.
     */
    public void setTVMessage(MessageEntity message) {
        if (message == null) {

            return;
        }

        // The button is hidden again and the generation is raised before any fetch starts, so a
        // reply still pending for an earlier message is ignored.
        actionButton.setVisibility(INVISIBLE);
        final int generation = ++messageGeneration;

        String title = message.getTitle();
        String content = message.getContent();

        // Content that does not parse as JSON, so that jsonContent is null, falls through to the
        // URL or plain-text branch below.
        JSONObject jsonContent = JsonUtils.parseJson(content);
        if (jsonContent != null) {
            String contentAr = jsonContent.optString("Content_Ar");
            String contentEn = jsonContent.optString("Content_En");
            // For command 103 the body is looked up in the JSON saved under the "reminders"
            // preference, keyed by programme ID; for example, ID "42" with reminders {"42":"Match
            // starts"} shows "Match starts", and a missing key clears the body.
            if (jsonContent.optString("Command").equals("103") && !jsonContent.optString("programmeID").isEmpty()) {  // reminder message: the text comes from the cached reminders
                String programmeID = jsonContent.optString("programmeID");

                JSONObject recivedReminders = JsonUtils.parseJson(PrefsHelper.getString("reminders"));
                if (recivedReminders != null && recivedReminders.has(programmeID)) {
                    content = recivedReminders.optString(programmeID);
                    messageView.setText(content);
                } else {
                    messageView.setText("");
                }

            } else {
                // optString gives "" for a missing key, so both strings are non-null; English is
                // used unless the UI is Arabic and an Arabic text exists.
                if (!isArabic() || contentAr.isEmpty()) {
                    messageView.setText(contentEn);
                } else {
                    messageView.setText(contentAr);
                }
            }

            // Only command 101 reveals the registration button; every other command keeps it
            // hidden.
            if (jsonContent.optString("Command").equals("101")) {
                actionButton.setVisibility(VISIBLE);
            }
        } else if (content != null && !content.isEmpty()) {
            // The body is cleared while the text is fetched by message id and URL; the reply is
            // posted to the UI thread. Example: message A is shown with generation 1, then B with
            // generation 2 before A replies; A's callback holds 1, which is not 2, so its text is
            // dropped.
            if (URLUtil.isValidUrl(content)) {
                messageView.setText("");
                RollMessageService.getInstance().queryRollMessage(message.getMessageId(), content, new ApiClient.ResultCallback() {
                    private void setTextIfPresent(String text) {
                        if (text != null && generation == messageGeneration) {
                            messageView.setText(text);
                        }
                    }

                    @Override
                    public void onResult(String string) {
                        runOnUiThread(() -> setTextIfPresent(string));
                    }
                });
            } else {
                // Content that is null or empty and not JSON sets no body text, so the previous
                // body text stays.
                messageView.setText(content);
            }
        }

        // An empty or missing title is set to "" so the previous title does not linger.
        if (title != null && !title.isEmpty()) {
            titleView.setText(title);
        } else {
            titleView.setText("");
        }

        long timestamp = message.getTime();
        // The time is in epoch milliseconds; a negative value leaves the date view unchanged.
        // Nearby days get localized words, and other days use two-digit day and month with a
        // four-digit year, joined by dots.
        if (timestamp >= 0) {
            Date date = new java.util.Date(timestamp);
            String dateString = null;
            if (DateUtils.isToday(date)) {
                dateString = Theme.getLocalizedString("today");
            } else if (DateUtils.isYesterday(date)) {
                dateString = Theme.getLocalizedString("yesterday");
            } else if (DateUtils.isTomorrow(date)) {
                dateString = Theme.getLocalizedString("tomorrow");
            } else {
                dateString = DateUtils.format(date, "dd.MM.yyyy");
            }

            // If a localized lookup yields null, the old date text is kept.
            if (dateString != null) {
                dateView.setText(dateString);
            }
        }

        // mark the message as read
        if (message.getStatus() != 1) {
            // Status 1 is written only when it differs, to both the entity and the stored record
            // by message id, so an already-read message causes no store write.
            message.setStatus(1);
            FileMessageDatabase.getInstance().setMessageStatus(message.getMessageId(), 1);
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.showBackButton();
        mNavigationView.hideRightButton();
        mNavigationView.setTitle(localize("message"));

        if (!animated) {
            applyLayoutParams();
        }
    }


}
