/*
 * Keeps the login and user entities in memory and mirrors each to SpUtil as Gson JSON, restoring
 * both when the singleton is first built. Setting an entity saves it immediately. clean wipes both
 * memory and storage, while cleanSession only drops the session in memory. The session held here
 * is what the HTTP client attaches to each request.
 */
package com.talnoto.laibao.manager;

import android.text.TextUtils;

import com.talnoto.laibao.App;
import com.talnoto.laibao.entity.LoginEntity;
import com.talnoto.laibao.entity.UserEntity;
import com.talnoto.laibao.util.SpUtil;

public class UserManager {

    private static final String LOGIN = "user.manager.login";
    private static final String USER = "user.manager.user";
    private static UserManager sUserManager;

    private LoginEntity mLoginEntity;
    private UserEntity mUserEntity;

    /**
     * Only setLoginEntity sets this to true. After a fresh start it therefore stays false, even
     * when a login entity was restored from storage.
     */
    private boolean isUserLogin;

    /**
     * A stored string that is missing or empty leaves the matching entity null.
     */
    private UserManager() {
        super();

        String loginStr = SpUtil.findString(LOGIN);
        if (!TextUtils.isEmpty(loginStr)) {
            mLoginEntity = App.get().getGson().fromJson(SpUtil.findString(LOGIN), LoginEntity.class);
        }

        String userStr = SpUtil.findString(USER);
        if (!TextUtils.isEmpty(userStr)) {
            mUserEntity = App.get().getGson().fromJson(SpUtil.findString(USER), UserEntity.class);
        }
    }

    public static UserManager getInstance() {
        if (sUserManager == null) {
            sUserManager = new UserManager();
        }

        return sUserManager;
    }

    public LoginEntity getLoginEntity() {
        return mLoginEntity;
    }

    public void setLoginEntity(LoginEntity loginEntity) {
        isUserLogin = true;
        mLoginEntity = loginEntity;
        SpUtil.saveOrUpdate(LOGIN, App.get().getGson().toJson(mLoginEntity));
    }

    public UserEntity getUserEntity() {
        return mUserEntity;
    }

    public void setUserEntity(UserEntity userEntity) {
        mUserEntity = userEntity;
        SpUtil.saveOrUpdate(USER, App.get().getGson().toJson(mUserEntity));
    }

    /**
     * Overwrites the stored login, user, name and password keys with empty strings, which the
     * constructor treats as absent on the next start.
     */
    public void clean() {
        isUserLogin = false;
        mLoginEntity = null;
        mUserEntity = null;
        SpUtil.saveOrUpdate("const.password", "");
        SpUtil.saveOrUpdate("const.name", "");
        SpUtil.saveOrUpdate(USER, "");
        SpUtil.saveOrUpdate(LOGIN, "");
    }

    /**
     * The stored login JSON still holds the old session, so a later process start restores it.
     * Within this process, the session header stops being sent once the session is null.
     */
    public void cleanSession() {
        isUserLogin = false;
        if (mLoginEntity != null) {
            mLoginEntity.setSession(null);
        }
    }

    public boolean isUserLogin() {
        return isUserLogin;
    }
}
