/*
 * Loads the program schedule for the one channel in mChannelID, from twelve hours before to twelve
 * hours after the moment of the call, and stores it in the inherited dataArray. The delegate's
 * onPrimaryAction is called on success, on failure, and when no channel id is set.
 */
package ae.quavivik.elifeon.backend.services.epg;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.SuccessFailureCallback;
import app.util2.DateUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerGuideService extends AbstractService {

    public String mChannelID;

    public PlayerGuideService() {
        super();
    }

    @Override
    public void loadContent() {
        if (mChannelID != null && !mChannelID.isEmpty()) {
            final Date temp = new Date();
            // The window is centred on now: at 15:00 it spans 03:00 today to 03:00 tomorrow.
            final Date startDate = DateUtils.addSeconds(temp, -12*3600);
            final Date endDate = DateUtils.addSeconds(temp, 12*3600);

            mIsLoading = true;

            BackendProxy.getInstance().playBillLoader.requestPrograms(new JSONArray().put(mChannelID), startDate, endDate, 2, -1,1, null, new SuccessFailureCallback() {
                @Override
                public void onSuccess(JSONArray data, JSONObject result) {
                    mIsLoading = false;
                    if (data != null && data.length() > 0) {
                        // Only one channel was requested, so index 0 holds its program list. An
                        // empty reply leaves the previous dataArray in place.
                        dataArray = data.optJSONArray(0);
                    }

                    if (delegate != null) {
                        delegate.onPrimaryAction();
                    }
                }

                @Override
                public void onFailure() {
                    mIsLoading = false;
                    if (delegate != null) {
                        delegate.onPrimaryAction();
                    }
                }
            }, null);
        } else {
            if (delegate != null) {
                delegate.onPrimaryAction();
            }
        }
    }
}
