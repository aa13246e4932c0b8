/*
 * Shows friends in item_img_txt_h with a nickname, a male or female sex icon, a marker for unread
 * messages and a head picture loaded from FileUtil.makeHeadUrl on the friend's IGuid. A tap on a
 * row clears that friend's unread flag, informs an optional ViewClickListener and rebinds the row
 * so the marker goes away. reset, add and clear change the list and send the matching
 * notifications.
 */
package com.talnoto.laibao.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talnoto.laibao.R;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.ui.listener.ViewClickListener;
import com.talnoto.laibao.util.FileUtil;

import java.util.List;

public class FriendOnMediaAdapter extends RecyclerView.Adapter {

    List<Friend> mFriendList;
    Context mContext;
    private ViewClickListener mViewClickListener;

    public FriendOnMediaAdapter(Context context, List<Friend> friendList) {
        mFriendList = friendList;
        mContext = context;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_img_txt_h, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof Holder) {
            Glide.with(mContext).load(FileUtil.makeHeadUrl(mFriendList.get(position).getIGuid() + ""))
                    .into(((Holder) holder).pic);
            ((Holder) holder).name.setText(mFriendList.get(position).getNickname());
            // When isSex is true the male icon is shown, and when it is false the female icon is
            // shown. Both branches set an image, so a recycled row never keeps the previous
            // friend's icon.
            if (mFriendList.get(position).isSex())
                ((Holder) holder).sex.setImageResource(R.drawable.ic_sex_male);
            else ((Holder) holder).sex.setImageResource(R.drawable.ic_sex_female);
            // Red dot marks friends with unread messages
            if (mFriendList.get(position).isGotMessage())
                ((Holder) holder).redPoint.setVisibility(View.VISIBLE);
            else
                ((Holder) holder).redPoint.setVisibility(View.GONE);
            if (mViewClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is cleared before the listener is called, so the listener
                        // already sees the message as read. The row is rebound afterwards, which
                        // hides the dot. position is the value captured when the row was bound.
                        mFriendList.get(position).setGotMessage(false);
                        mViewClickListener.onClick(v, holder);
                        notifyItemChanged(position);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return mFriendList.size();
    }


    public void setViewClickListener(ViewClickListener viewClickListener) {
        mViewClickListener = viewClickListener;
    }

    public void reset(List<Friend> list) {
        mFriendList = list;
        notifyDataSetChanged();
    }

    public void add(Friend friend) {
        mFriendList.add(friend);
        notifyItemInserted(mFriendList.size() - 1);
    }

    public void clear() {
        // clear empties the held list object in place and then redraws every row.
        mFriendList.clear();
        notifyDataSetChanged();
    }
    class Holder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView name;
        ImageView sex;
        View redPoint;

        public Holder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.pic);
            name = itemView.findViewById(R.id.name);
            sex = itemView.findViewById(R.id.sex);
            redPoint = itemView.findViewById(R.id.redpoint);
        }
    }
}
