package ae.quavivik.elifeon;

import android.view.View;
import android.view.ViewGroup;

import com.telvanex.voplayer.VOPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import ae.quavivik.elifeon.activities.MainActivity;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.middleware.VoPlayerWrapper;
import ae.quavivik.elifeon.middleware.playerServices.AbstractDownloader;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.views.common.DownloadsView;
import ae.quavivik.elifeon.views.contentdetails.TrailerView;
import ae.quavivik.elifeon.views.offline.OfflineView;
import ae.quavivik.elifeon.views.universe.PacksUniverseView;
import app.backend.BackendProxy;
import app.login.LoginView;
import app.reminder.EventBus;
import app.screens.SdCardSettingsView;
import standin.MiddlewareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Downloads of a film for offline viewing. Nora owns City Lights (bought to own), which the
 * stand-in lets her download. The downloader's native engine is not loaded here, so a download it
 * is given ends in its error state; where a test needs a finished download, the engine's report of
 * completion is handed to DownloadManager as the engine would send it. A phone tall enough to show
 * a screen at once.
 */
@Config(qualifiers = "w360dp-h2000dp")
public class DownloadsTest extends ProgramTest {

    private static final String FILM = "vod_city_lights", TASK = "801_vod_city_lights";

    /** Each test starts as a new process: a fresh stand-in, and downloads read from this run's files. */
    @Before
    @Override
    public void startProgram() {
        server.stop();
        server = MiddlewareServer.start(0);
        forgetDownloadManager();
        super.startProgram();
    }

