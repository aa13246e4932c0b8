/*
 * Walks one media from its owner to a second account. The owner creates two media, places one for
 * friends and the other with a scene photo. The second account opens each from the map. The hidden
 * one shows the scene photo to look for until "found" is tapped, then its card; the easy one shows
 * its card at once. Favouriting and chatting are checked, and at the end each account logs in
 * again to confirm exactly one favourite link despite two favourite taps.
 */
package com.talnoto.laibao.ui.Camera;

import static com.talnoto.laibao.MediaSteps.follow;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.talnoto.laibao.MediaSteps;
import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.manager.FriendManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.ui.Chat.ChatFromMediaActivity;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.ui.media.MediaBookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaDetectActivityTest {

    @Test
    public void anotherUserFindsTheMediaOnTheMapFavouritesItsOwnerAndChats() {
        MediaSteps.freshStart();
        // The owner places one media for friends (status 2), one with a scene photo (status 1).
        Intent start = TestSupport.logInNewUser();
        // The owner's nickname is kept so the owner can log in again at the end through
        // TestSupport.logIn.
        String owner = UserManager.getInstance().getUserEntity().getNickname();
        MediaSteps.allowLocation();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        MediaSteps.makeMedia(MediaSteps.openBook(main), "街角");
        MediaSteps.makeMedia(MediaSteps.openBook(main), "河边");
        MediaBookActivity book = MediaSteps.openBook(main);
        MediaSteps.placeForFriends(book, 0);
        MediaSteps.placeWithScenePhoto(book, 1);
        // easy is the media at index 0, placed for friends. hidden is at index 1, placed with a
        // scene photo.
        MediaEntity easy = MediaSteps.media(book, 0);
        MediaEntity hidden = MediaSteps.media(book, 1);

        Intent other = TestSupport.logInNewUser();
        // The second account's guid and nickname are kept for the favourite checks after the
        // logins switch.
        int user = UserManager.getInstance().getLoginEntity().getGuid();
        String account = UserManager.getInstance().getUserEntity().getNickname();
        final MainActivity map = Robolectric.buildActivity(MainActivity.class, other).setup().get();
        MediaSteps.locate(() -> true);
        MediaSteps.showMediaTab(map);
        MediaSteps.openOnMap(map, hidden.getGuid());
        final MediaDetectActivity detect = follow(map, MediaDetectActivity.class);
        // The media card stays hidden until the user reports finding the target.
        assertEquals(View.GONE, detect.findViewById(R.id.group_media).getVisibility());
        final ImageView target = detect.findViewById(R.id.img_target);
        final LinearLayout pics = detect.findViewById(R.id.pics);
        // Both pictures and the target image load asynchronously, so the test polls until pics has
        // two children and the target has a drawable.
        TestSupport.waitFor(() -> pics.getChildCount() == 2 && target.getDrawable() != null);
        // To look for: the scene photo (2:1), not the media's picture.
        Bitmap shown = ((GlideBitmapDrawable) target.getDrawable()).getBitmap();
        // A width of twice the height identifies the 2:1 scene photo, as opposed to the media's
        // own picture.
        assertEquals(2 * shown.getHeight(), shown.getWidth());
        detect.findViewById(R.id.found).performClick();
        assertEquals(View.VISIBLE, detect.findViewById(R.id.group_media).getVisibility());
        RecyclerView list = detect.findViewById(R.id.recyclerview);
        View found = MediaSteps.row(list, 0);
        assertEquals("河边", ((TextView) found.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("河边的介绍", ((TextView) found.findViewById(R.id.tv_content)).getText().toString());
        // Rebinding row 0 three times must keep the rating at 5 each time. A rating that changed
        // on rebind would fail one of the passes.
        for (int i = 0; i < 3; i++) { // the same stars at each bind
            list.getAdapter().notifyItemChanged(0);
            assertEquals(5, ((RatingBar) MediaSteps.row(list, 0).findViewById(R.id.ratingBar)).getRating(), 0);
        }

        detect.findViewById(R.id.like).performClick();
        TestSupport.waitForToast("已收藏");
        detect.findViewById(R.id.chat).performClick();
        Intent chat = follow(detect, ChatFromMediaActivity.class).getIntent();
        // The chat Intent must carry the owner as the Friend's oGuid and the media's guid as the
        // int extra.
        assertEquals(hidden.getAccountID(), ((Friend) chat.getParcelableExtra("const.extra.data")).getOGuid());
        assertEquals(hidden.getGuid(), chat.getIntExtra("const.extra.int", 0));

        MediaSteps.openOnMap(map, easy.getGuid());
        // The media placed for friends opens MediaDetectEasyActivity, where the target group is
        // gone and the card shows at once.
        MediaDetectEasyActivity at = follow(map, MediaDetectEasyActivity.class);
        assertEquals(View.GONE, at.findViewById(R.id.group_target).getVisibility());
        assertEquals(View.VISIBLE, at.findViewById(R.id.group_media).getVisibility());
        // Favouriting the same owner from a second media keeps one favourite.
        ShadowToast.reset();
        at.findViewById(R.id.like).performClick();
        TestSupport.waitForToast("已收藏");

        // The owner logs in again and has the user once among 收藏我的朋友, the user the owner once among 我的好友.
        TestSupport.logIn(owner);
        // Counting by guid shows the owner's "收藏我的朋友" holds the second account exactly once,
        // although it favourited the owner twice.
        assertEquals(1, FriendManager.getInstance().getFriendsLikeMe().stream().filter(f -> f.getIGuid() == user).count());
        TestSupport.logIn(account);
        assertEquals(1, FriendManager.getInstance().getFriendsMyLike().stream().filter(f -> f.getOGuid() == easy.getAccountID()).count());
    }
}
