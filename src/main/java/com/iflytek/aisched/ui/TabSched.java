/*
 * Shows the schedule as one tab per segment, each tab a FragmentSchedList, with pull-to-refresh
 * and a switch that limits the lists to starred entries. Schedule data comes either from the JSON
 * cached in PrefsHelper or from ApiService.getSchedule, and both paths set schedData, show its
 * title and call rebuildSectionItems. That method flattens every segment on a worker thread, then
 * swaps the result in on the UI thread and calls refreshTabs, which creates or updates the tab
 * fragments. Tabs read their lists back by index through getSectionItems.
 */
package com.iflytek.aisched.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;

import com.google.gson.Gson;
import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.bean.RespBean;
import com.iflytek.aisched.ui.bean.SchedBean;
import com.iflytek.aisched.ui.bean.SchedItem;
import com.iflytek.aisched.ui.view.VpSwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;

import unnamed.ApiResult;
import unnamed.ApiService;
import unnamed.BaseVisibleFragment;
import unnamed.EventTracker;
import unnamed.JsonCallback;
import unnamed.PrefsHelper;
import unnamed.UserSession;

public class TabSched extends BaseVisibleFragment implements
                SwipeRefreshLayout.OnRefreshListener, CompoundButton.OnCheckedChangeListener {

        @BindView(R.id.bar_tv_title)
        TextView tvBarTitle;
        @BindView(R.id.tabs)
        TabLayout mTabLayout;
        @BindView(R.id.view_pager)
        ViewPager mViewPager;
        @BindView(R.id.refresh_layout)
        VpSwipeRefreshLayout mRefreshLayout;
        @BindView(R.id.switch_top)
        SwitchCompat mSwitchTop;
        /**
         * One FragmentSchedList per tab, in the order of schedData.segments;
         * TabPagerAdapter.getItem reads it by position, so it must hold at least as many entries
         * as there are segments.
         */
        List<FragmentSchedList> fragments;
        /**
         * Flattened list per segment index, replaced as a whole after each rebuild and read by the
         * tabs through getSectionItems.
         */
        private SparseArray<List<SchedItem.ChildItem>> sectionItems = new SparseArray<>();
        /**
         * Runs the delayed first fetch posted in onViewCreated; onPause drops whatever is still
         * pending.
         */
        private Handler handler = new Handler();
        SchedBean.SchedData schedData;
        /**
         * Cleared by the first refreshTabs, so the default tab is selected once and later
         * refreshes keep the tab the user is on.
         */
        private boolean firstLoad = true;
        private boolean starredOnly = false;
        TabPagerAdapter pagerAdapter;
        PrefsHelper cacheStore;
        /**
         * Compared with lastSeenMarker in onResume; each change of value causes exactly one
         * rebuild on the next resume.
         */
        public static int sResumeMarker;
        private int lastSeenMarker = 0;

        /**
         * Flattens one segment for a tab: for each day with entries, a type 0 header when the day
         * has a title, then its non-null entries as type 1 with parent set to that header, and at
         * the end one type 2 item if anything was added. A null segment or null sections give an
         * empty immutable list. Example with starred-only on: day A with two entries (one starred)
         * and day B with one unstarred entry give header A, the starred entry and the end item;
         * B's header is added and then removed.
         */
        private List<SchedItem.ChildItem> buildChildItems(SchedItem sectionItem) {
                if (sectionItem == null || sectionItem.sections == null) {
                        return Collections.emptyList();
                }
                List<SchedItem.ChildItem> finalList = new ArrayList<>();
                for (int i = 0; i < sectionItem.sections.size(); i++) {
                        SchedItem.SchedDayItem dayItem = sectionItem.sections.get(i);
                        // Null or empty days add nothing, not even a header.
                        if (dayItem == null || dayItem.schedule == null
                                        || dayItem.schedule.size() == 0) {
                                continue;
                        }
                        // Created even when the title is empty, so entries of an untitled day
                        // still get a parent, just one that is never added to the list.
                        SchedItem.ChildItem dayItemChild = new SchedItem.ChildItem();
                        boolean isTitleEmpty = TextUtils.isEmpty(dayItem.title);
                        if (!isTitleEmpty) {
                                dayItemChild.title = dayItem.title;
                                dayItemChild.type = 0;
                                finalList.add(dayItemChild);
                        }
                        // Size right after the header, so the later comparison shows whether any
                        // entry landed under it.
                        int lastSize = finalList.size();
                        for (int itemIndex = 0; itemIndex < dayItem.schedule.size(); itemIndex++) {
                                SchedItem.ChildItem entryItem = dayItem.schedule.get(itemIndex);
                                if (entryItem == null) {
                                        continue;
                                }
                                // Star state is read from UserSession on every build and written
                                // onto the entry objects held in schedData, so each rebuild
                                // reflects current stars.
                                entryItem.stared = UserSession.isStarred(entryItem.id);
                                if (isStarredOnly() && !entryItem.stared) {
                                        continue;
                                }
                                entryItem.type = 1;
                                entryItem.parent = dayItemChild;
                                finalList.add(entryItem);
                        }
                        // remove the previous child item if it has no children items, meanning
                        // no starred item for this group
                        if (!isTitleEmpty && finalList.size() == lastSize) {
                                finalList.remove(finalList.size() - 1);
                        }
                }
                // The end item is appended only to non-empty lists, so a segment with nothing to
                // show stays empty.
                if (finalList.size() != 0) {
                        SchedItem.ChildItem emptyTagItem = new SchedItem.ChildItem();
                        emptyTagItem.type = 2;
                        finalList.add(emptyTagItem);
                }
                return finalList;
        }

        /**
         * Restores the last body stored by parseSchedule under key_sched_cache and runs it through
         * the same path as a network reply; an empty or absent cache does nothing.
         */
        private void loadCache() {
                String cache = cacheStore.get("key_sched_cache", "");
                if (!TextUtils.isEmpty(cache)) {
                        SchedBean scheduleBean = new Gson().fromJson(cache, SchedBean.class);
                        schedData = scheduleBean.data;
                        tvBarTitle.setText(schedData.title);
                        rebuildSectionItems();
                }
        }

        /**
         * Shows the spinner and requests the schedule. Success replaces schedData and rebuilds,
         * and refreshTabs later stops the spinner; an error only stops the spinner, leaving
         * current tabs in place.
         */
        private void fetchSchedule() {
                mRefreshLayout.setRefreshing(true);
                ApiService.getSchedule(TabSched.this, new JsonCallback() {
                        @Override
                        public RespBean parseResponse(Response response) throws IOException {
                                // Both parse hooks go through parseSchedule, so the body is cached
                                // the same way whichever one the callback uses.
                                return parseSchedule(response);
                        }

                        @Override
                        public Class<SchedBean> getBeanClass() {
                                return SchedBean.class;
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(RespBean respBean) {
                                handleSchedule((SchedBean) respBean);
                        }

                        // Same steps as loadCache, applied to a fresh reply.
                        public void handleSchedule(SchedBean scheduleBean) {
                                TabSched.this.schedData = scheduleBean.data;
                                tvBarTitle.setText(schedData.title);
                                rebuildSectionItems();
                        }

                        @Override
                        public Object convertResponse(Response response) throws IOException {
                                return parseSchedule(response);
                        }

                        @Override
                        public void showError(ApiResult result) {
                                super.showError(result);
                                mRefreshLayout.setRefreshing(false);
                        }

                        public SchedBean parseSchedule(Response response) throws IOException {
                                // The raw body is cached only when it carries schedule data, so an
                                // error reply never replaces the cached schedule.
                                String respBody = response.body().string();
                                // Parsed with getBeanClass, so the result is a SchedBean that
                                // onSuccess can cast.
                                SchedBean bean = new Gson().fromJson(respBody, getBeanClass());
                                if (bean != null && bean.data != null) {
                                        cacheStore.put("key_sched_cache", respBody);
                                }
                                return bean;
                        }
                });
        }

        /*
        rebuild section item
         */
        private void rebuildSectionItems() {
                // Cleared on the calling thread and built into a new array on a worker thread,
                // which replaces it back on the UI thread. Until then, getSectionItems returns
                // null.
                if (fragments == null) {
                        fragments = new ArrayList<>();
                }
                sectionItems.clear();
                new Thread(new Runnable() {
                        @Override
                        public void run() {
                                // Filled in a local array rather than in sectionItems, so the UI
                                // thread never reads a half-built result.
                                final SparseArray<List<SchedItem.ChildItem>> built = new SparseArray<>();
                                for (int segIndex = 0; segIndex < schedData.segments.size();
                                                segIndex++) {
                                        SchedItem segment = schedData.segments.get(segIndex);
                                        // Keys equal segment positions, so tab i reads the list of
                                        // segment i.
                                        built.append(segIndex, buildChildItems(segment));
                                }
                                // Tabs and the star switch are touched only back on the UI thread,
                                // after every segment has been built, and only while the fragment
                                // still has its activity.
                                Activity activity = getActivity();
                                if (activity == null) {
                                        return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                // Swapped in before refreshTabs, which reads
                                                // sectionItems for the tab count and for the lists
                                                // it pushes into tabs.
                                                sectionItems = built;
                                                // The switch starts disabled in onViewCreated and is
                                                // enabled only once a rebuild has finished.
                                                mSwitchTop.setEnabled(true);
                                                refreshTabs();
                                        }
                                });
                        }
                }).start();
        }

        /**
         * Syncs the pager with schedData and sectionItems. When the fragment count differs from
         * the segment count, every tab fragment and the adapter are recreated; otherwise the
         * fragments are kept, the adapter is notified and each attached tab gets its rebuilt list.
         * With no schedule or no segments it returns early and leaves the spinner as it is.
         */
        private void refreshTabs() {
                if (schedData == null || schedData.segments == null) {
                        return;
                }
                if (fragments == null) {
                        fragments = new ArrayList<>();
                }
                int childItemsCount = sectionItems.size();
                // check if need to replace all tabs
                if (fragments.size() != schedData.segments.size()) {
                        fragments.clear();
                        // create a tab for each segment
                        for (int childItemIndex = 0; childItemIndex < childItemsCount;
                                        childItemIndex++) {
                                FragmentSchedList fragmentSchedList = new FragmentSchedList();
                                // The index given here is the key the tab uses with
                                // getSectionItems.
                                fragmentSchedList.setTabIndex(childItemIndex);
                                fragmentSchedList.setTabTitle(
                                                schedData.segments.get(childItemIndex).title);
                                fragments.add(fragmentSchedList);
                        }
                        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
                        mViewPager.setAdapter(pagerAdapter);
                        pagerAdapter.notifyDataSetChanged();
                } else {
                        // set adapter, update current tab contents
                        if (pagerAdapter == null) {
                                pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
                                mViewPager.setAdapter(pagerAdapter);
                        }
                        pagerAdapter.notifyDataSetChanged();
                        // Same tab count, as after a star-filter toggle, so lists are pushed into
                        // the existing fragments instead of recreating them.
                        for (int childItemIndex = 0; childItemIndex < schedData.segments.size();
                                        childItemIndex++) {
                                if (fragments.get(childItemIndex).isAdded()) {
                                        fragments.get(childItemIndex).updateList(
                                                        sectionItems.get(childItemIndex));
                                }
                        }
                }
                // first load, locate the default index
                if (firstLoad) {
                        firstLoad = false;
                        // Selects the first segment whose isDefault is the string "true"; if none
                        // matches, the pager stays where it is.
                        for (int segIndex = 0; segIndex < schedData.segments.size(); segIndex++) {
                                if (TextUtils.equals(schedData.segments.get(segIndex).isDefault,
                                                "true")) {
                                        mViewPager.setCurrentItem(segIndex);
                                        break;
                                }
                        }
                }
                mRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onVisible() {
                super.onVisible();
        }

        /**
         * Read by buildChildItems on the worker thread.
         */
        public boolean isStarredOnly() {
                return starredOnly;
        }

        @Override
        public void onRefresh() {
                // Both the swipe gesture and the delayed first load reach the network through
                // here.
                fetchSchedule();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return inflater.inflate(R.layout.fragment_sched, container, false);
        }

        /**
         * Returns null for an index with no list, which includes every index while a rebuild is
         * still running.
         */
        public List<SchedItem.ChildItem> getSectionItems(int tabIndex) {
                return sectionItems.get(tabIndex);
        }

        @Override
        public void onViewCreated(Bundle savedInstanceState) {
                super.onViewCreated(savedInstanceState);
                mRefreshLayout.setOnRefreshListener(this);
                mTabLayout.setupWithViewPager(mViewPager);
                mSwitchTop.setThumbResource(R.drawable.bg_selector_star);
                mSwitchTop.setOnCheckedChangeListener(this);
                if (schedData != null) {
                        refreshTabs();
                } else {
                        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        TabSched.this.onRefresh();
                                }
                        }, 500);
                }
                mSwitchTop.setEnabled(false);
                cacheStore = new PrefsHelper(getContext());
                loadCache();
        }

        /*
        star state changed
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EventTracker.trackEvent("sc_1");
                mRefreshLayout.setEnabled(!isChecked);
                this.starredOnly = isChecked;
                rebuildSectionItems();
        }

        @Override
        public void onResume() {
                super.onResume();
                // Rebuilds once per change of sResumeMarker and records the value, so later
                // resumes without a change skip the rebuild.
                if (lastSeenMarker != sResumeMarker) {
                        rebuildSectionItems();
                        lastSeenMarker = sResumeMarker;
                }
        }

        @Override
        public void onPause() {
                super.onPause();
                // A fetch still pending from onViewCreated is dropped and is not posted again on
                // resume.
                handler.removeCallbacksAndMessages(null);
        }

        /**
         * Serves the tab fragments by position; count and titles come from schedData.segments, so
         * fragments must match the segments before the adapter is attached.
         */
        class TabPagerAdapter extends FragmentPagerAdapter {
                public TabPagerAdapter(FragmentManager fm) {
                        super(fm);
                }

                @Override
                public Fragment getItem(int position) {
                        return fragments.get(position);
                }

                @Override
                public int getCount() {
                        return schedData.segments.size();
                }

                @Override
                public CharSequence getPageTitle(int position) {
                        String title = schedData.segments.get(position).title;
                        // A null segment title shows as an empty tab label.
                        return title == null ? "" : title;
                }
        }
}
