/*
 * Runs LauncherActivity twice within one test to check that a first start shows a three-page intro
 * whose last page leads to LoginActivity, and that a later start goes straight to LoginActivity
 * and finishes. The second launch relies on what the first one leaves behind, so the two halves
 * must stay in this order in the same test.
 */
package com.talnoto.laibao.ui.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.talnoto.laibao.R;
import com.talnoto.laibao.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void firstStartShowsIntroPagesThenLoginAndLaterStartsGoStraightToLogin() {
        LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ViewPager pager = first.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(!first.isFinishing());

        // Jump to the last page without animation, then drain the main looper so the pager creates
        // that page's fragment and its view before getItem is used and the image is clicked.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        LaunchLastFragment last = (LaunchLastFragment) ((LauncherActivity.SimpleFragmentPagerAdapter) pager.getAdapter()).getItem(2);
        last.getView().findViewById(R.id.imageView).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // A new instance shows no intro: it starts LoginActivity and finishes right away.
        LauncherActivity second = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }
}
