// Stand-in for the AMap 3D map SDK's MapView (com.amap.api.maps), whose native renderer cannot run on the JVM.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

/**
 * A plain view with no map tiles. Each marker is a child ImageView (tag: its Marker, content
 * description: its title or "marker") placed by a web-mercator projection of the camera; the
 * shown info window is a TextView with title and snippet above its marker. Tapping a marker,
 * the info window or the map calls the map's listeners.
 */
public class MapView extends FrameLayout {

    private final AMap map = new AMap(this);
    private float tapX = -1;
    private float tapY = -1;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFEEEADF);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map.mapClickListener != null) {
                    // A click with no recorded touch, such as one from performClick, reports the
                    // camera target in this stub rather than a tapped point, unlike the AMap map,
                    // which reports the point that was tapped.
                    map.mapClickListener.onMapClick(tapX < 0 ? map.target : fromScreen(tapX, tapY));
                }
            }
        });
    }

    public AMap getMap() {
        return map;
    }

    // Nothing native to create, pause or free: the lifecycle calls have no work here.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapX = event.getX();
        tapY = event.getY();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                showMarkers();
            }
        });
        if (oldw == 0 && oldh == 0) {
            map.onFirstLayout();
        }
    }

    /** Rebuilds the child views from the map's markers, camera and my-location fix. */
    void showMarkers() {
        removeAllViews();
        if (map.myLocation != null) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xFF2F80ED);
            dot.setStroke(dp(2), Color.WHITE);
            View view = new View(getContext());
            view.setBackground(dot);
            double[] p = toScreen(map.myLocation);
            place(view, p[0], p[1] + dp(8), dp(16));
        }
        Marker shown = null;
        int shownHeight = 0;
        for (final Marker marker : map.markers) {
            MarkerOptions options = marker.getOptions();
            ImageView view = new ImageView(getContext());
            BitmapDescriptor icon = options.getIcon();
            (icon != null ? icon : BitmapDescriptorFactory.defaultMarker(0)).applyTo(view);
            view.setTag(marker);
            view.setContentDescription(options.getTitle() != null ? options.getTitle() : "marker");
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker)) {
                        marker.showInfoWindow();
                    }
                }
            });
            double[] p = toScreen(marker.getPosition());
            place(view, p[0], p[1], 0);
            if (marker.isInfoWindowShown()) {
                shown = marker;
                shownHeight = view.getMeasuredHeight();
            }
        }
        if (shown != null) {
            showInfoWindow(shown, shownHeight);
        }
    }

    private void showInfoWindow(final Marker marker, int markerHeight) {
        MarkerOptions options = marker.getOptions();
        TextView window = new TextView(getContext());
        window.setText(options.getSnippet() == null ? options.getTitle()
                : options.getTitle() + "\n" + options.getSnippet());
        window.setTextColor(Color.BLACK);
        window.setBackgroundColor(Color.WHITE);
        window.setPadding(dp(8), dp(4), dp(8), dp(4));
        window.setMaxWidth(dp(240));
        window.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map.infoWindowClickListener != null) {
                    map.infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        double[] p = toScreen(marker.getPosition());
        place(window, p[0] + options.getInfoWindowOffsetX(),
                p[1] - markerHeight + options.getInfoWindowOffsetY(), 0);
    }

    /** Adds the view with its bottom centre at (x, y); size 0 means its own size. */
    private void place(View view, double x, double y, int size) {
        int spec = size == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY;
        addView(view, size == 0 ? LayoutParams.WRAP_CONTENT : size, size == 0 ? LayoutParams.WRAP_CONTENT : size);
        view.measure(MeasureSpec.makeMeasureSpec(size, spec), MeasureSpec.makeMeasureSpec(size, spec));
        view.setTranslationX((float) x - view.getMeasuredWidth() / 2f);
        view.setTranslationY((float) y - view.getMeasuredHeight());
    }

    /** The world's width in pixels at the camera's zoom: 256 dp at zoom 0, doubling per level. */
    private double worldSize() {
        return 256 * getResources().getDisplayMetrics().density * Math.pow(2, map.zoom);
    }

    private double[] toWorld(LatLng point) {
        double size = worldSize();
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return new double[]{(point.longitude + 180) / 360 * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    private double[] toScreen(LatLng point) {
        double[] p = toWorld(point);
        double[] c = toWorld(map.target);
        return new double[]{p[0] - c[0] + getWidth() / 2.0, p[1] - c[1] + getHeight() / 2.0};
    }

    private LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double[] c = toWorld(map.target);
        double wx = c[0] + x - getWidth() / 2.0;
        double wy = c[1] + y - getHeight() / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(lat, wx / size * 360 - 180);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
