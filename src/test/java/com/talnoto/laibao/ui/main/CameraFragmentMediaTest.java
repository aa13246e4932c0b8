package com.talnoto.laibao.ui.main;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.talnoto.laibao.MediaSteps;
import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.ui.media.MediaBookActivity;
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

        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.group_4).performClick();
        TestSupport.waitFor(() -> main.findViewById(R.id.img_show) != null);
        MediaSteps.longPress(main.findViewById(R.id.img_show));
        MediaSteps.chooseItem(0);
        TestSupport.waitForToast("脸书已满");
        assertNull(shadowOf(main).getNextStartedActivity());

        MediaBookActivity book = MediaSteps.openBook(main);
        final RecyclerView list = book.findViewById(R.id.recyclerview);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);
        shadowOf(book).clickMenuItem(R.id.item_add);
        TestSupport.waitForToast("数量已满，请删除再试");
        assertNull(shadowOf(book).getNextStartedActivity());
    }
}
