/*
 * Shows one tab's schedule items in a vertical RecyclerView and switches to an empty-state tip
 * when that tab has no items. The parent fragment, cast to TabSched, supplies the items for
 * tabIndex; onResume pulls them through refreshList, and updateList also accepts data from
 * outside. setTabIndex must be called before the view is created, because the divider label and
 * the lookup both read it. Tapping an item that has an entryUrl opens SchedContentActivity on it.
 */
package com.iflytek.aisched.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.bean.SchedItem;

import java.util.List;

import unnamed.BaseFragment;
import unnamed.DebugLog;
import unnamed.ScheduleAdapter;
import unnamed.SectionDivider;

public class FragmentSchedList extends BaseFragment implements ScheduleAdapter.OnItemClickListener {
    /**
     * Picks this tab's items from TabSched.getSectionItems and labels the divider and the log
     * lines. It stays 0 if setTabIndex is never called.
     */
    private int tabIndex;
    private String tabTitle;

    private ScheduleAdapter adapter;

    private TabSched tabSched;

    @BindView(R.id.recycle_list)
    RecyclerView recyclerView;
    @BindView(R.id.lay_empty)
    ConstraintLayout layEmpty;
    @BindView(R.id.tv_tip)
    TextView tvEmptyTip;
    /**
     * The img src holds the star icon's resource id written as decimal text; the ImageGetter in
     * updateEmptyTip parses it back with Integer.parseInt to load the drawable.
     */
    String emptyTipHtml = "你还没有收藏日程<br>点击\"<img src='" + R.mipmap.ic_star_unselect + "'>\"即可收藏";
    /**
     * Caches the parsed HTML, so the markup and image lookup run once per fragment instance, not
     * on every call.
     */
    private Spanned emptyTipText;

    public void setTabIndex(int index) {
        tabIndex = index;
    }

    public void setTabTitle(String title) {
        tabTitle = title;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sched_list, container, false);
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);

        adapter = new ScheduleAdapter(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SectionDivider(getActivity(), "list index:" + tabIndex));

        recyclerView.setAdapter(adapter);

        // The cast throws ClassCastException unless getParentFragment() returns a TabSched.
        tabSched = (TabSched) getParentFragment();

        updateEmptyTip();

        adapter.setClickListener(this);
    }

    private void updateEmptyTip() {
        if (emptyTipText == null) {
            emptyTipText = Html.fromHtml(emptyTipHtml, new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String resId) {
                    int id = Integer.parseInt(resId);
                    Drawable dr = getResources().getDrawable(id);
                    // A drawable without bounds has an empty size and would not appear inside the
                    // text.
                    dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
                    return dr;
                }
            }, null);
        }
        tvEmptyTip.setText(emptyTipText);
    }


    /**
     * Needs tabSched, which onViewCreated sets, so it is only safe to call after the view exists.
     */
    private void refreshList() {
        List<SchedItem.ChildItem> items = tabSched.getSectionItems(tabIndex);
        updateList(items);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.info("tag_1024", "tab fragment" + tabIndex + " onresume");
        refreshList();
    }

    @Override
    public void onItemClick(SchedItem.ChildItem item) {
        // Items without an entryUrl do nothing when tapped.
        if (TextUtils.isEmpty(item.entryUrl)) {
            return;
        }
        Intent intent = new Intent(getActivity(), SchedContentActivity.class);
        intent.putExtra("tag_url", item.entryUrl);
        intent.putExtra("tag_share_url", true);
        intent.putExtra("tag_share_content", item.title + "\n" + item.entryUrl);
        // SchedContentActivity reads "tag_content_id" to show and toggle the star for this item.
        intent.putExtra("tag_content_id", item.id);

        startActivity(intent);
    }

    public void updateList(List<SchedItem.ChildItem> data) {
        // Before onViewCreated() creates the adapter, calls are dropped, not queued.
        if (adapter == null || data == null) {
            return;
        }

        adapter.setItems(data);
        adapter.notifyItemsChanged();
        // An empty list shows layEmpty with the tip; any items hide it.
        layEmpty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
