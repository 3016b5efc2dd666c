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
        // the placeholder of a channel with nothing on air has no plot: the channel keeps its own
        String plot = parent.content.getIntroduction();
        if (!plot.isEmpty()) {
            parent.screen.descriptionView.setText(plot);
        }
        parent.screen.loadOtherAirings();
    }
}
