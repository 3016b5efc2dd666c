/*
 * Wraps one backend JSON object (a channel, EPG program, VOD, series entry, recording, package or
 * downloaded item) and answers display, pricing, rights and playback questions by reading its keys
 * each time a method is called. Most methods first classify the object through getContentType,
 * where the force flag decides whether a channel with a currentProgram counts as a program. They
 * then read keys from the object itself, from the channel that the channel service finds by id,
 * or, for series, from the first element of entries. The poster fields and playUrl only change
 * when loadImages or resolvePlayUrl runs, so those must be called again after content is replaced.
 * setSubscribed, setDeviceId, setEndTime, selectWatchlistProgram and getMediaEntry write back into
 * the JSON, so later reads see those changes.
 */
package ae.quavivik.elifeon.model;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;

import android.text.TextUtils;

import app.util.PrefsHelper;
import app.util.Logger;
import app.util.AppUtils;

import app.backend.BackendProxy;

import app.util2.DateUtils;

import config.Theme;

import util.JsonUtils;

import menu.ProfileModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentModel {
    private static final String TAG = ContentModel.class.getSimpleName();
    /**
     * Poster urls filled by loadImages. setPosterImages picks each one from a comma-separated list
     * by the -VM, -VB or -HB text in the url, while the single-image fallbacks give all three
     * fields the same url.
     */
    public String posterVm, posterVb, posterHb;
    /**
     * For a series, element 0 of entries is read in place of content by getMediaEntry,
     * getMediaFiles, hasMediaFiles, canDownload, getPlayableMediaId and hasClipFiles.
     */
    public JSONArray entries, extraList;
    /**
     * Created once when the class loads, so getInstance hands every caller this same object and
     * its content field.
     */
    private static ContentModel instance = new ContentModel();
    /**
     * The JSON every instance method reads. Most methods return false, null, an empty string or -1
     * when it is null, but getActors, getPriceLabel, isChannelPackage, isActiveNow and
     * getRentPeriodText need it to be set.
     */
    public JSONObject content;
    /**
     * Set only by resolvePlayUrl, which clears it to null first and leaves it null when no playurl
     * can be found.
     */
    public String playUrl;
    /**
     * Holds the package name that loadImages uses to build the package image file name.
     */
    private String contentName;

    public ContentModel() {

    }

    // True if "vodtype" is 1 and the content has episodes (sitcomnum > 0)
    public static boolean isSeriesEpisode(JSONObject content) {
        // vodtype starts at -1, so a missing vodtype gives false. A non-numeric vodtype or
        // sitcomnum makes getInt throw, and the catch also gives false. Example: vodtype 1 with
        // sitcomnum 12 is true, while vodtype 1 with sitcomnum 0 or no sitcomnum is false.
        boolean vodTypeOne = false;
        if (content != null) {
            int vodType = -1;
            try {
                if (content.has("vodtype")) {
                    vodType = content.getInt("vodtype");
                }
                if (content.has("sitcomnum")) {
                    int number = content.getInt("sitcomnum");
                    vodTypeOne = number > 0 && vodType == 1;

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return vodTypeOne;
    }

    // True if "vodtype" key exist and its value is "2"
    public static boolean isVodTypeTwo(JSONObject content) {
        // optInt gives 0 for a value that cannot be read as a number, so a non-numeric vodtype
        // counts as not 2 without throwing. Unlike isSeriesEpisode, no sitcomnum is needed.
        return content != null && content.has("vodtype") && content.optInt("vodtype") == 2;
    }

    // True if "vodtype" key exist and its value is "1"
    public boolean isVodTypeOne() {
        // Reads the content field and does not look at sitcomnum, so it is true for more items
        // than isSeriesEpisode.
        return content != null && content.has("vodtype") && content.optInt("vodtype") == 1;
    }

    // Joins the comma separated codes, using the country name where one is known
    private String formatNameList(String value) {
        // An empty or null value shows the themed not_available text instead of an empty string.
        if (value == null || value.isEmpty()) return Theme.getString("not_available");
        String res = "";
        final String splitter = ",";
        final String joinString = ", ";
        // String.split drops trailing empty parts, so a value made only of commas splits into no
        // elements and the method returns an empty string.
        String[] split = value.split(splitter);
        int size = split.length;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                String name = split[i];
                String val = BackendProxy.getInstance().getCountryName(name);
                // A lookup that returns null or text containing @ counts as not found, and the raw
                // code is kept. Example: "AA,BB" where only AA is known gives the name for AA,
                // then ", BB".
                if (val != null && !val.contains("@")) {
                    name = val;
                }
                // Every element except the last gets ", " appended, so the result has no trailing
                // separator.
                if (i != size - 1)
                    name = name.concat(joinString);
                res = res.concat(name);
            }
        }
        return res;
    }

    // True if the content has a non-empty "fathervodlist"
    public static boolean hasFatherVodList(JSONObject content) {
        // Returns false for null content, a missing key, a value that is not an array, or an empty
        // array.
        if (content == null) return false;
        String FATHER_VOD_LIST = "fathervodlist";
        JSONArray fatherVodList = content.optJSONArray(FATHER_VOD_LIST);
        return (fatherVodList != null && fatherVodList.length() > 0);
    }

    /**
     * Unlike hasFatherVodList, this returns the array even when it is empty. It returns null when
     * the key is missing or is not an array.
     */
    public static JSONArray getFatherVodList(JSONObject content) {
        if (content == null) return null;
        String FATHER_VOD_LIST = "fathervodlist";
        return content.optJSONArray(FATHER_VOD_LIST);
    }

    // True if the content has clip files
    private boolean hasClipFiles(JSONObject content) {
        if (content == null) return false;
        final String CLIPFILES = "clipfiles";
        JSONArray clipFiles = content.optJSONArray(CLIPFILES);
        return (clipFiles != null && clipFiles.length() > 0);
    }

    // True if the first entry of the list is a series episode or a VOD of type 2
    public static boolean firstIsSeriesOrVod(JSONArray content) {
        boolean firstIsSeriesOrVod = false;
        if (content != null && content.length() > 0) {
            // Only element 0 is checked. optJSONObject returns null for a non-object element, and
            // both checks then return false.
            JSONObject firstMediaEntry = content.optJSONObject(0);
            firstIsSeriesOrVod = (isSeriesEpisode(firstMediaEntry) || isVodTypeTwo(firstMediaEntry));
        }
        return firstIsSeriesOrVod;
    }

    // Picks the poster urls by their suffix; a value with a single image is ignored
    private void setPosterImages(String value) {
        // String.split never returns null, so the null test never fires. A value with no comma
        // gives one element.
        String[] posterImages = value.split(",");
        // A single url returns here without setting anything, so loadImages can later give that
        // one url to all three fields.
        if (posterImages == null || posterImages.length <= 1) return;
        for (int i = 0; i < posterImages.length; i++) {
            String url = posterImages[i];
            // The three checks are independent, and a later matching url replaces an earlier one.
            // Example: "a-VM.jpg,b-HB.jpg" sets posterVm and posterHb and leaves posterVb
            // unchanged.
            if (url.contains("-VM")) {
                posterVm = url;
            }
            if (url.contains("-HB")) {
                posterHb = url;
            }
            if (url.contains("-VB")) {
                posterVb = url;
            }
        }
    }

    // True if "vodtype" is 0 and the content has episodes (sitcomnum > 0)
    public static boolean isSeriesMovie(JSONObject content) {
        // Same shape as isSeriesEpisode but for vodtype 0. Example: vodtype 0 with sitcomnum 3 is
        // true. A missing vodtype stays -1 and gives false, and a non-numeric value is caught and
        // gives false.
        boolean vodTypeZero = false;
        if (content != null) {
            int vodType = -1;
            try {
                if (content.has("vodtype")) {
                    vodType = content.getInt("vodtype");
                }
                if (content.has("sitcomnum")) {
                    int number = content.getInt("sitcomnum");
                    vodTypeZero = number > 0 && vodType == 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return vodTypeZero;
    }

    /**
     * This method return the singleton instance of ContentModel object
     *
     * @return ContentModel instance
     */
    public static ContentModel getInstance() {
        // The lock is taken on the object created at class load, and that field is never
        // reassigned here, so every call returns the same model.
        synchronized (instance) {
            return instance;
        }
    }

    // Return the id of a series, an episode or a VOD of type 2
    public static String getVodId(JSONObject content) {
        // With null content all three checks return false, so the id is never read. optString
        // gives an empty string for a missing id, which also leads to null.
        if ((isSeriesEpisode(content) || isVodTypeTwo(content) || isSeriesMovie(content))
                && !content.optString("id").isEmpty()) {
            return content.optString("id");
        } else {
            return null;
        }
    }

    // True for a series episode or a VOD of type 2
    public boolean isSeries() {
        // Covers type-1 items with episodes and type-2 items, but not isSeriesMovie. That is why
        // getRentText and isSubscribedSeries test isSeriesMovie as well.
        return (isSeriesEpisode(content) || isVodTypeTwo(content));
    }

    // True if the content is a VOD of type 2
    public boolean isVodTypeTwoContent() {
        return isVodTypeTwo(content);
    }

    /**
     * Returns null for a missing, non-array or empty categoryIds. getCategoryId returns an empty
     * string in those cases instead.
     */
    private JSONArray getCategoryIdArray() {
        String CATEGORYIDS = "categoryIds";
        if (content == null)
            return null;
        if (content.optJSONArray(CATEGORYIDS) != null && content.optJSONArray(CATEGORYIDS).length() > 0)
            return content.optJSONArray(CATEGORYIDS);
        return null;
    }

    /**
     * Only the integer 1 counts. A value that getInt cannot read throws, is caught and gives
     * false.
     */
    public boolean isPackage() {
        String IS_PACKAGE = "isPackage";
        if (content != null && content.has(IS_PACKAGE)) {
            try {
                return content.getInt(IS_PACKAGE) == 1;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public boolean isNpvrPackage() {
        String IS_NPVR_PACKAGE = "isNPVRPackage";
        return content != null && content.has(IS_NPVR_PACKAGE) && content.optInt(IS_NPVR_PACKAGE) == 1;
    }

    // True if the content is a program, a channel with a current program not counted
    public boolean isProgramOnly() {
        // force is true, so a channel that carries a currentProgram stays KChannel and does not
        // count here.
        return getContentType(true) == ContentType.KProgram;
    }

    /**
     * Returns progress for the current event in given content
     *
     * @return The progress value of range (0-1); negative value if no progress
     * or content does not contain the required information
     */
    public float getProgress() {
        if (content != null) {
            // force is true here so that a channel is measured by its currentProgram rather than
            // being treated as the program itself.
            ContentType type = getContentType(true);
            JSONObject program;
            switch (type) {
                case KProgram:
                    program = content;
                    break;
                case KChannel:
                    if (content.has("currentProgram")) {
                        program = content.optJSONObject("currentProgram");
                    } else {
                        // A channel with no currentProgram reports 0, not the -1 that means the
                        // progress is unknown.
                        return 0;
                    }
                    break;

                default:
                    // Subscribed VODs use the fallback index of the account
                    if (isSubscribed() && BackendProxy.getInstance().accountInfo != null) {
                        // The saved fallback point for this content id is divided by getDuration
                        // as it is. Example: a point of 60000 with a duration of 120000 gives 0.5,
                        // and a duration of 0 gives -1. A point of 0 means nothing is saved, so
                        // the method falls through to -1.
                        int pointMs = BackendProxy.getInstance().accountInfo.getFallbackIndex(this.getContentIdString());
                        if (pointMs != 0) {
                            float duration = this.getDuration();
                            return duration > 0 ? pointMs / duration : -1;
                        }
                    }
                    return -1;

            }
            // optJSONObject can give null for a non-object currentProgram, and getProgressOf then
            // returns 0.
            return getProgressOf(program);
        }
        return -1;
    }

    /**
     * Returns progress for a given program json object
     *
     * @param program: is the json program object from EPG
     * @return The progress value of range (0-1); 0 if the program is not running
     * or does not contain the required information
     */
    public float getProgressOf(JSONObject program) {
        if (program != null && program.has("starttime") && program.has("endtime")) {
            Date now = new Date();

            String startTimeString = program.optString("starttime");
            String endTimeString = program.optString("endtime");
            Date startTime = DateUtils.parse(startTimeString);
            Date endTime = DateUtils.parse(endTimeString);
            if (startTime != null && endTime != null) {
                long startTimeMillis = DateUtils.toMillis(startTime);
                long endTimeMillis = DateUtils.toMillis(endTime);
                long progressMillis = DateUtils.toMillis(now);
                // Example: start 10:00, end 11:00, now 10:15 gives 900000 ms of progress over a
                // 3600000 ms span, so the result is 0.25.
                float duration = (endTimeMillis - startTimeMillis);
                float progress = (progressMillis - startTimeMillis);
                // The start instant counts as running and the end instant does not. A zero or
                // negative span returns 0 so nothing is divided by zero.
                if (progressMillis >= startTimeMillis && progressMillis < endTimeMillis
                        && duration > 0) {
                    return progress / duration;
                }
            }
        }

        return 0;
    }

    // Helper to parse the JSON to derive the type of a content
    public ContentType getContentType(Boolean force) {
        if (content != null) {
            String typeName = "";
            // A numeric type is replaced by contenttype when that key exists. A non-numeric type
            // such as PROGRAM is used as it is.
            if (content.has("type")) { // for program or vod
                typeName = content.optString("type");
                if (JsonUtils.isNumeric(typeName)) {
                    if (content.has("contenttype")) {
                        typeName = content.optString("contenttype");
                    }
                }
            } else if (content.has("contenttype")) { // for channel
                typeName = content.optString("contenttype");
            }

            // optString never returns null, so a missing type and contenttype give an empty
            // string, which falls to KUnknown.
            switch (typeName) {
                case "PROGRAM":
                    return ContentType.KProgram;
                case "VIDEO_VOD":
                    return ContentType.KMovie;
                case "CHANNEL":
                case "VIDEO_CHANNEL":
                    // force is a Boolean that is unboxed here, so callers must not pass null.
                    // Example: a CHANNEL with currentProgram gives KProgram through getType
                    // (false) and KChannel through getResolvedTypeEnum (true).
                    if (content.has("currentProgram") && !force) {
                        return ContentType.KProgram;
                    } else {
                        return ContentType.KChannel;
                    }
                case "CATCHUP":
                    return ContentType.KCatchup;
                default:
                    return ContentType.KUnknown;
            }
        }
        return ContentType.KUnknown;
    }

    public ContentType getType() {
        // force is false, so a channel that carries a currentProgram reports KProgram.
        return getContentType(false);
    }

    // This will return the id of the content
    public String getId() {
        // Returns null when content is null, the id key is missing, or getString throws.
        if (content != null && content.has("id")) {
            try {
                return content.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Returns the price object id
    public String getPriceObjectId() {
        // A missing key gives an empty string from optString, while null content gives null.
        if (content != null)
            return content.optString("priceobjectid");
        return null;
    }

    // Returns the price object type
    public String getPriceObjectType() {
        if (content != null)
            return content.optString("priceobjecttype");
        return null;
    }

    // This will return string value of the property 'type'
    public String getRawType() {
        // Returns an empty string, not null, when content or the type key is missing.
        if (content != null && content.has("type")) {
            try {
                return content.getString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public boolean hasType() {
        // Unlike getRawType, an empty type value counts as having no type.
        return content != null && !content.optString("type").isEmpty();
    }

    // True if the content resolves to a program, also a channel with a current program
    public boolean isProgram() {
        // Uses the unforced type, so a channel with a currentProgram counts as a program.
        // isProgramOnly does not count it.
        return getType() == ContentType.KProgram;
    }

    public boolean isPlaceholderProgram() {
        // Example: {"id": -1, "type": "PROGRAM"} is a placeholder. isSubscribed then reads the
        // channel's flag instead of the program's.
        return content != null && content.has("id") && content.optInt("id") == -1 && content.has("type") && content.optString("type").equals("PROGRAM");
    }

    public ContentType getResolvedTypeEnum() {
        // Forced resolution: a channel stays KChannel whether or not it carries a currentProgram.
        return getContentType(true);
    }

    // Return the rent text i.e Ends in 1 day
    public String getRentText() {
        String result = "";
        String ends_in = Theme.getString("ends_in"); // Ends in Label
        if (content == null) return result;
        // rentperiod is in seconds. A missing or non-numeric value is 0, which skips the period
        // text.
        int rentInSec = content.optInt("rentperiod");
        if (rentInSec != 0) {
            // Splits the seconds into whole days, hours and minutes. Example: 200000 s gives day 2
            // (200000 / 86400), leaving 27200 s, which gives hour 7, leaving 2000 s, which gives
            // min 33.
            int day = (int) (rentInSec / (24.0 * 3600.0));
            double restTime = (int) (rentInSec - day * 24.0 * 3600.0);
            int hour = (int) (restTime / 3600.0);
            restTime = (int) (restTime - hour * 3600.0);
            int min = (int) (restTime / 60.0);

            if (BackendProxy.isEdsMode()) {
                // In EDS mode, owned content that is neither kind of series shows you_own_this
                // before any period text is built.
                if (!isSeries() && !isSeriesMovie()
                        && BackendProxy.getInstance().productManager.isOwned(this.getId())) {
                    return Theme.getString("you_own_this");
                } else if (day > 365) {
                    // Rentals of more than a year end with the current year
                    Date rentEnd = new Date();
                    // Rentals over a year show the days left in the current calendar year, not the
                    // real period. Example: day 300 of a 365-day year gives 65 days.
                    int remainingDays = DateUtils.getDaysInYear(rentEnd) - DateUtils.getDayOfYear(rentEnd);
                    boolean handled = false;
                    if (remainingDays >= 0) {
                        String day_in = Theme.getString("day"); // day or days
                        result = ends_in + " " + (remainingDays) + " " + (remainingDays > 1 ? Theme.getString("days") : day_in);
                        handled = true;
                    }
                    if (handled)
                        return result;
                }
            }

            // When SERIES are rented for longer period
            if (day > 30) {
                if (isSeries() || isSeriesMovie()) {
                    day = 30;
                } else {
                    day = 2;
                }
            }

            String min_in = min + " " + Theme.getString("min");
            if (day == 1) {
                result = day + " " + Theme.getString("day");
            } else if (day > 1) {
                result = day + " " + Theme.getString("days");
            }
            // Zero and one hour both use the singular hr label.
            String hour_in = (hour <= 1 ? (hour + " " + Theme.getString("hr")) : (hour + " " + Theme.getString("hrs")));

            // When there is at least one day, only the day text follows ends_in. Otherwise the
            // hour and minute texts are joined straight onto ends_in. Example: 5400 s gives day 0,
            // hour 1, min 30.
            if (day > 0) {
                result = ends_in + " " + result;
            } else {
                result = ends_in + " " + hour_in + min_in;
            }
        }
        // content cannot be null here because of the earlier return. Series, any positive vodtype,
        // and periods over 48 hours keep the text built above. Other items, such as a plain movie
        // with vodtype 0 and no sitcomnum, are reworded as whole hours.
        boolean moreThan48h = rentInSec > (48 * 60 * 60);
        int vodtype = content.optInt("vodtype");
        if ((vodtype == 0 && content.optInt("sitcomnum") > 0) || vodtype > 0 || moreThan48h)
            return result;
        // Example: exactly 172800 s is not over 48 hours, so it becomes 48 with the hrs label
        // after ends_in. A rentperiod of 0 gives 0 with the hr label.
        int hour = (int) (rentInSec / (60.0 * 60.0));
        String hourText = (hour <= 1 ? (hour + " " + Theme.getString("hr")) : (hour + " " + Theme.getString("hrs")));
        result = ends_in + " " + hourText;
        return result;
    }

    // Formats the rent period as days, hours, minutes or seconds
    public String getRentPeriodText() {
        // content must be non-null here. A missing rentperiod reads as 0.
        int rentInSec = content.optInt("rentperiod");
        String min_in = Theme.getString("min");
        String min_ins = Theme.getString("min");
        String hour_in = Theme.getString("hr");
        String hour_ins = Theme.getString("hrs");
        String day_in = Theme.getString("day");
        String day_ins = Theme.getString("days");
        Theme.getString("month");
        Theme.getString("months");
        Theme.getString("year");
        Theme.getString("years");
        // The result is used only when splitDuration returns exactly four parts. Any other length
        // gives an empty string.
        int df[] = DateUtils.splitDuration(rentInSec);
        if (df.length == 4) {
            int days = df[0];
            int hours = df[1];
            int minutes = df[2];
            int seconds = df[3];

            // Only the first non-zero part, in the order days, hours, minutes, is shown, and
            // seconds are shown when all three are zero. Example: parts {0, 2, 5, 0} give 2 with
            // the hrs label, and {0, 0, 0, 1} gives 1 with the second label.
            if (days == 1) {
                return (days + " " + day_in);
            } else if (days > 1) {
                return (days + " " + day_ins);
            } else if (hours == 1) {
                return (hours + " " + hour_in);
            } else if (hours > 1) {
                return (hours + " " + hour_ins);
            } else if (minutes == 1) {
                return (minutes + " " + min_in);
            } else if (minutes > 1) {
                return (minutes + " " + min_ins);
            } else {
                return (seconds + " " + Theme.getString((seconds == 1) ? "second" : "seconds"));
            }
        }
        return "";
    }

    // Identify if content is downloadable
    public boolean canDownload() {
        // Content the product manager does not report as owned can never be downloaded, whatever
        // its flags say.
        if (!BackendProxy.getInstance().productManager.isOwned(getId())) {
            return false;
        }

        // Series use their media entry
        JSONObject contentForDownload = content;
        // A series is judged by its first entry, which getMediaEntry also stamps with the
        // content's authorization.
        if (this.isSeries()) {
            contentForDownload = getMediaEntry();
        }

        if (contentForDownload == null)
            return false;
        JSONArray mediaFiles = contentForDownload.optJSONArray("mediafiles");
        // Only the first media file is looked at. Its isdownload of 1 wins, and any other value
        // falls back to the isdownload flag on the root object.
        if (mediaFiles != null && mediaFiles.length() > 0) {
            JSONObject entry = mediaFiles.optJSONObject(0);
            if (entry != null && entry.has("isdownload") && entry.optInt("isdownload") == 1) {
                return true;
            }
        }
        // Check "isdownload" value in response root
        return contentForDownload.has("isdownload") && contentForDownload.optInt("isdownload") == 1;
    }

    // True if offline data was saved for content
    public boolean isDownloaded() {
        String contentId = getContentIdString();
        // Counts as downloaded when DownloadManager holds a non-empty playback url for this
        // content id.
        String playbackUrl = DownloadManager.getInstance().getPlaybackUrl(contentId);
        return playbackUrl != null && !playbackUrl.isEmpty();
    }

    public String getContentIdString() {
        // Differs from getId only by skipping the has check. A missing id makes getString throw,
        // and the catch gives null.
        if (content != null)
            try {
                return content.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return null;
    }

    public boolean isPauseLiveTv() {
        // A watchlist channel always counts as pause-live-TV. Otherwise the ispltv flag of the
        // channel from getChannel decides.
        if (isWatchlistChannel())
            return true;
        JSONObject channel = getChannel();
        if (channel != null && channel.has("ispltv")) {
            return channel.optInt("ispltv") == 1;
        }
        return false;
    }

    // True if the channel of the content supports TVOD
    public boolean isTvodContent() {
        // Reads only the channel's istvod flag and ignores any istvod on the program itself.
        JSONObject channel = getChannel();
        if (channel != null && channel.has("istvod")) {
            return channel.optInt("istvod") == 1;
        }
        return false;
    }

    // Return true for programs when both the channel and the program have tvod value 1
    public boolean isTvodProgram() {
        // Both the channel and the program must have istvod set to 1. Channels, and channels with
        // a currentProgram, never qualify because isProgramOnly is forced.
        if (this.isProgramOnly()) {
            JSONObject channel = getChannel();
            if (channel != null && channel.has("istvod")) {
                if (channel.optInt("istvod") == 1) {
                    return (content != null && content.has("istvod") && (content.optInt("istvod") == 1));
                }
            }
        }
        return false;
    }

    // Returns true if the end time of a program that is not a recording has passed
    public boolean isExpired() {
        // Recordings are left out and never count as expired. A missing endtime throws
        // JSONException, which is caught and reported as not expired.
        if (isProgramOnly() && !isRecorderContent()) {
            try {
                Date currentTime = new Date();
                Date endtime = DateUtils.parse(content.getString("endtime"));
                if (endtime.before(currentTime)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean isUpcoming() {
        // Unlike isExpired, recordings are not left out. True while the program's starttime is
        // still in the future.
        if (isProgramOnly()) {
            try {
                Date currentTime = new Date();
                Date starttime = DateUtils.parse(content.getString("starttime"));
                if (starttime.after(currentTime)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    // Set the subscription state of the content and its channel
    public void setSubscribed(int issubscribed) {
        if (this.content != null) {
            // The flag is written into content first. For a channel, getChannel returns content
            // itself, so the same object is written twice.
            JsonUtils.putInt(this.content, "issubscribed", issubscribed);
            JSONObject channel = getChannel();
            if (channel != null) {
                JsonUtils.putInt(channel, "issubscribed", issubscribed);
            }
        }
    }

    // For a series or a VOD of type 2 it returns the id of the content itself,
    // for a VOD of type 0 with episodes the "vodid" of its first father VOD,
    // otherwise null
    public String getParentId() {
        if (this.isSeries() || this.isVodTypeTwoContent()) {
            if (content != null && content.has("id")) {
                try {
                    return content.getString("id");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // A series movie names its parent through the vodid of the first fathervodlist element
        // only. Other fathers are ignored.
        if (this.isSeriesMovie()) {
            if (content != null && content.has("fathervodlist")) {
                try {
                    JSONArray fatherVodList = content.getJSONArray("fathervodlist");
                    if (fatherVodList != null && fatherVodList.length() > 0) {
                        JSONObject fatherVod = fatherVodList.getJSONObject(0);
                        if (fatherVod != null && fatherVod.has("vodid")) {
                            return fatherVod.getString("vodid");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public String getCategoryId() {
        // Returns the first category id, or an empty string when there is none. getFirstCategoryId
        // returns null in the same case.
        if (content != null && content.has("categoryIds")) {
            JSONArray categoryIds = content.optJSONArray("categoryIds");
            if (categoryIds != null && categoryIds.length() > 0) {
                return categoryIds.optString(0);
            }
        }
        return "";
    }

    public String getFirstCategoryId() {
        final JSONArray categoryIdArray = getCategoryIdArray();
        if (categoryIdArray != null && categoryIdArray.length() > 0) {
            return categoryIdArray.optString(0);
        }
        return null;
    }

    public String[] getGenres() {
        if (content != null && content.has("genres")) {
            try {
                // The value is split on commas with no trimming, so "Drama, Comedy" gives "Drama"
                // and " Comedy" with the leading space kept.
                String[] genres = content.getString("genres").split(",");
                if (genres != null) {
                    return genres;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean isRecording() {
        // Only the presence of the recorderContent key is tested. isRecorderContent makes the same
        // test.
        return content != null && content.has("recorderContent");
    }

    public boolean isRecorderContent() {
        return content != null && content.has("recorderContent");
    }

    public boolean isRecordingFuture() {
        if (content != null && content.has("recorderContent")) {
            Date now = new Date();
            JSONObject recorderContent = content.optJSONObject("recorderContent");
            // Compares now with the recording's beginTime and is true while the recording has not
            // started yet.
            Date beginTime = DateUtils.parse(recorderContent.optString("beginTime"));
            return now.before(beginTime);
        }
        return false;
    }

    public boolean isDeviceAllowed() {
        // Outside EDS mode every device is allowed, and no device groups are read.
        if (!BackendProxy.isEdsMode()) return true;
        JSONObject contentModel = content;
        if (contentModel == null) return false;
        // For a channel, the channel object from getChannel is checked instead of content.
        if (isChannel()) {
            contentModel = getChannel();
        }

        final String deviceGroupsKey = "deviceGroups";
        if (contentModel != null && contentModel.optJSONArray(deviceGroupsKey) != null) {
            JSONArray deviceGroupJsonArray = contentModel.optJSONArray(deviceGroupsKey);
            // Once a non-empty deviceGroups list exists, this device's terminal type must match an
            // entry in some group's terminalTypes, ignoring case, or the result is false. A
            // missing or empty list falls through and allows the device.
            if (deviceGroupJsonArray.length() > 0) {
                int deviceGroupArrayLength = deviceGroupJsonArray.length();
                // The terminal type is picked from App.instance.isTablet, giving AndroidPad for
                // tablets and AndroidPhone otherwise.
                String terminalType = App.instance.isTablet() ? "AndroidPad" : "AndroidPhone";
                for (int i = 0; i < deviceGroupArrayLength; i++) {
                    JSONObject deviceGroupObj = deviceGroupJsonArray.optJSONObject(i);
                    if (deviceGroupObj != null && deviceGroupObj.has("terminalTypes")) {
                        JSONArray terminalTypesArray = deviceGroupObj.optJSONArray("terminalTypes");
                        if (terminalTypesArray != null && terminalTypesArray.length() > 0) {
                            int terminalTypesArrayLength = terminalTypesArray.length();
                            for (int j = 0; j < terminalTypesArrayLength; j++) {
                                // Iterate over terminalTypesArray and if one of the type match return true
                                String childVal = terminalTypesArray.optString(j);
                                if (childVal.equalsIgnoreCase(terminalType)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }
        }
        Logger.debug(TAG, "Content Name =" + content.optString("name") + ", has no device group. It is supposed that it can be played!");
        return true;
    }

    public float getDuration() {
        // optInt gives 0 for a missing or non-numeric duration. The value is returned as a float
        // so getProgress divides without integer truncation.
        if (this.content != null)
            return this.content.optInt("duration");
        return 0;
    }

    public boolean isChannelSubscribed() {
        if (content != null && content.has("id")) {
            String channelId = content.optString("id");
            // Reads the subscription from the product manager by the content id, not from the
            // issubscribed key in the JSON.
            JSONObject subscriptionState = BackendProxy.getInstance().productManager.getChannelSubscription(channelId);
            if (subscriptionState != null && subscriptionState.has("subscriptionState") && subscriptionState.optInt("subscriptionState") == 1) {
                return true;
            }
        }
        return false;
    }

    public String getVodType() {
        if (this.content != null) {
            // Returns the vodtype as text, or an empty string when the key is missing.
            return content.optString("vodtype");
        }
        return null;
    }

    public boolean isNpvrAllowed() {
        if (content == null) return false;
        // Programs need NPVR on both the channel and the program
        if (getResolvedTypeEnum() == ContentType.KProgram) {
            // The channel is found again through the channel service by getChannelId. Both its
            // isnpvr and the program's isnpvr must be 1.
            JSONObject channel = BackendProxy.getInstance().channelService.findChannel(getChannelId());
            if (channel != null && channel.has("isnpvr") && channel.optInt("isnpvr") == 1) {
                return content != null && content.has("isnpvr") && (content.optInt("isnpvr") == 1);
            }
            return false;
        }
        // Items that are not programs, channels included, rely only on their own isnpvr flag.
        return content != null && content.has("isnpvr") && (content.optInt("isnpvr") == 1);
    }

    public JSONObject getRecorderContent() {
        if (content != null && content.has("recorderContent")) {
            return content.optJSONObject("recorderContent");
        }
        return null;
    }

    public String getRecordBeginTime() {
        String beginTime = null;
        // isRecording already shows the key exists. The null check covers a recorderContent value
        // that is not an object.
        if (isRecording() && getRecorderContent() != null && getRecorderContent().has("beginTime")) {
            beginTime = getRecorderContent().optString("beginTime");
        }
        return beginTime;
    }

    public String getRecordEndTime() {
        String endTime = null;
        if (isRecording() && getRecorderContent() != null && getRecorderContent().has("endTime")) {
            endTime = getRecorderContent().optString("endTime");
        }
        return endTime;
    }

    public String getRecordingMediaId() {
        if (isRecording() && getRecorderContent() != null && getRecorderContent().has("mediaId")) {
            return getRecorderContent().optString("mediaId");
        }
        return null;
    }

    public String getProgramIdRecorded() {
        JSONObject recorderContent = getRecorderContent();
        if (recorderContent != null && recorderContent.has("programId")) {
            return recorderContent.optString("programId");
        }
        return null;
    }

    public String getPvrId() {
        JSONObject recorderContent = getRecorderContent();
        if (recorderContent != null && recorderContent.has("pvrId")) {
            return recorderContent.optString("pvrId");
        }
        return null;
    }

    // Returns the recording name without the date part
    public String getPvrName() {
        String pvrName = null;
        String beginTime = null;
        String pvrStartTime = "";
        if (content == null) {
            return "";
        }

        // Name and beginTime inside recorderContent take priority. The root pvrName and beginTime
        // are used only when recorderContent has no pvrName.
        JSONObject recorderContent = content.optJSONObject("recorderContent");
        if (recorderContent != null && recorderContent.has("pvrName")) {
            pvrName = recorderContent.optString("pvrName");
            if (recorderContent.has("beginTime")) {
                beginTime = recorderContent.optString("beginTime");
            }
        } else if (content.has("pvrName")) {
            pvrName = content.optString("pvrName");
            if (content.has("beginTime")) {
                beginTime = content.optString("beginTime");
            }
        }

        if (beginTime != null && pvrName != null) {
            Date date = DateUtils.parse(beginTime);
            // The begin date is printed as yyyy-MM-dd and everything from its first occurrence in
            // the name onward is cut off. Example: "Match " followed by that date becomes "Match
            // ", keeping the space.
            pvrStartTime = DateUtils.format(date, "yyyy-MM-dd");
            if (pvrName.contains(pvrStartTime)) {
                pvrName = pvrName.substring(0, pvrName.indexOf(pvrStartTime));
            }

        }

        return ((pvrName != null) ? pvrName : "");
    }

    public String getRecorderId() {
        JSONObject recorderContent = getRecorderContent();
        if (recorderContent != null && recorderContent.has("id")) {
            return recorderContent.optString("id");
        }
        return null;
    }

    // Check to see if VODs has media files
    public boolean hasMediaFiles() {
        // A series is checked through its first entry. Other content uses its own mediafiles,
        // which must be a non-empty array.
        JSONObject contentForSeries = isSeries() ? this.getMediaEntry() : content;
        if(contentForSeries == null)
            return false;
        JSONArray mediaFiles = contentForSeries.optJSONArray("mediafiles");
        return (mediaFiles != null && mediaFiles.length() > 0);
    }

    // Picks the play url of the channel, preferring the part with "servicetype=1"
    public void resolvePlayUrl() {
        playUrl = null;
        try {
            JSONObject eventContent = null;
            // Unforced type, so a channel with a currentProgram resolves as KProgram and its
            // channel is looked up again through getChannelId.
            ContentType contentType = getContentType(false);
            if (contentType == ContentType.KChannel) {
                eventContent = content;
            } else if (contentType == ContentType.KProgram) {
                String channelId = getChannelId();
                eventContent = BackendProxy.getInstance().channelService.findChannel(channelId);
            }

            if (eventContent != null && eventContent.has("playurl")) {
                String epgPlayUrl = eventContent.getString("playurl");
                if (epgPlayUrl != null) {
                    // Pause-live-TV channels keep the whole playurl, including any | separators.
                    if (isPauseLiveTv()) {
                        playUrl = epgPlayUrl;
                    } else {
                        // The url is split on |, and the first part containing servicetype=1 after
                        // position 0 is chosen. Example: "a|b?servicetype=1|c" picks the second
                        // part, and with no match the first part is used.
                        String[] split = epgPlayUrl.split("\\|");
                        if (split != null) {
                            String match = null;
                            for (int i = 0; i < split.length; i++) {
                                if (split[i].indexOf("servicetype=1") > 0) {
                                    match = split[i];
                                    break;
                                }
                            }
                            playUrl = (match == null) ? split[0] : match;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getChannelNumber() {
        try {
            if (content != null) {
                // getString throws when channo is missing, and the catch turns that into an empty
                // string.
                if (getResolvedTypeEnum() == ContentType.KChannel) {
                    return content.getString("channo");
                }
                if (getResolvedTypeEnum() == ContentType.KProgram) {
                    String channelId = getChannelId();
                    // A program's number comes from its channel, found by getChannelId through the
                    // channel service.
                    JSONObject parentChannel = BackendProxy.getInstance().channelService.findChannel(channelId);
                    if (parentChannel != null) {
                        return parentChannel.getString("channo");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getMediaIdForChannel() {
        try {
            if (content != null) {
                // Channels read their own mediaid. Programs read the mediaid of their looked-up
                // channel.
                if (getResolvedTypeEnum() == ContentType.KChannel && content.has("mediaid")) {
                    return content.getString("mediaid");
                }
                if (getResolvedTypeEnum() == ContentType.KProgram) {
                    String channelId = getChannelId();
                    JSONObject channel = BackendProxy.getInstance().channelService.findChannel(channelId);
                    if (channel != null && channel.has("mediaid")) {
                        return channel.getString("mediaid");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    public String getChannelId() {
        String channelId = "";
        try {
            if (content != null) {
                // The lower-case channelid key wins over channelId. Only a forced KChannel with
                // neither key falls back to its own id, and anything else gives an empty string.
                if (content.has("channelid")) {
                    channelId = content.getString("channelid");
                } else if (content.has("channelId")) {
                    channelId = content.getString("channelId");
                } else if (getResolvedTypeEnum() == ContentType.KChannel) {
                    channelId = getId();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channelId;
    }

    // This will return title to show at the top like channel no and name
    // such as 7.The National
    public String getTitleWithChannel() {
        String channelNo = getChannelNumber();
        String programName = getDisplayTitle();
        String fullTitle = "";
        // Neither helper returns null, so the title is always built. It comes out as ". " when
        // both the number and the name are empty.
        if (channelNo != null && programName != null) {
            fullTitle = channelNo.concat(". ").concat(programName);
        }
        return fullTitle;
    }

    public String getProgramTimeAt(long position) {
        String result = "";
        if (content != null) {
            if (content.has("programs")) {
                try {
                    JSONArray programArray = content.getJSONArray("programs");
                    JSONObject currentProgram;
                    for (int i = 0; i < programArray.length(); i++) {
                        currentProgram = programArray.getJSONObject(i);
                        // getLong throws when startDate or endDate is missing. The catch stops the
                        // search and returns what was found so far, which is empty.
                        Long startTimeMillis = currentProgram.getLong("startDate");
                        Long endTimeMillis = currentProgram.getLong("endDate");

                        // Both ends of the range count as inside, and the first program that
                        // matches ends the loop even if it has no starttime.
                        if (position >= startTimeMillis && position <= endTimeMillis) {
                            if (currentProgram.has("starttime")) {
                                String startTimeDate = currentProgram.getString("starttime");
                                String endTimeDate = currentProgram.getString("endtime");

                                startTimeDate = DateUtils.reformatTimeOfDay(startTimeDate, "yyyyMMddHHmmss");
                                endTimeDate = DateUtils.reformatTimeOfDay(endTimeDate, "yyyyMMddHHmmss");
                                String programName = currentProgram.getString("name");

                                // Builds the reformatted start, a dash, the reformatted end, then
                                // " | " and the program name.
                                result = startTimeDate + "-" + endTimeDate + " | " + programName;
                            }

                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public String getIntroduction() {
        String introduction = "";
        if (content == null) return introduction;
        try {
            // A channel shows its current program's introduce when that is non-empty, and
            // otherwise its own introduce.
            if (isChannel()) {
                JSONObject program = getCurrentProgram();
                if (program != null && !program.optString("introduce").isEmpty()) {
                    return program.optString("introduce");
                }
            }
            if (content.has("introduce")) {
                introduction = content.getString("introduce");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return introduction;
    }

    public String getActors() {
        String actorString = Theme.getString("not_available");
        try {
            // content must be non-null. When every actor name contains Arabic, joinNames returns
            // an empty string, not the not_available text.
            if (content.has("cast")) {
                JSONObject md = content.getJSONObject("cast");
                if (md.has("actor")) {
                    actorString = joinNames(md.getString("actor"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return actorString;
    }

    public boolean isOfflineContent() {
        return this.content != null && this.content.has("isOfflineContent") &&
                this.content.optInt("isOfflineContent") == 1;
    }

    public String getProgramId() {
        // Uses getCurrentProgram, so a channel gives its current program's id and a program gives
        // its own id. The result is empty when neither applies.
        JSONObject program = this.getCurrentProgram();
        if (program != null) {
            return program.optString("id");
        }
        return "";
    }

    public boolean isSubscribed() {
        // A placeholder program takes its subscription from the channel. Everything else needs its
        // own issubscribed set to 1.
        if (!isPlaceholderProgram()) {
            return content != null && content.has("issubscribed") && (content.optInt("issubscribed") == 1);
        } else {
            return isSubscribedContent();
        }
    }

    public boolean isSubscribedContent() {
        JSONObject channelData = getChannel();
        return channelData != null && channelData.has("issubscribed") && channelData.optInt("issubscribed") == 1;
    }

    // True if the series is in the locally saved subscribed series
    public boolean isSubscribedSeries() {
        if (!isSeries() && !isSeriesMovie()) return false;
        // Reads the subscribed_series preference as a JSON array of objects with an id, saved
        // elsewhere. A parse failure is logged and treated as no series.
        String prefsJson = PrefsHelper.getString("subscribed_series");
        if (prefsJson != null) {
            JSONArray seriesIds = null;
            try {
                seriesIds = JsonUtils.parseArray(prefsJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (seriesIds != null && seriesIds.length() > 0) {
                int size = seriesIds.length();
                for (int i = 0; i < size; i++) {
                    // Each saved element is compared with getId as a string, and the first match
                    // ends the search.
                    String id = seriesIds.optJSONObject(i).optString("id");
                    if (this.getId() != null && this.getId().equals(id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // "isRented" cannot be fetched realtime from server, so it is needed to be saved locally
    public boolean isRented() {
        // Rentals are kept in the rented_movies preference as objects with an id and an endDate.
        String prefsJson = PrefsHelper.getString("rented_movies");
        Date currentTime = new Date();
        if (prefsJson != null) {
            JSONArray rentedMovies = JsonUtils.parseArray(prefsJson);
            if (rentedMovies != null && rentedMovies.length() > 0) {
                int size = rentedMovies.length();
                for (int i = 0; i < size; i++) {
                    JSONObject jsonObject = rentedMovies.optJSONObject(i);
                    String id = jsonObject.optString("id");
                    if (this.getId() != null && this.getId().equals(id)
                            && currentTime.before(DateUtils.parse(jsonObject.optString("endDate")))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // This will fetch the current program of the channel if type is channel
    public JSONObject getCurrentProgram() {
        // watchlist support
        if (isWatchlistChannel() && content.optJSONArray("watchlistPrograms") != null && content.optJSONArray("watchlistPrograms").length() > 0) {
            // For a watchlist channel with saved watchlist programs, the selection from
            // selectWatchlistProgram is returned as is, even when it is null because no program is
            // subscribed.
            return this.selectWatchlistProgram();
        }
        // Forced type, so a channel returns its currentProgram and a program returns itself.
        // Anything else gives null.
        ContentType type = getContentType(true);
        if (type == ContentType.KChannel) {
            if (hasCurrentProgram()) {
                try {
                    return content.getJSONObject("currentProgram");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } else if (type == ContentType.KProgram) {
            return content;
        }
        return null;
    }

    public boolean hasCurrentProgram() {
        return this.content != null && this.content.has("currentProgram");
    }

    // Uses "playEnable" of the recording, then of the content; true if neither has it
    public boolean isPlayEnabled() {
        // A recording's own playEnable wins when present. Otherwise the content's flag is used,
        // and when neither exists playing is allowed.
        if (this.isRecorderContent()) {
            JSONObject recording = getRecorderContent();
            if (recording != null && recording.has("playEnable"))
                return recording.optInt("playEnable") == 1;
        }

        if (content != null && content.has("playEnable"))
            return (content.optInt("playEnable") == 1);
        return true;
    }

    // True if the recording can be played; recordings of two minutes or less cannot
    public boolean canPlayRecording() {
        if (!isPlayEnabled()) {
            return false;
        }
        if (isRecording() && getRecorderContent().has("pvrId")) {
            JSONObject recording = getRecorderContent();
            Date beginTime = DateUtils.parse(recording.optString("beginTime"));
            // An ongoing recording is measured up to now, and an ended one up to its endTime.
            Date endTime = new Date();
            if (isRecordingEnded()) {
                endTime = DateUtils.parse(recording.optString("endTime"));
            }
            // Example: a recording that started 90 s ago gives 90000 ms, which is within 120000
            // ms, so the method returns false. An end at or before the begin skips this check and
            // returns true.
            if (endTime.getTime() > beginTime.getTime() && Math.abs(endTime.getTime() - beginTime.getTime()) <= 120000L) {
                return false;
            }
        }
        return true;
    }

    // True if the content is marked as EST with value 1
    public boolean isEstEnabled() {
        if (!Theme.hideEst) {
            // Either spelling of the key counts, and a spelling that is missing reads as 0 through
            // optInt. Theme.hideEst makes the method return false without reading content.
            return content != null && (content.has("isEST") || content.has("isEst")) && (content.optInt("isEST") == 1 || content.optInt("isEst") == 1);
        }
        return false;
    }

    // True if the content is marked as EST with value 0
    public boolean isEstDisabled() {
        if (!Theme.hideEst) {
            // Tests the same two spellings for the value 0, and Theme.hideEst likewise forces
            // false.
            return content != null && (content.has("isEST") || content.has("isEst")) && (content.optInt("isEST") == 0 || content.optInt("isEst") == 0);
        }
        return false;
    }

    // True if the content is a promotion, read from "extensionInfo"
    public boolean isPromotion() {
        // Outside EDS mode nothing is a promotion. Otherwise the first extensionInfo element with
        // the key isPromotion decides, through its value of 1.
        if (!BackendProxy.isEdsMode()) {
            return false;
        }
        if (content != null && content.optJSONArray("extensionInfo") != null) {
            JSONArray extensionInfo = content.optJSONArray("extensionInfo");
            int length = extensionInfo.length();
            for (int i = 0; i < length; i++) {
                JSONObject info = extensionInfo.optJSONObject(i);
                if (info != null && info.optString("key").equals("isPromotion")) {
                    return info.optInt("value") == 1;
                }
            }
        }
        return false;
    }

    // Return the status like FREE / Subscribed / SXXEXX etc
    public String getStatusText() throws JSONException {
        return getStatusText(false);
    }

    // Returns the product for the authorization or for the content
    public JSONObject getProductInfo() {
        if (content != null) {
            JSONObject authorization = content.optJSONObject("authorization");
            // A non-empty productId in authorization picks the product directly. Otherwise the
            // product is looked up by the content id.
            if (authorization != null && authorization.has("productId")) {
                String productId = authorization.optString("productId");
                if (productId != null && !productId.isEmpty()) {
                    return BackendProxy.getInstance().productManager.getProduct(productId);
                }
            }
            return BackendProxy.getInstance().productManager.getProductByContentId(getId());
        }
        return null;
    }

    // Returns the device id of the content or of its product
    public String getDeviceId() {
        // A deviceId on the content wins. Otherwise the content id is used as a product id to read
        // the product's deviceId, and the result is empty when neither exists.
        if (content != null && content.has("deviceId")) {
            return content.optString("deviceId");
        }
        if (content != null && !content.optString("id").isEmpty()) {
            JSONObject product = BackendProxy.getInstance().productManager.getProduct(content.optString("id"));
            if (product != null && product.has("deviceId")) {
                return product.optString("deviceId");
            }
        }
        return "";
    }

    public void setDeviceId(String deviceId) {
        // Null values are ignored, and an existing deviceId is replaced.
        if (content != null && deviceId != null) {
            JsonUtils.putString(content, "deviceId", deviceId);
        }
    }


    // Return the status like FREE / Subscribed / SXXEXX etc
    public String getStatusText(boolean later) throws JSONException {
        if (content == null) return "";
        // Downloaded items are checked in the order purchased, rented, monthly subscribed, and the
        // first true flag gives the label. With no flag the label is empty.
        if (isOfflineContent()) {
            if (content.has("isPurchased") && content.optBoolean("isPurchased")) {
                return Theme.getString("purchased_small");
            } else if (content.has("isRented") && content.optBoolean("isRented")) {
                return Theme.getString("rented");
            } else if (content.has("isMonthlySubscribed") && content.optBoolean("isMonthlySubscribed")) {
                return Theme.getString("subscribed");
            }
            return "";
        }
        ContentType contentType = getContentType(true);
        switch (contentType) {
            case KChannel:
                // A channel shows its current program's name. getString throws JSONException to
                // the caller when name is missing, as the method declares.
                if (content.has("currentProgram"))
                    return content.getJSONObject("currentProgram").getString("name");
                return content.getString("name");
            case KProgram:
                return content.getString("name");
            case KMovie: {
                boolean isRented = isRented();
                boolean isSubscribed = isSubscribed();

                if (isSubscribed || isRented) {
                    // Owned content that is not a promotion shows you_own_this, before any rent
                    // text.
                    if (BackendProxy.getInstance().productManager.isOwned(getId()) && !isPromotion()) {
                        return Theme.getString("you_own_this");
                    }
                    int rentPeriod = content.optInt("rentperiod");
                    isSeriesMovie();
                    isSeries();
                    // A rentperiod of 0 means no end to show, so the label is empty, except for a
                    // series movie, which goes on to getRentText.
                    if (rentPeriod == 0 && !isSeriesMovie()) {
                        return "";
                    }
                    if (isPromotion()) {
                        return Theme.getString("prebooked");
                    }
                    return getRentText();
                } else {
                    if (isPromotion()) {
                        return Theme.getString("coming_soon");
                    } else {
                        // A price of -1 shows no price. Any other value, including a missing price
                        // read as 0, goes to getPriceText.
                        if (content.optInt("price") == -1) {
                            return "";
                        } else {
                            return getPriceText(later);
                        }
                    }
                }
            }
            default:
                return content.getString("name");
        }
    }

    public String getEpisodeInfo() {
        return getEpisodeInfo(false);
    }

    public String getEpisodeInfo(boolean simple) {
        String episodeText = "";
        String season = Theme.getString("season");
        String episode = Theme.getString("episode");
        if (content != null) {
            try {
                // Programs and recorded channels show their time range
                if (content.has("channelid") || (isChannel() && isRecording())) {
                    Date startTime;
                    Date endTime;
                    // Recordings take their times from recorderContent. Programs use starttime and
                    // endtime, and getString throws when those are missing, which is caught and
                    // gives an empty string.
                    if (this.isRecording() && getRecorderContent() != null) {
                        startTime = DateUtils.parse(this.getRecordBeginTime());
                        endTime = DateUtils.parse(this.getRecordEndTime());
                    } else {
                        startTime = DateUtils.parse(content.getString("starttime"));
                        endTime = DateUtils.parse(content.getString("endtime"));
                    }
                    if (isChannel() && isRecording()) {
                        episodeText = DateUtils.formatRecordingRange(startTime, endTime, this.isRecording());
                    } else {
                        // Programs show the channel name as first line
                        JSONObject channeljsonobject = this.getChannel();
                        if (channeljsonobject != null) {
                            // A program whose channel is known shows the channel name, a line
                            // break, then the range.
                            episodeText = channeljsonobject.getString("name") + "\n" +
                                    DateUtils.formatRecordingRange(startTime, endTime, this.isRecording());
                        } else {
                            episodeText = DateUtils.formatRange(startTime, endTime);
                        }
                    }
                    return episodeText;
                } else {
                    int subNum = (content.has("subNum") ? content.getInt("subNum") : 0);
                    // Both numbers must be above 0. Example: seasonNum 2 and subNum 5 give the
                    // season label, 2, the episode label, 5.
                    int sessionNum = (content.has("seasonNum") ? content.getInt("seasonNum") : 0);

                    // Movies show their status text instead, with simple passed on as the later
                    // flag of getStatusText.
                    if (getType().equals(ContentType.KMovie)) {
                        return getStatusText(simple);
                    } else {
                        if (sessionNum > 0 && subNum > 0) {
                            episodeText = season + " " + sessionNum + " " + episode + " " + subNum;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return episodeText;
    }

    public String getDisplayName() {
        if (content != null && content.has("recorderContent")) {
            // A recorded program keeps its own name. Other recordings use the pvrName with the
            // date cut off, when that is not empty.
            if (content.optString("type").equals("PROGRAM")) {
                if (content != null && content.has("name") && (content.optString("name") != null)) {
                    return content.optString("name");
                }
            }
            String pvrName = this.getPvrName();
            if (!pvrName.isEmpty()) {
                return pvrName;
            }
        }
        if (content != null && content.has("name") && (content.optString("name") != null)) {
            return content.optString("name");
        }
        return "";
    }

    public String getDisplayTitle() {
        if (isChannel()) {
            if (content != null && content.has("name")) {
                return content.optString("name");
            }
        }
        // A program shows its channel's name here, not its own name. Items that are neither
        // channel nor program give an empty string.
        if (isProgram()) {
            JSONObject channel = getChannel();
            if (channel != null && channel.has("name")) {
                return channel.optString("name");
            }
        }
        return "";
    }

    public JSONObject getChannel() {
        if (content != null) {
            // Checked in order: a channelid looks up the channel, a forced KChannel returns
            // content itself, and a recording uses the channelId in recorderContent.
            if (content.has("channelid")) {
                return BackendProxy.getInstance().channelService.findChannel(JsonUtils.getString(content, "channelid"));
            }
            if (getResolvedTypeEnum() == ContentType.KChannel) {
                return content;
            }
            if (content.has("recorderContent")) {
                JSONObject recordingContent = content.optJSONObject("recorderContent");
                if (recordingContent.has("channelId")) {
                    return BackendProxy.getInstance().channelService.findChannel(recordingContent.optString("channelId"));
                }
            }
        }
        return null;
    }

    // Returns the logo url of the channel, or its poster if the logo has no url
    public String getChannelLogoUrl() {
        JSONObject channel = getChannel();
        if (channel != null && channel.has("logo")) {
            // The logo url wins. The picture poster is used only when the logo object has no url.
            JSONObject logo = channel.optJSONObject("logo");
            if (logo != null && logo.has("url")) {
                return logo.optString("url");
            }
            if (channel.has("picture")) {
                JSONObject picture = channel.optJSONObject("picture");
                if (picture != null && picture.has("poster")) {
                    return picture.optString("poster");
                }
            }
        }
        return null;
    }

    public boolean isRecordingEnded() {
        if (this.content != null && this.content.has("recorderContent")) {
            Date now = new Date();
            JSONObject recorderContent = this.content.optJSONObject("recorderContent");
            // True once the recording's endTime is before now. Content without recorderContent
            // returns false.
            Date notificationDate = DateUtils.parse(recorderContent.optString("endTime"));
            return notificationDate.before(now);
        } else {
            return false;
        }
    }

    // Checks to see if the content contains a restricted one
    public boolean isRatingBlocked() {
        if (content != null && content.has("ratingid")) {
            ProfileModel profileData = BackendProxy.getInstance().accountInfo;
            String levels = "";
            if (profileData != null) {
                levels = profileData.getLevels();
                // Example: profile levels "12" and ratingid 16 block the content, and ratingid 12
                // does not. Missing or non-numeric levels never block.
                if (JsonUtils.isNumeric(levels)) {
                    return (Integer.parseInt(levels)) < getRatingId();
                }
            }
        }
        return false;
    }

    // Returns the rating id of the content, 0 if missing
    public int getRatingId() {
        if (content != null && content.has("ratingid")) {
            return content.optInt("ratingid");
        }
        return 0;
    }

    public JSONArray getWatchlistPrograms() {
        // A watchlist channel returns its watchlistPrograms. Other content returns programs, or
        // null when it has neither.
        if (isWatchlistChannel() && content.has("watchlistPrograms")) {
            return content.optJSONArray("watchlistPrograms");
        } else if (content != null && content.has("programs")) {
            try {
                return content.getJSONArray("programs");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean isWatchlistChannel() {
        // The channel comes from getChannel, so a program or recording on that channel also counts
        // as watchlist content.
        JSONObject channelData = getChannel();
        // Allowed channel numbers 100 only
        return channelData != null && channelData.has("channo") && channelData.optInt("channo") == 100;
    }

    public JSONObject selectWatchlistProgram() {
        boolean hasSavedWatchlistprogram = this.isWatchlistChannel() && content.optJSONArray("watchlistPrograms") != null && content.optJSONArray("watchlistPrograms").length() > 0;
        if (hasSavedWatchlistprogram) {
            // The saved selection is reused only while it is still subscribed, and it is copied
            // into currentProgram so getProgress and loadImages read it.
            if (content.optJSONObject("currentWatchlistProgram") != null) {
                JSONObject saveWatchlistProgram = content.optJSONObject("currentWatchlistProgram");
                if (saveWatchlistProgram.optInt("issubscribed") == 1) {
                    JsonUtils.putObject(content, "currentProgram", saveWatchlistProgram);
                    return saveWatchlistProgram;
                }
            }
            JSONArray watchlistprogramArray = content.optJSONArray("watchlistPrograms");
            int size = watchlistprogramArray.length();
            // Otherwise the first subscribed program is saved as both currentWatchlistProgram and
            // currentProgram. When none is subscribed, null is returned and nothing is written.
            for (int i = 0; i < size; i++) {
                JSONObject program = watchlistprogramArray.optJSONObject(i);
                if (program.optInt("issubscribed") == 1) {
                    JsonUtils.putObject(content, "currentWatchlistProgram", program);
                    JsonUtils.putObject(content, "currentProgram", program);
                    return program;
                }
            }
        }
        return null;
    }

    public boolean isChannel() {
        return getResolvedTypeEnum() == ContentType.KChannel;
    }

    public String getSitcomNum() {
        if (content != null && content.has("sitcomnum")) {
            return content.optString("sitcomnum");
        }
        return null;
    }

    public String getContentTypeName() {
        if (content != null) {
            // Unlike getContentType, this also falls back to contenttype when type is empty, and
            // returns the raw name, not an enum.
            String typeName = content.optString("type"); // Channels use "contenttype"
            if (typeName.isEmpty() || JsonUtils.isNumeric(typeName)) {
                if (content.has("contenttype")) {
                    typeName = content.optString("contenttype");
                }
            }
            return typeName;
        }
        return null;
    }

    public boolean hasFatherVod() {
        return hasFatherVodList(content);
    }

    public JSONArray getFatherVodArray() {
        return getFatherVodList(content);
    }

    public String getDirectors() {
        String directorString = Theme.getString("not_available");
        try {
            // Unlike getActors, null content is allowed here and gives the not_available text.
            if (content != null && content.has("cast")) {
                JSONObject md = content.getJSONObject("cast");
                if (md.has("director")) {
                    directorString = joinNames(md.getString("director"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return directorString;
    }

    // Returns the year part of "producedate"
    public String getProductionYear() {
        if (content != null && content.has("producedate")) {
            try {
                // Returns the text before the first dash, or the whole value when it has no dash.
                return content.getString("producedate").split("-")[0];
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    // Returns the first entry with the authorization of the content
    public JSONObject getMediaEntry() {
        // Each call copies the content's authorization into entries[0], so later reads of that
        // entry carry it.
        JSONObject entry = JsonUtils.getObject(entries, 0);
        if (this.content != null && this.content.optJSONObject("authorization") != null) {
            JsonUtils.putObject(entry, "authorization", content.optJSONObject("authorization"));
        }
        return entry;
    }

    public String getPlayableMediaId() {
        // Channels, and programs on air now, have no playable media id unless the item is a
        // watchlist channel.
        if (isNowOnAir() && !isWatchlistChannel()) {
            return null;
        }
        JSONArray mediaFiles;
        if (this.isWatchlistChannel()) {
            JSONObject currentProgram = getCurrentProgram();
            // A watchlist channel plays its selected program only when that program is typed VOD
            // or VIDEO_VOD and has a first media file.
            if (currentProgram == null || (!currentProgram.optString("type").equals("VIDEO_VOD") && !currentProgram.optString("type").equals("VOD"))) {
                return null;
            }
            mediaFiles = currentProgram.optJSONArray("mediafiles");
            if (mediaFiles == null || mediaFiles.length() <= 0 || mediaFiles.optJSONObject(0) == null) {
                return null;
            }
        } else {
            if (isExpired() && !hasMediaFiles()) return null;
            if (!hasMediaFiles()) return null;
            // hasMediaFiles has already shown a non-empty mediafiles array on the same object
            // chosen here.
            JSONObject contentForSeries = this.isSeries() ? this.getMediaEntry() : content;
            mediaFiles = contentForSeries.optJSONArray("mediafiles");
        }
        return mediaFiles.optJSONObject(0).optString("id");
    }

    public int getEncryptType() {
        if (content == null) return -1;
        // Reads only the content's own first media file, not a series entry. The result is -1 when
        // encrypt is missing.
        JSONArray mediaFiles = content.optJSONArray("mediafiles");
        if (mediaFiles != null && mediaFiles.length() > 0) {
            JSONObject mediaFile = mediaFiles.optJSONObject(0);
            if (mediaFile != null && mediaFile.has("encrypt")) {
                return mediaFile.optInt("encrypt");
            }
        }
        return -1;
    }

    // Return content language list
    public String getLanguagesText() {
        String languages = (content != null && content.has("languages")) ? content.optString("languages") : "";
        return formatNameList(languages);
    }

    // Provide the filter value for quality
    public String getQualityText() {
        String quality = "";
        JSONArray mediaFiles = this.getMediaFiles();
        if (mediaFiles != null && mediaFiles.length() > 0) {
            // Only the first media file's nDefinition is used. -1, a missing value and anything
            // outside 0 to 2 give an empty string.
            int nDefinition = mediaFiles.optJSONObject(0).optInt("nDefinition");
            switch (nDefinition) {
                case -1:
                    break;
                case 0:
                    quality = Theme.getString("sd_quality"); // SD
                    break;
                case 1:
                    quality = Theme.getString("hd_quality"); // HD
                    break;
                case 2:
                    quality = Theme.getString("4k_quality"); // 4K
                    break;
            }
        }
        return quality;
    }

    public boolean hasClipFiles() {
        // A series with entries is checked through entries[0] directly, without the authorization
        // copy that getMediaEntry makes.
        JSONObject contentClips = isSeries() && entries != null && entries.length() > 0 ? entries.optJSONObject(0) : content;
        return hasClipFiles(contentClips);
    }

    public void setEndTime(String endtime) {
        // Only a recording's endTime inside recorderContent is replaced. Other content is left
        // untouched.
        if (isRecording() && getRecorderContent() != null) {
            JSONObject recorderContent = getRecorderContent();
            JsonUtils.putString(recorderContent, "endTime", endtime);
        }
    }

    public String getRentPeriod() {
        if (content != null) {
            return content.optString("rentperiod");
        }
        return null;
    }

    public JSONArray getMediaFiles() {
        JSONObject contentForSeries = isSeries() ? this.getMediaEntry() : content;
        if (contentForSeries != null) {
            return contentForSeries.optJSONArray("mediafiles");
        }
        return null;
    }

    public String getEndTime() {
        String endTime = ""; // Invalid date
        try {
            // A channel reports its current program's endtime. Otherwise the content's own endtime
            // is used, and the result is empty when there is none.
            if (isChannel()) {
                JSONObject currentProgram = getCurrentProgram();
                if (currentProgram != null && currentProgram.has("endtime")) {
                    return currentProgram.optString("endtime");
                }
            }
            if (this.content != null && this.content.has("endtime")) {
                endTime = content.getString("endtime");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return endTime;
    }

    public String getStartTime() {
        String startTime = ""; // Invalid date
        try {
            // Same order as getEndTime: a channel's current program first, then the content's own
            // starttime.
            if (isChannel()) {
                JSONObject currentProgram = getCurrentProgram();
                if (currentProgram != null && currentProgram.has("starttime")) {
                    return currentProgram.optString("starttime");
                }
            }
            if (content != null && content.has("starttime")) {
                startTime = content.getString("starttime");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return startTime;
    }

    public Date getStartDate() {
        // An empty start time gives null without calling parse.
        return (!this.getStartTime().isEmpty()) ? DateUtils.parse(this.getStartTime()) : null;
    }

    public Date getEndDate() {
        return DateUtils.parse(this.getEndTime());
    }

    public String getSubtitles() {
        String subtitlesValue = (content != null && content.has("subtitles")) ? content.optString("subtitles") : "";
        return formatNameList(subtitlesValue);
    }

    public JSONArray getLanguages() {
        JSONArray lang_array = new JSONArray();
        if (content != null && content.has("languages")) {
            if (!content.optString("languages").equals("")) {
                // Each comma-separated code becomes an object whose name is the theme string for
                // that code, with value and code both kept as the raw code. An empty value gives
                // an empty array.
                String[] lang_items = content.optString("languages").split(",");
                for (String m : lang_items) {
                    JSONObject temp = new JSONObject();
                    JsonUtils.putString(temp, "name", Theme.getString(m));
                    JsonUtils.putString(temp, "value", m);
                    JsonUtils.putString(temp, "code", m);
                    JsonUtils.add(lang_array, temp);
                }
            }
        }
        return lang_array;
    }

    /**
     * Format the price of the package
     *
     * @param priceInCents: price for the package
     * @return formatted price
     */
    public String formatPackagePrice(int priceInCents) {
        // Example: 1999 cents gives "19.99" in place of $price. Locale.ENGLISH keeps the dot as
        // the decimal separator on every device.
        String price = String.format(Locale.ENGLISH, "%.2f", priceInCents / 100f);
        return Theme.getString("package_price").replace("$price", price);
    }


    public String getPriceText(boolean fromPrice) {
        int vodType = 0;
        try {
            if (content != null && content.has("authorization")) {
                JSONObject authorization = content.optJSONObject("authorization");
                if (authorization != null) {
                    // An authorization with exactly one timelist element switches the label to the
                    // package_price text.
                    if (authorization.has("timelist") && authorization.optJSONArray("timelist").length() == 1)
                        vodType = 1;
                }
            }
            if ((content != null) && (content.has("price")) && (content.getString("price") != null)) {
                String priceKey = (vodType == 0) ? "vod_price" : "package_price";
                String priceText = Theme.getString(priceKey);
                // fromPrice replaces either label with the starting_vod_price text.
                if (fromPrice) priceText = Theme.getString("starting_vod_price");

                String priceStr = content.optString("price");
                try {
                    // The price is read as a decimal amount, not as cents. Example: "25" gives
                    // "25.00". Zero, negative and non-numeric prices give an empty string.
                    double price = Double.parseDouble(priceStr);
                    if (price > 0) {
                        priceStr = String.format(Locale.ENGLISH, "%.2f", price);
                        return priceText.replace("$price", priceStr);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public String formatVodPrice(int priceInCents) {
        // Takes cents, unlike getPriceText, which reads the price as an amount. Example: 500 gives
        // "5.00" in the vod_price text.
        String priceString = String.format(Locale.ENGLISH, "%.2f", priceInCents / 100f);
        return Theme.getString("vod_price").replace("$price", priceString);
    }

    public String getOrderTimeText() {
        if (content != null && content.has("ordertime")) {
            String orderTime = content.optString("ordertime");
            if (orderTime != null) {
                Date orderDate = DateUtils.parse(orderTime);
                String simpleTimeFormat = "dd MMM yyyy";
                int year = Calendar.getInstance().get(Calendar.YEAR);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(orderDate);
                // The year is left out when it equals the current year. SimpleDateFormat uses the
                // device's default locale for the month name.
                if (calendar.get(Calendar.YEAR) == year) {
                    // The year is hidden when it equals the current year
                    simpleTimeFormat = "dd MMM";
                }
                return new SimpleDateFormat(simpleTimeFormat).format(orderDate);
            }
        }
        return "";
    }

    public String getPriceLabel() {
        String label = "";
        double rate = 0;
        // content must be non-null. optDouble prints with a decimal part, so a price of 25 gives
        // the label text with 25.0.
        if (content.has("price")) {
            rate = content.optDouble("price");
        }
        label = "AED " + rate;
        if (!content.has("price")) {
            label = "";
        }
        return label;

    }

    // Returns the price, -1 if missing
    public int getPriceValue() {
        // optInt truncates a decimal price, so 19.99 gives 19. A missing price gives -1.
        return content != null && content.has("price") ? content.optInt("price") : -1;
    }

    // Returns the price, -500 if missing
    public int getRawPrice() {
        // Same value as getPriceValue, but a missing price gives -500.
        if (content != null && content.has("price")) {
            return content.optInt("price");
        }
        return -500;
    }

    // Returns the package price text, empty if the content has no price
    public String getPackagePriceText() {
        // The package price is formatted with 0 when there is no price, and that text is then
        // replaced by an empty string.
        String priceText = formatPackagePrice(content != null && content.has("price") ? content.optInt("price") : 0);
        return content == null || !content.has("price") ? "" : priceText;
    }

    // Returns the rent period in seconds
    public int getRentPeriodInt() {
        if (content != null) {
            return content.optInt("rentperiod");
        }
        return 0;
    }

    // Returns the "continueable" value
    public String getContinueFlag() {
        if (content != null) {
            return content.optString("continueable");
        }
        return null;
    }

    // Returns the IMDB score in eds mode, otherwise "imdbScore"
    public int getImdbScore() {
        if (BackendProxy.isEdsMode()) {
            // In EDS mode, a VOD_IMDBscore element in extensionInfo overrides averagescore.
            // Outside EDS mode only imdbScore is read.
            int averageScore = content != null && content.has("averagescore") ? content.optInt("averagescore") : 0;
            if (content != null && content.optJSONArray("extensionInfo") != null
                    && content.optJSONArray("extensionInfo").length() > 0) {
                JSONArray extensionInfo = content.optJSONArray("extensionInfo");
                int length = extensionInfo.length();
                for (int i = 0; i < length; i++) {
                    JSONObject info = extensionInfo.optJSONObject(i);
                    if (info.has("key") && info.optString("key").equals("VOD_IMDBscore")) {
                        return info.optInt("value");
                    }
                }
            }
            return averageScore;
        }
        return content != null && content.has("imdbScore") ? content.optInt("imdbScore") : 0;
    }

    // True if the first price object of the package is a channel
    public boolean isChannelPackage() {
        JSONObject packageContent = content;
        // content must be non-null. A nested currentPackage is examined instead of content when
        // present, and only its first priceobjects element decides.
        if (content.has("currentPackage")) {
            packageContent = content.optJSONObject("currentPackage");
        }
        if (packageContent != null && packageContent.optJSONObject("package") != null
                && packageContent.optJSONObject("package").has("priceobjects")) {
            JSONArray priceObjects = packageContent.optJSONObject("package").optJSONArray("priceobjects");
            if (priceObjects.length() > 0) {
                return priceObjects.optJSONObject(0).optString("contenttype").equals("VIDEO_CHANNEL");
            }
        }
        return false;
    }

    public boolean isOnlinePurchaseEnabled() {
        if (content != null) {
            content.optJSONObject("package");
        }
        // True only when isEnableOnlinePurchase is present and equals 1.
        return content != null && content.has("isEnableOnlinePurchase") && content.optInt("isEnableOnlinePurchase") == 1;
    }

    public boolean shouldLoadContent() {
        return content != null && content.has("shouldLoadContent") && content.optBoolean("shouldLoadContent");
    }

    public boolean isOpenInNormalMode() {
        return content != null && content.has("openInNormalMode") && content.optInt("openInNormalMode") == 1;
    }

    public int getPreviewCount() {
        JSONObject channel = getChannel();
        // The preview count and length both come from the channel found by getChannel, and each is
        // 0 when the key is missing.
        if (channel != null && channel.has("previewcount")) {
            return channel.optInt("previewcount");
        }
        return 0;
    }

    public int getPreviewLength() {
        JSONObject channel = getChannel();
        if (channel != null && channel.has("previewlength")) {
            return channel.optInt("previewlength");
        }
        return 0;
    }

    // Returns the start and end time of a program formatted with 24 or 12 hour clock
    public String getProgramTimeRange(boolean use24Hours) {
        // Only content whose raw type is PROGRAM qualifies, so a channel with a currentProgram
        // returns an empty string. A missing start or end leaves that side blank around " - ".
        if (content != null && content.optString("type").equals("PROGRAM")) {
            String pattern;
            if (use24Hours) {
                pattern = "HH:mm";
            } else {
                pattern = "hh:mm a";
            }
            return (content.has("starttime") ? DateUtils.format(DateUtils.parse(content.optString("starttime")), pattern) : "") + " - "
                    + (content.has("endtime") ? DateUtils.format(DateUtils.parse(content.optString("endtime")), pattern) : "");
        }
        return "";
    }

    public void loadImages() {
        loadImages(false);
    }

    // Resolves the poster urls from the image url, the picture or the logo of the content
    public void loadImages(boolean preferLogo) {
        try {
            if (content != null) {
                JSONObject logo = null;
                // All three posters are cleared first, so a failed lookup leaves them null instead
                // of showing an earlier item's images.
                posterVb = null;
                posterVm = null;
                posterHb = null;
                // A package uses imageUrl.poster when present. Otherwise it uses the package image
                // named after name plus ".png". A missing name throws, is caught and leaves the
                // posters null.
                if (content.has("isPackage") || isNpvrPackage()) {
                    if (content.has("imageUrl") && content.optJSONObject("imageUrl") != null) {
                        JSONObject imageUrl = content.optJSONObject("imageUrl");
                        if (imageUrl != null && imageUrl.has("poster") && imageUrl.optString("poster") != null) {
                            String poster = imageUrl.optString("poster");
                            posterVm = poster;
                            posterVb = poster;
                            posterHb = poster;
                            return;
                        }
                    }
                    contentName = content.getString("name");
                    String packageImage = BackendProxy.getInstance().getPackageImageUrl(contentName.concat(".png"));
                    posterVm = packageImage;
                    posterVb = packageImage;
                    posterHb = packageImage;
                    return;
                }
                JSONObject source = content;
                // Unless preferLogo is set, a channel's images come from its current program.
                if (source != null && source.has("currentProgram") && !preferLogo) {
                    source = source.getJSONObject("currentProgram");
                }
                JSONObject picture;
                if (source != null && source.has("picture")) {
                    picture = source.getJSONObject("picture");
                } else {
                    picture = null;
                }
                String url;
                // With a picture, sources are tried in order: a multi-url poster by suffix, a
                // multi-url still by suffix, a single poster, the first icon, then the source's
                // logo url. Example: "x-VM.jpg,x-HB.jpg" sets posterVm and posterHb, and because
                // one is set the fallbacks are skipped and posterVb stays null.
                if (picture != null && !preferLogo) {
                    if (picture.has("poster")) {
                        setPosterImages(picture.getString("poster"));
                    }
                    if (posterVb == null && posterHb == null && posterVm == null && picture.has("still")) {
                        setPosterImages(picture.getString("still"));
                    }
                    if (posterVb == null && posterHb == null && posterVm == null && picture.has("poster")) {
                        String[] posters = picture.getString("poster").split(",");
                        if (posters.length == 1) {
                            String poster = posters[0];
                            posterVm = poster;
                            posterVb = poster;
                            posterHb = poster;
                        }
                    }
                    if (posterVb == null && posterHb == null && posterVm == null && picture.has("icon")) {
                        String[] icons = picture.getString("icon").split(",");
                        if (icons.length > 0) {
                            String icon = icons[0];
                            posterVm = icon;
                            posterVb = icon;
                            posterHb = icon;
                        }
                    }
                    if (posterVb != null || posterHb != null || posterVm != null) {
                        return;
                    }
                    JSONObject sourceLogo = source.optJSONObject("logo");
                    if (sourceLogo == null || !sourceLogo.has("url")) {
                        return;
                    }
                    url = sourceLogo.getString("url");
                    posterVm = url;
                    posterVb = url;
                } else {
                    if (posterVb != null || posterHb != null || posterVm != null) {
                        return;
                    }
                    // With preferLogo or no picture, the order is the logo url, a single-url
                    // poster, then the first icon.
                    if (source != null) {
                        logo = source.optJSONObject("logo");
                    }
                    if (logo != null && logo.has("url")) {
                        String logoUrl = logo.getString("url");
                        posterVm = logoUrl;
                        posterVb = logoUrl;
                        posterHb = logoUrl;
                        return;
                    }
                    if (picture == null) {
                        return;
                    }
                    if (picture.has("poster")) {
                        String[] posters = picture.getString("poster").split(",");
                        if (posters.length == 1) {
                            String poster = posters[0];
                            posterVm = poster;
                            posterVb = poster;
                            posterHb = poster;
                        }
                    }
                    if (posterVb != null || posterHb != null || posterVm != null || !picture.has("icon")) {
                        return;
                    }
                    String[] icons = picture.getString("icon").split(",");
                    if (icons.length <= 0) {
                        return;
                    }
                    url = icons[0];
                    posterVm = url;
                    posterVb = url;
                }
                // Shared by the source-logo and icon fallbacks, which set only posterVm and
                // posterVb before reaching here.
                posterHb = url;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        ContentType type = getContentType(true);
        try {
            switch (type) {
                case KMovie:
                    return content.getString("name");
                case KProgram:
                    // A program is titled with its channel's name when its channelid resolves.
                    // Otherwise it uses its own name.
                    if (content.has("channelid")) {
                        String channelId = content.getString("channelid");
                        JSONObject channel = BackendProxy.getInstance().channelService.findChannel(channelId);
                        if (channel != null) {
                            return channel.getString("name");
                        }
                    }
                    return content.getString("name");
                default:
                    if (content != null) {
                        return content.getString("name");
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public JSONObject getAuthorization() {
        JSONObject authorization = null;
        if (content != null && content.has("authorization")) {
            authorization = content.optJSONObject("authorization");
        }
        return authorization;
    }


    // True if "vodtype" is 0 and "sitcomnum" is 0
    public boolean isFreeContent() {
        if (content != null) {
            // True only when sitcomnum is present and 0 and vodtype is 0. A missing vodtype stays
            // -1 and gives false.
            int vodType = -1;
            try {
                if (content.has("vodtype")) {
                    vodType = content.getInt("vodtype");
                }
                if (content.has("sitcomnum")) {
                    int number = content.getInt("sitcomnum");
                    return (number == 0 && vodType == 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean isLocalTimeshift() {
        JSONObject channel = getChannel();
        return (channel != null && channel.has("islocaltimeshift") && channel.optInt("islocaltimeshift") == 1);
    }

    public String getPrice() {
        return getPriceText(false);
    }

    // Check to see if the content is active now
    public boolean isActiveNow() {
        // Reads startDate and endDate, not starttime and endtime. Both bounds are exclusive, and
        // content must be non-null.
        Date startDate = DateUtils.parse(content.optString("startDate"));
        Date endDate = DateUtils.parse(content.optString("endDate"));

        Date now = new Date();
        return (startDate != null && endDate != null && startDate.before(now) && endDate.after(now));
    }

    /**
     * This is a helper method for checking if current content has preview enabled.
     *
     * @return true if the preview is enabled; otherwise false.
     */
    public boolean isPreviewable() {
        if (content != null && content.has("authorization")) {
            JSONObject authorization = content.optJSONObject("authorization");
            // An authorization with retcode 0 disables preview before any other flag is read.
            if (authorization != null && authorization.has("retcode") && authorization.optInt("retcode") == 0) {
                return false;
            }
        }

        if (getResolvedTypeEnum() == ContentType.KChannel) {
            // A channel is previewable when it is not subscribed and its own previewenable is 1.
            return !isSubscribed() && (content != null && content.has("previewenable") && content.optInt("previewenable") == 1);
        }
        JSONObject channel = getChannel();
        // Other content reads the channel's flags, which must state issubscribed as 0; a missing
        // key counts as not previewable.
        return channel != null && channel.has("issubscribed") && channel.optInt("issubscribed") == 0
                && channel.has("previewenable") && channel.optInt("previewenable") == 1;
    }

    // Resolves the ISP and country restrictions of the content
    public LocationRestriction getLocationRestriction() {
        // Only in EDS mode, with content set and location checks enabled. Every other case returns
        // NoRestriction.
        if (BackendProxy.isEdsMode() && content != null && !BackendProxy.getInstance().isLocationCheckDisabled()) {
            String userIsp = BackendProxy.getInstance().getIsp();
            String userCountry = BackendProxy.getInstance().getLocation();
            // Builds a map from ISP to the set of its countries, held as object keys. Example:
            // [{ISPs: ["A", "B"], country: "X"}, {ISPs: ["A"], country: "Y"}] gives A mapped to X
            // and Y, and B mapped to X.
            JSONObject ispCountries = new JSONObject();

            JSONArray geoArray = content.optJSONArray("geoCopyrights");
            content.optJSONArray("locationCopyrights");

            if (geoArray != null && geoArray.length() > 0) {
                int geoLen = geoArray.length();
                for (int i = 0; i < geoLen; i++) {
                    JSONObject geoObj = geoArray.optJSONObject(i);
                    // Elements missing either ISPs or country are skipped.
                    if (geoObj == null || !geoObj.has("ISPs") || !geoObj.has("country")) continue;
                    JSONArray isps = geoObj.optJSONArray("ISPs");
                    String country = geoObj.optString("country");
                    int ispLen = isps.length();
                    for (int j = 0; j < ispLen; j++) {
                        String isp = isps.optString(j);
                        if (isp != null) {
                            JSONObject jsonObject;
                            if (ispCountries.has(isp)) {
                                jsonObject = ispCountries.optJSONObject(isp);
                            } else {
                                jsonObject = new JSONObject();
                            }
                            JsonUtils.putObject(jsonObject, country, new JSONObject());
                            JsonUtils.putObject(ispCountries, isp, jsonObject);
                        }
                    }
                }

                // When the user's ISP is not in any element, the ISP restriction wins over any
                // country check.
                if (!ispCountries.has(userIsp)) {
                    return LocationRestriction.ISPRestriction;
                }
                JSONObject countries = ispCountries.optJSONObject(userIsp);
                // && binds before ||, so this reads as (the ISP's countries lack the user's
                // country) or locationCopyrights blocks it.
                if (countries != null && !countries.has(userCountry) || isLocationBlocked(userCountry)) {
                    return LocationRestriction.CountryRestriction;
                }
            } else if (isLocationBlocked(userCountry)) {
                return LocationRestriction.CountryRestriction;
            }
            return LocationRestriction.NoRestriction;
        }
        return LocationRestriction.NoRestriction;
    }

    // True if "locationCopyrights" is not empty and does not contain the location
    private boolean isLocationBlocked(String location) {
        // An unknown location is never blocked.
        if (location == null || location.isEmpty())
            return false;

        boolean listed;
        // A missing or empty list allows every location. Otherwise the location must match an
        // entry, ignoring case.
        if (content.has("locationCopyrights") && content.optJSONArray("locationCopyrights").length() > 0) {
            JSONArray locationCopyrightsArray = content.optJSONArray("locationCopyrights");
            int length = locationCopyrightsArray.length();
            listed = false;
            String locationString;
            for (int index = 0; index < length; index++) {
                locationString = locationCopyrightsArray.optString(index);
                if (locationString != null && locationString.equalsIgnoreCase(location)) {
                    listed = true;
                }
            }
        } else {
            listed = true;
        }
        return !listed;
    }

    public boolean isNowOnAir() {
        ContentType type = getResolvedTypeEnum();
        // A forced KChannel is always on air. A program must have now strictly between its parsed
        // start and end.
        if (type.equals(ContentType.KChannel)) {
            return true;
        } else if (type.equals(ContentType.KProgram) && content != null && content.length() != 0) {
            String START_TIME = "starttime";
            String END_TIME = "endtime";
            if (content.has(START_TIME) && content.has(END_TIME)) {
                Date startDate = DateUtils.parse(content.optString(START_TIME));
                Date endDate = DateUtils.parse(content.optString(END_TIME));
                if (startDate == null || endDate == null) return false;
                Date now = new Date();
                return (startDate.before(now) && endDate.after(now));
            }
        }
        return false;
    }

    // Joins the names, skipping those that contain Arabic
    public String joinNames(String namesStr) {
        String joinedNames = "";
        // Names are split on commas without trimming, and any name containing Arabic is dropped.
        // Example: "A,B" where B has Arabic gives "A", and dropping every name gives an empty
        // string.
        String[] names = namesStr.split(",");
        ArrayList<String> namesList = new ArrayList<>();
        for (int x = 0; x < names.length; x++) {
            String name = names[x];
            if (AppUtils.containsArabic(name))
                continue;
            namesList.add(name);
        }
        if (namesList.size() > 0) {
            joinedNames = TextUtils.join(", ", namesList);
        }
        return joinedNames;
    }

    public enum LocationRestriction {
        ISPRestriction, CountryRestriction, NoRestriction
    }

    public enum ContentType {
        KMovie, KCatchup, KProgram, KPackage, KChannel, KUnknown,
    }

    /**
     * A non-static inner class, so each instance keeps a reference to its model. Its fields are
     * filled only by buildTimeWindow.
     */
    public class TimeWindow {
        public Date startTime;
        public Date nowTime;
        public Date endTime;
        public boolean pauseLiveTv;
    }

    // Return the time window of the current program
    public TimeWindow getTimeWindow() {
        return getTimeWindow(0);
    }

    /* Return the time window of the current program.
     * @param timeshift - time in milliseconds by which the playback is behind live
     */
    public TimeWindow getTimeWindow(long timeshift) {
        // getCurrentProgram can be null, and buildTimeWindow then returns null.
        return buildTimeWindow(getCurrentProgram(), timeshift);
    }

    // Return time window for the given program if the shifted time is inside it, otherwise null
    public TimeWindow buildTimeWindow(JSONObject program, long timeshift) {
        TimeWindow timewindow = new TimeWindow();
        if (program != null) {
            Date startDate = DateUtils.parse(JsonUtils.getString(program, "starttime"));
            Date endDate = DateUtils.parse(JsonUtils.getString(program, "endtime"));
            Date nowDate = new Date();
            // The check uses now moved back by timeshift, while nowTime keeps the real current
            // time. Example: a 10:00 to 11:00 program with a 30 minute timeshift at 11:10 checks
            // 10:40, which is inside, so a window is returned.
            long now = nowDate.getTime() - timeshift;

            if (startDate != null && endDate != null) {
                long startTime = startDate.getTime();
                long endTime = endDate.getTime();
                // Outside the program, or when either time cannot be parsed, null is returned.
                if (now >= startTime && now < endTime) {
                    timewindow.startTime = startDate;
                    timewindow.endTime = endDate;
                    timewindow.nowTime = nowDate;
                    timewindow.pauseLiveTv = this.isPauseLiveTv();
                    return timewindow;
                }
            }
        }
        return null;
    }

    public boolean isSeriesMovie() {
        return isSeriesMovie(this.content);
    }

    // A new model, unlike getInstance which is shared
    public static ContentModel newInstance() {
        // Each call gives a fresh model with no content, separate from the shared instance.
        return new ContentModel();
    }

    public static ContentModel create() {
        return newInstance();
    }

    // Wraps the channel that the channel service is on
    public static ContentModel getCurrentChannel() {
        ContentModel model = new ContentModel();
        // The model is built on every call from the channel service's current channel. Its posters
        // and playUrl stay unset until loadImages and resolvePlayUrl run.
        model.content = BackendProxy.getInstance().channelService.getCurrentChannel();
        return model;
    }

    // True for a season, a VOD of type 2
    public static boolean isSeasonItem(JSONObject content) {
        return isVodTypeTwo(content);
    }

    // True for a series, a VOD of type 1 with episodes
    public static boolean isSeriesItem(JSONObject content) {
        return isSeriesEpisode(content);
    }

    public ContentType getContentType() {
        // Unforced, like getType: a channel with a currentProgram reports KProgram.
        return getContentType(false);
    }

    public ContentType getResolvedType() {
        return getResolvedTypeEnum();
    }

    public void loadPosters() {
        // loadPosters, resolveImages, parse and prepare all run loadImages with preferLogo false.
        loadImages();
    }

    public void loadPosters(boolean preferLogo) {
        loadImages(preferLogo);
    }

    public void resolveImages() {
        loadImages();
    }

    public void parse() {
        loadImages();
    }

    public void prepare() {
        loadImages();
    }

    public String getContentId() {
        return getContentIdString();
    }

    public String getLogoUrl() {
        return getChannelLogoUrl();
    }

    public String getLogo() {
        return getChannelLogoUrl();
    }

    public String getProduceYear() {
        return getProductionYear();
    }

    public JSONArray getMediaList() {
        return getMediaFiles();
    }

    public String formatPrice(int priceInCents) {
        return formatVodPrice(priceInCents);
    }

    public String getDefaultPriceText() {
        return getPriceText(false);
    }

    public boolean isPrebook() {
        return isPromotion();
    }

    public boolean isVideoChannelPackage() {
        return isChannelPackage();
    }

    public boolean isPackageItem() {
        return isPackage();
    }

    public boolean isPreview() {
        return isPreviewable();
    }

    // Channels, and programs on air now
    public boolean isLive() {
        return isNowOnAir();
    }

    public boolean isLiveEvent() {
        return isActiveNow();
    }

    public boolean isPvr() {
        return isRecording();
    }

    public JSONObject getPvrItem() {
        return getRecorderContent();
    }

    public JSONObject getRecording() {
        return getRecorderContent();
    }

    public JSONObject getRecordingInfo() {
        return getRecorderContent();
    }

    public String getRecordingStart() {
        return getRecordBeginTime();
    }

    public String getRecordingEnd() {
        return getRecordEndTime();
    }

    public JSONObject getChannelInfo() {
        return getChannel();
    }

    public String getChannelCode() {
        return getChannelId();
    }

    public JSONObject getProgramInfo() {
        return getCurrentProgram();
    }

    // An entry of a series: a VOD of type 0 with a "sitcomnum"
    public boolean isSeriesEntryContent() {
        return isSeriesMovie();
    }

    public boolean isEpisode() {
        return isSeriesMovie();
    }

    public JSONObject getEpisode() {
        return getMediaEntry();
    }

    // The "sitcomnum" of an episode is its number in the series
    public String getEpisodeIndex() {
        return getSitcomNum();
    }

    public String getSeriesId() {
        return getParentId();
    }

    public boolean isSeason() {
        return isVodTypeTwoContent();
    }

    // A VOD of type 0 without episodes stands alone
    public boolean isStandalone() {
        return isFreeContent();
    }

    // Upcoming programs cannot be opened while other devices are connected
    public boolean isMultiRoomRestricted() {
        return isUpcoming();
    }

    // Download records carry "isOfflineContent"
    public boolean isDownload() {
        return isOfflineContent();
    }

    // A download plays from this device's storage only
    public boolean isExternal() {
        return isOfflineContent();
    }

    public String getSubtitle() throws JSONException {
        return getStatusText();
    }

    public String getDetails() {
        return getOrderTimeText();
    }

    // True for a VOD, typed "VOD" or "VIDEO_VOD"
    public boolean isVod() {
        String typeName = getContentTypeName();
        // Compares the raw name from getContentTypeName, which is null for null content, so null
        // content gives false.
        return "VOD".equals(typeName) || "VIDEO_VOD".equals(typeName);
    }

    public boolean isVideoVod() {
        return "VIDEO_VOD".equals(getContentTypeName());
    }

    // True for a VOD that is not an entry of a series
    public boolean isMovie() {
        // Excludes only vodtype-0 items with episodes. Type-1 and type-2 series still count as
        // movies here.
        return isVod() && !isSeriesMovie();
    }

    // True for a catch-up item, or a program that has ended
    public boolean isCatchup() {
        // isExpired leaves out recordings, so an ended recording is not a catch-up item unless its
        // type is CATCHUP.
        return getContentType(true) == ContentType.KCatchup || isExpired();
    }

    // A VOD is cast as a playlist item that lasts its "duration"
    public boolean isPlaylistItem() {
        return isVod();
    }

    // A program or a catch-up item is cast from its start and end times
    public boolean isLocatorItem() {
        // Forced types, so a channel that carries a currentProgram is not a locator item.
        return isProgramOnly() || getContentType(true) == ContentType.KCatchup;
    }

    // Returns the "programs" of a channel
    public JSONArray getPrograms() {
        if (content != null) {
            return content.optJSONArray("programs");
        }
        return null;
    }

    // True for an item other than a channel or program that has a logo url and no picture, so
    // loadImages gives it its logo
    public boolean isLogoItem() {
        // Channels and programs, unforced, are excluded, so a channel with a currentProgram is
        // excluded too.
        if (content == null || isChannel() || isProgram()) return false;
        JSONObject logo = content.optJSONObject("logo");
        return logo != null && logo.has("url") && !content.has("picture");
    }

    // True for an item other than a channel or program whose picture has an icon but no poster
    // or still, so loadImages gives it its icon
    public boolean isIconItem() {
        if (content == null || isChannel() || isProgram()) return false;
        JSONObject picture = content.optJSONObject("picture");
        // Needs an icon with neither poster nor still, matching the icon fallback in loadImages.
        return picture != null && picture.has("icon") && !picture.has("poster") && !picture.has("still");
    }

    // True for a VOD sold on its own, one that has a "price"
    public boolean isStoreItem() {
        // isVod is false for null content, so content.has is reached only when content is set.
        return isVod() && content.has("price");
    }

    // True if the price is 0
    public boolean isFree() {
        // A missing price reads as -1, so only an explicit price counts. Because optInt truncates,
        // 0.5 also counts as free.
        return getPriceValue() == 0;
    }

    // True for a store item with a price above 0
    public boolean isPremium() {
        // A price above 0 after truncation is required, so 0.5 is not premium.
        return isStoreItem() && getPriceValue() > 0;
    }
}
