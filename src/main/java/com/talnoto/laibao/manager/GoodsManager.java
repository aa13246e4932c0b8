/*
 * Lazily created singleton holding a goods list supplied by callers. getList returns null until
 * setList has run.
 */
package com.talnoto.laibao.manager;

import com.talnoto.laibao.entity.GoodsEntity;

import java.util.List;

public class GoodsManager {

    private static GoodsManager sGoodManager = null;
    private List<GoodsEntity> mList;

    private GoodsManager() {
        super();
    }

    /**
     * The lock is taken only while no instance exists. The second null check inside it stops two
     * threads that both passed the first check from each creating an instance.
     */
    public static GoodsManager getInstance() {
        if (sGoodManager == null) {
            synchronized (GoodsManager.class) {
                if (sGoodManager == null) {
                    sGoodManager = new GoodsManager();
                }
            }
        }

        return sGoodManager;
    }

    public List<GoodsEntity> getList() {
        return mList == null ? null : mList;
    }

    public void setList(List<GoodsEntity> list) {
        mList = list;
    }
}
