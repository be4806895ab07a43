// Stand-in for com.baidu.map.alertview.OnDismissListener (in-house dialog module, not served).
package com.baidu.map.alertview;

public interface OnDismissListener {
    void onDismiss(Object o);
}
