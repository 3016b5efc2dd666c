package ubd;

/**
 * Settings UbdApi.init takes: the tracker's app id, password and server URL, and the device and
 * account every recorded behavior carries. The account number is sent as the subscriber id.
 */
public class TabletDisplayUtils {
    private String appId;
    private String appPwd;
    private String serverUrl;
    private String deviceType;
    private String deviceId;
    private String accountNo;

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String aAppId) {
        this.appId = aAppId;
    }

    public String getAppPwd() {
        return this.appPwd;
    }

    public void setAppPwd(String aAppPwd) {
        this.appPwd = aAppPwd;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    public void setServerUrl(String aServerUrl) {
        this.serverUrl = aServerUrl;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(String aDeviceType) {
        this.deviceType = aDeviceType;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String aDeviceId) {
        this.deviceId = aDeviceId;
    }

    public String getSubscriberId() {
        return this.accountNo;
    }

    public void setAccountNo(String aAccountNo) {
        this.accountNo = aAccountNo;
    }
}
