/*
 * Handles confirming the edit-profile PIN popup. The input is hashed with Md5Codes.shortCode and
 * checked by the backend's verifyPin, and the request is kept in owner.pinRequest so
 * PinVerifyCallback can drop responses once that field is cleared.
 */
package app.ui.rows;

import ae.quavivik.elifeon.components.popup.PopupFactory;
import app.backend.BackendProxy;
import app.util2.Md5Codes;

class PinConfirmListener implements PopupFactory.PopupListener {
    final ProfilesView owner;

    PinConfirmListener(ProfilesView owner) {
        this.owner = owner;
    }

    @Override
    public void onConfirm(PopupFactory.BasePopup popup) {
        String inputText = popup.getInputText();
        String encryptedPin = Md5Codes.shortCode(inputText);
        String originalPassword = BackendProxy.getInstance().accountInfo.getPassword();

        owner.pinRequest = BackendProxy.getInstance().contentService.verifyPin(encryptedPin, true, new PinVerifyCallback(this, originalPassword, encryptedPin, inputText));
    }

    @Override
    public void onDismiss(PopupFactory.BasePopup popup) {
    }
}
