/*
 * Lets the user publish an AR collection item at a map location. afterCreate reads the item and
 * the location from the launching intent and fills the title, content and picture fields from the
 * item. The picture card opens MyArCollectActivity so another item can be picked; the returned
 * guid is looked up through getProductList, and the first result replaces mArCollect. The push
 * button sends the location with mArCollect's guid and sname through setGoods, and on success
 * broadcasts CONST.ACTION_RESET and returns to MainActivity. mArCollect and mLatLng carry the
 * state between these steps.
 */
package com.talnoto.laibao.ui.putGood;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.bumptech.glide.Glide;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.ArCollect;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.MyArCollect.MyArCollectActivity;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.JSONutil;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddGoodActivity extends ToolbarActivity {

    private static final String TAG = "AddGoodActivity";
    public static final int CAMERA = 2;
    /**
     * Request code for picking an item from MyArCollectActivity; it is the only code
     * onActivityResult acts on.
     */
    public static final int GET_PIC = 3;
    EditText mEdTitle;
    EditText mEdContent;
    EditText mEdTime;
    ImageView mImgPic;
    int mType;
    /**
     * Value of the const.extra.type extra meaning the caller supplied a location; it is also the
     * default when that extra is absent.
     */
    public static final int MAP = 1;
    Button mBtnPush;
    CardView mAddPic;
    boolean mHasData;


    /**
     * The item being published: set from the intent, replaced after a successful pick, and read by
     * pushPlayOnMap.
     */
    ArCollect mArCollect;
    /**
     * Coordinates sent with the push; assigned only in the MAP branch of initData.
     */
    LatLng mLatLng;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        FrameLayout layout = findViewById(R.id.fragment_container);
        layout.addView(View.inflate(this, R.layout.activity_add_good, null)
                , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();

        // Must run before initView, which dereferences mArCollect to prefill the form.
        mArCollect = getIntent().getParcelableExtra("const.extra.data");
        initView();
        initData();
    }


    private void initData() {
        // A missing type extra defaults to MAP, so the location extra is read in that case too.
        mType = getIntent().getIntExtra("const.extra.type", MAP);
        switch (mType) {
            case MAP:
                mLatLng = getIntent().getParcelableExtra("const.extra.data.location");
                break;
            default:
                break;

        }

    }

    private void initView() {
        mBtnPush = findViewById(R.id.btn_push);
        mBtnPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                pushPlayOnMap();
            }
        });

        mEdTitle = findViewById(R.id.ed_title);
        mEdContent = findViewById(R.id.ed_content);
        mEdTime = findViewById(R.id.ed_time);
        mImgPic = findViewById(R.id.img_pic);
        mAddPic = findViewById(R.id.addPic);
        mAddPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showChoiceDialog();
            }
        });

        // Prefills from the intent's item; the picture URL is built from the item's guid turned
        // into a string.
        mEdTitle.setText(mArCollect.getSname());
        mEdContent.setText(mArCollect.getDescription());
        Glide.with(this).load(FileUtil.makeArPicUrl("" + mArCollect.getGuid()))
                .into(mImgPic);
    }


    private void showChoiceDialog() {
        final Intent i = new Intent(this, MyArCollectActivity.class);
        // Passes type 1 to the picker and waits for its answer under GET_PIC.
        i.putExtra("const.extra.type", 1);
        startActivityForResult(i, GET_PIC);

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        // Cancelled results, and any request code other than GET_PIC, leave the form and
        // mArCollect unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GET_PIC:
                    setDetail(data);
                    break;
                default:
                    break;
            }
        }

    }

    private void setDetail(final Intent data) {
        // A result with no extras changes nothing; a missing const.extra.int falls back to guid 0.
        if (data.getExtras() != null) {
            final int guid = data.getIntExtra("const.extra.int", 0);
            // The picture is swapped at once from the guid, while title, content and mArCollect
            // only change after the lookup below returns a non-empty list.
            Glide.with(this).load(FileUtil.makeArPicUrl("" + guid)).into(mImgPic);
            // The service takes the id wrapped as a one-element list, so guid 42 is sent as
            // "[42]"; the request runs on the io scheduler and the observer runs on the main
            // thread, where the EditTexts may be touched.
            ServiceBuilder.getService().getProductList("[" + guid + "]")
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Observer<String>() {
                                @Override
                                public void onSubscribe(final Disposable d) {
                                    addDisposable(d);
                                }

                                @Override
                                public void onNext(final String value) {
                                    // A response flagged by shouldLoginAgain is dropped; otherwise
                                    // only the first parsed item is used, and an empty list keeps
                                    // the previous item.
                                    if (!shouldLoginAgain(value)) {
                                        final List<ArCollect> list = JSONutil.fromJsonList(value);

                                        if (!list.isEmpty()) {
                                            mArCollect = list.get(0);
                                            mEdTitle.setText(list.get(0).getSname());
                                            mEdContent.setText(list.get(0).getDescription());
                                        }
                                    }
                                }

                                @Override
                                public void onError(final Throwable e) {

                                }

                                @Override
                                public void onComplete() {

                                }
                            }
                    );
        }
    }

    /**
     * Does nothing while no item is set; otherwise sends the coordinates and the item's identity
     * as string form fields.
     */
    private void pushPlayOnMap() {
        if (mArCollect != null) {

            final Map<String, String> args = new HashMap<>();
            // Concatenation turns each double into its decimal text, so a longitude of 121.47 is
            // sent as "121.47".
            args.put("longitude", mLatLng.longitude + "");
            args.put("latitude", mLatLng.latitude + "");
            args.put("ProductID", mArCollect.getGuid() + "");
            args.put("sname", mArCollect.getSname());
            // Here the disposable is registered through doOnSubscribe; the observer's own
            // onSubscribe is left empty.
            ServiceBuilder.getService()
                    .setGoods("0", args)
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(final Disposable disposable) throws Exception {
                            addDisposable(disposable);
                        }
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Observer<String>() {
                                @Override
                                public void onSubscribe(final Disposable d) {

                                }

                                @Override
                                public void onNext(final String s) {
                                    // Only a response that does not require logging in again
                                    // notifies CONST.ACTION_RESET listeners and navigates.
                                    if (!shouldLoginAgain(s)) {
                                        sendBroadcast(new Intent("CONST.ACTION_RESET"));
                                        final Intent i = new Intent(AddGoodActivity.this,
                                                MainActivity.class);
                                        // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in
                                        // the task and finishes the activities above it, this one
                                        // included.
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                    }
                                }

                                @Override
                                public void onError(final Throwable e) {
                                    // Network or parsing failures are only logged, so the user
                                    // stays on this screen.
                                    Log.e(TAG, "onError: ", e);
                                }

                                @Override
                                public void onComplete() {

                                }
                            }
                    );

        }
    }
}