    @Test
    public void requestingADownloadKeepsItInTheDownloadsListWithItsFailedState() throws Exception {
        home("Nora");
        download();
        // the stand-in gave its download url and got the report of the queued download
        assertEquals("http://media.example/vod/city_lights.m3u8?download=1", record().getString("url"));
        assertEquals(8, server.downloadReports("nora", "801").getInt(FILM));
        // no engine: the download ends failed, which the open details' button says
        assertEquals(AbstractDownloader.DownloadState.ERROR, DownloadManager.getInstance().getEntry(TASK).getState());
        waitFor(() -> shows(text("failed_to_download")));

        // the header's downloads button lists the profile's downloads
        tap(headerButton(11));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof DownloadsView);
        assertTrue(shows(text("downloads")) && shows("City Lights"));
        tap(headerButton(0));
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView);
    }

    @Test
    public void myMediaAndTheWatchlistListTheDownloadWithItsState() throws Exception {
        home("Nora");
        download();
        openMenuItem("media");
        waitFor(() -> shows(text("mymedia_downloads")) && shows(text("failed")));
        tapText("City Lights");
        waitFor(() -> shows(text("failed_to_download")));
        tapText(text("ok"));

        openMenuItem("watchlist");
        waitFor(() -> shows(text("watchlist_downloads")) && shows("City Lights"));
    }

    /** City Lights downloaded whole, its playlist in the download's folder. */
    private void finishedDownload() throws Exception {
        download();
        File index = new File(new File(record().getString("downloadPath"), TASK), "index.m3u8");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "#EXTM3U\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
        finish("http://127.0.0.1:26260/" + TASK + "/index.m3u8");
        waitFor(() -> !shows(text("download_complete").replace("$name", "City Lights")));
    }

    @Test
    public void theLoginScreenOffersTheDownloadsOfflineAndPlaysAFinishedOneFromTheLocalServer() throws Exception {
        assertFalse(shows(text("offline_view")));
        home("Nora");
        finishedDownload();
        logout();

        tapText(text("offline_view"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof OfflineView && shows("City Lights"));
        tapText("City Lights");
        playFromDetails();
        String url = video().getStreamUri().toString();
        assertEquals("http://127.0.0.1:26260/" + TASK + "/index.m3u8", url);
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, http.getResponseCode());
        assertEquals("#EXTM3U\n#EXT-X-ENDLIST\n", new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void aStartWithNoNetworkStillOpensTheDownloadsFromTheLoginScreen() throws Exception {
        home("Nora");
        finishedDownload();

        // the next start finds no network, so the kept sign-in fails on the login screen
        server.stop();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.screenManager.getCurrentView() instanceof LoginView && shows(text("offline_view")));
        settle(1000);
        tapText(text("offline_view"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof OfflineView && shows("City Lights"));
    }

    @Test
    public void theDownloadsBelongToTheAccountNotToAnotherOne() throws Exception {
        home("Nora");
        download();
        logout();
        // the account's other profile sees the failed download on its button
        home("Sam");
        EventBus.publishWithData("CONTENT_DETAILS", detail(FILM));
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView && shows(text("failed_to_download")));
        logout();
        // another account on the device has none
        loginToHome("carol", "carol789", "Carol", "2468");
        dismissPrompts();
        openMenuItem("media");
        waitFor(() -> activity.screenManager.getCurrentView() instanceof PacksUniverseView && shows(text("mymedia_video_packs")));
        settle(500);
        assertFalse(shows(text("mymedia_downloads")));
        assertEquals(0, DownloadManager.getInstance().listDownloads(false).length());
        assertEquals(1, DownloadManager.getInstance().listDownloads(true).length());
    }

    @Test
    public void aFinishedDownloadIsAnnouncedReportedAndPlaysFromMyMedia() throws Exception {
        home("Nora");
        download();
        finish("http://127.0.0.1:26260/" + TASK + "/index.m3u8");
        waitFor(() -> shows(text("download_complete").replace("$name", "City Lights")));
        assertEquals(9, server.downloadReports("nora", "801").getInt(FILM));

        openMenuItem("media");
        waitFor(() -> shows(text("mymedia_downloads")) && shows("City Lights"));
        tapText("City Lights");
        tapText(text("play"));
        waitFor(() -> shows(text("play_offline_msg")));
        tapText(text("ok"));
        playFromDetails();
        assertEquals("http://127.0.0.1:26260/" + TASK + "/index.m3u8", video().getStreamUri().toString());
    }

    @Test
    public void deletingADownloadRemovesIt() throws Exception {
        home("Nora");
        download();
        finish("http://127.0.0.1:26260/" + TASK + "/index.m3u8");
        openMenuItem("media");
        waitFor(() -> shows(text("mymedia_downloads")) && shows("City Lights"));
        tapText("City Lights");
        tapText(text("delete_cap"));
        tapText(text("confirm_cap"));
        waitFor(() -> !shows(text("mymedia_downloads")));
        assertEquals(0, DownloadManager.getInstance().listDownloads(true).length());
    }

    @Test
    public void theSdCardSettingSendsDownloadsToTheCardAndIsRefusedWithoutOne() throws Exception {
        home("Nora");
        openMenuItem("settings");
        tapText(text("settings_downloads"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof SdCardSettingsView);
        tapSwitch();
        waitFor(() -> shows(text("no_sd_card")));
        tapText(text("ok"));

        File card = App.instance.getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        tapSwitch();
        settle(300);
        assertFalse(shows(text("no_sd_card")));
        download();
        assertEquals(new File(card, "elife/downloads").getAbsolutePath(), record().getString("downloadPath"));
        // its record is kept in the app's own files all the same
        forgetDownloadManager();
        assertEquals(TASK, record().getString("downloadId"));
    }

    @Test
    public void anAccountOfTheOlderMiddlewareDeletesEveryDownloadOnTheDevice() throws Exception {
        home("Nora");
        download();
        logout();
        // mona's middleware answers the login with a V2 version, after Nora's V6 one
        loginToHome("mona", "mona2468", "Mona", null);
        assertEquals(0, DownloadManager.getInstance().listDownloads(true).length());
        forgetDownloadManager();
        assertEquals(0, DownloadManager.getInstance().listDownloads(true).length());
    }

    // ---- helpers ----


    /** Forgets the downloads the last test's program held, as a new process would. */
    private static void forgetDownloadManager() {
        try {
            Field field = DownloadManager.class.getDeclaredField("instance");
            field.setAccessible(true);
            if (field.get(null) != null) DownloadManager.getInstance().stopLocalServer();
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs Nora in to the profile's home and answers "cancel" to the prompts its entry may show. */
    private void home(String profile) {
        loginToHome("nora", "nora1357", profile, null);
        dismissPrompts();
    }

    /** Logs out from the profiles screen the side menu's profile entry opens. */
    private void logout() {
        EventBus.publish("TOGGLE_DRAWER");
        settle(500);
        tapText(BackendProxy.getInstance().accountInfo.getName());
        waitFor(() -> shows(text("logout")));
        tapText(text("logout"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof LoginView && shows(text("offline_view")));
    }

    /** The item as the stand-in's ContentDetail returns it. */
    private JSONObject detail(String id) throws Exception {
        AtomicReference<JSONObject> got = new AtomicReference<>();
        BackendProxy.getInstance().contentService.fetchDetail(new JSONObject().put("id", id).put("type", "VIDEO_VOD"), got::set);
        waitFor(() -> got.get() != null);
        return got.get();
    }

    /** Opens City Lights' details, taps Download, closes the popup and waits for the engine's answer. */
    private void download() throws Exception {
        EventBus.publishWithData("CONTENT_DETAILS", detail(FILM));
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView
                && activity.contentDetailsView.ready && shows(text("download")));
        tapText(text("download"));
        waitFor(() -> shows(text("downloading")));
        tapText(text("ok"));
        waitFor(() -> DownloadManager.getInstance().getEntry(TASK) != null
                && DownloadManager.getInstance().getEntry(TASK).getState() == AbstractDownloader.DownloadState.ERROR);
    }

    /** The download's record as DownloadManager keeps it. */
    private static JSONObject record() throws Exception {
        JSONArray all = DownloadManager.getInstance().listDownloads(true);
        assertEquals(1, all.length());
        return all.getJSONObject(0);
    }

    /** The engine reports the download finished, with the local url it serves it at. */
    private void finish(String localUrl) {
        DownloadManager.getInstance().onDownloadUpdated(new AbstractDownloader(activity, TASK) {
            {
                state = DownloadState.COMPLETED;
                trackingPosition = true;
            }

            @Override
            public String getId() {
                return TASK;
            }

            @Override
            public String getPlaybackUrl() {
                return localUrl;
            }

            @Override
            public float getProgress() {
                return 100;
            }
        });
        settle(100);
    }

    /** Taps the play button of the details on top and waits for the player to get its url. */
    private void playFromDetails() {
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView
                && find(TrailerView.class) != null && find(TrailerView.class).playButton.isShown());
        tap(find(TrailerView.class).playButton);
        waitFor(() -> video() != null && video().getStreamUri() != null);
    }

    private void tapSwitch() {
        tap(find(android.widget.Switch.class));
        settle(300);
    }

    private static VOPlayer video() {
        try {
            Field field = VoPlayerWrapper.class.getDeclaredField("player");
            field.setAccessible(true);
            return (VOPlayer) field.get(PlaybackView.getInstance().player);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The header's button of that index (11 is the downloads button). */
    private UIComponent headerButton(int index) {
        waitFor(() -> headerButton(activity.getWindow().getDecorView(), index) != null);
        return headerButton(activity.getWindow().getDecorView(), index);
    }

    private static UIComponent headerButton(View v, int index) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof app.header.HeaderView) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c instanceof UIComponent && c.getVisibility() == View.VISIBLE && ((UIComponent) c).mIndex == index) {
                    return (UIComponent) c;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                UIComponent found = headerButton(((ViewGroup) v).getChildAt(i), index);
                if (found != null) return found;
            }
        }
        return null;
    }

    private <T extends View> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
