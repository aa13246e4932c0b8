/*
 * Shows the user's AR collection plus one extra row that offers to add a new model, so adapter
 * positions and list indices differ by one. The extra row uses a local icon and fixed text and
 * only takes taps. The other rows load their picture through Glide from FileUtil.makeArPicUrl and
 * take both taps and long presses. Both kinds of row go to the same ItemClickListener, which must
 * tell them apart by position.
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
import com.talnoto.laibao.entity.ArCollect;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.FileUtil;

import java.util.List;

public class CollectionsAdapter extends RecyclerView.Adapter {
    private List<ArCollect> mArCollectList;
    private Context mContext;
    private ItemClickListener mItemClickListener;

    public CollectionsAdapter(Context context, List<ArCollect> list) {
        mArCollectList = list;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Item(LayoutInflater.from(mContext).inflate(R.layout.item_ar_collect,parent,false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Position 0 is the "add new model" entry; the collection starts at position 1.
        if (position == 0) {
            // Glide.clear cancels any pending load into this recycled ImageView, so a late picture
            // cannot overwrite the add icon.
            Glide.clear(((Item) holder).pic);
            ((Item) holder).pic.setImageResource(R.drawable.ic_add_id);
            ((Item) holder).name.setText("添加新的模型");
            // A recycled holder may still carry the long-press listener of a collection row, so
            // that listener is removed here.
            holder.itemView.setOnLongClickListener(null);
            if (mItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mItemClickListener.onClick(holder);
                    }
                });
            }
        } else {
            // position - 1 maps rows to list indices: row 1 shows index 0, and row 3 shows index
            // 2.
            Glide.with(mContext)
                    .load(FileUtil.makeArPicUrl(mArCollectList.get(position - 1).getGuid() + ""))
                    .into(((Item) holder).pic);
            ((Item) holder).name.setText(mArCollectList.get(position - 1).getSname());
            if (mItemClickListener != null) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mItemClickListener.onLongClick(holder);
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
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        // Both branches give the size plus one. An empty list yields 1 row, the add row alone, and
        // three entries yield 4 rows.
        return mArCollectList.isEmpty() ? 1 : mArCollectList.size() + 1;
    }

    public void reset(List<ArCollect> list) {
        // The new list is kept by reference, and getItemCount and binding read it from the next
        // layout on.
        mArCollectList = list;

        notifyDataSetChanged();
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
