package com.baidu.map.busrichman.framework.network;

import com.loopj.android.http.RequestParams;

/**
 * 网络请求数据包装有多种类型，分别用于处理网络请求数据
 * 该项用于包装带文件的post请求参数
 */

public class BRMRequestParams extends RequestParams{
}
