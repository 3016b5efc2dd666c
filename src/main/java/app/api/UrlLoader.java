/*
 * Sends a POST request with a JSON content type through a shared OkHttp client and reports the
 * status code and body text to a callback. Headers set beforehand are added to the request. The
 * loader is listed in ApiClient.activeRequests from the start of load until its result is
 * delivered. A successful response saves the first part of its Set-Cookie header to
 * ApiClient.cookieHeader, and any response or failure cancels the inherited timeout timer. Errors
 * without a usable HTTP response are reported as -1 with null data.
 */
package app.api;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.util.Logger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlLoader extends ApiClient
{

    // to set values to headers pass through this method before calling url load
    private JSONArray headers;

    /**
     * A single client is shared by every UrlLoader instance and is built on the first load.
     */
    private static OkHttpClient loaderClient = null;

    public void load(String requestURLString, String params, int requestTimeout, UrlLoader.ResultCallback url_callback)
    {
        Logger.debug("DEBUG", "Loading: " + requestURLString);
        Logger.debug("DEBUG", "Body: " + params);

        // The loader stays listed here until finish removes it.
        ApiClient.activeRequests.add(this);

        MediaType JSON = MediaType.parse("application/json");

        // The client is built only while it is null, so an existing client keeps the timeouts it
        // was first built with. It is kept apart from ApiClient's client, which holds the backend
        // session's cookie jar.
        if (loaderClient == null)
        {
            loaderClient = (new OkHttpClient.Builder())
                    .connectTimeout(requestTimeout, TimeUnit.SECONDS)
                    .readTimeout(requestTimeout, TimeUnit.SECONDS)
                    .writeTimeout(requestTimeout, TimeUnit.SECONDS)
                    .build();
        }

        final UrlLoader loader = this;

        Request.Builder req = new Request.Builder();
        Request.Builder copy = new Request.Builder();
        RequestBody     body;

        String firstName, firstValue;

        if(headers != null && headers.length() > 0)
        {
            int len = headers.length();
            for(int i = 0 ; i < len ; i++)
            {
                JSONObject obj = headers.optJSONObject(i);
                firstName = obj.optString("name");
                firstValue = obj.optString("value");

                if (firstName != null && firstValue != null)
                {
                    req.addHeader(firstName, firstValue);
                    copy.addHeader(firstName, firstValue);
                }
            }
        }

        // A null params still sends a POST, with an empty body.
        if (params == null)
        {
            body = RequestBody.create(JSON, "");
        }
        else
        {
            body = RequestBody.create(JSON, params);
        }

        req.url(requestURLString).post(body);

        // The call is kept in the inherited call field. enqueue runs the callback below on an
        // OkHttp worker thread, not on the caller's thread.
        call = loaderClient.newCall(req.build());

        call.enqueue(new Callback()
        {
            // The loader is removed from activeRequests before the callback runs, so the callback
            // no longer sees it as active.
            private void finish(int responseCode, String responseData)
            {
                ApiClient.activeRequests.remove(loader);

                if (url_callback != null)
                {
                    url_callback.onResult(responseCode, responseData);
                }

            }

            @Override
            public void onResponse(Call call, Response response)
            {
                if (timeoutTimer != null)
                {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }

                if (response == null)
                {
                    finish(-1, null);
                    return;
                }

                // Non-2xx statuses close the body unread and report the status with null data, so
                // a 404 gives onResult(404, null).
                if (!response.isSuccessful())
                {
                    response.close();
                    finish(response.code(), null);
                }
                else
                {
                    try
                    {
                        String responseData = response.body().string();
                        Logger.debug("DEBUG", "URLLoader responseData: " + responseData);

                        responseHeaders = response.headers();

                        if (responseHeaders != null)
                        {
                            // Only the text before the first semicolon is kept, so "sid=abc;
                            // Path=/; HttpOnly" stores "sid=abc". Headers.get returns the last
                            // Set-Cookie value when there are several.
                            if (responseHeaders.get("Set-Cookie") != null)
                            {
                                String c = responseHeaders.get("Set-Cookie");
                                String[] split = c.split(";");
                                String authCookie = split[0];
                                ApiClient.cookieHeader = authCookie;
                            }
                        }

                        finish(response.code(), responseData);
                    }
                    catch (Exception e2)
                    {
                        // A failure to read the body is reported as -1, the same as a network
                        // failure.
                        e2.printStackTrace();
                        finish(-1, null);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e)
            {
                // Connection errors, timeouts and cancelled calls end here and report -1 with no
                // data.
                Logger.debug("DEBUG", "URLLoader Failure");
                if (timeoutTimer != null)
                {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }

                e.printStackTrace();
                finish(-1, null);
            }
        });
    }

    /**
     * Must be called before load. Each entry is read as an object with "name" and "value" strings.
     */
    public void setHeaders(JSONArray headerList)
    {
        headers = headerList;
    }

    /**
     * statCode is the HTTP status, or -1 when no usable response arrived.
     */
    public interface ResultCallback
    {
        void onResult(int statCode, String response);
    }
}
