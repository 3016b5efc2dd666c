/*
 * Loads a subscriber's rental history and hands it to the UI in pages of rental details with
 * pictures added. fetchRentalList requests the raw rentals and keeps only single video-on-demand
 * entries, further filtered by the EST flag in EDS mode. It then resets paging and starts the
 * first batch. Each fetchNextBatch turns up to mRequestLength rentals into display items, asks the
 * content service for their ids and copies pictures back onto matching items. The delegate hears
 * onSecondaryAction after a batch and onPrimaryAction when there is nothing to show, and
 * getRentalDetails collects the pictured items.
 */
package ae.quavivik.elifeon.backend.services;

import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import app.callbacks.SuccessFailureCallback;
import app.api.ApiClient;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

public class RentalHistoryService extends AbstractService {
    /**
     * While true, fetchNextBatch and loadMore return at once, so only one batch request runs at a
     * time.
     */
    public boolean mLoading;
    /**
     * Hears only onFailure, when either backend call delivers a null array; outcomes that are not
     * failures go to the delegate.
     */
    public SuccessFailureCallback mDataLoadingState;
    /**
     * Passed to the rentals request and, in EDS mode, decides which isEst values are kept.
     */
    public boolean mIsOnlyEST;
    public JSONArray mRentalsList;
    private ApiClient mCurrentTask;
    /**
     * Maximum rentals consumed per batch; cancelFetching sets it to 15, and it is zero until then.
     */
    private int mRequestLength;
    private JSONArray mLoadedContent;
    /**
     * Items of the current batch only, replaced at the start of each batch; the content response
     * writes pictures into these same objects.
     */
    private JSONArray mBatchResult;
    /**
     * Index in mRentalsList of the next rental to process; only cancelFetching moves it back to 0.
     */
    private int mStartIndex;

    @Override
    public void cancelFetching() {
        if (mCurrentTask != null) {
            mCurrentTask.cancel();
        }
        mRequestLength = 15;
        // Paging restarts at the first rental with batches of 15, and mLoading is cleared so a new
        // batch can start even if the cancelled one never reports back.
        mStartIndex = 0;
        mLoading = false;
        mRentalsList = new JSONArray();
    }

