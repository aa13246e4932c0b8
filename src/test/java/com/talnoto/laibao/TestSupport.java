package com.talnoto.laibao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import com.talnoto.laibao.service.ConnectService;
import com.talnoto.laibao.ui.login.LoginActivity;
import com.talnoto.laibao.util.SpUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import server.StubServer;

/**
 * Runs the app against the server stand-in on this machine, as the start does, and drives the
 * real login screen.
 */
public class TestSupport {
    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    /** Starts the stand-in (once) and points the app's setting at it. */
    public static void useStandIn() {
        StubServer.start();
        SpUtil.saveOrUpdate("const.server", StubServer.HOST);
        // Each test is a new start of the app: FileProvider's static roots name an earlier test's folders.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper and the io threads run until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    public static void waitForToast(final String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A new account name for each call. */
    public static String newAccount() {
        return "user" + System.nanoTime() % 1000000 + "_" + ACCOUNTS.incrementAndGet();
    }

    public static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The login screen with the account, the password and the check code it got filled in. */
    public static LoginActivity loginScreen(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.account, account);
        fill(login, R.id.password, password);
        // So that the wait sees this request's toast, not an earlier log-in's.
        ShadowToast.reset();
        login.findViewById(R.id.get_code).performClick();
        waitForToast("验证码已发送");
        fill(login, R.id.code, StubServer.lastCode(account));
        return login;
    }

    /** Logs the registered account in through the login screen; answers the finished screen. */
    public static LoginActivity logIn(String account) {
        LoginActivity login = loginScreen(account, "secret");
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        return login;
    }

    /** Registers the account with its check code through the login screen. */
    public static LoginActivity register(String account, String password) {
        LoginActivity login = loginScreen(account, password);
        login.findViewById(R.id.register).performClick();
        waitForToast("注册成功，请登录");
        return login;
    }

    /**
     * Runs the chat connection the last log-in started (Robolectric runs no service by itself; the
     * map's location client starts services of its own).
     */
    public static ServiceController<ConnectService> connect() {
        Intent started = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (ConnectService.class.getName().equals(i.getComponent().getClassName())) {
                started = i;
            }
        }
        return Robolectric.buildService(ConnectService.class, started).create().startCommand(0, 1);
    }

    /** Registers and logs in a new account; answers the intent that opens the main screen. */
    public static Intent logInNewUser() {
        useStandIn();
        String account = newAccount();
        final LoginActivity login = register(account, "secret");
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals("com.talnoto.laibao.ui.main.MainActivity", main.getComponent().getClassName());
        return main;
    }
}
