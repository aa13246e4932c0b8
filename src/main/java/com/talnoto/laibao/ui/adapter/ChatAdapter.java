/*
 * Shows chat records in two layouts, one for the logged-in user's own messages and one for
 * everyone else's, each with the sender's head picture, the time and the text. getItemViewType
 * compares each record's account id with the login guid from UserManager. onCreateViewHolder picks
 * the layout from that type. Binding fills the shared Holder fields for both layouts. add, reset
 * and clear change the list and send the matching notification.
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
import com.talnoto.laibao.entity.ChatRecord;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.FileUtil;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter {
    private final static String TAG = "ChatAdapter";
    ItemClickListener mItemClickListener;
    List<ChatRecord> mList;
    Context mContext;

    public ChatAdapter(Context context, List<ChatRecord> list) {
        mList = list;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 selects the own-message layout, and every other value selects the other-user
        // layout.
        if (viewType == 0) {
            return new MyHolder(LayoutInflater.from(mContext).inflate(R.layout.item_my_chat_record, parent, false));
        } else {
            return new OtherHolder(LayoutInflater.from(mContext).inflate(R.layout.item_other_chat_record, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ChatRecord record = mList.get(position);
        // The click and long-press forwarders are attached only if a listener was set before
        // binding. The long press returns true, so no click follows it.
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
                    return true;
                }
            });
        }

        // The cast to Holder holds for both row types, because MyHolder and OtherHolder extend it
        // and look up the same three ids.
        Glide.with(mContext).load(FileUtil.makeHeadUrl(record.getIAccID() + "")).into(((Holder) holder).head);
        ((Holder) holder).time.setText(record.getCreatetime());
        ((Holder) holder).content.setText(record.getData());
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /** 0 for records sent by the logged-in user, 1 for others. */
    @Override
    public int getItemViewType(int position) {
        int senderId = mList.get(position).getIAccID();
        // The login entity is read on every call, so the type follows whoever is logged in when
        // the row is laid out.
        int myId = UserManager.getInstance().getLoginEntity().getGuid();
        if (senderId == myId)
            return 0;
        else
            return 1;
    }

    public void add(ChatRecord record) {
        mList.add(record);
        // The record is appended, so its index is the new size minus one: with four records, the
        // fifth is inserted at 4.
        notifyItemInserted(mList.size() - 1);
    }

    public void reset(List<ChatRecord> value) {
        mList = value;
        notifyDataSetChanged();
    }

    public void clear() {
        // clear empties the current list object in place, and that is the object passed to the
        // constructor or to reset.
        mList.clear();
        notifyDataSetChanged();
    }


    public class OtherHolder extends Holder {
        public OtherHolder(final View itemView) {
            super(itemView);
        }
    }


    public class MyHolder extends Holder {
        public MyHolder(final View itemView) {
            super(itemView);
        }
    }

    class Holder extends RecyclerView.ViewHolder {
        ImageView head;
        TextView content;
        TextView time;

        public Holder(View itemView) {
            super(itemView);
            head = itemView.findViewById(R.id.img_head);
            content = itemView.findViewById(R.id.tv_content);
            time = itemView.findViewById(R.id.tv_time);
        }
    }
}
