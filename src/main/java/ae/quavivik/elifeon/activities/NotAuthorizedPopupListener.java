package ae.quavivik.elifeon.activities;

import ae.quavivik.elifeon.components.popup.PopupFactory;

/**
 * Listener given to the not-authorized popup that EventTask shows; it keeps a reference to the
 * EventTask that opened the popup.
 */
class NotAuthorizedPopupListener implements PopupFactory.PopupListener {
    final EventTask eventTask;

    NotAuthorizedPopupListener(EventTask task) {
        this.eventTask = task;
    }

    @Override
    public void onConfirm(PopupFactory.BasePopup popup) {

    }

    @Override
    public void onCancel(PopupFactory.BasePopup popup) {

    }
}
