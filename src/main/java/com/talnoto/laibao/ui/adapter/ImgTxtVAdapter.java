/*
 * Shows media entries as rows of a picture and a name inflated from item_img_txt_v.
 * onBindViewHolder takes the MediaEntity at the position, sets its name, loads the picture with
 * Glide from a URL that FileUtil builds from the guid, and forwards row clicks to the
 * ItemClickListener. reset swaps in a new list and add appends to the current one, each followed
 * by the matching RecyclerView notice.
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

public class ImgTxtVAdapter extends RecyclerView.Adapter {
    Context mContext;
    List<MediaEntity> mMediaEntityList;
    ItemClickListener mItemClickListener;

    public ImgTxtVAdapter(Context context, List<MediaEntity> mediaEntityList) {
        mContext = context;
        mMediaEntityList = mediaEntityList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_img_txt_v, parent, false));
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        MediaEntity mediaEntity = mMediaEntityList.get(position);
        ((Holder) holder).name.setText(mediaEntity.getSname());
        // The guid becomes a string by appending "" before the media URL is built.
        Glide.with(mContext).load(FileUtil.makeMediaUrl(mediaEntity.getGuid() + "")).into(((Holder) holder).pic);
        // Only rows bound while a listener is set get a click handler.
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
        // notifyItemInserted takes the last index: appending to 5 items reports index 5.
        notifyItemInserted(mMediaEntityList.size() - 1);
    }


    /**
     * Only pic and name are looked up, so content stays null.
     */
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
