/*
 * Drives LoginActivity through TestSupport helpers: a freshly registered account logs in, starts
 * ConnectService and MainActivity, and has its name and password filled in again on the next form,
 * while a wrong password or an empty field keeps the user on the form. setUp runs
 * TestSupport.useStandIn before each test, and each test registers its own account from
 * TestSupport.newAccount.
 */
package com.talnoto.laibao.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.service.ConnectService;
import com.talnoto.laibao.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        TestSupport.useStandIn();
    }

    @Test
    public void registeredUserLogsInAndTheMainScreenShowsTheNickname() {
        String account = TestSupport.newAccount();
        LoginActivity login = TestSupport.register(account, "secret");
        login.findViewById(R.id.login).performClick();
        // The log-in completes asynchronously, so waitFor polls until the activity finishes before
        // the started service and activity are read.
        TestSupport.waitFor(login::isFinishing);

        // The log-in must start ConnectService with a session string under CONST.SESSTION and the
        // boolean extra set to true.
        Intent service = shadowOf(login).getNextStartedService();
        assertEquals(ConnectService.class.getName(), service.getComponent().getClassName());
        assertNotNull(service.getStringExtra("CONST.SESSTION"));
        assertTrue(service.getBooleanExtra("const.extra.bool", false));
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(account, UserManager.getInstance().getUserEntity().getNickname());

        // MainActivity is built from the very intent LoginActivity started, so it sees the same
        // extras.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(account, ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());

        // The next log-in form shows the saved name and password again.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(account, ((EditText) again.findViewById(R.id.account)).getText().toString());
        assertEquals("secret", ((EditText) again.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsStayOnTheLoginScreen() {
        String account = TestSupport.newAccount();
        LoginActivity login = TestSupport.register(account, "secret");
        TestSupport.fill(login, R.id.password, "wrong");
        login.findViewById(R.id.login).performClick();
        // A wrong password only produces a toast, and the activity must stay open.
        TestSupport.waitForToast("用户名或密码错误");
        assertFalse(login.isFinishing());

        // An empty password fails locally: the error is set only on the password field, the filled
        // account field keeps none, and no activity is started.
        TestSupport.fill(login, R.id.password, "");
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入", ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertNull(((EditText) login.findViewById(R.id.account)).getError());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
