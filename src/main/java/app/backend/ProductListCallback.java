/*
 * Handles the product-list reply of requestPackageProducts in two stages. First it indexes each
 * listed product by id in the manager's fullProductList and gathers those with issubscribed=1.
 * Then it runs processSubscriptions on them and, through RefreshCallback, processProductList on
 * the same raw reply. When the reply does not parse or its productlist is missing or empty,
 * processProductList runs at once with that reply.
 */
package app.backend;

import app.api.ApiClient;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class ProductListCallback implements ApiClient.ResultCallback {
    final ProductManager productManager;
    final JsonObjectCallback callback;

    ProductListCallback(ProductManager productManager, JsonObjectCallback callback) {
        this.productManager = productManager;
        this.callback = callback;
    }

    @Override
    public void onResult(String resultData) {
        JSONObject result = JsonUtils.parseJson(resultData);
        JSONArray subscribedPackage;

        if (result != null && (subscribedPackage = result.optJSONArray("productlist")) != null &&
                subscribedPackage.length() > 0) {
            JSONArray subs = new JSONArray();
            int pLen = subscribedPackage.length();

            // Replaced before the loop so that markSubscribed, called later by
            // processSubscriptions, finds exactly the products of this reply.
            productManager.fullProductList = new JSONObject();

            for (int i = 0; i < pLen; ++i) {
                JSONObject pkg = subscribedPackage.optJSONObject(i);
                if (pkg != null && !pkg.optString("id").isEmpty()) {
                    JsonUtils.putObject(productManager.fullProductList, pkg.optString("id"), pkg);
                }
                if (pkg != null && pkg.optInt("issubscribed") == 1) {
                    // The deviceId cached from an earlier subscription load is copied onto the
                    // listed product, so that processSubscriptions sees which device the product
                    // is bound to.
                    if (productManager.subscriptionsByProductId != null && productManager.subscriptionsByProductId.containsKey(pkg.optString("id"))) {
                        JSONObject ret = productManager.subscriptionsByProductId.get(pkg.optString("id"));
                        if (ret != null && !ret.optString("deviceId").isEmpty()) {
                            // Add deviceId
                            JsonUtils.putString(pkg, "deviceId", ret.optString("deviceId"));
                        }
                    }

                    subs.put(pkg);
                }
            }
            // The raw reply is parsed again by processProductList only after the subscription maps
            // are rebuilt.
            productManager.processSubscriptions(subs, new RefreshCallback(this, resultData));
        } else {
            productManager.processProductList(resultData, callback);
        }
    }
}
