/*
 * Builds the home banner list synchronously from the menu's highlight ads. For each of the first
 * five ad entries it sets an image URL, a banner flag and the current Date, then keeps entries
 * whose type is not "ADVT" in dataArray. Parent-role accounts get "kids" image names numbered 1 to
 * 5 and may get contentId filled from expected_response; other accounts get "home_promo" names
 * numbered 0 to 4. A nonempty dataArray is reused without rebuilding.
 */
package ae.quavivik.elifeon.backend.services.home;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import menu.MenuManager;
import util.JsonUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeBannersService extends AbstractService {

    @Override
    public void loadContent() {
        // Reuses the earlier result. If every ad was left out, dataArray is empty and the next
        // call builds it again.
        if (dataArray != null && dataArray.length() > 0) {

            if (delegate != null)
                delegate.onPrimaryAction();

            return;
        }

        if (mIsLoading)
            return;

        mIsLoading = true;

        if (delegate != null)
            delegate.onCancel();

        dataArray = new JSONArray();
        Date now = new Date();

        // The objects in this array are modified in place with url, isBanner and bannerDate.
        JSONArray tempArray = MenuManager.getInstance().getHighlightAds();

        JSONArray contentsArray = new JSONArray();

        if (BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.isParentRole()) {
            String format;

            if (App.instance.isTablet())
                format = "kids$number.big.jpeg";
            else
                format = "kids$number.jpg";

            // Uses up to five highlight ads. optJSONObject returns null past the end, and such
            // entries are skipped.
            for(int i=0; i<5; i++) {

                // On a tablet, i = 0 gives "kids1.big.jpeg"; the other branch uses i as it is, so
                // its first name is "home_promo0".
                String name = format.replace("$number", "" + (i+1));

                String imageUrl = BackendProxy.getInstance().getImageUrl(name);

                JSONObject obj = tempArray.optJSONObject(i);
                if (obj == null)
                    continue;

                JsonUtils.putString(obj, "url", imageUrl);
                JsonUtils.putString(obj, "isBanner", "1");
                JsonUtils.putValue(obj, "bannerDate", now);

                if (!obj.has("contentId") && obj.has("expected_response")) {
                    String authString = obj.optString("expected_response");

                    // split takes a regex, so the pipe is escaped. Only exactly three tokens are
                    // accepted, and the third becomes contentId: "a|b|123" gives "123".
                    String[] tokens = authString.split("\\|");


                    if (tokens != null && tokens.length == 3) {
                        JsonUtils.putString(obj, "contentId", tokens[2]);
                    }
                }

                // Entries typed "ADVT" still get url and flags but are left out of dataArray;
                // entries with no type are kept.
                if (!obj.has("type") || !obj.optString("type").equals("ADVT")) {

                    dataArray.put(obj);

                    if (!obj.optString("contentId").isEmpty() && !obj.optString("type").isEmpty()) {
                        JSONObject contentObj = new JSONObject();

                        JsonUtils.putString(contentObj, "id", obj.optString("contentId"));
                        JsonUtils.putString(contentObj, "type", obj.optString("type"));
                        contentsArray.put(contentObj);
                    }
                }

            }
        }
        else {

            String format;

            if (App.instance.isTablet())
                format = "home_promo$number.big.jpeg";
            else
                format = "home_promo$number.jpeg";

            for(int i=0; i<5; i++) {
                String name = format.replace("$number", "" + i);

                String imageUrl = BackendProxy.getInstance().getImageUrl(name);

                JSONObject obj = tempArray.optJSONObject(i);
                if (obj == null)
                    continue;
                JsonUtils.putString(obj, "url", imageUrl);
                JsonUtils.putString(obj, "isBanner", "1");
                JsonUtils.putValue(obj, "bannerDate", now);

                if (!obj.has("type") || !obj.optString("type").equals("ADVT")) {

                    dataArray.put(obj);

                    if (!obj.optString("contentId").isEmpty() && !obj.optString("type").isEmpty()) {
                        JSONObject contentObj = new JSONObject();
                        JsonUtils.putString(contentObj, "id", obj.optString("contentId"));
                        JsonUtils.putString(contentObj, "type", obj.optString("type"));
                        contentsArray.put(contentObj);
                    }
                }
            }
        }

        // Loading is synchronous, so the flag is cleared in the same call that set it.
        mIsLoading = false;

        if (delegate != null)
            delegate.onPrimaryAction();
    }
}
