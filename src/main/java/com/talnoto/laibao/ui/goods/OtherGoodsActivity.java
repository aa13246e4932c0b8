package com.talnoto.laibao.ui.goods;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Two tabs, each holding an OtherGoodsFragment. Tab titles come from collectTitles by position.
 */
public class OtherGoodsActivity extends ToolbarActivity {

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        FrameLayout frameLayout = findViewById(R.id.fragment_container);
        // Must run before the viewpager and tablayout lookups below, which search the inflated
        // layout.
        frameLayout.addView(View.inflate(this, R.layout.activity_goods, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();
        setTitle("捕获的宝物");

        mFragmentList = new ArrayList<>();
        // Order matters: index 0 pairs with "可兑换" and index 1 with "已兑换".
        mFragmentList.add(OtherGoodsFragment.newInstance(4));
        mFragmentList.add(OtherGoodsFragment.newInstance(8));

        pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
        SimpleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instances rather than creating new ones.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Must have at least as many entries as mFragmentList, or getPageTitle goes out of bounds.
         */
        private String collectTitles[] = new String[]{
                "可兑换", "已兑换"
        };

        @Override
        public CharSequence getPageTitle(int position) {
            return collectTitles[position];
        }
    }

    SimpleFragmentPagerAdapter pagerAdapter;

    private List<Fragment> mFragmentList;
}
