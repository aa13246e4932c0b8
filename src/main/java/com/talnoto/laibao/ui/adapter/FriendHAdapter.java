/*
 * Shows friends in the horizontal item_img_txt_h layout, each with a nickname and a head picture.
 * The picture comes from FileUtil.makeHeadUrl on the friend's OGuid and passes through a
 * GlideRoundTranfer transformation. Taps and long presses go to an optional ItemClickListener, and
 * taps together with the view go to an optional ViewClickListener. reset and add change the list
 * and send the matching notification.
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
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.ui.listener.ViewClickListener;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.GlideRoundTranfer;

import java.util.List;

public class FriendHAdapter extends RecyclerView.Adapter {

    List<Friend> mFriendList;
    Context mContext;
    private ItemClickListener mItemClickListener;
    private ViewClickListener mViewClickListener;

    public FriendHAdapter(Context context, List<Friend> friendList) {
        mFriendList = friendList;
        mContext = context;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_img_txt_h, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Holder) {
            Glide.with(mContext).load(FileUtil.makeHeadUrl(mFriendList.get(position).getOGuid() + ""))
                    .transform(new GlideRoundTranfer(mContext))
                    .into(((Holder) holder).pic);
            ((Holder) holder).name.setText(mFriendList.get(position).getNickname());

            // Listeners attach only if they were set before this row binds. A row that is already
            // bound picks up a later listener only when it is rebound.
            if (mItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mItemClickListener.onClick(holder);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mItemClickListener.onLongClick(holder);
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
            }
            // If both listeners exist, this call replaces the click listener set above. Taps then
            // go to the ViewClickListener, and long presses still go to the ItemClickListener.
            if (mViewClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewClickListener.onClick(v, holder);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return mFriendList.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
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
        // Appending puts the friend at the last index: a list of three grows to four, and index 3
        // is announced as inserted.
        notifyItemInserted(mFriendList.size() - 1);
    }

    class Holder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView name;

        public Holder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.pic);
            name = itemView.findViewById(R.id.name);
        }
    }
}
