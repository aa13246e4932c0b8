/*
 * Collects account, password and verification code, then sends one of three requests through send.
 * Each request is tagged GET_CODE, REGISTER or LOGIN so the single string handler knows how to
 * read the answer. A JSON answer to a log-in is parsed into a LoginEntity and goes to loadUser.
 * loadUser stores it, saves the credentials and zips four requests: the account, the user's media,
 * who likes the user and whom the user likes. Only after all four are parsed into UserManager,
 * MediaManager and FriendManager does it start ConnectService with the session, open MainActivity
 * and finish.
 */
package com.talnoto.laibao.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;
import com.talnoto.laibao.entity.Friend;
import com.talnoto.laibao.entity.LoginEntity;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.entity.UserEntity;
import com.talnoto.laibao.manager.FriendManager;
import com.talnoto.laibao.manager.MediaManager;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.IService;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.service.ConnectService;
import com.talnoto.laibao.ui.forgetPassword.ForgetPasswordActivity;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.util.SpUtil;
import com.talnoto.laibao.util.rx.RxUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function4;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Account, password and check code: gets a code, registers, or logs in. After a log-in the
 * account, the user's media and favourites are loaded, the chat connection starts and the main
 * screen opens.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";
    /**
     * Tags handed to send, so onNext can tell which kind of answer to expect.
     */
    private static final int GET_CODE = 0, REGISTER = 1, LOGIN = 2;
    private EditText account, password, code;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        account = findViewById(R.id.account);
        password = findViewById(R.id.password);
        code = findViewById(R.id.code);
        // The last successful log-in is filled in again.
        account.setText(SpUtil.findString("const.name"));
        // Both values are saved in loadUser when a log-in answer arrives, so they return on the
        // next launch.
        password.setText(SpUtil.findString("const.password"));
        findViewById(R.id.get_code).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.forget).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The account and password map is built on every click, though only register and login
        // send it.
        String a = account.getText().toString();
        Map<String, String> args = new HashMap<>();
        args.put("sname", a);
        args.put("password", password.getText().toString());
        switch (v.getId()) {
            case R.id.forget:
                startActivity(new Intent(this, ForgetPasswordActivity.class));
                break;
            case R.id.get_code:
                // A code request needs only the account; password and code may be empty.
                if (isFilled(account)) send(ServiceBuilder.getService().getCode(a), GET_CODE);
                break;
            case R.id.register:
                // Register and login both need all three fields.
                if (isFilled(account, password, code))
                    send(ServiceBuilder.getService().register(code.getText().toString(), args), REGISTER);
                break;
            case R.id.login:
                if (isFilled(account, password, code))
                    send(ServiceBuilder.getService().login(code.getText().toString(), args), LOGIN);
                break;
        }
    }

    /**
     * Every empty field gets its error; focus ends on the last of them.
     */
    private boolean isFilled(EditText... fields) {
        // The loop visits every field instead of stopping at the first empty one, so each empty
        // field is marked.
        boolean filled = true;
        for (EditText f : fields) {
            // Clears the marker left from a previous attempt on a field that has been filled
            // since.
            f.setError(null);
            if (TextUtils.isEmpty(f.getText())) {
                f.setError("请输入");
                // Each empty field takes focus in turn, so focus ends on the last empty field.
                f.requestFocus();
                filled = false;
            }
        }
        return filled;
    }

    /**
     * A log-in answers a LoginEntity, a registration the new account's guid and a code request
     * "true"; any other answer is the server's message and is shown as it is.
     */
    private void send(Observable<String> request, final int kind) {
        showProgress(true);
        request.compose(RxUtil.<String>ioToMain()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(String value) {
                showProgress(false);
                // Only a trimmed answer starting with "{" counts as a log-in. Any other answer,
                // such as a text message, falls through and is shown as a toast.
                if (kind == LOGIN && value.trim().startsWith("{")) {
                    loadUser(App.get().getGson().fromJson(value, LoginEntity.class));
                } else if (kind == REGISTER && value.matches("[1-9]\\d*")) {
                    Toast.makeText(LoginActivity.this, "注册成功，请登录", Toast.LENGTH_SHORT).show();
                } else if (kind == GET_CODE && value.equals("true")) {
                    Toast.makeText(LoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                } else {
                    // The fallback for every unmatched answer, including a log-in answer that
                    // isn't JSON.
                    Toast.makeText(LoginActivity.this, value, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
                // The spinner is turned off on failure too; otherwise it would stay after a
                // network error.
                showProgress(false);
                Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void loadUser(final LoginEntity login) {
        showProgress(true);
        // Stored before the data loads, so it stays set even if the load below fails.
        UserManager.getInstance().setLoginEntity(login);
        // The credentials are saved as soon as a log-in answer arrives, before the data load.
        SpUtil.saveOrUpdate("const.name", account.getText().toString());
        SpUtil.saveOrUpdate("const.password", password.getText().toString());
        IService service = ServiceBuilder.getService();
        Map<String, Object> mine = new HashMap<>();
        mine.put("AccountID", login.getGuid());
        // Favourites: who likes me (oGuid is me) and whom I like (iGuid is me).
        Map<String, Object> likeMe = new HashMap<>();
        likeMe.put("sname", "user/friend");
        likeMe.put("oGuid", login.getGuid());
        Map<String, Object> myLike = new HashMap<>();
        myLike.put("sname", "user/friend");
        myLike.put("iGuid", login.getGuid());
        // zip waits for one answer from each of the four requests and calls apply once with all
        // four. If any request or parse fails, onError runs and the main screen is not opened.
        Observable.zip(service.getAccount(login.getGuid() + ""), service.listMedias(mine),
                service.getRelateList(likeMe), service.getRelateList(myLike),
                new Function4<String, String, String, String, Boolean>() {
                    @Override
                    public Boolean apply(String user, String media, String fans, String favourites) throws Exception {
                        Gson gson = App.get().getGson();
                        // A single list-of-Friend type is built once and used for both favourite
                        // lists.
                        Type friends = new TypeToken<List<Friend>>() {
                        }.getType();
                        List<UserEntity> users = gson.fromJson(user, new TypeToken<List<UserEntity>>() {
                        }.getType());
                        // An empty account list leaves UserManager's current user entity
                        // unchanged.
                        if (!users.isEmpty()) UserManager.getInstance().setUserEntity(users.get(0));
                        MediaManager.getInstance().setMyList(gson.<List<MediaEntity>>fromJson(media,
                                new TypeToken<List<MediaEntity>>() {
                                }.getType()));
                        FriendManager.getInstance().setFriendsLikeMe(gson.<List<Friend>>fromJson(fans, friends));
                        FriendManager.getInstance().setFriendsMyLike(gson.<List<Friend>>fromJson(favourites, friends));
                        // The value carries nothing. Reaching onNext means all four answers were
                        // parsed and stored.
                        return true;
                    }
                })
                .compose(RxUtil.<Boolean>ioToMain())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Boolean value) {
                        Intent service = new Intent(LoginActivity.this, ConnectService.class);
                        // ConnectService gets the session from the log-in answer and a true flag.
                        service.putExtra("CONST.SESSTION", login.getSession());
                        service.putExtra("const.extra.bool", true);
                        startService(service);
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        // Finishing removes the log-in screen, so back from the main screen does
                        // not return to it.
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "loadUser onError: ", e);
                        showProgress(false);
                        // The user stays here and may try again; the log-in entity set earlier
                        // remains in UserManager.
                        Toast.makeText(LoginActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        // Hides the spinner after onNext; the activity is already finishing by
                        // then.
                        showProgress(false);
                    }
                });
    }
}
