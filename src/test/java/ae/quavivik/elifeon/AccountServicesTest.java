/*
 * Robolectric tests, built on the helpers of ProgramTest, that drive the account services reached
 * from the settings menu: bill inquiry, e-bill registration and problem reports. Before each test
 * the bill and e-bill backend preferences point at the test HTTP server. Each test then logs in
 * through enter, opens a row with openSettingsRow and works the screens by tapping localized
 * labels and waiting for views. Results are checked on screen, by querying the server for what was
 * saved, or by inspecting the zip that a local SFTP server received.
 */
package ae.quavivik.elifeon;

import android.Manifest;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.components.ETEditText;
import app.selnorel.AccountNumberView;
import app.selnorel.BillDetailsComponent;
import app.selnorel.EbillRegistrationComponent;
import app.util.PrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bill inquiry, e-bill registration and problem reports, from the settings screen of the started
 * program. A tall screen shows every settings row.
 */
@Config(qualifiers = "w320dp-h1400dp")
public class AccountServicesTest extends ProgramTest {

    @Before
    public void pointBillsAtStandIn() {
        // Runs before each test, so every login already resolves the bill and e-bill backends to
        // the base URL of the test server.
        PrefsHelper.putString("BILLS_BACKEND_URL", server.baseUrl());
        PrefsHelper.putString("EBILL_BACKEND_URL", server.baseUrl());
        // Dana is a VIP who has already been through the form of the fields a VIP must fill
        PrefsHelper.putString("NGAM_KEY_STEP", "1");
    }


    /** Logs in and enters the profile, past the prompt to create more profiles when it shows. */
    private void enter(String user, String password, String profile, String pin) {
        // The no_thanks prompt is dismissed only if it is visible after a short settle, so
        // profiles with and without it both work; the final wait holds until the screen manager
        // shows the screen the activity records as current.
        loginToProfiles(user, password);
        settle(500);
        if (shows(text("no_thanks"))) tapText(text("no_thanks"));
        enterProfile(profile, pin);
        waitFor(() -> activity.currentScreen != null && activity.screenManager.getCurrentView() == activity.currentScreen);
    }

    private void openSettingsRow(String key) {
        // Selects the settings menu entry directly through MainController, then waits until the
        // row label is visible before tapping it.
        MainController.getInstance().selectMenuItem("settings");
        waitFor(() -> shows(text(key)));
        tapText(text(key));
    }

    /** The visible text field of the screen on top, as a finger puts the cursor in it. */
    private ETEditText field(android.view.View v, int index) {
        // Throws IndexOutOfBoundsException when the screen has fewer than index + 1 visible
        // fields.
        java.util.List<ETEditText> found = new java.util.ArrayList<>();
        collectFields(v, found);
        return found.get(index);
    }

