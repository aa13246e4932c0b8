/*
 * Checks the forgotten-password screen as reached from the login screen. A new user is logged in
 * and given a stored email through the service, then the test follows the login screen's link into
 * the forget screen and tries three emails in turn: a malformed one sets a field error, a
 * well-formed but wrong one brings an error toast, and the stored one leaves no error and brings
 * the toast that sends the user to the mailbox.
 */
package com.talnoto.laibao.ui.forgetPassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    @Test
    public void theLinkFromLoginChecksAccountAndEmail() {
        TestSupport.logInNewUser();
        String account = UserManager.getInstance().getUserEntity().getNickname();
        // Appending "" turns the numeric guid into the string key the service call takes.
        String guid = UserManager.getInstance().getLoginEntity().getGuid() + "";
        // blockingFirst waits for the service's answer, so the email is stored before the screen
        // is asked to match it.
        ServiceBuilder.getService().setAccount(guid, Collections.<String, Object>singletonMap("email", "me@example.com")).blockingFirst();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget).performClick();
        // The screen is built from the intent the login screen actually started, so it gets
        // whatever extras the link put there.
        Intent intent = shadowOf(login).getNextStartedActivity();
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, intent).setup().get();
        TestSupport.fill(forget, R.id.phone, account);

        TestSupport.fill(forget, R.id.email, "me-example.com");
        forget.findViewById(R.id.ok).performClick();
        assertEquals("格式有误", ((EditText) forget.findViewById(R.id.email)).getError().toString());

        TestSupport.fill(forget, R.id.email, "other@example.com");
        forget.findViewById(R.id.ok).performClick();
        TestSupport.waitForToast("输入的信息有误，请更正");

        TestSupport.fill(forget, R.id.email, "me@example.com");
        forget.findViewById(R.id.ok).performClick();
        assertNull(((EditText) forget.findViewById(R.id.email)).getError());
        TestSupport.waitForToast("请到邮箱更新密码");
    }
}
