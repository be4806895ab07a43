package com.baidu.map.busrichman.basicwork.networkmodel;

import org.json.JSONObject;

/**
 * Reply of the token login: errno 0 means success, with score, token and bdid in "content".
 */
public class BRMLoginResult {
    private int errno;
    private String errinfo;
    private String score;
    private String token;
    private String bdid;

    /**
     * Missing keys never throw: errno defaults to -1, the strings to "".
     */
    public BRMLoginResult(JSONObject json) {
        errno = json.optInt("errno", -1);
        errinfo = json.optString("errinfo");
        JSONObject content = json.optJSONObject("content");
        // Without a content object, score, token and bdid stay null rather than "", so check for
        // null after a failed login.
        if (content != null) {
            score = content.optString("score");
            token = content.optString("token");
            bdid = content.optString("bdid");
        }
    }

    public int getErrno() {
        return errno;
    }

    public String getErrinfo() {
        return errinfo;
    }

    public String getScore() {
        return score;
    }

    public String getToken() {
        return token;
    }

    public String getBdid() {
        return bdid;
    }
}
