// Stand-in for the passport SDK's WebAuthResult: the outcome of the stand-in sign-in screen.
package com.baidu.sapi2.shell.result;

public class WebAuthResult {
    private final int resultCode;
    private final String resultMsg;

    public WebAuthResult(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
