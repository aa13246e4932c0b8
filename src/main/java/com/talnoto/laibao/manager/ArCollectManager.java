/*
 * Holds one shared list of ArCollect items. getList hands out the live list, so edits by any
 * caller are seen by all of them, and setList swaps in a whole new list.
 */
package com.talnoto.laibao.manager;

import com.talnoto.laibao.entity.ArCollect;

import java.util.ArrayList;
import java.util.List;

public class ArCollectManager {

    private static ArCollectManager sManager;
    private List<ArCollect> mList;

    public static ArCollectManager getInstance() {
        if (sManager == null) {
            sManager = new ArCollectManager();
        }

        return sManager;
    }

    /**
     * This constructor is public, so instances other than the getInstance one can be created.
     */
    public ArCollectManager() {
        super();
        mList = new ArrayList<>();
    }

    public List<ArCollect> getList() {
        return mList;
    }

    public void setList(List<ArCollect> list) {
        mList = list;
    }
}
