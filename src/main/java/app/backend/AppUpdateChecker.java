/*
 * Checks whether the app store lists a newer version than the installed one and, if so, shows a
 * popup whose confirm button opens the store page. checkForUpdate reads the installed version,
 * then LatestVersionTask fetches the store page off the UI thread and scrapes the listed version
 * from it. onPostExecute compares the two with isNewerVersion and shows the popup only when the
 * remote version is newer. The shared context must be set before a check, and the checking flag
 * stops a second check from starting while one is still open.
 */
package app.backend;

import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.util.PrefsHelper;
import config.Theme;
import util.JsonUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Singleton: getInstance creates the object on first call, so every caller shares the same context
 * and checking flag.
 */
public class AppUpdateChecker {
    public static AppUpdateChecker getInstance() {
        if (instance == null) instance = new AppUpdateChecker();
        return instance;
    }
    /**
     * While this is null, a check ends at once, and no popup or store page is opened.
     */
    public Context context;
    /**
     * Cleared when a check finds no update or fails, and when the user confirms the update popup.
     */
    public boolean checking = false;

    private static AppUpdateChecker instance;

    private String getPackageName() {
        if (context != null) return context.getPackageName();
        return null;
    }

    /**
     * Returns null when there is no context or the package lookup fails; a null version makes
     * onPostExecute skip the comparison and end the check.
     */
    private String getInstalledVersion() {
        String versionName = null;
        try {
            if (context != null && getPackageName() != null)
                versionName = context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private void openStorePage() {
        if (context == null) return;
        String packageName = getPackageName();
        if (packageName == null) return;
        // With no APP_STORE_URL pref, the link is the Google Play details URL ending in "id=",
        // followed by the package name.
        String link = storeUrl() + packageName;
        try {
            // If no activity can handle the link, the exception is caught and printed, so the app
            // does not crash.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The store's app page, up to the package name: the pref APP_STORE_URL, else Google Play's.
     */
    private String storeUrl() {
        String url = PrefsHelper.getStringPref("APP_STORE_URL");
        if (url == null || url.isEmpty()) {
            url = "https://play.google.com/store/apps/details?id=";
        }
        return url;
    }

    private PopupFactory.PopupBuilder updatePopup;
    private void showUpdatePopup(String remoteVersion) {
        if (context == null) {
            checking = false;
            return;
        }
        String message = Theme.getString("update_message");
        // Dismisses any earlier update popup from this checker, so repeated checks do not stack
        // popups.
        if (updatePopup != null) PopupManager.getInstance().dismiss(updatePopup);
        updatePopup = PopupFactory.with(context).setMessage(message, Theme.getString("update"), null).setListener(new PopupFactory.PopupListener() {
            @Override
            public void onConfirm(PopupFactory.BasePopup basePopup) {
                checking = false;
                AppUpdateChecker.this.openStorePage();

            }
            @Override
            public void onCancel(PopupFactory.BasePopup basePopup) {}
        });
        PopupManager.getInstance().show(updatePopup.build());
    }


    public void checkForUpdate() {
        if (checking) return;
        checking = true;
        if (context == null) {
            checking = false;
            return;
        }
        final String versionName = getInstalledVersion();
        // The store page is fetched in the background and the result is handled on the UI thread
        // in onPostExecute; a task failure leaves query null.
        new LatestVersionTask() {
            @Override
            protected void onPostExecute(String query) {
                super.onPostExecute(query);
                // Both versions must be non-null and non-empty; otherwise the check ends with no
                // popup.
                if (query != null && versionName != null && !TextUtils.isEmpty(query) && !TextUtils.isEmpty(versionName)) {
                    if (AppUpdateChecker.this.isNewerVersion(query, versionName)) showUpdatePopup(query);
                    else checking = false;
                }else checking = false;
            }
        }.execute();
    }

    /**
     * Example: "1.10" against "1.9" gives 10 > 9, so true. "1.2.1" against "1.2" has equal shared
     * parts and a longer remote, so true. "1.2" against "1.2.0" gives false. A part is compared
     * only when both sides are numeric.
     */
    public boolean isNewerVersion(String remote, String local) {
        // Compares dot-separated numeric parts; non-numeric parts are skipped
        boolean newer = false;
        boolean older = false;
        String[] remoteVersion = remote.split("\\."),
                localVersion = local.split("\\.");
        int remoteLength = remoteVersion.length, localLength = localVersion.length;
        for (int i = 0; i < Math.min(remoteLength, localLength); i++) {
            String remotePart = remoteVersion[i], localPart = localVersion[i];
            if (JsonUtils.isNumeric(remotePart) && JsonUtils.isNumeric(localPart)) {
                int first = Integer.parseInt(remotePart), second = Integer.parseInt(localPart);
                if (first > second) {
                    newer = true;
                    break;
                }
                if (first < second) {
                    older = true;
                    break;
                }
            }
        }
        // When all shared parts are equal or skipped, the version with more parts counts as newer
        // only if it is the remote one.
        if (!newer && !older && remoteLength > localLength) newer = true;
        return newer;
    }

    private class LatestVersionTask extends AsyncTask<String, String, String> {
        /**
         * Assigned only on the last step of a successful scrape, so any earlier failure leaves it
         * null.
         */
        String latestVersion = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String packageName = getPackageName();
                if (packageName != null) {
                    // The hl=en parameter requests the English page, which the "Current Version"
                    // text match below depends on.
                    Document doc = Jsoup.connect(storeUrl() + packageName + "&hl=en")
                            .timeout(10000).get();
                    // If no div matches, last() returns null and the next line throws; the catch
                    // then returns null.
                    Element matches = doc.select("div:contains(Current Version)").last();
                    Element versionElement = matches.parent().select("span").last();
                    latestVersion = versionElement.ownText();
                }
                return latestVersion;
            } catch (Exception e) {
                e.printStackTrace();
                return latestVersion;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }
}
