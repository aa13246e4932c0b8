/*
 * Shows one full-screen launch image, chosen by an integer that newInstance stores in the
 * fragment's arguments and afterCreate reads back.
 */
package com.talnoto.laibao.ui.launch;

import android.os.Bundle;
import android.widget.ImageView;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseFragment;

public class LaunchFragment extends BaseFragment{

    private static final String TAG = "LaunchFragment";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_image;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {


        ImageView imageView = getView().findViewById(R.id.imageView);

        // Only ids 0 and 1 set an image, and any other id leaves the image unchanged. getArguments
        // is non-null only when the fragment was built through newInstance.
        if (getArguments().getInt("LaunchFragment") == 0) {
            imageView.setImageResource(R.drawable.bg_launch_1);
        } else if (getArguments().getInt("LaunchFragment") == 1){
            imageView.setImageResource(R.drawable.bg_launch_2);
        }
    }

    public static LaunchFragment newInstance(int id) {
        Bundle args = new Bundle();
        // This key must match the one afterCreate reads, or every page falls through both
        // branches.
        args.putInt("LaunchFragment", id);
        LaunchFragment fragment = new LaunchFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
