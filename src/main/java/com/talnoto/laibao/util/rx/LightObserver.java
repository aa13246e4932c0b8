/*
 * Base RxJava observer tied to an activity or a fragment through weak references, so a pending
 * stream does not keep its screen alive. On subscribe it hands the Disposable to the owner's
 * addDisposable. On error or completion an activity owner gets showProgress(false), while a
 * fragment owner only gets error logging. Subclasses supply onNext.
 */
package com.talnoto.laibao.util.rx;

import android.util.Log;

import com.talnoto.laibao.base.BaseActivity;
import com.talnoto.laibao.base.BaseFragment;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

public abstract class LightObserver<T> implements Observer<T> {
    /**
     * Only one of these two references is set, depending on which constructor was used; the other
     * stays null.
     */
    private WeakReference<BaseActivity> mBaseActivityWeakReference;
    private WeakReference<BaseFragment> mBaseFragmentWeakReference;

    public LightObserver(BaseActivity baseActivity) {
        mBaseActivityWeakReference = new WeakReference<>(baseActivity);
    }
    public LightObserver(BaseFragment baseFragment) {
        mBaseFragmentWeakReference = new WeakReference<BaseFragment>(baseFragment);
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Once the owner has been collected, the Disposable is not registered anywhere.
        if (mBaseActivityWeakReference!=null&&mBaseActivityWeakReference.get()!=null)
            mBaseActivityWeakReference.get().addDisposable(d);
        if (mBaseFragmentWeakReference!=null&&mBaseFragmentWeakReference.get()!=null)
            mBaseFragmentWeakReference.get().addDisposable(d);
    }

    @Override
    public void onError(Throwable e) {
        if (null != mBaseActivityWeakReference&&null!=mBaseActivityWeakReference.get()) {
            mBaseActivityWeakReference.get().showProgress(false);
            // The log tag is the simple class name of the owner.
            Log.e(mBaseActivityWeakReference.get().getClass().getSimpleName(), "onError: " , e);
        }
        if (null != mBaseFragmentWeakReference&&null!=mBaseFragmentWeakReference.get()) {
            Log.e(mBaseFragmentWeakReference.get().getClass().getSimpleName(), "onError: " , e);
        }
    }

    @Override
    public void onComplete() {
        if (mBaseActivityWeakReference != null && mBaseActivityWeakReference.get() != null) {
            mBaseActivityWeakReference.get().showProgress(false);
        }
    }

}
