/*
 * Checks that the map shows a user's media only after it is placed, and that a placing reaches an
 * already open map through pushes from ConnectService. The test starts the chat service itself
 * with the extras LoginActivityTest expects from a log-in, and destroys it in finally even when an
 * assertion fails. MediaSteps.freshStart runs first, before the log-in.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentMediaTest {

    /** Status 1 and 2 show on the map (MediaBookActivityTest, MediaDetectActivityTest), 0 not. */
    @Test
    public void onlyPlacedMediaShowAndAPlacingReachesTheOpenMapThroughTheChatSocket() {
        MediaSteps.freshStart();
        Intent start = TestSupport.logInNewUser();
        // The chat connection the log-in starts.
        Intent session = new Intent(RuntimeEnvironment.getApplication(), ConnectService.class)
                .putExtra("CONST.SESSTION", UserManager.getInstance().getLoginEntity().getSession())
                .putExtra("const.extra.bool", true);
        // create and then startCommand with flags 0 and start id 1 run the service as for a single
        // start.
        ServiceController<ConnectService> chat = Robolectric.buildService(ConnectService.class, session).create().startCommand(0, 1);
        try {
            MediaSteps.allowLocation();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
            // Its push (status 0) comes while the map shows the goods tab.
            MediaSteps.makeMedia(MediaSteps.openBook(main), "阳台");
            MediaSteps.showMediaTab(main);
            // Waits until the map's media list is fetched, so the checks below read a loaded list
            // rather than null.
            TestSupport.waitFor(() -> MediaManager.getInstance().getMaplist() != null); // fetched
            MediaBookActivity book = MediaSteps.openBook(main);
            MediaEntity media = MediaSteps.media(book, 0);
            // The new media, first in the book, is missing both from the manager's list and from
            // the map before it is placed.
            assertFalse(MediaManager.getInstance().getMaplist().stream().anyMatch(m -> m.getGuid() == media.getGuid()));
            assertFalse(MediaSteps.onMap(main, media.getGuid()));

            // Placing it for friends reaches the open map only through the chat socket, so the
            // test waits for the marker without reloading the map.
            MediaSteps.placeForFriends(book, 0);
            TestSupport.waitFor(() -> MediaSteps.onMap(main, media.getGuid()));
        } finally {
            chat.destroy();
        }
    }
}
