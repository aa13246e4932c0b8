/*
 * A Robolectric test of placing goods from a chosen AR product. Two products are made, and the map
 * is opened with a fix. The take-picture menu leads to the product choice, where the first product
 * opens AddGoodActivity with its name and description filled in. The picture card then swaps it
 * for the second product through MyArCollectActivity. Pushing returns to MainActivity, where a
 * marker for the second product appears at the fix. Robolectric records started activities instead
 * of launching them, so each screen is built by hand from the intent recorded by the one before
 * it.
 */
package com.talnoto.laibao.ui.putGood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.MyArCollect.ChoiceArCollectActivity;
import com.talnoto.laibao.ui.MyArCollect.MyArCollectActivity;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.ui.main.MapFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddGoodActivityTest {

    /**
     * The description is the name plus "的描述", which the test later expects in the content field.
     */
    private static String product(String name) {
        Map<String, String> p = new HashMap<>();
        p.put("sname", name);
        p.put("description", name + "的描述");
        return ServiceBuilder.getService().setProduct(p).blockingFirst();
    }

    /** Waits until the grid has that many items laid out and taps the one at position. */
    private static void tap(final RecyclerView grid, int count, final int position) {
        // Both the item count and a laid-out holder at the position are awaited, so the tap never
        // meets a missing row.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == count
                && grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void aChosenProductSwappedThroughThePictureCardIsPushedAndShowsOnTheMap() {
        Intent login = TestSupport.logInNewUser();
        product("青岛魔方");
        String second = product("青岛宝箱");
        ActivityController<MainActivity> main = MapFragmentTest.openMap(login, 36.07, 120.38);
        MainActivity map = main.get();
        shadowOf(map).clickMenuItem(R.id.menu_take_pic);
        TestSupport.waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        ChoiceArCollectActivity choice = Robolectric.buildActivity(ChoiceArCollectActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        // Of the two products, position 0 is expected to be 青岛魔方, the first one made.
        tap(choice.findViewById(R.id.recyclerview), 2, 0);

        AddGoodActivity add = Robolectric.buildActivity(AddGoodActivity.class, shadowOf(choice).getNextStartedActivity()).setup().get();
        EditText title = add.findViewById(R.id.ed_title);
        assertEquals("青岛魔方", title.getText().toString());
        assertEquals("青岛魔方的描述", ((EditText) add.findViewById(R.id.ed_content)).getText().toString());
        add.findViewById(R.id.addPic).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        MyArCollectActivity collect = Robolectric.buildActivity(MyArCollectActivity.class, pick).setup().get();
        // Position 0 is the tile that makes a new product.
        tap(collect.findViewById(R.id.recyclerview), 3, 2);
        assertTrue(collect.isFinishing());
        // The collection's result intent is handed back to the add screen by hand, and the title
        // then changes to the second product.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(collect).getResultIntent());
        TestSupport.waitFor(() -> "青岛宝箱".equals(title.getText().toString()));

        add.findViewById(R.id.btn_push).performClick();
        TestSupport.waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        Intent back = shadowOf(add).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // newIntent delivers the intent back to the same map, so the marker is looked for on the
        // map that was already open.
        main.newIntent(back);
        TestSupport.waitFor(() -> MapFragmentTest.marker(map, "青岛宝箱") != null);
        GoodsEntity placed = (GoodsEntity) ((com.amap.api.maps.model.Marker) MapFragmentTest.marker(map, "青岛宝箱").getTag()).getObject();
        // The placed goods carries the id that setProduct returned for the second product, parsed
        // from its string.
        assertEquals(Integer.parseInt(second), placed.getProductID());
        assertEquals(36.07, placed.getLatitude(), 0.01);
    }
}
