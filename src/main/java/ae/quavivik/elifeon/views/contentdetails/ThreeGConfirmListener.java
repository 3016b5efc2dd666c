/*
 * Resumes the download held by ConnectionCheckListener once the user agrees to use mobile data.
 * Declining takes no action.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.components.popup.PopupFactory;

class ThreeGConfirmListener implements PopupFactory.PopupListener {
    final ConnectionCheckListener parent;

    ThreeGConfirmListener(ConnectionCheckListener parent) {
        this.parent = parent;
    }

    @Override
    public void onConfirm(PopupFactory.BasePopup popup) {
        // Uses the same download id and entry as the direct path in ConnectionCheckListener.
        parent.screen.downloadInBackground(parent.downloadId, parent.entry);
    }

    @Override
    public void onCancel(PopupFactory.BasePopup popup) {
    }
}
