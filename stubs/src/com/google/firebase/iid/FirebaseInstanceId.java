/*
 * Stand-in for Firebase's instance id (a push service is not rebuilt here): there is no push
 * server to issue a token, so the task it gives has failed.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    public static FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(null, new IllegalStateException("No push service to issue a token"));
    }
}
