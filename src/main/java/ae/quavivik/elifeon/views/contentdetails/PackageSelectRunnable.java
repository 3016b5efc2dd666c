/*
 * Reloads the screen's details from the callback's content JSON on the UI thread once a current
 * package has been chosen.
 */
package ae.quavivik.elifeon.views.contentdetails;

class PackageSelectRunnable implements Runnable {
    final PackageListCallback parent;

    PackageSelectRunnable(PackageListCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.screen.loadContentDetails(parent.contentJson);
    }
}
