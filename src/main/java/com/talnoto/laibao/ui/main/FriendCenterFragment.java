/*
 * Shows two child fragments as swipeable pages under fixed tabs. afterCreate builds the page list,
 * attaches the adapter below and links the TabLayout to the ViewPager, so the tabs take their
 * labels from getPageTitle.
 */
package com.talnoto.laibao.ui.main;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseFragment;
import com.talnoto.laibao.ui.friend.MyFriendFragment;
import com.talnoto.laibao.ui.friend.MyMediaFriendFragment;

import java.util.ArrayList;
import java.util.List;

public class FriendCenterFragment extends BaseFragment {
  TabLayout mTabLayout;
  ViewPager mViewPager;
  /**
   * The list order is the tab order and must line up index by index with collectTitles.
   */
  List<Fragment> mFragmentList;

  public static FriendCenterFragment newInstance() {

    Bundle args = new Bundle();

    FriendCenterFragment fragment = new FriendCenterFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override protected int getLayoutId() {
    return R.layout.tab_viewpager;
  }

  @Override protected void afterCreate(Bundle savedInstanceState) {
    mFragmentList = new ArrayList<>();
    mFragmentList.add(MyMediaFriendFragment.newInstance());
    mFragmentList.add(MyFriendFragment.newInstance());
    mTabLayout = getView().findViewById(R.id.tablayout);
    mViewPager = getView().findViewById(R.id.viewpager);
    // Uses the child fragment manager because the pages are nested inside this fragment.
    mViewPager.setAdapter(new SimpleFragmentPagerAdapter(getChildFragmentManager()));

    mTabLayout.setTabMode(TabLayout.MODE_FIXED);
    mTabLayout.setupWithViewPager(mViewPager);
  }

  public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Titles are read by position while getCount comes from mFragmentList, so the two must stay
     * the same length or getPageTitle goes out of bounds.
     */
    private String collectTitles[] = new String[] { "我的脸书", "我的好友", };

    SimpleFragmentPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override public Fragment getItem(int position) {
      return mFragmentList.get(position);
    }

    @Override public int getCount() {
      return mFragmentList.size();
    }

    @Override public CharSequence getPageTitle(int position) {
      return collectTitles[position];
    }
  }
}
