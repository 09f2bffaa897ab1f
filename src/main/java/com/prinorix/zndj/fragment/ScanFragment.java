/*
 * Shows a three-page tabbed pager: a BLE scan page, a connected-device page and an issue page, in
 * that order. onViewCreated builds the page list and reuses any scan or connected page the child
 * fragment manager already holds. Selecting tab 1 makes the connected page refresh. An
 * EventConnSuccess from RxBus moves the pager to that page; the subscription lasts from
 * onViewCreated to onDestroyView. The connection listener can be set before or after the view
 * exists: setListener stores it, and it reaches whichever scan page instance is in use.
 */
package com.prinorix.zndj.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prinorix.zndj.R;
import com.google.android.material.tabs.TabLayout;
import com.evnelor.libskfandble.util.ViewUtil;
import com.evnelor.ui.custom.EventConnSuccess;
import com.evnelor.ui.custom.RxBus;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

//主页 连接,未连接
public class ScanFragment extends Fragment {
    TabLayout tabLayout;
    ViewPager viewPager;
    ScanBleFragment scanBleFragment;
    ConnectedFragment connectedFragment;
    /**
     * Stored here so onViewCreated can pass it to the scan page it picks. It is null until
     * setListener is called.
     */
    ScanBleFragment.ConnListener listener;
    /**
     * Set in onViewCreated and released in onDestroyView, so it exists only while the view does.
     */
    Subscription connSuccessSubscription;

    //需要检查版本
    public static ScanFragment newInstance(boolean needCheckUpdate) {
        ScanFragment f = new ScanFragment();
        Bundle b = new Bundle();
        b.putBoolean("isUpdate", needCheckUpdate);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, null);
        viewPager = ViewUtil.findView(view, R.id.vp);
        tabLayout = ViewUtil.findView(view, R.id.tab);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager makes the pages belong to this fragment, so they are saved
        // and restored with it. That is why the loop below can find them.
        FragmentAdapter fa = new FragmentAdapter(getChildFragmentManager());
        viewPager.setAdapter(fa);
        // With three pages and a limit of two, pages 0 to 2 are all within range of any current
        // page. Every page therefore stays created while off screen.
        viewPager.setOffscreenPageLimit(2);
        // The adapter is still empty here. The tabs are filled from getPageTitle when
        // notifyDataSetChanged runs further down.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() { //选定某个tab
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                // Only position 1, the connected page, reacts. Selecting it by touch or by the bus
                // handler's setCurrentItem(1) both call refreshMsg.
                switch (tab.getPosition()) {
                    case 1:
                        connectedFragment.refreshMsg();
                        break;
                }
            }

            @Override
            public void onTabUnselected(@NonNull TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(@NonNull TabLayout.Tab tab) {

            }
        });

        // The list order fixes the page positions: 0 scan, 1 connected, 2 issue. The tab switch
        // and the bus handler both depend on position 1 being the connected page.
        List<TitleFragment> list = new ArrayList<>();
        scanBleFragment = ScanBleFragment.newInstance(false);
        scanBleFragment.setListener(listener);
        connectedFragment = new ConnectedFragment();
        // After a restore or a new view the child manager still holds the pages, and the pager
        // shows those, so the fields take them.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof ScanBleFragment) {
                scanBleFragment = (ScanBleFragment) f;
                scanBleFragment.setListener(listener);
            } else if (f instanceof ConnectedFragment) {
                connectedFragment = (ConnectedFragment) f;
            }
        }
        list.add(scanBleFragment);
        list.add(connectedFragment);
        // IssueFragment is always new here. FragmentPagerAdapter first looks up a page already in
        // the manager by its tag and calls getItem only when none exists, so a restored instance
        // can be the one shown.
        list.add(new IssueFragment());
        fa.setFragmentList(list);
        // Needed because the adapter was attached with an empty list. This makes the pager and the
        // tab layout pick up the three pages.
        fa.notifyDataSetChanged();

        // Observed on the main thread because the handler changes the ViewPager.
        connSuccessSubscription = RxBus.getDefault().toObservable(EventConnSuccess.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<EventConnSuccess>() {
                    @Override
                    public void call(EventConnSuccess eventConnectionSuccess) {
                        viewPager.setCurrentItem(1, true);
                    }
                });
    }

    //自定义一个FragmentAdapter
    class FragmentAdapter extends FragmentPagerAdapter {
        List<TitleFragment> fragmentList = new ArrayList<>();

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentList.get(position).getTitle();
        }

        public List<TitleFragment> getFragmentList() {
            return fragmentList;
        }

        public void setFragmentList(List<TitleFragment> fragmentList) {
            // Stores the caller's list reference without copying it, so the caller must call
            // notifyDataSetChanged afterwards, as onViewCreated does.
            this.fragmentList = fragmentList;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // It goes with the view, and onViewCreated subscribes again. It is null if onViewCreated
        // never ran.
        if (connSuccessSubscription != null) {
            connSuccessSubscription.unsubscribe();
        }
    }

    public ScanBleFragment.ConnListener getListener() {
        return listener;
    }

    /**
     * Before the view exists only the field is set, and onViewCreated passes it on. Afterwards it
     * goes straight to the scan page in use.
     */
    public void setListener(ScanBleFragment.ConnListener listener) {
        this.listener = listener;
        if (scanBleFragment != null) {
            scanBleFragment.setListener(listener);
        }
    }
}
