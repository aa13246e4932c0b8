/*
 * Shows the user's position on an AMap map and, under two tabs, draws markers for goods (tab 0) or
 * media entries (tab 1), taken from GoodsManager and MediaManager or fetched from the server.
 * Control starts at onResume: checkPermission leads to setMap, the map's load callback draws
 * goods, and the map calls activate to get one location result that feeds onLocationChanged. A
 * marker click stores its entity in mBaseEntity and adds a detail pin; clicking the pin's window,
 * when the user is near enough, opens a camera screen through willOpenCameraToFind. Broadcasts,
 * the options menu and tab changes reset isRefresh, specifyID or the cached lists and then redraw.
 */
package com.talnoto.laibao.ui.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.bumptech.glide.Glide;
import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;
import com.talnoto.laibao.base.BaseFragment;
import com.talnoto.laibao.entity.BaseEntity;
import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.manager.GoodsManager;
import com.talnoto.laibao.manager.MediaManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.Camera.GoodsDetectActivity;
import com.talnoto.laibao.ui.Camera.MediaDetectActivity;
import com.talnoto.laibao.ui.Camera.MediaDetectEasyActivity;
import com.talnoto.laibao.ui.MyArCollect.ChoiceArCollectActivity;
import com.talnoto.laibao.ui.adapter.MarkerListViewAdapter;
import com.talnoto.laibao.util.CountUtil;
import com.talnoto.laibao.util.Display;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.GlideRoundTranfer;
import com.talnoto.laibao.util.JSONutil;
import com.talnoto.laibao.util.rx.RxUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own location source for the map, so the map's calls to activate and deactivate start
 * and stop the location client, and the client's results come back through onLocationChanged.
 */
public class MapFragment extends BaseFragment implements AMapLocationListener, LocationSource, AMap.InfoWindowAdapter {

