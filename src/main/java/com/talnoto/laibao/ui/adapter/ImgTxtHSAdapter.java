/*
 * Shows posts as small rows with a picture, a name and a red dot for new messages, each bound from
 * the MediaEntity at its position. onBindViewHolder sets the name, loads the picture through Glide
 * from the entity's guid and shows the dot when the entity's newMessage value is nonzero. A row
 * click first calls the ItemClickListener, then hides the dot and zeroes the value on that same
 * entity. reset, add and clear change the shared list and notify RecyclerView.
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

/**
 * Desc 帖子的小头像列表
 */

public class ImgTxtHSAdapter extends RecyclerView.Adapter {
    Context mContext;
    List<MediaEntity> mMediaEntityList;
    ItemClickListener mItemClickListener;

    public ImgTxtHSAdapter(Context context, List<MediaEntity> mediaEntityList) {
        mContext = context;
        mMediaEntityList = mediaEntityList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_img_txt_h_s, parent, false));
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final MediaEntity mediaEntity = mMediaEntityList.get(position);
        ((Holder) holder).name.setText(mediaEntity.getSname());
        Glide.with(mContext).load(FileUtil.makeMediaUrl(mediaEntity.getGuid() + ""))
                .into(((Holder) holder).pic);
        // Any nonzero value, such as 3, shows the dot; only 0 hides it.
        if (mediaEntity.getNewMessage() == 0) {
            ((Holder) holder).redPoint.setVisibility(View.INVISIBLE);
        } else {
            ((Holder) holder).redPoint.setVisibility(View.VISIBLE);
        }
        if (mItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onClick(holder);
                    ((Holder) holder).redPoint.setVisibility(View.INVISIBLE);
                    // Uses the entity captured at bind time, so that entity is cleared even if
                    // positions have shifted since.
                    mediaEntity.setNewMessage(0);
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
        notifyItemInserted(mMediaEntityList.size() - 1);
    }

    public void clear() {
        mMediaEntityList.clear();
        notifyDataSetChanged();
    }


    private class Holder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView name;
        TextView content;
        View redPoint;

        Holder(View itemView) {
            super(itemView);

            pic = itemView.findViewById(R.id.pic);
            name = itemView.findViewById(R.id.name);
            redPoint = itemView.findViewById(R.id.redpoint);
        }
    }
}
