/*
 * Puts the settings layout into the toolbar activity's container and routes four buttons. Three of
 * them open the wallet, project and join-us screens, and send passes the trimmed feedback text to
 * feedback. feedback skips empty text and posts the text with the logged-in account's guid through
 * the file service. A 200 code clears the field and shows a success toast. Any other code or a
 * network error shows the failure toast and keeps the text so the user can send it again.
 */
package com.talnoto.laibao.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.talnoto.laibao.R;
import com.talnoto.laibao.base.ToolbarActivity;
import com.talnoto.laibao.entity.EntityT;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.contract.JoinUsActivity;
import com.talnoto.laibao.ui.exchange.ProjectActivity;
import com.talnoto.laibao.ui.money.MoneyActivity;
import com.talnoto.laibao.util.rx.RxUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the wallet, the projects and the join-us page, and sends feedback.
 */
public class SettingActivity extends ToolbarActivity implements View.OnClickListener {
    private static final String TAG = "SettingActivity";
    /**
     * Holds the feedback text. It is cleared only after the server answers with code 200.
     */
    private EditText content;

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        FrameLayout body = findViewById(R.id.fragment_container);
        body.addView(View.inflate(this, R.layout.activity_setting, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showToolbar();
        setTitle("设置");
        content = findViewById(R.id.ed_content);
        findViewById(R.id.money).setOnClickListener(this);
        findViewById(R.id.project).setOnClickListener(this);
        findViewById(R.id.join_us).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.money:
                startActivity(new Intent(this, MoneyActivity.class));
                break;
            case R.id.project:
                startActivity(new Intent(this, ProjectActivity.class));
                break;
            case R.id.join_us:
                startActivity(new Intent(this, JoinUsActivity.class));
                break;
            case R.id.send:
                // The text is trimmed first, so text of only spaces counts as empty and sends
                // nothing.
                feedback(content.getText().toString().trim());
                break;
        }
    }

    /**
     * An empty text sends nothing.
     */
    private void feedback(String text) {
        if (TextUtils.isEmpty(text)) return;
        Map<String, String> args = new HashMap<>();
        args.put("content", text);
        // The map holds only strings, so the guid is concatenated with "". It is read from
        // UserManager when the text is sent.
        args.put("AccountID", UserManager.getInstance().getLoginEntity().getGuid() + "");
        ServiceBuilder.getFileService().feedback(args)
                .compose(RxUtil.<EntityT<Object>>ioToMain())
                .subscribe(new Observer<EntityT<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(EntityT<Object> value) {
                        // Only the code is checked; the content of the answer is ignored.
                        if (value.getCode() == 200) {
                            content.setText("");
                            Toast.makeText(SettingActivity.this, "已发送", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SettingActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        // Failures keep the text in the field so the user can send it again.
                        Toast.makeText(SettingActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
