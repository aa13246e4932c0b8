/*
 * Shows each ArCollect entry as a picture and a name from item_ar_collect, and forwards taps and
 * long presses on a row to one ItemClickListener. Glide loads each picture from the URL that
 * FileUtil.makeArPicUrl builds from the entry's guid. reset changes lists through a DiffUtil pass,
 * so only the rows that changed are notified.
 */
package com.talnoto.laibao.ui.adapter;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talnoto.laibao.R;
import com.talnoto.laibao.entity.ArCollect;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.FileUtil;

import java.util.List;

/**
 * 选择AR模型的时候的Adapter
 */

public class ARChoiceAdapter extends RecyclerView.Adapter {
    private final static String TAG = "ARChoiceAdapter";
    private List<ArCollect> mArCollectList;
    private Context mContext;
    private ItemClickListener mItemClickListener;

    public ARChoiceAdapter(Context context, List<ArCollect> list) {
        mArCollectList = list;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Item(LayoutInflater.from(mContext).inflate(R.layout.item_ar_collect,null));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder() called with: holder = [" + holder + "], position = [" + position + "]");
        // The guid becomes a string by concatenation with an empty string, and fitCenter scales
        // the picture to fit inside the ImageView.
        Glide.with(mContext)
                .load(FileUtil.makeArPicUrl(mArCollectList.get(position).getGuid() + ""))
                .fitCenter()
                .into(((Item) holder).pic);
        ((Item) holder).name.setText(mArCollectList.get(position).getSname());
        // Listeners attach only if one was set before this row was bound. The holder is passed on,
        // so the receiver can read the row's current adapter position from it.
        if (mItemClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mItemClickListener.onLongClick(holder);
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onClick(holder);
                }
            });
        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return mArCollectList.size();
    }

    public void reset(List<ArCollect> list) {
        // CollectionDiff gets the new list first and the current one second. The true flag makes
        // DiffUtil detect moved items as well. The result reaches this adapter as per-item
        // notifications before the field is pointed at the new list.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new CollectionDiff(list, mArCollectList), true);
        result.dispatchUpdatesTo(this);
        mArCollectList = list;
    }

    public static class Item extends RecyclerView.ViewHolder {
        public ImageView pic;
        TextView name;

        Item(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.img_pic);
            name = itemView.findViewById(R.id.tv_name);
        }
    }
}
