/*
 * Receives permission results from MainController and acts only on request code 1991. It stores
 * the result on the owning ReportProblemView, then applies the parked logging selection if access
 * was granted or shows the permission toast if it was denied.
 */
package app.screens;

import ae.quavivik.elifeon.activities.MainController;

 class PermissionResultListener implements MainController.ActionCallback {
    final PermissionRequestCallback callback;
    PermissionResultListener(PermissionRequestCallback requestCallback) {
       callback = requestCallback;
    }

    @Override
    public void onChanged(boolean state, int permissionCode) {
        // 1991 is the storage permission request code
        if (permissionCode != 1991) {
            return;
        }
        // This is stored before branching, so sendReport sees the outcome whether access was
        // granted or denied.
        callback.owner.hasStoragePermission = state;
        if (state) {
            callback.owner.applyLoggingState(callback.array);
        } else {
            callback.owner.showToast(callback.owner.localize("external_permission"));
        }
    }
}
