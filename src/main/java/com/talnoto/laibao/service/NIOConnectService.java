/*
 * Keeps one TCP connection to a fixed server open for a session and turns what it receives into
 * broadcasts. onStartCommand sets up the shared buffer, thread pool and text builder once and
 * hands connectTask to the pool, which connects, writes the session string, starts a ping timer
 * and stays in loopSocket. concatString gathers chunks in mStringBuilder until the braces balance,
 * then deliverResult parses a user/exchange message and notifyUser broadcasts it within the app's
 * package. On a socket failure of a logged-in user, reconnectTask reruns connectTask after a delay
 * that doubles each try; onDestroy disposes the timers, closes the socket and stops the pool.
 */
package com.talnoto.laibao.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.talnoto.laibao.App;
import com.talnoto.laibao.service.bean.UserExchangeBean;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class NIOConnectService extends Service {

    private static final String TAG = "NIOConnectService";
    String ip;
    int port;
    /**
     * Session string from the start intent; it is written to the server as the first data after
     * each connect, and loopSocket returns at once if it is empty.
     */
    String session;
    /**
     * Read from the start intent; only when true does a socket error or an unresolved host lead to
     * reconnectTask.
     */
    volatile boolean isUserLogin;

    SocketChannel mSocketChannel;
    ByteBuffer mByteBuffer;

    /**
     * Guards the one-time setup in onStartCommand so later start commands do not build a second
     * pool or buffer; cleared in initData.
     */
    boolean isServiceWorking;
    /**
     * Keeps connectTask from running twice at once and keeps loopSocket reading; cleared in
     * connectTask's finally block and in initData.
     */
    volatile boolean isThreadRun;
    volatile boolean isTimerWork;

    ExecutorService mExecutorService;
    /**
     * Reconnect delay in seconds, doubled by each reconnectTask call and reset to TIMES once a
     * connect succeeds.
     */
    public int mReConnectTime = TIMES;
    /**
     * True while a reconnect timer is pending, so repeated failures schedule only one;
     * connectSocket clears it when the next attempt starts.
     */
    volatile boolean isReConnecting;

    volatile Disposable mPingTimerDisable;
    volatile Disposable mReConnectDisable;

    /**
     * Holds received text across chunks until its braces balance; leftCounts and rightCount are
     * the running counts of '{' and '}' bytes in it.
     */
    StringBuilder mStringBuilder;
    int leftCounts;
    int rightCount;
    public static final int TIMES = 10;

    public static final int NOTIFY_ID_EXCHANGE_RESULT = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called with: flags = [" + flags + "], startId = [" + startId + "]");
        ip = "app-server.example";
        port = 8072;
        // Session and login flag are read again on every start command, but only the first one
        // that carries a session sets up the connection.
        session = intent.getStringExtra("CONST.SESSTION");
        isUserLogin = intent.getBooleanExtra("const.extra.bool", false);
        if (!isServiceWorking && session != null) {
            isServiceWorking = true;
            // One 4096-byte buffer serves the session write and the incoming reads.
            mByteBuffer = ByteBuffer.allocate(4096);
            mExecutorService = Executors.newFixedThreadPool(4);
            mStringBuilder = new StringBuilder();
            mExecutorService.execute(connectTask);
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it, so this
        // method is not called with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Starts a repeating ping every given number of seconds, written on an io scheduler thread; it
     * disposes itself when the socket is gone or a write fails.
     */
    void pingTimer(int second) {
        // The flag lets only one interval timer run. It is cleared when the timer disposes itself,
        // so the next connection starts another, and in initData.
        if (!isTimerWork) {
            isTimerWork = true;
            Observable.interval(second, TimeUnit.SECONDS)
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            // Stored so onNext and onDestroy can dispose the timer.
                            mPingTimerDisable = disposable;
                        }
                    })
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Long value) {
                            Log.d(TAG, "onNext: " + value);
                            try {
                                if (mSocketChannel == null) {
                                    isTimerWork = false;
                                    mPingTimerDisable.dispose();
                                } else {
                                    // A buffer of its own, as the read loop holds mByteBuffer.
                                    mSocketChannel.write(ByteBuffer.wrap("{\"path\":\"connect/ping\"}\n".getBytes()));
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "onNext: ", e);
                                isTimerWork = false;
                                mPingTimerDisable.dispose();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }


    Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            if (!isThreadRun) {
                isThreadRun = true;
                try {
                    connectSocket();
                    mReConnectTime = TIMES; // when socket connect success , reset the time ,so reconnect dont need counts millis
                    Log.d(TAG, "connectTask  session sent");
                    // The session bytes go through the shared buffer: put, flip to read mode,
                    // write, then clear so loopSocket reads into an empty buffer.
                    mByteBuffer.put(session.getBytes());
                    mByteBuffer.flip();
                    mSocketChannel.write(mByteBuffer);
                    mByteBuffer.clear();
                    // Ping every 110 seconds while this connection lives; loopSocket then keeps
                    // this pool thread reading until the connection ends.
                    pingTimer(110);
                    loopSocket();
                } catch (SocketException | UnresolvedAddressException connectSocketE) {
                    Log.e(TAG, "run: ", connectSocketE);
                    // Only socket errors and a host not found retry. A session error stops the
                    // service, and any other exception just ends the thread.
                    if (isUserLogin) reconnectTask(); // when socket error ,  need reConnect
                } catch (SessionException sessionE) {
                    Log.e(TAG, "run: ", sessionE);
                    stopSelf();             //when session error ,should close self
                } catch (Exception e) {
                    Log.e(TAG, "run: ", e);
                } finally {
                    isThreadRun = false;
                    release();             //the thread ends here, so close the socket
                    Log.d(TAG, "Thread will be stop and release all resource");
                }
            }
        }
    };

    /**
     * Schedules one connectTask after mReConnectTime seconds. When the timer fires, connectTask's
     * finally block has already run release(), so a null socket means try again, while a non-null
     * one means another attempt connected and this one is dropped.
     */
    public void reconnectTask() {
        Log.d(TAG, "reconnectTask() called reset time " + mReConnectTime);
        if (!isReConnecting) {
            isReConnecting = true;
            Observable.timer(mReConnectTime, TimeUnit.SECONDS)
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            mReConnectDisable = disposable;
                        }
                    })
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            Log.d(TAG, "accept() called with: aLong = [" + aLong + "]");
                            if (mSocketChannel == null)
                                mExecutorService.execute(connectTask);
                        }
                    });
            // Doubled right after scheduling, so the pending wait keeps the old value; starting
            // from 10, failures wait 10, then 20, then 40 seconds.
            mReConnectTime *= 2;
        }
    }

    /**
     * Clears isReConnecting first so a failure of this attempt can schedule the next one; connect
     * throws UnresolvedAddressException when the host cannot be resolved.
     */
    void connectSocket() throws IOException {
        isReConnecting = false;
        mSocketChannel = SocketChannel.open();
        mSocketChannel.connect(new InetSocketAddress(ip, port));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Disposes both timers so neither pings nor reconnects afterwards, closes the socket, resets
     * flags and the assembly buffer, and shutdownNow interrupts the pool thread.
     */
    @Override
    public void onDestroy() {
        if (null != mPingTimerDisable) {
            mPingTimerDisable.dispose();
        }
        if (null != mReConnectDisable) {
            mReConnectDisable.dispose();
        }
        release();
        initData();
        initBuffer();
        if (mExecutorService != null && !mExecutorService.isShutdown())
            mExecutorService.shutdownNow();

    }

    /**
     * Closes the socket if there is one and nulls the field even when close throws; the ping and
     * reconnect timers treat null as no connection.
     */
    void release() {
        Log.d(TAG, "release() called");
        try {
            if (mSocketChannel != null)
                mSocketChannel.close();
        } catch (IOException e) {
            Log.e(TAG, "release: ", e);
        } finally {
            mSocketChannel = null;
        }
    }

    /**
     * Returns the flags to their pre-start values so a later start command can set everything up
     * again.
     */
    private void initData() {
        session = null;
        isServiceWorking = false;
        isThreadRun = false;
        isReConnecting = false;
        isTimerWork = false;
    }

    /**
     * Reads into the shared buffer, copies exactly count bytes out through a 4096-byte array that
     * matches the buffer's capacity, hands them to concatString and deliverResult, and clears the
     * buffer for the next read.
     */
    void loopSocket() throws Exception {
        if (TextUtils.isEmpty(session)) return;
        int count;
        byte[] bytes = new byte[4096];
        while (isThreadRun && (mSocketChannel != null && mSocketChannel.isOpen())) {
            count = mSocketChannel.read(mByteBuffer);
            // read returns 0 when nothing arrived, which skips the chunk, and -1 once the server
            // closed the connection, which ends the loop as a socket error so that it reconnects.
            if (count < 0) throw new SocketException("Connection closed by server");
            if (count < 1) continue;
            mByteBuffer.flip();
            mByteBuffer.get(bytes, 0, count);
            deliverResult(concatString(Arrays.copyOfRange(bytes, 0, count)));
            mByteBuffer.clear();
        }
    }

    /**
     * Appends a chunk and reports whether all braces seen since the last reset balance. Example:
     * the chunk {"a":{ gives 2 and 0, so false; a next chunk }} gives 2 and 2, so true. A chunk
     * with no braces and nothing open before it also counts as complete.
     */
    boolean concatString(byte[] value) throws SessionException {
        boolean complete = false;
        String tmp = new String(value);
        // A chunk that is exactly this text throws SessionException, which makes connectTask stop
        // the service instead of reconnecting.
        if (tmp.equals("Server connect failed!"))
            throw new SessionException("Server connect failed!");
        mStringBuilder.append(tmp);
        for (byte aValue : value) {
            if (aValue == '{') leftCounts++;
            if (aValue == '}') rightCount++;
        }
        if (leftCounts == rightCount) complete = true;

        return complete;
    }


    /**
     * Does nothing until a message is complete. Then only text containing user/exchange is parsed
     * with the app's Gson into UserExchangeBean and broadcast; every complete message, matched or
     * not, resets the builder and counts.
     */
    void deliverResult(boolean isComplete) {
        String result = mStringBuilder.toString();
        if (isComplete) {
            Log.d(TAG, "deliverResult: " + result);
            if (result.contains("user/exchange")) {
                UserExchangeBean bean = App.get().getGson().fromJson(result, UserExchangeBean.class);
                notifyUser(bean);
            } else if (result.contains("start/exchange")) {
                //do another logic
            }
            initBuffer();
        }
    }

    void initBuffer() {
        mStringBuilder = new StringBuilder();
        leftCounts = 0;
        rightCount = 0;
    }

    /**
     * setPackage limits the broadcast to receivers in this app; the bean travels as a Parcelable
     * extra through its writeToParcel.
     */
    void notifyUser(Parcelable data) {
        //通知用户
        Intent intent = new Intent("com.const.brocast_user_exchange");
        intent.setPackage(getPackageName());
        intent.putExtra("const.extra.data", data);
        sendBroadcast(intent);
    }


    /**
     * Checked exception that separates the server's failure text from socket errors, so
     * connectTask stops the service for it.
     */
    private class SessionException extends Exception {

        SessionException(String message) {
            super(message);
        }
    }
}
