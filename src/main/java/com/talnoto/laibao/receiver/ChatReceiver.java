/*
 * Handles chat-message broadcasts by marking the sending friend as having a message and storing
 * the record through ChatManager. It first searches the friends who like the user, but only when
 * the record's scene id matches one of the user's own media. If that finds no sender, it checks
 * the friends the user likes by their other id.
 */
package com.talnoto.laibao.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnoto.laibao.entity.ChatRecord;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.manager.ChatManager;
import com.talnoto.laibao.manager.FriendManager;
import com.talnoto.laibao.manager.MediaManager;

import java.util.List;

public class ChatReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("ACTION_CHAT_MESSAGE")){
            // This key matches the one ConnectService uses when it broadcasts ACTION_CHAT_MESSAGE.
            ChatRecord record = intent.getParcelableExtra("const.extra.data");
            boolean isFriendSendMe= false;
            List<MediaEntity> myList = MediaManager.getInstance().getMyList();
            for (MediaEntity m:myList) {
                // The break below only leaves the friends loop, so the remaining media are still
                // checked.
                if (m.getGuid() == record.getScenID()){
                    List<Friend> friends = FriendManager.getInstance().getFriendsLikeMe();
                    for (Friend f:friends) {
                        if (f.getIGuid() == record.getIAccID()){
                            f.setGotMessage(true);
                            isFriendSendMe= true;
                            break;
                        }
                    }
                }
            }

            //as iAcc
            if (!isFriendSendMe){
                List<Friend> friends = FriendManager.getInstance().getFriendsMyLike();
                for (Friend f:friends) {
                    if (f.getOGuid()== record.getIAccID()){
                        f.setGotMessage(true);
                    }
                }
            }

            // The record is stored whether or not any friend matched.
            ChatManager.getInstance().insert(record);
        }
    }
}
