/*
 * Adds visibility hooks to BaseFragment: onHiddenChanged, fired when the fragment's tab is shown
 * or hidden, maps to onVisible or onInvisible. A receiver, live from onCreate to onDestroy, calls
 * onInvisible on each login-state broadcast.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * A tab fragment: onVisible when its tab is shown, onInvisible when it is hidden or the login
 * state changes.
 */
public class BaseVisibleFragment extends BaseFragment {
    private final BroadcastReceiver loginStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while a view exists, so onInvisible never runs before createView or after
            // the view is gone.
            if (getView() != null) {
                onInvisible();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the activity, so broadcasts arrive even while the fragment is hidden. The
        // matching unregister in onDestroy ends the registration.
        getActivity().registerReceiver(loginStateReceiver,
                new IntentFilter("com.iflytek.sched.login_state_change"));
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(loginStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing calls onVisible with no view check, while hiding calls onInvisible only when a
        // view exists.
        if (!hidden) {
            onVisible();
        } else if (getView() != null) {
            onInvisible();
        }
    }

    public void onVisible() {
    }

    public void onInvisible() {
    }
}
