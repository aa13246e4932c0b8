/*
 * Robolectric tests of the settings screen, reached the way a user reaches it. A new user is
 * logged in, MainActivity's navigation menu fires navItem8, and the settings activity is built
 * from the intent that launch started. The feedback test checks that blank text shows no toast
 * while real text shows exactly one and empties the box. The navigation test follows three entries
 * to their screens through the shared open helper and checks what each page shows.
 */
package com.talnoto.laibao.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.ui.contract.JoinUsActivity;
import com.talnoto.laibao.ui.exchange.ProjectActivity;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.ui.money.MoneyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingActivityTest {
    /**
     * The screen under test, rebuilt before every test from the intent MainActivity started, so no
     * state carries from one test to the next.
     */
    private SettingActivity settings;

    @Before
    public void setUp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.logInNewUser()).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.navItem8, 0);
        settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Clears toasts shown while logging in and opening the screens, so shownToastCount below
        // counts only the test's own toasts.
        ShadowToast.reset();
    }

    /**
     * Clicks a settings entry and asserts that the started intent names the expected activity
     * class. It then builds and sets up that activity from the same intent, so the new screen sees
     * whatever extras the click supplied.
     */
    private Activity open(int entry, Class<? extends Activity> screen) {
        settings.findViewById(entry).performClick();
        Intent i = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    @Test
    public void feedbackIsSentOnlyWithText() {
        EditText content = settings.findViewById(R.id.ed_content);
        content.setText("  ");
        // The text "  " is only whitespace and must not be sent; of the two clicks, only the
        // second may show a toast, which the count of 1 checks.
        settings.findViewById(R.id.send).performClick();
        content.setText("地图上的宝物很好找");
        settings.findViewById(R.id.send).performClick();
        // Waits until the toast appears, because sending finishes asynchronously. A successful
        // send is also expected to empty the text field.
        TestSupport.waitForToast("已发送");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("", content.getText().toString());
    }

    @Test
    public void walletProjectsAndJoinUsOpenWithTheirPages() {
        Activity money = open(R.id.money, MoneyActivity.class);
        assertEquals("积分", ((TextView) money.findViewById(R.id.tv_point)).getText().toString());
        assertEquals("钻石", ((TextView) money.findViewById(R.id.tv_diamond)).getText().toString());
        RecyclerView projects = open(R.id.project, ProjectActivity.class).findViewById(R.id.recyclerview);
        // A freshly logged-in user has no projects, so the list's adapter holds zero items.
        assertEquals(0, projects.getAdapter().getItemCount());
        ArrayList<View> text = new ArrayList<>();
        // Searches the whole window for views whose text contains "欢迎"; exactly one view must
        // match.
        open(R.id.join_us, JoinUsActivity.class).getWindow().getDecorView().findViewsWithText(text, "欢迎", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, text.size());
    }
}
