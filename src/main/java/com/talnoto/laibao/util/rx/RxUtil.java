/*
 * Supplies one transformer that runs the upstream on the io scheduler and delivers its items on
 * the Android main thread. IoToMain implements both ObservableTransformer and FlowableTransformer,
 * so a single ioToMain() call fits compose on either type.
 */
package com.talnoto.laibao.util.rx;

import org.reactivestreams.Publisher;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxUtil {

    /**
     * Works on io, delivers on the main thread; fits both Observable and Flowable.
     */
    public static <T> IoToMain<T> ioToMain() {
        return new IoToMain<>();
    }

    public static class IoToMain<T> implements ObservableTransformer<T, T>, FlowableTransformer<T, T> {
        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            // subscribeOn decides where the source runs and observeOn decides where the downstream
            // callbacks run.
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public Publisher<T> apply(Flowable<T> upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }
    }
}