    private static void collectFields(android.view.View v, java.util.List<ETEditText> out) {
        // A view that is not VISIBLE skips its whole subtree, and children are visited in order,
        // so index 0 is the first visible field in depth-first layout order.
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        if (v instanceof ETEditText) out.add((ETEditText) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectFields(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    private void askForBill(String service, String account) {
        // The service label is matched upper-cased, and field 0 is the account number input of the
        // AccountNumberView that opens.
        tapText(text(service).toUpperCase());
        waitFor(() -> activity.screenManager.getCurrentView() instanceof AccountNumberView);
        field(activity.screenManager.getCurrentView(), 0).setText(account);
        tapText(text("ok"));
    }

    @Test
    public void aBillInquiryShowsTheAmountDueOrSaysItFailed() {
        // bill inquiry is a VIP row of the platform outside EDS
        PrefsHelper.putBoolean("USE_EDS_MGW", false);
        // The flag is set before enter so it is in place from login onward.
        enter("dana", "dana321", "Dana", null);
        openSettingsRow("bill_inquiry");
        askForBill("mobile_post_paid", "0501234567");
        // The placeholders of the localized strings are filled here, so the check matches the
        // exact rendered line.
        waitFor(() -> shows(text("current_bill_amount").replace("$amount", "245.50 " + text("aed"))));
        assertTrue(shows(text("gsm_number").replace("$gsmNumber", "0501234567")));
        assertTrue(activity.screenManager.getCurrentView() instanceof BillDetailsComponent);

        // a landline number has no postpaid mobile bill: the screen closes and says so
        activity.onBackPressed();
        // The first back press returns from the bill details to the account number screen.
        waitFor(() -> activity.screenManager.getCurrentView() instanceof AccountNumberView);
        // The second back press leaves the account screen for the service list, so a new inquiry
        // can start from there.
        activity.onBackPressed();
        waitFor(() -> shows(text("mobile_post_paid").toUpperCase()));
        askForBill("mobile_post_paid", "042345678");
        // A failed query shows its message and leaves the account number screen on top rather than
        // the bill details.
        waitFor(() -> shows(text("bill_query_failed")));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof AccountNumberView);
    }

    /** What the e-bill server keeps for the account, asked as the app asks it. */
    private JSONObject ebillOf(String account) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST; the body carries the account under
        // account_num, and the reply is parsed as one JSON object. An error status makes
        // getInputStream throw, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/ebill/query").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("account_num", account).toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void eBillRegistrationIsPrefilledAndSaved() throws Exception {
        enter("dana", "dana321", "Dana", null);
        // A prompt with a cancel button may follow entry; it is dismissed only when present.
        settle(500);
        if (shows(text("cancel"))) tapText(text("cancel"));
        openSettingsRow("ebill_registration");
        // Waiting for both the registration screen and its prefilled e-mail makes the assertion
        // below run after the saved details have loaded.
        waitFor(() -> activity.screenManager.getCurrentView() instanceof EbillRegistrationComponent && shows("dana@example.com"));
        assertTrue(shows("0501234567"));

        // An invalid address must raise an error dialog, which is closed with ok before a valid
        // address is typed into the same field.
        field(activity.screenManager.getCurrentView(), 0).setText("not an address");
        tapText(text("confirm"));
        waitFor(() -> shows(text("enter_valid_email_error")));
        tapText(text("ok"));

        field(activity.screenManager.getCurrentView(), 0).setText("dana.bills@example.com");
        tapText(text("confirm"));
        waitFor(() -> shows(text("ebill_confirmation")));
        // Each check queries the server afresh, confirming that the e-mail and the language were
        // stored for the account, not merely shown.
        assertEquals("dana.bills@example.com", ebillOf("10000004").optString("emailID"));
        assertEquals("English", ebillOf("10000004").optString("PreferLang"));
    }

    private void pickLogging(String state) {
        // Opens the logging choice, picks the state, confirms, and returns once the send button
        // shows.
        tapText(text("report"));
        waitFor(() -> shows(text("done")));
        tapText(text(state));
        settle(300); // the list takes the tap once its pressed state has shown
        tapText(text("done"));
        waitFor(() -> shows(text("send")));
    }

    @Test
    public void aProblemReportUploadsTheZippedLogsBySftp() throws Exception {
        // The SFTP root is this temporary directory, so the upload lands in its upload folder and
        // the generated host key file is written there too.
        Path root = Files.createTempDirectory("sftp");
        Files.createDirectory(root.resolve("upload"));
        SshServer sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(2222); // LOGSERVER_SFTP_PORT of the stand-in's boot config
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(root.resolve("host.key"));
        hostKey.setAlgorithm("RSA");
        sftp.setKeyPairProvider(hostKey);
        // Only this one user and password pair is accepted.
        sftp.setPasswordAuthenticator((user, password, session) -> "logs".equals(user) && "stand-in-logs".equals(password));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(root));
        // key exchange by finite-field Diffie-Hellman (the X25519 one finds no key class under the test's class loader)
        sftp.setKeyExchangeFactories(org.apache.sshd.common.NamedFactory.setUpTransformedFactories(false,
                Collections.singletonList(org.apache.sshd.common.kex.BuiltinDHFactories.dhg14_256), org.apache.sshd.server.ServerBuilder.DH2KEX));
        sftp.start();
        try {
            // Grants external storage write permission to the Robolectric application before the
            // report flow runs.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            enter("alice", "alice123", "Alice", "1234");
            // Entering this profile brings up a prompt with cancel, which is waited for and
            // dismissed before the settings row is opened.
            waitFor(() -> shows(text("cancel")));
            tapText(text("cancel"));
            openSettingsRow("report_problem");
            waitFor(() -> shows(text("report")));
            // Switching off first means the on pick always starts from off, whatever state the
            // profile had.
            pickLogging("off");
            pickLogging("on");
            waitFor(() -> shows(text("logs_enabled")));
            tapText(text("send"));
            waitFor(() -> shows(text("report_sent_success")));

            File[] uploaded = root.resolve("upload").toFile().listFiles();
            // Exactly one file must arrive, named with the zip_log_file- prefix.
            assertEquals(1, uploaded.length);
            assertTrue(uploaded[0].getName().startsWith("zip_log_file-"));
            try (ZipFile zip = new ZipFile(uploaded[0])) {
                // Only the first entry of the archive is checked; its name is the assertion
                // message, so a failure shows what arrived.
                ZipEntry log = zip.entries().nextElement();
                assertTrue(log.getName(), log.getName().startsWith("eLife-") && log.getName().endsWith(".log"));
            }
        } finally {
            // stop(true) stops at once, and the finally block frees the port even when an
            // assertion fails, so later tests can bind it again.
            sftp.stop(true);
        }
    }
}
