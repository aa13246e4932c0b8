package com.talnoto.laibao;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talnoto.laibao.entity.LoginEntity;
import com.talnoto.laibao.manager.FriendManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.service.ConnectService;
import com.talnoto.laibao.ui.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/** An owner with a media and a friend who favourited the owner, made through the app's IService. */
public class TwoAccounts {
    public String owner, friend;
    public LoginEntity ownerLogin, friendLogin;
    public int media;
    private Intent service;
    private ServiceController<ConnectService> connection;

    public static TwoAccounts make() {
        // A fresh process holds no friends of earlier accounts.
        FriendManager.getInstance().getFriendsLikeMe().clear();
        TwoAccounts t = new TwoAccounts();
        TestSupport.logInNewUser();
        t.owner = UserManager.getInstance().getUserEntity().getNickname();
        t.ownerLogin = UserManager.getInstance().getLoginEntity();
        Map<String, Object> media = new HashMap<>();
        media.put("sname", "小店");
        media.put("description", "欢迎");
        t.media = Integer.parseInt(ServiceBuilder.getService().newMedia(media).blockingFirst());
        TestSupport.logInNewUser();
        t.friend = UserManager.getInstance().getUserEntity().getNickname();
        t.friendLogin = UserManager.getInstance().getLoginEntity();
        t.like(t.friendLogin, t.ownerLogin);
        return t;
    }

    /** Sent by the other account's app, with its session. */
    public static String as(LoginEntity who, Callable<Observable<String>> call) {
        LoginEntity me = UserManager.getInstance().getLoginEntity();
        UserManager.getInstance().setLoginEntity(who);
        try {
            return call.call().blockingFirst();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            UserManager.getInstance().setLoginEntity(me);
        }
    }

    /** MediaDetectActivity's favourite. */
    public void like(LoginEntity user, LoginEntity owner) {
        Map<String, Object> args = new HashMap<>();
        args.put("sname", "user/friend");
        args.put("iGuid", user.getGuid());
        args.put("oGuid", owner.getGuid());
        as(user, () -> ServiceBuilder.getService().tryConnect(args));
    }

    /** ChatFromMediaActivity's note on the media. */
    public void note(LoginEntity from, LoginEntity to, String text) {
        Map<String, Object> args = new HashMap<>();
        args.put("data", text);
        args.put("ScenID", media);
        args.put("oAccID", to.getGuid());
        as(from, () -> ServiceBuilder.getService().sendMessage(args));
    }

    /** Logs in through the login screen; answers the main screen's intent. */
    public Intent logIn(String account) {
        LoginActivity login = TestSupport.logIn(account);
        service = shadowOf(login).getNextStartedService();
        return shadowOf(login).getNextStartedActivity();
    }

    /** Runs the chat connection the log-in started, until the stand-in holds its socket. */
    public void connect() throws InterruptedException {
        connection = Robolectric.buildService(ConnectService.class, service).create().startCommand(0, 1);
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("ConnectService").stream()
                .anyMatch(l -> l.msg.contains("session sent")));
        Thread.sleep(300);
    }

    public void disconnect() {
        connection.destroy();
    }

    /** Lays the window out on a phone's screen, so lists bind their rows. */
    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
