/*
 * Shows ArCollect entries as cells with a name and a picture loaded through Glide from the URL
 * that FileUtil.makeArPicUrl builds from the guid. If an item listener was set before binding,
 * tapping a cell passes its holder to that listener, which can read the position from it. reset
 * replaces the list and redraws all cells.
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

public class ProductAdapter extends RecyclerView.Adapter{
    private List<ArCollect> mArCollectList;
    private Context mContext;
    private ItemClickListener mItemClickListener;


    public ProductAdapter(Context context,List<ArCollect> list) {
        mArCollectList = list;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Item(LayoutInflater.from(mContext).inflate(R.layout.item_ar_collect,
                parent,false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The guid is turned into a string for the URL builder, and the picture arrives
        // asynchronously.
        Glide.with(mContext).load(FileUtil.makeArPicUrl(mArCollectList.get(position).getGuid()+"")).
                into(((Item)holder).pic);
        ((Item)holder).name.setText(mArCollectList.get(position).getSname());
        // Cells bound before setItemClickListener is called keep no tap handler until they are
        // bound again.
        if (mItemClickListener != null){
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



    public void reset(List<ArCollect> list){
        mArCollectList = list;
        notifyDataSetChanged();
    }


    /**
     * Static and public with a public picture field, so code outside the adapter can reach the
     * picture view of a holder it receives.
     */
    public static class Item extends RecyclerView.ViewHolder{
        TextView name;
        public ImageView pic;
        Item(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_name);
            pic = itemView.findViewById(R.id.img_pic);
        }
    }
}