    @Override
    public void fetchNextBatch() {
        if (mLoading) {
            return;
        }
        // A missing or empty list goes straight to onPrimaryAction at the bottom.
        if ((mRentalsList != null) && (mRentalsList.length() != 0)) {
            int requestsCount = 0;
            JSONArray requestFilterItems = new JSONArray();
            mBatchResult = new JSONArray();
            // Example: with 20 rentals the first call covers indexes 0 to 14 and the second 15 to
            // 19; a third requests nothing and reports onSecondaryAction.
            while (mStartIndex < mRentalsList.length() && requestsCount < mRequestLength) {
                JSONObject rental = mRentalsList.optJSONObject(mStartIndex);
                JSONObject filterItem = new JSONObject();
                JSONObject item = new JSONObject();
                JsonUtils.putString(item, "name", rental.optString("name"));
                if (BackendProxy.getInstance().isEdsMode() && rental.has("contentname") && rental.optString("contentname") != null) {
                    JsonUtils.putString(item, "name", rental.optString("contentname"));
                }
                JsonUtils.putString(item, "starttime", rental.optString("starttime"));
                JsonUtils.putString(item, "endtime", rental.optString("endtime"));
                JsonUtils.putString(item, "price", rental.optString("price"));
                JsonUtils.putString(item, "points", rental.optString("points"));
                JsonUtils.putString(item, "ordertime", rental.optString("ordertime"));
                // Only rentals with both contenttype and contentid are requested and kept; others
                // still advance mStartIndex and count toward the batch size.
                if (rental.has("contenttype") && rental.has("contentid")) {
                    JsonUtils.putString(filterItem, "id", rental.optString("contentid"));
                    JsonUtils.putString(filterItem, "type", rental.optString("contenttype"));
                    JsonUtils.putString(item, "contentid", rental.optString("contentid"));

                    requestFilterItems.put(filterItem);
                    mBatchResult.put(item);
                }

                // A kept item is already in mBatchResult by reference, so package keys copied here
                // still appear in the batch.
                if (rental.has("package")) {
                    JsonUtils.putString(item, "isPackage", "1");
                    Iterator<String> iter = rental.optJSONObject("package").keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        JsonUtils.putObject(item, key, rental.optJSONObject("package").opt(key));
                    }
                }
                mStartIndex++;
                requestsCount++;
            }
            // No rental in this batch had a content id, so there is nothing to ask the content
            // service for.
            if (requestFilterItems.length() == 0) {
                if (delegate != null) {
                    delegate.onSecondaryAction();
                }
                return;
            }
            if (requestFilterItems.length() > 0) {
                mLoading = true;
                mCurrentTask = BackendProxy.getInstance().contentService.fetchItems(requestFilterItems, new JsonArrayCallback() {
                    @Override
                    public void onResult(JSONArray allRecentRentals) {
                        // Cleared first so every outcome, failure included, lets the next batch
                        // start.
                        mLoading = false;
                        if (allRecentRentals == null) {
                            if (mDataLoadingState != null) {
                                mDataLoadingState.onFailure();
                            }
                        } else if (allRecentRentals.length() > 0) {
                            for (int i = 0; i < allRecentRentals.length(); i++) {
                                JSONObject itemTest = allRecentRentals.optJSONObject(i);
                                String id = itemTest.optString("id");
                                for (int k = 0; k < mBatchResult.length(); k++) {
                                    JSONObject item = mBatchResult.optJSONObject(k);
                                    // Only the picture is copied; items left without one stay in
                                    // the batch but getRentalDetails skips them.
                                    if (item.has("contentid") && item.optString("contentid").equals(id) && itemTest.has("picture")) {
                                        JsonUtils.putJsonObject(item, "picture", itemTest.optJSONObject("picture"));
                                    }
                                }
                            }
                            if (delegate != null) {
                                delegate.onSecondaryAction();
                            }
                        } else {
                            if (delegate != null) {
                                delegate.onPrimaryAction();
                            }
                        }
                    }
                });
            }
        } else if (delegate != null) {
            delegate.onPrimaryAction();
        }
    }

    public void fetchRentalList(String phoneNumber) {
        mLoadedContent = new JSONArray();
        mCurrentTask = BackendProxy.getInstance().subscriptionManager.fetchRentals(phoneNumber, mIsOnlyEST, new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray response) {
                // Empties mRentalsList and resets paging before this response refills it.
                cancelFetching();
                if (response == null) {
                    if (mDataLoadingState != null) {
                        mDataLoadingState.onFailure();
                    }
                } else {
                    if (response.length() > 0) {
                        int len = response.length();
                        mRentalsList = new JSONArray();
                        for (int i = 0; i < len; i++) {
                            JSONObject obj = response.optJSONObject(i);

                            // Keep only single VOD rentals, not packages
                            if (!obj.has("package") && obj.has("contenttype")
                                    && obj.optString("contenttype") != null
                                    && obj.optString("contenttype")
                                    .equals("VIDEO_VOD")) {
                                if (BackendProxy.getInstance().isEdsMode()) {
                                   String isEstEnabled = obj.optString("isEst");
                                   // Example: with mIsOnlyEST set only isEst "1" survives; without
                                   // it only an empty or "0" isEst survives.
                                   if ((mIsOnlyEST && (isEstEnabled.isEmpty() || !isEstEnabled.equalsIgnoreCase("1")))
                                           || (!mIsOnlyEST && (!isEstEnabled.isEmpty() && !isEstEnabled.equalsIgnoreCase("0")))) {
                                       continue;
                                   }
                                }
                                JsonUtils.add(mRentalsList, obj);
                            }
                        }
                    }
                    // Tests the raw response, so a response the filter fully empties still calls
                    // fetchNextBatch, which reports onPrimaryAction because mRentalsList is empty.
                    if (response.length() == 0) {
                        if (delegate != null) {
                            delegate.onPrimaryAction();
                        }
                    } else {
                        fetchNextBatch();
                    }
                }
            }
        });
    }

    public JSONArray getRentalDetails() {
        // Reads mBatchResult, so a batch must have been built first; calling it twice for one
        // batch appends the same objects again.
        for (int i = 0; i < mBatchResult.length(); i++) {
            if (mBatchResult.optJSONObject(i).has("picture")) {
                mLoadedContent.put(mBatchResult.optJSONObject(i));
            }
        }
        return mLoadedContent;
    }

    @Override
    protected void init() {
        super.init();
        mLoading = false;
        mLoadedContent = new JSONArray();
    }

    @Override
    public void loadContent() {

    }

    @Override
    public void loadMore() {
        if (!mLoading) {
            fetchNextBatch();
        }
    }

    @Override
    public void reset() {
        // The base reset runs before paging state and any in-flight request are cleared.
        super.reset();
        cancelFetching();
    }
}
