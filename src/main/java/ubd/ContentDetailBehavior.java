/*
 * Content-detail record with type 1, so it shares the browseContentLog array with browse and
 * search records; setActionType stores viewContentDetail whatever it is passed. The source and
 * keyword getters are read by UbdManager.recordBehavior, which rejects a record whose source is
 * "1" while its keyword is null or empty.
 */
package ubd;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ContentDetailBehavior extends Behavior {
    @JsonProperty("contentCode")
    private String contentCode;
    @JsonProperty("businessType")
    private String businessType;
    @JsonProperty("entrance")
    private String entrance;
    @JsonProperty("source")
    private String source;
    @JsonProperty("keyword")
    private String keyword;
    @JsonProperty("number")
    private String number;
    @JsonProperty("f")
    private final int type;

    public ContentDetailBehavior() {
        super();
        // Type 1 is the event id UbdManager passes to the tracker, and TrackerEngine files id 1
        // under browseContentLog.
        this.type = 1;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public void setActionType(String aType) {
        this.actionType = "viewContentDetail";
    }

    public String getKeyword() {
        return this.keyword;
    }

    public String getSource() {
        return this.source;
    }

    public void setBusinessType(String aBusinessType) {
        this.businessType = aBusinessType;
    }

    public void setContentCode(String aContentCode) {
        this.contentCode = aContentCode;
    }

    public void setEntrance(String aEntrance) {
        this.entrance = aEntrance;
    }

    public void setKeyword(String aKeyword) {
        this.keyword = aKeyword;
    }

    public void setNumber(String aNumber) {
        this.number = aNumber;
    }

    public void setSource(String aSource) {
        this.source = aSource;
    }
}
