/*
 * Robolectric tests of the media book list, driven through MediaSteps helpers. Before each test,
 * setUp resets the app state with freshStart, logs in a new user, allows location and builds the
 * main screen. The tests create media, open the book from the main screen and act on its rows.
 * Tapping the picture opens the maker, the switch places or takes down, a swipe asks to delete,
 * and the chat button opens the chat list. A media placed with a scene photo gets status 1, cannot
 * be deleted and appears on the map.
 */
package com.talnoto.laibao.ui.media;

import static com.talnoto.laibao.MediaSteps.follow;
import static com.talnoto.laibao.MediaSteps.row;
import static com.talnoto.laibao.MediaSteps.swipe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnoto.laibao.MediaSteps;
import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.Chat.ChatListActivity;
import com.talnoto.laibao.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaBookActivityTest {
    /**
     * Built afresh in setUp, so each test opens the book from its own main screen.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        MediaSteps.freshStart();
        Intent start = TestSupport.logInNewUser();
        MediaSteps.allowLocation();
        main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    @Test
    public void bookListsOpensPlacesTakesDownDeletesAndChats() {
        // Each media is made from a fresh book. 花园 is made first and is expected as row 0.
        MediaSteps.makeMedia(MediaSteps.openBook(main), "花园");
        MediaSteps.makeMedia(MediaSteps.openBook(main), "书房");
        MediaBookActivity book = MediaSteps.openBook(main);
        final RecyclerView list = book.findViewById(R.id.recyclerview);
        assertEquals("花园", ((TextView) row(list, 0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        final ImageView picture = row(list, 0).findViewById(R.id.img_target);
        // The tap waits for the picture to load, and the drawable is expected to stay after the
        // tap.
        TestSupport.waitFor(() -> picture.getDrawable() != null);
        picture.performClick();
        assertNotNull(picture.getDrawable());
        assertEquals("花园", follow(book, MediaMakerActivity.class).mMediaEntity.getSname());

        // Once the media is placed for friends, its row's switch shows as checked.
        MediaSteps.placeForFriends(book, 0);
        TestSupport.waitFor(() -> ((SwitchCompat) row(list, 0).findViewById(R.id.switch_)).isChecked());
        // The server keeps a placed media: after the confirm dialog the row comes back.
        swipe(list, 0);
        MediaSteps.confirm();
        // The list is hidden while the delete runs and is shown again when it ends.
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getItemCount());

        // A tap on a checked switch takes the media down, with a toast.
        row(list, 0).findViewById(R.id.switch_).performClick();
        TestSupport.waitForToast("已撤下");
        // Row 1 (书房) was never placed, so after the confirm it is removed, leaving one row.
        swipe(list, 1);
        MediaSteps.confirm();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);

        row(list, 0).findViewById(R.id.chat).performClick();
        ChatListActivity chats = follow(book, ChatListActivity.class);
        // The chat list receives the row's media as a parcelable extra.
        assertEquals("花园", ((MediaEntity) chats.getIntent().getParcelableExtra("const.extra.data")).getSname());
    }

    @Test
    public void scenePhotoPlacesWithStatus1WhichCannotBeDeletedAndShowsOnTheMap() throws Exception {
        MediaSteps.makeMedia(MediaSteps.openBook(main), "客厅");
        MediaBookActivity book = MediaSteps.openBook(main);
        final RecyclerView list = book.findViewById(R.id.recyclerview);
        // Pushing before a fix gives a toast telling the user to wait for a location.
        row(list, 0).findViewById(R.id.push).performClick();
        TestSupport.waitForToast("请等待定位");

        File photo = MediaSteps.placeWithScenePhoto(book, 0);
        TestSupport.waitFor(() -> ((SwitchCompat) row(list, 0).findViewById(R.id.switch_)).isChecked());
        MediaEntity placed = MediaSteps.media(book, 0);
        assertEquals(1, placed.getStatus());
        assertEquals(31.23, placed.getLatitude(), 0.01);
        // The server keeps the scene photo under backimg/goodsID_ followed by the media guid, with
        // the same bytes as the local file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                MediaSteps.served(ServiceBuilder.fileUrl() + "backimg/goodsID_" + placed.getGuid()));

        // Status 1: a toast, and the row comes back without asking.
        swipe(list, 0);
        // Here no confirm is needed: the toast appears and the row count stays at 1.
        TestSupport.waitForToast("正在放置的，不能删除");
        assertEquals(1, list.getAdapter().getItemCount());

        // The placed media is expected on the map's media tab under its guid.
        MediaSteps.showMediaTab(main);
        TestSupport.waitFor(() -> MediaSteps.onMap(main, placed.getGuid()));
    }
}
