/*
 * Shows one goods passed in as a parcel. Glide shows the product picture at once while the file
 * server's model list is fetched. Every listed file is downloaded into app storage; if an .obj
 * file arrives, the picture is hidden and a MySurfaceView renders the model with the other file as
 * its texture. The catch button posts a catch for the logged-in account and closes the screen when
 * the server answers a positive guid. Subscriptions are added to BaseActivity's disposable, so
 * leaving the screen cancels them.
 */
package com.talnoto.laibao.ui.Camera;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.EntityT;
import com.talnoto.laibao.entity.GoodsEntity;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.opengl.MySurfaceView;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.rx.RxUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.BufferedSink;
import okio.Okio;

/**
 * Shows the goods' 3D model, or its product picture where the server has no model, and catches it.
 */
public class GoodsDetectActivity extends ToolbarActivity {
    private static final String TAG = "GoodsDetectActivity";
    private GoodsEntity mGoods;
    private MySurfaceView mSurfaceView;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        // The page is inflated into ToolbarActivity's fragment_container below the toolbar.
        FrameLayout body = findViewById(R.id.fragment_container);
        body.addView(View.inflate(this, R.layout.activity_goods_detect, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();
        // Expects a GoodsEntity under "const.extra.data"; without it, setTitle below fails on
        // null.
        mGoods = getIntent().getParcelableExtra("const.extra.data");
        setTitle(mGoods.getSname());
        // The picture shows until a model has been downloaded.
        Glide.with(this).load(FileUtil.makeArPicUrl(mGoods.getProductID() + "")).into((ImageView) findViewById(R.id.img_pic));
        findViewById(R.id.catch_goods).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catchGoods();
            }
        });
        loadModel();
    }

    /**
     * Downloads every file the server lists for the product into files/model/{ProductID}/: the .obj
     * file is the model, another file its texture.
     */
    private void loadModel() {
        final String id = mGoods.getProductID() + "";
        final File dir = new File(getFilesDir(), "model/" + id);
        // mkdirs is harmless when the folder already exists; files from an earlier visit are
        // overwritten.
        dir.mkdirs();
        // The downloads in map block their thread with blockingSingle, so this chain must not
        // subscribe on the main thread.
        addDisposable(ServiceBuilder.getFileService().down3DList(id)
                .map(new Function<EntityT<List<String>>, String[]>() {
                    @Override
                    public String[] apply(EntityT<List<String>> list) throws Exception {
                        String[] paths = new String[2];
                        // A code other than 200, or no content, returns two nulls, so the picture
                        // stays.
                        if (list.getCode() != 200 || list.getContent() == null) return paths;
                        for (String name : list.getContent()) {
                            File file = new File(dir, name);
                            // The text after the last dot is sent as the file type. A name without
                            // a dot gives lastIndexOf -1, so the whole name becomes the type.
                            String type = name.substring(name.lastIndexOf('.') + 1);
                            // Okio.sink(File) truncates the file, so a second visit replaces
                            // rather than appends.
                            BufferedSink sink = Okio.buffer(Okio.sink(file));
                            // blockingFirst would cancel the call and close the streamed body.
                            sink.writeAll(ServiceBuilder.getFileService().down3DFile(id, name, type).blockingSingle().source());
                            sink.close();
                            // For ["a.obj", "a.png"] the result is {dir/a.obj, dir/a.png}. When
                            // several non-obj files are listed, the last one becomes the texture.
                            paths[type.equals("obj") ? 0 : 1] = file.getPath();
                        }
                        return paths;
                    }
                })
                .compose(RxUtil.<String[]>ioToMain())
                .subscribe(new Consumer<String[]>() {
                    @Override
                    public void accept(String[] paths) throws Exception {
                        // Without an obj file the picture stays and no surface view is made.
                        if (paths[0] == null) return;
                        findViewById(R.id.img_pic).setVisibility(View.GONE);
                        // The view is kept so onResume and onPause can forward to it; it stays
                        // null until a model has loaded.
                        mSurfaceView = new MySurfaceView(GoodsDetectActivity.this, paths[0], paths[1]);
                        ((FrameLayout) findViewById(R.id.framelayout)).addView(mSurfaceView);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // A failed download only logs, leaving the picture on screen.
                        Log.e(TAG, "loadModel: ", e);
                    }
                }));
    }

    private void catchGoods() {
        Map<String, Object> args = new HashMap<>();
        // Requires a logged-in user; status "2" is sent with the account id.
        args.put("AccountID", UserManager.getInstance().getLoginEntity().getGuid() + "");
        args.put("status", "2");
        ServiceBuilder.getService().catchGoods(mGoods.getGuid() + "", args)
                .compose(RxUtil.<String>ioToMain())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String value) {
                        // A "SessionInvalid" answer sends the user to login before the result is
                        // judged.
                        if (shouldLoginAgain(value)) return;
                        // The server answers the goods' guid, or 0 when it could not be caught.
                        if (value.matches("[1-9]\\d*")) {
                            Toast.makeText(GoodsDetectActivity.this, "抓宝成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(GoodsDetectActivity.this, "抓宝失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        // Network or parse errors show the same failure toast as a rejected catch.
                        Toast.makeText(GoodsDetectActivity.this, "抓宝失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume only once the model view exists.
        if (mSurfaceView != null) mSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        // Pauses the model view before the activity's own onPause.
        if (mSurfaceView != null) mSurfaceView.onPause();
        super.onPause();
    }
}
