package tracking;

import app.backend.PageTracker;

/**
 * Tracks the item shown in the details. Another item there counts as a switch from one details
 * page to the next, recorded through PageTracker.
 */
public class ContentTracker {

    public static void onContentChanged() {
        PageTracker.recordSwitchPage("CONTENT_DETAILS_VIEW", "CONTENT_DETAILS_VIEW");
    }
}
