/*
 * Page-switch record with type 2, the only shown record routed into the browsePageLog array;
 * setActionType stores switchPage whatever it is given. UbdManager.recordBehavior reads both page
 * getters and rejects the record if either is null or empty.
 */
package ubd;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SwitchPageBehavior extends Behavior {
    @JsonProperty("pageFrom")
    private String pageFrom;
    @JsonProperty("pageTo")
    private String pageTo;
    @JsonProperty("f")
    private final int type;

    public SwitchPageBehavior() {
        super();
        this.type = 2;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public void setActionType(String aType) {
        this.actionType = "switchPage";
    }

    public String getPageFrom() {
        return this.pageFrom;
    }

    public String getPageTo() {
        return this.pageTo;
    }

    public void setPageFrom(String aIntf) {
        this.pageFrom = aIntf;
    }

    public void setPageTo(String aIntf) {
        this.pageTo = aIntf;
    }
}
