/*
 * Final page of the launch pager. Tapping its image opens LoginActivity and finishes the hosting
 * activity.
 */
package com.talnoto.laibao.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseFragment;
import com.talnoto.laibao.ui.login.LoginActivity;

public class LaunchLastFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.launch_last;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {

        getView().findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                // Finishing the host takes the launch pages off the back stack, so pressing Back
                // from login does not return to them.
                getActivity().finish();

            }
        });

    }

    public static LaunchLastFragment newInstance() {
        // The arguments bundle stays empty, which still leaves getArguments non-null for this
        // fragment.
        Bundle args = new Bundle();
        LaunchLastFragment fragment = new LaunchLastFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
