package com.talnoto.laibao.service.bean;

import com.talnoto.laibao.entity.ChatRecord;

/**
 * Pushed by the chat socket with path "Set/Notes": a new note for this user.
 */
public class ChatBean {

    private ChatRecord data;

    public ChatRecord getData() {
        return data;
    }
}
