// Stand-in for the AMap 3D map SDK's LocationSource (com.amap.api.maps): where the map gets "my location" from.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

    /**
     * The map calls this when my-location is enabled; the source then reports fixes to listener.
     */
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
