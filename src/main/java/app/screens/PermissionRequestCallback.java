/*
 * Handles the answer to the storage-access popup that ReportProblemView.onDone shows. A positive
 * tap registers a PermissionResultListener with MainController and hands it this object. A
 * negative tap only shows the external_permission toast.
 */
package app.screens;

import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.components.popup.PopupFactory;

import org.json.JSONArray;

/**
 * Popup listener that requests storage access before applying a logging selection.
 */
class PermissionRequestCallback implements PopupFactory.PopupListener {
    /**
     * The listener reads the view and the parked picker selection through these two fields.
     */
    final ReportProblemView owner;
    final JSONArray array;

    PermissionRequestCallback(ReportProblemView owner, JSONArray array) {
        this.owner = owner;
        this.array = array;
    }

    @Override
    public void onPositive(PopupFactory.BasePopup popup) {
        // The selection is not applied here. It waits until the registered listener receives a
        // result with request code 1991 and state true.
        MainController.getInstance().setResultListener(new PermissionResultListener(PermissionRequestCallback.this));          
    }

    @Override
    public void onNegative(PopupFactory.BasePopup popup) {
        this.owner.showToast(this.owner.localize("external_permission"));
    }
}
