/*
 * Runs the app's user-facing jobs end to end under Robolectric, each starting from the launcher
 * activity against a fresh stub API server: the schedule tab and its cache, the star filter, an
 * entry's page, the messages tab, the mine tab and the ticket, login, settings, the web page, and
 * the push alias. Network replies come back on other threads, so the tests wait with await(),
 * which pumps the main looper and sleeps until a condition holds or 10 s pass. A
 * NullPointerException while checking counts as not done yet. Every test starts with no user
 * logged in. open() checks that an intent targets the expected screen before building it. texts()
 * and rowWithText() find rows by the visible text they contain, and login() goes through the login
 * screen with the code the stub recorded for the phone.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.aisched.MainActivity;
import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.LoginActivity;
import com.iflytek.aisched.ui.SchedContentActivity;
import com.iflytek.aisched.ui.SettingActivity;
import com.iflytek.aisched.ui.TabSched;
import com.iflytek.aisched.ui.WebActivity;
import com.iflytek.aisched.ui.bean.User;
import com.iflytek.aisched.ui.view.WebViewLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.Settings;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The API jobs, each from the launcher activity against the stub API server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {
    /**
     * TICKET_PHONE logs in as a user the stub gives a ticket; PLAIN_PHONE logs in as one without.
     */
    static final String TICKET_PHONE = "13800000001";
    static final String PLAIN_PHONE = "13900000002";
    /**
     * A new server for each test, so its request log and sent codes start empty.
     */
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        Settings.pointAt(server);
        // Each test starts logged out.
        UserSession.clearUser();
    }

    @After
    public void stopServer() {
        // runs what clicks posted, such as ButterKnife's re-enabling of clicks, before the next test
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Runs the main looper until done (a view not there yet counts as not done). */
    static void await(String what, Callable<Boolean> done) throws Exception {
        // A deadline of 10 s of real time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!isDone(done)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Advances the looper clock 50 ms, then sleeps 20 ms of real time so replies from
            // server threads can arrive and be posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static boolean isDone(Callable<Boolean> done) throws Exception {
        try {
            // A NullPointerException, e.g. from a fragment's view that does not exist yet, is
            // taken as not done rather than failing the test.
            return done.call();
        } catch (NullPointerException e) {
            return false;
        }
    }

    static ActivityController<MainActivity> launch() {
        // The same main and launcher intent the home screen would use.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** A click, then the main looper: ButterKnife takes one click per frame. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails here if a click started some other screen, before that screen is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Fragment tab(MainActivity main, int index) {
        // By the tests' use, index 0 is the schedule, 1 the messages and 2 the mine tab.
        return main.getSupportFragmentManager().getFragments().get(index);
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Only TextViews on screen count, each followed by '|'; buttons are TextViews too, so
        // their labels are included (the "下载|" stripped in the settings test).
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('|');
        }
        // Walks child views depth first, so the text comes out in layout order, e.g. "10月24日|10:00
        // - 10:40|...".
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The list of the schedule's selected tab. */
    static RecyclerView currentList(MainActivity main) {
        Fragment sched = tab(main, 0);
        ViewPager pager = sched.getView().findViewById(R.id.view_pager);
        // The tag a FragmentPagerAdapter gives its pages: "android:switcher:" plus the pager's id
        // and the page position.
        Fragment page = sched.getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.view_pager + ":" + pager.getCurrentItem());
        return page.getView().findViewById(R.id.recycle_list);
    }

    /**
     * Returns the first row whose text contains text, or null; inside await() a later call on that
     * null counts as not done.
     */
    static View rowWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    int requests(String path) {
        int count = 0;
        // Reads the request log under its lock, so lines added by the server meanwhile do not
        // interfere.
        synchronized (server.api.log) {
            for (String line : server.api.log) {
                // Counts only exact "request <path>" lines.
                count += line.equals("request " + path) ? 1 : 0;
            }
        }
        return count;
    }

    /** Logs in on the login screen with the code the server sent. */
    LoginActivity login(Intent intent, String phone) throws Exception {
        final LoginActivity login = open(LoginActivity.class, intent);
        ((EditText) login.findViewById(R.id.et_input_phone)).setText(phone);
        login.findViewById(R.id.btn_send_vcode).performClick();
        // Waits both for the stub to hold a code for the phone and for the app's sent-code toast.
        await("the code sent", () -> server.api.lastCode(phone) != null && "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) login.findViewById(R.id.et_input_v_code)).setText(server.api.lastCode(phone));
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishes itself once the login has succeeded.
        await("the login", () -> login.isFinishing());
        return login;
    }

    @Test
    public void scheduleTabShowsSegmentsRefreshesAndShowsTheCacheOnTheNextStart() throws Exception {
        final MainActivity main = launch().get();
        final TabSched sched = (TabSched) tab(main, 0);
        await("the schedule", () -> sched.getSectionItems(2) != null && currentList(main).getChildCount() > 0);
        assertEquals("2019 人工智能开发者大会", ((TextView) sched.getView().findViewById(R.id.bar_tv_title)).getText().toString());
        TabLayout tabs = sched.getView().findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("语音论坛", tabs.getTabAt(1).getText().toString());
        // The second of the three tabs is selected at start.
        assertEquals(1, ((ViewPager) sched.getView().findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(texts(currentList(main)).startsWith("10月24日|10:00 - 10:40|端到端语音识别实践|语音研究院|"));
        assertEquals(6, currentList(main).getAdapter().getItemCount());

        int before = requests("getSchedule");
        ((SwipeRefreshLayout.OnRefreshListener) sched).onRefresh();
        // One more getSchedule request and the spinner stopped show that the reload finished.
        await("the reload", () -> requests("getSchedule") == before + 1
                && !((SwipeRefreshLayout) sched.getView().findViewById(R.id.refresh_layout)).isRefreshing());

        // An error reply leaves the cached schedule as it was.
        server.http().createContext("/refused/", ex -> {
            byte[] body = ("{\"code\":10001,\"desc\":\"" + ex.getRequestURI().getPath() + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        ApiService.setBaseUrl(server.baseUrl() + "/refused/");
        launch();
        // The error's desc, e.g. "/refused/api/getSchedule", is shown as a toast.
        await("the refusal", () -> ShadowToast.showedToast("/refused/api/getSchedule"));

        // With the server stopped, the next start can only show the schedule from its cache.
        server.stop();
        final MainActivity next = launch().get();
        TabSched cachedSched = (TabSched) tab(next, 0);
        // The title is already there right after launch, before any looping.
        assertEquals("2019 人工智能开发者大会", ((TextView) cachedSched.getView().findViewById(R.id.bar_tv_title)).getText().toString());
        await("the cached tabs", () -> ((TabLayout) cachedSched.getView().findViewById(R.id.tabs)).getTabCount() == 3);
    }

    @Test
    public void starSwitchShowsOnlyStarredEntriesOrTheEmptyTip() throws Exception {
        // v201 starts unstarred and v202 starred.
        UserSession.removeStar("v201");
        UserSession.addStar("v202");
        final MainActivity main = launch().get();
        final TabSched sched = (TabSched) tab(main, 0);
        await("the schedule", () -> sched.getSectionItems(2) != null && currentList(main).getChildCount() > 0);
        SwitchCompat starOnly = sched.getView().findViewById(R.id.switch_top);
        starOnly.setChecked(true);
        await("the starred list", () -> !texts(currentList(main)).contains("端到端语音识别实践"));
        String shown = texts(currentList(main));
        // Only the starred v202 is listed, under the 24th's date, and nothing from the 25th.
        assertTrue(shown, shown.contains("10月24日|") && shown.contains("多语种语音合成") && !shown.contains("10月25日"));

        ((TabLayout) sched.getView().findViewById(R.id.tabs)).getTabAt(2).select();
        // The third tab has no starred entries, so its list is empty and the empty tip shows.
        await("the empty tip", () -> currentList(main).getChildCount() == 0);
        View page = (View) currentList(main).getParent();
        assertEquals(View.VISIBLE, page.findViewById(R.id.lay_empty).getVisibility());
        assertTrue(texts(page).contains("你还没有收藏日程"));
    }

    @Test
    public void scheduleEntryOpensItsPageStarsAndShares() throws Exception {
        UserSession.removeStar("v201");
        ActivityController<MainActivity> controller = launch();
        final MainActivity main = controller.get();
        await("the schedule", () -> rowWithText(currentList(main), "端到端语音识别实践") != null);
        rowWithText(currentList(main), "端到端语音识别实践").performClick();
        // The row click starts the entry's page with a tag_url built from the server's base URL
        // and the entry id.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/api/files/talk.html?id=v201", intent.getStringExtra("tag_url"));
        // Pausing the main screen lets the resume below reload the list with the new star.
        controller.pause();

        SchedContentActivity content = open(SchedContentActivity.class, intent);
        // The star is the first child of the bar's right-hand group.
        ImageView star = (ImageView) ((LinearLayout) content.findViewById(R.id.ll_tab_right)).getChildAt(0);
        star.performClick();
        assertTrue(UserSession.isStarred("v201"));
        assertEquals(R.mipmap.ic_star_select, shadowOf(star.getDrawable()).getCreatedFromResId());
        content.findViewById(R.id.iv_bar_share).performClick();
        // The share goes through a chooser, which wraps the real share intent in EXTRA_INTENT; its
        // text is the title, a newline and the URL.
        Intent share = shadowOf(content).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("端到端语音识别实践\n" + intent.getStringExtra("tag_url"), share.getStringExtra(Intent.EXTRA_TEXT));

        controller.resume();
        // Back on the list, v201's row now shows the star.
        await("the star in the list", () -> rowWithText(currentList(main), "端到端语音识别实践")
                .findViewById(R.id.iv_star).getVisibility() == View.VISIBLE);
    }

    @Test
    public void messagesTabShowsTipsAndNoticesByLoginStateAndMarksThemReadWhenLeft() throws Exception {
        final MainActivity main = launch().get();
        final View badge = main.findViewById(R.id.message_badge);
        main.findViewById(R.id.tab_message).performClick();
        final View messages = tab(main, 1).getView();
        final RecyclerView tips = messages.findViewById(R.id.ry_list_head);
        final RecyclerView notices = messages.findViewById(R.id.ry_list_body);
        // Logged out, three tips are shown and no notices, with the login tip text.
        await("the tips", () -> tips.getAdapter().getItemCount() == 3);
        assertEquals(0, notices.getAdapter().getItemCount());
        assertEquals("登录后才能接收到通知", ((TextView) messages.findViewById(R.id.tv_tip)).getText().toString());
        // No badge while logged out.
        assertEquals(View.GONE, badge.getVisibility());

        login(new Intent(main, LoginActivity.class), PLAIN_PHONE);
        // After login two notices are listed and the badge appears.
        await("the notices", () -> notices.getAdapter().getItemCount() == 2 && notices.getChildCount() == 2);
        assertEquals(View.GONE, messages.findViewById(R.id.ll_empty_msg).getVisibility());
        assertEquals(View.VISIBLE, badge.getVisibility());
        ImageView schedIcon = rowWithText(notices, "语音论坛开始签到").findViewById(R.id.iv_left);
        // An unread schedule notice gets the coloured schedule icon.
        assertEquals(R.drawable.ic_msg_sched, shadowOf(schedIcon.getDrawable()).getCreatedFromResId());

        // Leaving the tab and coming back marks the notices read.
        main.findViewById(R.id.tab_sched).performClick();
        main.findViewById(R.id.tab_message).performClick();
        await("the notices drawn as read", () -> notices.getChildCount() == 2 && badge.getVisibility() == View.GONE);
        ImageView readIcon = rowWithText(notices, "语音论坛开始签到").findViewById(R.id.iv_left);
        ImageView readNotice = rowWithText(notices, "午餐安排").findViewById(R.id.iv_left);
        // Read notices get the gray icons and the badge goes away.
        assertEquals(R.drawable.ic_msg_sched_gray, shadowOf(readIcon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_msg_notice_gray, shadowOf(readNotice.getDrawable()).getCreatedFromResId());
        // The read state is kept across a restart.
        final MainActivity restarted = launch().get();
        final RecyclerView shownAgain = tab(restarted, 1).getView().findViewById(R.id.ry_list_body);
        await("the notices after a restart", () -> shownAgain.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, restarted.findViewById(R.id.message_badge).getVisibility());

        rowWithText(tips, "展区地图").findViewById(R.id.fram_view).performClick();
        // The tip's click starts its web page through the application, so the intent is read from
        // there.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("展区地图", web.getStringExtra("tag_title"));
        assertEquals(server.baseUrl() + "/api/files/tip.html?id=map", web.getStringExtra("tag_url"));
        assertEquals("展区地图", ((TextView) open(WebActivity.class, web).findViewById(R.id.bar_tv_title)).getText().toString());
    }

    @Test
    public void messagesTabTellsALoggedInUserWithoutNotices() throws Exception {
        // A user saved directly with token "expired" counts as logged in, so the tab shows the
        // no-notices text instead of the login tip.
        User expired = new User();
        expired.uid = "u1";
        expired.token = "expired";
        UserSession.saveUser(expired);
        final MainActivity main = launch().get();
        main.findViewById(R.id.tab_message).performClick();
        final TextView tip = tab(main, 1).getView().findViewById(R.id.tv_tip);
        await("the empty text", () -> "未收到通知~".equals(tip.getText().toString()));
    }

    @Test
    public void mineTabShowsTheTicketAndCopiesTheOrder() throws Exception {
        final MainActivity main = launch().get();
        main.findViewById(R.id.tab_mine).performClick();
        final View mine = tab(main, 2).getView();
        // Logged out, the mine tab shows its login panel.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.lay_no_login).getVisibility());

        mine.findViewById(R.id.btn_login).performClick();
        // The tab's login button starts the login screen, which logs in with the ticket phone.
        login(shadowOf(main).getNextStartedActivity(), TICKET_PHONE);
        await("the ticket", () -> mine.findViewById(R.id.cv_has_ticket).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mine.findViewById(R.id.lay_no_login).getVisibility());
        String shown = texts(mine.findViewById(R.id.cv_has_ticket));
        // The ticket card shows the ticket type, the holder, the order number, the order time and
        // the phone.
        assertTrue(shown, shown.contains("VIP票|张三|") && shown.contains("201910240001|")
                && shown.contains("2019-09-01 10:05:12|") && shown.contains(TICKET_PHONE + "|"));
        assertNotNull(((ImageView) mine.findViewById(R.id.ic_qrcode)).getDrawable());

        // A long press on the order number copies it to the clipboard.
        mine.findViewById(R.id.tv_order_num).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("201910240001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void mineTabMasksTheMobileOfAUserWithoutTicketAndChangesUser() throws Exception {
        final MainActivity main = launch().get();
        main.findViewById(R.id.tab_mine).performClick();
        final View mine = tab(main, 2).getView();
        login(new Intent(main, LoginActivity.class), PLAIN_PHONE);
        await("no ticket", () -> mine.findViewById(R.id.lay_no_ticket).getVisibility() == View.VISIBLE);
        // The mobile number is shown with its middle four digits as '*', keeping the first three
        // and last four.
        assertEquals("139****0002", ((TextView) mine.findViewById(R.id.tv_nike_name)).getText().toString());
        mine.findViewById(R.id.btn_change_user).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the logout", () -> !UserSession.isLoggedIn());
        // Changing user logs out and opens the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        await("the login panel", () -> mine.findViewById(R.id.lay_no_login).getVisibility() == View.VISIBLE);
    }

    @Test
    public void loginChecksInputCountsDownAndAcceptsOnlyTheServersCode() throws Exception {
        final MainActivity main = launch().get();
        tab(main, 2).getView().findViewById(R.id.btn_login).performClick();
        final LoginActivity login = open(LoginActivity.class, shadowOf(main).getNextStartedActivity());
        EditText phone = login.findViewById(R.id.et_input_phone);
        EditText code = login.findViewById(R.id.et_input_v_code);
        final TextView send = login.findViewById(R.id.btn_send_vcode);
        // The phone is checked before the code: an empty phone gives the phone toast.
        click(login.findViewById(R.id.btn_login));
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        phone.setText(PLAIN_PHONE);
        click(login.findViewById(R.id.btn_login));
        // With a phone but no code, the code toast follows.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        click(send);
        // After sending, the button counts down and shows 50 to 59 seconds, e.g. "59s", and stays
        // disabled.
        await("the countdown", () -> send.getText().toString().matches("5\\ds"));
        assertFalse(send.isEnabled());
        code.setText("wrong");
        click(login.findViewById(R.id.btn_login));
        // A wrong code is refused by the server, and its toast is shown.
        await("the server's refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserSession.isLoggedIn());

        // The code the stub recorded for the phone is the only one it accepts.
        code.setText(server.api.lastCode(PLAIN_PHONE));
        login.findViewById(R.id.btn_login).performClick();
        await("the login", () -> login.isFinishing());
        assertTrue(UserSession.isLoggedIn());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsListsAppsOpensTheMarketAndLogsOut() throws Exception {
        final MainActivity main = launch().get();
        login(new Intent(main, LoginActivity.class), PLAIN_PHONE);
        main.findViewById(R.id.tab_mine).performClick();
        tab(main, 2).getView().findViewById(R.id.btn_setting).performClick();
        final SettingActivity settings = open(SettingActivity.class, shadowOf(main).getNextStartedActivity());
        final LinearLayout apps = settings.findViewById(R.id.ll_recommend);
        // The recommended list is built into six child views.
        await("the apps", () -> apps.getChildCount() == 6);
        assertEquals("语音输入法|说话就能打字|", texts(apps.getChildAt(0)).replace("下载|", ""));
        // The child at 1 is 1 pixel high, a separator between the app rows.
        assertEquals(1, apps.getChildAt(1).getLayoutParams().height);
        assertNotNull(((ImageView) apps.getChildAt(0).findViewById(R.id.iv_app_icon)).getDrawable());
        apps.getChildAt(0).findViewById(R.id.btn_download).performClick();
        // Download opens the market page for the app's package.
        assertEquals("market://details?id=com.example.voiceinput",
                shadowOf(settings).getNextStartedActivity().getDataString());

        View logout = settings.findViewById(R.id.btn_logout);
        // The logout button is shown only while logged in.
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the snackbar", () -> texts(settings.getWindow().getDecorView()).contains("已退出登录"));
        assertFalse(UserSession.isLoggedIn());
        // After logout the snackbar shows and the button is hidden.
        assertEquals(View.GONE, logout.getVisibility());
    }

    @Test
    public void webPageLoadsTitlesGoesBackShowsErrorsAndHandsOutSchemes() throws Exception {
        final MainActivity main = launch().get();
        await("the schedule", () -> rowWithText(currentList(main), "多语种语音合成") != null);
        rowWithText(currentList(main), "多语种语音合成").performClick();
        // The entry page is built as a SchedContentActivity, which is a WebActivity.
        WebActivity web = open(SchedContentActivity.class, shadowOf(main).getNextStartedActivity());
        WebView view = ((WebViewLayout) web.findViewById(R.id.webview)).getWebView();
        ShadowWebView shadow = shadowOf(view);
        assertEquals(server.baseUrl() + "/api/files/talk.html?id=v202", shadow.getLastLoadedUrl());
        // A title from the page replaces the bar's title.
        shadow.getWebChromeClient().onReceivedTitle(view, "议程详情");
        assertEquals("议程详情", ((TextView) web.findViewById(R.id.bar_tv_title)).getText().toString());

        // Page dialogs are answered, so the page's script goes on: an alert is confirmed, a confirm refused.
        final List<Boolean> answers = new ArrayList<>();
        assertTrue(shadow.getWebChromeClient().onJsAlert(view, server.baseUrl(), "hi",
                new JsResult(result -> answers.add(result.getResult()))));
        assertEquals("[true]", answers.toString());
        JsResult confirm = new JsResult(result -> answers.add(result.getResult()));
        assertTrue(shadow.getWebChromeClient().onJsConfirm(view, server.baseUrl(), "ok?", confirm));
        // The confirm was answered with cancel.
        assertTrue(shadowOf(confirm).wasCancelled());

        shadow.setCanGoBack(true);
        // While the page can go back, back goes back in the page once and keeps the screen open.
        web.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(web.isFinishing());

        // A load error shows the reload button; its click reloads the page.
        shadow.getWebViewClient().onReceivedError(view, -2, "offline", server.baseUrl());
        View reload = web.findViewById(R.id.btn_reload);
        assertTrue(reload.isShown());
        reload.performClick();
        assertEquals(1, shadow.getReloadInvocations());

        // A tel: link is handed to an activity with that URI and true is returned; the server's
        // own URL returns false, so the web view loads it.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        assertEquals("tel:10086", shadowOf(web).getNextStartedActivity().getDataString());
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(view, server.baseUrl()));

        // A page with its own title and sharing shares the title and the URL.
        WebActivity titled = open(WebActivity.class, new Intent(web, WebActivity.class).putExtra("tag_title", "展区地图")
                .putExtra("tag_url", server.baseUrl()).putExtra("tag_share_url", true));
        titled.findViewById(R.id.iv_bar_share).performClick();
        Intent shared = shadowOf(titled).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("展区地图\n" + server.baseUrl(), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pushAliasIsSetOnLoginAndDeletedOnLogout() throws Exception {
        // Debug logging makes the push results appear under the "1024_ym" tag; it is a static
        // switch, so finally turns it off again.
        DebugLog.setDebugEnabled(true);
        try {
            final MainActivity main = launch().get();
            login(new Intent(main, LoginActivity.class), PLAIN_PHONE);
            // Logging out right after login should delete the alias that login set.
            UserSession.logout(main);
            String log = "";
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("1024_ym")) {
                log += item.msg + "\n";
            }
            assertTrue(log, log.contains("push setAlias result:true") && log.contains("push deleteAlias result:true"));
        } finally {
            DebugLog.setDebugEnabled(false);
        }
    }
}
