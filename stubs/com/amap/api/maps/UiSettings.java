// Stand-in for the AMap 3D map SDK's UiSettings (com.amap.api.maps): the map's own controls.
package com.amap.api.maps;

/**
 * The stand-in map draws no compass and no my-location button, so these settings change nothing.
 */
public class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
