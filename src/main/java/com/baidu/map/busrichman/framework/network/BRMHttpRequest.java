/*
 * Holds one HTTP request: its base URL, its query parameters, and either a map of form fields or a
 * multipart parameter object. The three constructors decide which body form is filled, and two of
 * them add shared fields (location, token, city, protocol version, os) through addDefaultParam.
 * The client classes then read the final URL from getUrlWithGetParams and the body from
 * postParamsConvertToRequestParams or postFileParams.
 */
package com.baidu.map.busrichman.framework.network;

import android.util.Log;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 请求类的封装
 */

public class BRMHttpRequest {
    public String url;
    public Map<String, String> getParams;
    public Map<String, Object> postParams;
    public BRMRequestParams postFileParams;
    private static final String OS_NAME = "Android";

    /**
     * No default parameters are added, so a GET built here carries only getParams plus the os
     * entry put in when the URL is built.
     */
    public BRMHttpRequest(String url, Map getParams) {
        this.url = url;
        this.getParams = getParams;
    }

    /**
     * Defaults are written into postParams, which must be non-null and mutable; the caller's map
     * is changed in place.
     */
    public BRMHttpRequest(String url, Map postParams, Map getParams) {
        this.url = url;
        this.postParams = postParams;
        this.getParams = getParams;
        addDefaultParam(postParams);
    }

    /**
     * Defaults are written into getParams here, so for file uploads they travel in the query
     * string; getParams must be non-null and mutable.
     */
    public BRMHttpRequest(String url, BRMRequestParams postFileParams, Map getParams) {
        this.url = url;
        this.postFileParams = postFileParams;
        this.getParams = getParams;
        addDefaultParam(getParams);
    }

    /**
     * Writes into the given map, replacing any existing keys with the same names; y and x are
     * added only when a current location is known, latitude as y and longitude as x, while token
     * and city are put as returned, even if null.
     */
    public void addDefaultParam(Map params) {
        //添加默认的参数
        if(BRMLocationManager.getInstance().getCurrentLocation()!=null) {
            params.put("y", "" + BRMLocationManager.getInstance().getCurrentLocation().latitude);
            params.put("x", "" + BRMLocationManager.getInstance().getCurrentLocation().longitude);
        }
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("os", "android");
    }

    /**
     * Copies every entry with a non-null key into a new RequestParams; a null postParams yields an
     * empty body.
     */
    public RequestParams postParamsConvertToRequestParams() {
        RequestParams params = new RequestParams();
        if (postParams != null) {
            for (String key : postParams.keySet()) {
                if (key != null)
                    params.put(key, postParams.get(key));
            }
        }
        return params;

    }

    /**
     * 通过指定的url与参数，生成一个get请求的url，供各类网络请求库使用
     */
    public String getUrlWithGetParams() {
        // A null url gives an empty string instead of throwing.
        if (url == null) {
            return "";
        }
        StringBuffer urlWithParams = new StringBuffer(url);
        HashMap<String, String> params = new HashMap<String, String>();
        // os is put first so that a caller's own os entry in getParams replaces it; a request
        // whose getParams went through addDefaultParam ends up with os=android, not Android.
        params.put("os", OS_NAME);
        if (getParams != null) {
            params.putAll(getParams);
        }
        // Order follows HashMap iteration, so the parameters can appear in any order.
        Set<String> keys = params.keySet();
        for (String key : keys) {
            if (urlWithParams.indexOf("?") == -1) {
                urlWithParams.append("?");
            } else if (urlWithParams.indexOf("?") == (urlWithParams.length()-1)) {
                // 请求url最后一位是？时不添加&
            } else {
                urlWithParams.append("&");
            }
            try {
                // Keys and values are form-encoded as UTF-8, so a space becomes "+" and "&"
                // becomes "%26".
                String keyStr = URLEncoder.encode(key,"UTF-8");
                Log.d("getUrlWithGetParams:","" + keyStr);
                if (params.get(key) == null) {
                    continue;
                }
                String valueStr = URLEncoder.encode(params.get(key),"UTF-8");
                urlWithParams.append(keyStr).append("=").append(valueStr);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String resultUrl = urlWithParams.toString();
        BRMLog.d(resultUrl);
        return resultUrl;
    }

}
