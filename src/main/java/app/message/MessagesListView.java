package app.message;

import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.NavigationBar;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.phone.elife.R;

import app.api.ApiClient;
import app.backend.RollMessageService;
import app.util.PrefsHelper;
import app.util2.DateUtils;
import config.Theme;
import message.FileMessageDatabase;
import message.MessageEntity;
import util.JsonUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesListView extends BaseComponent implements ItemTouchDetector.ItemListener {
    private List<MessageEntity> messages;
    private MessagesAdapter adapter;
    private MessagesRecyclerView recyclerView;
    protected FormLabel emptyView;
    private MessageView detailView;

    public MessagesListView(@NonNull Context context) {
        super(context);
    }

    private void layoutChildren() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = dpToPx(Theme.spacing + 15);
        recyclerView.setLayoutParams(params);

        FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        emptyParams.gravity = Gravity.CENTER;
        emptyView.setLayoutParams(emptyParams);
    }

    @Override
    public void onItemClick(View view, int position) {
        if (messages != null
                && position < messages.size()) {

            MessageEntity messageEntity = messages.get(position);

            if (canOpenMessage(messageEntity)) {
                detailView.setTVMessage(messageEntity);
                pushComponent(detailView, true);
            }
        }
    }

    @Override
    public void onItemLongPress(View view, int position) {

    }

    @Override
    protected void onMessageRemoved(String id, int position) {
        super.onMessageRemoved(id, position);

        if (messages != null
                && messages.size() > 0) {

            int messagesSize = messages.size();

            if (position >= 0 && position < messagesSize) {
                MessageEntity entity = messages.get(position);

                if (entity != null
                        && entity.getMessageId() != null
                        && entity.getMessageId().equals(id)) {
                    // Remove from the list
                    messages.remove(position);
                    getMessagesAdapter().notifyItemRemoved(position);
                }

            }
        }
    }

    @Override
    protected void onMessagesUpdated(JSONObject json) {
        super.onMessagesUpdated(json);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (messages != null && json != null && json.has("updateMessage") && json.optBoolean("updateMessage")) {
                    int position = json.optInt("position");
                    int messagesSize = messages.size();

                    if (position >= 0 && position < messagesSize) {
                        MessageEntity entity = messages.get(position);

                        if (entity != null
                                && entity.getMessageId() != null
                                && entity.getMessageId().equals(json.optString("id"))) {
                            adapter.notifyItemChanged(position);
                        }
                    }

                } else {
                    messages = FileMessageDatabase.getInstance().getUserMessages();
                    adapter.messages = messages;
                    adapter.notifyDataSetChanged();
                }

                if (messages != null
                        && messages.size() != 0) {
                    emptyView.setVisibility(View.INVISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }

            }
        });

    }

    @Override
    public void onNavBarClick(int buttonIndex, JSONObject extras) {
        super.onNavBarClick(buttonIndex, extras);

        if (buttonIndex == 0) {
            popComponent(true);
        }
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        recyclerView = new MessagesRecyclerView(context);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new MessagesAdapter();
        recyclerView.setAdapter(adapter);

        ItemTouchHelper.Callback callback = new SwipeCallback();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        addView(recyclerView);

        setSwipeListener(this);


        emptyView = new FormLabel(context);
        emptyView.setText(localize("no_messages_found"));
        emptyView.setVisibility(View.INVISIBLE);
        addView(emptyView);

        this.detailView = new MessageView(context);
        layoutChildren();

    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.resetButtons();
        mNavigationView.showBackButton();
        mNavigationView.setTitle(localize("messages"));

        if (!animated) {
            onMessagesUpdated(null);

            String openMessageId = PrefsHelper.getStringPref("OPEN_MESSAGE_ID");
            if (openMessageId != null && !openMessageId.isEmpty()) {
                JSONObject jsonObject = FileMessageDatabase.getInstance().getMessageObject(openMessageId);
                if (jsonObject != null) {
                    MessageEntity messageEntity = new MessageEntity(jsonObject);
                    if (canOpenMessage(messageEntity)) {
                        detailView.setTVMessage(messageEntity);
                        pushComponent(detailView, false);
                    }

                    PrefsHelper.removePref("OPEN_MESSAGE_ID");
                }
            }
        }
    }

    public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> {
        public List<MessageEntity> messages = null;
        public int highlightedPosition;

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            if (isTablet()) {
                if (position == highlightedPosition) {
                    holder.itemView.contentLayout.setBackgroundColor(Theme.colors.selectedBackgroundColor);
                } else {
                    holder.itemView.contentLayout.setBackgroundColor(Theme.colors.backgroundColor);
                }
            }

            holder.itemView.setTVMessage(messages.get(position));
            if (isTablet() && position == highlightedPosition) {
                holder.itemView.applyReadStyle(false);
            }
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            return new MessageViewHolder(new MessageItemView(getContext()));
        }

        @Override
        public int getItemCount() {

            if (messages != null) {
                return messages.size();
            }

            return 0;
        }

        public class MessageViewHolder extends RecyclerView.ViewHolder {
            MessageItemView itemView;

            public MessageViewHolder(View itemView) {
                super(itemView);
                this.itemView = (MessageItemView) itemView;
            }
        }
    }

    public MessagesAdapter getMessagesAdapter() {
        return adapter;

    }

    public List<MessageEntity> getMessagesList() {
        return messages;
    }

    public class MessagesRecyclerView extends RecyclerView {
        protected MotionEvent lastTouchEvent;

        public MessagesRecyclerView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_UP:
                    lastTouchEvent = event;
                    performClick();
                    return true;
            }
            return false;
        }

        @Override
        public boolean performClick() {
            super.performClick();

            if (lastTouchEvent != null) {

                View childView = findChildViewUnder(lastTouchEvent.getX(), lastTouchEvent.getY());
                if (childView != null) {
                    MessagesListView.MessageItemView itemView = (MessagesListView.MessageItemView) childView;

                    int[] location = new int[2];
                    itemView.contentLayout.getLocationInWindow(location);
                    getScreenWidth(isPortrait());
                    // The content is shifted aside, so the delete button is exposed
                    if ((!isArabic() && location[0] < 0) ||
                            (isArabic() && location[0] >= dpToPx(100))
                    ) {
                        itemView.handleSwipe(lastTouchEvent, true);
                        itemView.swiped = false;
                    }
                }
            }
            return true;
        }
    }

    public class MessageItemView extends UIComponent {
        public LinearLayout contentLayout;
        private FrameLayout iconContainer;
        private ImageView statusIcon;
        private FormLabel titleView;
        private NavigationBar dateView;
        private FormLabel bodyView;
        private View divider;

        public boolean swiped;
        public ETSimpleButton deleteButton;
        private MessageEntity message;

        public MessageItemView(@NonNull Context context) {
            super(context);
        }

        private void layoutViews() {
            int iconContainerHeight = dpToPx(30);
            int iconSize = dpToPx(17);
            int padding = dpToPx(15);
            int margin = dpToPx(8);
            int dividerHeight = dpToPx(1);

            FormLabel taskSignControl = new FormLabel(getContext());
            taskSignControl.setText("dd.mm.yyyy");
            taskSignControl.measure(0, 0);

            final int arrowWidth = taskSignControl.getMeasuredWidth() + dpToPx(50);
            final boolean arabic = isArabic();

            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            frameLayoutParams.leftMargin = padding;
            frameLayoutParams.rightMargin = padding;
            frameLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            contentLayout.setLayoutParams(frameLayoutParams);

            LinearLayout.LayoutParams iconContainerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    iconContainerHeight
            );
            iconContainerParams.topMargin = dpToPx(5);
            iconContainer.setLayoutParams(iconContainerParams);

            FrameLayout.LayoutParams statusIconParams = new FrameLayout.LayoutParams(
                    iconSize,
                    iconSize
            );
            statusIconParams.gravity = arabic ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL;
            statusIcon.setLayoutParams(statusIconParams);

            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            if (arabic) {
                titleParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                titleParams.rightMargin = iconSize + margin;
                titleParams.leftMargin = arrowWidth;
            } else {
                titleParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                titleParams.leftMargin = iconSize + margin;
                titleParams.rightMargin = arrowWidth;
            }

            titleView.setTextGravity(titleParams.gravity);
            titleView.getLabel().setGravity(titleParams.gravity);
            titleView.setLayoutParams(titleParams);

            FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(
                    arrowWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            if (arabic) {
                dateParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                dateView.showLeftArrow();
                dateView.setRightArrowVisible(false);
            } else {
                dateParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                dateView.hideLeftArrow();
                dateView.setRightArrowVisible(true);
            }
            dateView.setLayoutParams(dateParams);
            dateView.getLabel().setTextGravity(dateParams.gravity);

            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            bodyParams.topMargin = dpToPx(5);
            bodyView.setLayoutParams(bodyParams);
            bodyView.setTextGravity(arabic ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dividerHeight
            );
            dividerParams.topMargin = dpToPx(10);
            divider.setLayoutParams(dividerParams);

            FrameLayout.LayoutParams deleteButtonParams = new FrameLayout.LayoutParams(
                    dpToPx(100),
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            if (arabic) {
                deleteButtonParams.gravity = Gravity.LEFT;
                deleteButtonParams.leftMargin = padding;
            } else {
                deleteButtonParams.gravity = Gravity.RIGHT;
                deleteButtonParams.rightMargin = padding;
            }

            deleteButton.setLayoutParams(deleteButtonParams);
            setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }

        public void confirmDelete(MessageEntity message) {
            PopupManager.getInstance().show(
                    PopupFactory.createDualButtonPopup(getContext())
                            .setTextsWithCancel(
                                    localize("confirm_delete_message"),
                                    localize("yes"),
                                    localize("no")
                            )
                            .setListener(new PopupFactory.PopupListener() {
                                @Override
                                public void onPositive(PopupFactory.BasePopup popup) {
                                    swiped = false;

                                    if (message != null) {
                                        FileMessageDatabase.getInstance().removeMessage(message.getMessageId());
                                    }
                                }

                                @Override
                                public void onNegative(PopupFactory.BasePopup popup) {

                                }
                            })
            );
        }

        public void handleSwipe(MotionEvent ev, boolean forceSwipe) {
            if (swiped || forceSwipe) {
                float x = ev.getX();

                if (this.deleteButton == null) {
                    return;
                }

                float deleteButtonX = this.deleteButton.getX();
                float deleteButtonWidth = this.deleteButton.getWidth();
                if (x >= deleteButtonX
                        && x <= deleteButtonX + deleteButtonWidth) {

                    confirmDelete(message);
                }
            }
        }

        public void applyReadStyle(boolean provideReadStyle) {
            if (provideReadStyle) {
                titleView.setTextColor(Theme.colors.primaryColor);
                bodyView.setTextColor(Theme.colors.primaryColor);
                dateView.getLabel().setTextColor(Theme.colors.primaryColor);
                statusIcon.clearColorFilter();
            } else {
                titleView.setTextColor(Color.WHITE);
                bodyView.setTextColor(Color.WHITE);
                statusIcon.setColorFilter(Color.WHITE);
                dateView.getLabel().setTextColor(Color.WHITE);
            }
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            deleteButton = new ETSimpleButton(context);
            deleteButton.setText(localize("delete"));
            deleteButton.setBackgroundColor(Theme.colors.buttonBackgroundColor);
            deleteButton.setTextColor(Theme.colors.buttonTextColor);
            addView(deleteButton);

            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setBackgroundColor(Theme.colors.backgroundColor);
            addView(contentLayout);

            iconContainer = new FrameLayout(context);
            contentLayout.addView(iconContainer);

            statusIcon = new ImageView(context);
            statusIcon.setImageResource(R.drawable.unread);
            iconContainer.addView(statusIcon);

            titleView = new FormLabel(context);
            iconContainer.addView(titleView);

            dateView = new NavigationBar(context);
            dateView.setLabelTitle("dd.mm.yyyy");
            dateView.hideLeftArrow();
            dateView.setDividerVisible(false);
            iconContainer.addView(dateView);

            bodyView = new FormLabel(context);
            bodyView.getLabel().setSingleLine(false);
            bodyView.getLabel().setMaxLines(4);
            bodyView.getLabel().setEllipsize(TextUtils.TruncateAt.END);
            contentLayout.addView(bodyView);

            divider = new View(context);
            divider.setBackgroundColor(Theme.colors.primaryColor);
            contentLayout.addView(divider);

            layoutViews();
        }

        public void setTVMessage(final MessageEntity messageEntity) {
            swiped = false;
            message = messageEntity;

            if (messageEntity != null) {

                final String messageTitle = messageEntity.getTitle();
                if (messageTitle != null) {
                    titleView.setText(messageTitle);
                } else {
                    titleView.setText("");
                }

                final String messageBody = messageEntity.getContent();

                if (messageBody == null) {
                    bodyView.setText("");
                } else try {
                    JSONObject jsonObject = new JSONObject(messageBody);
                    final String messageBodyAr = jsonObject.optString("Content_Ar");
                    final String messageBodyEn = jsonObject.optString("Content_En");

                    if (jsonObject.optString("Command").equals("103")
                            && !jsonObject.optString("programmeID").isEmpty()) {

                        // Reminder message: the text is kept in the stored reminders
                        final String programmeId = jsonObject.optString("programmeID");
                        JSONObject reminders = JsonUtils.toJsonObject(PrefsHelper.getStringPref("reminders"));
                        if (reminders != null && reminders.has(programmeId)) {

                            final String oldMessageText = reminders.optString(programmeId);
                            bodyView.setText(oldMessageText);
                        }

                    } else {

                        if (isArabic() && !messageBodyAr.isEmpty()) {
                            bodyView.setText(messageBodyAr);

                        } else {
                            bodyView.setText(messageBodyEn);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (URLUtil.isValidUrl(messageBody)) {
                        bodyView.setText("");
                        RollMessageService.getInstance().queryRollMessage(messageEntity.getMessageId(), messageBody, new ApiClient.ResultCallback() {

                            private void updateText(String messageBody) {
                                if (MessageItemView.this.message == messageEntity) {
                                    bodyView.setText(messageBody);
                                }
                            }

                            @Override
                            public void onResult(String response) {
                                if (response != null) {
                                    runOnUiThread(() -> this.updateText(response));

                                }
                            }
                        });


                    } else {
                        bodyView.setText(messageBody);
                    }

                }

                final long time = messageEntity.getTime();
                if (time > 0) {
                    Date messageDate = new Date(time);

                    String day = null;
                    if (DateUtils.isToday(messageDate)) {
                        day = Theme.translate("today");

                    } else if (DateUtils.isYesterday(messageDate)) {
                        day = Theme.translate("yesterday");

                    } else if (DateUtils.isTomorrow(messageDate)) {
                        day = Theme.translate("tomorrow");

                    } else {
                        day = DateUtils.formatDate(messageDate, "dd.MM.yyyy");
                    }

                    if (day != null) {
                        dateView.setLabelTitle(day);
                    }

                }

                switch (messageEntity.getStatus()) {
                    // unread
                    case 0: {
                        statusIcon.setImageResource(R.drawable.unread);
                        applyReadStyle(false);
                    }
                    break;

                    // read
                    case 1: {
                        statusIcon.setImageResource(R.drawable.read);
                        applyReadStyle(true);
                    }
                    break;
                }
            }
        }
    }

    public class SwipeCallback extends ItemTouchHelper.Callback {
        private int swipedPosition = -1;
        private float swipeThreshold = .5f;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return ItemTouchHelper.Callback.makeMovementFlags(0, isArabic() ? ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            if (viewHolder != null) {

                MessageItemView messageItemView = (MessageItemView) viewHolder.itemView;
                messageItemView.swiped = true;

                swipeThreshold = dpToPx(100) * 0.5f / messageItemView.getWidth();
            }
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            return swipeThreshold;
        }

        @Override
        public float getSwipeEscapeVelocity(float defaultValue) {
            return defaultValue * 0.1f;
        }

        @Override
        public float getSwipeVelocityThreshold(float defaultValue) {
            return defaultValue * 20f;
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            if (viewHolder != null) {

                MessageItemView messageItemView = (MessageItemView) viewHolder.itemView;
                messageItemView.swiped = false;

                // Scale the swipe so the content moves at most the delete button's width
                int swipeWidth = dpToPx(100);
                float deleteButtonMaxWidth = 1.0f * dX * swipeWidth / messageItemView.getWidth();

                ItemTouchHelper
                        .Callback
                        .getDefaultUIUtil()
                        .onDraw(
                                c,
                                recyclerView,
                                messageItemView.contentLayout,
                                deleteButtonMaxWidth,
                                dY,
                                actionState,
                                isCurrentlyActive);
            }
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (viewHolder != null) {

                MessageItemView messageItemView = (MessageItemView) viewHolder.itemView;

                ItemTouchHelper
                        .Callback
                        .getDefaultUIUtil()
                        .onDrawOver(
                                c,
                                recyclerView,
                                messageItemView.contentLayout,
                                dX,
                                dY,
                                actionState,
                                isCurrentlyActive);
            }
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (viewHolder != null) {

                MessageItemView messageItemView = (MessageItemView) viewHolder.itemView;

                ItemTouchHelper
                        .Callback
                        .getDefaultUIUtil()
                        .onSelected(messageItemView);

                int viewHolderPosition = viewHolder.getAdapterPosition();

                if (swipedPosition != -1 && viewHolderPosition != swipedPosition) {
                    RecyclerView.ViewHolder prevHolder = recyclerView.findViewHolderForAdapterPosition(swipedPosition);
                    MessageItemView prevItemView = prevHolder != null ? (MessageItemView) prevHolder.itemView : null;
                    if (prevItemView != null) {
                        prevItemView.swiped = false;
                    }

                    adapter.notifyItemChanged(swipedPosition);

                    swipedPosition = viewHolderPosition;
                }

                if (swipedPosition == -1) {
                    swipedPosition = viewHolderPosition;
                }
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (viewHolder != null) {

                MessageItemView messageItemView = (MessageItemView) viewHolder.itemView;
                messageItemView.swiped = false;

                ItemTouchHelper
                        .Callback
                        .getDefaultUIUtil()
                        .clearView(messageItemView);

            }
        }
    }

    public void setSwipeListener(ItemTouchDetector.ItemListener itemListener) {
        recyclerView.addOnItemTouchListener(new ItemTouchDetector(getContext(), recyclerView, itemListener));
    }
}
