// Stand-in for the passport SDK's GetUserInfoResult: user info built from the stand-in's session.
package com.baidu.sapi2.result;

public class GetUserInfoResult {
    public String username;
    public String displayname;
    public String portrait;
}
