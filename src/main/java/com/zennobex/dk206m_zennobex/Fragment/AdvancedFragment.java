/*
 * Hosts ten pre-built settings pages in a non-swipeable pager that changes page only through a
 * bottom tab strip. Each page's title is kept in a list indexed the same way as the adapter's page
 * list. onCreateView builds the titles, pager and tabs; show() then refreshes every page and sets
 * the activity title, so it needs onCreateView to have run first. Selecting a tab moves the pager
 * and updates the title, and it refreshes the mic pages when they are selected.
 */
package com.zennobex.dk206m_zennobex.Fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennobex.dk206_view.View.BaseFragment;
import com.zennobex.dk206_view.View.NoScrollViewPager;
import com.zennobex.dk206m_zennobex.MainActivity;
import com.zennobex.dk206m_zennobex.R;

import java.util.ArrayList;
import java.util.List;

public class AdvancedFragment extends BaseFragment {
    private TabLayout tabLayout;
    private NoScrollViewPager viewPager;
    private MyFragmentAdapter adapter;
    private View view = null;

    /**
     * Parallel to MyFragmentAdapter.lists: index i titles page i, so both lists must keep the same
     * order (echo at 7, reverb at 8).
     */
    private List<String> titleList = new ArrayList<>();
    /**
     * Each page is created once with this fragment and reused by the adapter and updateUi, so
     * refresh calls reach the objects the pager shows.
     */
    private MainOutFragment mainOutFragment = new MainOutFragment();
    private CenterFragment centerFragment = new CenterFragment();
    private SubFragment subFragment = new SubFragment();
    private RearFragment rearFragment = new RearFragment();
    private MusicFragment musicFragment = new MusicFragment();
    private MicAFragment micAFragment = new MicAFragment();
    private MicBFragment micBFragment = new MicBFragment();
    private ReverbFragment reverbFragment = new ReverbFragment();
    private EchoFragment echoFragment = new EchoFragment();
    private SystemFragment systemFragment = new SystemFragment();

    @Override
    public void show() {
        updateUi();
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // getCurrentItem returns an adapter index that maps straight into titleList; for
            // example, page 4 gives the music title.
            mainActivity.setTitle(titleList.get(viewPager.getCurrentItem()));
        }
    }

    @Override
    public void hide() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_advanced, container, false);
        init(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Removes the tab listener so it stops calling into this fragment's pager and title list
        // after destruction.
        tabLayout.clearOnTabSelectedListeners();
        super.onDestroy();
    }

    public void init(View view) {
        // init runs again whenever the view is rebuilt, so the titles start over.
        titleList.clear();
        titleList.add(getActivity().getResources().getString(R.string.mainOut));
        titleList.add(getActivity().getResources().getString(R.string.center));
        titleList.add(getActivity().getResources().getString(R.string.sub));
        titleList.add(getActivity().getResources().getString(R.string.rear));
        titleList.add(getActivity().getResources().getString(R.string.music));
        titleList.add(getActivity().getResources().getString(R.string.micA));
        titleList.add(getActivity().getResources().getString(R.string.micB));
        titleList.add(getActivity().getResources().getString(R.string.echo));
        titleList.add(getActivity().getResources().getString(R.string.reverb));
        titleList.add(getActivity().getResources().getString(R.string.system));

        viewPager = view.findViewById(R.id.vp_contains);
        // The pages are children of this fragment, so they go and come back with its view.
        adapter = new MyFragmentAdapter(getChildFragmentManager());
        viewPager.setNoScroll(true);
        // A limit of 10 is more than the nine neighbours any page can have, so all ten pages are
        // kept rather than destroyed when off screen.
        viewPager.setOffscreenPageLimit(10);
        viewPager.setAdapter(adapter);
        tabLayout = view.findViewById(R.id.tl_bottom);
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager rebuilds the tabs from the adapter, which supplies no page titles, so
        // the texts are set afterwards; getTabAt(i) relies on the adapter having titleList.size()
        // pages.
        for (int i = 0; i < titleList.size(); i++) {
            tabLayout.getTabAt(i).setText(titleList.get(i));
        }
    }

    public void updateUi() {
        mainOutFragment.updateUi();
        centerFragment.updateUi();
        subFragment.updateUi();
        rearFragment.updateUi();
        musicFragment.updateUi();
        micAFragment.updateUi();
        micBFragment.updateUi();
        reverbFragment.updateUi();
        echoFragment.updateUi();
        systemFragment.updateUi();
    }

    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int pos = tab.getPosition();
            Log.i("123", "onTabSelected: " + pos);
            // Compares against the pager's attached child views, not getCount; a position at or
            // past that count is ignored, with no page change or title update.
            if (pos < viewPager.getChildCount()) {
                viewPager.setCurrentItem(pos);
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.setTitle(titleList.get(pos));
                }
                // Positions 5 and 6 are micA and micB in adapter order, so tapping the sixth tab
                // refreshes micA.
                if (pos == 5) {
                    micAFragment.updateUi();
                }
                if (pos == 6) {
                    micBFragment.updateUi();
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    public class MyFragmentAdapter extends FragmentPagerAdapter {

        private List<Fragment> lists = new ArrayList<>();

        /**
         * The order here sets the page positions and must match titleList and the hard-coded 5 and
         * 6 in onTabSelected.
         */
        public MyFragmentAdapter(FragmentManager fm) {
            super(fm);
            lists.add(mainOutFragment);
            lists.add(centerFragment);
            lists.add(subFragment);
            lists.add(rearFragment);
            lists.add(musicFragment);
            lists.add(micAFragment);
            lists.add(micBFragment);
            lists.add(echoFragment);
            lists.add(reverbFragment);
            lists.add(systemFragment);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the shared instance rather than a new fragment, so a position always maps to
            // the object held in the outer field.
            return lists.get(position);
        }

        @Override
        public int getCount() {
            return lists.size();
        }
    }
}
