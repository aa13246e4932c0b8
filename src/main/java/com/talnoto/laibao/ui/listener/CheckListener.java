/*
 * Callback that reports a RecyclerView row holder's new checked state.
 */
package com.talnoto.laibao.ui.listener;

import android.support.v7.widget.RecyclerView;

public interface CheckListener {

    void onCheck(RecyclerView.ViewHolder holder, boolean isChecked);
}
