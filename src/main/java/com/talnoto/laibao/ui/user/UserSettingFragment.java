/*
 * Shows the user's nickname, address, email and web host as preference summaries and posts each
 * edited value to the server. onCreate fills the summaries from stored preferences. onResume
 * registers for preference changes and shows the held user entity, fetching the account first when
 * none is held. A click records the tapped preference, and the change callback later updates that
 * summary, mirrors the value into the held entity and posts it. All subscriptions share one
 * composite, which is disposed in onDestroy.
 */
package com.talnoto.laibao.ui.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.talnoto.laibao.App;
import com.talnoto.laibao.R;
import com.talnoto.laibao.base.BaseActivity;
import com.talnoto.laibao.entity.UserEntity;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户个人基本信息设置界面
 */

public class UserSettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "UserSettingFragment";

    /**
     * Set by onPreferenceTreeClick; onSharedPreferenceChanged relies on it being the preference
     * whose editor produced the change.
     */
    Preference mPreference;
    /**
     * Created in onCreate and disposed in onDestroy; getAccount and setUserDetail add their
     * subscriptions to it.
     */
    CompositeDisposable mDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_preferences);
        Log.e(TAG, "onCreate: " + getPreferenceScreen().getPreferenceCount());
        // Builds a local entity from stored values, using "" for any missing key, so the summaries
        // show before the server account arrives.
        UserEntity entity = new UserEntity();
        entity.setNickname(getPreferenceManager().getSharedPreferences().getString("nickname", ""));
        entity.setAddress(getPreferenceManager().getSharedPreferences().getString("address", ""));
        entity.setEmail(getPreferenceManager().getSharedPreferences().getString("email", ""));
        entity.setWebhost(getPreferenceManager().getSharedPreferences().getString("webhost", ""));
        setView(entity);
        // Must exist before onResume, because getAccount adds its subscription here.
        mDisposable = new CompositeDisposable();
    }

    /**
     * Uses the held entity when there is one. Otherwise it fetches the account by login guid and
     * parses the reply as a JSON list of UserEntity, then holds and shows the first element; an
     * empty list changes nothing.
     */
    private void getAccount() {
        if (UserManager.getInstance().getUserEntity() != null) {
            setView(UserManager.getInstance().getUserEntity());
        } else {
            ServiceBuilder.getService()
                    .getAccount(UserManager.getInstance().getLoginEntity().getGuid() + "")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            mDisposable.add(d);
                        }

                        @Override
                        public void onNext(String value) {
                            // The host is cast to BaseActivity, so this fragment must sit in such
                            // an activity, as UserActivity does; replies flagged by
                            // shouldLoginAgain are not parsed.
                            BaseActivity activity = (BaseActivity) getActivity();
                            if (!activity.shouldLoginAgain(value)) {
                                Log.d(TAG, "onNext() called with: value = [" + value + "]");
                                Type type = new TypeToken<List<UserEntity>>() {
                                }.getType();
                                List<UserEntity> entity = App.get().getGson().fromJson(value, type);
                                if (entity.size() > 0) {
                                    UserManager.getInstance().setUserEntity(entity.get(0));
                                    setView(entity.get(0));
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "onError: ", e);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Fills the summaries of the preferences keyed nickname, address, email and webhost; all four
     * keys must exist in user_preferences or findPreference returns null.
     */
    void setView(UserEntity entity) {
        Preference user_name = getPreferenceManager().findPreference("nickname");
        Preference user_address = getPreferenceManager().findPreference("address");
        Preference user_email = getPreferenceManager().findPreference("email");
        Preference user_page = getPreferenceManager().findPreference("webhost");
        user_name.setSummary(entity.getNickname());
        user_address.setSummary(entity.getAddress());
        user_email.setSummary(entity.getEmail());
        user_page.setSummary(entity.getWebhost());
    }

    /**
     * Fires for any shared-preference change while the fragment is resumed. The new string goes
     * into the summary of the last clicked preference, the four known keys are mirrored into the
     * held entity, and the pair is then posted; an unknown key is still posted. For example,
     * setting nickname to x posts {"nickname": "x"}.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        mPreference.setSummary(sharedPreferences.getString(key, ""));
        // The drawer and the next onResume show the held entity, which is null until the account
        // has loaded.
        UserEntity user = UserManager.getInstance().getUserEntity();
        if (user != null) {
            if ("nickname".equals(key)) {
                user.setNickname(sharedPreferences.getString(key, ""));
            } else if ("address".equals(key)) {
                user.setAddress(sharedPreferences.getString(key, ""));
            } else if ("email".equals(key)) {
                user.setEmail(sharedPreferences.getString(key, ""));
            } else if ("webhost".equals(key)) {
                user.setWebhost(sharedPreferences.getString(key, ""));
            }
        }
        setUserDetail(key, sharedPreferences.getString(key, ""));
    }

    /**
     * Sends a one-entry map to setAccount for the login guid on the io scheduler; there is no
     * observeOn because the reply is only logged.
     */
    private void setUserDetail(String key, String value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        ServiceBuilder.getService()
                .setAccount(UserManager.getInstance().getLoginEntity().getGuid() + "", map)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable.add(d);
                    }

                    @Override
                    public void onNext(String string) {
                        Log.e(TAG, "onNext: " + string);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Registering here and unregistering in onPause means only edits made while the fragment is
     * visible are posted; getAccount runs on every resume so the summaries track the held entity.
     */
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        getAccount();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Disposing before super cancels pending fetches and posts so their callbacks do not run
        // against a destroyed fragment.
        mDisposable.dispose();
        super.onDestroy();
    }

    /**
     * The clicked preference is stored before the default handling opens its editor, so it is
     * known when the edit commits.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        mPreference = preference;
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
