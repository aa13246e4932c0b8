/*
 * Implements a password-reset screen. The user enters a name in the phone field and an email
 * address. checkInput validates both fields before forgetPassword sends them. While the request
 * runs, the form is hidden and a progress indicator is shown. A "true" reply asks the user to
 * check their mailbox, and any other reply reports bad input. A socket timeout is answered with
 * the same mailbox message as success, while other errors report bad input. The form is restored
 * when the request errors or completes.
 */
package com.talnoto.laibao.ui.forgetPassword;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.util.rx.RxUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordActivity extends ToolbarActivity{

    private AutoCompleteTextView phone;
    private EditText email;
    private static final String TAG ="ForgetPasswordActivity";
    private View ok;
    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        FrameLayout body= findViewById(R.id.fragment_container);
        body.addView(View.inflate(this,R.layout.activity_forget_password,null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();

        phone=findViewById(R.id.phone);
        email=findViewById(R.id.email);
        ok=findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String p=phone.getText().toString();
                String e=email.getText().toString();
                if (checkInput(p,e)){
                    forgetPassword(p, e);
                }
            }
        });
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden fields keep their space and the layout does
     * not jump.
     */
    private void showForm(boolean show){
        int i;
        if (show)i=View.VISIBLE;
        else i=View.INVISIBLE;
        phone.setVisibility(i);
        email.setVisibility(i);
        ok.setVisibility(i);
    }

    /**
     * The phone field's text is sent under the key "sname" and the email under "email".
     */
    private void forgetPassword(String p, String e) {
        showForm(false);
        showProgress(true);
        Map<String,String> args=new HashMap<>();
        args.put("sname",p);
        args.put("email",e);
        ServiceBuilder.getService().forgetPassword(args)
                .compose(RxUtil.<String>ioToMain())
                .subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Registered with the activity's disposable set so the request can be cancelled
                // along with the screen.
                addDisposable(d);
            }

            @Override
            public void onNext(String value) {
                // Only the exact string "true" counts as success. The form comes back later in
                // onComplete.
                if (value.equals("true")){
                    Toast.makeText(ForgetPasswordActivity.this, "请到邮箱更新密码", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(ForgetPasswordActivity.this, "输入的信息有误，请更正", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ",e );
                showProgress(false);
                showForm(true);
                // A timeout shows the same message as a "true" reply, and every other error shows
                // the bad-input message.
                if (e instanceof SocketTimeoutException){
                    Toast.makeText(ForgetPasswordActivity.this, "请到邮箱更新密码", Toast.LENGTH_SHORT).show();
                }
                else Toast.makeText(ForgetPasswordActivity.this, "输入的信息有误", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
                showProgress(false);
                showForm(true);
            }
        });
    }

    /**
     * All checks run, so every problem field gets its error. When both fields fail, focus ends on
     * the email field because it is requested last.
     */
    private boolean checkInput(String p, String e) {
        phone.setError(null);
        email.setError(null);
        boolean cancel=false;
        if (TextUtils.isEmpty(p)){
            cancel=true;
            phone.setError("请输入");
            phone.requestFocus();
        }
        if (TextUtils.isEmpty(e)){
            cancel=true;
            email.setError("请输入");
            email.requestFocus();
        }
        // An empty email fails this check too, so its "please enter" error is replaced by the
        // format error. The check looks only for both characters anywhere in the text, so "a@b" is
        // rejected and "a.b@c" passes.
        if (!e.contains("@")||!e.contains(".")){
            cancel=true;
            email.setError("格式有误");
            email.requestFocus();
        }
        return !cancel;
    }
}
