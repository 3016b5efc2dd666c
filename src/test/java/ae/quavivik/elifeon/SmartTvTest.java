package ae.quavivik.elifeon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import ae.quavivik.elifeon.player.PlaybackView;
import standin.SmartTv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A webOS smart TV on the network (discovery finds it from the "connectsdk.devices" setting): the
 * program connects to it through the Connect SDK.
 */
@Config(qualifiers = "w360dp-h800dp")
public class SmartTvTest extends ProgramTest {
    private SmartTv tv;

    @Before
    @Override
    public void startProgram() {
        tv = SmartTv.start("lg-1", "LG webOS TV");
        System.setProperty("connectsdk.devices", tv.location());
        super.startProgram();
    }

    @After
    @Override
    public void stopProgram() {
        tv.stop();
        settle(300);
        super.stopProgram();
        System.clearProperty("connectsdk.devices");
    }

    @Test
    public void theCastButtonConnectsTheTvThroughItsControlSocket() {
        connectTheTv();
        assertEquals(1, tv.connections());
    }

    @Test
    public void tappingTheConnectedTvAgainLeavesRemoteModeAndAsksNothing() {
        connectTheTv();
        tapTheTv();
        waitFor(() -> !PlaybackView.getInstance().remoteMode);
        waitFor(() -> tv.connections() == 0);
        // the user's own disconnect is no lost connection
        settle(300);
        assertFalse(shows("Lost connection with LG webOS TV."));
        assertFalse(shows(text("change_to_player_mode")));
    }

    /** Signs in and connects the TV from the header's cast button. */
    private void connectTheTv() {
        loginToHome("alice", "alice123", "Alice", "1234");
        dismissPrompts();
        tapTheTv();
        waitFor(() -> PlaybackView.getInstance().remoteMode);
    }

    /** The header's cast button, the device popup, the TV. */
    private void tapTheTv() {
        waitFor(() -> activity.screenManager.navBar.castButton.isShown());
        tap(activity.screenManager.navBar.castButton);
        waitFor(() -> shows("LG webOS TV"));
        tapText("LG webOS TV");
    }
}
