/*
 * Buffers chat records per scene and notifies listeners when one arrives. insert queues a record
 * in newList and calls each observer. getNewMessage later moves one scene's queued records into
 * history, where getHistory reads them, so each record is returned as new only once.
 */
package com.talnoto.laibao.manager;

import com.talnoto.laibao.entity.ChatRecord;

import java.util.ArrayList;
import java.util.List;

public class ChatManager {
    private static ChatManager sChatManager;
    private List<ChatRecord> history = new ArrayList<>();
    private List<ChatRecord> newList = new ArrayList<>();
    private List<Observer> mObservers = new ArrayList<>();

    private ChatManager() {
        super();
    }

    public static ChatManager getInstance() {
        if (sChatManager == null) {
            sChatManager = new ChatManager();
        }

        return sChatManager;
    }

    /**
     * Observers run synchronously on the caller's thread, in registration order. Registering or
     * unregistering from inside OnNewArrive would change mObservers while it is being iterated.
     */
    public void insert(ChatRecord chatRecord) {
        newList.add(chatRecord);
        for (Observer observer : mObservers) {
            observer.OnNewArrive(chatRecord);
        }
    }

    /**
     * Example: with queued records for scenes 1, 2 and 1, getNewMessage(1) returns both scene-1
     * records and leaves the scene-2 record queued. A second call with 1 then returns an empty
     * list.
     */
    public List<ChatRecord> getNewMessage(int scenID) {
        List<ChatRecord> result = new ArrayList<>();
        for (ChatRecord record : newList) {
            if (record.getScenID() == scenID) {
                result.add(record);
            }
        }
        newList.removeAll(result);
        history.addAll(result);
        return result;
    }

    /**
     * True while any scene still has queued records, not only the scene being asked about.
     */
    public boolean isNewArrive() {
        return newList.size() > 0;
    }

    public List<ChatRecord> getHistory(int scenID) {
        List<ChatRecord> result = new ArrayList<>();
        for (ChatRecord record : history) {
            if (record.getScenID() == scenID) {
                result.add(record);
            }
        }

        return result;
    }

    public void register(Observer observer) {
        mObservers.add(observer);
    }

    public void unregister(Observer observer) {
        mObservers.remove(observer);
    }

    public interface Observer {
        void OnNewArrive(ChatRecord chatRecord);
    }
}
