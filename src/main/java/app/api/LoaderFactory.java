/*
 * Builds an ApiClient, starts its request at once and returns it, turning a JSON body into text
 * and using a 30-second timeout unless a timeout is given.
 */
package app.api;

import org.json.JSONObject;

public class LoaderFactory
{
    public static ApiClient createWithJson(String url, JSONObject body, ApiClient.ResultCallback url_callback)
    {
        // A null JSON body passes on as null post data.
        String post = body != null ? body.toString() : null;
        return create(url, post, url_callback);
    }

    public static ApiClient createWithTimeout(String url, String postdata, int timeoutSec, ApiClient.ResultCallback url_callback)
    {
        ApiClient loader = new ApiClient();
        loader.load(url, postdata, timeoutSec, url_callback);
        return loader;
    }

    public static ApiClient create(String url, String postdata, final ApiClient.ResultCallback url_callback)
    {
        // The default timeout is 30 seconds.
        return createWithTimeout(url, postdata, 30, url_callback);
    }
}
