package ae.quavivik.elifeon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import ae.quavivik.elifeon.player.PlaybackView;
import standin.SmartTv;

import static org.junit.Assert.assertEquals;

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
        loginToHome("alice", "alice123", "Alice", "1234");
        String cancel = App.instance.getLocalizedString("cancel");
        settle(1000);
        for (int i = 0; i < 5 && shows(cancel); i++) {
            tapText(cancel);
            settle(500);
        }
        waitFor(() -> activity.screenManager.navBar.castButton.isShown());
        tap(activity.screenManager.navBar.castButton);
        waitFor(() -> shows("LG webOS TV"));
        tapText("LG webOS TV");
        waitFor(() -> PlaybackView.getInstance().remoteMode);
        assertEquals(1, tv.connections());
    }
}
