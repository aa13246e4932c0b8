package com.talnoto.laibao.ui.adapter;

import android.support.v7.util.DiffUtil;
import android.text.TextUtils;

import com.talnoto.laibao.entity.ArCollect;

import java.util.List;

/**
 * Diff from the shown list to a new one (ARChoiceAdapter.reset passes the new list first): the
 * same guid is the same product, and it shows the same when picture (guid) and name match.
 */
public class CollectionDiff extends DiffUtil.Callback {
    private final List<ArCollect> mNewList;
    private final List<ArCollect> mOldList;

    public CollectionDiff(List<ArCollect> newList, List<ArCollect> oldList) {
        mNewList = newList;
        mOldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return mOldList == null ? 0 : mOldList.size();
    }

    @Override
    public int getNewListSize() {
        return mNewList == null ? 0 : mNewList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return mOldList.get(oldItemPosition).getGuid() == mNewList.get(newItemPosition).getGuid();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return TextUtils.equals(mOldList.get(oldItemPosition).getSname(), mNewList.get(newItemPosition).getSname());
    }
}
