/*
 * Keeps a raw TCP connection to the chat server for a session. It sends the session string, pings
 * every 110 seconds, collects text until braces balance, and turns each complete JSON message into
 * an in-app broadcast chosen by the path in its text. One connect task runs on a two-thread pool.
 * A socket error schedules a reconnect after a delay that doubles with each attempt, and onDestroy
 * closes the socket and disposes both timers. Volatile flags coordinate the reading thread, the
 * RxJava timer threads and the main thread.
 */
package com.talnoto.laibao.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.talnoto.laibao.App;
import com.talnoto.laibao.exception.SessionException;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.service.bean.ChatBean;
import com.talnoto.laibao.service.bean.DeleteGoodBean;
import com.talnoto.laibao.service.bean.ScenarioBean;
import com.talnoto.laibao.service.bean.UserExchangeBean;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ConnectService extends Service {
    private static final String TAG = "ConnectService";
    /**
     * The first reconnect delay in seconds; mReConnectTime doubles from it on each attempt and
     * returns to it after a successful connect.
     */
    public static final int TIMES = 10;
    public int mReConnectTime = TIMES;
    private static final int PING_INTERVAL = 110;
    StringBuilder mStringBuilder;

    public static final int NOTIFY_ID_EXCHANGE_RESULT = 1;
    String ip;
    int port;
    String session;
    volatile boolean isUserLogin;
    boolean isServiceWorking;
    Writer mOutput;
    Reader mInput;
    volatile Socket socket;
    /**
     * Counts of '{' and '}' seen since the buffer was last reset; equal counts mark a complete
     * message.
     */
    int leftCounts, rightCount;
    volatile Disposable mPingTimerDisable, mReConnectDisable;
    volatile boolean isThreadRun, isReConnecting, isTimerWork;
    ExecutorService mExecutorService;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called with: flags = [" + flags + "], startId = [" + startId + "]");
        // substring(2) drops the first two characters of the value ServiceBuilder.url returns, and
        // the rest is used as the host.
        ip = ServiceBuilder.url("//chat.example").substring(2);
        port = 8072;
        session = intent.getStringExtra("CONST.SESSTION");
        // Without a session there is nothing to send on connect, so the service stops.
        if (TextUtils.isEmpty(session)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        isUserLogin = intent.getBooleanExtra("const.extra.bool", false);
        // Only the first start with a session creates the pool and the connect task; later starts
        // only update session and isUserLogin.
        if (!isServiceWorking && session != null) {
            isServiceWorking = true;
            mExecutorService = Executors.newFixedThreadPool(2);
            mStringBuilder = new StringBuilder();
            mExecutorService.execute(connectTask);
        }
        return START_NOT_STICKY;
    }

    Runnable connectTask = new Runnable() {

        @Override
        public void run() {
            // Only one connect task may run at a time; a second submission while one is reading
            // returns at once.
            if (isThreadRun) {
                return;
            }
            isThreadRun = true;
            try {
                connectSocket();
                mReConnectTime = TIMES;
                Log.d(TAG, "connectTask  session sent");
                // The session string is the first thing written, with no newline, before the pings
                // start.
                mOutput.write(session);
                mOutput.flush();
                pingTimerTask(PING_INTERVAL);
                loopSocket();
            }catch (IOException e){
                if (isUserLogin){
                    reconnectTask();
                }
            }catch (SessionException e) {
                stopSelf();
            } catch (Exception e) {
                Log.e(TAG, "run: ", e);
            } finally {
                // This runs after reconnectTask has scheduled its timer, so socket is null by the
                // time the timer fires and the new connect task goes ahead.
                isThreadRun = false;
                release();
                Log.d(TAG, "Thread will be stop and release all resource");
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called");
        // Closing the socket wakes the read thread with a socket error, which must not reconnect.
        isUserLogin = false;
        release();
        // initData clears isServiceWorking, so a later onStartCommand can create a new pool.
        initData();
        if (mPingTimerDisable != null) {
            mPingTimerDisable.dispose();
        }
        if (mReConnectDisable != null) {
            mReConnectDisable.dispose();
        }
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            // shutdownNow interrupts the pool threads.
            mExecutorService.shutdownNow();
        }
    }

    /**
     * Called from the connect task's finally block and from onDestroy; nulling mOutput also makes
     * the next ping tick stop its timer.
     */
    void release() {
        Log.d(TAG, "release() called");
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "release: ", e);
        } finally {
            mInput = null;
            mOutput = null;
            socket = null;
        }
    }

    private void initData() {
        session = null;
        isServiceWorking = false;
        isThreadRun = false;
        isReConnecting = false;
        isTimerWork = false;
    }

    /**
     * Needs connectSocket to have run first so that mInput is set.
     */
    void loopSocket() throws Exception {
        char[] cache = new char[4096];
        initBuffer();
        // read blocks, and the loop ends once isThreadRun is cleared or the socket closes. The
        // server closing it ends the loop as a socket error, so the connect task reconnects.
        while (isThreadRun && (socket == null || !socket.isClosed())) {
            int i = mInput.read(cache);
            // read returns -1 at the end of the stream; turning that into a SocketException routes
            // it to connectTask's IOException branch, which reconnects.
            if (i < 0) {
                throw new SocketException("Connection closed by server");
            }
            if (i < 1) {
                continue;
            }
            // Only the i characters just read are passed on, because the rest of cache still holds
            // older data.
            char[] subCharArray = Arrays.copyOfRange(cache, 0, i);
            deliverResult(concatString(subCharArray));
        }
    }

    // A message counts as complete once its opening and closing braces balance
    boolean concatString(char[] value) throws SessionException {
        String tmp = new String(value);
        // The whole chunk must equal this text exactly; it is checked before appending, so it
        // never reaches the buffer.
        if (tmp.equals("Server connect failed!")) {
            throw new SessionException("Server connect failed!");
        }
        mStringBuilder.append(tmp);
        // Example: a chunk {"a":{ makes the counts 2 and 0, so the buffer waits; a following }}
        // brings both to 2 and the buffer is delivered. Braces inside string values are counted
        // too.
        for (char aValue : value) {
            if (aValue == '{') {
                leftCounts++;
            }
            if (aValue == '}') {
                rightCount++;
            }
        }
        return leftCounts == rightCount;
    }

    /**
     * Does nothing while a message is incomplete, so chunks keep gathering in mStringBuilder.
     */
    void deliverResult(boolean isComplete) {
        final String result = mStringBuilder.toString();
        if (isComplete) {
            Log.d(TAG, "deliverResult: " + result);
            // Routes by the first of these path strings found anywhere in the text, checked in
            // this order; a message that matches none is dropped. Each broadcast is limited to
            // this app's package.
            if (result.contains("user/exchange")) {
                UserExchangeBean bean = App.get().getGson().fromJson(result, UserExchangeBean.class);
                final Intent i = new Intent("com.const.brocast_user_exchange");
                i.setPackage(getPackageName());
                i.putExtra("const.extra.data", bean);
                sendBroadcast(i);
            } else if (result.contains("Set/Notes")) {
                ChatBean bean = App.get().getGson().fromJson(result, ChatBean.class);
                final Intent i = new Intent("ACTION_CHAT_MESSAGE");
                i.setPackage(getPackageName());
                i.putExtra("const.extra.data", bean.getData());
                sendBroadcast(i);
            }else if (result.contains("Delete/Goods")){
                DeleteGoodBean bean = App.get().getGson().fromJson(result, DeleteGoodBean.class);
                final Intent i = new Intent("ACTION_DETELE_GOOD");
                i.setPackage(getPackageName());
                i.putExtra("const.extra.int", bean.getGuid());
                sendBroadcast(i);
            }else if (result.contains("Set/Scenario")){
                ScenarioBean bean = App.get().getGson().fromJson(result, ScenarioBean.class);
                final Intent i = new Intent("ACTION_CHANGE_MEDIA");
                i.setPackage(getPackageName());
                i.putExtra("const.extra.data", bean.getData());
                sendBroadcast(i);
            }
            // Resets the buffer and counts after every complete message, whether or not it was
            // routed.
            initBuffer();
        }
    }

    void initBuffer() {
        mStringBuilder = new StringBuilder();
        leftCounts = rightCount = 0;
    }

    void connectSocket() throws IOException {
        // Clearing isReConnecting here lets the next failure schedule a new reconnect, including a
        // failure of this connect.
        isReConnecting = false;
        socket = new Socket();
        // Waits up to 5 seconds for the server to accept, then throws an IOException.
        socket.connect(new InetSocketAddress(ip, port), 5 * 1000);
        // The reader and the writer both use the platform's default charset.
        mInput = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        mOutput = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
    }

    /**
     * second is the number of seconds between pings.
     */
    void pingTimerTask(int second) {
        // One timer at a time. The first ping goes out 110 seconds after subscribing, and the
        // timer disposes itself once output is gone or a write fails, so the next connection
        // starts another.
        if (!isTimerWork) {
            isTimerWork = true;
            Observable.interval(second, TimeUnit.SECONDS)
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            mPingTimerDisable = d;
                        }

                        @Override
                        public void onNext(Long value) {
                            Log.d(TAG, "pingTimerTask onNext: " + value);
                            try {
                                if (mOutput == null) {
                                    isTimerWork = false;
                                    mPingTimerDisable.dispose();
                                } else {
                                    // Each ping is a newline-terminated JSON object with the path
                                    // connect/ping.
                                    mOutput.write("{\"path\":\"connect/ping\"}\n");
                                    mOutput.flush();
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "pingTimerTask onNext: ", e);
                                isTimerWork = false;
                                mPingTimerDisable.dispose();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "pingTimerTask onError: ", e);

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Schedules one connect attempt after mReConnectTime seconds and then doubles the delay,
     * giving 10, 20, 40 seconds and so on until a connect succeeds and connectTask resets it to
     * 10. isReConnecting blocks a second schedule until connectSocket clears it.
     */
    public void reconnectTask() {
        Log.d(TAG, "reconnectTask() called reset time " + mReConnectTime);
        if (isReConnecting) {
            return;
        }
        isReConnecting = true;
        Observable.timer(mReConnectTime, TimeUnit.SECONDS)
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        mReConnectDisable = disposable;
                    }
                })
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Long value) {
                        Log.d(TAG, "reconnectTask() accept() called with: aLong = [" + value + "]");
                        // Starts a new connect task only if no socket exists, which is the state
                        // release leaves after a failure.
                        if (socket == null) {
                            mExecutorService.execute(connectTask);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, " reconnectTask onError: ", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // The delay is doubled after scheduling, so the timer just created uses the old value.
        mReConnectTime *= 2;
    }
}