    /**
     * Request code shared by both permission requests; onRequestPermissionsResult acts only on
     * this code.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1;
    private static final String TAG = "MapFragment";
    private MapView mMapView;
    private AMap mAMap;

    /**
     * Callback the map supplies for its location dot, set in activate and nulled in
     * deactivateLocation; onLocationChanged and onTabSelected push locations into it.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    /**
     * Latest callback value, kept even when it carries an error code; onTabSelected sends it again
     * after mAMap.clear() has wiped the map.
     */
    AMapLocation amapLocation;
    /**
     * Set only from a result with error code 0, so it stays null until the first good location.
     * While it is null, putGoodsOnMap refuses and the info window click will not open the camera;
     * fetchAndShowGoods sends it to the server when present.
     */
    LatLng locateLatLng;
    /**
     * Goods currently known to the map. Null means the next fetchAndShowGoods call must fetch from
     * the server; otherwise it redraws from this list. Marker clicks check membership here to tell
     * whether a goods still exists.
     */
    List<GoodsEntity> mGoodsEntityList;
    /**
     * Media entries for tab 1, used the same way: null makes fetchAndShowMediaList call
     * fetchMediaList, otherwise showMediaList redraws from memory.
     */
    List<MediaEntity> mMediaEntityList;
    /**
     * Entity of the last clicked marker; willOpenCameraToFind and the detect screens read it after
     * the detail pin's window is clicked.
     */
    BaseEntity mBaseEntity;
    /**
     * Fallback marker icon, built on the first failed image load and then reused by every later
     * failure, for goods and media alike.
     */
    BitmapDescriptor defaultLogo;
    /**
     * Largest distance, in the unit CountUtil.getDistance returns and truncated to int, at which
     * clicking an info window opens the camera.
     */
    private static final int DISTANCE_BETWEEN_A_B = 50000;
    /**
     * Guards fetchAndShowGoods so it draws only once. The reset broadcast, the sync menu item and
     * selecting the goods tab set it back to false and draw again.
     */
    boolean isRefresh;
    /**
     * Handles the four actions registered in afterCreate. Each case reads its int extra with a
     * default value that the handler treats as absent.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "onReceive: " + intent.getAction());
            switch (intent.getAction()) {
                case "CONST.ACTION_RESET":
                    // A goods was placed: the goods near the user are fetched and drawn again.
                    isRefresh = false;
                    mGoodsEntityList = null;
                    fetchAndShowGoods();
                    break;
                // The extra is an account id to focus on; the default 0 means show every media
                // entry. showMedia then switches to tab 1, whose selection draws using specifyID.
                case "ACTION_SHOW_MEDIA":
                    specifyID = intent.getIntExtra("const.extra.int", 0);
                    showMedia();
                    break;
                // -1 is the default when the extra is absent, and deleteGood ignores it. The goods
                // marker stays drawn, but a later click no longer finds the entity in the list and
                // removes the marker.
                case "ACTION_DETELE_GOOD":
                    deleteGood(intent.getIntExtra("const.extra.int", -1));
                    break;
                case "ACTION_CHANGE_MEDIA":
                    changeMedia((MediaEntity) intent.getParcelableExtra("const.extra.data"));
                    break;
            }
        }
    };

    /**
     * checkPermission runs on every resume, so once location is granted setMap runs again each
     * time and re-installs the map listeners.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        checkPermission();
    }

    /**
     * The detail pin is destroyed here, so a shown info window does not survive the fragment
     * pausing.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        if (infoWindow != null) {
            infoWindow.destroy();
        }
    }

    /**
     * Stops and releases the location client before the fragment goes; the receiver registered
     * through BaseActivity.registerAppReceiver in afterCreate is removed from the activity here.
     */
    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        deactivateLocation();
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * The type is stored under the key TAG and read back into mType in afterCreate.
     */
    public static MapFragment newInstance(int type) {

        Bundle args = new Bundle();
        args.putInt(TAG, type);
        MapFragment fragment = new MapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tab 0 is goods and tab 1 is media, in the order afterCreate adds them; the code compares tab
     * positions, never labels.
     */
    TabLayout mTabLayout;
    int mType;
    /**
     * Account id of the media entry to focus on; 0 means no focus. showMediaList and
     * fetchMediaList draw the matching entry and then reset this to 0.
     */
    int specifyID;

    /**
     * Replaces a known entry in place and does not redraw its marker. An unknown entry is added
     * and drawn only when its status is 1 or 2, the same statuses fetchMediaList keeps. Before the
     * media tab has fetched the list there is nothing to change: that fetch brings the change.
     */
    private void changeMedia(MediaEntity entity) {
        if (mMediaEntityList == null) {
            return;
        }
        if (mMediaEntityList.contains(entity)) {
            for (int i = 0; i < mMediaEntityList.size(); i++) {
                if (mMediaEntityList.get(i).getGuid() == entity.getGuid()) {
                    mMediaEntityList.set(i, entity);
                    return;
                }
            }
        } else {
            if (entity.getStatus() == 1 || entity.getStatus() == 2) {
                mMediaEntityList.add(entity);
                setMediaOnMap(entity);
            }
        }
    }

    /**
     * Only the in-memory list changes; the marker stays until it is clicked, when the click
     * listener no longer finds the entity and destroys the marker.
     */
    private void deleteGood(int goodsGuid) {
        if (goodsGuid == -1) {
            return;
        }
        // index stays -1 when no entry has the guid, which leaves the list unchanged; only the
        // first match is removed.
        int index = -1;
        for (int i = 0; i < mGoodsEntityList.size(); i++) {
            if (mGoodsEntityList.get(i).getGuid() == goodsGuid) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            mGoodsEntityList.remove(index);
        }
    }

    /**
     * Selecting tab 1 fires onTabSelected, or onTabReselected when tab 1 is already current, and
     * both call fetchAndShowMediaList, which uses the specifyID the receiver just set. Nothing is
     * selected while the fragment is not visible.
     */
    private void showMedia() {
        Log.e(TAG, "showMedia: " + specifyID);
        // Position 0 with offset 1f places the indicator fully on tab 1 without waiting for the
        // selection.
        mTabLayout.setScrollPosition(0, 1f, true);
        TabLayout.Tab tab = mTabLayout.getTabAt(1);
        if (tab != null && isVisible()) {
            tab.select();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_map;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {

        // Starts from the lists held by the managers, so a non-null list is redrawn without a
        // network call.
        mGoodsEntityList = GoodsManager.getInstance().getList();
        mMediaEntityList = MediaManager.getInstance().getMaplist();
        mType = getArguments().getInt(TAG);
        mMapView = getView().findViewById(R.id.mapview);
        // MapView needs its lifecycle forwarded: onCreate here, then onResume, onPause, onDestroy
        // and onSaveInstanceState in the matching fragment callbacks.
        mMapView.onCreate(savedInstanceState);
        mTabLayout = getView().findViewById(R.id.tablayout);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.addTab(mTabLayout.newTab().setText("宝物"));
        mTabLayout.addTab(mTabLayout.newTab().setText("脸书"));
        // Selecting a tab wipes every marker and the location dot, sends the last location again
        // so the dot reappears, then draws the chosen set.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabSelected() called with: tab = [" + tab.getPosition() + "]");
                mAMap.clear();
                if (amapLocation != null) {
                    mListener.onLocationChanged(amapLocation);
                }
                if (tab.getPosition() == 0) {
                    // isRefresh is reset so fetchAndShowGoods is not skipped after the media tab
                    // has been shown.
                    isRefresh = false;
                    fetchAndShowGoods();
                } else {
                    fetchAndShowMediaList();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Reselecting does not reset isRefresh, so on the goods tab fetchAndShowGoods draws
            // only if nothing has been drawn since the last reset.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    fetchAndShowGoods();
                } else {
                    fetchAndShowMediaList();
                }
            }
        });
        // Enables onCreateOptionsMenu, whose put-goods and sync items are handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        IntentFilter filter = new IntentFilter();
        filter.addAction("CONST.ACTION_RESET");
        filter.addAction("ACTION_SHOW_MEDIA");
        filter.addAction("ACTION_DETELE_GOOD");
        filter.addAction("ACTION_CHANGE_MEDIA");
        // Only these four actions are delivered to mBroadcastReceiver.
        ((BaseActivity) getActivity()).registerAppReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Draws one media entry as a marker from the owner's rounded avatar, scaled to 40dp wide;
     * entries with status 0 or 4 are not drawn.
     */
    private void setMediaOnMap(MediaEntity s) {

        if (s.getStatus() == 0 || s.getStatus() == 4) {
            return;
        }
        // Glide's get() blocks until the bitmap is ready, so the load runs inside this Flowable,
        // scheduled by RxUtil.ioToMain, and the marker is added in the observer.
        Flowable.create(new FlowableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(FlowableEmitter<Bitmap> e) throws Exception {
                e.onNext(
                        Glide.with(App.get())
                                .load(FileUtil.makeHeadUrl(s.getAccountID() + ""))
                                .asBitmap()
                                .transform(new GlideRoundTranfer(getActivity()))
                                .into(Display.dpTopx(40), Display.dpTopx(40))
                                .get()
                );
            }
        }, BackpressureStrategy.DROP)
                .toObservable()
                .compose(RxUtil.<Bitmap>ioToMain())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Bitmap resource) {
                        int w = resource.getWidth();
                        int h = resource.getHeight();
                        int fixW = Display.dpTopx(40);
                        // Keeps the aspect ratio at a fixed width. Example: a 100x150 bitmap with
                        // fixW 120 gives fitH = (int)(150 * 1.2) = 180.
                        int fitH = (int) (h * ((float) fixW / w));
                        BitmapDescriptor d = BitmapDescriptorFactory
                                .fromBitmap(Bitmap.createScaledBitmap(resource, fixW, fitH, false));
                        MarkerOptions o = new MarkerOptions();
                        o.position(new LatLng(s.getLatitude(), s.getLongitude()));
                        o.icon(d);
                        // The entity rides on the marker so the click listener can read it back
                        // with getObject.
                        mAMap.addMarker(o).setObject(s);
                        // The map holds a single marker-click listener, so each drawn marker
                        // installs it again and the most recent one handles clicks on all markers.
                        mAMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                // The detail pin carries no entity: the map shows its window.
                                if (marker.getObject() == null) return false;
                                mBaseEntity = (MediaEntity) marker.getObject();
                                // Own entries only show a toast; entries no longer in
                                // mMediaEntityList lose their marker instead of getting a detail
                                // pin.
                                if (((MediaEntity) mBaseEntity).getAccountID() == UserManager.getInstance().getLoginEntity().getGuid()) {
                                    Toast.makeText(MapFragment.this.getActivity(), "是自己的脸书", Toast.LENGTH_SHORT).show();
                                } else if (mMediaEntityList.contains(mBaseEntity)) {
                                    showObjectDetail(marker);
                                } else {
                                    marker.destroy();
                                }
                                // Returning true consumes the click, so the map does not open its
                                // own info window for this marker.
                                return true;
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (defaultLogo == null) {
                            defaultLogo = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_goods_s);
                        }
                        MarkerOptions o = new MarkerOptions();
                        o.position(new LatLng(s.getLatitude(), s.getLongitude()));
                        o.icon(defaultLogo);
                        mAMap.addMarker(o).setObject(s);
                        mAMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                if (marker.getObject() == null) return false;
                                mBaseEntity = (MediaEntity) marker.getObject();
                                if (((MediaEntity) mBaseEntity).getAccountID() == UserManager.getInstance().getLoginEntity().getGuid()) {
                                    Toast.makeText(MapFragment.this.getActivity(), "是自己的脸书", Toast.LENGTH_SHORT).show();
                                } else if (mMediaEntityList.contains(mBaseEntity)) {
                                    showObjectDetail(marker);
                                } else {
                                    marker.destroy();
                                }
                                return true;
                            }
                        });
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.put_good_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Asks the server for the user's goods with status 1 and opens ChoiceArCollectActivity at the
     * current location only when there are fewer than 5: a count of 4 passes, 5 shows the limit
     * toast.
     */
    private void putGoodsOnMap() {
        if (locateLatLng == null) {
            Toast.makeText(getActivity(), "请等待定位完成", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("AccountID", UserManager.getInstance().getLoginEntity().getGuid() + "");
        args.put("status", "1");
        ServiceBuilder.getService()
                .getListGoods(args)
                .compose(RxUtil.<String>ioToMain())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String value) {
                        // When shouldLoginAgain reports true, nothing more happens here.
                        if (((BaseActivity) getActivity()).shouldLoginAgain(value)) {
                            return;
                        }
                        if (JSONutil.getGoods(value).size() < 5) {
                            Intent intent = new Intent(getActivity(), ChoiceArCollectActivity.class);
                            intent.putExtra("const.extra.data.location", locateLatLng);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), "放宝数量以满，请先删除", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_take_pic:
                putGoodsOnMap();
                break;
            case R.id.menu_sync:
                // Sync drops the cached list for the current tab and fetches it again;
                // fetchAndShowGoods clears the map itself, while the media path clears it here.
                isRefresh = false;
                if (mTabLayout.getSelectedTabPosition() == 0) {
                    mGoodsEntityList = null;
                    fetchAndShowGoods();
                } else if (mTabLayout.getSelectedTabPosition() == 1) {
                    mAMap.clear();
                    mMediaEntityList = null;
                    fetchAndShowMediaList();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Only fine location decides whether to ask, but all three permissions are requested together.
     * When it is already granted the map is set up at once; otherwise setMap waits for
     * onRequestPermissionsResult.
     */
    private void checkPermission() {

        final String[] mPermissionList = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
        };
        if (ContextCompat.checkSelfPermission(
                getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied before, a dialog comes first and the request is sent from
            // its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("需要读写外部储存卡的功能")
                        .setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissions(mPermissionList, MY_PERMISSIONS_REQUEST);
                                    }
                                }).show();
            } else {
                requestPermissions(mPermissionList, MY_PERMISSIONS_REQUEST);
            }
        } else {
            setMap();
        }
    }

    /**
     * Wires the map: this fragment becomes the location source, the location layer is turned on,
     * and listeners are set for map load, info window clicks and map clicks.
     */
    private void setMap() {
        mAMap = mMapView.getMap();

        mAMap.setLocationSource(this);
        mAMap.getUiSettings().setCompassEnabled(true);
        mAMap.getUiSettings().setMyLocationButtonEnabled(true);
        // Turning the location layer on makes the map call activate, which starts the location
        // client.
        mAMap.setMyLocationEnabled(true);
        mAMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                Log.e(TAG, "onMapLoaded: ");
                fetchAndShowGoods();
            }
        });

        mAMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Only open the camera when the user is close enough to the marker
                if (locateLatLng != null && (countDistance(locateLatLng, marker.getPosition()) < DISTANCE_BETWEEN_A_B)) {
                    // The detail pin is removed before the camera screen opens; the entity comes
                    // from mBaseEntity, set by the earlier marker click.
                    marker.destroy();
                    willOpenCameraToFind();
                } else {
                    Toast.makeText(getActivity(), "请到宝物附近再打开", Toast.LENGTH_SHORT).show();
                }
            }
        });


        mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map removes the detail pin when its window is showing.
                if (infoWindow != null && infoWindow.isInfoWindowShown()) {
                    infoWindow.destroy();
                }
            }
        });
    }

    /**
     * Results with a non-zero error code are stored in amapLocation but neither move the camera
     * nor update locateLatLng.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        Log.d(TAG, "onLocationChanged() called with: amapLocation = [" + amapLocation + "]");
        this.amapLocation = amapLocation;
        if (amapLocation != null
                && amapLocation.getErrorCode() == 0) {
            locateLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
            mListener.onLocationChanged(amapLocation);
            // Zoom 18 centres on the user; with single-location mode this happens once per start
            // of the client.
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locateLatLng, 18));
        }
    }

    /**
     * Builds the client once and reuses it until deactivateLocation nulls it. Because of
     * setOnceLocation, each start gives a single fix.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        Log.d(TAG, "activate() called with: listener = [" + listener + "]");
        mListener = listener;
        if (mlocationClient == null) {
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationOption.setOnceLocation(true);
            mlocationClient = new AMapLocationClient(getActivity());
            mlocationClient.setLocationOption(locationOption);
            mlocationClient.setLocationListener(this);
        }
        if (!mlocationClient.isStarted()) {
            mlocationClient.startLocation();
        }
    }

    /**
     * Called by the map when its location layer is turned off.
     */
    @Override
    public void deactivate() {
        deactivateLocation();
    }

    /**
     * Shared by deactivate and onDestroy. Nulling the client makes the next activate build a fresh
     * one with the same options.
     */
    private void deactivateLocation() {
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // Only the first result is checked, which is fine location as the first entry in
                // both request arrays. An empty result array goes to setMap.
                if (grantResults.length > 0
                        && grantResults[0]
                        != PackageManager.PERMISSION_GRANTED) {
                    // A denial shows a dialog whose yes button asks again for fine location alone;
                    // cancel just closes it, and the map stays unset.
                    new AlertDialog.Builder(getActivity())
                            .setMessage("程序将无法进行定位")
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestPermissions(
                                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                    MY_PERMISSIONS_REQUEST);
                                        }
                                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    setMap();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Draws goods at most once per reset of isRefresh: the first call clears the map and sets the
     * flag, later calls do nothing. With no cached list it fetches goods near locateLatLng, or
     * sends no position when there is none yet; otherwise it redraws the cached list.
     */
    void fetchAndShowGoods() {
        Log.e(TAG, "fetchAndShowGoods: " + isRefresh);
        if (!isRefresh) {
            mAMap.clear();
            isRefresh = true;
            if (mGoodsEntityList == null) {

                Map<String, Object> args = new HashMap<>();
                if (locateLatLng != null) {
                    args.put("latitude", locateLatLng.latitude);
                    args.put("longitude", locateLatLng.longitude);
                }
                ServiceBuilder.getService()
                        .getListGoods(args)
                        .map(new Function<String, String>() {
                            @Override
                            public String apply(String s) throws Exception {
                                if (((BaseActivity) getActivity()).shouldLoginAgain(s)) {
                                    return null;
                                }
                                return s;
                            }
                        })
                        .map(new Function<String, List<GoodsEntity>>() {
                            @Override
                            public List<GoodsEntity> apply(String s) throws Exception {
                                List<GoodsEntity> list = JSONutil.getGoods(s);
                                // Keep at most 300 goods on the map
                                if (list.size() > 300) {
                                    mGoodsEntityList = list.subList(0, 300);
                                } else {
                                    mGoodsEntityList = list;
                                }
                                // The list is stored in the field and in GoodsManager inside the
                                // stream, before any marker is drawn, so click checks see it as
                                // soon as markers appear.
                                GoodsManager.getInstance().setList(mGoodsEntityList);
                                return mGoodsEntityList;
                            }
                        })
                        .flatMap(new Function<List<GoodsEntity>, ObservableSource<GoodsEntity>>() {
                            @Override
                            public ObservableSource<GoodsEntity> apply(List<GoodsEntity> goodsEntities) throws Exception {
                                return Observable.fromIterable(goodsEntities);
                            }
                        })
                        .compose(RxUtil.<GoodsEntity>ioToMain())
                        .subscribeWith(new Observer<GoodsEntity>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                addDisposable(d);
                            }

                            @Override
                            public void onNext(GoodsEntity value) {
                                if (value != null) {
                                    setGoodOnMap(value);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onComplete() {
                            }
                        });

            } else {
                for (GoodsEntity s : mGoodsEntityList) {
                    setGoodOnMap(s);
                }
            }
        }
    }

    Marker infoWindow;

    /**
     * Adds a separate default marker with hue 210 over the clicked one, titled with the entity's
     * name and description, and opens its window. The new pin carries no entity and is kept in
     * infoWindow so map clicks and onPause can remove it.
     */
    private void showObjectDetail(Marker marker) {
        Object object = marker.getObject();
        MarkerOptions markerOption = new MarkerOptions()
                .icon(BitmapDescriptorFactory
                        .defaultMarker(210.0F))
                .position(marker.getPosition())
                .setInfoWindowOffset(0, -20)
                .title(((BaseEntity) object).getSname())
                .snippet(((BaseEntity) object).getDescription())
                .draggable(true);
        infoWindow = mAMap.addMarker(markerOption);
        infoWindow.showInfoWindow();
    }

    /**
     * The cast truncates toward zero, so 49999.9 becomes 49999 and still passes the check against
     * DISTANCE_BETWEEN_A_B.
     */
    private int countDistance(LatLng a, LatLng b) {
        return (int) CountUtil.getDistance(a.latitude, a.longitude, b.latitude, b.longitude);
    }

    /**
     * Acts on the entity of the last clicked marker: own goods or media only get a toast, entries
     * still in the current lists open their detect screen, anything else does nothing.
     */
    private void willOpenCameraToFind() {
        if (mBaseEntity instanceof GoodsEntity) {
            if (((GoodsEntity) mBaseEntity).getoAccID() == UserManager.getInstance().getLoginEntity().getGuid()) {
                Toast.makeText(MapFragment.this.getActivity(), "自己的放置的宝", Toast.LENGTH_SHORT).show();
            } else if (mGoodsEntityList.contains(mBaseEntity)) {
                openGoodDetect();
            }
        } else if (mBaseEntity instanceof MediaEntity) {
            if (((MediaEntity) mBaseEntity).getAccountID() == UserManager.getInstance().getLoginEntity().getGuid()) {
                Toast.makeText(MapFragment.this.getActivity(), "自己的放置的脸书", Toast.LENGTH_SHORT).show();
            } else if (mMediaEntityList.contains(mBaseEntity)) {
                openMediaDetect();
            }
        }
    }


    /**
     * Entries with status 2 open MediaDetectEasyActivity; every other status opens
     * MediaDetectActivity. The entity goes along as the extra.
     */
    private void openMediaDetect() {
        Intent i = null;
        if (((MediaEntity) mBaseEntity).getStatus() == 2) {
            i = new Intent(MapFragment.this.getActivity(), MediaDetectEasyActivity.class);
        } else {
            i = new Intent(MapFragment.this.getActivity(), MediaDetectActivity.class);
        }
        i.putExtra("const.extra.data", (MediaEntity) mBaseEntity);
        startActivity(i);
    }

    /**
     * Counts the user's goods with status 1 and opens GoodsDetectActivity only while that count is
     * below 20; at 20 or more a limit toast shows. When a new login is needed, map returns null,
     * which ends the stream in onError and is only logged.
     */
    private void openGoodDetect() {
        Map<String, Object> args = new HashMap<>();
        args.put("AccountID", UserManager.getInstance().getLoginEntity().getGuid() + "");
        args.put("status", "1");
        ServiceBuilder.getService()
                .getListGoods(args)
                .map(new Function<String, List<GoodsEntity>>() {
                    @Override
                    public List<GoodsEntity> apply(String s) throws Exception {
                        if (((BaseActivity) getActivity()).shouldLoginAgain(s)) {
                            return null;
                        }
                        return JSONutil.getGoods(s);
                    }
                })
                .compose(RxUtil.<List<GoodsEntity>>ioToMain())
                .subscribe(new Observer<List<GoodsEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(List<GoodsEntity> value) {
                        if (value.size() < 20) {
                            Intent i = new Intent(MapFragment.this.getActivity(), GoodsDetectActivity.class);
                            i.putExtra("const.extra.data", (GoodsEntity) mBaseEntity);
                            MapFragment.this.startActivity(i);
                        } else {
                            Toast.makeText(MapFragment.this.getActivity(), "抓宝已到上限", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Draws one goods marker 40dp wide. Goods with a scene id above 0 use the image from makeAdUrl
     * as loaded; the others use the owner's avatar from makeHeadUrl with the rounded transform.
     * Both paths fall back to defaultLogo when loading fails.
     */
    private void setGoodOnMap(GoodsEntity s) {
        if (s.getScenesID() > 0) {
            Flowable.create(new FlowableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(FlowableEmitter<Bitmap> e) throws Exception {
                    e.onNext(
                            Glide.with(App.get())
                                    .load(FileUtil.makeAdUrl(s.getAccountID() + ""))
                                    .asBitmap()
                                    .into(Display.dpTopx(40), Display.dpTopx(40))
                                    .get()
                    );
                }
            }, BackpressureStrategy.DROP)
                    .toObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposable(d);
                        }

                        @Override
                        public void onNext(Bitmap resource) {
                            int w = resource.getWidth();
                            int h = resource.getHeight();
                            int fixW = Display.dpTopx(40);
                            int fitH = (int) (h * ((float) fixW / w));
                            BitmapDescriptor d = BitmapDescriptorFactory
                                    .fromBitmap(Bitmap.createScaledBitmap(resource, fixW, fitH, false));
                            MarkerOptions o = new MarkerOptions();
                            o.position(new LatLng(s.getLatitude(), s.getLongitude()));
                            o.icon(d);
                            mAMap.addMarker(o).setObject(s);
                            mAMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker) {
                                    mBaseEntity = (GoodsEntity) marker.getObject();
                                    // Goods removed from mGoodsEntityList, for example by
                                    // deleteGood, get a toast and lose their marker when clicked.
                                    if (mGoodsEntityList.contains(mBaseEntity)) {
                                        showObjectDetail(marker);
                                    } else {
                                        Toast.makeText(MapFragment.this.getActivity(), "宝物已消失", Toast.LENGTH_SHORT).show();
                                        marker.destroy();
                                    }
                                    return true;
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (defaultLogo == null) {
                                defaultLogo = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_goods_s);
                            }
                            MarkerOptions o = new MarkerOptions();
                            o.position(new LatLng(s.getLatitude(), s.getLongitude()));
                            o.icon(defaultLogo);
                            mAMap.addMarker(o).setObject(s);
                            mAMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker) {
                                    mBaseEntity = (GoodsEntity) marker.getObject();
                                    if (mGoodsEntityList.contains(mBaseEntity)) {
                                        showObjectDetail(marker);
                                    } else {
                                        Toast.makeText(MapFragment.this.getActivity(), "宝物已消失", Toast.LENGTH_SHORT).show();
                                        marker.destroy();
                                    }
                                    return true;
                                }
                            });
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            Flowable.create(new FlowableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(FlowableEmitter<Bitmap> e) throws Exception {
                    e.onNext(
                            Glide.with(App.get())
                                    .load(FileUtil.makeHeadUrl(s.getAccountID() + ""))
                                    .asBitmap()
                                    .transform(new GlideRoundTranfer(getActivity()))
                                    .into(Display.dpTopx(40), Display.dpTopx(40))
                                    .get()
                    );
                }
            }, BackpressureStrategy.DROP)
                    .toObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposable(d);
                        }

                        @Override
                        public void onNext(Bitmap resource) {
                            int w = resource.getWidth();
                            int h = resource.getHeight();
                            int fixW = Display.dpTopx(40);
                            int fitH = (int) (h * ((float) fixW / w));
                            BitmapDescriptor d = BitmapDescriptorFactory
                                    .fromBitmap(Bitmap.createScaledBitmap(resource, fixW, fitH, false));
                            MarkerOptions o = new MarkerOptions();
                            o.position(new LatLng(s.getLatitude(), s.getLongitude()));
                            o.icon(d);
                            mAMap.addMarker(o).setObject(s);
                            mAMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker) {
                                    mBaseEntity = (GoodsEntity) marker.getObject();
                                    if (mGoodsEntityList.contains(mBaseEntity)) {
                                        showObjectDetail(marker);
                                    } else {
                                        Toast.makeText(MapFragment.this.getActivity(), "宝物已消失", Toast.LENGTH_SHORT).show();
                                        marker.destroy();
                                    }
                                    return true;
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (defaultLogo == null) {
                                defaultLogo = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_goods_s);
                            }
                            MarkerOptions o = new MarkerOptions();
                            o.position(new LatLng(s.getLatitude(), s.getLongitude()));
                            o.icon(defaultLogo);
                            mAMap.addMarker(o).setObject(s);
                            mAMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker) {
                                    mBaseEntity = (GoodsEntity) marker.getObject();
                                    if (mGoodsEntityList.contains(mBaseEntity)) {
                                        showObjectDetail(marker);
                                    } else {
                                        Toast.makeText(MapFragment.this.getActivity(), "宝物已消失", Toast.LENGTH_SHORT).show();
                                        marker.destroy();
                                    }
                                    return true;
                                }
                            });
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Tab 1 entry point: fetches when no list is held, otherwise redraws the held list.
     */
    void fetchAndShowMediaList() {
        if (mMediaEntityList == null) {
            fetchMediaList();
        } else {
            showMediaList();
        }
    }

    /**
     * With specifyID 0 every entry is drawn. Otherwise only the first entry whose account id
     * matches is drawn, the camera moves to it at zoom 20 and specifyID resets to 0. Example:
     * account ids [3, 7, 9] with specifyID 7 draw only 7.
     */
    private void showMediaList() {
        mAMap.clear();
        Log.d(TAG, "fetchAndShowMediaList() called with: speacialId = [" + specifyID + "]");
        for (MediaEntity value : mMediaEntityList) {
            if (specifyID == 0) {
                setMediaOnMap(value);
            } else if (specifyID == value.getAccountID()) {
                setMediaOnMap(value);
                specifyID = 0;
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(value.getLatitude(), value.getLongitude()), 20));
                break;
            }
        }
    }

    /**
     * Fetches all media, keeps entries with status 1 or 2, adds new ones to mMediaEntityList and
     * draws them as they arrive; on completion the list is stored in MediaManager.
     */
    private void fetchMediaList() {
        ServiceBuilder.getService()
                .listMedias(new HashMap<String, Object>())
                .flatMap(new Function<String, ObservableSource<MediaEntity>>() {
                    @Override
                    public ObservableSource<MediaEntity> apply(String s) throws Exception {
                        // Returning null from flatMap ends the stream with an error in RxJava 2,
                        // so onError logs it and nothing is drawn.
                        if (((BaseActivity) getActivity()).shouldLoginAgain(s)) {
                            return null;
                        }
                        List<MediaEntity> list = MediaManager.getInstance().getMaplist();
                        Log.d(TAG, "apply() called = [" + list + "]");
                        Type type = new TypeToken<List<MediaEntity>>() {
                        }.getType();
                        List<MediaEntity> mediaEntityList = App.get().getGson().fromJson(s, type);
                        // The list is created here, before any item reaches the map step that adds
                        // to it.
                        if (mMediaEntityList == null) {
                            mMediaEntityList = new ArrayList<>();
                        }
                        return Observable.fromIterable(mediaEntityList);
                    }
                })
                .filter(new Predicate<MediaEntity>() {
                    @Override
                    public boolean test(MediaEntity mediaEntity) throws Exception {
                        return mediaEntity != null && (mediaEntity.getStatus() == 1 || mediaEntity.getStatus() == 2);
                    }
                })
                .map(new Function<MediaEntity, MediaEntity>() {
                    @Override
                    public MediaEntity apply(MediaEntity entity) throws Exception {
                        // contains relies on MediaEntity equality, so an entry equal to one
                        // already held is not added twice.
                        if (entity != null && (mMediaEntityList.isEmpty() || !mMediaEntityList.contains(entity))) {
                            mMediaEntityList.add(entity);
                        }
                        return entity;
                    }
                })
                .compose(RxUtil.<MediaEntity>ioToMain())
                .subscribe(new Observer<MediaEntity>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(MediaEntity value) {
                        // Unlike showMediaList this does not stop at the match: entries before the
                        // matching account are skipped, and once specifyID resets to 0 the rest
                        // are drawn. With account ids [3, 7, 9] and specifyID 7, entries 7 and 9
                        // are drawn.
                        if (specifyID == 0) {
                            setMediaOnMap(value);
                        } else if (specifyID == value.getAccountID()) {
                            setMediaOnMap(value);
                            specifyID = 0;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {
                        // The list is stored only on successful completion; an error leaves
                        // MediaManager as it was.
                        MediaManager.getInstance().setMaplist(mMediaEntityList);
                        Log.d(TAG, "onComplete() called " + mMediaEntityList.size());

                    }
                });
    }

    View infoWindowView = null;

    /**
     * One view is inflated on first use and refilled for every marker after that.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        if (infoWindowView == null) {
            infoWindowView = LayoutInflater.from(getActivity()).inflate(R.layout.listview, null);
        }
        render(marker, infoWindowView);
        return infoWindowView;
    }

    /**
     * Reads the marker's object as a list of entities and shows them in a RecyclerView through
     * MarkerListViewAdapter, with a new layout manager and adapter on each call.
     */
    private void render(Marker marker, View infoWindow) {
        final List<BaseEntity> list = (List<BaseEntity>) marker.getObject();
        RecyclerView recyclerview = (RecyclerView) infoWindow.findViewById(R.id.listview);
        recyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerview.setAdapter(new MarkerListViewAdapter(getActivity(), list));
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

}
