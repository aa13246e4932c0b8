/*
 * Base fragment that inflates the layout chosen by the subclass. Once the view exists it calls
 * afterCreate. Rx subscriptions registered through addDisposable live until the fragment itself is
 * destroyed, not just until its view is.
 */
package com.talnoto.laibao.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseFragment extends Fragment {
    private CompositeDisposable mDisposable = new CompositeDisposable();

    protected abstract int getLayoutId();

    /**
     * Runs once the view exists, so getView() can be used.
     */
    protected abstract void afterCreate(Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // afterCreate runs after super.onViewCreated, so subclasses can find views inside it.
        afterCreate(savedInstanceState);
    }

    public void addDisposable(Disposable disposable) {
        mDisposable.add(disposable);
    }

    @Override
    public void onDestroy() {
        // Disposes in onDestroy rather than onDestroyView, so work can outlive a destroyed view.
        // After dispose, the CompositeDisposable disposes anything added later straight away.
        mDisposable.dispose();
        super.onDestroy();
    }
}
