// Stand-in for the passport SDK's SapiAccountManager: the signed-in session (uid, bduss, displayname) that the
// stand-in sign-in screen stores in SharedPreferences. No server is contacted.
package com.baidu.sapi2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SapiAccountManager {
    private static final String PREFS = "sapi_stand_in_session";
    private static final SapiAccountManager instance = new SapiAccountManager();

    private final SapiAccountService accountService = new SapiAccountService();
    private SapiConfiguration config;

    public static SapiAccountManager getInstance() {
        return instance;
    }

    /** Sharing a sign-in between apps is not rebuilt, so the listener is never called. */
    public static void registerReceiveShareListener(ReceiveShareListener listener) {
    }

    public interface ReceiveShareListener {
        void onReceiveShare();
    }

    public void init(SapiConfiguration configuration) {
        config = configuration;
    }

    Context context() {
        if (config == null) {
            throw new IllegalStateException("SapiAccountManager.init was not called");
        }
        return config.context;
    }

    private SharedPreferences prefs() {
        return config == null ? null : config.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLogin() {
        return getSession() != null;
    }

    public SapiAccount getSession() {
        SharedPreferences prefs = prefs();
        if (prefs == null || prefs.getString("bduss", null) == null) {
            return null;
        }
        return new SapiAccount(prefs.getString("uid", null), prefs.getString("bduss", null), prefs.getString("displayname", null));
    }

    public String getSession(String key) {
        SharedPreferences prefs = prefs();
        return prefs == null ? null : prefs.getString(key, null);
    }

    /**
     * The uid comes from the name's hash and the bduss is a random UUID; the real SDK gets both
     * from its server.
     */
    void login(String name) {
        context().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("uid", String.valueOf(name.hashCode() & 0x7fffffff))
                .putString("bduss", UUID.randomUUID().toString().replace("-", ""))
                .putString("displayname", name)
                .commit();
    }

    public void logout() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().clear().commit();
        }
    }

    public SapiAccountService getAccountService() {
        return accountService;
    }
}
