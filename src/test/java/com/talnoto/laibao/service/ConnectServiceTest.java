/*
 * Checks ConnectService from four sides. A note posted to StubServer over HTTP by one account must
 * reach a second, logged-in account as an ACTION_CHAT_MESSAGE broadcast. The read buffer must
 * report a message complete only when its braces balance, and must throw SessionException on a
 * failure text. A closed socket must be reopened, with pings carrying on, and every timer must
 * stop once the service is destroyed. An unresolvable server name must lead to a scheduled
 * reconnect.
 */
package com.talnoto.laibao.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.entity.ChatRecord;
import com.talnoto.laibao.entity.LoginEntity;
import com.talnoto.laibao.exception.SessionException;
import com.talnoto.laibao.manager.ChatManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.ui.login.LoginActivity;
import com.talnoto.laibao.util.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectServiceTest {

    @Test
    public void afterLoginANoteToTheUserArrivesAsAChatBroadcast() throws Exception {
        // The first login only creates the sending account. Its LoginEntity is kept here because
        // the next login replaces UserManager's current entity.
        TestSupport.logInNewUser();
        LoginEntity other = UserManager.getInstance().getLoginEntity();

        TestSupport.useStandIn();
        // The second account registers and logs in through the login screen. The test waits for
        // LoginActivity to finish before it connects the service.
        LoginActivity login = TestSupport.register(TestSupport.newAccount(), "secret");
        login.findViewById(com.talnoto.laibao.R.id.login).performClick();
        TestSupport.waitFor(login::isFinishing);
        ServiceController<ConnectService> service = TestSupport.connect();
        // Read after the second login completes, so this is the receiving account's guid, which
        // goes into oAccID of the posted note.
        final int me = UserManager.getInstance().getLoginEntity().getGuid();
        // The fixed pause before the post gives the connection opened by connect() time to come
        // up.
        Thread.sleep(500);

        // The other account writes to the user.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + StubServer.HOST + ":8071/Domain.svc/Set/Notes/0").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("session", other.getSession());
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"oAccID\":" + me + ",\"ScenID\":5,\"data\":\"你好\"}").getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and blocks for the reply. A 200 means the server
        // accepted the note.
        assertEquals(200, c.getResponseCode());

        final Application app = RuntimeEnvironment.getApplication();
        // The broadcasts recorded by the shadow application are polled, because delivery passes
        // through the chat socket on another thread.
        TestSupport.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "ACTION_CHAT_MESSAGE".equals(i.getAction())));
        Intent chat = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "ACTION_CHAT_MESSAGE".equals(i.getAction())).findFirst().get();
        // The ChatRecord parcelled under "const.extra.data" must carry the text, with the sender's
        // guid as iAccID.
        ChatRecord note = chat.getParcelableExtra("const.extra.data");
        assertEquals("你好", note.getData());
        assertEquals(other.getGuid(), note.getIAccID());
        service.destroy();
    }

    @Test
    public void messagesCompleteWhenTheirBracesBalanceAcrossReads() throws Exception {
        // get() without create() returns the service without running onCreate, so initBuffer is
        // called by hand before concatString.
        ConnectService service = Robolectric.buildService(ConnectService.class).get();
        service.initBuffer();
        // The first read opens two braces and closes none, so concatString returns false. The
        // second read closes both, leaving 2 opened and 2 closed, so it returns true.
        assertFalse(service.concatString("{\"path\":\"Set/Notes\",\"data\":{".toCharArray()));
        assertTrue(service.concatString("\"guid\":1}}".toCharArray()));
        try {
            // A text with no braces at all, the failure message, must throw SessionException
            // instead of being buffered.
            service.concatString("Server connect failed!".toCharArray());
            fail();
        } catch (SessionException expected) {
        }
    }

    /**
     * Counts the ConnectService log lines whose message contains text. ShadowLog keeps lines for
     * the whole test, so the counts only grow.
     */
    private static long logs(String text) {
        return ShadowLog.getLogsForTag("ConnectService").stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void aClosedConnectionIsMadeAgainKeepsPingingAndEndsWithTheService() throws Exception {
        TestSupport.logInNewUser();
        // The ping and reconnect timers run on a clock the test moves.
        TestScheduler clock = new TestScheduler();
        // Every RxJava timer created on the computation scheduler now fires only when clock is
        // advanced. The finally block resets RxJavaPlugins so later tests get real schedulers
        // again.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        try {
            ServiceController<ConnectService> controller = TestSupport.connect();
            ConnectService service = controller.get();
            // Until the connect task has started its ping timer.
            TestSupport.waitFor(() -> logs("session sent") == 1);
            // The short sleep lets the subscription to the ping timer be made on the test clock
            // before time is moved.
            Thread.sleep(300);
            // This 105 seconds plus the later 110 seconds together must yield exactly two
            // "pingTimerTask onNext" lines, one for each connection.
            clock.advanceTimeBy(105, TimeUnit.SECONDS);
            // The stand-in closes a chat socket once its client stops writing.
            service.socket.shutdownOutput();
            TestSupport.waitFor(() -> service.socket == null);
            // The ping comes between the two connections, then the reconnect.
            clock.advanceTimeBy(5, TimeUnit.SECONDS);
            TestSupport.waitFor(() -> service.mPingTimerDisable.isDisposed());
            clock.advanceTimeBy(5, TimeUnit.SECONDS);
            TestSupport.waitFor(() -> logs("session sent") == 2);
            Thread.sleep(300);
            clock.advanceTimeBy(110, TimeUnit.SECONDS);
            TestSupport.waitFor(() -> logs("pingTimerTask onNext") == 2);

            // Once destroy has run and the executor has terminated, advancing TIMES seconds more
            // must not start another reconnect, so "reconnectTask() called" is still logged
            // exactly once.
            controller.destroy();
            TestSupport.waitFor(service.mExecutorService::isTerminated);
            clock.advanceTimeBy(ConnectService.TIMES, TimeUnit.SECONDS);
            assertEquals(1, logs("reconnectTask() called"));
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void aServerThatCannotBeFoundIsTriedAgain() {
        TestSupport.logInNewUser();
        // The .invalid top-level domain is reserved never to resolve, so the connect fails at
        // lookup. The test only requires that mReConnectDisable gets set.
        SpUtil.saveOrUpdate("const.server", "chat.invalid");
        ServiceController<ConnectService> service = TestSupport.connect();
        TestSupport.waitFor(() -> service.get().mReConnectDisable != null);
        service.destroy();
    }
}
