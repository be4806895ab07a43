package com.baidu.collector;

import android.app.Activity;

/**
 * Base of the collector's tab screens.
 */
public class BaseActivity extends Activity {
}
