/*
 * Lists media entries as rows with a picture, name, description, count and star rating, each
 * filled from the MediaEntity at its position. onCreateViewHolder inflates the row and Holder
 * looks up its views once; onBindViewHolder loads the picture through Glide from a URL built from
 * the entity's guid and sets the texts. Row clicks are handed to the listener set with
 * setItemClickListener, and reset swaps the whole list and redraws.
 */
package com.talnoto.laibao.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talnoto.laibao.R;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.FileUtil;

import java.util.List;

public class GetMediaAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private List<MediaEntity> mMediaEntityList;
    private ItemClickListener mItemClickListener;


    public GetMediaAdapter(Context context, List<MediaEntity> mediaEntityList) {
        mContext = context;
        mMediaEntityList = mediaEntityList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_get_media, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The entity is read before the type check, so a position outside the list throws here
        // whatever the holder type.
        MediaEntity mediaEntity = mMediaEntityList.get(position);
        if (holder instanceof Holder) {
            Glide.with(mContext).load(FileUtil.makeMediaUrl("" + mediaEntity.getGuid()))
                    .into(((Holder) holder).pic);
            ((Holder) holder).name.setText(mediaEntity.getSname());
            ((Holder) holder).content.setText(mediaEntity.getDescription());
            ((Holder) holder).num.setText("99");
            ((Holder) holder).star.setRating(5);
        }
        // Attached outside the type check and only when a listener exists at bind time; rows bound
        // earlier get no handler until they are rebound.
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

    /**
     * Replaces the reference without copying, then notifyDataSetChanged redraws every row.
     */
    public void reset(List<MediaEntity> list) {
        mMediaEntityList = list;
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;

    }

    public class Holder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView name, content, time, num;
        RatingBar star;

        public Holder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.img_pic);
            name = itemView.findViewById(R.id.tv_name);
            content = itemView.findViewById(R.id.tv_content);
            time = itemView.findViewById(R.id.tv_time);
            num = itemView.findViewById(R.id.tv_num);
            star = itemView.findViewById(R.id.ratingBar);
        }
    }
}
