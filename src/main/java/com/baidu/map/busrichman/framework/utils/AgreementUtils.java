package com.baidu.map.busrichman.framework.utils;

import android.text.TextUtils;

import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.persistence.BRMSystemCongfig;
import com.baidu.map.busrichman.framework.storage.DefaultUrlProvider;
import com.baidu.map.busrichman.framework.storage.SP;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Asks the server for the current agreement version ({"errno":0,"content":"<version>"}) and
 * compares it with the version the user last consented to (SP "agreement_version_key").
 */
public class AgreementUtils {

    /**
     * Each isUpdateAgreement call answers through exactly one of these methods, once.
     */
    public interface UpdateAgreementListener {
        /** Consent is needed for this version. */
        void onUpdate(String version);

        /** The user has consented already. */
        void onNext();
    }

    private static final String AGREEMENT_VERSION_KEY = "agreement_version_key";
    /**
     * One shared instance; it holds no per-request state, so concurrent checks don't interfere.
     */
    private static final AgreementUtils INSTANCE = new AgreementUtils();

    public static AgreementUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Answers on the main thread. When the version can't be fetched, a user who never consented
     * (BRMSystemCongfig "APP_AGREEMENT") is still asked, with the stored version.
     */
    public void isUpdateAgreement(final UpdateAgreementListener listener) {
        BRMHttpRequest request = new BRMHttpRequest(DefaultUrlProvider.getAgreementVersion(), new HashMap<String, String>());
        new BRMHttpClient().get(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                String version = null;
                // A missing "errno" reads as -1, so a reply without it counts as a failed fetch,
                // the same as a network failure.
                if (response != null && response.optInt("errno", -1) == 0) {
                    version = response.optString("content", null);
                }
                decide(version, listener);
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                decide(null, listener);
            }
        });
    }

    private void decide(String version, UpdateAgreementListener listener) {
        String consented = SP.getPublic().getString(AGREEMENT_VERSION_KEY);
        // An empty "content" is treated like no answer at all, not as a version to compare.
        if (TextUtils.isEmpty(version)) {
            // A user who consented before is not blocked when the server can't be reached.
            if (BRMSystemCongfig.getInstance().getBooleanValue("APP_AGREEMENT", false)) {
                listener.onNext();
            } else {
                listener.onUpdate(consented);
            }
        } else if (version.equals(consented)) {
            listener.onNext();
        } else {
            listener.onUpdate(version);
        }
    }
}
