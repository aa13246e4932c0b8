/*
 * Creates one item_chat_user row per ChatUser in the list and forwards row taps, with the tapped
 * view and its holder, to an optional ViewClickListener. Binding sets only the click listener, and
 * the row count follows the list size.
 */
package com.talnoto.laibao.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnoto.laibao.R;
import com.talnoto.laibao.entity.ChatUser;
import com.talnoto.laibao.ui.listener.ViewClickListener;

import java.util.List;

public class ChatUserAdapter extends RecyclerView.Adapter {
    Context mContext;
    List<ChatUser> mChatUsers;
    ViewClickListener mViewClickListener;

    public ChatUserAdapter(Context context, List<ChatUser> chatUsers) {
        mChatUsers = chatUsers;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_chat_user, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The forwarder is attached only if a listener was set before the row was bound. Rows
        // bound earlier have none until they are rebound.
        if (mViewClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing both the view and the holder lets the receiver find the tapped row
                    // through the holder's position.
                    mViewClickListener.onClick(v, holder);
                }
            });
        }
    }

    public void setViewClickListener(ViewClickListener viewClickListener) {
        mViewClickListener = viewClickListener;
    }

    @Override
    public int getItemCount() {
        return mChatUsers.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
