// Stand-in for the passport SDK's SapiAccount: the signed-in session the stand-in keeps.
package com.baidu.sapi2;

public class SapiAccount {
    final String uid;
    final String bduss;
    final String displayname;

    SapiAccount(String uid, String bduss, String displayname) {
        this.uid = uid;
        this.bduss = bduss;
        this.displayname = displayname;
    }

    @Override
    public String toString() {
        return "SapiAccount{uid=" + uid + ", displayname=" + displayname + "}";
    }
}
