/*
 * Listener given to the content-restriction popup that EventTask shows; it keeps a reference to
 * the EventTask that opened the popup.
 */
package ae.quavivik.elifeon.activities;

import ae.quavivik.elifeon.components.popup.PopupFactory;

class ContentRestrictionPopupListener implements PopupFactory.PopupListener {
    final EventTask eventTask;

    ContentRestrictionPopupListener(EventTask task) {
        this.eventTask = task;
    }

    @Override
    public void onConfirm(PopupFactory.BasePopup popup) {

    }

    @Override
    public void onCancel(PopupFactory.BasePopup popup) {

    }
}
