// Stand-in for the passport SDK's WebLoginDTO: sign-in request options (the stand-in screen always asks a user name).
package com.baidu.sapi2.dto;

public class WebLoginDTO {
    public String loginType;
}
