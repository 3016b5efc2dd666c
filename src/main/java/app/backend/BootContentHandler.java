/*
 * Parses the reply to the boot-content batch that ProfileManager.requestBootContent sends, and
 * spreads each sub-response into the shared BackendProxy singleton: locks, categories, bookmarks,
 * favorites, rating list, customize-config values, reminders and products. Each entry of
 * responseList is dispatched by its name field, in the order the server lists them. Once the whole
 * list is applied, it starts the ProfileLoad* chain with recorderManager.queryRecordings(new
 * ProfileLoadStep(this)); that chain, not this handler, finally hands a result to the stored
 * callback. A null response, a missing responseList or any JSONException instead reports null to
 * the callback at once.
 */
package app.backend;

import android.util.Log;

import menu.MenuManager;
import app.callbacks.JsonObjectCallback;
import app.util.AppUtils;
import app.util.Logger;
import app.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the ProfileManager and the caller's callback so that each later step of the load chain can
 * reach both through its handler field.
 */
class BootContentHandler implements ApiClient.ResultCallback {
    final ProfileManager manager;
    /**
     * Final receiver of the boot load, read by ProfileLoadStep and its successors as
     * handler.callback; it may be null.
     */
    final JsonObjectCallback callback;

    BootContentHandler(ProfileManager manager, JsonObjectCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    /**
     * Success returns early and leaves delivery to the load chain; every other path ends at the
     * null callback at the bottom.
     */
    public void onResult(String response) {
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                Logger.debug("DEBUG", "BashResult,JSON" + json);

                // Without responseList nothing is applied, and control falls through to the null
                // callback.
                if (json.has("responseList")) {
                    JSONArray responseList = json.getJSONArray("responseList");
                    int count = responseList.length();
                    Logger.debug("DEBUG", "ProfileLoginManager:loadProfileBootContent:" + responseList);
                    // Locks are cleared once before the loop, so the GetLock entries below rebuild
                    // the list from slot 0.
                    BackendProxy.getInstance().lockManager.clear();
                    // Counts the GetLock entries seen so far, so the n-th GetLock in responseList
                    // goes to lock slot n; requestBootContent adds one GetLock per profile in
                    // profile-list order.
                    int index = 0;

                    for (int i = 0; i < count; i++) {
                        JSONObject item = responseList.getJSONObject(i);
                        // Every entry must carry a msg object, because getJSONObject throws
                        // otherwise. That aborts the rest of the batch and reports null, even
                        // though the earlier entries were already applied.
                        JSONObject msg = item.getJSONObject("msg");

                        if (item.has("name")) {
                            String name = item.getString("name");

                            if (name.equals("GetLock")) {
                                Log.d("MRO_TAG", "---->GetLock" + index + "---" + msg);
                                JSONArray locklist = msg.getJSONArray("locklist");
                                BackendProxy.getInstance().lockManager.setLockAt(locklist, index);
                                index++;
                            }

                            if (name.equals("CategoryList")) {
                                JSONArray categoryList = msg.getJSONArray("categorylist");
                                if (categoryList != null) {
                                    // Replaces the category data in the shared repository with the
                                    // server's channel categories.
                                    BackendProxy.getInstance().categoryRepository.initCategories(categoryList);
                                }
                            }

                            // GetBookmark and QueryBookmark are the two variants that
                            // requestBootContent picks between by EDS mode. Each reads its own
                            // list key, and a reply without the key caches an empty array.
                            if (name.equals("GetBookmark")) {
                                if (msg.has("bklist")) {
                                    JSONArray bklist = msg.optJSONArray("bklist");
                                    BackendProxy.getInstance().bookmarkService.cacheBookmarks(bklist);
                                } else {
                                    BackendProxy.getInstance().bookmarkService.cacheBookmarks(new JSONArray());
                                }
                            }

                            if (name.equals("QueryBookmark")) {
                                if (msg.has("bookmarkList")) {
                                    JSONArray bookmarkList = msg.optJSONArray("bookmarkList");
                                    BackendProxy.getInstance().bookmarkService.cacheBookmarks(bookmarkList);
                                } else {
                                    BackendProxy.getInstance().bookmarkService.cacheBookmarks(new JSONArray());
                                }
                            }

                            // Favorites are replaced only when favoritelist is present; otherwise
                            // setFavorites is not called at all.
                            if (name.equals("GetFavorite") && msg.has("favoritelist")) {
                                JSONArray favoritelist = msg.getJSONArray("favoritelist");
                                BackendProxy.getInstance().favoritesService.setFavorites(favoritelist);
                            }

                            // Both keys are required, or the batch aborts. They are
                            // comma-separated and passed as two arrays, e.g. "1,2" and "G,PG"
                            // become ["1","2"] and ["G","PG"].
                            if (name.equals("RatingList")) {
                                String idlist = msg.getString("idlist");
                                String namelist = msg.getString("namelist");
                                BackendProxy.getInstance().authorizationManager.storeRatingList(idlist.split(","), namelist.split(","));
                            }

                            // Each extensionInfo element is a key/value pair. The checks below are
                            // independent ifs, not an else chain, so one key can match more than
                            // one of them.
                            if (name.equals("GetCustomizeConfig")) {
                                if (msg.has("extensionInfo")) {
                                    JSONArray extensionInfo = msg.getJSONArray("extensionInfo");

                                    for (int j = 0; j < extensionInfo.length(); j++) {
                                        JSONObject data = extensionInfo.getJSONObject(j);

                                        if (data.has("key")) {
                                            String key = data.getString("key");

                                            // Every key that has a value goes to
                                            // MenuManager.updateHighlight first, including keys
                                            // that also get specific handling below.
                                            if (data.has("value")) {
                                                String value = data.getString("value");
                                                MenuManager.getInstance().updateHighlight(key, value);
                                            }

                                            if (key.equals("OTT_Genre")) {
                                                // Reads value with getString, so an OTT_Genre entry
                                                // without a value throws and aborts the batch.
                                                String value = data.getString("value");
                                                int language = 0;
                                                if (BackendProxy.isEdsMode()) {
                                                    // In EDS mode the value may hold two genre lists
                                                    // separated by '|': "Drama,Comedy|A,B" builds
                                                    // Drama,Comedy as filter 0 and A,B as filter 1. A
                                                    // value of just "|" splits to an empty array, since
                                                    // trailing empty strings are dropped, and falls back
                                                    // to the whole string as filter 0.
                                                    if (value.contains("|")) {
                                                        String[] parts = value.split("\\|");
                                                        if (parts.length > 0) {
                                                            manager.buildGenreMenu(parts[0], 0);
                                                            if (parts.length > 1) {
                                                                manager.buildGenreMenu(parts[1], 1);
                                                            }
                                                        } else {
                                                            manager.buildGenreMenu(value, 0);
                                                        }
                                                    } else {
                                                        manager.buildGenreMenu(value, 0);
                                                    }
                                                } else {
                                                    // Outside EDS mode, language stays 0, so the whole
                                                    // value builds filter 0.
                                                    manager.buildGenreMenu(value, language);
                                                }
                                            }

                                            if (key.equals("OTT_Languages")) {
                                                String value = data.getString("value");
                                                BackendProxy.getInstance().vodRepository.initLanguageFilters(value);
                                            }

                                            // The LOGSERVER_SFTP_* keys fill LogUploadTask's
                                            // static connection settings, which every later upload
                                            // uses until the next boot load overwrites them.
                                            if (key.equals("LOGSERVER_SFTP_USERNAME")) {
                                                LogUploadTask.sftpUser = data.optString("value");
                                            }

                                            if (key.equals("LOGSERVER_SFTP_IP")) {
                                                LogUploadTask.sftpHost = data.optString("value");
                                            }

                                            if (key.equals("LOGSERVER_SFTP_PORT")) {
                                                LogUploadTask.sftpPort = data.optInt("value");
                                            }

                                            if (key.equals("LOGSERVER_SFTP_PASSWORD")) {
                                                // The password arrives base64-encoded and is stored
                                                // decoded.
                                                LogUploadTask.sftpPassword = AppUtils.base64Decode(data.optString("value"));
                                            }

                                            if (key.equals("LOGSERVER_SFTP_PATH")) {
                                                LogUploadTask.sftpPath = data.optString("value");
                                            }

                                            if (key.equals("NPVR_record_short_length")) {
                                                long shortLength = data.optLong("value");
                                            }

                                            if (key.equals("playHeartBitInterval")) {
                                                // The interval comes in seconds and is stored in
                                                // milliseconds, so 30 becomes 30000; a missing value
                                                // gives 0.
                                                BackendProxy.getInstance().setHeartbeatInterval(data.optInt("value") * 1000);
                                            }

                                            // These five keys come from the EDS-only
                                            // GetCustomizeConfig request. They are stored in
                                            // PageTracker before switchProfileWithOptions calls
                                            // PageTracker.initTrackerFromConfig.
                                            if (key.equals("appId")) {
                                                PageTracker.putConfig(key, data.optString("value"));
                                            }

                                            if (key.equals("appPwd")) {
                                                PageTracker.putConfig(key, data.optString("value"));
                                            }

                                            if (key.equals("isSupportedUserLogCollect")) {
                                                // opt keeps the raw JSON value, so a boolean or
                                                // number is stored with its own type rather than as
                                                // text.
                                                PageTracker.putConfig(key, data.opt("value"));
                                            }

                                            if (key.equals("pageTrackerServerUrl")) {
                                                PageTracker.putConfig(key, data.optString("value"));
                                            }

                                            if (key.equals("sqm_key")) {
                                                PageTracker.putConfig(key, data.optString("value"));
                                            }

                                            if (key.equals("MYLIST_UPPER_LIMIT")) {
                                                // optInt yields 0 when the value is missing or not
                                                // numeric.
                                                int limit = data.optInt("value");
                                                BackendProxy.getInstance().watchListManager.setMinCount(limit);
                                            }
                                        }
                                    }
                                }

                                Logger.debug("DEBUG", "ProfileLoginManager:loadProfileBootContent:" + item);
                            }

                            if (name.equals("ReminderQuery")) {
                                JSONArray reminderContents = msg.getJSONArray("reminderContents");
                                BackendProxy.getInstance().reminderManager.loadReminders(reminderContents);
                            }

                            // The ordered product list goes to the subscription manager. The
                            // product manager is reset first and then re-applied from the same
                            // list.
                            if (name.equals("QueryOrder")) {
                                JSONArray productList = msg.getJSONArray("productlist");
                                BackendProxy.getInstance().subscriptionManager.setProducts(productList);
                                BackendProxy.getInstance().productManager.reset();
                                BackendProxy.getInstance().productManager.applySettings(productList, null);
                            }

                            // Only products whose issubscribed is 1 are kept. A missing or empty
                            // productlist still stores an empty array in both managers.
                            if (name.equals("GetAllProducts")) {
                                JSONArray productList = msg.optJSONArray("productlist");
                                JSONArray resultList = new JSONArray();

                                if (productList != null && productList.length() > 0) {
                                    int length = productList.length();

                                    for (int j = 0; j < length; j++) {
                                        JSONObject product = productList.optJSONObject(j);

                                        if (product.optInt("issubscribed") == 1) {
                                            resultList.put(product);
                                        }
                                    }
                                }

                                BackendProxy.getInstance().subscriptionManager.setProducts(resultList);
                                BackendProxy.getInstance().productManager.applyProducts(resultList);
                            }

                            if (name.equals("GetServicesByType")) {
                                // Receives the whole msg object, not an array taken from it.
                                BackendProxy.getInstance().subscriptionManager.setServices(msg);
                            }

                            if (name.equals("OTT_Languages")) {
                                BackendProxy.getInstance().vodRepository.initLanguageFilters(null);
                                Logger.debug("its", "a test");
                            }
                        }
                    }

                    // Continues the load. The recordings query calls ProfileLoadStep, which goes
                    // on through channels, product settings, channel numbers and the watch list
                    // before the stored callback runs.
                    BackendProxy.getInstance().recorderManager.queryRecordings(new ProfileLoadStep(this));
                    // Returning here keeps the null callback below from firing on success.
                    return;
                }
            } catch (JSONException ex) {
                // A parse error is only printed, and control continues to the null callback.
                ex.printStackTrace();
            }
        }

        if (callback != null) {
            callback.onResult(null);
        }
    }
}
