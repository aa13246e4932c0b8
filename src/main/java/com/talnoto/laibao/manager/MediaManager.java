/*
 * Holds two media lists as shared state, and both start null. The map list can be replaced whole
 * or grown one entry at a time, while the other list can only be set as a whole.
 */
package com.talnoto.laibao.manager;

import com.talnoto.laibao.entity.MediaEntity;

import java.util.ArrayList;
import java.util.List;

public class MediaManager {

    private static MediaManager sMediaManager;
    private List<MediaEntity> maplist;
    private List<MediaEntity> myList;

    public MediaManager() {
        super();
    }

    public static MediaManager getInstance() {
        if (sMediaManager == null) {
            sMediaManager = new MediaManager();
        }

        return sMediaManager;
    }

    public List<MediaEntity> getMaplist() {
        return maplist;
    }

    public void setMaplist(List<MediaEntity> maplist) {
        this.maplist = maplist;
    }

    /**
     * Creates the map list on first use and skips an entity that is already present by equals.
     * After setMaplist, entries are appended to the caller's own list, so that list must be
     * modifiable.
     */
    public void addOnMapList(MediaEntity entity) {
        if (maplist == null) {
            maplist = new ArrayList<>();
        }
        if (!maplist.contains(entity)) {
            maplist.add(entity);
        }
    }

    public List<MediaEntity> getMyList() {
        return myList;
    }

    public void setMyList(List<MediaEntity> myList) {
        this.myList = myList;
    }
}
