// Stand-in for com.baidu.map.alertview.OnItemClickListener (in-house dialog module, not served).
package com.baidu.map.alertview;

public interface OnItemClickListener {
    /** position: destructive buttons from 0, then the other buttons; the cancel button is -1. */
    void onItemClick(Object o, int position);
}
