/*
 * Sends HTTP requests for the app and hands each result to a ResultCallback as the response text,
 * or null on any failure. load() sends a GET, or a JSON POST, through one OkHttp client held in a
 * static field and shared by all instances. It keeps each instance in activeRequests until its
 * callback runs, and copies session values from response headers into static fields. post() sends
 * a POST through an AsyncTask over HttpURLConnection, with the static sessionId as the JSESSIONID
 * cookie. cancel() and cancelAll() abort calls, and clearSession() drops the session fields and
 * the shared client, so the next load() starts over.
 */
package app.api;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.util.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {

    // ###########################################################################################################
    // #################################################### CLASSES ##############################################
    // ###########################################################################################################
    public class PostTask extends AsyncTask<String, Void, String> {
        /**
         * start() sets these fields before execute(). An AsyncTask can be executed only once, so
         * each request needs a fresh PostTask, which is why post() creates a new one every time.
         */
        HttpURLConnection connection;
        String url;
        String body;
        ResultCallback callback;

        /**
         * Optional array of objects with name and value fields. Each entry becomes an extra
         * request header, and Connection: keep-alive is added whenever the array has any entries.
         */
        JSONArray postParams;

        /**
         * Copies until read() returns a negative count, meaning end of stream, and writes only the
         * n bytes each read actually filled. buffer is the chunk size, which doInBackground passes
         * as 3000.
         */
        public void copyStream(InputStream input, OutputStream output, int buffer)
                throws IOException {
            byte[] buff = new byte[buffer];
            while (true) {
                int n = input.read(buff);
                if (n < 0)
                    break;
                output.write(buff, 0, n);
            }
        }

        /**
         * Runs on the AsyncTask worker thread. Any exception is printed and leaves response null,
         * so the callback gets null; this includes an error status, which makes getInputStream
         * throw. The finally block disconnects whether or not the request succeeded.
         */
        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                // --- open the connection and set the request headers ---
                URL url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/text");
                connection.addRequestProperty("Accept", "*/*");
                connection.addRequestProperty("Accept-Language", "en-us");

                // Content-Length counts UTF-8 bytes, not chars: "é" is one char but two bytes, so
                // body.length() would undercount it.
                if (body != null)
                    connection.setRequestProperty("Content-Length", Integer.toString(body.getBytes("UTF-8").length));

                if (postParams != null && postParams.length() > 0) {
                    int count = postParams.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject obj = postParams.optJSONObject(i);
                        String key = obj.optString("name");
                        String value = obj.optString("value");
                        if (key != null && value != null)
                            connection.addRequestProperty(key, value);
                    }
                    connection.addRequestProperty("Connection", "keep-alive");
                }

                // --- set any session ids that exist ---
                if (sessionId != null)
                    connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
                connection.setUseCaches(true);
                // Must be set before the getOutputStream() call below, which throws if output is
                // not enabled.
                connection.setDoOutput(true);

                if (body != null) {
                    // Send request
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(body.getBytes("UTF-8"));
                    wr.close();
                }

                // Getting the input stream sends the request if no body was written, and blocks
                // until the response arrives.
                InputStream inputStream = connection.getInputStream();
                connection.getHeaderField("Set-Cookie");

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                copyStream(inputStream, baos, 3000);
                byte[] data = baos.toByteArray();
                // The whole body is decoded at once after copying, so a multi-byte UTF-8 character
                // split across two 3000-byte chunks still decodes correctly.
                response = new String(data, "UTF8");
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return response;
        }

        /**
         * Stores the arguments and clears any old connection, then execute() schedules
         * doInBackground. Under AsyncTask rules this is called on the UI thread, once per
         * instance.
         */
        public void start(String url, String body, ResultCallback callback) {
            this.callback = callback;
            connection = null;
            this.body = body;
            this.url = url;
            execute();
        }

        /**
         * Runs on the UI thread with doInBackground's return value, which is null on any failure.
         */
        @Override
        protected void onPostExecute(String result) {
            if (callback != null)
                callback.onResult(result);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

    public class CookieStore implements CookieJar {
        private List<Cookie> cookies;

        /**
         * Keeps each old cookie unless an incoming cookie has the same name, domain and path, then
         * appends all incoming cookies. Example: stored [a, b] and incoming [b'] with b' matching
         * b gives [a, b'].
         */
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            List<Cookie> merged = new ArrayList<>();
            if (this.cookies != null) {
                for (Cookie old : this.cookies) {
                    boolean replaced = false;
                    for (Cookie c : cookies) {
                        if (c.name().equals(old.name()) && c.domain().equals(old.domain()) && c.path().equals(old.path()))
                            replaced = true;
                    }
                    if (!replaced)
                        merged.add(old);
                }
            }
            merged.addAll(cookies);
            this.cookies = merged;
        }

        /**
         * Returns every stored cookie for any url, without checking host, path or expiry. It hands
         * out the stored list itself, and an empty list before the first save.
         */
        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            if (cookies != null)
                return cookies;
            return new ArrayList<>();

        }
    }

    // ###########################################################################################################
    // #################################################### PUBLIC ###############################################
    // ###########################################################################################################
    public static void cancelAll() {
        try {
            // cancel() removes each request from activeRequests, so walk a copy
            ArrayList<ApiClient> requests = new ArrayList<ApiClient>(activeRequests);
            for (int i = 0; i < requests.size(); i++) {
                if (requests.get(i) != null)
                    requests.get(i).cancel();
            }

            // Empties the list, including null entries the loop skipped.
            activeRequests.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Replaces the list with a fresh synchronized one, so later load() calls still have a
            // list to register in.
            activeRequests = Collections.synchronizedList(new ArrayList<ApiClient>());
        }

    }

    public static OkHttpClient trustAllClient(OkHttpClient client) {

        OkHttpClient.Builder builder = client.newBuilder();
        builder.sslSocketFactory(socketFactory, (X509TrustManager) trustAllManagers[0]);
        builder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });

        return builder.build();
    }

    /**
     * Forgets the session of the account that logged out: its cookies and the client holding
     * them, so the next request starts with an empty cookie jar. sessionId stays for the Logout
     * that post() sends after this; the next Authenticate replaces it.
     */
    public static void clearSession() {
        jSessionId = null;
        cSessionId = null;
        cookieHeader = null;
        setCookieHeader = null;
        client = null;
    }

    /**
     * call holds only this instance's most recent load(); the instance is then dropped from
     * activeRequests.
     */
    public void cancel() {
        if (call != null)
            call.cancel();

        try {
            if (activeRequests != null && activeRequests.contains(this))
                activeRequests.remove(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this instance in activeRequests first, so cancelAll() can reach it, then enqueues
     * the request and returns at once. The callback runs on an OkHttp worker thread. If setup
     * throws, it runs on the caller's thread instead.
     */
    public void load(final String url, final String body, int timeout, final ResultCallback callback) {

        try {
            Logger.debug("DEBUG", "Loading: " + url);
            Logger.debug("DEBUG", "Body: " + body);
            activeRequests.add(this);

            final ApiClient self = this;

            final MediaType JSON
                    = MediaType.parse("application/json");

            // The shared client is built on the first load(), and again after clearSession() nulls
            // it. Its CookieStore keeps cookies for every request made through it.
            if (client == null) {
                client = new OkHttpClient.Builder()
                        .cookieJar(new CookieStore())
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build();
                client = trustAllClient(client);
            }

            Request request;
            // A non-null body makes this a POST with application/json. Without one it is a GET,
            // which adds a Cookie header only when cookieHeader is set.
            if (body != null) {
                RequestBody requestBody = RequestBody.create(JSON, body);

                request = new Request.Builder()
                        .addHeader("Accept", "*/*")
                        .addHeader("Accept-Language", "en-us")
                        .addHeader("Connection", "keep-alive")
                        .addHeader("User-Agent", "eLifeON/1 CFNetwork/811.4.18 Darwin/16.0.0")
                        .url(url).post(requestBody)
                        .build();
            } else {
                if (cookieHeader != null) {
                    request = new Request.Builder()
                            .addHeader("Cookie", cookieHeader)
                            .url(url)
                            .build();
                } else {
                    request = new Request.Builder()
                            .url(url)
                            .build();
                }

            }

            Log.d("aha_api", "calledUrl=" + url);

            // Start time for the request_time log, which measures until onResponse, when the
            // response headers have arrived.
            final Date start = new Date();
            // Kept on the instance so cancel() can abort it; a second load() on the same instance
            // replaces it.
            call = client.newCall(request);
            call.enqueue(new Callback() {
                // Every outcome ends here: this removes the instance from activeRequests, then
                // hands the text or null to the callback.
                void finish(String responseData) {
                    activeRequests.remove(self);

                    if (callback != null)
                        callback.onResult(responseData);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Log.d("aha_api", "calledUrl=" + url + " response!");
                    long totalTime = new Date().getTime() - start.getTime();
                    Log.d("aha_api", "apiUrl=" + url + ", request_time=" + totalTime + "\n" + body);

                    // --- if request was successful ---
                    if (response != null && response.isSuccessful()) {
                        try {
                            // --- attempt to decode whatever server response
                            // is due to the request made ---
                            String responseData = response.body().string();

                            Logger.debug("DEBUG", "URLLoader responseData: " + responseData);
                            // Stored on this instance only; the session fields below are static
                            // and shared by all requests.
                            responseHeaders = response.headers();
                            if (responseHeaders != null) {
                                if (responseHeaders.get("Set-Cookie") != null) {
                                    // Headers.get returns the last Set-Cookie header, and only the
                                    // part before the first ';' is kept: "JSESSIONID=abc; Path=/"
                                    // yields "JSESSIONID=abc". The length check covers a value
                                    // made only of ';', which splits to an empty array.
                                    String[] splits = responseHeaders.get("Set-Cookie").split(";");
                                    if (splits != null && splits.length > 0)
                                        setCookieHeader = splits[0];
                                }


                                // JSESSIONID and CSESSIONID headers use the same first-segment
                                // rule. A response without them leaves the earlier static values
                                // in place.
                                if (responseHeaders.get("JSESSIONID") != null) {
                                    String[] splits = responseHeaders.get("JSESSIONID").split(";");
                                    if (splits != null && splits.length > 0)
                                        jSessionId = splits[0];
                                }

                                if (responseHeaders.get("CSESSIONID") != null) {
                                    String[] splits = responseHeaders.get("CSESSIONID").split(";");
                                    if (splits != null && splits.length > 0)
                                        cSessionId = splits[0];
                                }
                            }

                            // --- return data to listener ---
                            finish(responseData);
                        } catch (Exception e) {
                            // --- the web request failed for some reason ---
                            e.printStackTrace();
                            // Covers failures while reading the body or the headers after a 2xx
                            // status.
                            finish(null);
                        }
                    } else {
                        // --- the response was missing or unsuccessful ---
                        if (response != null && response.body() != null)
                            response.body().close();
                        // isSuccessful is false for any status outside 200–299. The body is closed
                        // first to release the connection, then the callback gets null.
                        finish(null);
                    }
                }

                // OkHttp calls this for cancellation, connection problems and timeouts; each of
                // these reports null.
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("aha_api", "calledUrl=" + url + " failure!");
                    Logger.debug("DEBUG", "URLLoader Failure");

                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }

                    // --- request failed ---
                    e.printStackTrace();

                    finish(null);
                }
            });

        } catch (Exception e) {
            // Setup failures end here, such as a malformed url rejected by Request.Builder. The
            // registration is undone and null is reported on the caller's thread.
            e.printStackTrace();
            Log.d("aha_api", "calledUrl=" + url + " exception!");
            activeRequests.remove(this);
            if (callback != null)
                callback.onResult(null);
        }
    }

    public void post(String url, String body, final ResultCallback callback) {
        // A new PostTask per call, since each AsyncTask can be executed only once.
        new PostTask().start(url, body, callback);
    }

    // ###########################################################################################################
    // #################################################### INTERNAL #############################################
    // ###########################################################################################################
    protected okhttp3.Call call;

    public String tag = this.getClass().getSimpleName();

    // ###########################################################################################################
    // #################################################### FIELDS ###############################################
    // ###########################################################################################################
    // Synchronized, as requests finish on OkHttp's threads while others start on the UI thread.
    public static List<ApiClient> activeRequests = Collections.synchronizedList(new ArrayList<ApiClient>());
    /**
     * Shared by every instance; load() builds it on first use.
     */
    protected static OkHttpClient client = null;
    private final static TrustManager[] trustAllManagers = new TrustManager[]{new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }};
    private final static SSLContext sslContext;

    static {
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException(e);
        }
    }

    private final static SSLSocketFactory socketFactory = sslContext.getSocketFactory();
    public static String sessionId;
    public static boolean verbose;
    /**
     * Written in onResponse on OkHttp worker threads from the matching response header, keeping
     * the first ';' segment only. clearSession() resets it to null.
     */
    public static String jSessionId;
    public static String cSessionId;
    public static String cookieHeader;
    /**
     * First segment of the last Set-Cookie header seen by any successful load(); cleared by
     * clearSession().
     */
    public static String setCookieHeader;
    /**
     * Headers of this instance's latest successful response.
     */
    protected Headers responseHeaders;
    protected Timer timeoutTimer;

    /**
     * Receives the response text on success, and null for every failure, non-2xx status or setup
     * exception.
     */
    public interface ResultCallback {
        void onResult(String result);
    }

}
