/*
 * Shows friends as small rows with an avatar, nickname, sex icon and unread dot, each filled from
 * the Friend at its position in a list the adapter holds by reference. onCreateViewHolder inflates
 * a row and Holder looks up its views once; onBindViewHolder fills the row and wires clicks to
 * whichever listeners were set beforehand. A click clears that friend's message flag and rebinds
 * the row so the dot disappears. reset, add and clean change the list and send the matching
 * notice.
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

import java.util.List;

/**
 * Desc    好友small头像列表
 */

public class FriendSAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied, so add and clean also change the caller's list.
     */
    private List<Friend> mFriendList;
    Context mContext;

    private ItemClickListener mItemClickListener;
    private ViewClickListener mViewClickListener;

    public FriendSAdapter(Context context, List<Friend> list) {
        mFriendList = list;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_img_txt_v_s, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Always true here because onCreateViewHolder only builds Holder; the check guards the
        // casts below.
        if (holder instanceof Holder) {
            // The friend's OGuid becomes a string by appending "" before FileUtil builds the
            // avatar URL from it.
            Glide.with(mContext).load(FileUtil.makeHeadUrl(mFriendList.get(position).getOGuid() + ""))
                    .into(((Holder) holder).pic);
            ((Holder) holder).name.setText(mFriendList.get(position).getNickname());
            if (mFriendList.get(position).isSex()) {
                ((Holder) holder).sex.setImageResource(R.drawable.ic_sex_male);
            } else {
                ((Holder) holder).sex.setImageResource(R.drawable.ic_sex_female);
            }
            // INVISIBLE rather than GONE keeps the dot's space, so the row layout does not shift
            // once a message is read.
            if (mFriendList.get(position).isGotMessage()) {
                ((Holder) holder).redPoint.setVisibility(View.VISIBLE);
            } else {
                ((Holder) holder).redPoint.setVisibility(View.INVISIBLE);
            }

            // Listeners are attached only at bind time, so a listener set after rows are bound
            // reaches them when they are next bound.
            if (mItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mItemClickListener.onClick(holder);
                        // Clearing the flag and then calling notifyItemChanged makes RecyclerView
                        // rebind the row, which hides the dot through the check above; the
                        // position used is the one captured when this row was bound.
                        mFriendList.get(position).setGotMessage(false);
                        notifyItemChanged(position);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mItemClickListener.onLongClick(holder);
                        // Returning true marks the long press as handled, so no ordinary click
                        // follows it.
                        return true;
                    }
                });
            }

            // A View keeps one click listener, so when both listeners are set this one replaces
            // the row click set above, while the long click stays.
            if (mViewClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewClickListener.onClick(v, holder);
                        mFriendList.get(position).setGotMessage(false);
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

    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void setViewClickListener(ViewClickListener listener) {
        this.mViewClickListener = listener;
    }

    public void reset(List<Friend> list) {
        mFriendList = list;
        notifyDataSetChanged();
    }

    public void add(Friend f) {
        mFriendList.add(f);
        // Reports the index of the new last item: a list of 3 grows to 4 and index 3 is reported.
        notifyItemInserted(mFriendList.size() - 1);
    }

    public void clean() {
        mFriendList.clear();
        notifyDataSetChanged();
    }

    class Holder extends RecyclerView.ViewHolder {
        ImageView pic, sex;
        TextView name;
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
