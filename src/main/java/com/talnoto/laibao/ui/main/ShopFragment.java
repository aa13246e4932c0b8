package com.talnoto.laibao.ui.main;

import android.os.Bundle;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseFragment;

/**
 * The shop tab: only its page for now, with no data of its own.
 */
public class ShopFragment extends BaseFragment {
    private static final String TAG = "ShopFragment";

    public static ShopFragment newInstance() {
        return new ShopFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_shop;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
    }
}
