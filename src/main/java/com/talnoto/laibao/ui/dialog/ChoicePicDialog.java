/*
 * Shows AR collection items in a two-column grid, and picking one sends a local broadcast carrying
 * a URL made from the item's guid, then closes the dialog. Items come from the cached list in
 * ArCollectManager when it has any. Otherwise fetchList requests them from the server, parses the
 * JSON reply, stores it back in the manager, and streams each item into mArCollectList. When that
 * stream completes, the adapter is reset. The request's Disposable is kept in mDisposable so
 * onDestroyView can cancel it.
 */
package com.talnoto.laibao.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;
import com.talnoto.laibao.entity.ArCollect;
import com.talnoto.laibao.manager.ArCollectManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.adapter.ARChoiceAdapter;
import com.talnoto.laibao.ui.adapter.GridDecoration;
import com.talnoto.laibao.ui.listener.ItemClickListener;
import com.talnoto.laibao.util.FileUtil;
import com.talnoto.laibao.util.rx.RxUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import static android.content.ContentValues.TAG;

public class ChoicePicDialog extends DialogFragment {

    /**
     * Holds the items the grid shows, and click positions index into it, so its order must match
     * the adapter's.
     */
    private List<ArCollect> mArCollectList;
    ARChoiceAdapter mAdapter;
    /**
     * Set only when fetchList subscribes, so it stays null whenever the cached list was used.
     */
    Disposable mDisposable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.recyclerview, container, false);
        // An empty cache starts a fetch and an empty list whose items arrive later through onNext.
        // A non-empty cache is used directly and no request is made.
        if (ArCollectManager.getInstance().getList().isEmpty()){
            fetchList();
            mArCollectList=new ArrayList<>();
        }else {
            mArCollectList=ArCollectManager.getInstance().getList();
        }
        mAdapter=new ARChoiceAdapter(getActivity(),mArCollectList);

        RecyclerView recyclerView=view.findViewById(R.id.recyclerview);
        // The grid has two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),2));
        recyclerView.addItemDecoration(new GridDecoration(5,2));
        recyclerView.setAdapter(mAdapter);
        mAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(RecyclerView.ViewHolder holder) {
                Intent i=new Intent("const.action.url");
                // The guid is turned into a string by concatenating it with an empty string, and
                // the position comes from the holder at click time.
                i.putExtra("const.extra.string", FileUtil.makeArPicUrl(""+mArCollectList.get(holder.getAdapterPosition()).getGuid()));
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                dismiss();
            }

            @Override
            public void onLongClick(RecyclerView.ViewHolder holder) {

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Guarded because no request exists when the list came from the cache.
        if (mDisposable!=null)mDisposable.dispose();
        super.onDestroyView();
    }

    private void fetchList() {
        Log.e(TAG, "fetchList() called");
        ServiceBuilder.getService().getListProduct()
                .flatMap(new Function<String, ObservableSource<ArCollect>>() {
                    @Override
                    public ObservableSource<ArCollect> apply(String value) throws Exception {
                        // Under RxJava 2, a null returned from a flatMap mapper fails the stream
                        // with a NullPointerException, so this path and the catch below end in
                        // onError, which dismisses the dialog.
                        if (((BaseActivity)(getActivity())).shouldLoginAgain(value)) return null;
                        try {
                            List<ArCollect> list = ((App) (getActivity().getApplication())).getGson().fromJson(value, new TypeToken<List<ArCollect>>() {
                            }.getType());
                            // Caches the parsed list so the next time the dialog opens it can skip
                            // the request.
                            ArCollectManager.getInstance().setList(list);
                            return Observable.fromIterable(list);
                        } catch (Exception e) {
                            Log.e(TAG, "onNext: "+e );
                            // The toast is posted to the UI thread and shows the raw server text
                            // that failed to parse.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return null;
                        }
                    }
                }).compose(RxUtil.ioToMain())
                .subscribe(new Observer<ArCollect>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable=d;
                    }

                    @Override
                    public void onNext(ArCollect value) {
                        // Null items are skipped, so only parsed items enter the list.
                        if (value!=null) mArCollectList.add(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ",e );
                        // Any failure closes the dialog instead of leaving an empty grid.
                        dismiss();
                    }

                    @Override
                    public void onComplete() {
                        // An empty result tells the user the AR library has no models and closes
                        // the dialog. Otherwise the adapter is reset with a copy of the items
                        // collected in onNext: its own list already holds them, so a diff against
                        // that same list would show nothing.
                        if (mArCollectList.isEmpty()){
                            Toast.makeText(getActivity(), "Ar库中没有模型", Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                        else{
                            mAdapter.reset(new ArrayList<>(mArCollectList));
                        }
                    }
                });
    }
}
