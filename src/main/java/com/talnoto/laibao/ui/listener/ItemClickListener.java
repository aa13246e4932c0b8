/*
 * Callbacks for short and long clicks on a RecyclerView row holder.
 */
package com.talnoto.laibao.ui.listener;

import android.support.v7.widget.RecyclerView;

public interface ItemClickListener {

    void onClick(RecyclerView.ViewHolder holder);

    void onLongClick(RecyclerView.ViewHolder holder);
}
