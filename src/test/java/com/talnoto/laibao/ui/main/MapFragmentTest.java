/*
 * Robolectric tests of the main screen's map, run against the service that ServiceBuilder reaches.
 * Users are logged in and goods or media are placed before openMap builds MainActivity with a
 * simulated GPS fix, so the map's first fetch already sees them. Marker views are found as
 * children of the map view that carry their Marker in the tag, and the info window is found as a
 * TextView child. The tests check which markers appear, the window text, and which activity or
 * toast a tap on the window gives. They also check the limits on placing, catching and the number
 * of goods kept. openMap and marker are public static because other tests reuse them.
 */
package com.talnoto.laibao.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.entity.BaseEntity;
import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.manager.GoodsManager;
import com.talnoto.laibao.manager.MediaManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.service.ConnectService;
import com.talnoto.laibao.ui.Camera.GoodsDetectActivity;
import com.talnoto.laibao.ui.Camera.MediaDetectActivity;
import com.talnoto.laibao.ui.Camera.MediaDetectEasyActivity;
import com.talnoto.laibao.ui.MyArCollect.ChoiceArCollectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    /**
     * Opens the main screen with location allowed and a GPS fix at that point. The fix comes before
     * the map view is laid out (a map that loads slower than the fix), so the first goods fetch
     * asks near it.
     */
    public static ActivityController<MainActivity> openMap(Intent main, double lat, double lng) {
        // The shared lists outlive a test: each map starts without them, as after a fresh start.
        GoodsManager.getInstance().setList(null);
        MediaManager.getInstance().setMaplist(null);
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the activity is built, so it is already held when the
        // main screen is created and resumed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // visible() is not called here but only at the end, after the fix is recorded, so the fix
        // reaches the fragment before the map view is laid out.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main)
                .create().start().postCreate(null).resume();
        // The first fragment of the support fragment manager is taken to be the map; the cast
        // fails if another fragment is first.
        final MapFragment map = (MapFragment) c.get().getSupportFragmentManager().getFragments().get(0);
        final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The AMap location client answers on its own threads and on the device's clock: both are let run.
        TestSupport.waitFor(() -> {
            // A fresh Location is built on every check of the condition, so the fix keeps being
            // sent until the fragment has taken one.
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setAccuracy(5);
            // Both the wall clock time and the elapsed realtime are stamped at the moment of each
            // pass, so every simulated fix is as new as the pass that sends it.
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            // Runs the main-thread messages that are due within the next 100 ms, so callbacks
            // posted by the location client can update the fragment before the check.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The wait ends only once the fragment has stored the fix in locateLatLng.
            return map.locateLatLng != null;
        });
        // visible() attaches the window and lays out the map view, now that the fix is in.
        return c.visible();
    }

    /** A goods placed by the logged-in user (product 1, which has a model), as the app sends it. */
    public static String place(double lat, double lng, String name) {
        // Every field is sent as a string. lat + "" uses Double.toString, so 30.271 becomes
        // "30.271".
        Map<String, String> g = new HashMap<>();
        g.put("latitude", lat + "");
        g.put("longitude", lng + "");
        g.put("ProductID", "1");
        g.put("sname", name);
        g.put("description", "测试宝物");
        // blockingFirst holds the test thread until the first value arrives, and throws if the
        // call fails. theMapKeepsAtMost300Goods later passes the returned string to deleteGood as
        // the goods guid.
        return ServiceBuilder.getService().setGoods("0", g).blockingFirst();
    }

    /**
     * Unlike place, the values are sent as objects, and the status is the caller's. The media test
     * uses statuses 0 to 4 and expects only 1 and 2 on the map.
     */
    static String media(double lat, double lng, String name, int status) {
        Map<String, Object> m = new HashMap<>();
        m.put("latitude", lat);
        m.put("longitude", lng);
        m.put("sname", name);
        m.put("description", "测试脸书");
        m.put("status", status);
        return ServiceBuilder.getService().newMedia(m).blockingFirst();
    }

    /**
     * Only direct children of the map view whose tag is a Marker are collected, in child order, so
     * the info window and other views are skipped.
     */
    public static List<View> markers(MainActivity a) {
        ViewGroup map = a.findViewById(R.id.mapview);
        List<View> list = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getTag() instanceof Marker) {
                list.add(map.getChildAt(i));
            }
        }
        return list;
    }

    /**
     * Returns the first marker whose object is a BaseEntity with that sname, or null. The detail
     * pin, whose object is null, never matches a name.
     */
    public static View marker(MainActivity a, String name) {
        for (View v : markers(a)) {
            Object o = ((Marker) v.getTag()).getObject();
            if (o instanceof BaseEntity && name.equals(((BaseEntity) o).getSname())) {
                return v;
            }
        }
        return null;
    }

    /**
     * Returns the first TextView child of the map view, or null when no window is shown. The tests
     * read its text as the sname and the description joined by a newline.
     */
    static TextView infoWindow(MainActivity a) {
        ViewGroup map = a.findViewById(R.id.mapview);
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof TextView) {
                return (TextView) map.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the marker, then its detail window; answers what that started. */
    public static Intent openFinder(final MainActivity a, String name) {
        // This throws a NullPointerException if no marker has that name or no window opened.
        marker(a, name).performClick();
        infoWindow(a).performClick();
        // peek waits without removing anything; getNextStartedActivity then removes the intent, so
        // a later assertNull on the queue sees only what comes after it.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Two users are used: the first places the lake goods, and the second, whose intent opens the
     * map, places its own goods about 0.001 degrees away.
     */
    @Test
    public void goodsNearTheFixAreMarkersWhoseWindowOpensTheFinderOrTellsTheyAreOwn() {
        TestSupport.logInNewUser();
        place(30.27, 120.15, "西湖的宝物");
        Intent main = TestSupport.logInNewUser();
        place(30.271, 120.151, "自己的宝物");
        final MainActivity a = openMap(main, 30.27, 120.15).get();
        TestSupport.waitFor(() -> markers(a).size() == 2 && marker(a, "自己的宝物") != null);

        // A first tap on a marker only opens its window, and that text is checked before
        // openFinder taps it again.
        marker(a, "西湖的宝物").performClick();
        assertEquals("西湖的宝物\n测试宝物", infoWindow(a).getText().toString());
        Intent finder = openFinder(a, "西湖的宝物");
        assertEquals(GoodsDetectActivity.class.getName(), finder.getComponent().getClassName());
        assertEquals("西湖的宝物", ((GoodsEntity) finder.getParcelableExtra("const.extra.data")).getSname());

        // For the user's own goods, a tap on the window gives a toast and starts nothing.
        marker(a, "自己的宝物").performClick();
        infoWindow(a).performClick();
        assertEquals("自己的放置的宝", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Goods placed after the map opened are only expected to appear once menu_sync is tapped.
        place(30.272, 120.152, "刚放的宝物");
        shadowOf(a).clickMenuItem(R.id.menu_sync);
        TestSupport.waitFor(() -> markers(a).size() == 3 && marker(a, "刚放的宝物") != null);

        // To the media tab and back: the goods are drawn again.
        TabLayout tabs = a.findViewById(R.id.tablayout);
        // Tab 1 is the media tab and tab 0 the goods tab.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        TestSupport.waitFor(() -> marker(a, "西湖的宝物") != null && marker(a, "刚放的宝物") != null);
    }

    /**
     * Another account places three media at the fix with statuses 0, 2 and 4, one with status 1
     * about 0.001 degrees off, and one with status 1 a full degree north. The logged-in user then
     * places a status 2 media of its own, and the chat service is connected.
     */
    @Test
    public void mediaTabShowsStatusOneAndTwoOpensTheirFindersOnlyNearbyAndFollowsTheBroadcasts() {
        TestSupport.logInNewUser();
        int other = UserManager.getInstance().getLoginEntity().getGuid();
        // With status going 0, 2, 4, three media are made, named 广州脸书0, 广州脸书2 and 广州脸书4.
        for (int status = 0; status <= 4; status += 2) {
            media(23.13, 113.26, "广州脸书" + status, status);
        }
        media(23.131, 113.261, "广州脸书1", 1);
        media(24.13, 113.26, "韶关脸书", 1);
        Intent main = TestSupport.logInNewUser();
        media(23.13, 113.26, "自己的脸书", 2);
        // The service is destroyed in the finally block, so it is stopped even when an assertion
        // fails.
        ServiceController<ConnectService> chat = TestSupport.connect();
        try {
            final MainActivity a = openMap(main, 23.13, 113.26).get();
            // A media placed while the goods tab shows is told to the map before it has a media list.
            media(23.13, 113.26, "早到的脸书", 1);
            // The wait ends once the broadcast is recorded, and the looper is then idled so
            // receivers run before the tab is switched.
            TestSupport.waitFor(() -> shadowOf(a).getBroadcastIntents().stream().anyMatch(i -> "ACTION_CHANGE_MEDIA".equals(i.getAction())));
            ShadowLooper.idleMainLooper();
            ((TabLayout) a.findViewById(R.id.tablayout)).getTabAt(1).select();
            // The media a degree north (24.13 against a fix at 23.13) still gets a marker; only
            // its finder is refused.
            TestSupport.waitFor(() -> marker(a, "广州脸书1") != null && marker(a, "广州脸书2") != null
                    && marker(a, "韶关脸书") != null && marker(a, "自己的脸书") != null && marker(a, "早到的脸书") != null);
            // Statuses 0 and 4 get no marker.
            assertNull(marker(a, "广州脸书0"));
            assertNull(marker(a, "广州脸书4"));

            // Status 1 opens MediaDetectActivity and status 2 opens MediaDetectEasyActivity.
            assertEquals(MediaDetectActivity.class.getName(), openFinder(a, "广州脸书1").getComponent().getClassName());
            assertEquals(MediaDetectEasyActivity.class.getName(), openFinder(a, "广州脸书2").getComponent().getClassName());
            // The far media shows a toast instead of starting a finder.
            marker(a, "韶关脸书").performClick();
            infoWindow(a).performClick();
            assertEquals("请到宝物附近再打开", ShadowToast.getTextOfLatestToast());
            // A tap on the detail pin itself shows its window.
            markers(a).stream().filter(v -> ((Marker) v.getTag()).getObject() == null).findFirst().get().performClick();
            // The tapped pin carries no object, yet its window still shows the far media's name
            // and description.
            assertEquals("韶关脸书\n测试脸书", infoWindow(a).getText().toString());
            marker(a, "自己的脸书").performClick();
            assertEquals("是自己的脸书", ShadowToast.getTextOfLatestToast());
            // openFinder already took the earlier intents, so null here means that neither the far
            // media nor the user's own media started anything.
            assertNull(shadowOf(a).getNextStartedActivity());

            // A media placed now reaches the map through the chat connection (ACTION_CHANGE_MEDIA).
            media(23.13, 113.26, "新的脸书", 1);
            TestSupport.waitFor(() -> marker(a, "新的脸书") != null);
            // ACTION_SHOW_MEDIA shows the first media of that account alone.
            a.sendBroadcast(new Intent("ACTION_SHOW_MEDIA").putExtra("const.extra.int", other));
            TestSupport.waitFor(() -> markers(a).size() == 1 && marker(a, "广州脸书2") != null);
        } finally {
            chat.destroy();
        }
    }

    /**
     * The fix check runs on a main screen built without the location permission. The limits are
     * counted with goods the second user places at latitude own, longitude 0.
     */
    @Test
    public void placingNeedsAFixAndFewerThanFiveOwnGoodsAndCatchingFewerThanTwenty() {
        TestSupport.logInNewUser();
        place(34.26, 108.94, "西安的宝物");
        Intent main = TestSupport.logInNewUser();
        // setup() is used without openMap, so no permission is granted and no fix is sent.
        MainActivity noFix = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(noFix).clickMenuItem(R.id.menu_take_pic);
        assertEquals("请等待定位完成", ShadowToast.getTextOfLatestToast());
        // The missing permission makes the app ask for it, and Robolectric records that request as
        // a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(noFix).getNextStartedActivity().getAction());

        // The same login intent now opens a map that has a fix.
        final MainActivity a = openMap(main, 34.26, 108.94).get();
        TestSupport.waitFor(() -> marker(a, "西安的宝物") != null);
        int own = 0;
        // Four own goods are placed, at latitudes 0 to 3.
        for (; own < 4; own++) {
            place(own, 0, "放在别处的宝物");
        }
        // With four own goods, placing is still allowed and leads to the product choice.
        shadowOf(a).clickMenuItem(R.id.menu_take_pic);
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ChoiceArCollectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The fifth own goods (own becomes 5) makes the same menu give the full toast.
        place(own++, 0, "放在别处的宝物");
        shadowOf(a).clickMenuItem(R.id.menu_take_pic);
        TestSupport.waitForToast("放宝数量以满，请先删除");

        // The loop runs from own 5 to 18, so 19 goods are placed in all, and catching still opens
        // the finder.
        for (; own < 19; own++) {
            place(own, 0, "放在别处的宝物");
        }
        assertEquals(GoodsDetectActivity.class.getName(), openFinder(a, "西安的宝物").getComponent().getClassName());
        // The twentieth goods (own is 19) makes catching refuse with a toast, and nothing is
        // started.
        place(own, 0, "放在别处的宝物");
        marker(a, "西安的宝物").performClick();
        infoWindow(a).performClick();
        TestSupport.waitForToast("抓宝已到上限");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * 301 goods are placed 0.00001 degrees apart in latitude, starting at the fix, and a second
     * user opens the map there.
     */
    @Test
    public void theMapKeepsAtMost300Goods() {
        TestSupport.logInNewUser();
        List<String> placed = new ArrayList<>();
        for (int i = 0; i < 301; i++) {
            placed.add(place(29.56 + i * 1e-5, 106.55, "重庆的宝物"));
        }
        try {
            final MainActivity a = openMap(TestSupport.logInNewUser(), 29.56, 106.55).get();
            // Both the markers and GoodsManager's list stop at 300 of the 301 goods.
            TestSupport.waitFor(() -> markers(a).size() == 300);
            assertEquals(300, GoodsManager.getInstance().getList().size());
        } finally {
            // The finally block deletes every goods by the guid that place returned, so none stay
            // at this point once the test ends.
            for (String guid : placed) {
                ServiceBuilder.getService().deleteGood(guid).blockingFirst();
            }
        }
    }
}
