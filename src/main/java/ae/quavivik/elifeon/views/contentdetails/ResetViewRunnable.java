/*
 * Pops the current view when navigation exists, then after 250 ms shows the transfer popup through
 * ShowViewRunnable. It keeps nextScreen so PopCurrentViewListener can compare against it.
 */
package ae.quavivik.elifeon.views.contentdetails;

import org.json.JSONObject;

class ResetViewRunnable implements Runnable {
    final ContentDetailsScreen screen;
    final JSONObject contentJson;
    final ContentDetailsScreen nextScreen;

    ResetViewRunnable(ContentDetailsScreen screen,
            JSONObject contentJson, ContentDetailsScreen nextScreen) {
        this.screen = screen;
        this.contentJson = contentJson;
        this.nextScreen = nextScreen;
    }

    @Override
    public void run() {
        if (screen.mNavigationView != null) {
            screen.popComponent(true);
        }

        // The delayed popup is posted even when there is no navigation view.
        screen.postDelayed(new ShowViewRunnable(this), 250L);
    }
}
