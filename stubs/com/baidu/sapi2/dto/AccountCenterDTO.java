// Stand-in for the passport SDK's AccountCenterDTO: account center request options.
package com.baidu.sapi2.dto;

public class AccountCenterDTO {
    public String bduss;
    public boolean handleLogin;
}
