/*
 * Lists Business entries with a picture, a name and a description from item_business, and sends
 * row taps to an optional ItemClickListener. Glide loads each picture from FileUtil.makeArPicUrl
 * on the entry's guid and shows the th drawable until the picture arrives. reset replaces the
 * whole list and redraws every row.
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
import com.talnoto.laibao.entity.Business;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.FileUtil;

import java.util.List;

public class BusinessAdapter extends RecyclerView.Adapter {
    List<Business> mList;
    ItemClickListener mItemClickListener;
    Context mContext;

    public BusinessAdapter(Context context, List<Business> list) {
        mList = list;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent without attaching it lets the row take its layout params from
        // the RecyclerView.
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_business, parent,false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        Business g = mList.get(position);
        // onCreateViewHolder returns only Holder, so this check passes for every row bound here.
        if (holder instanceof Holder) {
            Glide.with(mContext).load(FileUtil.makeArPicUrl(g.getGuid() + "")).placeholder(R.drawable.th).into(((Holder) holder).pic);
            ((Holder) holder).name.setText(g.getSname());
            ((Holder) holder).desc.setText(g.getDescription());
            // The click listener is attached only when one was set before binding. Rows bound
            // earlier get it on their next bind.
            if (mItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mItemClickListener.onClick(holder);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void reset(List<Business> businessList) {
        mList = businessList;
        // notifyDataSetChanged rebinds all rows, because no item-level diff is computed against
        // the old list.
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public class Holder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView name;
        TextView desc;
        public Holder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.head);
            name = itemView.findViewById(R.id.name);
            desc = itemView.findViewById(R.id.desc);
        }
    }
}
