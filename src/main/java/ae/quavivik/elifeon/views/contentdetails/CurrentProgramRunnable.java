package ae.quavivik.elifeon.views.contentdetails;

/**
 * Shows the updated content on the UI thread.
 */
class CurrentProgramRunnable implements Runnable {
    final CurrentProgramCallback parent;

    CurrentProgramRunnable(CurrentProgramCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.screen.showContent(parent.content);
    }
}
