package com.talnoto.laibao.entity;

/**
 * A row of the chat user list, which shows no data of its own.
 */
public class ChatUser {
}
