/*
 * Handles the transfer popup's buttons by popping the current view, but only while that view is
 * still the nextScreen that ResetViewRunnable passed in. Confirm pops with false and cancel pops
 * with true.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;

class PopCurrentViewListener implements PopupFactory.PopupListener {
    final ShowViewRunnable parent;

    PopCurrentViewListener(ShowViewRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onConfirm(PopupFactory.BasePopup popup) {
        if (parent.parent.screen.mNavigationView != null) {
            UIComponent currentView = parent.parent.screen.mNavigationView.getCurrentView();

            // If the user has already moved to another view, this check leaves the navigation
            // stack alone.
            if (currentView != null && currentView.equals(parent.parent.nextScreen)) {
                parent.parent.screen.popComponent(false);
            }
        }
    }

    @Override
    public void onCancel(PopupFactory.BasePopup popup) {
        // Uses the same guard as confirm; only the argument to popComponent differs.
        if (parent.parent.screen.mNavigationView != null) {
            UIComponent currentView = parent.parent.screen.mNavigationView.getCurrentView();

            if (currentView != null && currentView.equals(parent.parent.nextScreen)) {
                parent.parent.screen.popComponent(true);
            }
        }
    }
}
