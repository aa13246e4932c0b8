package com.talnoto.laibao.service.bean;

/**
 * Pushed by the chat socket with path "Delete/Goods": the guid of a goods taken off the map.
 */
public class DeleteGoodBean {

    private int guid;

    public int getGuid() {
        return guid;
    }
}
