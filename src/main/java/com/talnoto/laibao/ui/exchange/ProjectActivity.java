/*
 * Hosts a vertical product list inside the toolbar activity's fragment_container. The list has
 * divider lines and a GoodsAdapter that starts with an empty list. Nothing in this class adds
 * items afterwards.
 */
package com.talnoto.laibao.ui.exchange;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.ui.adapter.GoodsAdapter;
import com.talnoto.laibao.ui.adapter.LineDecoration;

import java.util.ArrayList;

public class ProjectActivity extends ToolbarActivity{

    RecyclerView mRecyclerView;
    GoodsAdapter mAdapter;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        FrameLayout body= findViewById(R.id.fragment_container);
        // Inflating with a null parent drops the layout's own root parameters, so the match-parent
        // LayoutParams passed here set its size.
        body.addView(View.inflate(this, R.layout.recyclerview,null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();

        // This lookup finds the view only because the layout was added to the body first.
        mRecyclerView=findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new LineDecoration(this, LinearLayout.VERTICAL));
        // The adapter begins with no rows.
        mAdapter=new GoodsAdapter(this,new ArrayList<>());
        mRecyclerView.setAdapter(mAdapter);
    }
}
