/*
 * Lists goods with the owner's rounded avatar, a product picture, and name and description lines
 * built from string resource patterns. onBindViewHolder reads the GoodsEntity at the position, has
 * Glide fetch both images from URLs that FileUtil builds from the owner and product IDs, and falls
 * back to bundled drawables when a load fails. Row clicks and long clicks go to the
 * ItemClickListener, while taps on the avatar go to the ViewClickListener. reset replaces the list
 * and redraws all rows.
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
import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.ui.listener.ViewClickListener;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.GlideRoundTranfer;

import java.text.MessageFormat;
import java.util.List;

public class GoodsAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private List<GoodsEntity> mGoodsList;

    private ItemClickListener mItemClickListener;
    private ViewClickListener mViewClickListener;

    public GoodsAdapter(Context context, List<GoodsEntity> list) {
        mGoodsList = list;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Item(LayoutInflater.from(mContext).inflate(R.layout.item_good, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Casts to Item without a check because onCreateViewHolder only creates Item; the avatar
        // gets the GlideRoundTranfer transform, and logo_default is shown if its load fails.
        Glide.with(mContext).load(FileUtil.makeHeadUrl(mGoodsList.get(position).getoAccID() + "")).transform(new GlideRoundTranfer(mContext)).error(R.drawable.logo_default).into(((Item) holder).head);
        // The product picture is built from the product ID, with th shown on failure; the two text
        // lines below use MessageFormat to put name and description into their resource patterns.
        Glide.with(mContext).load(FileUtil.makeArPicUrl(mGoodsList.get(position).getProductID() + "")).error(R.drawable.th).into(((Item) holder).pic);
        ((Item) holder).name.setText(MessageFormat.format(mContext.getString(R.string.name_is), mGoodsList.get(position).getSname()));
        ((Item) holder).desc.setText(MessageFormat.format(mContext.getString(R.string.desc_is), mGoodsList.get(position).getDescription()));

        if (mItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onClick(holder);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mItemClickListener.onLongClick(holder);
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });
        }
        // Bound to the avatar view only, so it does not replace the row's click listener set
        // above.
        if (mViewClickListener != null) {
            ((Item) holder).head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap is forwarded only while the avatar holds a drawable, such as the
                    // loaded image or the error fallback.
                    if (((Item) holder).head.getDrawable() != null) {
                        mViewClickListener.onClick(v, holder);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mGoodsList.size();
    }

    public void reset(List<GoodsEntity> list) {
        mGoodsList = list;
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void setViewClickListener(ViewClickListener listener) {
        this.mViewClickListener = listener;
    }

    /**
     * Static, so it holds no reference to the adapter instance.
     */
    public static class Item extends RecyclerView.ViewHolder {
        public ImageView pic;
        public ImageView head;
        TextView used, name, times, desc;

        Item(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.img_pic);
            head = itemView.findViewById(R.id.head);
            used = itemView.findViewById(R.id.img_used);
            name = itemView.findViewById(R.id.tv_name);
            times = itemView.findViewById(R.id.tv_times);
            desc = itemView.findViewById(R.id.tv_desc);
        }
    }

}
