/*
 * Search record with type 1, filed with browse records under browseContentLog. setActionType
 * ignores its argument and stores searchContent. The record carries a keyword and the recmActionID
 * value.
 */
package ubd;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SearchBehavior extends Behavior {
    @JsonProperty("recmActionID")
    private String recmActionId;
    @JsonProperty("keyword")
    private String keyword;
    @JsonProperty("f")
    private final int type;


    public SearchBehavior() {
        super();
        this.type = 1;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public void setActionType(String aType) {
        this.actionType = "searchContent";
    }

    public void setKeyword(String aKeyword) {
        this.keyword = aKeyword;
    }

    public void setRecmActionId(String aID) {
        this.recmActionId = aID;
    }
}
