/*
 * Subclass of the AMap MapView whose getMap, setVisibility and setLayerType overrides just call
 * the superclass, so it behaves as a plain MapView.
 */
package com.talnoto.laibao.view;

import android.content.Context;
import android.graphics.Paint;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;

public class MapViewWrap extends MapView{
    private MapView mMapView;
    public MapViewWrap(Context context) {
        super(context);
        mMapView=new MapView(context);
    }

    @Override
    public AMap getMap() {
        return super.getMap();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        super.setLayerType(layerType, paint);
    }
}
