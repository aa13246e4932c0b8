/*
 * Constants shared by the chat database and its content provider: the database file, column keys,
 * provider authority, content URI and list MIME type, all built from one path segment.
 */
package com.talnoto.laibao.db;

import android.net.Uri;

public class Contract {

    public static final String DB_NAME = "chat.db";

    public static final String ID = "_id";
    public static final String MESSAGE = "MESSAGE";
    public static final String TIME = "TIME";
    public static final String STATUS = "STATUS";

    public static final String CHAT_AUTHORITY = "com.talnoto.laibao.ChatProvider";

    /**
     * Contract.PATH is a compile-time constant, so this qualified forward reference yields "chat"
     * even though PATH is declared below.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + CHAT_AUTHORITY + "/" + Contract.PATH);

    public static final String PATH = "chat";
    public static final String TABLE_NAME = PATH;

    public static final String TYPE_LIST =
            "vnd.android.cursor.dir/" + Contract.PATH;
}
