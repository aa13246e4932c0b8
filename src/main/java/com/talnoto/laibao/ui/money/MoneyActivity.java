/*
 * Places the money page inside the toolbar base's container, shows the toolbar, and makes the
 * activity itself the single click listener for six views: tv_point, tv_gold, tv_diamond and their
 * tv_change_ counterparts.
 */
package com.talnoto.laibao.ui.money;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;

public class MoneyActivity extends ToolbarActivity implements View.OnClickListener {

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        FrameLayout layout = findViewById(R.id.fragment_container);
        // The inflated page fills the toolbar base's container.
        layout.addView(View.inflate(this, R.layout.activity_money, null)
                , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();
        // These ids come from activity_money, so the lookups only resolve after the inflate above
        // has attached that layout; run earlier, findViewById would return null and
        // setOnClickListener would throw.
        final View tv_point = findViewById(R.id.tv_point);
        final View tv_gold = findViewById(R.id.tv_gold);
        final View tv_diamond = findViewById(R.id.tv_diamond);
        final View tv_change_point = findViewById(R.id.tv_change_point);
        final View tv_change_gold = findViewById(R.id.tv_change_gold);
        final View tv_change_diamond = findViewById(R.id.tv_change_diamond);
        tv_point.setOnClickListener(this);
        tv_gold.setOnClickListener(this);
        tv_diamond.setOnClickListener(this);
        tv_change_point.setOnClickListener(this);
        tv_change_gold.setOnClickListener(this);
        tv_change_diamond.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
    }
}
