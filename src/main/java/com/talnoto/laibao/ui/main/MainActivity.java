/*
 * Hosts four tab fragments in one container, a navigation drawer and a toolbar drawer toggle, all
 * wired in initView from afterCreate. A tap on one of the four bottom groups highlights its icon
 * and text through selectBtn and shows the matching mFragmentList entry through showFragment.
 * mIndex makes a tap on the current tab do nothing. A chat-message broadcast shows a red dot,
 * which is hidden when the second tab is chosen. Opening the drawer reloads the account's avatar
 * and refreshes the name and sex icon. Drawer items and the header image start other activities.
 */
package com.talnoto.laibao.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;
import com.talnoto.laibao.manager.ActivityQueueManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.ui.MyArCollect.MyArCollectActivity;
import com.talnoto.laibao.ui.goods.GoodsActivity;
import com.talnoto.laibao.ui.goods.OtherGoodsActivity;
import com.talnoto.laibao.ui.media.MediaBookActivity;
import com.talnoto.laibao.ui.setting.SettingActivity;
import com.talnoto.laibao.ui.user.UserActivity;
import com.talnoto.laibao.util.FileUtil;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "MainActivity";
    /**
     * Index of the selected tab, 0 to 3 in mFragmentList order. Only selectBtn sets it, and
     * onClick compares against it to ignore taps on the current tab.
     */
    private int mIndex;
    private ImageView mImg1, mImg2, mImg3, mImg4;
    private TextView mTv1, mTv2, mTv3, mTv4;
    private View mGroup1, mGroup2, mGroup3, mGroup4;

    /**
     * Dot shown when a chat message broadcast arrives. Only a tap on the second group hides it.
     */
    private View redPoint;

    /**
     * Any ACTION_CHAT_MESSAGE broadcast shows the dot, whatever its extras. It is registered at
     * the end of initView.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_CHAT_MESSAGE".equals(intent.getAction())) {
                showRedPoint(true);
            }
        }
    };

    private ImageView mHead;
    /**
     * INVISIBLE hides the dot but keeps its place in the layout.
     */
    private void showRedPoint(boolean show) {
        if (show) {
            redPoint.setVisibility(View.VISIBLE);
        } else {
            redPoint.setVisibility(View.INVISIBLE);
        }
    }



    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        initView();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing extra gives -1, which reaches the default case and keeps the current tab. Only
        // 0 is handled; it reselects the first tab even if it is already showing.
        int index = intent.getIntExtra("const.extra.int", -1);
        switch (index) {
            case 0:
                selectBtn(0);
                showFragment(mFragmentList.get(0));
                break;
            default:
                break;
        }
    }

    /**
     * Order has to match groups 1 to 4 and the cases in selectBtn: index 1 is the tab that clears
     * the red dot.
     */
    List<Fragment> mFragmentList;
    /**
     * Read in onStop to close an open drawer.
     */
    DrawerLayout mDrawerLayout;
    private void initView() {
        redPoint = findViewById(R.id.redpoint);

        mGroup1 = findViewById(R.id.group_1);
        mGroup2 = findViewById(R.id.group_2);
        mGroup3 = findViewById(R.id.group_3);
        mGroup4 = findViewById(R.id.group_4);
        mGroup1.setOnClickListener(this);
        mGroup2.setOnClickListener(this);
        mGroup3.setOnClickListener(this);
        mGroup4.setOnClickListener(this);
        mImg1 = findViewById(R.id.img_1);
        mImg2 = findViewById(R.id.img_2);
        mImg3 = findViewById(R.id.img_3);
        mImg4 = findViewById(R.id.img_4);
        mTv1 = findViewById(R.id.tv_1);
        mTv2 = findViewById(R.id.tv_2);
        mTv3 = findViewById(R.id.tv_3);
        mTv4 = findViewById(R.id.tv_4);

        // Each fragment is created once here and then reused. showFragment adds it to the
        // container on its first display only.
        mFragmentList = new ArrayList<>();
        mFragmentList.add(MapFragment.newInstance(0));
        mFragmentList.add(FriendCenterFragment.newInstance());
        mFragmentList.add(ShopFragment.newInstance());
        mFragmentList.add(CameraFragment.newInstance());

        // The first tab's fragment is shown at start. Its highlight is applied by selectBtn(0)
        // further down.
        showFragment(mFragmentList.get(0));


        NavigationView navigationView = findViewById(R.id.navigation);
        // Each handled item returns true so NavigationView marks it as selected. Other ids return
        // false and start nothing.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navItem1:{
                        final Intent intent = new Intent(MainActivity.this, GoodsActivity.class);
                        startActivity(intent);
                        return true;
                    }
                    case R.id.navItem2:{
                        final Intent intent = new Intent(MainActivity.this, OtherGoodsActivity.class);
                        startActivity(intent);
                        return true;
                    }
                    case R.id.navItem4:
                    {
                        final Intent intent = new Intent(MainActivity.this, MediaBookActivity.class);
                        startActivity(intent);
                        return true;
                    }
                    case R.id.navItem5:
                    {
                        final Intent intent = new Intent(MainActivity.this, MyArCollectActivity.class);
                        startActivity(intent);
                        return true;
                    }

                    case R.id.navItem8:
                    {
                        // Unlike the other drawer items, this one and the header image push this
                        // activity onto ActivityQueueManager before starting the next screen.
                        ActivityQueueManager.getInstance().push(MainActivity.this);
                        final Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                        startActivity(intent);
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });

        // The header view holds the avatar, name, sex icon and progress bar that the code below
        // and the drawer listener update.
        View v = navigationView.getHeaderView(0);
        v.findViewById(R.id.img_head).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityQueueManager.getInstance().push(MainActivity.this);
                final Intent i = new Intent(MainActivity.this, UserActivity.class);
                startActivity(i);
            }
        });

        navigationView.setBackgroundResource(R.drawable.bg_my_memu);
        ((ProgressBar) v.findViewById(R.id.progressBar)).setProgress(80);

        mDrawerLayout = findViewById(R.id.drawerlayout);
        // Runs on every opening of the drawer, so the header always reflects the current login.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Stored in a field because the Glide target below sets the bitmap on it when
                // loading finishes.
                mHead = (ImageView) mDrawerLayout.findViewById(R.id.img_head);
                // The guid is turned into a string for makeHeadUrl. The disk cache is off and the
                // memory cache is skipped, so each opening fetches the avatar again and shows the
                // placeholder until it arrives.
                Glide.with(MainActivity.this).load(FileUtil.makeHeadUrl("" + UserManager.getInstance().getLoginEntity().getGuid()))
                       .asBitmap()
                        .placeholder(R.drawable.ic_camera_round)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                       .animate(android.R.anim.fade_in)
                       .into(new SimpleTarget<Bitmap>() {
                           @Override
                           public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                               mHead.setImageBitmap(resource);
                           }

                       });
                // Without the account's details (the log-in found none) the name and sex stay.
                if (UserManager.getInstance().getUserEntity() == null) return;
                ((TextView) mDrawerLayout.findViewById(R.id.tv_name)).setText(UserManager.getInstance().getUserEntity().getNickname());
                // isSex() true shows the male icon and false the female one.
                ImageView sex = (ImageView) mDrawerLayout.findViewById(R.id.sex);
                if (UserManager.getInstance().getUserEntity().isSex()) {
                    sex.setImageResource(R.drawable.ic_sex_male);
                } else {
                    sex.setImageResource(R.drawable.ic_sex_female);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // An empty title leaves the toolbar without text. Home-as-up provides the navigation
        // button that the drawer toggle below takes over.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DrawerLayout mDrawerLayout = findViewById(R.id.drawerlayout);
        // syncState makes the toggle's icon match the drawer's current open or closed state.
        // Adding the toggle as a listener keeps the icon in step as the drawer moves.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.take_pic, R.string.drawer_close);
        mDrawerToggle.syncState();
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Highlights the first tab to match the fragment shown earlier. mIndex becomes 0, so a tap
        // on group 1 is ignored from now on.
        selectBtn(0);
        IntentFilter filter = new IntentFilter("ACTION_CHAT_MESSAGE");
        // The receiver has to be registered here for the red dot to respond to chat broadcasts.
        registerAppReceiver(mBroadcastReceiver, filter);

        if (UserManager.getInstance().getUserEntity() != null) {
            ((TextView) v.findViewById(R.id.tv_name)).setText(UserManager.getInstance().getUserEntity().getNickname());
        }
    }

    /**
     * Shows the tab's fragment in the container and hides the others; each is added once. commitNow
     * keeps isAdded() true for the next tap.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment f : mFragmentList) {
            if (f != fragment && f.isAdded()) {
                transaction.hide(f);
            }
        }
        // Example: on the first tap of the third tab, the map fragment, already added, is hidden
        // and the shop fragment is added. Later taps hide and show fragments without adding them
        // again.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.fragment_container, fragment);
        }
        transaction.commitNow();
    }

    /**
     * Every tab is first set back to its gray icon and text, then the chosen one gets its active
     * icon and red text. An index outside 0 to 3 leaves all four gray but is still stored in
     * mIndex.
     */
    private void selectBtn(int index) {
        mIndex = index;
        resetBtn();
        switch (index) {
            case 0:
                mImg1.setBackgroundResource(R.drawable.ic_location);
                mTv1.setTextColor(getResources().getColor(R.color.red));
                break;
            case 1:
                mImg2.setBackgroundResource(R.drawable.ic_friend);
                mTv2.setTextColor(getResources().getColor(R.color.red));
                break;
            case 2:
                mImg3.setBackgroundResource(R.drawable.ic_shop);
                mTv3.setTextColor(getResources().getColor(R.color.red));
                break;
            case 3:
                mImg4.setBackgroundResource(R.drawable.ic_camera);
                mTv4.setTextColor(getResources().getColor(R.color.red));
                break;
        }
    }

    private void resetBtn() {
        mImg1.setBackgroundResource(R.drawable.ic_location_);
        mTv1.setTextColor(getResources().getColor(R.color.deep_gray));
        mImg2.setBackgroundResource(R.drawable.ic_friend_);
        mTv2.setTextColor(getResources().getColor(R.color.deep_gray));
        mImg3.setBackgroundResource(R.drawable.ic_shop_);
        mTv3.setTextColor(getResources().getColor(R.color.deep_gray));
        mImg4.setBackgroundResource(R.drawable.ic_camera_);
        mTv4.setTextColor(getResources().getColor(R.color.deep_gray));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are forwarded to UMShareAPI after the base handling, so the share
        // library receives the results of screens it started.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each group acts only when its tab isn't already selected. Group 2 also hides the chat red
     * dot.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_1:
                if (mIndex != 0) {
                    selectBtn(0);
                    showFragment(mFragmentList.get(0));
                }
                break;
            case R.id.group_2:
                if (mIndex != 1) {
                    showRedPoint(false);
                    selectBtn(1);
                    showFragment(mFragmentList.get(1));
                }
                break;
            case R.id.group_3:
                if (mIndex != 2) {
                    selectBtn(2);
                    showFragment(mFragmentList.get(2));
                }
                break;
            case R.id.group_4:
                if (mIndex != 3) {
                    selectBtn(3);
                    showFragment(mFragmentList.get(3));
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        // Closes any open drawer when the activity stops, so it doesn't come back with the drawer
        // still open.
        if (mDrawerLayout.isShown()) {
            mDrawerLayout.closeDrawers();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The chat receiver is unregistered before the base class tears down the activity.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }


}
