package com.talnoto.laibao.base;

import android.support.v7.widget.Toolbar;

import com.talnoto.laibao.R;

/**
 * A toolbar over R.id.fragment_container, into which subclasses inflate their pages.
 */
public abstract class ToolbarActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_toolbar;
    }

    /**
     * The title is the activity's label until the subclass calls setTitle.
     */
    protected void showToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
