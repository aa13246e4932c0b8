/*
 * Callback passing the clicked view together with its row holder.
 */
package com.talnoto.laibao.ui.listener;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface ViewClickListener {

    void onClick(View view, RecyclerView.ViewHolder holder);

}
