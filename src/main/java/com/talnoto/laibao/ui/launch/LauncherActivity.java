/*
 * Runs the first-launch intro: a three-page pager of two images and a final page that leads to
 * login, skipped when a stored ALREADY_OPEN flag is set. afterCreate fills the fragment list that
 * the inner adapter reads, attaches the pager and the fade transformer, then checks the flag.
 */
package com.talnoto.laibao.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;
import com.talnoto.laibao.ui.login.LoginActivity;
import com.talnoto.laibao.util.SpUtil;

import java.util.ArrayList;
import java.util.List;

public class LauncherActivity extends BaseActivity {

    /**
     * The inner adapter reads this list on every getItem and getCount, so it must be filled before
     * setAdapter.
     */
    private List<Fragment> mFragmentList;

    SimpleFragmentPagerAdapter pagerAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launcher;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {

        mFragmentList = new ArrayList<>();
        mFragmentList.add(LaunchFragment.newInstance(0));
        mFragmentList.add(LaunchFragment.newInstance(1));
        mFragmentList.add(LaunchLastFragment.newInstance());
        pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // Fade pages in and out while swiping
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                // Alpha is 1 at position 0 and 0 at ±1. For example, position -0.25 gives |0.25 -
                // 1| = 0.75.
                float normalizedposition = Math.abs(Math.abs(position) - 1);
                view.setAlpha(normalizedposition);
            }
        });

        if (SpUtil.findBoolean("ALREADY_OPEN")) {
            // When the flag is set, the pager is still built, but the activity finishes at once
            // into LoginActivity.
            gotoNext();
        } else {
            // The flag is set on the first launch before the pager is finished, so leaving midway
            // still skips the pager next time.
            SpUtil.saveOrUpdate("ALREADY_OPEN", true);
        }

    }

    private void gotoNext() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

        private String[] collectTitles = {"可兑换", "已兑换"};

        SimpleFragmentPagerAdapter(FragmentManager fm) {

            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {

            return mFragmentList.size();

        }

        @Override
        public CharSequence getPageTitle(int position) {

            return collectTitles[position];

        }
    }
}
