/*
 * Continues the product-list load once processSubscriptions reports back, ignoring the array and
 * handing the saved raw reply and original callback to processProductList.
 */
package app.backend;

import app.callbacks.JsonArrayCallback;

import org.json.JSONArray;

class RefreshCallback implements JsonArrayCallback {
    final ProductListCallback listCallback;
    final String response;

    RefreshCallback(ProductListCallback listCallback, String response) {
        this.listCallback = listCallback;
        this.response = response;
    }

    @Override
    public void onResult(JSONArray jsonArray) {
        listCallback.productManager.processProductList(response, listCallback.callback);
    }
}
