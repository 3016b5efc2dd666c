/* Stand-in for the video SDK's analytics event (the SDK is not rebuilt here): an event type and its
 * attributes, written out as one JSON object with the type under "event_type"; or, for a batch read
 * back from a store table, the prepared "records" envelope and the table's name. Timestamps are
 * ISO 8601 in UTC. */
package com.telvanex.analytics.monitoring;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {

    public enum MetricKey {
        SCORE,
        RSSI_Score,
        RSSI_Dbm,
        LINK_SPEED_Mbps,
        BSSID,
        PING_ms,
        CHANNEL_WIDTH,
        FREQUENCY,
        STATUS
    }

    public enum FmaSeverity {
        SEVERITY_INFO,
        SEVERITY_WARNING,
        SEVERITY_ERROR
    }

    private String eventType;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    private String timestamp;
    private final JSONObject records;
    private final String tableName;

    public AnalyticsEvent() {
        this.records = null;
        this.tableName = null;
    }

    /** A batch of stored events: the "records" envelope to post and the table it came from. */
    public AnalyticsEvent(JSONObject records, String tableName) {
        this.records = records;
        this.tableName = tableName;
    }

    public AnalyticsEvent(AnalyticsEvent other) {
        this.eventType = other.eventType;
        this.attributes.putAll(other.attributes);
        this.timestamp = other.timestamp;
        this.records = other.records;
        this.tableName = other.tableName;
    }

    /** "2024-05-01T10:15:30.000Z" for that instant. */
    public static String formatTimestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    /** The event's name is its type. */
    public String getName() {
        return eventType;
    }

    /** Sets the attribute, replacing an earlier value under the same key. */
    public void addAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    /** Fixes the event's timestamp: its "timestamp" attribute, or now when it has none. */
    public void prepare() {
        Object value = attributes.get("timestamp");
        timestamp = value != null ? value.toString() : formatTimestamp(System.currentTimeMillis());
    }

    public String getTimestamp() {
        return timestamp;
    }

    public JSONObject getRecords() {
        return records;
    }

    public String getTableName() {
        return tableName;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event_type", eventType);
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }
}
