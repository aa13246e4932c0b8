/*
 * Caches two friend lists. The "like me" list is merged into on each set and filtered against the
 * logged-in user's guid. The "my like" list is replaced as a whole and stays null until it is
 * first set.
 */
package com.talnoto.laibao.manager;

import com.talnoto.laibao.entity.Friend;

import java.util.ArrayList;
import java.util.List;

public class FriendManager {
    private static FriendManager sFriendManager;
    private List<Friend> FriendsLikeMe;
    private List<Friend> FriendsMyLike;

    public FriendManager() {
        super();

        FriendsLikeMe = new ArrayList<>();
    }

    public static FriendManager getInstance() {
        if (sFriendManager == null) {
            sFriendManager = new FriendManager();
        }

        return sFriendManager;
    }

    public List<Friend> getFriendsLikeMe() {
        return FriendsLikeMe;
    }

    /**
     * Adds rather than replaces. A friend is kept only if its IGuid differs from its OGuid and
     * from the login guid, and only if it is not already present by equals. A login entity must
     * already be set in UserManager, because its guid is read for each friend. An empty argument
     * changes nothing.
     */
    public void setFriendsLikeMe(List<Friend> friendsLikeMe) {
        for (Friend friend : friendsLikeMe) {
            if (friend.getIGuid() != friend.getOGuid() && friend.getIGuid() != UserManager.getInstance().getLoginEntity().getGuid()) {
                if (!FriendsLikeMe.contains(friend)) {
                    FriendsLikeMe.add(friend);
                }
            }
        }
    }

    public List<Friend> getFriendsMyLike() {
        return FriendsMyLike;
    }

    public void setFriendsMyLike(List<Friend> friendsMyLike) {
        FriendsMyLike = friendsMyLike;
    }
}
