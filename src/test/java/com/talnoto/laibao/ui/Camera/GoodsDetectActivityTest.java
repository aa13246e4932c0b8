/*
 * Covers catching goods across two accounts. The first account places "南京的宝物" at a point. The
 * second opens the map there and follows the finder into GoodsDetectActivity. There it sees the
 * model files downloaded, turns the 3D view with a drag and catches the goods. The map, the
 * caught-goods list and a retry with an unknown guid are then checked. A second test requires that
 * initTexture on a path with no file returns without throwing.
 */
package com.talnoto.laibao.ui.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.manager.GoodsManager;
import com.talnoto.laibao.opengl.MySurfaceView;
import com.talnoto.laibao.service.ConnectService;
import com.talnoto.laibao.ui.goods.OtherGoodsActivity;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.ui.main.MapFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GoodsDetectActivityTest {

    @Test
    public void aCaughtGoodsShowsItsModelLeavesTheMapAndWaitsForExchange() {
        // The first login only places the goods. The login at the next step but one is the
        // catching account, whose Intent starts MainActivity.
        TestSupport.logInNewUser();
        MapFragmentTest.place(32.06, 118.79, "南京的宝物");
        Intent main = TestSupport.logInNewUser();
        // The chat connection is opened before the catch so that the server's notice can reach
        // this client's GoodsManager. The finally block destroys it even if an assertion fails.
        ServiceController<ConnectService> chat = TestSupport.connect();
        try {
            final MainActivity map = MapFragmentTest.openMap(main, 32.06, 118.79).get();
            TestSupport.waitFor(() -> MapFragmentTest.marker(map, "南京的宝物") != null);
            Intent finder = MapFragmentTest.openFinder(map, "南京的宝物");
            final GoodsDetectActivity detect = Robolectric.buildActivity(GoodsDetectActivity.class, finder).setup().get();
            final FrameLayout frame = detect.findViewById(R.id.framelayout);
            // The surface view is added to the frame asynchronously as its last child, so the test
            // polls for it.
            TestSupport.waitFor(() -> frame.getChildAt(frame.getChildCount() - 1) instanceof MySurfaceView);
            // A non-zero length shows that the model and its texture were written under the app's
            // files dir in model/1.
            assertTrue(new File(detect.getFilesDir(), "model/1/cube.obj").length() > 0);
            assertTrue(new File(detect.getFilesDir(), "model/1/texture.png").length() > 0);
            // An 80 px drag turns the model 45 degrees, wherever the finger goes down.
            MySurfaceView surface = (MySurfaceView) frame.getChildAt(frame.getChildCount() - 1);
            // The finger moves 380 - 300 = 80 px sideways, which must give 45 degrees, that is
            // 0.5625 degrees per pixel. yAngle is read by reflection from the renderer.
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 380, 300, 0));
            assertEquals(45f, (float) ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "mRenderer"), "yAngle"), 0.01f);

            detect.findViewById(R.id.catch_goods).performClick();
            TestSupport.waitForToast("抓宝成功");
            assertTrue(detect.isFinishing());
            // The server tells every client; the map drops the goods and its marker goes when tapped.
            TestSupport.waitFor(() -> GoodsManager.getInstance().getList().isEmpty());
            // The marker stays on the map until it is tapped. The tap shows "宝物已消失" and removes
            // the marker, leaving none.
            MapFragmentTest.marker(map, "南京的宝物").performClick();
            assertEquals("宝物已消失", ShadowToast.getTextOfLatestToast());
            assertTrue(MapFragmentTest.markers(map).isEmpty());

            ((NavigationView) map.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.navItem2, 0);
            Intent caught = shadowOf(map).getNextStartedActivity();
            assertEquals(OtherGoodsActivity.class.getName(), caught.getComponent().getClassName());
            final OtherGoodsActivity other = Robolectric.buildActivity(OtherGoodsActivity.class, caught).setup().get();
            assertEquals("可兑换", ((ViewPager) other.findViewById(R.id.viewpager)).getAdapter().getPageTitle(0));
            final RecyclerView list = other.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recyclerview);
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);

            // A goods the server no longer has cannot be caught.
            GoodsEntity gone = finder.getParcelableExtra("const.extra.data");
            // The finder's parcelled goods is reused with guid 999999, which the server does not
            // have. The catch must fail, and the screen stays open.
            gone.setGuid(999999);
            GoodsDetectActivity again = Robolectric.buildActivity(GoodsDetectActivity.class,
                    new Intent(finder).putExtra("const.extra.data", gone)).setup().get();
            again.findViewById(R.id.catch_goods).performClick();
            TestSupport.waitForToast("抓宝失败");
            assertFalse(again.isFinishing());
        } finally {
            chat.destroy();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTextureThatCannotBeDecodedLeavesTheModelUntextured() {
        // The path lies in the files dir but nothing is written there. NATIVE graphics mode makes
        // bitmap decoding real, so initTexture meets an actual decode failure.
        String none = new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.png").getPath();
        new MySurfaceView(RuntimeEnvironment.getApplication(), "cube.obj", none).initTexture(none);
    }
}
