/*
 * Makes three media for a new user from the media book through MediaSteps, then long-presses the
 * camera tab's picture and chooses the first item, which must only show a toast and start no
 * screen. The saved picture path is set before the activity is built so the camera tab has a
 * picture to press.
 */
package com.talnoto.laibao.ui.main;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talnoto.laibao.MediaSteps;
import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.util.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentMediaTest {

    @Test
    public void aUserHasAtMostThreeMedia() {
        Intent start = TestSupport.logInNewUser();
        SpUtil.saveOrUpdate("const.pic.path", MediaSteps.photo("合成").getAbsolutePath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        for (String name : new String[]{"一", "二", "三"}) {
            MediaSteps.makeMedia(MediaSteps.openBook(main), name);
        }
        // Drops the intents the three makes started, so the final assertNull sees only what the
        // menu choice starts.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.group_4).performClick();
        TestSupport.waitFor(() -> main.findViewById(R.id.img_show) != null);
        MediaSteps.longPress(main.findViewById(R.id.img_show));
        MediaSteps.chooseItem(0); // 创建脸书
        TestSupport.waitForToast("脸书已满");
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
