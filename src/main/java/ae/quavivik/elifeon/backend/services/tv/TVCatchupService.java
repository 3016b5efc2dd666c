/*
 * Supplies catch-up TV programs to a delegate, either page by page or as one list, and builds the
 * day entries offered as date filters. loadContent picks the path: when load-more is supported it
 * goes through loadWithPagination and fetchNextBatch; otherwise it sends one request chosen by the
 * first category filter, then the date range, then neither. Playbill results are trimmed by
 * filterCatchupResults against the current date filters and the current time, then by filterData,
 * before delegate.onPrimaryAction runs. The pending request is kept in urlLoader so abort and
 * fetchNextBatch can cancel it before a new one starts.
 */
package ae.quavivik.elifeon.backend.services.tv;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.model.ContentModel;

import android.util.Log;

import app.backend.BackendProxy;
import app.backend.PendingRequest;
import app.callbacks.JsonObjectCallback;
import app.callbacks.SuccessFailureCallback;
import app.util2.DateUtils;
import config.Theme;
import util.JsonUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVCatchupService extends AbstractService {
    /**
     * Cached day-filter entries built by redrawDatesArray, newest day first; each holds name,
     * startDate, endDate and isDate.
     */
    protected JSONArray mDatesArray = null;
    /**
     * Today's date as yyyyMMdd at the time mDatesArray was built; redrawDatesArray rebuilds only
     * when this no longer matches the current day.
     */
    protected String mDateKey = null;

    /**
     * Appends one day entry: the label as name, and a range from 00:00:01 to 23:59:59 on the day
     * of from, both in DateUtils compact format. A JSONException is printed and the entry is left
     * out, so the array can come out one entry shorter.
     */
    private void addObject(JSONArray array, String date, Date from) {
        final JSONObject object = new JSONObject();
        try {
            object.put("name", date);
            Date startDate = DateUtils.withTime(from, 0, 0, 1);
            Date endDate = DateUtils.withTime(from, 23, 59, 59);
            object.put("startDate", DateUtils.formatCompact(startDate));
            object.put("endDate", DateUtils.formatCompact(endDate));
            object.put("isDate", true);
            array.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pagination is turned off only for a kids profile; with no account info it stays on.
     */
    @Override
    protected boolean supportLoadMore() {
        boolean support = true;
        if (BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.isKidsProfile()) {
            support = false;
        }
        return support;
    }

    /**
     * Reuses the already loaded dataArray after filtering. When that leaves nothing, it cancels
     * the delegate, stops any fetch in progress and starts again from fetchNextBatch.
     */
    @Override
    protected void loadWithPagination() {
        dataArray = filterData(dataArray);
        if (dataArray != null && dataArray.length() > 0) {
            if (delegate != null) {
                delegate.onPrimaryAction();
            }
        } else {
            // Nothing cached, so fetch again from the server.
            if (delegate != null)
                delegate.onCancel();
            cancelFetching();
            // fetchNextBatch returns at once while mIsLoading is true.
            fetchNextBatch();
        }
    }

    @Override
    public Boolean supportDateFilters() {
        return true;
    }


    /**
     * Rebuilds the day list only if the calendar day has changed since it was last built, then
     * returns the cached array.
     */
    @Override
    public JSONArray getAllDatesFilters() {
        redrawDatesArray();
        return mDatesArray;
    }

    @Override
    public Boolean supportFilters() {
        return true;
    }

    @Override
    public Boolean hasChannelsPicker() {
        return true;
    }

    /**
     * Category filters come from the shared category repository, not from this service.
     */
    @Override
    public JSONArray getAllCategoriesFilters() {
        BackendProxy proxy = BackendProxy.getInstance();
        return proxy.categoryRepository.categoryFilters;
    }

    /**
     * Stores the new category filter and reloads only when it differs from the previous one. Two
     * lists match when they have the same length and the same "id" at each index, so order counts:
     * [a, b] followed by [b, a] reloads. A null list on either side always reloads. An entry that
     * throws JSONException is printed and treated as matching.
     */
    @Override
    public void setFiltersAndReload(Object categories, JSONArray tags) {
        JSONArray prevCategories = currentCategoryFilter;
        currentCategoryFilter = (JSONArray) categories;
        boolean shouldReload = true;
        if (prevCategories != null && currentCategoryFilter != null &&
                currentCategoryFilter.length() == prevCategories.length()) {
            shouldReload = false;
            for (int i = 0; i < prevCategories.length(); i++) {
                try {
                    JSONObject prevCategory = prevCategories.getJSONObject(i);
                    JSONObject currentCategory = currentCategoryFilter.getJSONObject(i);
                    String prevCategoryId = prevCategory.getString("id");
                    String currentCategoryId = currentCategory.getString("id");
                    if (prevCategoryId.equals(currentCategoryId) == false) {
                        shouldReload = true;
                        break;
                    }
                } catch (JSONException j) {
                    j.printStackTrace();
                }
            }
        }
        if (shouldReload) {
            resetAndReload();
        }
    }

    /**
     * abort cancels and clears this. The playbill success callbacks also set it back to null.
     */
    public PendingRequest mCurrentProcess;

    /**
     * Single-request path, used when load-more is off. It serves the filtered cached data if any
     * is left. Otherwise it cancels the delegate and sends one request: playbills for the first
     * category's value, else playbills for the date range alone, else the TV_CATCHUP program list.
     */
    @Override
    public void loadContent() {

        if (supportLoadMore()) {
            loadWithPagination();
            return;
        }

        dataArray = filterData(dataArray);
        if (dataArray != null && dataArray.length() > 0) {
            if (delegate != null) {
                delegate.onPrimaryAction();
            }
        } else {
            BackendProxy proxy = BackendProxy.getInstance();
            JSONArray categories = currentCategoryFilter;
            if (delegate != null)
                delegate.onCancel();
            // Only the first category's value is sent. If that entry has no "value", cat stays null
            // and the request behaves like the date-only one.
            if (currentCategoryFilter != null && categories.length() > 0) {
                JSONArray categoryList = new JSONArray();
                String cat = null;
                try {
                    JSONObject item = categories.getJSONObject(0);
                    cat = item.getString("value");
                    categoryList.put(cat);
                } catch (JSONException j) {
                    j.printStackTrace();
                }

                // abort runs before urlLoader is replaced, so mCurrentProcess and whatever
                // super.abort stops are cancelled first.
                abort();
                urlLoader = proxy.playBillLoader.fetchPlaybillsForCategory(cat, currentStartDateFilter, currentEndDateFilter, 1, 500, -1, null, new SuccessFailureCallback() {
                    @Override
                    public void onSuccess(JSONArray playbills, JSONObject parameters) {
                        mCurrentProcess = null;
                        // Playbills are narrowed to the selected dates and the current time first,
                        // then passed through the shared filterData.
                        dataArray = filterCatchupResults(playbills);

                        dataArray = filterData(dataArray);
                        if (delegate != null) {
                            delegate.onPrimaryAction();
                        }

                    }

                    @Override
                    public void onFailure() {

                    }
                }, null);
            } else if (currentStartDateFilter != null && currentEndDateFilter != null) {
                abort();

                urlLoader = proxy.playBillLoader.fetchPlaybillsForCategory(null, currentStartDateFilter, currentEndDateFilter, 1, 500, -1, null, new SuccessFailureCallback() {
                    @Override
                    public void onSuccess(JSONArray playbills, JSONObject parameters) {
                        mCurrentProcess = null;
                        dataArray = filterCatchupResults(playbills);
                        dataArray = filterData(dataArray);
                        if (delegate != null) {
                            delegate.onPrimaryAction();
                        }

                    }

                    @Override
                    public void onFailure() {

                    }
                }, null);
            } else {
                abort();
                JSONObject params = new JSONObject();
                JsonUtils.put(params, "scenario", "TV_CATCHUP");
                JsonUtils.put(params, "contentType", "PROGRAM");
                // This path skips filterCatchupResults. A null response leaves dataArray as it was
                // and does not notify the delegate.
                urlLoader = proxy.contentQueryService.fetchContentList(params, new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject response) {
                        if (response != null) {
                            JSONArray array = JsonUtils.getArray(response, "contentlist");

                            dataArray = filterData(array);
                            if (delegate != null) {
                                delegate.onPrimaryAction();
                            }
                        }

                    }
                });
            }
        }
    }

    /**
     * Keeps the programs that fit the current date filters. If either filter is missing, or the
     * result is empty, the input is returned as is. Programs without a start or end date are
     * dropped and logged.
     */
    private JSONArray filterCatchupResults(final JSONArray result) {
        final String requestStartDateStr = this.currentStartDateFilter;
        final String requestEndDateStr = this.currentEndDateFilter;
        if (requestStartDateStr != null && requestEndDateStr != null) {
            if (result.length() == 0) {
                return result;
            }

            final Date requestStartDate = DateUtils.parseCompact(requestStartDateStr);
            final Date requestEndDate = DateUtils.parseCompact(requestEndDateStr);

            long requestStartTime = requestStartDate.getTime();
            Log.e("aha_catchup", "request startDate:" + DateUtils.formatCompact(requestStartDate));
            Log.e("aha_catchup", "request endDate:" + DateUtils.formatCompact(requestEndDate));
            long requestEndTime = requestEndDate.getTime();
            // Read once per call, so every item is compared against the same "now".
            long currentTime = new Date().getTime();

            int totalCount = result.length();
            JSONArray filteredResult = new JSONArray();

            // A single ContentModel is reused for every item by swapping its content, only to read
            // the start and end dates.
            ContentModel contentModel = new ContentModel();
            for (int i = 0; i < totalCount; i++) {
                JSONObject item = result.optJSONObject(i);
                contentModel.content = item;
                Date startDate = contentModel.getStartDate();
                Date endDate = contentModel.getEndDate();

                if (startDate == null || endDate == null) {
                    Log.e("aha_catchup", item.optString("name"));
                    Log.e("aha_catchup", "Program startDate and program endDate are null!");
                    continue;
                }

                // Example: the request runs 00:00:01 to 23:59:59 of one day and now is 15:00 that
                // day. A program from 10:00 to 11:00 is kept by the first case. One from 14:30 to
                // 15:30 is dropped because it has not ended. One from 23:30 the day before to
                // 00:30 is kept by the second case. The first case does not check the request end,
                // so a program after the range that has already ended also passes.
                long programStartTime = startDate.getTime();
                long programEndTime = endDate.getTime();

                // Keep programs that already ended after the requested start, or that overlap the requested start
                if (programStartTime >= requestStartTime && programEndTime < currentTime
                        ||
                        (programStartTime < requestStartTime && programEndTime > requestStartTime && programEndTime < requestEndTime
                        )
                        ) {
                    filteredResult.put(item);
                } else {
                    Log.e("aha_catchup", item.optString("name"));
                    Log.e("aha_catchup", "Program startDate:" + DateUtils.formatCompact(startDate));
                    Log.e("aha_catchup", "Program endDate:" + DateUtils.formatCompact(endDate));
                }
            }
            return filteredResult;
        } else {
            return result;
        }
    }

    /**
     * Builds one entry for each of the last seven days and today, labelled yesterday, today, or
     * weekday plus d.M, all upper-cased, then reverses them. Example: on a Wednesday, i runs from
     * -7, the previous Wednesday, to 0. After reversing, the list is TODAY, YESTERDAY, MONDAY d.M
     * and so on down to THURSDAY d.M, which is seven entries. Nothing is rebuilt while mDateKey
     * still matches today.
     */
    protected void redrawDatesArray() {
        final Date currentDate = new Date();
        if (mDatesArray != null && mDateKey != null) {
            String dateString = DateUtils.formatDate(currentDate, "yyyyMMdd");
            if (dateString.equals(mDateKey)) {
                return;
            }
        }

        // The order must follow Calendar's Sunday-first DAY_OF_WEEK numbering, because it is
        // indexed from that value.
        String[] allDays = new String[]{
                "sunday",
                "monday",
                "tuesday",
                "wednesday",
                "thursday",
                "friday",
                "saturday",
        };

        final Calendar calendar = Calendar.getInstance();
        mDatesArray = new JSONArray();
        mDateKey = DateUtils.formatDate(currentDate, "yyyyMMdd");
        int start = -7;
        int end = 0;
        for (int i = start; i <= end; i++) {
            Date date = DateUtils.addDays(currentDate, i);
            switch (i) {
                case -1:
                    addObject(mDatesArray, Theme.get("yesterday").toUpperCase(), date);
                    break;
                case 0:
                    addObject(mDatesArray, Theme.get("today").toUpperCase(), date);
                    break;
                case 1:
                    addObject(mDatesArray, Theme.get("tomorrow").toUpperCase(), date);
                    break;
                default:
                    calendar.setTime(date);
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives an
                    // index from 0 to 6.
                    int dayName = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    String dayNameString = Theme.get(allDays[dayName]);
                    String daysName = dayNameString + " " + DateUtils.formatDate(date, "d.M");
                    addObject(mDatesArray, daysName.toUpperCase(), date);
            }
        }

        // Reverse the order, newest day first; the oldest entry is dropped
        JSONArray reversed = new JSONArray();
        for (int i = mDatesArray.length() - 1; i > 0; i--) {
            JSONObject item = mDatesArray.optJSONObject(i);
            JsonUtils.addToArray(reversed, item);
        }
        mDatesArray = reversed;
    }


    /**
     * Cancels whatever the base class cancels, then the tracked mCurrentProcess if one is pending.
     */
    @Override
    public void abort() {
        super.abort();
        if (mCurrentProcess != null) {
            mCurrentProcess.abort();
            mCurrentProcess = null;
        }
    }

    /**
     * Requests the page that starts at mStartIndex and appends it to dataArray. It does nothing
     * while loading and cancels any earlier urlLoader first. With a category or a full date range
     * it asks for playbills, passing a fixed 25 where the content path passes mRequestLength.
     * Otherwise it asks for the TV_CATCHUP program page.
     */
    @Override
    protected void fetchNextBatch() {

        if (mIsLoading) {
            return;
        }
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }


        mIsLoading = true;

        int requestLength = mRequestLength;
        int requestIndex = mStartIndex;

        BackendProxy proxy = BackendProxy.getInstance();
        String category = null;
        JSONArray categories = this.currentCategoryFilter;
        // Same rule as loadContent: only the first category entry's "value" is used.
        if (this.currentCategoryFilter != null && categories.length() > 0) {
            try {
                JSONObject item = categories.getJSONObject(0);
                category = item.getString("value");
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }
        if (category != null || (currentStartDateFilter != null && currentEndDateFilter != null)) {
            urlLoader = proxy.playBillLoader.fetchPlaybills(category, currentStartDateFilter, currentEndDateFilter, 1, requestIndex, 25, -1, null, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject response) {
                    urlLoader = null;
                    mIsLoading = false;
                    int old_count = 0;
                    // A null response adds nothing, but the data loaded so far is refiltered and
                    // the delegate is still notified.
                    if (response == null) {
                        dataArray = filterData(dataArray);
                        if (delegate != null) {
                            delegate.onPrimaryAction();
                        }
                        return;
                    }

                    JSONArray playbills = response.optJSONArray("playbilllist");
                    if (playbills != null) {
                        JSONArray items = JsonUtils.getArray(response, "playbilllist");
                        if (items != null) {
                            old_count = items.length();
                            if (items.length() > 0) {
                                mOriginalCount += old_count;
                            }
                            for (int i = 0; i < old_count; i++) {
                                JSONObject item = JsonUtils.getObject(items, i);
                                if (item != null) {
                                    dataArray.put(item);
                                }
                            }
                        }
                    }

                    // Example with no counttotal and pages of 25, 25 and 10: each non-empty page
                    // sets mCountTotal to 500. A following empty page sets it to mOriginalCount,
                    // which is 60.
                    if (response.has("counttotal")) {
                        mCountTotal = response.optInt("counttotal");
                    } else if (playbills == null || playbills.length() == 0) {

                        mCountTotal = mOriginalCount;
                    } else {
                        // No total reported: assume a fixed upper bound
                        mCountTotal = 500;
                    }
                    // The whole accumulated list is refiltered by date on every page, not only the
                    // new items.
                    playbills = filterCatchupResults(dataArray);

                    dataArray = filterData(playbills);
                    if (delegate != null) {
                        delegate.onPrimaryAction();
                    }
                }
            });

        } else {
            JSONObject params = new JSONObject();
            JsonUtils.put(params, "scenario", "TV_CATCHUP");
            JsonUtils.put(params, "contentType", "PROGRAM");
            // Same handling as the playbill path, except the date filtering is skipped and
            // mCountTotal is left alone on a null response.
            urlLoader = proxy.contentQueryService.fetchContentPage(params, requestLength, requestIndex, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject response) {
                    int old_count = 0;
                    urlLoader = null;
                    mIsLoading = false;
                    JSONArray result = null;
                    if (response != null) {
                        result = response.optJSONArray("contentlist");
                        if (result != null) {
                            JSONArray items = JsonUtils.getArray(response, "contentlist");
                            if (items != null) {
                                old_count = items.length();
                                if (items.length() > 0) {
                                    mOriginalCount += old_count;
                                }
                                for (int i = 0; i < old_count; i++) {
                                    JSONObject item = JsonUtils.getObject(items, i);
                                    if (item != null) {
                                        dataArray.put(item);
                                    }
                                }
                            }

                        }
                        if (response.has("counttotal")) {
                            mCountTotal = response.optInt("counttotal");
                        } else if (result == null || result.length() == 0) {

                            mCountTotal = mOriginalCount;
                        } else {
                            // No total reported: assume a fixed upper bound
                            mCountTotal = 500;
                        }
                    }

                    dataArray = filterData(dataArray);
                    if (delegate != null) {
                        delegate.onPrimaryAction();
                    }
                }
            });
        }
    }


}
