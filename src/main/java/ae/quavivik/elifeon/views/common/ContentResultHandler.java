/*
 * Handles the server reply to an authorization request for one content item. It records the
 * reply's result code in the item and shows an error popup for codes not on its allow list.
 * Otherwise it runs the on-UI authorization check with an AuthorizationResultHandler.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import util.JsonUtils;

import org.json.JSONObject;

class ContentResultHandler implements JsonObjectCallback {

  final ContentRowView owner;
  final JSONObject content;
  final ContentModel model;

  ContentResultHandler(ContentRowView owner, JSONObject content, ContentModel model) { this.owner = owner; this.content = content; this.model = model; }

  @Override public void onResult(JSONObject response) {
    if (response != null) {
      // A reply without "retcode" keeps -1, which is not on the allow list and so shows an error;
      // a null reply skips the check entirely.
      int code = -1;
      if (response.has("retcode"))
        code = response.optInt("retcode");

      // The code is stored before the check, so it stays on the item even when opening is refused.
      JsonUtils.putInt(content, "resultCode", code);

      // any other result code blocks opening the content
      if (!(code == 0 || (code == 117571585 && model.isNowOnAir() && model.isPreviewable()) || (code == 117571586) ||
              (BackendProxy.getInstance().hasAuthResponse() && (code == 85983372 || code == 85983859 || code == 85983858)))) {
        App.instance.showErrorPopup(MainController.getInstance().getErrorMessage(code));
        return;
      }
    }

    App.instance.checkAuthorizationOnUi(content, new AuthorizationResultHandler(this));
  }
}
