/*
 * Shows one group of media tabs, chosen by the ARG_IDX argument, as a ViewPager of
 * MediaListFragments with a tab strip above it. It listens for local enter-checking and
 * exit-checking broadcasts to hide and show the tabs, registering the receiver in onCreateView and
 * unregistering it in onDestroyView. The tab strip reports page changes to this fragment, which
 * tracks whether the first page is showing. With a single group entry the tabs stay hidden.
 */
package com.quarero.app.common.medialist.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.helper.MediaUtils;

import androidx.viewpager.widget.ViewPager;

import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.TabItem;
import com.quarero.lib.views.HViewPager;
import com.quarero.lib.views.PagerSlidingTabStrip;
import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.List;

public class MediaGroupFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private HViewPager viewPager;
    private View tabLayout;
    private View tabUnderline;
    private GroupPagerAdapter pagerAdapter;
    private MediaConfig mediaConfig;
    private int groupIndex;
    private boolean singleGroup = false;
    private BroadcastReceiver checkingReceiver;
    /**
     * True while page 0 is selected; kept current by onPageSelected.
     */
    private boolean onFirstPage = true;
    private List<TabItem> groups;

    public static MediaGroupFragment newInstance(int index) {
        MediaGroupFragment fragment = new MediaGroupFragment();

        Bundle args = new Bundle();
        args.putInt("ARG_IDX", index);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Checking mode only hides the tabs on the first page; on any other page it asks for checking
     * to end and leaves the tabs as they are.
     */
    private void onEnterChecking() {
        if (!onFirstPage) {
            MediaUtils.broadcastExitChecking(getContext());
            return;
        }
        hideTabs();
    }

    /**
     * With a single group the tabs were hidden in onCreateView and stay hidden.
     */
    private void onExitChecking() {
        if (!singleGroup) {
            showTabs();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        onFirstPage = position == 0;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void hideTabs() {
        tabLayout.setVisibility(View.GONE);
        tabUnderline.setVisibility(View.GONE);
    }

    public void showTabs() {
        tabLayout.setVisibility(View.VISIBLE);
        tabUnderline.setVisibility(View.VISIBLE);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaConfig = MediaConfig.getInstance();
        // Needs the arguments set by newInstance; without them getArguments returns null here.
        groupIndex = getArguments().getInt("ARG_IDX");
        if (mediaConfig != null) {
            // With no MediaConfig the list is empty and the pager has no pages.
            groups = mediaConfig.getActiveTabs().getGroupItems(groupIndex);
        } else {
            groups = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_media_group, container, false);

        viewPager = (HViewPager) root.findViewById(R.id.media_group_pager);
        viewPager.setPagingEnabled(false);

        tabLayout = root.findViewById(R.id.media_group_tab_layout);
        tabUnderline = root.findViewById(R.id.media_group_tab_underline);

        pagerAdapter = new GroupPagerAdapter(getChildFragmentManager());
        // Keeps every page alive, so switching tabs does not recreate each list fragment.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) root.findViewById(R.id.media_group_tab);

        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(this);

        // groups was filled in onCreate, which runs before this.
        singleGroup = groups.size() == 1;
        if (singleGroup) {
            hideTabs();
        }

        checkingReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action){
                case "MediaUtils.ACTION_ENTER_CHECKING":
                    onEnterChecking();
                    break;
                case "MediaUtils.ACTION_EXIT_CHECKING":
                    onExitChecking();
                    break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("MediaUtils.ACTION_ENTER_CHECKING");
        filter.addAction("MediaUtils.ACTION_EXIT_CHECKING");
        filter.setPriority(1);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(checkingReceiver, filter);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so a recreated view registers a new
        // receiver without leaving the old one behind.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(checkingReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    class GroupPagerAdapter extends FragmentPagerAdapter {


        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {
            return groups.size();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return groups.get(position).title;
        }


        @Override
        public Fragment getItem(int position) {
            // Each page is the list for this group and the tab at that position.
            return MediaListFragment.newInstance(groupIndex, position);
        }
    }

}
