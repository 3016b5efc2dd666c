/*
 * Forwards user-behaviour events to UbdApi: browsing, searching, page switches and content-detail
 * views. A static config filled by putConfig controls this. initTrackerFromConfig reads the server
 * URL, app id and password from that config and passes them to initTracker. initTracker turns the
 * UbdApi switch on or off and calls UbdApi.init only when "isSupportedUserLogCollect" is 1. Each
 * record method builds a behaviour object and sends it only under that same flag. Browse, search
 * and detail tracking also return early outside EDS mode; page switches do not. putConfig must run
 * before initTrackerFromConfig, which does nothing while the config is null.
 */
package app.backend;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.model.ContentModel;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

import app.log.FileLogger;
import app.util.Logger;
import app.util2.DateUtils;
import ubd.BrowseContentBehavior;
import ubd.ContentDetailBehavior;
import ubd.TabletDisplayUtils;
import ubd.SearchBehavior;
import ubd.SwitchPageBehavior;
import ubd.UbdApi;
import ubd.UbdManager;
import util.JsonUtils;

public class PageTracker {

    private static final String TAG = "d0";
    /**
     * Created lazily by putConfig and shared by all methods; while it is null, nothing is
     * initialised or sent.
     */
    private static JSONObject trackerConfig;

    /**
     * Adds one key or overwrites it.
     */
    static void putConfig(String key, Object value) {

        if (trackerConfig == null) {
            trackerConfig = new JSONObject();
        }

        JsonUtils.putObject(trackerConfig, key, value);
    }

    /**
     * Tracking stops only when both values are empty; one non-empty value is enough, and only
     * non-empty values are set on the behaviour.
     */
    public static void trackBrowse(String contentCode, String genre) {
        if (!BackendProxy.isEdsMode()) {
            return;
        } else if ((contentCode == null || contentCode.isEmpty())
                && (genre == null || genre.isEmpty())) {
            return;
        }

        BrowseContentBehavior behavior = new BrowseContentBehavior();
        if (contentCode != null && !contentCode.isEmpty()) {
            behavior.setContentCode(contentCode);
        }

        if (genre != null && !genre.isEmpty()) {
            behavior.setGenre(genre);
        }

        behavior.setBusinessType("6");//6: browseContentList

        // optInt yields 0 for a missing key, so without the flag the behaviour is built but never
        // sent.
        if (trackerConfig != null && trackerConfig.optInt("isSupportedUserLogCollect") == 1) {
            String methodName = "browseContentList";
            String parameters = String.format("[contentCode: %s, genre: %s]", contentCode, genre);
            FileLogger.logDebug(TAG, "[Method: " + methodName + ":][Parameters: " + parameters + "]");
            int result = UbdApi.recordBehavior(behavior);
            FileLogger.logDebug(TAG, "[Method: " + methodName + ":][Result: " + result + "]");
        }
    }

    public static void initTracker(String pageTrackerServerUrl, String appId, String appPwd, String accountNo, String deviceId, String deviceType) {
        // deviceId is not among the checked values, so it may be null or empty.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appPwd) || TextUtils.isEmpty(pageTrackerServerUrl) || TextUtils.isEmpty(deviceType) || TextUtils.isEmpty(accountNo)) {
            FileLogger.logError(TAG, "The parameter of pageTracker is illegal");
            // Invalid parameters turn the UbdApi switch off and skip init.
            UbdApi.setSwitchOpen(false);
            return;
        }

        // The switch is opened before the flag check, so when the flag is not 1 the switch stays
        // on although UbdApi.init is never called.
        UbdApi.setSwitchOpen(true);
        UbdApi.copyCertificate(App.instance, "etisalat.crt");
        TabletDisplayUtils request = new TabletDisplayUtils();
        request.setAppId(appId);
        request.setAppPwd(appPwd);
        request.setServerUrl(pageTrackerServerUrl);
        request.setDeviceType(deviceType);
        request.setDeviceId(deviceId);
        request.setAccountNo(accountNo);

