/*
 * Loads the product catalogue and the user's subscriptions from the backend and keeps them in maps
 * that the rest of the app queries. A full load runs as a chain of callbacks: queryVodCategories
 * fills categoriesById, loadMediaConfig fills mediaFilters, and requestPackageProducts fetches the
 * products. ProductListCallback then runs processSubscriptions on the subscribed entries, and
 * processProductList rebuilds the package lists and loads subscriptions before it notifies the
 * registered load callbacks. The loading flag guards the chain and gates addLoadCallback.
 * queryOrders rebuilds only the subscription caches, after clearCaches has emptied them; the many
 * one-line public methods delegate to these lookups.
 */
package app.backend;

import ae.quavivik.elifeon.model.ContentModel;
import app.api.ApiClient;
import app.api.LoaderFactory;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.callbacks.LoadResultCallback;
import menu.ProfileModel;
import app.util.Logger;
import config.Theme;
import util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductManager {
    private static final String TAG = "p";

    /**
     * Each product that passed matchesMediaFilter in the last processProductList run with a
     * non-null reply, tagged isPackage=1; getPackagesWithPrice and applySubscriptionState scan it.
     */
    public JSONArray allPackages;

    private JSONArray packageProducts;

    /**
     * Products keyed by their own id, filled by processProductList and read by getProductById.
     */
    private JSONObject productsById;
    /**
     * Maps a price object's contentid to an array of the products that list it; a product with
     * several price objects appears under each of their content ids.
     */
    private JSONObject contentProducts;
    private JSONArray packages;
    /**
     * Each product of the latest product list keyed by id, rebuilt by ProductListCallback;
     * markSubscribed returns these shared objects, so flags it sets also show through this map.
     */
    JSONObject fullProductList;
    private HashMap<String, JSONObject> packagesById;

    /**
     * Keyed by the contentid of a product's first price object, even when its display name came
     * from a later subject.
     */
    private HashMap<String, JSONObject> subjectProducts;
    private HashMap<String, JSONObject> subscribedSubjectProducts;
    /**
     * Products whose subject resolved to a known category, in list order; favoriteSubjects holds
     * those among them whose first contentid is in Theme.favoriteIds.
     */
    private JSONArray subscribedSubjects;
    private JSONArray favoriteSubjects;
    /**
     * The subset of subscribedSubjects with issubscribed=1, and its favourite part;
     * getSubscribedList picks one of the two by the account role.
     */
    private JSONArray subscribedList;
    private JSONArray subscribedFavorites;

    /**
     * Categories from the CategoryList reply keyed by category id; processProductList uses it to
     * name subject packages.
     */
    private JSONObject categoriesById;
    private JSONArray mediaFilterIds;
    /**
     * Maps the first |-separated field of each accepted configuration value to the whole value;
     * matchesMediaFilter compares a product's id with field 3 of it.
     */
    private JSONObject mediaFilters;

    /**
     * True from queryVodCategories until processProductList finishes parsing or the load fails. It
     * blocks a second concurrent load and decides whether addLoadCallback registers anything.
     */
    public boolean loading = false;

    /**
     * Waiters of the running full load; each is called once with 0 or -1 and the list is then
     * cleared.
     */
    private ArrayList<LoadResultCallback> loadCallbacks;

    /**
     * Set by invalidate() when the subscriptions changed; the next reload clears it.
     */
    public boolean needsReload = false;

    /**
     * Subscribed products keyed by product id; processSubscriptions and cacheSubscriptions add to
     * it, applySubscriptionState removes entries, and clearCaches sets it to null.
     */
    HashMap<String, JSONObject> subscriptionsByProductId;
    private HashMap<String, JSONObject> subscriptionsByContentId;
    /**
     * Only subscribed products that carry a deviceId, keyed by product id.
     */
    private HashMap<String, JSONObject> productsByPackageId;
    /**
     * Maps a price object id to the subscribed products bound to a device other than this one.
     */
    private HashMap<String, JSONArray> deviceProductMap;
    /**
     * Maps a product id to copies of each subscription entry received for it; replaced on every
     * processSubscriptions call.
     */
    private HashMap<String, JSONArray> productDevices;

    /**
     * The first subscribed product seen for each non-channel content id; later products for the
     * same content do not replace it.
     */
    private JSONObject contentPackages;

    /**
     * Products flagged as EST, keyed by contentid.
     */
    private HashMap<String, JSONObject> estPackages;

    /**
     * Maps a product id to a JSONArray of device id strings.
     */
    private JSONObject devicesByProduct;

    public ProductManager() {
        this.init();
    }

    /**
     * Returns the shared fullProductList entry for p's id when one exists, after copying p's
     * deviceId and, unless EST is disabled, either EST flag onto it; otherwise p itself is marked.
     * The returned object has issubscribed=1, except when p is null or has no id, in which case p
     * comes back unchanged.
     */
    private JSONObject markSubscribed(JSONObject p) {
        if (p != null && !p.optString("id").isEmpty()) {
            String id = p.optString("id");
            if (this.fullProductList != null && this.fullProductList.optJSONObject(id) != null) {
                JSONObject p1 = this.fullProductList.optJSONObject(id);
                if (p.has("deviceId")) {
                    JsonUtils.putString(p1, "deviceId", p.optString("deviceId"));
                }
                if (!Theme.estDisabled && p.has("isEST")) {
                    JsonUtils.putInt(p1, "isEST", p.optInt("isEST"));
                }
                if (!Theme.estDisabled && p.has("isEst")) {
                    JsonUtils.putInt(p1, "isEst", p.optInt("isEst"));
                }
                JsonUtils.putInt(p1, "issubscribed", 1);
                return p1;
            } else {
                JsonUtils.putInt(p, "issubscribed", 1);
            }
        }
        return p;
    }

    private void init() {
        this.allPackages = new JSONArray();
    }

    /**
     * Rebuilds every package list from the product-list reply, then asks the subscription manager
     * for subscriptions and only after that reply notifies the load callbacks. The direct callback
     * is called once loadSubscriptions has returned, with the parsed reply, or with null when
     * parsing yields nothing or a JSONException aborts the pass.
     */
    final void processProductList(String resultData, final JsonObjectCallback callback) {
        JSONObject result;
        try {
            result = JsonUtils.parseJson(resultData);

            // Lists are replaced rather than cleared, so arrays handed out earlier through getters
            // keep their old contents.
            if (result != null) {
                this.allPackages = new JSONArray();
                this.packageProducts = new JSONArray();
                this.packages = new JSONArray();
                this.productsById = new JSONObject();
                this.contentProducts = new JSONObject();
                this.subjectProducts = new HashMap();
                this.subscribedSubjectProducts = new HashMap();
                this.packagesById = new HashMap();
                // Created only when absent, so the filter loaded by loadMediaConfig is kept; with
                // an empty filter no product passes matchesMediaFilter.
                if (this.mediaFilters == null) {
                    this.mediaFilters = new JSONObject();
                }

                this.initPackageLists();
                this.initSubscribedLists();

                JSONArray productList = result.optJSONArray("productlist");

                List<String> favIds = Arrays.asList(Theme.favoriteIds);
                if (productList != null && productList.length() > 0) {
                    int size = productList.length();

                    for (int i = 0; i < size; ++i) {
                        JSONObject p = productList.optJSONObject(i);

                        // Products that fail the media filter are left out of every list built
                        // below.
                        boolean hasMediaId = this.matchesMediaFilter(p);
                        if (hasMediaId) {
                            String productId = p.optString("priceobjectid");
                            String mediaId = null;
                            if (!productId.isEmpty() && this.mediaFilters.has(productId)) {
                                mediaId = this.mediaFilters.optString(productId);
                            }

                            if (mediaId != null) {
                                JSONObject pkg = p.optJSONObject("package");
                                String packageName = pkg.optString("name");
                                if (packageName.equals("Wide Khaliji Package")) {
                                    Logger.debug(TAG, "---->packagename=" + packageName);
                                }
                                Logger.debug(TAG, "---->ProductID=" + productId);

                                // In EDS mode the package with this one id is left out of every
                                // list built here.
                                if (p.has("id") && !(BackendProxy.isEdsMode() && pkg.optString("id").equals("PRICATE300000000_97101"))) {
                                    this.productsById.put(p.optString("id"), p);

                                    // Each price object files the product under its contentid; for
                                    // example price objects with contentids c1 and c2 make the
                                    // product reachable from both getPackageByContent("c1") and
                                    // getPackageByContent("c2").
                                    JSONArray priceObjects = pkg.optJSONArray("priceobjects");
                                    if (priceObjects != null && priceObjects.length() > 0) {
                                        for (int j = 0; j < priceObjects.length(); ++j) {
                                            JSONObject priceObj = priceObjects.optJSONObject(j);
                                            String contentId = priceObj.optString("contentid");
                                            JSONArray contentList = this.contentProducts.optJSONArray(contentId);

                                            if (contentList == null) {
                                                contentList = new JSONArray();
                                            }

                                            contentList.put(p);
                                            this.contentProducts.put(contentId, contentList);
                                        }
                                    }

                                    this.packages.put(pkg);
                                    // getString throws when the package has no id; the
                                    // JSONException ends the whole pass in the catch below and
                                    // fails the load.
                                    this.packagesById.put(pkg.getString("id"), pkg);

                                    if (priceObjects != null && priceObjects.length() > 0) {
                                        JSONObject pO = priceObjects.getJSONObject(0);
                                        if (pO.getString("contenttype").equals("SUBJECT") && pO.has("contentid")
                                                && !pO.optString("contentid").isEmpty()) {
                                            // Use the first subject, or a later one that is a known category
                                            String subjId = pO.getString("contentid");
                                            Boolean hasSubscribe = Boolean.FALSE;
                                            if (this.categoriesById.has(subjId)) {
                                                hasSubscribe = Boolean.TRUE;
                                            } else {
                                                // Example: price objects [SUBJECT s1, VIDEO v,
                                                // SUBJECT s2] with only s2 in categoriesById pick
                                                // s2; when s1 is also present, s1 wins and the loop
                                                // is not entered.
                                                if (priceObjects.length() > 1) {
                                                    for (int k = 1; k < priceObjects.length(); ++k) {
                                                        JSONObject pKi = priceObjects.getJSONObject(k);
                                                        if (pKi.getString("contenttype").equals("SUBJECT")
                                                                && pKi.has("contentid")
                                                                && !pKi.optString("contentid").isEmpty()
                                                                && this.categoriesById.has(pKi.getString("contentid"))) {
                                                            hasSubscribe = Boolean.TRUE;
                                                            subjId = pKi.getString("contentid");
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            if (hasSubscribe) {
                                                JSONObject ssub = this.categoriesById.getJSONObject(subjId);
                                                if (ssub != null) {
                                                    // The server's package name is kept as originalName
                                                    // before the category name replaces it on both the
                                                    // package and the product.
                                                    pkg.put("originalName", pkg.getString("name"));
                                                    pkg.put("name", ssub.getString("name"));

                                                    p.put("name", ssub.getString("name"));
                                                    p.put("imageUrl", ssub.opt("picture"));
                                                }

                                                this.subscribedSubjects.put(p);

                                                // Keys here use the first price object's contentid,
                                                // not subjId, so a product named after a later
                                                // subject is still filed under the first one.
                                                this.subjectProducts.put(pO.optString("contentid"), p);

                                                if (favIds.contains(pO.optString("contentid"))) {
                                                    this.favoriteSubjects.put(p);
                                                }

                                                if (p.has("issubscribed") && p.getInt("issubscribed") == 1) {
                                                    this.subscribedList.put(p);

                                                    this.subscribedSubjectProducts.put(pO.optString("contentid"), p);

                                                    if (favIds.contains(pO.optString("contentid"))) {
                                                        this.subscribedFavorites.put(p);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Copies the device binding known from the last subscription
                                    // load, so isMyPackage can judge products from this list.
                                    String productIdx = p.optString("id"); // Product Id in order to grab
                                    // deviceId

                                    if (this.subscriptionsByProductId != null
                                            && this.subscriptionsByProductId.containsKey(productIdx)
                                            && this.subscriptionsByProductId.get(productIdx) != null) {
                                        String deviceId = this.subscriptionsByProductId.get(productIdx)
                                                .optString("deviceId");
                                        if (!deviceId.isEmpty()) {
                                            p.put("deviceId", deviceId);
                                        }
                                    }

                                    p.put("isPackage", 1);
                                    this.packageProducts.put(p);
                                    this.allPackages.put(p);
                                }
                            }
                        }
                    }
                }

                // Cleared before the subscription request, so addLoadCallback stops registering
                // while that request is still pending.
                this.loading = false;

                final BackendProxy backend = BackendProxy.getInstance();

                JSONObject params = new JSONObject();
                JsonUtils.putInt(params, "serviceType", 1);

                // On a null reply the waiters get -1 and the previously saved subscriptions stay;
                // otherwise the reply is saved first and the waiters then get 0.
                backend.subscriptionManager.loadSubscriptions(params, new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject jsonObject) {
                        if (jsonObject == null) {
                            if (loadCallbacks != null) {
                                for (int ii = 0; ii < loadCallbacks.size(); ++ii) {
                                    loadCallbacks.get(ii).onLoadResult(-1);
                                }
                                loadCallbacks.clear();
                            }

                            return;
                        }

                        backend.subscriptionManager.saveSubscriptions(jsonObject);

                        if (loadCallbacks != null) {
                            for (int ii = 0; ii < loadCallbacks.size(); ++ii) {
                                loadCallbacks.get(ii).onLoadResult(0);
                            }
                            loadCallbacks.clear();
                        }
                    }
                });
            } else { // No result from server
                finishFailedLoad();
            }

            if (callback != null) {
                callback.onResult(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            finishFailedLoad();

            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Second step of a full load: fetches the configuration entries for ET_PACKAGE_INFO and keeps
     * the accepted ones as mediaFilters, then requests the product list. A null reply, a missing
     * retcode or a retcode other than 0 fails the load.
     */
    private void loadMediaConfig(final JsonObjectCallback callback) {
        JSONObject data = new JSONObject();

        try {
            data.put("queryType", 0);
            data.put("key", "ET_PACKAGE_INFO");
            data.put("isFuzzyQuery", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = BackendProxy.getInstance()
                .getServiceUrl("/GetCustomizeConfig");
        LoaderFactory.createWithJson(url, data, new ApiClient.ResultCallback() {
            public void onResult(String jsonData) {
                JSONObject result = JsonUtils.parseJson(jsonData);
                if (result == null || !result.has("retcode") || result.optInt("retcode") != 0) {
                    finishFailedLoad();
                    if (callback != null) {
                        callback.onResult(result);
                    }
                    return;
                }

                try {
                    Logger.debug("@mediaconfig", jsonData);
                    JSONArray extensionInfo = result.getJSONArray("extensionInfo");
                    // Both filter structures are replaced per reply, so filters from an earlier
                    // load do not linger.
                    mediaFilterIds = new JSONArray();
                    mediaFilters = new JSONObject();
                    Logger.debug("@mediafilter", "" + extensionInfo);

                    for (int i = 0; i < extensionInfo.length(); ++i) {
                        JSONObject customize = extensionInfo.getJSONObject(i);
                        String value = customize.getString("value");
                        String[] info = value.split("\\|");

                        // Example: "A|b|c|P9|1|0" has six fields with field 4 equal to 1 and field
                        // 5 equal to 0, so mediaFilters gets key "A" with the whole string;
                        // "A|b|c|P9|2|0" and "A|b|c" are skipped.
                        if (info.length < 6) {
                            continue;
                        }

                        int filterType = Integer.parseInt(info[4]);
                        int filterBy = Integer.parseInt(info[5]);
                        if (filterType == 1 && filterBy == 0) {
                            mediaFilterIds.put(info[0]);
                            mediaFilters.put(info[0], value);
                        }
                    }

                    loadPackageProducts(callback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    finishFailedLoad();
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            }
        });
    }

    /**
     * Ends a load as failed: loading is cleared first so a new load can start, then each waiter
     * gets -1 and the list is emptied.
     */
    private void finishFailedLoad() {
        this.loading = false;
        if (this.loadCallbacks != null) {
            for (int i = 0; i < this.loadCallbacks.size(); ++i) {
                this.loadCallbacks.get(i).onLoadResult(-1);
            }
            this.loadCallbacks.clear();
        }
    }

    private void loadPackageProducts(final JsonObjectCallback callback) {
        requestPackageProducts(callback);
    }

    /**
     * Appends the entries of the array named listType that pass matchesMediaFilter to resultList,
     * first tagging each with isTimeList or isMonthList (matched case-insensitively) so callers
     * can tell which list it came from.
     */
    private void addListItems(JSONObject result, JSONArray resultList, String listType) {
        JSONArray timelist = JsonUtils.getArray(result, listType);
        if (timelist != null && timelist.length() > 0) {
            int numTimeProd = timelist.length();

            for (int i = 0; i < numTimeProd; ++i) {
                JSONObject p = timelist.optJSONObject(i);
                p.optString("priceobjectid");

                if (listType != null && listType.equalsIgnoreCase("timelist")) {
                    JsonUtils.putValue(p, "isTimeList", Boolean.TRUE);
                } else if (listType != null && listType.equalsIgnoreCase("monthlist")) {
                    JsonUtils.putValue(p, "isMonthList", Boolean.TRUE);
                }

                boolean hasFavCat = this.matchesMediaFilter(p);
                if (hasFavCat) {
                    resultList.put(p);
                }
            }
        }
    }

    /**
     * Fetches the products that sell one content and passes the media-filtered list to the
     * callback; a null content or null content data yields a null result and no request. In EDS
     * mode the products come from a content authorization instead of GetProductsByContent.
     */
    public ApiClient queryProductsByContent(ContentModel content, final JsonArrayCallback callback) {
        if (content == null || content.content == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }

        try {
            String contentId = content.getId();
            String contentType = content.getContentTypeName();
            // Content without a productType is queried with "0".
            String productType = content.content.has("productType") ? content.content.optString("productType") : "0";

            JSONObject params = new JSONObject();

            params.put("contentID", contentId);
            params.put("contentType", contentType);
            params.put("productType", productType);

            if (BackendProxy.isEdsMode()) {
                BackendProxy backend = BackendProxy.getInstance();

                // One authorization for the content itself: its reply carries the lists read below.
                return backend.authorizationManager.authorizeContentOptions(content, new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject jsonObject) {
                        if (callback != null) {
                            if (jsonObject != null) {
                                JSONArray productList = new JSONArray();

                                // The time list takes precedence; the month list is read only when
                                // the time list is missing or empty, and when both are, the
                                // callback gets an empty array.
                                String type = "timelist";
                                // Check if Timelist exists
                                if (jsonObject.has("timelist")
                                        && jsonObject.optJSONArray("timelist").length() > 0) {
                                    addListItems(jsonObject, productList, type);
                                } else {
                                    type = "monthlist";
                                    if (jsonObject.has("monthlist")
                                            && jsonObject.optJSONArray("monthlist").length() > 0) {
                                        addListItems(jsonObject, productList, type);
                                    }
                                }

                                callback.onResult(productList);
                            } else {
                                callback.onResult(null);
                            }
                       }
                    }
                }, true, false);
            }

            String url = BackendProxy.buildServiceUrl("/GetProductsByContent");
            return LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String resultStr) {
                    JSONObject result = JsonUtils.parseJson(resultStr);
                    JSONArray productList = null;
                    if (result != null) {
                        // Without a callback there is nowhere to report the parsed list, so it is
                        // not built.
                        if (callback == null) {
                            return;
                        }

                        productList = new JSONArray();
                        JSONArray resultList = JsonUtils.getArray(result, "list");
                        if (resultList != null && resultList.length() > 0) {
                            int numProd = resultList.length();

                            for (int i = 0; i < numProd; ++i) {
                                JSONObject p = resultList.optJSONObject(i);
                                p.optString("priceobjectid");

                                boolean hasFavCat = matchesMediaFilter(p);
                                if (hasFavCat) {
                                    productList.put(p);
                                }
                            }
                        }
                    }

                    // A reply that does not parse leaves productList null, so the callback
                    // receives null rather than an empty array.
                    if (callback != null) {
                        callback.onResult(productList);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getSubscriptionByContent(String contentId) {
        if (this.subscriptionsByContentId != null && this.subscriptionsByContentId.containsKey(contentId)) {
            return this.subscriptionsByContentId.get(contentId);
        }

        return null;
    }

    public JSONObject getSubscriptionByProduct(String productId) {
        if (productId != null && this.subscriptionsByProductId != null
                && this.subscriptionsByProductId.containsKey(productId)) {
            return this.subscriptionsByProductId.get(productId);
        }

        return null;
    }

    /**
     * Builds a new array from allPackages holding the products whose package has at least one
     * price object, that pass the media filter, and that, in EDS mode, are not the excluded
     * package.
     */
    public JSONArray getPackagesWithPrice() {
        JSONArray allPkgList = new JSONArray();
        for (int i = 0; i < this.allPackages.length(); ++i) {
            JSONObject pack = JsonUtils.getObjectAt(this.allPackages, i);
            JSONObject pkg = JsonUtils.getObject(pack, "package");
            String productIdx = JsonUtils.getStringValue(pkg, "id"); // Package id, used to filter the user pack
            JSONArray priceObjects = JsonUtils.getArray(pkg, "priceobjects");

            if (priceObjects != null && priceObjects.length() > 0) {
                if (!(BackendProxy.isEdsMode() && "PRICATE300000000_97101".equals(productIdx))) {
                    boolean hasFavCat = this.matchesMediaFilter(pack);
                    if (hasFavCat) {
                        allPkgList.put(pack);
                    }
                }
            }
        }

        return allPkgList;
    }

    /**
     * Parents see the favourite subjects and everyone else, including when there is no profile,
     * sees all subject packages; both arrays stay null until processProductList has run on a
     * non-null reply.
     */
    public JSONArray getVisiblePackages() {
        ProfileModel currProfile = BackendProxy.getInstance().accountInfo;
        if (currProfile != null) {
            if (currProfile.isParentRole()) {
                return this.favoriteSubjects;
            } else {
                return this.subscribedSubjects;
            }
        }
        return this.subscribedSubjects;
    }

    /**
     * True only while EST is enabled and a non-null product is cached for the content id.
     */
    public boolean isInEstList(String contentId) {
        if (Theme.estDisabled) {
            return false;
        }

        if (this.estPackages != null && this.estPackages.containsKey(contentId) && this.estPackages.get(contentId) != null) {
            return true;
        }

        return false;
    }

    /**
     * Decides whether a subscribed product is bound to this device, comparing ids
     * case-insensitively. Example: {id:"P1"} with no devicesByProduct entry, but a cached
     * subscription for P1 carrying deviceId "ab", is mine when getDeviceId() returns "AB".
     */
    public boolean isMyPackage(JSONObject subscribedPackage) {
        if (subscribedPackage == null) {
            Logger.error(TAG, "isMyPackage: null product passed!");
            return false;
        }

        JSONArray deviceArray;
        String deviceId;
        int l;

        String productId;

        productId = subscribedPackage.optString("id");

        // A device list recorded for the product id, by processSubscriptions or addDeviceBinding,
        // takes precedence over any deviceId on the object.
        if (this.devicesByProduct != null) {
            deviceArray = this.devicesByProduct.optJSONArray(productId);
            if (deviceArray != null && deviceArray.length() > 0) {
                l = deviceArray.length();

                deviceId = BackendProxy.getInstance().getDeviceId();

                for (int i = 0; i < l; ++i) {
                    if (deviceArray.optString(i).equalsIgnoreCase(deviceId)) {
                        return true;
                    }
                }
            }
        }

        // Without its own deviceId the product falls back to the cached subscription for its id,
        // which must carry one, or the answer is false.
        if (!subscribedPackage.has("deviceId")) {
            if (!subscribedPackage.has("id")) {
                return false;
            }

            productId = subscribedPackage.optString("id");

            if (this.devicesByProduct != null) {
                deviceArray = this.devicesByProduct.optJSONArray(productId);
                if (deviceArray != null && deviceArray.length() > 0) {
                    l = deviceArray.length();

                    deviceId = BackendProxy.getInstance().getDeviceId();

                    for (int i = 0; i < l; ++i) {
                        if (deviceArray.optString(i).equalsIgnoreCase(deviceId)) {
                            return true;
                        }
                    }
                }
            }

            if (this.subscriptionsByProductId != null && this.subscriptionsByProductId.containsKey(productId)) {
                subscribedPackage = subscriptionsByProductId.get(productId);

                if (subscribedPackage == null || !subscribedPackage.has("deviceId")) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return subscribedPackage.optString("deviceId").equalsIgnoreCase(BackendProxy.getInstance().getDeviceId());
    }

    /**
     * Finds the subscribed product that sells the given content, as held in productsByPackageId,
     * or null when there is none or its product has no device binding.
     */
    public JSONObject getSubscribedPackage(JSONObject contentObj) {
        ContentModel content = new ContentModel();
        content.content = contentObj;

        String contentId = content.getContentIdString();

        ContentModel.ContentType type = content.getType();

        // Channels, programmes and recordings are sold through their channel, so the lookup uses
        // the channel id.
        if (type.equals(ContentModel.ContentType.KChannel) || type.equals(ContentModel.ContentType.KProgram) || content.isRecorderContent()) {
            String channelId = content.getChannelId();
            contentId = channelId;
        }

        JSONObject subscription = getPackageByContent(contentId);
        if (subscription != null && subscription.has("issubscribed") && subscription.optInt("issubscribed") == 1) {
            JSONObject subPkg = getSubscribedProduct(subscription);
            if (subPkg != null) {
                return subPkg;
            }
        }

        return null;
    }

    /**
     * True only when the id has an entry in deviceProductMap and every subscribed product listed
     * for it in contentProducts is among the packs bound to other devices. Example:
     * deviceProductMap[S]=[P1] with contentProducts[S]=[P1 subscribed, P2 subscribed] gives false;
     * with P2 unsubscribed it gives true.
     */
    public boolean isSubjectFullySubscribed(String subjectId) {
        if (this.deviceProductMap != null && this.deviceProductMap.containsKey(subjectId)) {
            JSONArray subPacks = this.deviceProductMap.get(subjectId);
            // Acts as a set of product ids, so the check below is a key lookup.
            JSONObject checker = new JSONObject();
            for (int i = 0; i < subPacks.length(); ++i) {
                JSONObject pack = subPacks.optJSONObject(i);
                JsonUtils.putObject(checker, pack.optString("id"), pack);
            }

            if (subjectId != null && this.contentProducts != null && this.contentProducts.has(subjectId)) {
                JSONArray subscriptions = this.contentProducts.optJSONArray(subjectId);
                if (subscriptions != null && subscriptions.length() > 0) {
                    for (int i = 0; i < subscriptions.length(); ++i) {
                        JSONObject p = subscriptions.optJSONObject(i);
                        if (p != null && p.has("issubscribed") && p.optInt("issubscribed") == 1 && !checker.has(p.optString("id"))) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * True when a subscribed product with a device binding is cached under the product's id.
     */
    public boolean hasSubscribedPackage(JSONObject product) {
        if (product != null && product.has("id")) {
            String prodId = product.optString("id");

            if (this.productsByPackageId != null && this.productsByPackageId.containsKey(prodId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A product passes when its priceobjectid has a filter entry with at least six fields and its
     * id equals field 3. Example: entry "PO1|x|y|P9|1|0" passes {priceobjectid:"PO1", id:"P9"} and
     * rejects {priceobjectid:"PO1", id:"P8"}. Needs mediaFilters to be set by loadMediaConfig or
     * processProductList first.
     */
    public boolean matchesMediaFilter(JSONObject product) {
        String mediaId = null;

        String productId = product.has("priceobjectid") ? product.optString("priceobjectid") : null;
        if (productId != null && !productId.isEmpty() && this.mediaFilters.has(productId)) {
            mediaId = this.mediaFilters.optString(productId);
        }

        if (mediaId != null) {
            String prodIdentifier = product.optString("id");
            if (prodIdentifier != null) {
                String[] mediaInfo = mediaId.split("\\|");
                if (mediaInfo.length >= 6) {
                    if (prodIdentifier.equals(mediaInfo[3])) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }

        return false;
    }

    public boolean hasProductDevices(String contentId) {
        return this.productDevices != null && contentId != null ? this.productDevices.containsKey(contentId) : false;
    }

    public boolean hasDeviceProducts(String deviceId) {
        return this.deviceProductMap != null && this.deviceProductMap.containsKey(deviceId);
    }

    /**
     * Adds the subscribed products to the lookup maps without removing earlier entries;
     * unsubscribed products are ignored.
     */
    public void cacheSubscriptions(JSONArray products) {
        if (this.estPackages == null) {
            this.estPackages = new HashMap();
        }

        if (this.subscriptionsByProductId == null) {
            this.subscriptionsByProductId = new HashMap();
        }

        if (this.subscriptionsByContentId == null) {
            this.subscriptionsByContentId = new HashMap();
        }

        if (products != null && products.length() > 0) {
            int length = products.length();

            for(int i = 0; i < length; ++i) {
                JSONObject product = products.optJSONObject(i);
                if (product != null && product.optInt("issubscribed") == 1) {
                    // Either spelling of the EST flag counts, but a product without contentid
                    // cannot be filed.
                    if (((product.has("isEST") && product.optInt("isEST") == 1) || (product.has("isEst") && product.optInt("isEst") == 1)) && product.has("contentid") && !Theme.estDisabled) {
                        this.estPackages.put(product.optString("contentid"), product);
                    }

                    this.subscriptionsByProductId.put(product.optString("id"), product);

                    if (product.has("contentid")) {
                        this.subscriptionsByContentId.put(product.optString("contentid"), product);
                    }
                }
            }
        }

    }

    /**
     * Rebuilds the subscription caches from a list of subscribed products and reconciles them with
     * the subscription manager's pending subscribe and unsubscribe sets. It reports the received
     * product objects to the callback, after a category query for newly seen content ids when
     * there are any.
     */
    public void processSubscriptions(JSONArray products, final JsonArrayCallback callback) {
        if (this.contentPackages == null) {
            this.contentPackages = new JSONObject();
        }

        if (this.subscriptionsByProductId == null) {
            this.subscriptionsByProductId = new HashMap();
        }

        if (this.devicesByProduct == null) {
            this.devicesByProduct = new JSONObject();
        }

        if (this.productsByPackageId == null) {
            this.productsByPackageId = new HashMap();
        }

        if (this.deviceProductMap == null) {
            this.deviceProductMap = new HashMap();
        }

        if (this.estPackages == null) {
            this.estPackages = new HashMap();
        }

        if (this.subscriptionsByContentId == null) {
            this.subscriptionsByContentId = new HashMap();
        }

        // Replaced on every call, so device copies from an earlier list do not survive.
        this.productDevices = new HashMap();
        final JSONObject modifiedSubscribedContentIds = BackendProxy.getInstance().subscriptionManager.getSubscribedContents();
        final JSONObject unSubscribedContents = BackendProxy.getInstance().subscriptionManager.getUnsubscribedContents();
        final JSONArray subscriptions = new JSONArray();
        JSONArray contentIds = new JSONArray();
        final JSONObject unsubscribedIds = new JSONObject();

        if (products != null && products.length() > 0) {
            JSONObject product;
            String deviceId;
            String contentType;

            int length = products.length();
            for (int i = 0; i < length; ++i) {
                JSONObject product2x = products.optJSONObject(i);

                if (product2x != null) {
                    String pkgid = product2x.optString("id");

                    if (pkgid != null) {
                        JSONArray productIds = this.productDevices.get(pkgid);
                        if (productIds == null) {
                            productIds = new JSONArray();
                        }

                        // A copy taken by serializing and parsing again, so it keeps the product
                        // as received, before markSubscribed below changes the shared object.
                        JSONObject obj = JsonUtils.parseJson(product2x.toString());
                        productIds.put(obj);
                        this.productDevices.put(pkgid, productIds);
                    }

                    product = product2x.optJSONObject("package");

                    if (product != null && product.optJSONArray("priceobjects") != null && product.optJSONArray("priceobjects")
                            .length() > 0) {
                        JSONObject prPref = product.optJSONArray("priceobjects").optJSONObject(0);
                        deviceId = prPref.optString("contentid");
                        contentType = prPref.optString("contenttype");
                        // Filed under the first price object's contentid, and only once per
                        // content; channel content is left out. Each newly filed id is also queued
                        // for the category query below.
                        if (!deviceId.isEmpty() && !this.contentPackages.has(deviceId) && !contentType.isEmpty()
                                && !(contentType.equals("VIDEO_CHANNEL") || contentType.equals("CHANNEL"))) {
                            JsonUtils.putObject(this.contentPackages, deviceId, product2x);
                            contentIds.put(deviceId);
                        }
                    }

                    // Later caches store the returned object, which may be the fullProductList
                    // entry rather than the received one.
                    JSONObject p = markSubscribed(product2x);
                    if (product2x.has("deviceId")) {
                        deviceId = product2x.optString("deviceId");
                        contentType = product2x.optString("id");

                        // Cache connected devices by product id
                        if (!deviceId.isEmpty()) {
                            // Device ids are appended, so repeated calls without clearCaches can
                            // list the same device more than once for a product.
                            JSONArray clients = this.devicesByProduct.optJSONArray(contentType);
                            if (clients == null) {
                                clients = new JSONArray();
                            }

                            clients.put(deviceId);
                            JsonUtils.putValue(this.devicesByProduct, contentType, clients);
                        }

                        this.productsByPackageId.put(product2x.optString("id"), p);
                    }

                    if (((product2x.has("isEst") && product2x.optInt("isEst") == 1) || product2x.has("isEST") && product2x.optInt("isEST") == 1) && product2x.has("contentid") && !Theme.estDisabled) {
                        this.estPackages.put(product2x.optString("contentid"), product2x);
                    }

                    this.subscriptionsByProductId.put(product2x.optString("id"), p);
                    // The callback receives the received objects, not the ones returned by
                    // markSubscribed.
                    subscriptions.put(product2x);
                    if (product2x.has("contentid")) {
                        this.subscriptionsByContentId.put(product2x.optString("contentid"), p);
                    }
                }
            }

            String key;
            JSONObject subscription;
            boolean handled;
            Iterator iterator;
            // Each content id marked locally as newly subscribed is dropped from the manager's
            // list when the server no longer lists its product, or lists it as subscribed with
            // subscriptionState 1; any other case is kept and saved as unsubscribed below.
            if (modifiedSubscribedContentIds != null && modifiedSubscribedContentIds.length() > 0) {
                iterator = modifiedSubscribedContentIds.keys();

                while(iterator.hasNext()) {
                    key = (String)iterator.next();
                    handled = false;
                    if (this.productDevices != null && this.productDevices.containsKey(key)) {
                        subscription = this.getDeviceSubscription(key);
                        if (subscription != null && subscription.optInt("issubscribed") == 1 && subscription.optInt("subscriptionState") == 1) {
                            BackendProxy.getInstance().subscriptionManager.removeSubscription(key);
                            handled = true;
                        }
                    } else {
                        BackendProxy.getInstance().subscriptionManager.removeSubscription(key);
                        handled = true;
                    }

                    if (!handled) {
                        JsonUtils.putString(unsubscribedIds, key, key);
                    }
                }
            }

            // A locally unsubscribed content id whose product the server still lists as subscribed
            // on the matching device is added back; the rest are removed in one call.
            if (unSubscribedContents != null && unSubscribedContents.length() > 0) {
                iterator = unSubscribedContents.keys();
                JSONObject failedIds = new JSONObject();

                while(iterator.hasNext()) {
                    key = (String)iterator.next();
                    handled = false;
                    if (this.productDevices != null && this.productDevices.containsKey(key)) {
                        subscription = this.getDeviceSubscription(key);
                        if (subscription != null && subscription.optInt("issubscribed") == 1) {
                            BackendProxy.getInstance().subscriptionManager.addSubscription(key);
                            handled = true;
                        }
                    }

                    if (!handled) {
                        JsonUtils.putString(failedIds, key, key);
                    }
                }

                BackendProxy.getInstance().subscriptionManager.removeSubscriptions(failedIds);
            }

            // Runs after devicesByProduct is complete for this list, so isMyPackage sees every
            // binding; products bound elsewhere are filed under each of their price object ids.
            for (int i = 0; i < length; ++i) {
                product = products.optJSONObject(i);
                String productIdx;
                if (product != null && product.has("deviceId")) {
                    subscription = this.markSubscribed(product);
                    if (subscription != null && !this.isMyPackage(subscription) && subscription.has("package")) {
                        JSONObject pkg = product.optJSONObject("package");
                        if (pkg != null && pkg.has("priceobjects")) {
                            JSONArray priceObjects = pkg.optJSONArray("priceobjects");
                            if (priceObjects.length() > 0) {
                                int pl = priceObjects.length();

                                for(int j = 0; j < pl; ++j) {
                                    JSONObject priceObj = priceObjects.optJSONObject(j);
                                    if (priceObj != null && priceObj.has("id")) {
                                        productIdx = priceObj.optString("id");
                                        JSONArray compiledPacks;
                                        if (this.deviceProductMap.containsKey(productIdx)) {
                                            compiledPacks = this.deviceProductMap.get(productIdx);
                                        } else {
                                            compiledPacks = new JSONArray();
                                        }

                                        if (compiledPacks == null) {
                                            compiledPacks = new JSONArray();
                                        }

                                        compiledPacks.put(subscription);
                                        this.deviceProductMap.put(productIdx, compiledPacks);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The reply of the category query is not read; it only defers the callback and the saving
        // of unsubscribed ids.
        if (contentIds.length() > 0) {
            BackendProxy.getInstance().categoryRepository.queryContentIds(contentIds, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject jsonObject) {
                    if (callback != null) {
                        callback.onResult(subscriptions);
                    }

                    BackendProxy.getInstance().subscriptionManager.saveUnsubscribedIds(unsubscribedIds);
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(subscriptions);
            }

            BackendProxy.getInstance().subscriptionManager.saveUnsubscribedIds(unsubscribedIds);
        }

    }

    /**
     * Third step of a full load; in EDS mode a different service and parameter key are used, both
     * with 0. The reply goes to ProductListCallback, which ends in processProductList.
     */
    public void requestPackageProducts(final JsonObjectCallback callback) {
        JSONObject params = new JSONObject();

        String url = BackendProxy.getInstance().getServiceUrl("/GetPackageProducts");
        String typeKey = "packageType";
        if (BackendProxy.isEdsMode()) {
            typeKey = "productType";
            url = BackendProxy.getInstance().getServiceUrl("/GetAllProducts");
        }

        JsonUtils.putInt(params, typeKey, 0);
        LoaderFactory.createWithJson(url, params, new ProductListCallback(this, callback));
    }

    /**
     * First step of a full load. Returns null without a request when a load is already running;
     * otherwise it sets loading and, on a reply with a category list, fills categoriesById and
     * calls loadMediaConfig. Any other reply clears loading and goes to the callback.
     */
    public ApiClient queryVodCategories(final JsonObjectCallback callback) {
        BackendProxy proxy = BackendProxy.getInstance();

        if (this.loading)
            return null;

        this.loading = true;

        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "type", "VIDEO_VOD");
        JsonUtils.putString(data, "categoryid", "201310301126");
        JsonUtils.putInt(data, "count", -1);
        JsonUtils.putInt(data, "offset", 0);

        return LoaderFactory.createWithJson(proxy.getServiceUrl("/CategoryList"), data, new ApiClient.ResultCallback() {
            public void onResult(String resultStr) {
                JSONObject result = JsonUtils.parseJson(resultStr);

                if (result != null && result.has("categorylist") && result.optJSONArray("categorylist") != null) {
                    Logger.debug("DEBUG", "ProductManager:queryProduct:" + result);
                    JSONObject category;

                    categoriesById = new JSONObject();

                    JSONArray list = JsonUtils.getArray(result, "categorylist");
                    for (int i = 0; i < list.length(); i += 1) {
                        category = JsonUtils.getObjectAt(list, i);
                        JsonUtils.putObject(categoriesById, JsonUtils.getStringValue(category, "id"), category);
                    }

                    loadMediaConfig(callback);
                } else {
                    loading = false;

                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            }
        });
    }

    /**
     * Reloads only the subscriptions from the order query: on a usable reply the caches are
     * cleared and rebuilt by processSubscriptions, which then calls the callback; a null reply
     * gives the callback null.
     */
    public ApiClient queryOrders(final JsonArrayCallback callback) {
        final String url = BackendProxy.buildServiceUrl("/QueryOrder");
        JSONObject data = new JSONObject();

        JsonUtils.putInt(data, "queryType", 1);
        JsonUtils.putString(data, "profileId", "-1");

        return LoaderFactory.createWithJson(url, data, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String resultStr) {
                JSONObject result = JsonUtils.parseJson(resultStr);

                if (result != null) {
                    // A retcode of -2 leaves every cache as it was.
                    if (result.has("retcode") && result.optInt("retcode") == -2) {
                        if (callback != null) {
                            callback.onResult(null);
                        }

                        return;
                    }
                    JSONArray products = result.optJSONArray("productlist");


                    // Cleared first so processSubscriptions rebuilds the maps from this reply
                    // alone; a missing productlist leaves them empty and the callback receives an
                    // empty array.
                    clearCaches();

                    processSubscriptions(products, callback);
                } else if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Narrows the subscribed list for the current role to the visible packages that ContentModel
     * reports as subscribed; nothing changes until both lists exist.
     */
    public void refreshVisibleList() {
        JSONArray subscripted = this.getVisiblePackages();
        if (this.getSubscribedList() != null && subscripted != null) {
            int size = subscripted.length();

            JSONArray active = new JSONArray();

            // One shared ContentModel is pointed at each item in turn and is left holding the last
            // item.
            ContentModel content = ContentModel.getInstance();
            for (int i = 0; i < size; ++i) {
                JSONObject item = subscripted.optJSONObject(i);

                content.content = item;
                if (content.isSubscribed()) {
                    JsonUtils.addObject(active, item);
                }
            }

            this.setVisibleList(active);
        }
    }

    protected void initSubscribedLists() {
        this.subscribedList = new JSONArray();
        this.subscribedFavorites = new JSONArray();
    }

    public void clearCaches() {
        this.contentPackages = null;
        this.subscriptionsByProductId = null;
        this.devicesByProduct = null;
        this.productsByPackageId = null;
        this.deviceProductMap = null;
        this.estPackages = null;
        this.subscriptionsByContentId = null;
    }

    protected void initPackageLists() {
        this.subscribedSubjects = new JSONArray();
        this.favoriteSubjects = new JSONArray();
    }

    /**
     * Writes the same field that getSubscribedList reads for the current role; needs accountInfo
     * to be set.
     */
    protected void setVisibleList(JSONArray content) {
        if (BackendProxy.getInstance().accountInfo.isParentRole()) {
            this.subscribedFavorites = content;
        } else {
            this.subscribedList = content;
        }
    }

    public void updateSubscription(JSONObject subscription, int value) {
        this.applySubscriptionState(subscription, value, 0);
    }

    /**
     * Applies a subscription state to the first package in allPackages with the product's id.
     * State 1 copies the cached deviceId and subscriptionState onto that package; any other state
     * also drops the product from subscriptionsByProductId.
     */
    public void applySubscriptionState(JSONObject product, int state, int deviceId) {
        if (product == null) {
            return;
        }

        // Callers may pass a wrapper that holds the product under currentPackage.
        if (product.has("currentPackage")) {
            product = product.optJSONObject("currentPackage");
        }

        if (this.allPackages != null && this.allPackages.length() > 0) {
            int length = this.allPackages.length();

            ContentModel pkg = new ContentModel();

            for (int i = 0; i < length; ++i) {
                pkg.content = this.allPackages.optJSONObject(i);
                if (pkg.getId() != null && pkg.getId().equals(product.optString("id"))) {
                    pkg.setSubscribed(state);

                    if (this.subscriptionsByProductId != null && this.subscriptionsByProductId.containsKey(pkg.getId())) {
                        if (state == 1) {
                            JSONObject addedSubPkg = this.subscriptionsByProductId.get(pkg.getId());

                            if (addedSubPkg != null && addedSubPkg.has("deviceId")) {
                                pkg.setDeviceId(addedSubPkg.optString("deviceId"));
                            }

                            if (addedSubPkg != null && addedSubPkg.has("subscriptionState")) {
                                int retState = addedSubPkg.optInt("subscriptionState");
                                JsonUtils.putInt(pkg.content, "subscriptionState", retState);
                            }

                        } else {
                            this.subscriptionsByProductId.remove(pkg.getId());
                        }
                    }

                    // Only the first matching package is updated.
                    return;
                }
            }
        }
    }

    /**
     * Files a subscribed product under its first price object's contentid when the content is not
     * a channel and has no package filed yet.
     */
    public void cacheContentPackage(JSONObject item) {
        if (this.contentPackages == null) {
            this.contentPackages = new JSONObject();
        }

        if (item != null) {
            JSONObject package_ = item.optJSONObject("package");
            if (package_ != null && package_.optJSONArray("priceobjects") != null
                    && package_.optJSONArray("priceobjects").length() > 0) {
                JSONObject priceobject = package_.optJSONArray("priceobjects").optJSONObject(0);
                String contentId = priceobject.optString("contentid");
                String contentType = priceobject.optString("contenttype");
                if (!contentId.isEmpty() && !this.contentPackages.has(contentId) && !contentType.isEmpty()
                        && !(contentType.equals("VIDEO_CHANNEL") || contentType.equals("CHANNEL"))) {
                    JsonUtils.putObject(this.contentPackages, contentId, item);
                }
            }
        }
    }

    /**
     * Records deviceId as the device bound to the product keyed by contentId, dropping any earlier
     * entry equal to deviceId or altDeviceId, ignoring case. Example: ["a","B","c"] with deviceId
     * "b" and altDeviceId "c" becomes ["a","b"].
     */
    public void addDeviceBinding(String contentId, String deviceId, String altDeviceId) {
        if (this.devicesByProduct == null) {
            this.devicesByProduct = new JSONObject();
        }

        JSONArray clients = this.devicesByProduct.optJSONArray(contentId);
        if (clients == null) {
            clients = new JSONArray();
            clients.put(deviceId);
            JsonUtils.putValue(this.devicesByProduct, contentId, clients);
        } else {
            int length = clients.length();

            JSONArray updated = new JSONArray();
            String item;
            for (int i = 0; i < length; ++i) {
                item = clients.optString(i);
                if (!item.equalsIgnoreCase(deviceId) && !item.equalsIgnoreCase(altDeviceId)) {
                    updated.put(item);
                }
            }

            updated.put(deviceId);
            JsonUtils.putValue(this.devicesByProduct, contentId, updated);
        }

        if (this.subscriptionsByProductId != null && this.subscriptionsByProductId.size() > 0 && this.subscriptionsByProductId.containsKey(contentId)) {
            // When the product is a cached subscription, the map of packs bound to other devices
            // is rebuilt from scratch, since the binding just changed may move a pack into or out
            // of it.
            this.deviceProductMap = new HashMap();
            JSONObject myPack = this.subscriptionsByProductId.get(contentId);
            if (myPack != null) {
                JsonUtils.putString(myPack, "deviceId", deviceId);
            }
            Iterator iterator = this.subscriptionsByProductId.keySet().iterator();

            while(iterator.hasNext()) {
                String key = (String)iterator.next();

                JSONObject product = this.subscriptionsByProductId.get(key);
                if (!this.isMyPackage(product) && product.has("deviceId") && product.has("package")) {
                    JSONObject pkg = product.optJSONObject("package");
                    if (pkg != null && pkg.has("priceobjects")) {
                        JSONArray priceObjects = pkg.optJSONArray("priceobjects");
                        if (priceObjects.length() > 0) {
                            int pl = priceObjects.length();

                            for(int i = 0; i < pl; ++i) {
                                JSONObject priceObj = priceObjects.optJSONObject(i);
                                if (priceObj != null && priceObj.has("id")) {
                                    String productIdx = priceObj.optString("id");
                                    JSONArray packId;
                                    if (this.deviceProductMap.containsKey(productIdx)) {
                                        packId = this.deviceProductMap.get(productIdx);
                                    } else {
                                        packId = new JSONArray();
                                    }

                                    JsonUtils.addObject(packId, product);

                                    this.deviceProductMap.put(productIdx, packId);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    public void cacheSubscription(final String key, JSONObject jsonObject) {
        if (this.subscriptionsByContentId == null) {
            this.subscriptionsByContentId = new HashMap();
        }

        this.subscriptionsByContentId.put(key, jsonObject);
    }

    /**
     * Registers a waiter only while a load is running; otherwise the callback is dropped without
     * being called.
     */
    public void addLoadCallback(LoadResultCallback callback) {
        if (!this.loading) {
            return;
        }

        if (callback != null) {
            if (this.loadCallbacks == null) {
                this.loadCallbacks = new ArrayList();
            }
            this.loadCallbacks.add(callback);
        }
    }

    /**
     * The first product cached for a content id is kept; later calls for the same id are ignored.
     */
    public void cacheEstSubscription(String contentId, JSONObject product) {
        if (contentId == null || product == null) {
            return;
        }

        if (this.estPackages == null) {
            this.estPackages = new HashMap();
        }

        if (!this.estPackages.containsKey(contentId)) {
            this.estPackages.put(contentId, product);
        }
    }

    /**
     * Needs accountInfo to be set; returns null until processProductList has run on a non-null
     * reply.
     */
    public JSONArray getSubscribedList() {
        if (BackendProxy.getInstance().accountInfo.isParentRole()) {
            return this.subscribedFavorites;
        } else {
            return this.subscribedList;
        }
    }

    public JSONArray getDeviceIds(String productId) {
        if (this.devicesByProduct != null && productId != null && !productId.isEmpty()) {
            return this.devicesByProduct.optJSONArray(productId);
        }

        return null;
    }

    public JSONObject getSubscribedProduct(JSONObject product) {
        if (product != null && product.has("id") && this.productsByPackageId != null) {
            String productId = product.optString("id");
            if (this.productsByPackageId.containsKey(productId)) {
                return this.productsByPackageId.get(productId);
            }
        }

        return null;
    }

    /**
     * Picks the subscription copy for this device: a single copy is returned whatever its
     * deviceId, while among several the first whose deviceId equals this device's id exactly, with
     * case counting, is chosen, and null when none does.
     */
    public JSONObject getDeviceSubscription(String productId) {
        if (this.productDevices != null && productId != null && this.productDevices.containsKey(productId)) {
            JSONObject finalItem = null;
            String id = BackendProxy.getInstance().getDeviceId();
            JSONArray items = this.productDevices.get(productId);
            if (items == null || items.length() <= 0) {
                return finalItem;
            }

            int ilen = items.length();

            if (ilen == 1) {
                finalItem = items.optJSONObject(0);
            } else {
                for (int i = 0; i < ilen; ++i) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null && item.optString("deviceId").equals(id)) {
                        finalItem = item;
                        break;
                    }
                }
            }

            return finalItem;
        }

        return null;
    }

    /**
     * Returns the first subscribed product for the content. When none is subscribed the loop
     * leaves the last entry, and the first is used only if that one is null. Example: [A, B
     * subscribed, C] gives B; [A, C], both unsubscribed, gives C.
     */
    public JSONObject getPackageByContent(String contentId) {
        JSONObject contentObj = null;
        if (contentId != null && this.contentProducts != null && this.contentProducts.has(contentId)) {
            JSONArray products = this.contentProducts.optJSONArray(contentId);
            if (products != null && products.length() > 0) {
                for (int i = 0; i < products.length(); ++i) {
                    contentObj = products.optJSONObject(i);
                    if (contentObj != null && contentObj.has("issubscribed")) {
                        int state = contentObj.optInt("issubscribed");
                        if (state == 1) {
                            break;
                        }
                    }
                }

                if (contentObj == null) {
                    contentObj = products.optJSONObject(0);
                }
            }
        }

        return contentObj;
    }

    /**
     * Returns the first pack bound to another device for the given id, marked subscribed and
     * possibly replaced by its fullProductList entry.
     */
    public JSONObject getFirstSubscribedPackage(String contentId) {
        if (this.deviceProductMap != null && this.deviceProductMap.containsKey(contentId)) {
            JSONArray products = this.deviceProductMap.get(contentId);
            if (products != null && products.length() > 0) {
                return markSubscribed(products.optJSONObject(0));
            }
        }

        return null;
    }

    public JSONObject getProductById(String id) {
        if (id != null && this.productsById != null && this.productsById.has(id)) {
            return this.productsById.optJSONObject(id);
        } else {
            return null;
        }
    }

    /**
     * Fetches products by id and passes the parsed reply, which may be null, to the callback; a
     * null raw reply reaches no callback at all.
     */
    public ApiClient queryProductsById(JSONArray ids, final JsonObjectCallback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("productIds", ids);

            Logger.debug("-->>>>", String.valueOf(params));

            return LoaderFactory.createWithJson(BackendProxy.getInstance().getServiceUrl("/GetProductsByID"), params, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String resultStr) {
                    if (resultStr == null) {
                        return;
                    }

                    JSONObject result = JsonUtils.parseJson(resultStr);

                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Starts the full load chain, and returns null when one is already running.
     */
    public ApiClient fetchSettings(JsonObjectCallback callback) {
        return queryVodCategories(callback);
    }

    public ApiClient loadPackages(JsonObjectCallback callback) {
        return queryVodCategories(callback);
    }

    /**
     * Runs only the product-list step, so it relies on categoriesById and mediaFilters from an
     * earlier full load.
     */
    public void fetchDevices(JsonObjectCallback callback) {
        requestPackageProducts(callback);
    }

    /**
     * Subscription-only reload through queryOrders.
     */
    public ApiClient fetchChannelSettings(JsonArrayCallback callback) {
        return queryOrders(callback);
    }

    public ApiClient fetchSubscriptions(JsonArrayCallback callback) {
        return queryOrders(callback);
    }

    public ApiClient loadSubscriptions(JsonArrayCallback callback) {
        return queryOrders(callback);
    }

    public ApiClient refresh(JsonArrayCallback callback) {
        return queryOrders(callback);
    }

    public ApiClient fetchProducts(JSONArray ids, JsonObjectCallback callback) {
        return queryProductsById(ids, callback);
    }

    public ApiClient getTimeList(ContentModel content, JsonArrayCallback callback) {
        return queryProductsByContent(content, callback);
    }

    /**
     * Clears only the subscription caches; the product and package lists stay.
     */
    public void reset() {
        clearCaches();
    }

    public void applySettings(JSONArray products, JsonArrayCallback callback) {
        processSubscriptions(products, callback);
    }

    public void applyProducts(JSONArray products) {
        cacheSubscriptions(products);
    }

    public void addLoadListener(LoadResultCallback callback) {
        addLoadCallback(callback);
    }

    /**
     * Marks the cached subscriptions as stale, so the next reload is run by whoever checks
     * needsReload.
     */
    public void invalidate() {
        this.needsReload = true;
    }

    /**
     * Starts a full load, unless one is already running.
     */
    public void reload() {
        // Cleared even when a load is already running and no new one starts.
        this.needsReload = false;
        queryVodCategories(null);
    }

    /**
     * Starts a full load, unless one is already running, and reports its result to callback.
     */
    public void reload(LoadResultCallback callback) {
        // reload runs first so loading is already set and addLoadCallback registers the callback,
        // also when it joins a load that was already running.
        reload();
        addLoadCallback(callback);
    }

    public JSONArray getPackages() {
        return getVisiblePackages();
    }

    public JSONArray getAllPackages() {
        return this.allPackages;
    }

    public JSONArray getActiveContent() {
        return getSubscribedList();
    }

    public JSONObject getProduct(String productId) {
        return getProductById(productId);
    }

    public JSONObject findPackage(String productId) {
        return getProductById(productId);
    }

    public JSONObject getProductByContentId(String contentId) {
        return getPackageByContent(contentId);
    }

    public JSONObject findProduct(String productId) {
        return getDeviceSubscription(productId);
    }

    public JSONObject getSubscriptionById(String productId) {
        return getSubscriptionByProduct(productId);
    }

    public JSONObject findSubscription(String productId) {
        return getSubscriptionByProduct(productId);
    }

    public JSONObject getSubscription(JSONObject product) {
        return getSubscribedProduct(product);
    }

    public boolean isSubscribedPackage(JSONObject product) {
        return hasSubscribedPackage(product);
    }

    public boolean hasSubscriptionFor(String productId) {
        return hasProductDevices(productId);
    }

    public JSONObject getChannelSubscription(String contentId) {
        return getSubscriptionByContent(contentId);
    }

    public JSONObject getSettings(String contentId) {
        return getSubscriptionByContent(contentId);
    }

    public JSONArray getSubscribedChannels(String productId) {
        return getDeviceIds(productId);
    }

    public JSONArray getDevicesForContent(String productId) {
        return getDeviceIds(productId);
    }

    public JSONObject findChannel(String contentId) {
        return getFirstSubscribedPackage(contentId);
    }

    public boolean isOwned(String contentId) {
        return isInEstList(contentId);
    }

    public boolean isPackageObject(JSONObject product) {
        return matchesMediaFilter(product);
    }

    public boolean isAvailable(JSONObject product) {
        return matchesMediaFilter(product);
    }

    /**
     * These three ask isSubjectFullySubscribed, which is false for ids without an entry in
     * deviceProductMap.
     */
    public boolean isChannelHidden(String contentId) {
        return isSubjectFullySubscribed(contentId);
    }

    public boolean isChannelLocked(String contentId) {
        return isSubjectFullySubscribed(contentId);
    }

    public boolean isTransferredContent(String contentId) {
        return isSubjectFullySubscribed(contentId);
    }

    public boolean isTransferable(String contentId) {
        return hasDeviceProducts(contentId);
    }

    public void save(String key, JSONObject product) {
        cacheSubscription(key, product);
    }

    /**
     * A bought content is owned from now on; the price it was bought for is kept with it.
     */
    public void saveSetting(String contentId, String price) {
        // The cached object holds only the price, and an existing entry for the content is kept;
        // isInEstList reports the content only while EST is enabled.
        JSONObject product = new JSONObject();
        JsonUtils.putString(product, "price", price);
        cacheEstSubscription(contentId, product);
    }

    public void updateSettings(JSONObject product) {
        cacheContentPackage(product);
    }

    public void bindDevice(String productId, String deviceId, String altDeviceId) {
        addDeviceBinding(productId, deviceId, altDeviceId);
    }

    /**
     * True when the content has a cached subscription.
     */
    public boolean isVisible(String contentId) {
        // A cache lookup only; no request is made.
        return getSubscriptionByContent(contentId) != null;
    }

    /**
     * True when the product has a cached subscription.
     */
    public boolean isActive(JSONObject product) {
        return product != null && getSubscriptionByProduct(product.optString("id")) != null;
    }

    /**
     * A subscription in state 1 is cancelled and runs until the end of its period.
     */
    public boolean isSuspended(JSONObject product) {
        return product != null && product.optInt("subscriptionState") == 1;
    }

    /**
     * The server has just authorized the channel on this device, so its packs no longer count as
     * bound to other devices.
     */
    public void updateChannel(String channelId) {
        // Dropping the entry makes isSubjectFullySubscribed, hasDeviceProducts and
        // getFirstSubscribedPackage give false or null for this id until deviceProductMap is
        // rebuilt.
        if (this.deviceProductMap != null && channelId != null) {
            this.deviceProductMap.remove(channelId);
        }
    }

    public void onChannelAuthorized(String channelId) {
        updateChannel(channelId);
    }

    public void updateChannelSetting(String channelId) {
        updateChannel(channelId);
    }

    public void recordView(String channelId) {
        updateChannel(channelId);
    }
}
