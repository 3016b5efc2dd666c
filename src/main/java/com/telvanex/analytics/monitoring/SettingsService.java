/*
 * Runs the device-side monitoring agent. Once a backend configuration has been parsed, it runs
 * java.util.Timer loops that probe network reachability, the configured service URLs, Wi-Fi
 * quality and reboots, and it turns state changes into analytics events. Each event goes through
 * sendEvent(), which starts an EventSender AsyncTask and waits on sendLock until the task
 * notifies. Failed single events are written to the SQLite-backed AnalyticsDatabaseHelper, and
 * sendPendingEvents() or the retry timers send them later. ConfigFetcher downloads the
 * configuration, keeps a copy in the database as a fallback and reports the result to the
 * FmaListener. Timer threads, AsyncTask threads and callers share the flag fields, timers,
 * wifiMetrics, networkType and ipAddress with no synchronization beyond the sendLock hand-off.
 */
package com.telvanex.analytics.monitoring;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsService {

    private static final String TAG = "VO_FMA";

    static {
        // Resolves the external storage directory once at class load; the result is not kept
        Objects.toString(Environment.getExternalStorageDirectory());
    }

    /**
     * Set only when the constructor got a non-null context and all three network permissions;
     * without it startMonitoring() returns before any timer starts and eventStore stays null.
     */
    private boolean hasContext = false;
    private Context context;
    /**
     * Store for offline events, the boot time, Wi-Fi samples and the cached config; null when
     * hasContext is false, so every path that touches it assumes monitoring was set up with a
     * context.
     */
    protected AnalyticsDatabaseHelper eventStore;

    /**
     * Receives onEventSent, onConfigLoaded and onConfigFailed. It is used without a null check, so
     * setListener() must run before the first send or config fetch.
     */
    protected FmaListener listener = null;
    /**
     * Checked after each try in sendEvent(); when false, the retry loop stops after the current
     * try.
     */
    protected boolean sendEnabled = true;
    /**
     * Monitor for the hand-off between sendEvent() and EventSender: the caller waits on it and the
     * task notifies it when it finishes.
     */
    protected Object sendLock = new Object();
    /**
     * Gates sendEvent() and the network check loop; when false nothing is posted and the network
     * loop treats the network as down.
     */
    boolean monitoringEnabled;
    /**
     * When false, the service loop switches to its limited phase on the first tick and never goes
     * back to the checking phase.
     */
    boolean serviceRetryEnabled;
    UrlCheckResult lastTestResult;
    /**
     * Boxed flags shared across threads. wifiConnected holds the last isNetworkAvailable() result
     * for any transport, and wifiActive marks a Wi-Fi link. networkOnline is the fallback
     * checker's last state. offlineSendPending set to true lets a flush start. lastState is the
     * previous threshold side used by updateNetworkState().
     */
    Boolean serviceSent, networkStatusSent, wifiConnected, wifiActive, networkRetryPending, configFromBackend, networkConnected, networkOnline, offlineSendPending, initialized, lastState;

    /**
     * Mode flags read and flipped by the timer tasks; an event is produced only when a task sees a
     * flag change, not on every tick.
     */
    public boolean networkOn;
    public boolean serviceOn;

    /**
     * Latest Wi-Fi sample keyed by metric. The score timer replaces it on each tick, with null
     * when sampling fails, and sendWifiStatus(false) reads it.
     */
    HashMap<AnalyticsEvent.MetricKey, String> wifiMetrics = new HashMap<>();
    /**
     * One Timer per loop. The network and service loops put a new Timer in their field when they
     * change phase, so cancelTimers() stops whichever phase is current.
     */
    Timer wifiReportTimer, wifiScoreTimer, serviceTimer, networkTimer, sendFailureTimer, offlineCheckTimer, configRetryTimer;
    DeviceInfo deviceInfo;
    FmaConfig config;
    /**
     * networkType and ipAddress are set by isNetworkAvailable() only when it finds a working
     * connection and are copied into every event; ipAddress is left unchanged for the OTHER type.
     */
    String networkType, ipAddress, fmaVersion;
    /**
     * Outcome of the last FmaConfig.parse() run by ConfigFetcher; null until a fetch has parsed
     * something.
     */
    ConfigStatus.FmaStatus parseStatus;
    /**
     * Boot instant in epoch milliseconds as last stored in the database, refreshed by
     * checkRebootTime().
     */
    private long lastBootTime;
    /**
     * Written by ConfigFetcher on its background thread and read by the config retry timer to
     * decide when to stop.
     */
    private boolean configLoaded;

    /**
     * Sets the initial flag values and opens the event store only when a context is present and
     * the permissions are granted.
     */
    protected SettingsService(Context context) {

        this.context = context;

        monitoringEnabled = true;
        serviceRetryEnabled = true;
        // Starts as a 200 result so a NETWORK_STATUS event built before the first probe still
        // carries a status code.
        lastTestResult = new UrlCheckResult(200, "");
        serviceSent = networkStatusSent = false;
        wifiConnected = wifiActive = true;
        networkRetryPending = configFromBackend = networkConnected = false;
        // networkOnline starts true so the fallback checker's first good probe does not flush;
        // offlineSendPending starts true so the first sendPendingEvents() call may run.
        networkOnline = offlineSendPending = true;
        initialized = lastState = false;

        if (context != null) {
            if (hasRequiredPermissions()) {
                hasContext = true;
                eventStore = new AnalyticsDatabaseHelper(context);
                // Creates the tables up front so later reads and inserts find them.
                eventStore.createTablesIfNotExist();
            }
        }
    }

    /**
     * Bounds val to the range start to end; for example clamp(150, 0, 100) gives 100 and clamp(-5,
     * 0, 100) gives 0.
     */
    private double clamp(double val, double start, double end) {

        if (val >= start && val <= end)
            return val;
        else if (val < start)
            return start;
        else
            return end;
    }

    /**
     * Arithmetic mean: [2.0, 4.0, 9.0] gives 15 / 3 = 5.0. An empty list makes the division 0 / 0,
     * which yields NaN rather than an exception.
     */
    static double average(List<Double> list) {

        // 'average' is undefined for an empty list
        double avg = 0;

        for (int i = 0; i < list.size(); i++) {
            avg += list.get(i);
        }
        return avg / list.size();
    }

    /**
     * Picks a whole number from min up to but not including max, because Math.random() stays below
     * 1 and the cast truncates. For non-negative bounds randomBetween(10, 20) yields 10 to 19, and
     * equal bounds yield min.
     */
    private int randomBetween(int min, int max) {

        return (int) (Math.random() * (max - min) + min);
    }

    /**
     * Posts the JSON synchronously on the calling thread and returns the HTTP status code, or 500
     * when any step throws, so callers treat anything but 200 as failure. Connecting times out
     * after 2 s and reading after 5 s.
     */
    private int postJson(String url, JSONObject json) {

        int httpResult = 500;
        try {
            URL destUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) destUrl.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            // Kafka REST proxy v1 JSON media type; the body has that API's shape, a records array
            // whose entries each hold a value object.
            connection.setRequestProperty("Content-Type", "application/vnd.kafka.json.v1+json");
            connection.setRequestProperty("Host", destUrl.getHost());
            connection.connect();

            // Send JSON data to BE
            String jsonString = json.toString();
            Log.d(TAG, "FMA ==> BE: " + url);
            Log.d(TAG, "FMA ==> BE: " + jsonString);
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(jsonString);
            writer.close();
            // getResponseCode() blocks until the server answers or the 5 s read timeout fires.
            httpResult = connection.getResponseCode();

        } catch (Exception e) {
            Log.e(TAG, "Failed to send message");
            e.printStackTrace();
        }
        return httpResult;

    }

    /**
     * Packs every stored row of one offline table into a single records payload and hands it to
     * sendEvent(). The event is built from the payload and the table name, so EventSender posts it
     * unchanged and clears that table on a 200 reply instead of notifying the listener. Always
     * returns true; a failed send shows only as rows left in the table.
     */
    private Boolean sendStoredEvents(String sqLiteTableName, String url) {

        List<JSONObject> eventList = eventStore.getEvents(sqLiteTableName);
        JSONObject value = new JSONObject();
        JSONArray arr = new JSONArray();

        if (eventList != null && (eventList.size() > 0)) {
            for (JSONObject ev : eventList) {
                try {
                    // accumulate adds the send time as timestamp_on; if a row already has that
                    // key, org.json turns the value into an array of both instead of replacing it.
                    ev.accumulate("timestamp_on", AnalyticsEvent.formatTimestamp(System.currentTimeMillis()));
                    JSONObject record = new JSONObject();
                    record.put("value", ev);
                    arr.put(record);
                    // records is put again on every pass with the same array, so the payload holds
                    // every row that converted without throwing.
                    value.put("records", arr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AnalyticsEvent analyticsEvent = new AnalyticsEvent(value, sqLiteTableName);
            sendEvent(analyticsEvent, url);
        } else {
            Log.v(TAG, "Queue empty, no offline events found ");
        }

        return true;
    }

    /**
     * Posts a list straight through postJson() and tells the caller whether it may clear the
     * matching table. Returns true for a blank URL, a null or empty list, or a 200 reply, and
     * false for any other status. For example three events sent to a server answering 503 return
     * false and leave the list intact.
     */
    private Boolean sendBatch(List<JSONObject> eventList, String url) {

        // A missing or blank URL returns true, so callers clear that table without posting it.
        if (url == null || url.equals("")) return true;

        JSONObject value = new JSONObject();
        JSONArray arr = new JSONArray();

        if (eventList != null && (eventList.size() > 0)) {
            for (JSONObject ev : eventList) {
                try {
                    JSONObject record = new JSONObject();
                    record.put("value", ev);
                    arr.put(record);
                    value.put("records", arr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (postJson(url, value) == 200) {
                // Clears only the caller's in-memory list; the callers clear the database table.
                eventList.clear();
            } else return false;

        } else {
            Log.v(TAG, "Queue empty, no offline events found ");
        }

        return true;
    }

    /**
     * Returns the DHCP gateway as a dotted IPv4 string. DhcpInfo stores the first octet in the low
     * byte, so the shifts and masks read the octets in order: 0x0101A8C0 gives 192.168.1.1.
     * Returns a message string when there is no WifiManager and null when there is no DhcpInfo,
     * and getWifiMetrics() passes either one to pingHost() unchanged.
     */
    public static String getGatewayIp(Context context) {

        String ipString = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (null == wifiManager) {
            ipString = "wifiManager not found";
            return ipString;
        }

        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            int ipAddress = dhcpInfo.gateway;

            ipString = String.format(
                    "%d.%d.%d.%d",
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));
        }
        return ipString;
    }

    /**
     * Returns the first non-loopback address of the requested family in the order the system lists
     * interfaces. An address counts as IPv4 when its text has no colon. For IPv6 the scope suffix
     * after '%' is dropped and the rest is upper-cased, so fe80::1%wlan0 becomes FE80::1. When
     * nothing matches, or the scan throws, it returns a message string, which callers store as the
     * IP address.
     */
    public static String getLocalIpAddress(boolean useIPv4) {
        String localIp;
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%');
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
            localIp = "No IP Available";
        } catch (Exception e) {
            e.printStackTrace();
            localIp = "ERROR Obtaining IP";
        }
        return localIp;
    }

    /**
     * Starts a single repeating task that prunes OfflineLoggingEvents through
     * deleteEventsBefore(). The task runs first after loggingPeriod seconds and then every
     * loggingPeriod seconds. A call made while the field is already set returns without
     * scheduling.
     */
    private void scheduleOfflineLogCheck(int delayMs) {

        Log.d(TAG, "Monitoring Database old events timer");
        if (offlineCheckTimer != null) {
            Log.d(TAG, "Monitoring of Database old events timer is already started");
            return;
        }

        offlineCheckTimer = new Timer();
        offlineCheckTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                eventStore.deleteEventsBefore("OfflineLoggingEvents",
                                System.currentTimeMillis() + config.loggingPeriod);
            }
        }, config.loggingPeriod * 1000, config.loggingPeriod * 1000);

    }

    /**
     * Starts a single repeating task that calls fetchConfig() at once and then every delayMs
     * milliseconds until it sees configLoaded true. The task then cancels its timer and clears the
     * field, so a later failure can schedule a new one. ConfigFetcher calls this with 60000 when
     * neither the backend nor the database yields a config.
     */
    private void scheduleConfigRetry(int delayMs, String url) {

        long delay = delayMs;

        Log.d(TAG, "Getting configuration is failed, retrying after :" + delay + " ms");
        if (configRetryTimer != null) {
            Log.d(TAG, "Get config Timer is already started");
            return;
        }

        configRetryTimer = new Timer();
        configRetryTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                fetchConfig(url);

                // fetchConfig() only launches the AsyncTask, so this check reads configLoaded as
                // last written by a fetch, possibly one still running.
                if (!configLoaded) {
                    Log.v(TAG, "Failed to get configuration");
                } else {
                    Log.v(TAG, "AsyncTask get Configuration success");
                    configRetryTimer.cancel();
                    configRetryTimer = null;
                }

            }
        }, 0, delay);

    }

    /**
     * Builds a BOOT_STATUS event with the shared device and software attributes and posts it to
     * bootEventsUrl through sendEvent(), so the caller blocks until the post ends. If the post
     * throws, EventSender stores it with addBootEvent() so it can be sent later.
     */
    private void sendBootStatus(long lastBootTime) {

        AnalyticsEvent analyticsEvent = new AnalyticsEvent();
        analyticsEvent.setEventType("BOOT_STATUS");
        analyticsEvent.addAttribute("network_type", networkType);
        analyticsEvent.addAttribute("timestamp", AnalyticsEvent.formatTimestamp(System.currentTimeMillis()));
        analyticsEvent.addAttribute("boot_timestamp", AnalyticsEvent.formatTimestamp(lastBootTime));
        analyticsEvent.prepare();

        // SW Version and HW Info
        analyticsEvent.addAttribute("timestamp", analyticsEvent.getTimestamp());
        analyticsEvent.addAttribute("operator_name", config.operatorName);
        analyticsEvent.addAttribute("origin", "FMA");
        analyticsEvent.addAttribute("origin_version", config.originVersion);
        analyticsEvent.addAttribute("application", config.application);
        analyticsEvent.addAttribute("application_version", config.applicationVersion);
        analyticsEvent.addAttribute("device_category", config.deviceCategory);
        analyticsEvent.addAttribute("origin_platform", "Android");

        // Device Info
        analyticsEvent.addAttribute("device_id", config.deviceId);
        analyticsEvent.addAttribute("vo_player_id", config.playerId);
        analyticsEvent.addAttribute("serial_number", config.serialNumber);
        analyticsEvent.addAttribute("firmware_version", config.firmwareVersion);
        analyticsEvent.addAttribute("terminal_id", config.terminalId);
        analyticsEvent.addAttribute("ip_address", ipAddress);

        Log.d(TAG, "Sending a " + "BOOT_STATUS" + " event");

        sendEvent(analyticsEvent, config.bootEventsUrl);

    }

    /**
     * Runs the network loop in two phases. The check phase ticks every networkCheckInterval
     * seconds, starting now. While the network is available and monitoring is enabled, it fetches
     * the backend config once and sends stored events on an OFF to ON edge. The first failed check
     * cancels this timer and starts the retry phase. The first retry tick records a NETWORK_STATUS
     * event, and a later tick restarts this method once the network is back.
     */
    private void startNetworkMonitoring(FmaConfig config, AnalyticsEvent event) {

        Log.d(TAG, "Starting network monitoring");
        Timer checkTimer = new Timer();
        networkTimer = checkTimer;

        TimerTask checkAvailability = new TimerTask() {
            @Override
            public void run() {

                // isNetworkAvailable() makes a blocking HTTP probe of the test URL on this timer
                // thread, so each tick lasts at least as long as that probe.
                if (isNetworkAvailable() && monitoringEnabled) {
                    if (!configFromBackend) {
                        fetchConfig(deviceInfo.backendUrl);
                        // Set right away although fetchConfig() is asynchronous; ConfigFetcher
                        // clears configFromBackend again when it has to fall back to a stored
                        // config or none.
                        configFromBackend = true;
                    }
                    if (!networkOn) {
                        networkOn = true;
                        Log.d(TAG, "Status update: Network OFF mode ==> Network ON mode");
                        sendPendingEvents();
                    }
                } else {
                    checkTimer.cancel();
                    Timer retryTimer = new Timer();
                    networkTimer = retryTimer;
                    // Retry period in ms, drawn between networkRetryMin and networkRetryMax
                    // seconds from the config parameter. Min 10 and max 30 give 10000 to 29000.
                    // With logging monitoring on, the field config caps it at retryInterval
                    // seconds, so a draw of 22000 with retryInterval 15 becomes 15000.
                    int networkRetry = randomBetween(config.networkRetryMin, config.networkRetryMax) * 1000;
                    if (SettingsService.this.config.loggingMonitoring) {
                        networkRetry = Math.min(networkRetry, SettingsService.this.config.retryInterval * 1000);
                    }
                    retryTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            // Only the first retry tick after a drop sees networkOn true, so one
                            // outage yields one status event however long it lasts.
                            if (networkOn) {
                                Log.d(TAG, "Status update: Network ON mode ==> Network OFF mode");
                                networkOn = false;
                                // The same AnalyticsEvent instance is passed through every
                                // restart, so each outage refills that one object.
                                event.setEventType("NETWORK_STATUS");
                                event.addAttribute("network_type", networkType);
                                event.addAttribute("timestamp_off", AnalyticsEvent.formatTimestamp(System.currentTimeMillis()));
                                event.prepare();
                                // network_status comes from Android's connected state at the last
                                // check, so it can read ON when only the test-URL probe failed.
                                event.addAttribute("network_status", networkConnected ? "ON" : "OFF");
                                event.addAttribute("timestamp", event.getTimestamp());
                                event.addAttribute("operator_name", config.operatorName);
                                event.addAttribute("origin", "FMA");
                                event.addAttribute("origin_version", config.originVersion);
                                event.addAttribute("application", config.application);
                                event.addAttribute("application_version", config.applicationVersion);
                                event.addAttribute("device_category", config.deviceCategory);
                                event.addAttribute("origin_platform", "Android");

                                // Device Info
                                event.addAttribute("device_id", config.deviceId);
                                event.addAttribute("vo_player_id", config.playerId);
                                event.addAttribute("serial_number", config.serialNumber);
                                event.addAttribute("firmware_version", config.firmwareVersion);
                                event.addAttribute("terminal_id", config.terminalId);
                                event.addAttribute("ip_address", ipAddress);

                                JSONObject testUrlData = new JSONObject();
                                try {
                                    testUrlData.put("url_path", SettingsService.this.config.testUrl);
                                    testUrlData.put("status_code", SettingsService.this.lastTestResult.statusCode);
                                    testUrlData.put("description", SettingsService.this.lastTestResult.errorMessage);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                event.addAttribute("test_url_status", testUrlData.toString());


                                // The event is written to the database rather than posted because
                                // the network counts as down. sendPendingEvents() posts it to
                                // networkStatusUrl once the network is back.
                                AnalyticsDatabaseHelper dbAccess = eventStore;
                                dbAccess.addNetworkStEvent(event);

                            } else if (isNetworkAvailable() && monitoringEnabled) {
                                retryTimer.cancel();
                                startNetworkMonitoring(config, event);
                            }
                        }
                    }, 0, networkRetry);
                }
            }
        };

        // The first check runs immediately; networkCheckInterval is in seconds.
        checkTimer.schedule(checkAvailability, 0, config.networkCheckInterval * 1000);

    }

    /**
     * Largest value; Collections.max throws NoSuchElementException on an empty list, which the
     * caller in sendWifiStatus() catches.
     */
    static double max(List<Double> list) {

        return Collections.max(list);
    }

    /**
     * Sends a GET and returns the server's code and reason phrase. Failures are mapped to
     * HTTP-like codes, each with the exception message: 400 for a malformed URL, 504 for an
     * unknown host, 502 for no route, 408 for a timeout and 500 for anything else. The specific
     * catches must stay ahead of the Exception catch for this mapping to hold.
     */
    private UrlCheckResult checkUrlStatus(String urlString) {

        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(2000); // set connection timeout
            connection.connect();

            int statusCode = connection.getResponseCode();
            String message = connection.getResponseMessage();
            return new UrlCheckResult(statusCode, message);

        } catch (MalformedURLException e) {
            return new UrlCheckResult(400, e.getMessage());
        } catch (UnknownHostException e) {
            return new UrlCheckResult(504, e.getMessage());
        } catch (NoRouteToHostException e) {
            return new UrlCheckResult(502, e.getMessage());
        } catch (ConnectTimeoutException | SocketTimeoutException e) {
            return new UrlCheckResult(408, e.getMessage());
        } catch (Exception e) {
            return new UrlCheckResult(500, e.getMessage());
        }
    }


    /**
     * Fallback checker, used when full network monitoring is off or when a failed send finds the
     * network up. Unlike the other schedulers it replaces a running timer instead of keeping it.
     * Every interval seconds, starting one interval from now, it probes the network and sends
     * stored events when networkOnline goes from false to true. For interval 30 the first probe
     * comes after 30 s.
     */
    private void scheduleNetworkCheck(int interval) {

        Log.v(TAG, "NNM Network monitoring not required, Checking network status for logging feature");
        if (networkTimer != null) {
            Log.v(TAG, "NNM, Network Monitoring timer is already started");
            networkTimer.cancel();
        }
        networkTimer = new Timer();

        TimerTask checkAvailability = new TimerTask() {
            @Override
            public void run() {

                if (!isNetworkAvailable()) {
                    Log.v(TAG, "NNM, Network status : OFF");
                    networkOnline = false;
                } else {
                    Log.v(TAG, "NNM, Network status : ON");
                    if (!networkOnline) {
                        sendPendingEvents();
                    }
                    networkOnline = true;
                }
            }
        };

        networkTimer.schedule(checkAvailability, interval * 1000, interval * 1000);

    }

    /**
     * Sends a WIFI_STATUS_THRESHOLD event only when the threshold side changes. With lastState
     * false, a sample above upperThreshold sends and sets lastState true. A second high sample
     * sends nothing, and a later sample below lowerThreshold sends again.
     */
    private void updateNetworkState(boolean state) {

        if (lastState ^ state) {
            sendWifiStatus(false);
        }
        lastState = state;
    }

    /**
     * Smallest value; like max(), it throws NoSuchElementException on an empty list.
     */
    static double min(List<Double> list) {

        return Collections.min(list);
    }

    /**
     * Runs the system ping binary once and returns the wall time in ms for the whole process,
     * start-up included, whatever its exit code. Returns 0 when the command cannot be started or
     * the wait is interrupted.
     */
    private long pingHost(String ip) {

        long rtt;
        long st;
        long et;

        try {
            Runtime runtime = Runtime.getRuntime();
            // Both readings are taken modulo 100000 ms, and an end at or below the start counts as
            // a wrap: start 99990 and end 20 give 100020 - 99990 = 30 ms.
            st = System.currentTimeMillis() % 100000;
            Process ping = runtime.exec("/system/bin/ping -c 1 " + ip);
            ping.waitFor();
            et = System.currentTimeMillis() % 100000;

            if (et <= st) et += 100000;
            rtt = et - st;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        return rtt;

    }


    /**
     * Starts a single repeating task that runs first after delayMs and then every delayMs,
     * retrying the service, logging and boot tables in that order. The && stops at the first batch
     * that fails, so later tables wait for the next tick. Only when all three succeed are the
     * tables cleared and the timer stopped and released. Network status events are not part of
     * this retry.
     */
    private void scheduleSendFailureCheck(int delayMs) {

        Log.d(TAG, "Monitor sending events failure");
        if (sendFailureTimer != null) {
            Log.d(TAG, "Monitoring of failed to send events is already started");
            return;
        }

        sendFailureTimer = new Timer();

        sendFailureTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                /*  send old offline events */
                if (sendBatch(eventStore.getServiceEvents(), config.serviceEventsUrl) &&
                        sendBatch(eventStore.getLoggingEvents(), config.logEventsUrl) &&
                        sendBatch(eventStore.getBootEvents(), config.bootEventsUrl)) {

                    eventStore.clearServiceEvents();
                    eventStore.clearOfflineLoggingEvents();
                    eventStore.clearOfflineBootEvents();
                    Log.d(TAG, "Offline events sent successfully, stopping checking timer");
                    sendFailureTimer.cancel();
                    sendFailureTimer = null;
                } else {
                    Log.d(TAG, "Sending offline events failed, keep checking...");
                }

            }
        }, delayMs, delayMs);

    }

    /**
     * Runs the service loop in two phases. The checking phase probes all service URLs every
     * serviceCheckInterval seconds, starting now. When none fail, it sends SERVICE_ON only on a
     * limited to on edge. Any failure, or serviceRetryEnabled being false, cancels this timer and
     * starts the limited phase. The limited phase's first tick sends SERVICE_LIMITED, and later
     * ticks restart the checking phase once every URL passes and retries are enabled.
     */
    private void startServiceMonitoring(FmaConfig config) {

        Log.d(TAG, "Starting service monitoring");
        Timer onTimer = new Timer();
        serviceTimer = onTimer;

        TimerTask servicePingTimerTaskOn = new TimerTask() {
            @Override
            public void run() {

                HashMap<String, UrlCheckResult> serviceList = checkAllUrls();

                // With retries disabled this branch is taken even when every URL passed, and the
                // SERVICE_LIMITED event then carries an empty error_triggers array.
                if ((serviceList != null && serviceList.size() > 0) || !serviceRetryEnabled) {

                    onTimer.cancel();

                    TimerTask servicePingTimerTaskOff;
                    Timer offTimer = new Timer();
                    serviceTimer = offTimer;
                    servicePingTimerTaskOff = new TimerTask() {
                        @Override
                        public void run() {

                            // serviceOn flips here, so only the first limited tick after the
                            // switch sends an event.
                            if (serviceOn) {
                                serviceOn = false;
                                // event handler
                                Log.d(TAG, "Status update: service ON mode ==> service limited mode");
                                AnalyticsEvent event = new AnalyticsEvent();
                                event.setEventType("SERVICE_LIMITED");
                                event.addAttribute("network_type", networkType);
                                event.addAttribute("timestamp", AnalyticsEvent.formatTimestamp(System.currentTimeMillis()));
                                event.prepare();
                                event.addAttribute("timestamp", event.getTimestamp());
                                event.addAttribute("operator_name", config.operatorName);
                                event.addAttribute("origin_version", config.originVersion);
                                event.addAttribute("application", config.application);
                                event.addAttribute("application_version", config.applicationVersion);
                                event.addAttribute("device_category", config.deviceCategory);
                                event.addAttribute("origin_platform", "Android");

                                // Device Info
                                event.addAttribute("device_id", config.deviceId);
                                event.addAttribute("vo_player_id", config.playerId);
                                event.addAttribute("serial_number", config.serialNumber);
                                event.addAttribute("firmware_version", config.firmwareVersion);
                                event.addAttribute("terminal_id", config.terminalId);
                                event.addAttribute("ip_address", ipAddress);

                                JSONObject rootCauseAnalysis = new JSONObject();
                                JSONObject errorTriggers;
                                String url;
                                JSONArray errorArr = new JSONArray();
                                try {
                                    // serviceList is the failure map captured when this phase
                                    // began, not a fresh probe.
                                    Log.v(TAG, "size of checkUrlStatus list" + serviceList.size());
                                    for (String serviceUrl : serviceList.keySet()) {
                                        url = serviceUrl;
                                        Log.v(TAG, "Url : " + url);
                                        Log.v(TAG, "statusCode: " + serviceList.get(url).statusCode);
                                        Log.v(TAG, "error message: " + serviceList.get(url).errorMessage);
                                        errorTriggers = new JSONObject();

                                        errorTriggers.put("url_path", url);
                                        // service_name is the value the current config's
                                        // serviceUrls map holds for this URL.
                                        errorTriggers.put("service_name", SettingsService.this.config.serviceUrls.get(url));
                                        errorTriggers.put("status_code", serviceList.get(url).statusCode);
                                        errorTriggers.put("description", serviceList.get(url).errorMessage);

                                        errorArr.put(errorTriggers);
                                    }
                                    rootCauseAnalysis.put("error_triggers", errorArr);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                event.addAttribute("root_cause_analysis", rootCauseAnalysis.toString());

                                Log.d(TAG, "Sending a service limited event");
                                sendEvent(event, config.serviceEventsUrl);

                            } else {
                                // Each later tick probes every service URL again on this timer
                                // thread.
                                HashMap<String, UrlCheckResult> failedUrls = checkAllUrls();
                                if ((failedUrls == null || failedUrls.size() == 0) && serviceRetryEnabled) {
                                    offTimer.cancel();
                                    startServiceMonitoring(config);
                                }
                            }

                        }
                    };
                    // Period in seconds drawn from serviceRetryMin to serviceRetryMax; min 30 and
                    // max 90 give 30 to 89 s. The first limited tick runs at once.
                    int serviceRetry = randomBetween(config.serviceRetryMin, config.serviceRetryMax);
                    offTimer.schedule(servicePingTimerTaskOff, 0, serviceRetry * 1000);

                } else {

                    if (!serviceOn) {
                        Log.d(TAG, "Status update: service limited mode ==> service on mode");
                        serviceOn = true;
                        AnalyticsEvent event = new AnalyticsEvent();
                        event.setEventType("SERVICE_ON");
                        event.addAttribute("network_type", networkType);
                        event.addAttribute("timestamp", AnalyticsEvent.formatTimestamp(System.currentTimeMillis()));
                        event.prepare();
                        event.addAttribute("timestamp", event.getTimestamp());
                        event.addAttribute("operator_name", config.operatorName);
                        event.addAttribute("origin_version", config.originVersion);
                        event.addAttribute("application", config.application);
                        event.addAttribute("application_version", config.applicationVersion);
                        event.addAttribute("device_category", config.deviceCategory);
                        event.addAttribute("origin_platform", "Android");

                        // Device Info
                        event.addAttribute("device_id", config.deviceId);
                        event.addAttribute("vo_player_id", config.playerId);
                        event.addAttribute("serial_number", config.serialNumber);
                        event.addAttribute("firmware_version", config.firmwareVersion);
                        event.addAttribute("terminal_id", config.terminalId);
                        event.addAttribute("ip_address", ipAddress);

                        sendEvent(event, config.serviceEventsUrl);
                    }
                }
            }
        };
        onTimer.schedule(servicePingTimerTaskOn, 0, config.serviceCheckInterval * 1000);
    }

    /**
     * Builds one of two Wi-Fi events and posts it to bootEventsUrl. With summary true it reads the
     * stored samples and reports max, min, mean and population standard deviation for RSSI, link
     * speed, frequency and ping, plus the latest BSSID, as WIFI_STATUS_SUMMARY; the stored samples
     * are cleared afterwards. With summary false it reports the single sample in wifiMetrics as
     * WIFI_STATUS_THRESHOLD.
     */
    private void sendWifiStatus(boolean summary) {

        AnalyticsEvent event = new AnalyticsEvent();

        if (summary) {

            List<Double> data;
            double max, min, avg, stdDev;

            JSONObject wifiStatusSummary = new JSONObject();

            try {
                List<Double> rssi = eventStore.getRssiValues();
                // An empty RSSI history sends nothing and keeps the stored samples. The other
                // lists are not checked: if one is empty, max() throws, the catch skips the
                // remaining keys, and the partial summary is still sent.
                if (null == rssi || rssi.size() == 0) return;

                event.setEventType("WIFI_STATUS_SUMMARY");

                max = max(rssi);
                min = min(rssi);
                avg = average(rssi);
                stdDev = stdDev(rssi);

                wifiStatusSummary.put("rssi_dbm_max", Double.toString(max));
                wifiStatusSummary.put("rssi_dbm_min", Double.toString(min));
                wifiStatusSummary.put("rssi_dbm_average", Double.toString(avg));
                wifiStatusSummary.put("rssi_dbm_standard_deviation", Double.toString(stdDev));

                data = eventStore.getLinkSpeeds();
                max = max(data);
                min = min(data);
                avg = average(data);
                stdDev = stdDev(data);
                wifiStatusSummary.put("link_speed_max", Double.toString(max));
                wifiStatusSummary.put("link_speed_min", Double.toString(min));
                wifiStatusSummary.put("link_speed_average", Double.toString(avg));
                wifiStatusSummary.put("link_speed_standard_deviation", Double.toString(stdDev));

                data = eventStore.getFrequencies();
                max = max(data);
                min = min(data);
                avg = average(data);
                stdDev = stdDev(data);
                wifiStatusSummary.put("frequency_max", Double.toString(max));
                wifiStatusSummary.put("frequency_min", Double.toString(min));
                wifiStatusSummary.put("frequency_average", Double.toString(avg));
                wifiStatusSummary.put("frequency_standard_deviation", Double.toString(stdDev));

                data = eventStore.getPingTimes();
                max = max(data);
                min = min(data);
                avg = average(data);
                stdDev = stdDev(data);
                wifiStatusSummary.put("ping_ms_max", Double.toString(max));
                wifiStatusSummary.put("ping_ms_min", Double.toString(min));
                wifiStatusSummary.put("ping_ms_average", Double.toString(avg));
                wifiStatusSummary.put("ping_ms_standard_deviation", Double.toString(stdDev));

                // BSSID of the most recent stored sample, taken as the last element of
                // getBssids().
                wifiStatusSummary.put("bssid", eventStore.getBssids().get(eventStore.getBssids().size() - 1));

            } catch (Exception e) {
                e.printStackTrace();
            }

            event.addAttribute("wifi", wifiStatusSummary.toString());

            // Samples are cleared even when a statistic threw, so the next summary starts from an
            // empty history.
            eventStore.clearWifiParams();

        } else {

            // wifiMetrics is null after a failed sampling, and then no threshold event is sent.
            if (null == wifiMetrics) return;

            JSONObject wifiStatusElement = new JSONObject();

            try {
                event.setEventType("WIFI_STATUS_THRESHOLD");
                // A missing metric comes back as null, and org.json's put removes the key for a
                // null value, so that metric is left out of the JSON.
                wifiStatusElement.put("rssi_dbm", wifiMetrics.get(AnalyticsEvent.MetricKey.RSSI_Dbm));
                wifiStatusElement.put("bssid", wifiMetrics.get(AnalyticsEvent.MetricKey.BSSID));
                wifiStatusElement.put("frequency", wifiMetrics.get(AnalyticsEvent.MetricKey.FREQUENCY));
                wifiStatusElement.put("link_speed", wifiMetrics.get(AnalyticsEvent.MetricKey.LINK_SPEED_Mbps));
                wifiStatusElement.put("ping_ms", wifiMetrics.get(AnalyticsEvent.MetricKey.PING_ms));
                wifiStatusElement.put("score", wifiMetrics.get(AnalyticsEvent.MetricKey.SCORE));
            } catch (Exception e) {
                e.printStackTrace();
            }

            event.addAttribute("wifi", wifiStatusElement.toString());

        }

        event.addAttribute("network_type", networkType);
        event.addAttribute("timestamp", AnalyticsEvent.formatTimestamp(System.currentTimeMillis()));
        event.prepare();

        // SW Version and HW Info
        event.addAttribute("operator_name", config.operatorName);
        event.addAttribute("origin", "FMA");
        event.addAttribute("origin_version", config.originVersion);
        event.addAttribute("application", config.application);
        event.addAttribute("application_version", config.applicationVersion);
        event.addAttribute("device_category", config.deviceCategory);
        event.addAttribute("origin_platform", "Android");

        // Device Info
        event.addAttribute("device_id", config.deviceId);
        event.addAttribute("vo_player_id", config.playerId);
        event.addAttribute("serial_number", config.serialNumber);
        event.addAttribute("firmware_version", config.firmwareVersion);
        event.addAttribute("terminal_id", config.terminalId);
        event.addAttribute("ip_address", ipAddress);

        Log.d(TAG, "Sending a " + "WIFI_STATUS" + " event");

        // Both Wi-Fi event kinds go to bootEventsUrl.
        sendEvent(event, config.bootEventsUrl);
    }

    /**
     * Population standard deviation, dividing by n rather than n - 1: [1, 3] has mean 2 and
     * squared deviations 1 and 1, so sqrt(2 / 2) = 1.0. An empty list gives NaN.
     */
    public static double stdDev(List<Double> data) {

        double sum = 0;

        for (double val : data) {
            sum += val;
        }

        final double mean = (sum / (double) data.size());
        sum = 0;

        for (double val : data)
            sum += Math.pow(val - mean, 2);

        return Math.sqrt(sum / (double) (data.size()));
    }

    private boolean isValidUrl(String url) {
        try {
            new URL(url).toURI();
            return true;
        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes, always 64 characters. Each byte is masked to
     * 0..255 and a one-digit result gets a leading zero, so byte 0x0A becomes 0a, not a. Any
     * failure, including a null input, is rethrown as a RuntimeException.
     */
    public static String sha256Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (int j = 0; j < digest.length; j++) {
                final String x = Integer.toHexString(digest[j] & 0xFF);
                if (x.length() == 1) {
                    builder.append('0');
                }
                builder.append(x);
            }
            return builder.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Checks the Wi-Fi state, network state and Internet permissions in that order and returns
     * false at the first one not granted. The constructor uses it to decide whether to open the
     * store, and isNetworkAvailable() checks it before querying connectivity.
     */
    private boolean hasRequiredPermissions() {

        // Required permission for getting WIFI status
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Required permission for getting network status
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Required permission for getting access to the networks
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Returns true without checking anything, so checkRebootTime() always reads the stored boot
     * time.
     */
    private boolean hasStoragePermission() {

        return true;
    }

    /**
     * Probes every configured service URL one after another on the calling thread and returns only
     * the failures, keyed by URL. 200 and 302 count as passing; any other code, including the
     * mapped ones from checkUrlStatus(), is a failure. The map is empty, never null, when there
     * are no URLs or all of them pass.
     */
    final HashMap<String, UrlCheckResult> checkAllUrls() {
        HashMap<String, UrlCheckResult> urlFailureList = new HashMap<>();
        String url;

        if (config.serviceUrls != null && (config.serviceUrls.size() != 0)) {
            for (String serviceUrl : config.serviceUrls.keySet()) {
                url = serviceUrl;
                UrlCheckResult result = checkUrlStatus(url);

                if ((result.statusCode == 200) || (result.statusCode == 302)) {
                    Log.v(TAG, " GET Request to: " + url + " OK");
                } else {
                    Log.v(TAG, " GET Request: " + url + " FAILED");
                    urlFailureList.put(url, result);
                }
            }
        }

        return urlFailureList;
    }

    /**
     * Formats the Wi-Fi interface address, stored with the first octet in the low byte like the
     * gateway; it is called only when the active network is Wi-Fi.
     */
    private String getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return Formatter.formatIpAddress(wifiInfo.getIpAddress());
    }

    /**
     * Decides whether the device is online and updates the shared network fields on the way. It
     * returns true only when the permissions are granted, Android reports an active connected
     * network, and either the test-URL probe passed or no config is loaded yet. wifiConnected ends
     * equal to the result whatever the transport.
     */
    final boolean isNetworkAvailable() {

        boolean res = false;
        // The probe runs before the permission check, so every call makes an HTTP request once a
        // config exists.
        boolean testUrlStatus = pingTestUrl();

        if (hasRequiredPermissions()) {
            ConnectivityManager connectivityManager;
            NetworkInfo activeNetworkInfo;

            connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                // wifiActive is reset here and set true again below only for a working Wi-Fi link;
                // when no network is active it keeps its last value.
                wifiActive = false;
                networkConnected = activeNetworkInfo.isConnected();
                Log.d(TAG, "Android system - Network status :" + (networkConnected ? "OK" : "KO"));
                Log.d(TAG, "Ping to test url status: " + (testUrlStatus ? "OK" : "KO"));
                // With no config, pingTestUrl() returns false without a request, so Android's
                // connected state alone decides.
                if (networkConnected && (testUrlStatus || config == null)) {

                    res = true;

                    int netType = activeNetworkInfo.getType();
                    switch (netType) {
                        case ConnectivityManager.TYPE_WIFI:
                            networkType = "WIFI";
                            ipAddress = getWifiIpAddress();
                            wifiActive = true;

                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            // Cellular and the ETHERNET case take the first non-loopback IPv4
                            // address from any interface, not necessarily the active one.
                            networkType = "CELLULAR";
                            ipAddress = getLocalIpAddress(true);
                            break;
                        case 9:
                            networkType = "ETHERNET";
                            ipAddress = getLocalIpAddress(true);
                            break;
                        // OTHER leaves ipAddress as it was.
                        default:
                            networkType = "OTHER";
                    }
                    Log.d(TAG, "Network available, Connected via: " + networkType + ", ip address : " + ipAddress);
                }

            } else {
                Log.d(TAG, "Error, Network interface is not active");
                networkConnected = false;
            }

        } else {
            Log.e(TAG, "Networking permission not granted, failed to check network status");
        }

        wifiConnected = res;

        return res;

    }

    /**
     * Works out the current boot instant as wall-clock time minus time since boot and compares it
     * with the stored one, sending BOOT_STATUS whenever the current value is later. With stored
     * 1,000,000 and current 1,090,000, the gap exceeds 40 s, so 1,090,000 replaces the stored
     * value and is sent. With nothing stored (0), the current value is saved first and then sent.
     */
    private void checkRebootTime() {

        if (hasStoragePermission()) {

            lastBootTime = eventStore.getLastBootTime();
            long curBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            Log.v(TAG, "Last reboot time: " + curBootTime);
            Log.v(TAG, "Last reboot time stored in database: " + lastBootTime);

            if (curBootTime > lastBootTime) {

                if (0 == lastBootTime) {
                    // No boot time stored yet
                    lastBootTime = curBootTime;
                    eventStore.saveLastBootTime(curBootTime);
                }

                /* Only a boot time more than 40 s after the stored one is treated as a new boot */
                if (curBootTime > lastBootTime + 40000) {
                    lastBootTime = curBootTime;
                    eventStore.replaceLastBootTime(curBootTime);
                }
                Log.d(TAG, "Last device boot time: " + lastBootTime);

                sendBootStatus(lastBootTime);

            } else {
                // A current value at or below the stored one, for example after the wall clock was
                // set back, sends nothing.
                Log.d(TAG, "Device didn't boot since last check");
            }

        } else {
            Log.e(TAG,
                    "FMA not able to extract the previous boot time from database due to missing permissions " +
                            "authorizations. \nPlease add the STORAGE read and write required permissions in " +
                            "the manifest file. Monitoring booting time failed.");
        }

    }

    /**
     * Sends the four offline tables through sendBatch() in the order logging, service, boot,
     * network status, and clears each table only when its batch succeeds. offlineSendPending is
     * false for the run and is set back to true on every way out of the block, so a call that
     * arrives meanwhile skips the flush. If any batch fails while full network monitoring is off
     * and logging or boot monitoring is on, a retry is armed: the network checker when the network
     * is up, otherwise the send-failure timer.
     */
    final void sendPendingEvents() {
        Boolean logSent = false;
        Boolean bootSent = false;

        if (!hasRequiredPermissions()) {
            Log.e(TAG, "Error, Required permission not granted. FMA monitoring is not started");
            return;
        }
        try {
            if (offlineSendPending) {
                offlineSendPending = false;
                serviceSent = networkStatusSent = false;

                if (sendBatch(eventStore.getLoggingEvents(), config.logEventsUrl)) {
                    eventStore.clearOfflineLoggingEvents();
                    logSent = true;
                }
                if (sendBatch(eventStore.getServiceEvents(), config.serviceEventsUrl)) {
                    eventStore.clearServiceEvents();
                    serviceSent = true;
                }
                if (sendBatch(eventStore.getBootEvents(), config.bootEventsUrl)) {
                    eventStore.clearOfflineBootEvents();
                    bootSent = true;
                }
                if (sendBatch(eventStore.getNetworkStEvents(), config.networkStatusUrl)) {
                    eventStore.clearNetworkStEvents();
                    networkStatusSent = true;
                }

                // networkRetryPending is cleared only when all four tables went out; until then
                // EventSender starts another flush after each successful send.
                if (logSent && bootSent && serviceSent && networkStatusSent) {
                    networkRetryPending = false;
                    offlineSendPending = true;
                    Log.v(TAG, "All offline events are sent successfully");
                } else {
                    if (!config.networkMonitoring && (config.loggingMonitoring || config.bootMonitoring)) {
                        if (isNetworkAvailable()) {
                            // retryInterval is in seconds; the send-failure branch below converts
                            // it to milliseconds.
                            scheduleNetworkCheck(config.retryInterval);
                        } else {
                            scheduleSendFailureCheck(config.retryInterval * 1000);
                        }
                    }
                    offlineSendPending = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            offlineSendPending = true;
        }

    }

    /**
     * Probes the configured test URL, or a fixed public URL when none is set, and keeps the
     * outcome in lastTestResult for NETWORK_STATUS events. Success means a status from 200 to 298;
     * the mapped error codes count as failure. Returns false without any request while no config
     * is loaded.
     */
    private Boolean pingTestUrl() {

        String testUrl;
        Boolean success = false;

        if (config == null) return success;

        if ((config.testUrl == null) || config.testUrl.equals("")) {
            testUrl = "https://www.google.com/";
        } else testUrl = config.testUrl;

        lastTestResult = checkUrlStatus(testUrl);
        if ((lastTestResult.statusCode >= 200) && (lastTestResult.statusCode < 299)) {
            success = true;
        } else {
            Log.d(TAG, "Failed to ping test url: " + testUrl + ", status code: " + lastTestResult.statusCode);
        }
        Log.v(TAG, "Using test URL: " + testUrl + ", Ping: " + (success ? "OK" : "KO"));

        return success;
    }

    /**
     * Starts a single repeating task that sends the Wi-Fi summary every wifiReportInterval
     * seconds, first after one interval; a call made while the field is already set returns
     * without scheduling.
     */
    private void scheduleWifiReport() {

        if (wifiReportTimer != null) {
            Log.d(TAG, "Reporting wifi params to BE timer is already started ");
            return;
        }

        wifiReportTimer = new Timer();

        /* Compute wifi avg/dev */
        wifiReportTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                sendWifiStatus(true);
            }
        }, config.wifiReportInterval * 1000, config.wifiReportInterval * 1000);

    }

    /**
     * Replaces any running sampler and samples Wi-Fi at once and then every wifiScoreInterval
     * seconds. Samples are taken and stored only while the last network check found a working
     * Wi-Fi link. Otherwise wifiMetrics is filled with Unavailable values, score 0 and status
     * DOWN, which is what a later threshold event reports.
     */
    private void scheduleWifiScore() {

        if (wifiScoreTimer != null) {
            wifiScoreTimer.cancel();

        }
        wifiScoreTimer = new Timer();

        /* Compute score periodically */
        wifiScoreTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                if (wifiConnected && wifiActive) {

                    // getWifiMetrics() returns null on any failure, and that null replaces
                    // wifiMetrics here; the else branch builds a new map on a later tick without
                    // Wi-Fi.
                    wifiMetrics = getWifiMetrics();

                    eventStore.addWifiParams(wifiMetrics, config.wifiParamsLimit);

                } else {
                    if (null == wifiMetrics) wifiMetrics = new HashMap<>();
                    wifiMetrics.put(AnalyticsEvent.MetricKey.RSSI_Dbm, "Unavailable");
                    wifiMetrics.put(AnalyticsEvent.MetricKey.BSSID, "Unavailable");
                    wifiMetrics.put(AnalyticsEvent.MetricKey.LINK_SPEED_Mbps, "Unavailable");
                    wifiMetrics.put(AnalyticsEvent.MetricKey.PING_ms, "Unavailable");
                    wifiMetrics.put(AnalyticsEvent.MetricKey.SCORE, "0");
                    wifiMetrics.put(AnalyticsEvent.MetricKey.FREQUENCY, "Unavailable");
                    wifiMetrics.put(AnalyticsEvent.MetricKey.CHANNEL_WIDTH, "Unavailable");
                    wifiMetrics.put(AnalyticsEvent.MetricKey.STATUS, "DOWN");
                }
            }
        }, 0, config.wifiScoreInterval * 1000);

    }

    /**
     * Builds a LOG_EVENT with the shared attributes and a log_event JSON string of severity, title
     * and msg, then posts it to logEventsUrl and blocks until the post ends. It returns Success
     * whatever the outcome. A post that throws is stored with addLoggingEvent() using
     * loggingPeriod and loggingLimit.
     */
    protected ConfigStatus.FmaStatus sendLogEvent(AnalyticsEvent.FmaSeverity severity, String title, String msg) {

        AnalyticsEvent event = new AnalyticsEvent();
        event.setEventType("LOG_EVENT");
        event.addAttribute("network_type", networkType);
        event.addAttribute("timestamp", AnalyticsEvent.formatTimestamp(System.currentTimeMillis()));
        event.prepare();

        // SW Version and HW Info
        event.addAttribute("timestamp", event.getTimestamp());
        event.addAttribute("operator_name", config.operatorName);
        event.addAttribute("origin", "FMA");
        event.addAttribute("origin_version", config.originVersion);
        event.addAttribute("application", config.application);
        event.addAttribute("application_version", config.applicationVersion);
        event.addAttribute("device_category", config.deviceCategory);
        event.addAttribute("origin_platform", "Android");

        // Device Info
        event.addAttribute("device_id", config.deviceId);
        event.addAttribute("vo_player_id", config.playerId);
        event.addAttribute("serial_number", config.serialNumber);
        event.addAttribute("firmware_version", config.firmwareVersion);
        event.addAttribute("terminal_id", config.terminalId);
        event.addAttribute("ip_address", ipAddress);

        JSONObject logEvent = new JSONObject();

        try {
            logEvent.put("severity", severity);
            logEvent.put("title", title);
            logEvent.put("msg", msg);

        } catch (Exception e) {
            e.printStackTrace();
        }

        event.addAttribute("log_event", logEvent.toString());

        sendEvent(event, config.logEventsUrl);

        return ConfigStatus.FmaStatus.Success;
    }

    /**
     * Starts a ConfigFetcher and returns at once, so the value returned is parseStatus from an
     * earlier fetch, or null if none has finished; the new result arrives later through
     * parseStatus and the listener.
     */
    protected ConfigStatus.FmaStatus fetchConfig(String url) {

        // Trigger the async task
        new ConfigFetcher().execute(url);

        return parseStatus;
    }

    /**
     * Samples the current Wi-Fi link and turns it into a score: RSSI, a 4-step signal level,
     * BSSID, link speed, frequency and a ping to the gateway. Each of five terms is a coefficient
     * times a metric, clamped to its configured range, and scoreThresholds bands the sum. A sum
     * outside the upper and lower bounds also triggers a threshold event. Returns null when the
     * connection info is missing or any step throws.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public HashMap<AnalyticsEvent.MetricKey, String> getWifiMetrics() {

        String bssid;
        int rssi, linkSpeed, frequency, score, signalStrength;
        double totalScore = 0;

        HashMap<AnalyticsEvent.MetricKey, String> data = new HashMap<>();


        try {
            WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if (null == wifiInfo) return null;

            // get RSSI
            rssi = wifiInfo.getRssi();
            data.put(AnalyticsEvent.MetricKey.RSSI_Dbm, Integer.toString(rssi));

            // calculateSignalLevel(rssi, 4) maps the RSSI to a level from 0 to 3.
            signalStrength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4);
            data.put(AnalyticsEvent.MetricKey.RSSI_Score, Integer.toString(signalStrength));

            // get BSSID
            bssid = wifiInfo.getBSSID();
            data.put(AnalyticsEvent.MetricKey.BSSID, bssid);

            // get link speed
            linkSpeed = wifiInfo.getLinkSpeed();
            data.put(AnalyticsEvent.MetricKey.LINK_SPEED_Mbps, Integer.toString(linkSpeed));

            // get frequency
            frequency = wifiInfo.getFrequency();
            data.put(AnalyticsEvent.MetricKey.FREQUENCY, Integer.toString(frequency));

            // get ping to gateway
            String gatewayIp = getGatewayIp(context);
            // This thread blocks for as long as the ping process runs.
            long pingMs = pingHost(gatewayIp);
            data.put(AnalyticsEvent.MetricKey.PING_ms, Long.toString(pingMs));
            data.put(AnalyticsEvent.MetricKey.STATUS, "UP");

            totalScore += clamp(config.rssiCoeff * rssi, config.rssiMin, config.rssiMax);
            // This term uses only config values, so it adds the same amount to every sample.
            totalScore += clamp(config.extraCoeff * config.extraValue, config.extraMin, config.extraMax);
            totalScore += clamp(config.linkSpeedCoeff * linkSpeed, config.linkSpeedMin, config.linkSpeedMax);
            totalScore += clamp(config.pingCoeff * pingMs, config.pingMin, config.pingMax);
            totalScore += clamp(config.frequencyCoeff * frequency, config.frequencyMin, config.frequencyMax);

            Log.v(TAG, "RSSI : " + rssi + ", rssi coeff: " + config.rssiCoeff + ", Algorithm sum result: " + totalScore);

            /* Score depends on thresholds values and final sum */
            if (totalScore > config.scoreThresholds[0]) {
                score = 0;
            } else {
                score = 0;
                // scoreThresholds is read as descending: a sum from t[i] up to but not including
                // t[i-1] scores i, a sum at or above t[0] scores 0, and one below the last
                // threshold scores the array length. With thresholds 80, 60, 40, sums of 90, 70,
                // 50 and 30 score 0, 1, 2 and 3.
                for (int i = 1; i < config.scoreThresholds.length; i++) {
                    if ((totalScore >= config.scoreThresholds[i]) && (totalScore < config.scoreThresholds[i - 1])) {
                        score = i;
                    }
                }

                if (totalScore < config.scoreThresholds[(config.scoreThresholds.length - 1)])
                    score = config.scoreThresholds.length;
            }
            data.put(AnalyticsEvent.MetricKey.SCORE, Integer.toString(score));

            //Send wifi params through event if threshold is over passed.
            if ((totalScore > config.upperThreshold) || (totalScore < config.lowerThreshold)) {
                // This sends through sendWifiStatus(false), which reads the field wifiMetrics, so
                // the field is given this sample first.
                wifiMetrics = data;
                // true marks a sum above upperThreshold and false one below lowerThreshold;
                // updateNetworkState() sends only when the side changes.
                updateNetworkState(totalScore > config.upperThreshold);
            }

            // Added after the threshold event was built, into the same map that wifiMetrics may
            // now hold.
            data.put(AnalyticsEvent.MetricKey.CHANNEL_WIDTH, "Currently Unavailable");

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }

    /**
     * Stores the config and starts monitoring only when parseStatus is Success or
     * AlreadyInitialized. parseStatus must already hold the result of the fetch that produced this
     * config; otherwise the config is kept but nothing starts.
     */
    void setConfig(FmaConfig fmaConfig) {

        config = fmaConfig;

        if (parseStatus == ConfigStatus.FmaStatus.Success) {
            startMonitoring(fmaConfig);
        } else if (parseStatus == ConfigStatus.FmaStatus.AlreadyInitialized) {
            startMonitoring(fmaConfig);
        } else {
            Log.d(TAG, "Failed to start FMA monitoring, Parsing of FMA configuration status code : " + parseStatus);
        }

    }

    protected void setListener(FmaListener listener) {
        this.listener = listener;
    }

    /**
     * Posts one event and blocks the calling thread until the EventSender task has finished; does
     * nothing while monitoringEnabled is false. An invalid URL returns at once without sending or
     * storing the event. The loop repeats only while sendEnabled holds and the finished task
     * reports isSent(), sleeping 10 ms before each repeat, for at most 100000 tries.
     */
    protected void sendEvent(AnalyticsEvent event, String url) {

        if (monitoringEnabled) {
            EventSender sender = null;

            for (int i = 0; i < 100000; i++) {
                if (null != sender) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isValidUrl(url)) {
                    Log.v(TAG, "FMA: Invalid URL: " + url);
                    return;
                }

                sender = new EventSender();
                sender.setUrl(url);

                // Trigger the async task
                synchronized (sendLock) {
                    // execute() is called while holding sendLock, so the task cannot reach its
                    // notify() until wait() releases the lock; starting it outside the lock could
                    // let the notify come first and leave the caller waiting with no wake-up.
                    sender.execute(event);

                    try {
                        // Blocks until EventSender calls notify(); an interrupt ends the wait
                        // early, and the loop then checks the result.
                        sendLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!sendEnabled || !sender.isSent()) {
                    break;
                }
            }
        }
    }

    /**
     * Stores the device identity and library version. startMonitoring() copies the ids into the
     * config and ConfigFetcher sends them as query parameters; both use deviceInfo without a null
     * check, so this must be called first.
     */
    void setDeviceInfo(DeviceInfo deviceInfo, String fmaVersion) {

        this.deviceInfo = deviceInfo;
        this.fmaVersion = fmaVersion;

    }

    /**
     * Returns the current UTC offset in a form that depends on the platform. From API 26 it is the
     * ZoneOffset text, such as +02:00, or Z at UTC. Below that it is the offset in milliseconds,
     * such as 7200000. Returns the string error if reading it throws.
     */
    public String getTimezoneOffset() {
        String offset;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                OffsetDateTime timestamp = OffsetDateTime.now();
                ZoneOffset zoneOffSet = timestamp.getOffset();
                offset = zoneOffSet.toString();
            } else {
                TimeZone tz = TimeZone.getDefault();
                Calendar cal = Calendar.getInstance(tz);
                long offsetInMillis = tz.getOffset(cal.getTimeInMillis());
                offset = Integer.toString((int) offsetInMillis);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }

        return offset;

    }

    /**
     * Flushes the four offline tables once per instance when a context is held, then restarts
     * every timer from a cancelled state. It reads this.config rather than the parameter. Each
     * flush goes through sendEvent() and blocks until that send is done. networkOn and serviceOn
     * start true, so only a later drop produces NETWORK_STATUS or SERVICE_LIMITED.
     */
    void startMonitoring(FmaConfig config) {

        // Runs only on the first start, since initialized is set further down; each
        // sendStoredEvents() call blocks until its post ends.
        if (!initialized && hasContext) {
            sendStoredEvents("OfflineLoggingEvents", this.config.logEventsUrl);
            sendStoredEvents("OfflineServiceEvents", this.config.serviceEventsUrl);
            sendStoredEvents("OfflineBootEvents", this.config.bootEventsUrl);
            sendStoredEvents("OfflineNetworkStEvents", this.config.networkStatusUrl);

        }

        if (!hasContext) {
            Log.v(TAG, "Context missing or required permissions not granted, service and network monitoring is disabled");
            return;
        }
        networkOn = true;
        serviceOn = true;

        cancelTimers();

        // Get Info
        if (this.config.networkMonitoring || this.config.serviceMonitoring || this.config.bootMonitoring
                || this.config.loggingMonitoring) {
            // The identity from deviceInfo overrides what the parsed config held. A missing serial
            // number aborts the start after the timers were already cancelled, so nothing is left
            // running.
            this.config.playerId = deviceInfo.playerId;
            this.config.firmwareVersion = deviceInfo.firmwareVersion;
            this.config.terminalId = deviceInfo.terminalId;
            if (null != deviceInfo.serialNumber) {
                this.config.serialNumber = deviceInfo.serialNumber;
            } else {
                Log.v(TAG, "Mandatory param serialNumber is missing, Starting Monitoring failed.");
                Log.v(TAG, "Please recheck the FMA configuration.");
                return;
            }
        }

        Log.v(TAG, "monitoring boot: " + this.config.bootMonitoring);
        if (this.config.bootMonitoring) {
            checkRebootTime();
        }

        if (this.config.serviceMonitoring) {
            startServiceMonitoring(this.config);
        } else {
            Log.d(TAG, "Service monitoring not required");
        }

        if (this.config.networkMonitoring) {
            AnalyticsEvent event = new AnalyticsEvent();
            startNetworkMonitoring(this.config, event);
        } else {
            Log.d(TAG, "Network monitoring not required");
            // Without full network monitoring, the lighter checker polls every 30 s so that stored
            // events are still sent when the network comes back.
            scheduleNetworkCheck(30);

        }

        scheduleOfflineLogCheck(60 * 1000);

        // Set before the Wi-Fi timers start; it gates only the first-start flush above.
        initialized = true;

        scheduleWifiScore();

        scheduleWifiReport();

    }

    /**
     * Cancels each loop timer that has been created: service, network, prune, send-failure and
     * both Wi-Fi timers.
     */
    public void cancelTimers() {

        if (null != serviceTimer) {
            Log.v(TAG, "Cancelling the service timer");
            serviceTimer.cancel();
        }
        if (null != networkTimer) {
            Log.v(TAG, "Cancelling the network timer.");
            networkTimer.cancel();
        }
        if (null != offlineCheckTimer) {
            Log.v(TAG, "Cancelling the database check timer.");
            offlineCheckTimer.cancel();
        }
        if (null != sendFailureTimer) {
            Log.v(TAG, "Cancelling the failure sending check timer.");
            sendFailureTimer.cancel();
        }
        if (null != wifiReportTimer) {
            Log.v(TAG, "Cancelling monitoring the database wifi parameters timer.");
            wifiReportTimer.cancel();
        }
        if (null != wifiScoreTimer) {
            Log.v(TAG, "Cancelling monitoring wifi score timer.");
            wifiScoreTimer.cancel();
        }
    }

    /**
     * Stops the loop timers and closes the event store, so the monitor must have been built with a
     * context and the permissions for eventStore to exist.
     */
    protected void stopMonitoring() {

        cancelTimers();
        eventStore.closeDatabase();
    }

    /**
     * Status code and message of one URL probe; for a failed connection the code is the value
     * mapped in checkUrlStatus() and the message is the exception's.
     */
    class UrlCheckResult {
        final int statusCode;
        final String errorMessage;

        public UrlCheckResult(int statusCode, String errorMessage) {
            this.statusCode = statusCode;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Background task that posts one event, or one batch of stored records, and then wakes the
     * waiting sendEvent() through sendLock. A successful single event notifies the listener, and a
     * successful batch clears its table. A non-200 reply is only logged. An exception stores a
     * single event for retry and either sends stored events at once or marks a retry as pending.
     */
    private class EventSender extends AsyncTask<AnalyticsEvent, Void, Void> {

        /**
         * Read by sendEvent() through isSent() after the task notifies; doInBackground assigns it
         * false at the start of each run and again when the post throws.
         */
        protected boolean sent;
        private String url;

        @Override
        protected Void doInBackground(AnalyticsEvent... eventArgs) {

            AnalyticsEvent event = eventArgs[0];
            sent = false;

            JSONObject post = new JSONObject();
            // A batch event already holds its records object and is posted as it is; a single
            // event is wrapped as the value of a one-entry records array.
            if (event.getRecords() != null) {
                post = event.getRecords();
            } else {
                try {
                    JSONObject value = event.toJson();
                    JSONObject record = new JSONObject();
                    record.put("value", value);
                    JSONArray arr = new JSONArray();
                    arr.put(record);
                    post.put("records", arr);

                } catch (JSONException e) {
                    Log.e(TAG, "AsyncTaskSendEvent - Failed to generate Json from event");
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "FMA ==> BE: " + url);
            Log.d(TAG, "FMA ==> BE: " + post.toString());

            try {
                URL destUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) destUrl.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Content-Type", "application/vnd.kafka.json.v1+json");
                connection.setRequestProperty("Host", destUrl.getHost());
                connection.connect();

                // Send JSON data to BE
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(post.toString());
                writer.close();
                int httpResult = connection.getResponseCode();

                // Only 200 counts as success; any other code goes to the logging branch.
                if (httpResult == HttpURLConnection.HTTP_OK) {

                    // Send new updated event
                    if (event.getRecords() == null) {
                        // The listener gets a copy made with the AnalyticsEvent copy constructor,
                        // not the posted instance.
                        AnalyticsEvent newEvent = new AnalyticsEvent(event);
                        listener.onEventSent(newEvent);

                        // The response body is read but not used
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(connection.getInputStream(), "utf-8"));
                        StringBuilder response = new StringBuilder();
                        String responseLine = null;
                        while ((responseLine = br.readLine()) != null) {
                            response.append(responseLine).append("\n");
                        }
                        br.close();
                        connection.disconnect();
                    } else {
                        // For a batch, success clears the table the rows were read from, named by
                        // getTableName().
                        eventStore.clearTable(event.getTableName());
                    }
                    // After any success, a pending network retry sends all offline tables from
                    // this task's thread.
                    if (networkRetryPending) {
                        // If a network error occurred, retry to send old events
                        sendPendingEvents();
                    }
                } else {
                    Log.e(TAG, "AsyncTaskSendEvent - HttpResult: " + httpResult);
                }

            } catch (Exception e) {
                Log.e(TAG, "AsyncTaskSendEvent - Failed to send message");
                e.printStackTrace();
                //Save event for future retries
                if (event.getRecords() == null) {
                    // Only single events are stored again; a failed batch stays in its table
                    // because nothing cleared it. Wi-Fi events match none of these types and are
                    // not stored.
                    sent = false;

                    if (event.getEventType().equals("LOG_EVENT")) {
                        eventStore.addLoggingEvent(event, config.loggingPeriod, config.loggingLimit);
                    }
                    if (event.getEventType().equals("BOOT_STATUS")) {
                        eventStore.addBootEvent(event);
                    }
                    if (event.getEventType().equals("SERVICE_LIMITED") || event.getEventType().equals("SERVICE_ON")) {
                        eventStore.addServiceEvent(event);
                    }
                    if (event.getEventType().equals("NETWORK_STATUS")) {
                        eventStore.addNetworkStEvent(event);
                    }

                    // wifiConnected is the last isNetworkAvailable() result. When it is false, the
                    // retry is marked pending so the next successful send triggers the flush. When
                    // it is true, the backend config is fetched once and stored events are sent
                    // right away.
                    if (!wifiConnected) {
                        Log.v(TAG, "Network is not available");
                        networkRetryPending = true;
                    } else {
                        if (!configFromBackend) {
                            Log.v(TAG, "Configuration not from BE, getting the right configuration");
                            fetchConfig(deviceInfo.backendUrl);
                            configFromBackend = true;
                        }
                        sendPendingEvents();
                    }
                }

            }
            // Unlock the sendEvent() method
            synchronized (sendLock) {
                // This notify must run on every path; an exception escaping before it would leave
                // sendEvent() waiting.
                sendLock.notify();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onProgressUpdate(Void... value) {
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isSent() {
            return sent;
        }
    }

    /**
     * Fetches the configuration on a background thread, with the device identity in the query
     * string, and parses it into its own FmaConfig. A good reply is saved to the database before
     * parsing. Otherwise the stored copy is parsed, and when there is none a retry every 60 s is
     * scheduled. onPostExecute then reports the result through the listener on the main thread.
     */
    private class ConfigFetcher extends AsyncTask<String, Void, Void> {

        /**
         * Shadows the outer config field, so each use of config inside this task means the object
         * parsed here, which is what onConfigLoaded() receives.
         */
        private FmaConfig config;

        @Override
        protected Void doInBackground(String... params) {

            HashMap<String, String> queryInfoMap = new HashMap<>();
            queryInfoMap.put("device_model", "Android");
            queryInfoMap.put("application_version", deviceInfo.applicationVersion);
            queryInfoMap.put("application", deviceInfo.applicationName);
            // A missing optional value is sent as the literal text null, so each of these keys
            // appears in the query.
            if (null == deviceInfo.deviceCategory) {
                queryInfoMap.put("device_category", "null");
            } else {
                queryInfoMap.put("device_category", deviceInfo.deviceCategory);
            }
            if (null == fmaVersion) {
                queryInfoMap.put("fma_version", "null");
            } else {
                queryInfoMap.put("fma_version", fmaVersion);
            }
            if (null == deviceInfo.playerId) {
                queryInfoMap.put("vo_player_id", "null");
            } else {
                queryInfoMap.put("vo_player_id", deviceInfo.playerId);
            }
            if (null == deviceInfo.serialNumber) {
                queryInfoMap.put("serial_number", "null");
            } else {
                queryInfoMap.put("serial_number", deviceInfo.serialNumber);
            }
            if (null == deviceInfo.terminalId) {
                queryInfoMap.put("terminal_id", "null");
            } else {
                queryInfoMap.put("terminal_id", deviceInfo.terminalId);
            }
            if (null == deviceInfo.firmwareVersion) {
                queryInfoMap.put("firmware_version", "null");
            } else {
                queryInfoMap.put("firmware_version", deviceInfo.firmwareVersion);
            }
            // isNetworkAvailable() runs a network probe here and refreshes ipAddress; only the
            // SHA-256 hex of the address goes into the query.
            if (isNetworkAvailable() && ipAddress != null) {
                queryInfoMap.put("ip_address", sha256Hex(ipAddress));
            } else {
                queryInfoMap.put("ip_address", "null");
            }
            queryInfoMap.put("time_zone", getTimezoneOffset());

            Log.i(TAG, "Init fma with parameters :"
                    + "DeviceId=" + deviceInfo.deviceId + "\n"
                    + "ApplicationName=" + deviceInfo.applicationName + "\n"
                    + "ApplicationVersion=" + deviceInfo.applicationVersion + "\n"
                    + "FmaVersion=" + fmaVersion + "\n"
                    + "DeviceCategory=" + deviceInfo.deviceCategory +"\n"
                    + "FirmwareVersion=" + deviceInfo.firmwareVersion +"\n"
                    + "SerialNumber=" + deviceInfo.serialNumber +"\n"
                    + "PlayerId=" + deviceInfo.playerId +"\n"
                    + "TerminalId=" + deviceInfo.terminalId +"\n"
                    + "TimezoneOffset=" + getTimezoneOffset() +"\n"
                    + "BackendUrl=" + deviceInfo.backendUrl);

            StringBuilder query = new StringBuilder();
            boolean first = true;

            // HashMap order is not defined, so the parameter order in the query can vary; each
            // value is URL-encoded as UTF-8, so a value a b becomes a+b.
            for (String name : queryInfoMap.keySet()) {

                try {
                    if (!first) query.append('&');
                    first = false;
                    query.append(name).append('=').append(URLEncoder.encode(queryInfoMap.get(name), "UTF-8"));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            URL finalUrl = null;
            // Assumed true and cleared by each failure path below, so it ends true only after a
            // 200 reply or a successful fallback to the stored config.
            configLoaded = true;

            try {
                // params[0] is the base URL and the query is appended after ?, so the base must
                // not already carry a query string.
                String configUrl = params[0] + "?" + query;
                Log.v(TAG, "Getting FMA configuration from BE, CONFIG_URL: " + configUrl);
                finalUrl = new URL(configUrl);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                configLoaded = false;
                return null;
            }

            StringBuilder response = null;
            config = new FmaConfig();

            try {
                HttpURLConnection connection = (HttpURLConnection) finalUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                // Config requests allow 10 s to connect and 10 s to read, longer than the 2 s and
                // 5 s used for events.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();

                int httpResult = connection.getResponseCode();

                if (httpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "utf-8"));
                    response = new StringBuilder();
                    String responseLine = null;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine).append("\n");
                    }
                    br.close();
                    connection.disconnect();

                } else {
                    Log.e(TAG, "AsyncTaskGetConfiguration - HttpResult: " + httpResult);
                    configLoaded = false;
                }

            } catch (Exception e) {
                Log.e(TAG, "AsyncTaskGetConfiguration - Failed to send message");
                e.printStackTrace();
                configLoaded = false;
            }

            if ((response != null) && configLoaded) {
                Log.d(TAG, "Parsing FMA configuration, received: " + response.toString());
                // The stored copy is replaced before parsing, so the database keeps the newest
                // reply even when parsing it fails.
                eventStore.clearConfig();
                Log.v(TAG, "Store the configuration in the database");
                eventStore.saveConfig(response.toString());
                parseStatus = config.parse(response.toString());
                configFromBackend = true;
            } else {
                // Setting this false lets the network loop and EventSender ask the backend again.
                configFromBackend = false;
                String storedConfig = eventStore.getConfig();
                if (null == storedConfig) {
                    // Error, no configuration can be parsed
                    configLoaded = false;
                    // Retries against the same base URL; scheduleConfigRetry() keeps at most one
                    // retry timer.
                    scheduleConfigRetry(60000, params[0]);
                } else {
                    Log.v(TAG, "Initializing FMA with Stored configuration from database");
                    parseStatus = config.parse(storedConfig);
                    configLoaded = true;
                }

            }

            return null;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground returns; on failure the parsed object
            // is not passed on.
            if (configLoaded) {
                listener.onConfigLoaded(config);
            } else {
                listener.onConfigFailed();
            }
        }

        @Override
        protected void onProgressUpdate(Void... value) {}
    }

}
