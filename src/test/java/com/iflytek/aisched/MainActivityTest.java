/*
 * Checks MainActivity started the way the launcher starts it: three tab fragments in a fixed order
 * with only the first showing, a tap on the mine tab that hides the other two, and the AR button
 * starting the transition activity. A fresh stub server is started and Settings pointed at it
 * before each test, and the server is stopped afterwards.
 */
package com.iflytek.aisched;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.iflytek.aisched.ui.TabMessage;
import com.iflytek.aisched.ui.TabMine;
import com.iflytek.aisched.ui.TabSched;
import com.iflytek.aisched.ui.TransActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.AppLauncher;
import stubserver.Settings;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        Settings.pointAt(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherOpensWithThreeTabsOneShownAtATime() throws Exception {
        // Building with the launcher action and category gives the activity the same intent the
        // home screen sends.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The fragment manager lists fragments in the order they were added, which is the order
        // checked below.
        List<Fragment> tabs = activity.getSupportFragmentManager().getFragments();
        assertEquals(3, tabs.size());
        assertTrue(tabs.get(0) instanceof TabSched && tabs.get(1) instanceof TabMessage
                && tabs.get(2) instanceof TabMine);
        assertFalse(tabs.get(0).isHidden());

        activity.findViewById(R.id.tab_mine).performClick();
        // The tab switch is given time to settle before any visibility is read.
        AppLauncher.settle(200);
        assertTrue(tabs.get(0).isHidden() && tabs.get(1).isHidden());
        assertFalse(tabs.get(2).isHidden());

        activity.findViewById(R.id.btn_ar).performClick();
        // Taking the next started activity consumes it; the button must start the transition
        // screen, not the AR screen directly.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransActivity.class.getName(), next.getComponent().getClassName());
    }
}
