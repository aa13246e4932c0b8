/*
 * Shows media entries as rows of a picture and a name from the item_img_txt_h layout.
 * onBindViewHolder reads the MediaEntity at the position, sets the name, has Glide load the
 * picture from a URL built from its guid, and forwards row clicks to the ItemClickListener if one
 * was set. reset, add and clear change the list the adapter shares with its caller and notify
 * RecyclerView.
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
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.FileUtil;

import java.util.List;

public class ImgTxtHAdapter extends RecyclerView.Adapter {
    Context mContext;
    List<MediaEntity> mMediaEntityList;
    ItemClickListener mItemClickListener;

    public ImgTxtHAdapter(Context context, List<MediaEntity> list) {
        mContext = context;
        mMediaEntityList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_img_txt_h, parent, false));
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast to Holder is unchecked because onCreateViewHolder only ever returns Holder.
        final MediaEntity mediaEntity = mMediaEntityList.get(position);
        ((Holder) holder).name.setText(mediaEntity.getSname());
        Glide.with(mContext).load(FileUtil.makeMediaUrl(mediaEntity.getGuid() + ""))
                .into(((Holder) holder).pic);
        // Checked on each bind, so a listener set later reaches only rows bound after that.
        if (mItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onClick(holder);
                }
            });
        }
    }

    @Override

    public int getItemCount() {
        return mMediaEntityList.size();
    }

    public void reset(List<MediaEntity> list) {
        mMediaEntityList = list;
        notifyDataSetChanged();
    }

    public void add(MediaEntity mediaEntity) {
        mMediaEntityList.add(mediaEntity);
        // Reports the appended item's index, which is the new size minus one.
        notifyItemInserted(mMediaEntityList.size() - 1);
    }
    public void clear(){
        mMediaEntityList.clear();
        // notifyDataSetChanged is used because every row is gone at once.
        notifyDataSetChanged();
    }


    private class Holder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView name;
        TextView content;

        Holder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.pic);
            name = itemView.findViewById(R.id.name);
        }
    }
}
