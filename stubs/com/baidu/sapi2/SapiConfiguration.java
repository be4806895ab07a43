// Stand-in for the passport SDK's SapiConfiguration: the Builder just keeps its values.
package com.baidu.sapi2;

import android.content.Context;

import com.baidu.sapi2.utils.enums.Domain;
import com.baidu.sapi2.utils.enums.LoginShareStrategy;

public class SapiConfiguration {
    Context context;
    String tpl;
    String appId;
    String signKey;
    Domain environment;
    LoginShareStrategy shareStrategy;
    boolean supportFaceLogin;
    boolean debug;
    String sofireAppKey;
    String sofireSecretKey;
    int sofireHostId;

    public static class Builder {
        private final SapiConfiguration config = new SapiConfiguration();

        public Builder(Context context) {
            config.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setProductLineInfo(String tpl, String appId, String signKey) {
            config.tpl = tpl;
            config.appId = appId;
            config.signKey = signKey;
            return this;
        }

        public Builder setRuntimeEnvironment(Domain environment) {
            config.environment = environment;
            return this;
        }

        public Builder initialShareStrategy(LoginShareStrategy shareStrategy) {
            config.shareStrategy = shareStrategy;
            return this;
        }

        public Builder setSupportFaceLogin(boolean supportFaceLogin) {
            config.supportFaceLogin = supportFaceLogin;
            return this;
        }

        public Builder debug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public Builder sofireSdkConfig(String appKey, String secretKey, int hostId) {
            config.sofireAppKey = appKey;
            config.sofireSecretKey = secretKey;
            config.sofireHostId = hostId;
            return this;
        }

        public SapiConfiguration build() {
            return config;
        }
    }
}
