/*
 * Places and confirms product subscriptions and cancellations, and keeps a cache of bought or
 * rented VOD content, all through backend JSON endpoints whose results reach callers via
 * callbacks. When a subscribe or cancel call returns one of the listed retcodes, the product id
 * goes into a pending set (pendingSubscribed or pendingCancelled) that is mirrored to string
 * preferences, so it outlives the process. startCancelPolling and startSubscribePolling post retry
 * Runnables on main-looper Handlers. These re-fetch channel settings at the delays in
 * Theme.retryIntervals, move confirmed ids out of the pending sets and pass them to the registered
 * SubscriptionListeners. Order records given to cacheVodContents fill an id-keyed map that
 * getActiveVodContents uses to filter the fetched content list by end time; clear() stops both
 * pollers.
 */
package app.backend;

import ae.quavivik.elifeon.activities.MainActivity;
import ae.quavivik.elifeon.model.ContentModel;
import android.os.Handler;
import android.os.Looper;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.util.PrefsHelper;
import app.util2.DateUtils;
import config.Theme;
import app.api.ApiClient;
import app.api.LoaderFactory;
import util.JsonUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionManager {
    /**
     * Callbacks from the retry tasks and the notify methods. Each receives a JSONArray of product
     * ids that the product data now shows as cancelled or subscribed.
     */
    public interface SubscriptionListener {
        public void onProductsCancelled(JSONArray productIds);
        public void onProductsSubscribed(JSONArray productIds);
    }

    /**
     * Created by the first addListener and set to null by clear(). The notify methods loop over it
     * with a for-each, so a listener must not add or remove listeners inside its callback, or the
     * ArrayList iterator throws ConcurrentModificationException.
     */
    public List<SubscriptionListener> listeners;

    /**
     * Filled by addSubscribeId and pruned by removeSubscribeId. In the shown code it is only read
     * back through getSubscribeIds.
     */
    private JSONArray subscribeIds;
    /**
     * Duplicates are allowed here. The whole array is sent to the listeners as the cancel
     * notification when a cancel poll runs with nothing pending.
     */
    private JSONArray cancelIds;
    /**
     * Content details returned by fetchContentInfo. The array is replaced whole on each non-null
     * result, and addVodContent rebuilds it with a new item at index 0.
     */
    private JSONArray vodContents;
    /**
     * Used as a set keyed by product id and saved under "pending_cancelled_products". The retry
     * task stores the id string as the value, while addCancelledProduct stores a nested object.
     * Only the keys are ever read.
     */
    private JSONObject pendingCancelled;
    /**
     * Maps a content id to its order record (from cacheVodContents) or to a content object (from
     * addVodContent). getActiveVodContents reads the "endtime" of the entry it finds here.
     */
    private HashMap<String, JSONObject> vodContentMap;
    /**
     * The channel-settings fetch still in flight for the cancel poll. While it is non-null, the
     * task posts itself again instead of starting a second fetch.
     */
    private ApiClient subscribeRequest;
    private ApiClient cancelRequest;
    /**
     * Non-null only while polling runs. The fetch callback reschedules only through this field, so
     * setting it to null stops the loop even if a request is still in flight.
     */
    private Handler subscribeHandler;
    private Handler cancelHandler;
    /**
     * Replaced by each parseServiceList with retcode 0. Because that method returns on the first
     * match, it holds at most one product.
     */
    public JSONArray packages;
    public JSONObject defaultPackage;
    /**
     * Rebuilt empty on every parseExtensionInfo call, so a failed config response leaves no
     * eligible ids.
     */
    public JSONArray eligibleProductIds;
    /**
     * Index into Theme.retryIntervals, starting at 1, so the first delay is get(1). The values are
     * multiplied by 1000 for postDelayed, which makes them seconds.
     */
    private int subscribeRetryIndex = 1;
    private int cancelRetryIndex = 1;
    private JSONObject pendingSubscribed;

    public SubscriptionManager() {
        // Loads the pending sets from preferences at construction, so isPendingSubscribed and
        // isPendingCancelled answer correctly before any polling starts.
        loadPendingProducts();
    }
    
    /**
     * A missing or empty preference leaves the field as it is. A null field is replaced by an
     * empty object, so after this call neither set is null.
     */
    public void loadPendingProducts() {
        String cancelledJson = PrefsHelper.getStringPref("pending_cancelled_products");
        if (cancelledJson != null && !cancelledJson.isEmpty()) {
            pendingCancelled = JsonUtils.parse(cancelledJson);
        }
        if (pendingCancelled == null) {
            pendingCancelled = new JSONObject();
        }
        
        String subscribedJson = PrefsHelper.getStringPref("pending_subscribed_products");
        if (subscribedJson != null && !subscribedJson.isEmpty()) {
            pendingSubscribed = JsonUtils.parse(subscribedJson);
        }
        if (pendingSubscribed == null) {
            pendingSubscribed = new JSONObject();
        }
    }
    
    // Re-fetches the products until the pending cancellations show up, backing off by the configured intervals.
    private Runnable cancelRetryTask = new Runnable() {
        public void run() {
            try {
                // Stop condition. With a list of size 4, index 5 stops the task. The index is
                // reset only when a handler still exists.
                if (cancelRetryIndex > Theme.retryIntervals.size()) {
                    if (cancelHandler != null) {
                        cancelHandler.removeCallbacks(cancelRetryTask);
                        cancelHandler = null;
                        cancelRetryIndex = 1;
                    }
                    return;
                }
                // A fetch is already running. The task posts itself again after the current
                // interval without advancing the index.
                if (cancelRequest != null) {
                    if (cancelHandler != null) {
                        cancelHandler.postDelayed(cancelRetryTask, 
                            Theme.retryIntervals.get(cancelRetryIndex) * 1000);
                    }
                    return;
                }
                // The fetch refreshes the data that findProduct reads below. The result array
                // itself is not inspected.
                cancelRequest = BackendProxy.getInstance()
                    .productManager
                    .fetchChannelSettings(new JsonArrayCallback() {
                        public void onResult(JSONArray result) {
                            cancelRequest = null;
                            JSONArray notified = new JSONArray();
                            if (pendingCancelled != null && 
                                pendingCancelled.length() > 0) {
                                Iterator<String> productIds = 
                                    pendingCancelled.keys();
                                JSONObject newPending = new JSONObject();
                                while (productIds.hasNext()) {
                                    boolean cancelled = false;
                                    String productId = productIds.next();
                                    // A product that findProduct does not return stays pending,
                                    // because cancelled stays false.
                                    JSONObject product = 
                                        BackendProxy.getInstance()
                                            .productManager
                                            .findProduct(productId);
                                    if (product != null) {
                                        // optInt returns 0 when "issubscribed" is missing, so a
                                        // product without the flag counts as cancelled.
                                        // {issubscribed:1, subscriptionState:1} also counts as
                                        // cancelled, while {issubscribed:1, subscriptionState:0}
                                        // stays pending.
                                        int subscribed = product.optInt("issubscribed");
                                        cancelled = subscribed == 0;
                                        if (product.has("subscriptionState")) {
                                            int state = product.optInt("subscriptionState");
                                            if (subscribed == 1 && state == 1) {
                                                cancelled = true;
                                            }
                                        }
                                    }
                                    if (cancelled) {
                                        notified.put(productId);
                                    } else {
                                        JsonUtils.put(newPending, productId, productId);
                                    }
                                }
                                // The pruned set is saved and assigned before listeners are
                                // notified, so a listener that calls getPendingCancelled sees only
                                // the ids still pending.
                                PrefsHelper.putString("pending_cancelled_products", 
                                    newPending.toString());
                                pendingCancelled = newPending;
                                if (pendingCancelled.length() > 0) {
                                    // The index is advanced before the delay is looked up. With a
                                    // list of size 4, indices 2 and 3 post again. At index 4 the
                                    // check "4 < 4" fails, so nothing is posted and polling ends
                                    // with the handler still set.
                                    cancelRetryIndex++;
                                    if (cancelHandler != null && 
                                        cancelRetryIndex < Theme.retryIntervals.size()) {
                                        cancelHandler.postDelayed(cancelRetryTask, 
                                            Theme.retryIntervals.get(cancelRetryIndex) * 1000);
                                    }
                                } else {
                                    if (cancelHandler != null) {
                                        cancelHandler.removeCallbacks(cancelRetryTask);
                                        cancelHandler = null;
                                    }
                                    // Every cancellation is confirmed. The index is reset so that
                                    // the next startCancelPolling begins at the first delay.
                                    cancelRetryIndex = 1;
                                }
                                if (notified.length() > 0) {
                                    notifyCancelled(notified);
                                }
                            } else if (cancelIds != null && cancelIds.length() > 0) {
                                notifyCancelled(cancelIds);
                            }
                        }
                    });
            } catch (Exception e) {
                // Exceptions thrown while run() executes, including IndexOutOfBoundsException from
                // retryIntervals.get, are only printed. Nothing is posted from here, so the poll
                // ends.
                e.printStackTrace();
            }
        }
    };
    
    // Re-fetches the products until the pending subscriptions show up, backing off by the configured intervals.
    private Runnable subscribeRetryTask = new Runnable() {
        public void run() {
            try {
                // Same stop rule as the cancel task: once the index passes the list size, the
                // handler is dropped and the index reset to 1.
                if (subscribeRetryIndex > Theme.retryIntervals.size()) {
                    if (subscribeHandler != null) {
                        subscribeHandler.removeCallbacks(subscribeRetryTask);
                        subscribeHandler = null;
                        subscribeRetryIndex = 1;
                    }
                    return;
                }
                // A fetch is in flight, so the task posts itself again at the current delay and
                // does not issue a second request.
                if (subscribeRequest != null) {
                    if (subscribeHandler != null) {
                        subscribeHandler.postDelayed(subscribeRetryTask, 
                            Theme.retryIntervals.get(subscribeRetryIndex) * 1000);
                    }
                    return;
                }
                // Refreshes the product data. The pending ids are then checked against
                // findProduct, not against the returned array.
                subscribeRequest = BackendProxy.getInstance()
                    .productManager
                    .fetchChannelSettings(new JsonArrayCallback() {
                        public void onResult(JSONArray result) {
                            subscribeRequest = null;
                            JSONArray notified = new JSONArray();
                            if (pendingSubscribed != null && 
                                pendingSubscribed.length() > 0) {
                                Iterator<String> productIds = 
                                    pendingSubscribed.keys();
                                JSONObject newPending = new JSONObject();
                                while (productIds.hasNext()) {
                                    String productId = productIds.next();
                                    JSONObject product = 
                                        BackendProxy.getInstance()
                                            .productManager
                                            .findProduct(productId);
                                    // A subscription counts as confirmed as soon as findProduct
                                    // returns the product at all. Its "issubscribed" flag is not
                                    // checked, unlike in the cancel task.
                                    boolean found = product != null;
                                    if (found) {
                                        notified.put(productId);
                                    } else {
                                        JsonUtils.put(newPending, productId, productId);
                                    }
                                }
                                // The ids still missing are saved before listeners run. Unlike the
                                // cancel task, there is no fallback notification when nothing was
                                // pending.
                                PrefsHelper.putString("pending_subscribed_products", 
                                    newPending.toString());
                                pendingSubscribed = newPending;
                                if (pendingSubscribed.length() > 0) {
                                    // Advanced before the delay lookup, with the same "< size"
                                    // guard as the cancel task, so the last index of the list is
                                    // never used as a delay.
                                    subscribeRetryIndex++;
                                    if (subscribeHandler != null && 
                                        subscribeRetryIndex < Theme.retryIntervals.size()) {
                                        subscribeHandler.postDelayed(subscribeRetryTask, 
                                            Theme.retryIntervals.get(subscribeRetryIndex) * 1000);
                                    }
                                } else {
                                    if (subscribeHandler != null) {
                                        subscribeHandler.removeCallbacks(subscribeRetryTask);
                                        subscribeHandler = null;
                                    }
                                    subscribeRetryIndex = 1;
                                }
                                if (notified.length() > 0) {
                                    notifySubscribed(notified);
                                }
                            }
                        }
                    });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Cancels a product without content context by passing null for contentid and contenttype.
     */
    public ApiClient cancelSubscription(String productId, int continuetype, JsonObjectCallback callback) {
        return cancelSubscriptionWithIds(productId, null, null, continuetype, callback);
    }
    
    public ApiClient cancelSubscriptionWithIds(final String productId, String contentId, String contentType, int continuetype, final JsonObjectCallback callback) {
        String url = BackendProxy.getInstance().getServiceUrl("/CancelSubscribe");
        JSONObject params = new JSONObject();
        // A null or empty productId sends nothing. The callback receives null at once, before this
        // method returns, and the method returns null.
        if (productId != null && !productId.isEmpty()) {
            JsonUtils.put(params, "productid", productId);
            if (BackendProxy.isEdsMode()) {
                // In EDS mode the caller's continuetype is replaced by 3.
                continuetype = 3;
            }
            JsonUtils.putInt(params, "continuetype", continuetype);
            JsonUtils.put(params, "contentid", contentId);
            JsonUtils.put(params, "contenttype", contentType);
            return LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
                public void onResult(String result) {
                    JSONObject json = JsonUtils.parse(result);
                    if (json != null && json.has("retcode")) {
                        int retcode = json.optInt("retcode");
                        // Either of these two retcodes puts the product into pendingCancelled and
                        // saves it. Polling is not started here: confirmation waits for a later
                        // startCancelPolling or refreshSession.
                        if (retcode == 85983429 || retcode == 85983540) {
                            addCancelledProduct(productId);
                        }
                    }
                    if (callback != null) {
                        // Receives the parsed response, which is null when JsonUtils.parse yields
                        // null. Any retcode is passed through unchanged.
                        callback.onResult(json);
                    }
                }
            });
        } else if (callback != null) {
            callback.onResult(null);
            return null;
        } else {
            return null;
        }
    }
    
    /**
     * Stops both pollers and drops the listeners and the content map. The pending sets, their
     * preferences, vodContents and any fetch already in flight are kept. Such a fetch still prunes
     * the pending set when it returns but cannot post again.
     */
    public void clear() {
        if (vodContentMap != null) {
            vodContentMap.clear();
            vodContentMap = null;
        }
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
        if (cancelHandler != null) {
            cancelHandler.removeCallbacks(cancelRetryTask);
            cancelHandler = null;
        }
        if (subscribeHandler != null) {
            subscribeHandler.removeCallbacks(subscribeRetryTask);
            subscribeHandler = null;
        }
    }
    
    // Returns the cached VOD contents whose order has not yet expired, without duplicate ids.
    public JSONArray getActiveVodContents() {
        if (vodContents == null) {
            return null;
        }
        int length = vodContents.length();
        JSONArray activeContents = new JSONArray();
        // This reuses the shared ContentModel instance and overwrites its content field, so
        // afterwards that instance points at the last item in the list.
        ContentModel contentModel = ContentModel.getInstance();
        Date now = new Date();
        for (int i = 0; i < length; i++) {
            contentModel.content = vodContents.optJSONObject(i);
            // Items with no entry in vodContentMap are dropped. After clear() the map is null, so
            // the method returns an empty array even though vodContents is kept.
            if (vodContentMap != null && vodContentMap.containsKey(contentModel.getId())) {
                JSONObject content = vodContentMap.get(contentModel.getId());
                if (content != null) {
                    String endTimeStr = content.optString("endtime");
                    Date endTime = DateUtils.parseCompact(endTimeStr);
                    // Content is kept only if an order for its id is cached and that order's
                    // endtime is still in the future, or it has none (bought to own). Dedup is
                    // then by "id", and the first occurrence wins.
                    if (endTime == null || now.before(endTime)) {
                        activeContents.put(vodContents.optJSONObject(i));
                    }
                }
            }
        }
        JSONArray uniqueContents = new JSONArray();
        HashMap<String, JSONObject> seen = new HashMap<>();
        for (int i = 0; i < activeContents.length(); i++) {
            JSONObject item = activeContents.optJSONObject(i);
            // optString returns "" for items without "id", so all such items collapse into the
            // first one.
            String id = item.optString("id");
            if (!seen.containsKey(id)) {
                seen.put(id, item);
                uniqueContents.put(item);
            }
        }
        return uniqueContents;
    }
    
    public JSONObject getVodContent(String contentId) {
        // Returns null both when the map was never built and when the id is not in it.
        if (vodContentMap != null && vodContentMap.containsKey(contentId)) {
            return vodContentMap.get(contentId);
        }
        return null;
    }
    
    public JSONObject getPendingCancelled() {
        // Re-reads preferences only when the in-memory set is empty. The field takes parse's
        // result directly, with no empty-object fallback as in loadPendingProducts, so callers
        // should allow for null.
        if (pendingCancelled == null || pendingCancelled.length() == 0) {
            String cancelledJson = PrefsHelper.getStringPref("pending_cancelled_products");
            if (cancelledJson != null && !cancelledJson.isEmpty()) {
                pendingCancelled = JsonUtils.parse(cancelledJson);
            }
        }
        return pendingCancelled;
    }
    
    public JSONObject getPendingSubscribed() {
        // Same lazy reload as getPendingCancelled, with the same possibility of returning null.
        if (pendingSubscribed == null || pendingSubscribed.length() == 0) {
            String subscribedJson = PrefsHelper.getStringPref("pending_subscribed_products");
            if (subscribedJson != null && !subscribedJson.isEmpty()) {
                pendingSubscribed = JsonUtils.parse(subscribedJson);
            }
        }
        return pendingSubscribed;
    }
    
    /**
     * The params argument is not sent in this request. It is forwarded to getServicesByType once
     * the config reply has filled eligibleProductIds. The returned ApiClient covers only this
     * first request.
     */
    public ApiClient getCustomizeConfig(final JSONObject params, final JsonObjectCallback callback) {
        String url = BackendProxy.getInstance().getServiceUrl("/GetCustomizeConfig");
        JSONObject extParams = new JSONObject();
        // Fixed query flags for the config request. No caller values are added.
        JsonUtils.putInt(extParams, "isFuzzyQuery", 0);
        JsonUtils.putInt(extParams, "queryType", 0);
        return LoaderFactory.createWithJson(url, extParams, new ApiClient.ResultCallback() {
            public void onResult(String result) {
                JSONObject contentModel = JsonUtils.parse(result);
                // An unparsable reply ends the chain here: the callback gets null and the service
                // list is not requested.
                if (contentModel == null) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else {
                    parseExtensionInfo(contentModel);
                    getServicesByType(params, callback);
                }
            }
        });
    }
    
    // Values are split on "|"; the first part is kept when the last two parts are "1" and "0".
    private void parseExtensionInfo(JSONObject data) {
        // Reset first, so any path that fails to read extensionInfo leaves an empty list.
        eligibleProductIds = new JSONArray();
        if (data != null && data.has("retcode") && 
            data.optInt("retcode") == 0 && data.has("extensionInfo")) {
            JSONArray extensions = data.optJSONArray("extensionInfo");
            if (extensions == null) {
                return;
            }
            for (int i = 0, len = extensions.length(); i < len; i++) {
                JSONObject ext = extensions.optJSONObject(i);
                if (ext != null && ext.has("value")) {
                    String value = ext.optString("value");
                    // Examples: "P100|x|1|0" keeps P100. "P100|0" has two parts and its
                    // second-last part is "P100", not "1", so it is skipped. "1|0" keeps "1".
                    String[] parts = value.split("\\|");
                    if (parts.length > 1 && parts[parts.length - 1].equals("0") && 
                        parts[parts.length - 2].equals("1")) {
                        eligibleProductIds.put(parts[0]);
                    }
                }
            }
        }
    }

    /**
     * Posts the given params as they are and passes the parsed reply to the callback in every
     * case, whether it is a success, an error retcode or null.
     */
    public ApiClient getServicesByType(final JSONObject params, final JsonObjectCallback callback) {
        String url = BackendProxy.getInstance().getServiceUrl("/GetServicesByType");
        return LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            public void onResult(String result) {
                JSONObject data = JsonUtils.parse(result);
                // Both branches pass the same object. A missing retcode counts as success, but the
                // callback receives the data either way.
                if (data != null && (!data.has("retcode") || data.optInt("retcode") == 0)) {
                    if (callback != null) {
                        callback.onResult(data);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onResult(data);
                }
            }
        });
    }
    
    // Keeps only the first eligible package found in the service list.
    public void parseServiceList(JSONObject result) {
        try {
            // getInt throws when retcode is not numeric. getJSONArray below throws when
            // servicelist is missing. Both are caught at the end, leaving packages unchanged.
            if (result != null && result.has("retcode") && result.getInt("retcode") == 0) {
                // Reset only when the reply is a success, so a failed reply keeps the previous
                // default.
                defaultPackage = null;
                JSONArray servicelist = result.getJSONArray("servicelist");
                JSONArray serviceArray = new JSONArray();
                for (int i = 0; i < servicelist.length(); i++) {
                    serviceArray.put(servicelist.getJSONObject(i));
                }
                packages = new JSONArray();
                int serviceCount = serviceArray.length();
                if (eligibleProductIds == null) {
                    eligibleProductIds = new JSONArray();
                }
                for (int i = 0; i < serviceCount; i++) {
                    JSONObject service = serviceArray.getJSONObject(i);
                    if (service == null || !service.has("productlist")) {
                        continue;
                    }
                    JSONArray productlist = service.optJSONArray("productlist");
                    if (productlist != null && productlist.length() > 0) {
                        // Only the first product of each service is considered.
                        JSONObject product = productlist.getJSONObject(0);
                        // The copy is taken before the extra fields are added, so "package" holds
                        // the product as it was and does not contain itself.
                        JSONObject packageData = new JSONObject(product.toString());
                        // These puts change the product object inside the caller's result in
                        // place.
                        product.put("isNPVRPackage", 1);
                        product.put("package", packageData);
                        product.put("imageUrl", "eLife TV - Plus.png");
                        boolean subscribed = product.has("issubscribed") && 
                            product.getInt("issubscribed") == 1;
                        String packageId = product.getString("priceobjectid");
                        // The loop runs once per eligible id, so with an empty eligibleProductIds
                        // nothing is added, even in EDS mode or for a subscribed product. With one
                        // or more ids, EDS mode or issubscribed 1 makes the first iteration match.
                        for (int j = 0; j < eligibleProductIds.length(); j++) {
                            String eligibleId = eligibleProductIds.getString(j);
                            boolean valid = BackendProxy.isEdsMode() || 
                                packageId.equals(eligibleId) || subscribed;
                            if (valid) {
                                packages.put(product);
                                if (defaultPackage == null) {
                                    defaultPackage = product;
                                }
                                // Returns from the whole parse on the first match, so the
                                // remaining services are never examined.
                                return;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void setPendingSubscribed(JSONObject value) {
        if (value == null) {
            return;
        }
        // The caller's object itself becomes the pending set and is saved at once. A null argument
        // changes nothing.
        this.pendingSubscribed = value;
        PrefsHelper.putString("pending_subscribed_products", pendingSubscribed.toString());
    }
    
    public ApiClient replaceDevice(final String oldDeviceId, final String productId, 
                                   final String productDeviceId, final JsonObjectCallback callback) {
        String url = BackendProxy.getInstance().getServiceUrl("/ReplaceProdDevice");
        final JSONObject params = new JSONObject();
        try {
            JSONArray deviceIds = BackendProxy.getInstance()
                .productManager
                .getDeviceIds(productId);
            final String currentDeviceId = BackendProxy.getInstance().getDeviceId();
            String finalProductDeviceId = productDeviceId;
            // A case-insensitive match against the product's device list replaces productDeviceId
            // with the list's own spelling. For the list ["abc","DEF"] and current device "def",
            // "DEF" is sent.
            if (deviceIds != null && deviceIds.length() > 0) {
                for (int i = 0; i < deviceIds.length(); i++) {
                    String id = deviceIds.optString(i);
                    if (id.equalsIgnoreCase(currentDeviceId)) {
                        finalProductDeviceId = id;
                        break;
                    }
                }
            }
            if (oldDeviceId != null) {
                params.put("deviceid", oldDeviceId);
            }
            if (productId != null) {
                params.put("productid", productId);
            }
            // The key is added only when the caller passed a productDeviceId, but the value sent
            // is the possibly replaced finalProductDeviceId.
            if (productDeviceId != null) {
                params.put("productDeviceId", finalProductDeviceId);
            }
            return LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
                public void onResult(String result) {
                    // A null response calls nothing, so the callback is not invoked in that case.
                    if (result != null) {
                        try {
                            JSONObject resultJson = new JSONObject(result);
                            // Retcode 87031811 counts as success only when the device being
                            // replaced is this device.
                            boolean sameDevice = currentDeviceId != null && 
                                                 currentDeviceId.equals(oldDeviceId);
                            boolean success = sameDevice && 
                                resultJson.optInt("retcode") == 87031811;
                            // retcode "0" is compared as a string. On success the binding is
                            // recorded with the productDeviceId that was actually sent ("" when
                            // none was sent).
                            if (resultJson.optString("retcode").equalsIgnoreCase("0") || success) {
                                BackendProxy.getInstance()
                                    .productManager
                                    .bindDevice(productId, oldDeviceId, 
                                        params.optString("productDeviceId"));
                            }
                            if (callback != null) {
                                callback.onResult(resultJson);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is not valid JSON reaches the callback as null.
                            if (callback != null) {
                                callback.onResult(null);
                            }
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // Reading the device ids or building params failed. The callback gets null at once and
            // no request is made.
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }
    }

    public void setPendingCancelled(JSONObject value) {
        if (value == null) {
            return;
        }
        this.pendingCancelled = value;
        // Replaces the pending cancellation set with the caller's object and saves it. Null is
        // ignored.
        PrefsHelper.putString("pending_cancelled_products", pendingCancelled.toString());
    }
    
    // Prepends the content to the cached VOD list and indexes it by id.
    public void addVodContent(JSONObject vodContent) {
        if (vodContentMap == null) {
            vodContentMap = new HashMap<>();
        }
        if (vodContents == null) {
            vodContents = new JSONArray();
            vodContents.put(vodContent);
            // The id is read with optString here, but with ContentModel.getId in the other branch.
            // In both cases an existing map entry is never replaced.
            if (!vodContentMap.containsKey(vodContent.optString("id"))) {
                vodContentMap.put(vodContent.optString("id"), vodContent);
            }
        } else {
            int oldLength = vodContents.length();
            // Builds a new array so the new content sits at index 0, followed by the old items in
            // their order.
            JSONArray newArray = new JSONArray();
            newArray.put(vodContent);
            for (int i = 0; i < oldLength; i++) {
                newArray.put(vodContents.optJSONObject(i));
            }
            vodContents = newArray;
            ContentModel contentModel = new ContentModel();
            contentModel.content = vodContent;
            // Because an existing entry is kept, getActiveVodContents goes on using the older
            // record's "endtime" for an id that was already indexed.
            if (!vodContentMap.containsKey(contentModel.getId())) {
                vodContentMap.put(contentModel.getId(), vodContent);
            }
        }
    }

    /**
     * Same as cacheVodContents.
     */
    public void updateVodContents(JSONArray contents) {
        cacheVodContents(contents);
    }
    
    public ApiClient queryOrders(final String profileId, final boolean isEst, final JsonArrayCallback callback) {
        Date date = new Date();
        // The query covers the six months before now. Both dates are sent in DateUtils' compact
        // format.
        Date previousDate = DateUtils.addMonths(new Date(), -6);
        String url = BackendProxy.buildServiceUrl("/QueryOrder");
        JSONObject params = new JSONObject();
        JsonUtils.put(params, "toDate", DateUtils.formatCompact(date));
        JsonUtils.put(params, "fromDate", DateUtils.formatCompact(previousDate));
        JsonUtils.put(params, "contenttype", "VIDEO_VOD");
        if (isEst) {
            // "isEST" is sent only when the flag is true and is absent otherwise.
            JsonUtils.putInt(params, "isEST", 1);
        }
        if (profileId != null && !profileId.isEmpty()) {
            JsonUtils.put(params, "profileId", profileId);
        }
        // A non-empty profileId is sent as it is, an empty one as "-1", and null omits the key.
        if (profileId != null && profileId.isEmpty()) {
            JsonUtils.put(params, "profileId", "-1");
        }
        return LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            public void onResult(String result) {
                if (result != null) {
                    JSONObject data = JsonUtils.parse(result);
                    // The callback gets the "productlist" array, or null when the reply is
                    // missing, unparsable or has no such array.
                    JSONArray productlist = data != null ? data.optJSONArray("productlist") : null;
                    if (callback != null) {
                        callback.onResult(productlist);
                    }
                } else if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
    }
    
    /**
     * Both rebuild their array through withoutId, which also drops empty entries.
     */
    public void removeCancelId(String id) { cancelIds = withoutId(cancelIds, id); }
    public void removeSubscribeId(String id) { subscribeIds = withoutId(subscribeIds, id); }
    public void removeListener(SubscriptionListener listener) {
        if (listeners != null) {
            // Removal uses equals. Has no effect before the first addListener or after clear().
            listeners.remove(listener);
        }
    }

    public void startCancelPolling() {
        // Falls back to preferences when memory is empty. If both are empty nothing is scheduled,
        // and a poll already running is left untouched.
        if (pendingCancelled == null || pendingCancelled.length() == 0) {
            loadPendingProducts();
        }
        if (pendingCancelled != null && pendingCancelled.length() != 0) {
            if (cancelHandler != null) {
                // Removes any earlier handler's posts so that only one loop of the task runs.
                cancelHandler.removeCallbacks(cancelRetryTask);
                cancelHandler = null;
            }
            // The Handler uses the main looper, so the task and its rescheduling run on the main
            // thread.
            cancelHandler = new Handler(Looper.getMainLooper());
            cancelRetryIndex = 1;
            // The first run comes after retryIntervals.get(1) seconds. This needs at least two
            // entries; a shorter list throws here, outside the task's try block.
            cancelHandler.postDelayed(cancelRetryTask, 
                Theme.retryIntervals.get(cancelRetryIndex) * 1000);
        }
    }
    
    public void startSubscribePolling() {
        // Same start rules as startCancelPolling, applied to the pending subscription set.
        if (pendingSubscribed == null || pendingSubscribed.length() == 0) {
            loadPendingProducts();
        }
        if (pendingSubscribed != null && pendingSubscribed.length() != 0) {
            if (subscribeHandler != null) {
                subscribeHandler.removeCallbacks(subscribeRetryTask);
                subscribeHandler = null;
            }
            // Posts on the main looper. The index reset makes the first delay
            // retryIntervals.get(1) seconds.
            subscribeHandler = new Handler(Looper.getMainLooper());
            subscribeRetryIndex = 1;
            subscribeHandler.postDelayed(subscribeRetryTask, 
                Theme.retryIntervals.get(subscribeRetryIndex) * 1000);
        }
    }
    
    public ApiClient subscribe(String productId, String serviceId, String serviceType, 
                               int continueType, int orderMode, JsonObjectCallback callback, 
                               ContentModel contentModel) {
        // Uses isFromDevices false, so in the package case the device fetch runs before the
        // callback.
        return subscribe(productId, serviceId, serviceType, continueType, orderMode, 
                        callback, contentModel, false);
    }

    public ApiClient subscribe(final String productId, String serviceId, String serviceType, 
                               int continueType, int orderMode, final JsonObjectCallback callback, 
                               ContentModel contentModel, final boolean isFromDevices) {
        try {
            final JSONObject params = new JSONObject();
            if (productId != null) {
                params.put("productid", productId);
            }
            if (serviceId != null) {
                params.put("serviceid", serviceId);
            }
            params.put("continuetype", continueType);
            if (serviceType != null) {
                params.put("servicetype", serviceType);
            }
            // -1 means the "ordermode" field is left out.
            if (orderMode != -1) {
                params.put("ordermode", orderMode);
            }
            // Stays "" unless EDS mode finds a first price object with an id. Only a non-empty
            // value triggers the settings update and device fetch after the reply.
            String packageId = "";
            final JSONObject packageModel = BackendProxy.getInstance()
                .productManager
                .findPackage(productId);
            if (BackendProxy.isEdsMode()) {
                // getCategoryId reads from contentModel without a null check, so EDS mode needs a
                // non-null contentModel.
                String accessType = getCategoryId(contentModel);
                // When the package model or its "package" object is missing, or the package has no
                // "id", the category id found above is used.
                if (packageModel != null && packageModel.has("package")) {
                    JSONObject packageData = packageModel.optJSONObject("package");
                    if (packageData != null && packageData.has("id")) {
                        JSONArray priceObjects = packageData.optJSONArray("priceobjects");
                        if (priceObjects != null && priceObjects.length() > 0) {
                            JSONObject priceObj = priceObjects.optJSONObject(0);
                            if (priceObj.has("id")) {
                                packageId = priceObj.optString("id");
                            }
                            // A type "3" price object sends its own id as categoryId. For example,
                            // priceobjects [{id:"P9",type:"3"}] gives packageId "P9" and
                            // categoryId "P9".
                            if (priceObj.optString("type").equals("3")) {
                                if (priceObj.has("id")) {
                                    accessType = priceObj.optString("id");
                                } else {
                                    accessType = null;
                                }
                            } else if (priceObj.optString("type").equals("2") && 
                                       priceObj.optString("contenttype").contains("CHANNEL")) {
                                accessType = getCategoryId(contentModel);
                            }
                        } else {
                            // A package with no price objects sends no extensionInfo.
                            accessType = null;
                        }
                    }
                }
                // A null value, whether from a missing category id or the rules above, leaves
                // "extensionInfo" out entirely.
                if (accessType != null) {
                    JSONObject ext = new JSONObject();
                    JsonUtils.put(ext, "key", "categoryId");
                    JsonUtils.put(ext, "value", accessType);
                    JsonUtils.putArray(params, "extensionInfo", new JSONArray().put(ext));
                }
            }
            // NPVR packages and a null contentModel send no contentid or contenttype.
            if (contentModel != null && !contentModel.isNpvrPackage()) {
                params.put("contentid", contentModel.getContentIdString());
                String contentType = contentModel.getContentTypeName();
                // contenttype is left out when it is empty or "0".
                if (contentType != null && !contentType.isEmpty() && 
                    !contentType.equalsIgnoreCase("0")) {
                    params.put("contenttype", contentType);
                }
            }
            final String finalPackageId = packageId;
            return LoaderFactory.createWithJson(BackendProxy.getInstance()
                .getJsonUrlInstance("/Subscribe"), params, 
                new ApiClient.ResultCallback() {
                    public void onResult(String result) {
                        if (result != null) {
                            final JSONObject resultJson = JsonUtils.parse(result);
                            // This retcode puts the product into pendingSubscribed and saves it.
                            // Confirmation waits for a later startSubscribePolling.
                            if (resultJson != null && resultJson.has("retcode") && 
                                resultJson.optInt("retcode") == 85983540) {
                                addSubscribedProduct(productId);
                            }
                            if (!finalPackageId.isEmpty()) {
                                if (packageModel != null) {
                                    BackendProxy.getInstance()
                                        .productManager
                                        .updateSettings(packageModel);
                                }
                                if (!isFromDevices) {
                                    JSONArray priceObjectIds = new JSONArray();
                                    priceObjectIds.put(finalPackageId);
                                    BackendProxy.getInstance()
                                        .categoryRepository
                                        .fetchDevices(priceObjectIds, new JsonObjectCallback() {
                                            public void onResult(JSONObject deviceResult) {
                                                if (callback != null) {
                                                    callback.onResult(resultJson);
                                                }
                                            }
                                        });
                                } else if (callback != null) {
                                    callback.onResult(resultJson);
                                }
                            } else if (callback != null) {
                                callback.onResult(resultJson);
                            }
                        } else if (callback != null) {
                            // A null reply reaches the callback as null.
                            callback.onResult(null);
                        }
                    }
                });
        } catch (JSONException e) {
            // Building params failed. null is returned and the callback is not called.
            e.printStackTrace();
            return null;
        }
    }

    public void addCancelId(String productId) {
        if (cancelIds == null) {
            cancelIds = new JSONArray();
        }
        // Appends without a duplicate check.
        cancelIds.put(productId);
    }
    
    public void addListener(SubscriptionListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // Duplicates, compared by equals, are ignored, so each listener is notified once per
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    // Indexes the VOD orders by content id and fetches their content details.
    public void cacheVodContents(JSONArray contents) {
        // contents must not be null, because length() is called on it directly.
        int length = contents.length();
        
        // The map is replaced at once, but vodContents changes only when the fetch returns a
        // non-null result. Until then the new map is paired with the old content list.
        vodContentMap = new HashMap<>();
        JSONArray vodOfferings = new JSONArray();
        
        for (int i = 0; i < length; i++) {
            JSONObject content = contents.optJSONObject(i);
            if (content != null) {
                // Only VIDEO_VOD orders are indexed and requested. All other orders are skipped.
                if (content.has("contenttype") && 
                    content.optString("contenttype").equals("VIDEO_VOD")) {
                    JSONObject request = new JSONObject();
                    JsonUtils.put(request, "id", content.optString("contentid"));
                    JsonUtils.put(request, "type", "VIDEO_VOD");
                    JsonUtils.append(vodOfferings, request);
                    // Keyed by "contentid". A later order for the same content overwrites an
                    // earlier one, so the last order wins.
                    vodContentMap.put(content.optString("contentid"), content);
                }
            }
        }
        
        // With no VOD orders no fetch is made and vodContents keeps its old value. Since the map
        // is empty, getActiveVodContents then returns an empty array.
        if (vodOfferings.length() > 0) {
            BackendProxy.getInstance().contentService
                .fetchContentInfo(vodOfferings, new JsonArrayCallback() {
                    @Override
                    public void onResult(JSONArray result) {
                        if (result != null) {
                            vodContents = result;
                        }
                    }
                });
        }
    }
    
    private String getCategoryId(ContentModel content) {
        // Programs without their own category fall back to the first entry of their channel's
        // "categoryIds".
        String categoryId = content.getFirstCategoryId();
        if ((categoryId == null || categoryId.isEmpty()) && content.isProgram()) {
            JSONObject channel = content.getChannel();
            if (channel != null && channel.has("categoryIds")) {
                JSONArray categoryIds = channel.optJSONArray("categoryIds");
                if (categoryIds != null && categoryIds.length() > 0) {
                    categoryId = categoryIds.optString(0);
                }
            }
        }
        // An empty string becomes null, so callers only need to test for null.
        if (categoryId != null && categoryId.isEmpty()) {
            categoryId = null;
        }
        return categoryId;
    }
    
    public void addCancelledProduct(String productId) {
        // Null or empty ids are ignored.
        if (productId == null || productId.isEmpty()) {
            return;
        }
        if (pendingCancelled == null) {
            pendingCancelled = new JSONObject();
        }
        JSONObject productObj = new JSONObject();
        // The value stored is an object {id: id}, while the retry task stores plain strings. Only
        // the keys are read anywhere, and adding the same id again overwrites its key.
        JsonUtils.put(productObj, productId, productId);
        JsonUtils.putObject(pendingCancelled, productId, productObj);
        PrefsHelper.putString("pending_cancelled_products", pendingCancelled.toString());
    }
    
    private JSONArray withoutId(JSONArray ids, String removedId) {
        // Null or empty input is returned as the same reference, not as a new array.
        if (ids == null || ids.length() == 0) {
            return ids;
        }
        JSONArray newArray = new JSONArray();
        int len = ids.length();
        for (int i = 0; i < len; i++) {
            String id = ids.optString(i);
            // Empty entries are dropped too, and optString gives "" for null or missing values.
            // For example, ["a","","b"] without "b" becomes ["a"].
            if (!id.isEmpty() && !id.equals(removedId)) {
                newArray.put(id);
            }
        }
        return newArray;
    }
    
    public void notifyCancelled(JSONArray array) {
        if (this.listeners != null && this.listeners.size() > 0) {
            for (SubscriptionListener listener : this.listeners) {
                if (listener != null) {
                    // Every listener receives the same array instance.
                    listener.onProductsCancelled(array);
                }
            }
        }
    }

    public JSONArray getCancelIds() {
        // Returns the live array, so changes by the caller show up in later reads and
        // notifications.
        return cancelIds;
    }

    public JSONArray getSubscribeIds() {
        return subscribeIds;
    }
    
    public boolean isPendingCancelled(JSONObject object) {
        boolean isCancelled = false;
        // Matches on the object's "id" field. An object without "id", or a null object, gives
        // false.
        if (object != null && object.has("id")) {
            String productId = object.optString("id");
            if (pendingCancelled != null && pendingCancelled.has(productId)) {
                isCancelled = true;
            }
        }
        return isCancelled;
    }
    
    public boolean isPendingSubscribed(JSONObject object) {
        boolean isSubscribed = false;
        if (object != null && object.has("id")) {
            // The object's "id" must be the product id under which the subscription was stored.
            String productId = object.optString("id");
            if (pendingSubscribed != null && pendingSubscribed.has(productId)) {
                isSubscribed = true;
            }
        }
        return isSubscribed;
    }
    
    public void notifySubscribed(JSONArray array) {
        if (this.listeners != null && this.listeners.size() > 0) {
            for (SubscriptionListener listener : this.listeners) {
                if (listener != null) {
                    // Null entries in the list are skipped. Each listener gets the same array.
                    listener.onProductsSubscribed(array);
                }
            }
        }
    }
    
    public void addSubscribedProduct(String productId) {
        if (productId == null || productId.isEmpty()) {
            return;
        }
        if (pendingSubscribed == null) {
            pendingSubscribed = new JSONObject();
        }
        JSONObject productObj = new JSONObject();
        JsonUtils.put(productObj, productId, productId);
        JsonUtils.putObject(pendingSubscribed, productId, productObj);
        // Saved at once. Stored as a nested object, like addCancelledProduct.
        PrefsHelper.putString("pending_subscribed_products", pendingSubscribed.toString());
    }
    
    public void addSubscribeId(String productId) {
        if (subscribeIds == null) {
            subscribeIds = new JSONArray();
        }
        // Appends without a duplicate check.
        subscribeIds.put(productId);
    }


    /**
     * Resumes confirming the subscribe and cancel calls left pending by an earlier session.
     */
    public void startSession(MainActivity activity) {
        // Cancel polling is started first. The two loops are independent, and each does nothing
        // when its pending set is empty.
        startCancelPolling();
        startSubscribePolling();
    }

    public void refreshSession() {
        // Restarts only the cancel poll, resetting its index to 1.
        startCancelPolling();
    }

    public void refreshSubscriptions() {
        // Restarts only the subscribe poll, resetting its index to 1.
        startSubscribePolling();
    }

    public ApiClient rentProduct(String productId, String serviceId, String serviceType,
                                 int continueType, int orderMode, JsonObjectCallback callback,
                                 ContentModel contentModel) {
        // Runs the seven-argument subscribe, so isFromDevices is false.
        return subscribe(productId, serviceId, serviceType, continueType, orderMode, callback, contentModel);
    }

    public ApiClient subscribeNpvr(String productId, String serviceId, String serviceType,
                                   int continueType, int orderMode, JsonObjectCallback callback,
                                   ContentModel contentModel) {
        return subscribe(productId, serviceId, serviceType, continueType, orderMode, callback, contentModel);
    }

    public ApiClient transferSubscription(String oldDeviceId, String productId, String productDeviceId,
                                          JsonObjectCallback callback) {
        // Same request and binding rules as replaceDevice.
        return replaceDevice(oldDeviceId, productId, productDeviceId, callback);
    }

    public ApiClient fetchRentals(String profileId, boolean isEst, JsonArrayCallback callback) {
        // Same six-month VIDEO_VOD order query as queryOrders.
        return queryOrders(profileId, isEst, callback);
    }

    public JSONArray checkVersions() {
        // Returns the active contents that are not in the EST list.
        return getActiveVodContents(false);
    }

    public JSONArray getPurchasedItems() {
        // Returns the active contents that are in the EST list.
        return getActiveVodContents(true);
    }

    /**
     * The active contents bought to own (owned true) or rented (owned false).
     */
    private JSONArray getActiveVodContents(boolean owned) {
        JSONArray contents = getActiveVodContents();
        JSONArray result = new JSONArray();
        // The null check inside the loop condition makes a null active list give an empty result.
        for (int i = 0; contents != null && i < contents.length(); i++) {
            JSONObject content = contents.optJSONObject(i);
            // Each item is checked by its "id" against the product manager's EST list.
            if (BackendProxy.getInstance().productManager.isInEstList(content.optString("id")) == owned) {
                result.put(content);
            }
        }
        return result;
    }

    /**
     * A rental just made ends after its rent period; a content bought to own has no end.
     */
    public void updateCurrentContent(JSONObject vodContent) {
        ContentModel contentModel = new ContentModel();
        contentModel.content = vodContent;
        // Only contents outside the EST list get an "endtime", computed with DateUtils.addSeconds
        // from now and getRentPeriodInt.
        if (!BackendProxy.getInstance().productManager.isInEstList(contentModel.getId())) {
            JsonUtils.putString(vodContent, "endtime",
                    DateUtils.formatCompact(DateUtils.addSeconds(new Date(), contentModel.getRentPeriodInt())));
        }
        // If the id is already in vodContentMap, the older entry is kept, so the endtime set here
        // does not affect getActiveVodContents.
        addVodContent(vodContent);
    }

    public void setProducts(JSONArray contents) {
        // Same as cacheVodContents.
        cacheVodContents(contents);
    }

    public void setServices(JSONObject result) {
        // Same as parseServiceList.
        parseServiceList(result);
    }

    public void saveSubscriptions(JSONObject result) {
        // Same as parseServiceList.
        parseServiceList(result);
    }

    public ApiClient loadSubscriptions(JSONObject params, JsonObjectCallback callback) {
        // Runs the config request and then the service list request, as in getCustomizeConfig.
        return getCustomizeConfig(params, callback);
    }

    public JSONObject getSubscribedContents() {
        // Same as getPendingSubscribed, including its lazy reload from preferences.
        return getPendingSubscribed();
    }

    public JSONObject getUnsubscribedContents() {
        // Same as getPendingCancelled, including its lazy reload from preferences.
        return getPendingCancelled();
    }

    public void saveUnsubscribedIds(JSONObject ids) {
        // Replaces the pending subscription set with the given object and saves it.
        setPendingSubscribed(ids);
    }

    public void addSubscription(String productId) {
        // Adds the id to the pending cancellation set, not the subscription set.
        addCancelledProduct(productId);
    }

    /**
     * The server confirmed the subscription, so the product is no longer pending.
     */
    public void removeSubscription(String productId) {
        if (pendingSubscribed == null || productId == null) {
            return;
        }
        // Removing a key that is not present changes nothing, but the set is saved either way.
        pendingSubscribed.remove(productId);
        PrefsHelper.putString("pending_subscribed_products", pendingSubscribed.toString());
    }

    /**
     * The server no longer reports these products as subscribed, so their cancellation is no
     * longer pending.
     */
    public void removeSubscriptions(JSONObject productIds) {
        if (pendingCancelled == null || productIds == null) {
            return;
        }
        // Only the keys of the argument are used. Their values are ignored.
        Iterator<String> keys = productIds.keys();
        while (keys.hasNext()) {
            pendingCancelled.remove(keys.next());
        }
        PrefsHelper.putString("pending_cancelled_products", pendingCancelled.toString());
    }

    /**
     * True when the package's content was bought and is kept for good.
     */
    public boolean isPackageOwned(JSONObject packageData) {
        // Uses the package's "contentid", so a package without it is looked up as "".
        return packageData != null
                && BackendProxy.getInstance().productManager.isInEstList(packageData.optString("contentid"));
    }

    /**
     * True when a rental of the package's content is cached.
     */
    public boolean isPackageRented(JSONObject packageData) {
        // Any map entry counts, whatever its endtime, and an owned content's order counts too.
        return packageData != null && getVodContent(packageData.optString("contentid")) != null;
    }

    public JSONObject getPurchase(String contentId) {
        // Same as getVodContent: the cached order or content for the id, or null.
        return getVodContent(contentId);
    }
}
