package ae.quavivik.elifeon.views.contentdetails;

/**
 * Shows the updated content, its plot and its other airings on the UI thread.
 */
class CurrentProgramRunnable implements Runnable {
    final CurrentProgramCallback parent;

    CurrentProgramRunnable(CurrentProgramCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.screen.showContent(parent.content);
        parent.screen.descriptionView.setText(parent.content.getIntroduction());
        parent.screen.loadOtherAirings();
    }
}
