// Stand-in for the AMap 3D map SDK's Marker (com.amap.api.maps.model): one marker on the map.
package com.amap.api.maps.model;

import java.util.List;

/**
 * Lives in the marker list of its map; every change runs onChange so the map view redraws.
 */
public class Marker {

    private final MarkerOptions options;
    private final List<Marker> owner;
    private final Runnable onChange;
    private Object object;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> owner, Runnable onChange) {
        this.options = options;
        this.owner = owner;
        this.onChange = onChange;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /**
     * The map shows one info window at a time, so this hides the others.
     */
    public void showInfoWindow() {
        for (Marker marker : owner) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
        onChange.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /**
     * Takes the marker and its info window off the map; a second call does nothing more.
     */
    public void destroy() {
        infoWindowShown = false;
        owner.remove(this);
        onChange.run();
    }
}