        if (trackerConfig != null && trackerConfig.has("isSupportedUserLogCollect") && trackerConfig.optInt("isSupportedUserLogCollect") == 1) {
            int result = UbdApi.init(request);
            FileLogger.logInfo(TAG, "LogTracker init result = " + result);

            // The callback only logs each tracker response.
            UbdApi.setCallback(new UbdManager.ResultCallback() {
                @Override
                public void onResult(String trackerUrl, String content, String errCode) {
                    Log.e(TAG, "afterResponse: s:" + trackerUrl + ", s1:" + content + ",s2: " + errCode);
                }
            });
        }
    }

    public static void initTrackerFromConfig() {

        // putConfig must have run first.
        if (trackerConfig == null) {
            return;
        }

        String deviceType = "AndroidPhone";
        if (App.instance.isTablet()) {
            deviceType = "AndroidPad";
        }

        // Without account info nothing is initialised. Missing config keys come back from
        // optString as "", which initTracker rejects by switching the tracker off.
        if (BackendProxy.getInstance().accountInfo != null) {
            String accountNo = BackendProxy.getInstance().accountInfo.getAccountNo();
            initTracker(trackerConfig.optString("pageTrackerServerUrl"),
                    trackerConfig.optString("appId"),
                    trackerConfig.optString("appPwd"),
                    accountNo, BackendProxy.getInstance().getDeviceId(), deviceType);
        }
    }

    public static void recordSearch(String keyWord) {
        if (!BackendProxy.isEdsMode()) {
            return;
        } else if (keyWord == null || keyWord.isEmpty()) {
            return;
        }
        SearchBehavior searchBehavior = new SearchBehavior();
        searchBehavior.setKeyword(keyWord);
        // The action id is the current time in the compact date format.
        String recmActionId = DateUtils.formatCompact(new Date());
        searchBehavior.setRecmActionId(recmActionId);

        if (trackerConfig != null && trackerConfig.optInt("isSupportedUserLogCollect") == 1) {
            String methodName = "recordSearch";
            String parameters = String.format("[keyword: %s, recmActionId: %s]", keyWord, recmActionId);
            FileLogger.logDebug(TAG, "[Method: " + methodName + ":][Parameters: " + parameters + "]");
            int result = UbdApi.recordBehavior(searchBehavior);
            FileLogger.logDebug(TAG, "[Method: " + methodName + ":][Result: " + result + "]");

            Log.e(TAG, "Testing record search!");
            // A negative result from recordBehavior is treated as a failure and logged.
            if (result < 0) {
                Logger.error(TAG, "Failed to record Search Behaviour");
            }
        }
    }

    public static void recordSwitchPage(String from_page, String to_page) {
        // Unlike the other record methods, this one has no EDS-mode check, and empty page names
        // are still recorded.
        if (from_page == null || to_page == null) {
            return;
        }

        Log.e(TAG, "recordSwitchPage: from:" + from_page + ", to:" + to_page);
        SwitchPageBehavior behavior = new SwitchPageBehavior();
        behavior.setPageFrom(from_page);
        behavior.setPageTo(to_page);

        if (trackerConfig != null && trackerConfig.optInt("isSupportedUserLogCollect") == 1) {
            int result = UbdApi.recordBehavior(behavior);
            FileLogger.logDebug(TAG, "[Method: switchPage:][Result: " + result + "]");
        }
    }

    public static void trackNavigation(String from_page, String to_page) {
        // Behaves the same as recordSwitchPage.
        recordSwitchPage(from_page, to_page);
    }

    public static void trackViewDetail(ContentModel model,
                                       String source,
                                       String keyword,
                                       String entry,
                                       String number) {
        if (!BackendProxy.isEdsMode()) {
            return;
        } else if (model == null || model.content == null || source == null) {
            return;
        }

        // The checks below run in sequence, and later matches overwrite earlier ones. For example,
        // free content that is also on air ends with its channel id and business type "2", and an
        // upcoming item ends with "7". Pause-live and TVOD matches set only the channel id, so the
        // business type keeps any earlier value or stays null.
        String contentID = null;
        String businessType = null;

        if (model.isFreeContent() || model.isSeriesEntryContent() || model.isSeries() || model.isVodTypeOne()) {
            contentID = model.getContentIdString();
            businessType = "1";
        }

        if (model.isPauseLiveTv()) {
            contentID = model.getChannelId();
        }

        if (model.isTvodContent()) {
            contentID = model.getChannelId();
        }

        if (model.isNowOnAir()) {
            contentID = model.getChannelId();
            businessType = "2";
        }

        if (model.isExpired()) {
            contentID = model.getId();
            businessType = "4";
        }

        if (model.isUpcoming()) {
            contentID = model.isRecorderContent() ? model.getRecorderId() : model.getId();
            businessType = "7";
        }

        String tag = TAG;
        // When no case matched, the id stays null and nothing is recorded.
        if (contentID == null) {
            Logger.error(tag, "viewDetail: null contentId");
            return;
        }

        FileLogger.logDebug(tag, "");

        ContentDetailBehavior behavior = new ContentDetailBehavior();
        behavior.setContentCode(contentID);
        behavior.setBusinessType(businessType);
        behavior.setSource(source);

        if (number != null && !number.isEmpty()) {
            behavior.setNumber(number);
        }

        if (keyword != null && !keyword.isEmpty()) {
            behavior.setKeyword(keyword);
        }

        // The entrance is set only for source "3"; source is known to be non-null here.
        if (source.equals("3") && entry != null) {
            behavior.setEntrance(entry);
        }

        if (trackerConfig != null && trackerConfig.optInt("isSupportedUserLogCollect") == 1) {

            String methodName = "viewDetail";
            String parameters = String.format(
                    "[contentCode: %s, businessType: %s, source: %s, keyword: %s, entrance: %s, number: %s]",
                    contentID, businessType, source, keyword, entry, number);

            FileLogger.logDebug(tag, "[Method: " + methodName + ":][Parameters: " + parameters + "]");
            Logger.debug(tag, parameters);
            int result = UbdApi.recordBehavior(behavior);
            FileLogger.logDebug(tag, "[Method: " + methodName + ":][Result: " + result + "]");
        }
    }
}
