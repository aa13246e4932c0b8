/*
 * Lists map marker entries that may be goods or media, each shown as a rounded account avatar
 * beside one line of text. onBindViewHolder first wires the click listener, then checks the
 * entity's runtime type to pick the account ID for the avatar URL and joins its name and
 * description. Clicks go to the ViewClickListener set with setListener, which receives the clicked
 * view and the holder.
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
import com.talnoto.laibao.entity.BaseEntity;
import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.ui.listener.ViewClickListener;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.GlideRoundTranfer;

import java.util.List;

public class MarkerListViewAdapter extends RecyclerView.Adapter {
    Context mContext;
    /**
     * Mixed BaseEntity subtypes held by reference; no method here changes or replaces the list.
     */
    List<BaseEntity> mList;
    ViewClickListener mListener;

    public MarkerListViewAdapter(Context context, List<BaseEntity> baseEntities) {
        mList = baseEntities;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_img_text, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Wired before the type check, so every bound row gets the listener when one is set.
        if (mListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onClick(v, holder);
                }
            });
        }
        if (holder instanceof Holder) {
            // The text line below joins name, one space and description, so "Cafe" and "open" show
            // as "Cafe open".
            BaseEntity entity = mList.get(position);
            // Only GoodsEntity and MediaEntity start an avatar load; any other subtype still gets
            // its text but makes no image request.
            if (entity instanceof GoodsEntity) {
                Glide.with(mContext).load(FileUtil.makeHeadUrl(((GoodsEntity) entity).getAccountID() + ""))
                        .transform(new GlideRoundTranfer(mContext))
                        .into(((Holder) holder).img);
            } else if (entity instanceof MediaEntity) {
                Glide.with(mContext).load(FileUtil.makeHeadUrl(((MediaEntity) entity).getAccountID() + ""))
                        .transform(new GlideRoundTranfer(mContext))
                        .into(((Holder) holder).img);
            }
            ((Holder) holder).text.setText(entity.getSname() + " " + entity.getDescription());
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setListener(ViewClickListener listener) {
        mListener = listener;
    }

    private class Holder extends RecyclerView.ViewHolder {
        ImageView img;
        TextView text;

        Holder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.img);
            text = itemView.findViewById(R.id.txt);
        }
    }
}
