/*
 * Keeps the user's uid and token, starred course ids, message ids and a red-badge flag in
 * PrefsHelper. login and logout also register or remove a push alias and broadcast a login-state
 * change.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.aisched.MainApplication;
import com.iflytek.aisched.ui.bean.User;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.util.HashSet;
import java.util.Set;

public class UserSession {
    /**
     * Created when the class first loads, so the application context must already be available
     * before any method here is used.
     */
    private static PrefsHelper prefs = new PrefsHelper(MainApplication.getAppContext());

    public static void clearUser() {
        // Writing empty strings, rather than removing the keys, is enough for isLoggedIn to report
        // false.
        saveUid("");
        saveToken("");
    }

    public static void sendNewMsgBroadcast(Context ctx) {
        //发送更改红点广播
        Intent intent = new Intent();
        intent.setAction("com.iflytek.sched.newmsg");
        ctx.sendBroadcast(intent);
    }

    public static void login(final Context context, User user) {
        saveUser(user);
        sendLoginStateBroadcast(context);
        //友盟推送 设置别名
        PushAgent.getInstance(context).setAlias(UserSession.getUser().uid, UserSession.getUser().type, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean b, String s) {
                DebugLog.info("1024_ym", "push setAlias result:" + b + "   message:" + s);
            }
        });
    }

    public static void saveUser(User user) {
        saveUid(user.uid);
        saveToken(user.token);
    }

    public static void addStar(String courseId) {
        if (TextUtils.isEmpty(courseId)) return;
        // The set read from prefs is copied before it is changed, because SharedPreferences sets
        // must not be modified. Adding an id that is already present leaves the set unchanged.
        Set<String> source = prefs.get("star", new HashSet<>());
        Set<String> copy = new HashSet<>(source);
        copy.add(courseId);
        prefs.put("star", copy);
    }

    public static void setRedBadge(boolean hasRedPoint) {
        //红点
        prefs.put("red_badge", hasRedPoint);
    }

    public static void sendLoginStateBroadcast(Context ctx) {
        //发送更改登入态
        Intent intent = new Intent();
        intent.setAction("com.iflytek.sched.login_state_change");
        ctx.sendBroadcast(intent);
    }

    public static void removeStar(String courseId) {
        if (TextUtils.isEmpty(courseId)) return;
        Set<String> source = prefs.get("star", new HashSet<>());
        Set<String> copy = new HashSet<>(source);
        copy.remove(courseId);
        prefs.put("star", copy);
    }

    public static boolean isLoggedIn() {
        // Logged in means the stored uid is not empty; the token is not checked.
        return !TextUtils.isEmpty(getUser().uid);
    }

    public static User getUser() {
        // Builds a new User on every call from the stored token and uid, with empty strings for
        // either one that was never saved.
        User user = new User();
        user.token = prefs.get("token", "");
        user.uid = prefs.get("uid", "");
        return user;
    }

    public static void logout(final Context context) {
        // The alias is removed before clearUser runs, so the stored uid is still present for this
        // call.
        PushAgent.getInstance(context).deleteAlias(UserSession.getUser().uid, UserSession.getUser().type, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean b, String s) {
                DebugLog.info("1024_ym", "push deleteAlias result:" + b + "   message:" + s);
            }
        });
        clearUser();
        sendLoginStateBroadcast(context);
    }

    public static boolean isStarred(String courseId) {
        if (TextUtils.isEmpty(courseId)) return false;
        // Reads without copying, because it only tests membership.
        return prefs.get("star", new HashSet<>()).contains(courseId);
    }

    public static void addMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) return;
        Set<String> source = prefs.get("msg", new HashSet<>());
        // Uses the same copy-then-write steps as addStar, under the msg key.
        Set<String> copy = new HashSet<>(source);
        copy.add(messageId);
        prefs.put("msg", copy);
    }

    public static boolean hasRedBadge() {
        return prefs.get("red_badge", false);
    }

    public static boolean hasMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) return false;
        return prefs.get("msg", new HashSet<>()).contains(messageId);
    }

    private static void saveUid(String uid) {
        prefs.put("uid", uid);
    }

    private static void saveToken(String token) {
        prefs.put("token", token);
    }
}
