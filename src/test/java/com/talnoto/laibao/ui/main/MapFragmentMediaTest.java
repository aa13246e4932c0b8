package com.talnoto.laibao.ui.main;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.talnoto.laibao.MediaSteps;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.manager.MediaManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.service.ConnectService;
import com.talnoto.laibao.ui.media.MediaBookActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentMediaTest {
    private Intent start;
    private MainActivity main;

    @Before
    public void setUp() {
        MediaSteps.freshStart();
        start = TestSupport.logInNewUser();
        MediaSteps.allowLocation();
    }

    @Test
    public void aMediaPlacedLaterReachesTheOpenMapThroughTheChatSocket() {
        // The chat connection the log-in starts.
        Intent session = new Intent(RuntimeEnvironment.getApplication(), ConnectService.class)
                .putExtra("CONST.SESSTION", UserManager.getInstance().getLoginEntity().getSession())
                .putExtra("const.extra.bool", true);
        ServiceController<ConnectService> chat = Robolectric.buildService(ConnectService.class, session).create().startCommand(0, 1);
        try {
            main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
            // Its push (status 0) comes while the map shows the goods tab.
            MediaSteps.makeMedia(MediaSteps.openBook(main), "阳台");
            MediaSteps.showMediaTab(main);
            MediaBookActivity book = MediaSteps.openBook(main);
            MediaEntity media = MediaSteps.media(book, 0);
            assertFalse(MediaSteps.onMap(main, media.getGuid()));
            MediaSteps.placeForFriends(book, 0);
            TestSupport.waitFor(() -> MediaSteps.onMap(main, media.getGuid()));
        } finally {
            chat.destroy();
        }
    }

    /** Status 2 here; status 1 shows too (MediaBookActivityTest), status 0 does not. */
    @Test
    public void theMapShowsOnlyPlacedMedia() {
        main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        MediaSteps.makeMedia(MediaSteps.openBook(main), "一");
        MediaSteps.makeMedia(MediaSteps.openBook(main), "二");
        MediaBookActivity book = MediaSteps.openBook(main);
        MediaSteps.placeForFriends(book, 0);
        MediaEntity placed = MediaSteps.media(book, 0);
        MediaEntity kept = MediaSteps.media(book, 1);
        MediaSteps.showMediaTab(main);
        TestSupport.waitFor(() -> MediaManager.getInstance().getMaplist() != null); // fetched
        assertFalse(MediaManager.getInstance().getMaplist().stream().anyMatch(m -> m.getGuid() == kept.getGuid()));
        TestSupport.waitFor(() -> MediaSteps.onMap(main, placed.getGuid()));
        assertFalse(MediaSteps.onMap(main, kept.getGuid()));
    }
}
