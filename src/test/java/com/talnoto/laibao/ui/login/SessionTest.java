/*
 * Checks the two ways a logged-in session ends with a return to LoginActivity: a log-out from the
 * profile screen, and a request that the server rejects because the session was ended without the
 * app knowing. Both tests start from TestSupport.logInNewUser and check afterwards that
 * UserManager no longer holds a login entity.
 */
package com.talnoto.laibao.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.goods.GoodsActivity;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.ui.user.UserActivity;
import com.talnoto.laibao.util.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void logOutFromTheProfileReturnsToLoginAndForgetsTheUser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.logInNewUser()).setup().get();
        // The header image opens UserActivity, which is built from the started intent so its
        // log-out button can be clicked.
        main.findViewById(R.id.img_head).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        UserActivity user = Robolectric.buildActivity(UserActivity.class, profile).setup().get();

        user.findViewById(R.id.loginout).performClick();
        // The log-out completes asynchronously, so the test waits until the profile screen
        // finishes.
        TestSupport.waitFor(user::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
        // Log-out closes the MainActivity beneath the profile as well, and the saved name
        // preference is reset to an empty string.
        assertTrue(main.isFinishing());
        assertNull(UserManager.getInstance().getLoginEntity());
        assertEquals("", SpUtil.findString("const.name"));
    }

    @Test
    public void aRequestTheServerNoLongerKnowsLeadsToLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.logInNewUser()).setup().get();
        // The server forgets the session; the app still holds it.
        ServiceBuilder.getService().loginOut().blockingFirst();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.navItem1, 0);
        // The drawer's first item opens GoodsActivity, whose first request then meets the dropped
        // session.
        Intent goods = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), goods.getComponent().getClassName());
        GoodsActivity screen = Robolectric.buildActivity(GoodsActivity.class, goods).setup().get();

        // The screen reacts by finishing itself and starting LoginActivity, and the stored login
        // is cleared.
        TestSupport.waitFor(screen::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(UserManager.getInstance().getLoginEntity());
    }
}
