package com.talnoto.laibao.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.talnoto.laibao.manager.ActivityQueueManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.ui.login.LoginActivity;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.util.ProgressDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    /**
     * The server's whole answer to a request whose session is missing or no longer valid.
     */
    private static final String SESSION_INVALID = "SessionInvalid";

    protected CompositeDisposable mDisposable = new CompositeDisposable();

    protected abstract int getLayoutId();

    protected abstract void afterCreate(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        afterCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        mDisposable.dispose();
        super.onDestroy();
    }

    public void addDisposable(Disposable disposable) {
        mDisposable.add(disposable);
    }

    /** Registers a receiver of this app's own broadcasts, which other apps cannot reach. */
    public void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
    }

    public void showProgress(boolean show) {
        if (show) {
            ProgressDialog.show(this);
        } else {
            ProgressDialog.dismiss();
        }
    }

    /**
     * True when the response says the session is gone: the user is logged out and sent to the
     * login screen. Callers may run on any thread, so the screen work is posted to the main one.
     */
    public boolean shouldLoginAgain(String response) {
        if (!SESSION_INVALID.equals(response)) {
            return false;
        }
        Log.d(TAG, "shouldLoginAgain: session invalid");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserManager.getInstance().clean();
                Toast.makeText(BaseActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(BaseActivity.this, LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        });
        return true;
    }

    public void goToMainCleanUp() {
        goToMainCleanUp(-1);
    }

    /**
     * Finishes the screens queued in ActivityQueueManager and this one, and brings the main screen
     * forward; MainActivity reads the index as the tab to show.
     */
    public void goToMainCleanUp(int index) {
        ActivityQueueManager.getInstance().finishAll();
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("const.extra.int", index);
        startActivity(i);
        finish();
    }
}
