package app.message;

import ae.quavivik.elifeon.components.universe.ItemTouchDetector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.util.PrefsHelper;
import config.Theme;
import message.FileMessageDatabase;
import message.MessageEntity;

import java.util.List;

import org.json.JSONObject;

public class MessagesContainerView extends BaseComponent implements ItemTouchDetector.ItemListener {

    private LinearLayout container;
    private MessagesListView listView;
    private MessageView detailView;
    private int selectedPosition = -1;

    public MessagesContainerView(@NonNull Context context) {
        super(context);
    }

    private void ensureSelection() {
        if (selectedPosition == -1) {
            selectedPosition = 0;
        }

        onItemClick(null, selectedPosition);
    }

    private void layoutPanes() {
        int listWidth = dpToPx(Theme.listWidth);

        int sw = getScreenWidth(false);
        if (sw > listWidth * 2) {
            listWidth = dpToPx(400);
        }

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        container.setLayoutParams(containerParams);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                listWidth,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        listView.setLayoutParams(listParams);

        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                sw - listWidth,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        detailView.setLayoutParams(detailParams);

        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    @Override
    public void onItemClick(View view, int position) {

        if (selectedPosition == -1) {
            selectedPosition = 0;
        }

        List<MessageEntity> messages = listView.getMessagesList();

        if (messages != null
                && position < messages.size()
        ) {

            MessageEntity messageEntity = messages.get(position);

            if (!canOpenMessage(messageEntity)) return;

            detailView.setTVMessage(messageEntity);

            if (selectedPosition >= 0) {
                listView.getMessagesAdapter().notifyItemChanged(selectedPosition);
            }

            selectedPosition = position;

            if (selectedPosition >= 0
                    && selectedPosition < messages.size()) {
                listView.getMessagesAdapter().highlightedPosition = selectedPosition;
                listView.getMessagesAdapter().notifyItemChanged(selectedPosition);
            }

        }
    }

    @Override
    public void onItemLongPress(View view, int position) {

    }

    @Override
    protected void onMessageRemoved(String id, int position) {
        super.onMessageRemoved(id, position);

        listView.onMessageRemoved(id, position);

        if (selectedPosition == position) {
            selectedPosition = 0;
            onItemClick(null, selectedPosition);
        } else if (selectedPosition > position) {
            selectedPosition--;
            listView.getMessagesAdapter().highlightedPosition = selectedPosition;
        }

    }

    @Override
    protected void onMessagesUpdated(JSONObject json) {
        super.onMessagesUpdated(json);

        listView.onMessagesUpdated(json);

        runOnUiThread(() -> {

            ensureSelection();

        });

    }

    @Override
    protected void init(Context context) {
        super.init(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container);

        listView = new MessagesListView(context);
        listView.setSwipeListener(this);
        container.addView(listView);


        detailView = new MessageView(context);
        container.addView(detailView);

        layoutPanes();
    }

    @Override
    public void onNavBarClick(int buttonIndex, JSONObject extras) {
        super.onNavBarClick(buttonIndex, extras);

        if (buttonIndex == 0) {
            popComponent(true);
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.setTitle(localize("messages"));

        View firstChild = container.getChildAt(0);

        // Put the list on the reading-start side
        if (firstChild instanceof MessagesListView && isArabic()) {
            container.removeAllViews();

            container.addView(detailView);
            container.addView(listView);

        } else if (firstChild instanceof MessageView && !isArabic()) {
            container.removeAllViews();

            container.addView(listView);
            container.addView(detailView);
        }

        String openMessageId = PrefsHelper.getStringPref("OPEN_MESSAGE_ID");
        if (openMessageId != null && !openMessageId.isEmpty()) {
            JSONObject jsonObject = FileMessageDatabase.getInstance().getMessageObject(openMessageId);

            if (jsonObject != null && !jsonObject.optString("id").isEmpty()) {
                List<MessageEntity> messages = listView.getMessagesList();
                if (messages != null
                        && messages.size() > 0) {

                    int messagesSize = messages.size();

                    for (int i = 0; i < messagesSize; i++) {
                        MessageEntity entity = messages.get(i);
                        String entityId = entity.getMessageId();

                        if (entityId != null && entityId.equals(openMessageId)) {

                            if (canOpenMessage(entity)) {
                                selectedPosition = i;
                                detailView.setTVMessage(entity);
                            }

                            break;
                        }
                    }
                }

                PrefsHelper.removePref("OPEN_MESSAGE_ID");
            }
        }

        if (!animated) {
            onMessagesUpdated(null);
        }
    }
}
