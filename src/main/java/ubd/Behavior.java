/*
 * Base record for user behaviors, serialized to JSON by Jackson. Field visibility ANY lets the
 * private fields be written, unknown properties are ignored when reading, and null fields are left
 * out. Subclasses override getType and setActionType. UbdManager fills the device, subscriber and
 * timestamp fields before serializing.
 */
package ubd;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Behavior {
    @JsonProperty("subscriberID")
    private String subscriberId;
    @JsonProperty("deviceID")
    private String deviceId;
    @JsonProperty("timestamp")
    private String timestamp;
    @JsonProperty("deviceType")
    private String deviceType;
    @JsonProperty("actionType")
    String actionType;

    /**
     * Each subclass returns its own type. This base version throws, so a plain Behavior cannot
     * pass through UbdManager.recordBehavior, which calls getType.
     */
    public int getType() {
        throw null;
    }

    public void setActionType(String aType) {
        throw null;
    }

    public void setDeviceId(String aDeviceId) {
        this.deviceId = aDeviceId;
    }

    public void setDeviceType(String aDeviceType) {
        this.deviceType = aDeviceType;
    }

    public void setSubscriberId(String aSubscriberId) {
        this.subscriberId = aSubscriberId;
    }

    public void setTimestamp(String aTimestamp) {
        this.timestamp = aTimestamp;
    }
}
