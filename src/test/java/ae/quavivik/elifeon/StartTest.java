/*
 * Checks the first screen after launch: the screen manager's current view must be the login view,
 * its username, password and login views must be shown as the program's own widget types, and the
 * localized login text must be on screen.
 */
package ae.quavivik.elifeon;

import android.view.View;

import org.junit.Test;

import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETEditText;
import app.login.LoginView;

import static org.junit.Assert.assertTrue;

public class StartTest extends ProgramTest {

    @Test
    public void startsOnTheLoginScreen() {
        assertTrue(activity.screenManager.getCurrentView() instanceof LoginView);
        View user = activity.findViewById(com.huawei.phone.elife.R.id.username);
        View password = activity.findViewById(com.huawei.phone.elife.R.id.password);
        View login = activity.findViewById(com.huawei.phone.elife.R.id.login);
        // instanceof is false for null, so a missing id also fails these assertions.
        assertTrue(user instanceof ETEditText && user.isShown());
        assertTrue(password instanceof ETEditText && password.isShown());
        assertTrue(login instanceof ETButton && login.isShown());
        assertTrue(texts().contains(App.instance.getLocalizedString("login")));
    }
}
