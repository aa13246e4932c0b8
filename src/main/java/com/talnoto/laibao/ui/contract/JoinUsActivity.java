/*
 * Shows the activity_join_us layout inside the toolbar base activity, filling its fragment
 * container, and then reveals the toolbar.
 */
package com.talnoto.laibao.ui.contract;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;

public class JoinUsActivity extends ToolbarActivity {
    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        ((FrameLayout)findViewById(R.id.fragment_container)).addView(
                View.inflate(this,R.layout.activity_join_us,null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
        );
        showToolbar();
    }
}
