/*
 * Browse-content record with type 1, which routes it into the browseContentLog array of a report;
 * setActionType ignores its argument and stores browseContentList.
 */
package ubd;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BrowseContentBehavior extends Behavior {
    @JsonProperty("contentCode")
    private String contentCode;
    @JsonProperty("businessType")
    private String businessType;
    @JsonProperty("f")
    private final int type;
    @JsonProperty("genre")
    private String genre;

    public BrowseContentBehavior() {
        super();
        this.type = 1;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public void setActionType(String aType) {
        // The argument is ignored. reportBehavior passes "default", but the stored value is always
        // this fixed string.
        this.actionType = "browseContentList";
    }

    public void setBusinessType(String aBusinessType) {
        this.businessType = aBusinessType;
    }

    public void setContentCode(String aContentCode) {
        this.contentCode = aContentCode;
    }

    public void setGenre(String aGenre) {
        this.genre = aGenre;
    }
}
