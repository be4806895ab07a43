/*
 * Plain holder for one list row's label and checkbox views.
 */
package com.baidu.collector.viewholder;

import android.widget.CheckBox;
import android.widget.TextView;

public class CheckboxViewHolder {
    public TextView tv = null;
    public CheckBox cb = null;
}
