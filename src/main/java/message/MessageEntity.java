/*
 * Room entity for the "message" table and a typed view of one JSON message record. The JSON
 * constructor copies only the keys that are present, so absent fields stay null or 0. The
 * generated primary key is separate from messageId, which holds the JSON "id". userId has no
 * column name set, so Room stores it under the field name.
 */
package message;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import org.json.JSONObject;

@Entity(tableName = "message")
public class MessageEntity {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "mId")
    int id;
    @ColumnInfo(name = "message_content")
    private String content;
    @ColumnInfo(name = "message_mode")
    private String mode;
    @ColumnInfo(name = "message_domain")
    private String domain;
    @ColumnInfo(name = "message_type")
    private String type;
    @ColumnInfo(name = "message_data")
    private String data;
    @ColumnInfo(name = "message_title")
    private String title;
    /**
     * Holds the JSON "id", which FileMessageDatabase uses as its index key.
     */
    @ColumnInfo(name = "message_id")
    private String messageId;
    private String userId;
    @ColumnInfo(name = "message_status")
    private int status;

    @ColumnInfo(name = "message_time")
    private long time;


    /**
     * A null argument leaves every field at its default.
     */
    public MessageEntity(JSONObject jsonMessage) {
        if (jsonMessage != null) {
            if (jsonMessage.has("userId")) {
                this.userId = jsonMessage.optString("userId");
            }
            if (jsonMessage.has("domain")) {
                this.domain = jsonMessage.optString("domain");
            }
            if (jsonMessage.has("type")) {
                this.type = jsonMessage.optString("type");
            }
            if (jsonMessage.has("mode")) {
                this.mode = jsonMessage.optString("mode");
            }
            if (jsonMessage.has("title")) {
                this.title = jsonMessage.optString("title");
            }
            if (jsonMessage.has("content")) {
                this.content = jsonMessage.optString("content");
            }
            if (jsonMessage.has("messageTime")) {
                this.time = jsonMessage.optLong("messageTime");
            }
            // 0 is the value that FileMessageDatabase treats as unread.
            if (jsonMessage.has("messageStatus")) {
                this.status = jsonMessage.optInt("messageStatus");
            }
            if (jsonMessage.has("id")) {
                this.messageId = jsonMessage.optString("id");
            }
        }
    }


    public String getContent() {
        return content;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getStatus() {
        return status;
    }

    MessageEntity() {
    }

    public String getMode() {
        return mode;
    }

    public long getTime() {

        return time;
    }

    public String getTitle() {
        return title;
    }


    public void setData(String data) {
        this.data = data;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getUserId() {
        return userId;
    }

}
