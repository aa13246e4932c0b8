/*
 * Shows media entries as picture-and-name cells with a red dot for unread messages, and keeps one
 * cell outlined as the current selection. A tap notifies the item listener, clears the unread mark
 * on the entity itself and moves the outline to the tapped cell, redrawing only the old and new
 * cells. The adapter works on the list it was given, so add and clean also change the caller's
 * list.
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
import com.talnoto.laibao.view.RectImageView;

import java.util.List;

public class MediaInChatAdapter extends RecyclerView.Adapter{
    ItemClickListener mItemClickListener;
    /**
     * Position of the outlined cell; it starts at 0, so the first cell is outlined until another
     * one is tapped.
     */
    int showRectPosition = 0;
     Context mContext;
     List<MediaEntity>  mMediaEntityList;

    public MediaInChatAdapter(Context context,List<MediaEntity> mediaEntityList) {
        mContext = context;
        mMediaEntityList = mediaEntityList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext)
                .inflate(R.layout.item_img_txt_v,parent,false));
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final MediaEntity  mediaEntity = mMediaEntityList.get(position);
        ((Holder)holder).name.setText(mediaEntity.getSname());
        Glide.with(mContext).load(FileUtil.makeMediaUrl(mediaEntity.getGuid()+""))
                .into(((Holder)holder).pic);
        // Any nonzero count shows the dot. INVISIBLE keeps the dot's space, so the layout does not
        // shift when it is hidden.
        if (mediaEntity.getNewMessage() == 0){
            ((Holder)holder).redPoint.setVisibility(View.INVISIBLE);
        }else {
            ((Holder)holder).redPoint.setVisibility(View.VISIBLE);
        }

        // This cast needs the view with id pic in item_img_txt_v to be a RectImageView.
        if (showRectPosition == position){
            ((RectImageView)((Holder)holder).pic).showRect(true);
        }else {
            ((RectImageView)((Holder)holder).pic).showRect(false);
        }


        // The tap handler is attached only if a listener was set before this cell was bound.
        if (mItemClickListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onClick(holder);
                    ((Holder)holder).redPoint.setVisibility(View.INVISIBLE);
                    // Clearing the count on the entity keeps the dot hidden when the cell is bound
                    // again.
                    mediaEntity.setNewMessage(0);
                    // getAdapterPosition gives the cell's current position, not the one captured
                    // when the handler was created.
                    showRect(holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mMediaEntityList.size();
    }

    public void reset(List<MediaEntity> mediaEntityList){
        mMediaEntityList = mediaEntityList;
        notifyDataSetChanged();
    }

    public void add(MediaEntity entity){
        mMediaEntityList.add(entity);
        // Only the new last row is announced, so existing rows are not redrawn.
        notifyItemInserted(mMediaEntityList.size() - 1);
    }

    public void clean(){
        mMediaEntityList.clear();
        notifyDataSetChanged();
    }

    void showRect(int position){
        // Tapping the outlined cell again does nothing. Otherwise, for example, moving from 2 to 5
        // rebinds cells 2 and 5, so one loses the outline and the other gains it.
        if (showRectPosition != position){
            int oldPosition = showRectPosition;
            showRectPosition = position;
            notifyItemChanged(oldPosition);
            notifyItemChanged(showRectPosition);
        }
    }

    private class Holder extends RecyclerView.ViewHolder{
        ImageView pic;
        TextView name;
        TextView content;
        View redPoint;
        Holder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.pic);
            name = itemView.findViewById(R.id.name);
            redPoint  = itemView.findViewById(R.id.redpoint);
        }
    }
}
