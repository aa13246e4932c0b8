/*
 * Binds a list of MediaEntity records to item_media rows, each showing a name, a description, a
 * picture fetched by guid through Glide, three clickable views and a switch driven by the entity's
 * status. Both listeners are stored by setters and only read while a row is bound, so they must be
 * set before binding to take effect. The adapter reads the list it was given, and reset swaps in
 * another list and redraws every row.
 */
package com.talnoto.laibao.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talnoto.laibao.R;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.ui.listener.CheckListener;
import com.talnoto.laibao.ui.listener.ViewClickListener;
import com.talnoto.laibao.util.FileUtil;

import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter{
    /**
     * Receives taps on the push, picture and chat views together with the holder. It is attached
     * only if non-null when a row is bound.
     */
    ViewClickListener mViewClickListener;
    /**
     * Called when the user flips an active switch, just before the switch is turned off and
     * locked.
     */
    CheckListener mChangeListener;
    Context mContext;
    /**
     * Held by reference; reset replaces it, and getItemCount and binding read whichever list is
     * current.
     */
    List<MediaEntity> mMediaEntityList;
    public MediaAdapter(Context context,List<MediaEntity> mediaEntityList) {
        mContext = context;
        mMediaEntityList = mediaEntityList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).
                inflate(R.layout.item_media,parent,false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final MediaEntity mediaEntity= mMediaEntityList.get(position);
        if (holder instanceof Holder){
            // All three views share one callback, so the receiver tells them apart by the view
            // passed in and finds the row through the holder.
            if (mViewClickListener!= null){
                ((Holder) holder).push.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewClickListener.onClick(v,holder);
                    }
                });
                ((Holder) holder).target.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewClickListener.onClick(v,holder);
                    }
                });
                ((Holder) holder).chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewClickListener.onClick(v,holder);
                    }
                });
            }
            ((Holder) holder).title.setText(mediaEntity.getSname());
            ((Holder) holder).content.setText(mediaEntity.getDescription());
            // The numeric guid is turned into a string to build the media URL, and Glide fills the
            // picture view asynchronously.
            Glide.with(mContext).load(FileUtil.makeMediaUrl(mediaEntity.getGuid()+"")).
                    into(((Holder) holder).target);
            // Status 0 or 4 shows a switch that is off and cannot be tapped; status 1 or 2 shows
            // it on and tappable. In the active cases the switch is checked before its listener is
            // attached, so binding itself fires no callback for the new listener.
            if (mediaEntity.getStatus() == 4|| mediaEntity.getStatus() == 0){
                resetSwitch(((Holder)holder));
            }else if (mediaEntity.getStatus() == 1){
                ((Holder)holder).switch_.setChecked(true);
                ((Holder)holder).switch_.setClickable(true);
                ((Holder)holder).switch_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The listener sees the new state first, then the switch is turned off and
                        // made unclickable, so an active row takes one toggle until it is bound
                        // again.
                        mChangeListener.onCheck(holder,isChecked);
                        resetSwitch((Holder)holder);
                    }
                });
            }else if (mediaEntity.getStatus() == 2){
                ((Holder)holder).switch_.setChecked(true);
                ((Holder)holder).switch_.setClickable(true);
                ((Holder)holder).switch_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mChangeListener.onCheck(holder,isChecked);
                        resetSwitch((Holder)holder);
                    }
                });
            }
        }
    }

    /**
     * The listener is detached first so that unchecking here does not call back into
     * mChangeListener. This runs both for inactive statuses and right after a toggle.
     */
    private void resetSwitch(Holder holder) {
        holder.switch_.setOnCheckedChangeListener(null);
        holder.switch_.setChecked(false);
        holder.switch_.setClickable(false);
    }

    public void setChangeListener(CheckListener changeListener) {
        mChangeListener = changeListener;
    }

    @Override
    public int getItemCount() {
        return mMediaEntityList.size();
    }

    public void setViewClickListener(ViewClickListener viewClickListener) {
        mViewClickListener = viewClickListener;
    }

    /**
     * Replaces the list reference and redraws every row; the previous list is no longer read.
     */
    public void reset(List<MediaEntity> mediaEntityList){
        mMediaEntityList = mediaEntityList;
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views by id from item_media so binding does not search the layout each
     * time.
     */
    public class Holder extends RecyclerView.ViewHolder{
        TextView title;
        TextView content;
        ImageView target;
        View push;
        View chat;
        SwitchCompat switch_;

        public Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            content = itemView.findViewById(R.id.tv_content);
            target = itemView.findViewById(R.id.img_target);
            push = itemView.findViewById(R.id.push);
            chat = itemView.findViewById(R.id.chat);
            switch_ = itemView.findViewById(R.id.switch_);
        }
    }

}
