// Stand-in for the passport SDK's SapiAccountService: user info answered from the stand-in's stored session.
package com.baidu.sapi2;

import android.os.Handler;
import android.os.Looper;

import com.baidu.sapi2.callback.GetUserInfoCallback;
import com.baidu.sapi2.result.GetUserInfoResult;

public class SapiAccountService {
    public void getUserInfo(final GetUserInfoCallback callback, final String bduss) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SapiAccount account = SapiAccountManager.getInstance().getSession();
                GetUserInfoResult result = new GetUserInfoResult();
                callback.onStart();
                if (account != null && account.bduss.equals(bduss)) {
                    result.username = account.displayname;
                    result.displayname = account.displayname;
                    callback.onSuccess(result);
                } else {
                    callback.onBdussExpired(result);
                }
                callback.onFinish();
            }
        });
    }
}
