/*
 * Sends bill and e-bill contact requests through LoaderFactory and returns the ApiClient it
 * creates. Bill queries go to the host from buildUrl, while e-bill query and update go to the host
 * from buildEbillUrl. Each response string is parsed with JsonUtils.toJsonObject and passed to the
 * caller's callback, which may be null. A null bill, or an empty account number or type, makes no
 * request: the callback gets null at once and the method returns null. The class keeps no state of
 * its own; e-bill requests read the account from BackendProxy and the serial number from secure
 * prefs.
 */
package app.backend;

import org.json.JSONObject;

import app.callbacks.JsonObjectCallback;
import app.util.PrefsHelper;
import app.api.ApiClient;
import app.api.LoaderFactory;
import util.JsonUtils;

public class BillService {

    /**
     * The bill server comes from the pref BILLS_BACKEND_URL, else the operator's address.
     */
    private String buildUrl(String path) {
        String host = PrefsHelper.getStringPref("BILLS_BACKEND_URL");
        // A missing pref and an empty pref both fall back, so clearing the pref restores the
        // default host.
        if (host == null || host.isEmpty()) {
            host = "http://10.203.62.250:8080";
        }
        // No separator is inserted and paths start with "/", so the pref should hold scheme, host
        // and port without a trailing slash, or the URL gets "//".
        return host + path;
    }

    /**
     * The e-bill server comes from the pref EBILL_BACKEND_URL, else the operator's address.
     */
    private String buildEbillUrl(String path) {
        String host = PrefsHelper.getStringPref("EBILL_BACKEND_URL");
        if (host == null || host.isEmpty()) {
            host = "https://billing.example:8090";
        }
        return host + path;
    }

    public ApiClient queryBill(JSONObject bill, JsonObjectCallback callback) {
        // Same result as queryBillsFor, including the synchronous null for a null bill.
        return queryBillsFor(bill, callback);
    }

    public ApiClient getContactDetails(JsonObjectCallback callback) {
        // Takes no account argument; the e-bill query reads the logged-in user id and the serial
        // number itself.
        return queryEbill(callback);
    }

    public ApiClient queryBills(String accountNo, String type, JsonObjectCallback callback) {

        // Callers must handle a null ApiClient, which is returned when either value is null or
        // empty.
        if (accountNo != null && !accountNo.isEmpty()
                && type != null && !type.isEmpty()) {
            String url = buildUrl("/bills/query");
            JSONObject args = new JSONObject();

            // The account number is sent under the key "username".
            JsonUtils.putString(args, "username", accountNo);
            JsonUtils.putString(args, "type", type);
            return LoaderFactory.createWithJson(url, args, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String json) {
                    JSONObject jsonList = JsonUtils.toJsonObject(json);
                    if (callback != null) {
                        callback.onResult(jsonList);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }
    }

    public ApiClient queryBillsFor(JSONObject bill, JsonObjectCallback callback) {
        if (bill == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        } else {
            // optString yields "" for a missing key, so a bill without account_number or type
            // fails the empty check in queryBills and gets a null result.
            return queryBills(bill.optString("account_number"), bill.optString("type"), callback);
        }
    }

    public ApiClient queryEbill(JsonObjectCallback callback) {

        String url = buildEbillUrl("/ebill/query");
        JSONObject args = new JSONObject();

        String accountNo = BackendProxy.getInstance().getUserId();
        String serialNo = PrefsHelper.getSecureStringLegacy("username");
        // Each id is sent only when present, so with both null the request body is an empty
        // object.
        if (accountNo != null) {
            JsonUtils.putString(args, "account_num", accountNo);
        }
        if (serialNo != null) {
            JsonUtils.putString(args, "serial_num", serialNo);
        }

        return LoaderFactory.createWithJson(url, args, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String json) {
                JSONObject jsonObj = JsonUtils.toJsonObject(json);
                if (callback != null) {
                    callback.onResult(jsonObj);
                }
            }
        });
    }

    public ApiClient updateEbill(String email, String phoneNo, String lang, JsonObjectCallback callback) {

        String url = buildEbillUrl("/ebill/update");

        JSONObject args = new JSONObject();

        String accountNo = BackendProxy.getInstance().getUserId();
        if (accountNo != null) {
            JsonUtils.putString(args, "account_num", accountNo);
        }
        // These three values are put as given, with no null or empty check, unlike the account
        // number.
        JsonUtils.putString(args, "emailID", email);
        JsonUtils.putString(args, "ContactNo", phoneNo);
        JsonUtils.putString(args, "PreferLang", lang);

        return LoaderFactory.createWithJson(url, args, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String json) {
                JSONObject jsonObj = JsonUtils.toJsonObject(json);
                if (callback != null) {
                    callback.onResult(jsonObj);
                }
            }
        });
    }
}
