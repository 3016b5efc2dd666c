/*
 * Holds serialized records in three lists, one per report array, plus a header string carrying the
 * app credentials. toJson joins the header and each non-empty list into one JSON object and
 * empties the lists. TrackerEngine does all of this under the buffer's monitor and uses
 * submitRequested as the flag for an early send.
 */
package ubd;

import java.util.ArrayList;

public class EventBuffer {
    public ArrayList<String> browseContentLogs = new ArrayList<>();
    public ArrayList<String> browsePageLogs = new ArrayList<>();
    public ArrayList<String> commonEventLogs = new ArrayList<>();
    public String header;
    public boolean submitRequested;

    public EventBuffer(String aAppId, String aPwd) {
        setAppCredentials(aAppId, aPwd);
        this.submitRequested = false;
    }

    public void addBrowseContentLog(String aContent) {
        this.browseContentLogs.add(aContent);
    }

    public void addBrowsePageLog(String aContent) {
        this.browsePageLogs.add(aContent);
    }

    public void clear() {
        this.browseContentLogs.clear();
        this.browsePageLogs.clear();
        this.commonEventLogs.clear();
    }

    public void addCommonEventLog(String aContent) {
        this.commonEventLogs.add(aContent);
    }

    /**
     * Example: with header {"appid":"A","apppwd":"P" and one browse-content entry E, the result is
     * {"appid":"A","apppwd":"P","browseContentLog":[E]}. With all lists empty, the result is the
     * header plus a closing brace.
     */
    public String toJson() {
        String json = this.header;
        json = appendNodes(this.browseContentLogs, "\"browseContentLog\"", json);
        json = appendNodes(this.browsePageLogs, "\"browsePageLog\"", json);
        json = appendNodes(this.commonEventLogs, "\"commonEventLog\"", json);
        json += "}";
        // Clearing here means each record is emitted once, so a caller that discards the returned
        // string loses those records.
        clear();
        return json;
    }

    public String appendNodes(ArrayList<String> aNodes, String aNodeTag, String aTrackerJson) {
        // Empty lists add nothing, so no empty array appears in the output. Entries are inserted
        // as given, so each must already be a JSON value.
        if (aNodes.size() <= 0) {
            return aTrackerJson;
        }
        StringBuilder json = new StringBuilder(aTrackerJson);
        json.append(",");
        json.append(aNodeTag);
        json.append(":[");
        for (int i = 0; i < aNodes.size(); i++) {
            if (i != 0) {
                json.append(",");
            }
            json.append(aNodes.get(i));
        }
        json.append("]");
        return json.toString();
    }

    public int size() {
        return this.browseContentLogs.size() + this.browsePageLogs.size() + this.commonEventLogs.size();
    }

    // Opening part of the report JSON, closed in toJson()
    public void setAppCredentials(String aAppId, String aPwd) {
        this.header = "{\"appid\":\"" + aAppId + "\",\"apppwd\":\"" + aPwd + "\"";
    }
}
