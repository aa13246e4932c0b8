// Stand-in for the AMap 3D map SDK's AMap (com.amap.api.maps), whose native renderer cannot run on the JVM.
package com.amap.api.maps;

import android.location.Location;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers, listeners, camera and location source of one MapView, which draws them.
 */
public class AMap {

    /** Moves the camera to each location fix. */
    public static final int LOCATION_TYPE_LOCATE = 1;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    LatLng target = new LatLng(39.90923, 116.397428);
    float zoom = 10;
    /** The last fix from the location source, drawn as a dot; null while my-location is off. */
    LatLng myLocation;
    private LocationSource locationSource;
    private int myLocationType;
    OnMarkerClickListener markerClickListener;
    OnInfoWindowClickListener infoWindowClickListener;
    OnMapClickListener mapClickListener;
    private OnMapLoadedListener mapLoadedListener;
    private boolean laidOut;
    private boolean loadedReported;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            view.showMarkers();
        }
    };

    private final LocationSource.OnLocationChangedListener locationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    if (myLocationType == LOCATION_TYPE_LOCATE) {
                        target = myLocation;
                    }
                    view.showMarkers();
                }
            };

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        view.showMarkers();
        return marker;
    }

    /**
     * Removes every marker; the my-location dot stays.
     */
    public void clear() {
        markers.clear();
        view.showMarkers();
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        view.showMarkers();
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    /**
     * Enabling activates the location source, disabling deactivates it and drops the dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (locationSource == null) {
            return;
        }
        if (enabled) {
            locationSource.activate(locationListener);
        } else {
            locationSource.deactivate();
            myLocation = null;
            view.showMarkers();
        }
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * onMapLoaded comes once, posted after the view's first layout, to the listener set by then
     * or to the first one set later.
     */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
        if (laidOut) {
            postMapLoaded();
        }
    }

    void onFirstLayout() {
        laidOut = true;
        postMapLoaded();
    }

    private void postMapLoaded() {
        view.post(new Runnable() {
            @Override
            public void run() {
                if (mapLoadedListener != null && !loadedReported) {
                    loadedReported = true;
                    mapLoadedListener.onMapLoaded();
                }
            }
        });
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        /** Returning false lets the map show the marker's info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }
}
