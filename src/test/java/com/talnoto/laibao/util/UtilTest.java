/*
 * JVM tests of utility code: great-circle distance, parsing server JSON rows into entities, and
 * the threads used by the RxJava ioToMain transformer. They also cover file URL building and
 * bitmap saving, and loading an OBJ model. The model test reads the loader's private FloatBuffer
 * fields by reflection through the floats helper.
 */
package com.talnoto.laibao.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.opengl.LoadUtil;
import com.talnoto.laibao.opengl.LoadedObjectVertexNormalTexture;
import com.talnoto.laibao.util.rx.RxUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Flowable;
import io.reactivex.Observable;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void distanceIsGreatCircleMetres() {
        // Identical points are zero metres apart.
        assertEquals(0, CountUtil.getDistance(39.9, 116.4, 39.9, 116.4), 1e-6);
        // one degree of latitude is about 111.2 km
        assertEquals(111195, CountUtil.getDistance(39, 116.4, 40, 116.4), 10);
        // a degree of longitude shrinks with the cosine of the latitude
        assertEquals(111195 * Math.cos(Math.toRadians(60)), CountUtil.getDistance(60, 10, 60, 11), 200);
    }

    @Test
    public void goodsParseFromTheServersRows() {
        // The row uses the server's mixed key case (guid, AccountID, ProductID, ScenesID), which
        // the parser must map onto the entity's getters.
        List<GoodsEntity> goods = JSONutil.getGoods("[{\"guid\":7,\"sname\":\"宝\",\"AccountID\":3,"
                + "\"latitude\":39.9,\"longitude\":116.4,\"status\":1,\"ProductID\":5,\"ScenesID\":2}]");
        assertEquals(1, goods.size());
        GoodsEntity g = goods.get(0);
        assertEquals(7, g.getGuid());
        assertEquals("宝", g.getSname());
        assertEquals(3, g.getAccountID());
        assertEquals(5, g.getProductID());
        assertEquals(2, g.getScenesID());
        assertEquals(116.4, g.getLongitude(), 1e-9);
        // fromJsonList must also parse a row that carries only guid and sname.
        assertEquals(1, JSONutil.fromJsonList("[{\"guid\":4,\"sname\":\"AR\"}]").size());
    }

    @Test
    public void ioToMainWorksOffTheMainThreadAndDeliversOnIt() throws Exception {
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicReference<Thread> observer = new AtomicReference<>();
        // Records the thread the callable runs on, which ioToMain must keep off the main thread.
        Observable.fromCallable(() -> {
            worker.set(Thread.currentThread());
            return 1;
        }).compose(RxUtil.<Integer>ioToMain()).subscribe(i -> observer.set(Thread.currentThread()));
        AtomicReference<Thread> flowObserver = new AtomicReference<>();
        // The Flowable form of ioToMain must also deliver on the main thread.
        Flowable.just(2).compose(RxUtil.<Integer>ioToMain()).subscribe(i -> flowObserver.set(Thread.currentThread()));
        // Up to 100 rounds of 20 ms, about 2 s in all. Sleeping lets the io thread finish, and
        // idling the main looper runs the deliveries queued on it.
        for (int i = 0; i < 100 && (observer.get() == null || flowObserver.get() == null); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotEquals(Looper.getMainLooper().getThread(), worker.get());
        assertEquals(Looper.getMainLooper().getThread(), observer.get());
        assertEquals(Looper.getMainLooper().getThread(), flowObserver.get());
    }

    @Test
    public void fileUrlsFollowTheSettingAndUploadsNaming() {
        SpUtil.saveOrUpdate("const.server", "127.0.0.1");
        // Head, product and media URLs differ only by path, and the product id gets a "Product_"
        // prefix.
        assertEquals("http://127.0.0.1/pidan/user/photopic/3", FileUtil.makeHeadUrl("3"));
        assertEquals("http://127.0.0.1/pidan/user/product/Product_5", FileUtil.makeArPicUrl("5"));
        assertEquals("http://127.0.0.1/pidan/user/mediaimg/9", FileUtil.makeMediaUrl("9"));
        // The given name is kept and ".png" is appended.
        File png = FileUtil.saveInPng(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "Product_5");
        assertEquals("Product_5.png", png.getName());
        assertTrue(png.length() > 0);
        FileUtil.SaveResult saved = FileUtil.saveBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "newProduct");
        // saveBitmap reports success and the written path through its SaveResult.
        assertTrue(saved.isSuccess);
        assertTrue(new File(saved.path).isFile());
    }

    @Test
    public void objModelGetsTrianglesAndAveragedNormals() throws Exception {
        File obj = File.createTempFile("quad", ".obj");
        try (FileWriter w = new FileWriter(obj)) {
            // a unit square in the z = 0 plane as one quad, with texture coordinates
            w.write("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nf 1/1 2/2 3/3 4/4\n");
        }
        LoadedObjectVertexNormalTexture model = LoadUtil.loadFromFile(obj, null);
        float[] normals = floats(model, "mNormalBuffer");
        float[] textures = floats(model, "mTexCoorBuffer");
        // The quad is split into two triangles: 6 vertices times 3 normal components gives 18
        // floats.
        assertEquals(18, normals.length);
        // Every vertex of the flat square must have the normal (0, 0, 1), so x is 0 and z is 1.
        for (int i = 0; i < 6; i++) {
            assertEquals(0, normals[i * 3], 1e-6);
            assertEquals(1, normals[i * 3 + 2], 1e-6);
        }
        // v is flipped for OpenGL: vt 0 0 becomes 0 1
        assertEquals(1, textures[1], 1e-6);
        // textures[5] is the v of the third emitted vertex; it must be 0, which after the flip
        // comes from a vt whose v was 1.
        assertEquals(0, textures[5], 1e-6);
    }

    private static float[] floats(Object o, String name) throws Exception {
        // getDeclaredField looks only at the model's own class, not its superclasses, and
        // setAccessible opens the private field.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The duplicate shares the buffer's contents but has its own position, so rewinding it
        // leaves the model's buffer untouched. position(0) then reads from the start whatever the
        // original position was.
        FloatBuffer b = ((FloatBuffer) f.get(o)).duplicate();
        b.position(0);
        float[] out = new float[b.remaining()];
        b.get(out);
        return out;
    }
}
