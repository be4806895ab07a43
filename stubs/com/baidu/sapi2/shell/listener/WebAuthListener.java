// Stand-in for the passport SDK's WebAuthListener: told how the stand-in sign-in screen ended.
package com.baidu.sapi2.shell.listener;

import com.baidu.sapi2.shell.result.WebAuthResult;

public interface WebAuthListener {
    void onSuccess(WebAuthResult result);

    void onFailure(WebAuthResult result);
}
