/*
 * Fetches the Firebase instance ID token and submits it through BackendProxy.submitDeviceInfo.
 * Once the server answers with retcode 0, it stores the token in preferences under "TOKEN". The
 * callback gets null when the token cannot be obtained, and otherwise gets the server's reply.
 */
package app.backend;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.callbacks.JsonObjectCallback;
import app.util.Logger;
import app.util.PrefsHelper;

import org.json.JSONObject;

public class PushTokenRegistrar {
    private static final String TAG = "j";

    public void register(final JsonObjectCallback callback) {

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed task ends here with a null callback, and nothing is sent to the
                        // backend.
                        if (!task.isSuccessful()) {
                            Logger.debug(TAG, "getInstanceId failed =" + task.getException());
                            if (callback != null) callback.onResult(null);
                            return;
                        }

                        // Get new Instance ID token
                        if (task.getResult() != null) {
                            final String token = task.getResult().getToken();

                            PrefsHelper.getString("TOKEN");
                            BackendProxy proxy = BackendProxy.getInstance();
                            proxy.submitDeviceInfo(token, new JsonObjectCallback() {
                                @Override
                                public void onResult(JSONObject jsonObject) {
                                    // The token is saved only on retcode 0, so a rejected
                                    // submission leaves the stored value as it was. The callback
                                    // gets the reply either way.
                                    if (jsonObject!=null && jsonObject.has("retcode") && jsonObject.optInt("retcode") == 0)  {
                                        PrefsHelper.putSecureStringLegacy("TOKEN", token);
                                    }
                                    if (callback != null) callback.onResult(jsonObject);
                                }
                            });


                        }
                        else {
                            if (callback != null) callback.onResult(null);
                        }

                    }
                });
    }


    /**
     * Runs the same registration as register, fetching and submitting the current token again.
     */
    public void synchronize(JsonObjectCallback callback) {
        register(callback);
    }
}
