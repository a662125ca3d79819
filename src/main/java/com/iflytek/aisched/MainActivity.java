/*
 * Shows the main screen's bottom tabs. The three tab fragments are added hidden once in onCreate,
 * and selectTab shows one of them and marks its button as selected. A broadcast receiver refreshes
 * the message badge from UserSession; it is registered in onCreate and unregistered in onDestroy.
 * The AR button opens TransActivity.
 */
package com.iflytek.aisched;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.iflytek.aisched.ui.TabMessage;
import com.iflytek.aisched.ui.TabMine;
import com.iflytek.aisched.ui.TabSched;
import com.iflytek.aisched.ui.TransActivity;

import unnamed.TrackedActivity;
import unnamed.UpdateManager;
import unnamed.UserSession;

/**
 * The main screen: schedule, messages and mine as bottom tabs, one shown at a time, and the AR
 * scan entry.
 */
public class MainActivity extends TrackedActivity implements View.OnClickListener {
    /**
     * Index i of this array and of tabs refer to the same tab, so the order of the two must match.
     */
    private static final int[] TAB_IDS = {R.id.tab_sched, R.id.tab_message, R.id.tab_mine};
    private final Fragment[] tabs = new Fragment[3];
    private View messageBadge;

    private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on each newmsg broadcast and recomputes the badge rather than counting
            // messages.
            updateBadge();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        messageBadge = findViewById(R.id.message_badge);
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.btn_ar).setOnClickListener(this);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        tabs[0] = new TabSched();
        tabs[1] = new TabMessage();
        tabs[2] = new TabMine();
        for (Fragment tab : tabs) {
            transaction.add(R.id.main_container, tab).hide(tab);
        }
        // commitNow applies the adds at once, so selectTab(0) sees the messages tab as hidden and
        // does not clear notices on the first call.
        transaction.commitNow();
        selectTab(0);

        registerReceiver(newMessageReceiver, new IntentFilter("com.iflytek.sched.newmsg"));
        updateBadge();
        // The update check starts after the tabs and the receiver are set up.
        UpdateManager.getInstance(this).checkUpdate();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(newMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ar) {
            startActivity(new Intent(this, TransActivity.class));
            return;
        }
        for (int i = 0; i < TAB_IDS.length; i++) {
            // The clicked id is matched against each tab button, and the matching index is
            // selected.
            if (TAB_IDS[i] == v.getId()) {
                selectTab(i);
            }
        }
    }

    private void selectTab(int index) {
        if (index != 1 && !tabs[1].isHidden()) {
            // leaving the messages tab: the notices it showed are read now, and hiding reloads them
            ((TabMessage) tabs[1]).clearNotices();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            if (i == index) {
                transaction.show(tabs[i]);
            } else {
                transaction.hide(tabs[i]);
            }
            // The selected state of the buttons follows the shown fragment: exactly one is
            // selected.
            findViewById(TAB_IDS[i]).setSelected(i == index);
        }
        transaction.commitNow();
    }

    private void updateBadge() {
        messageBadge.setVisibility(UserSession.hasRedBadge() ? View.VISIBLE : View.GONE);
    }
}
