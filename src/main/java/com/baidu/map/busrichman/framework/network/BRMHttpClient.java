/*
 * Sends the app's foreground HTTP requests through the loopj client library, keeping four clients:
 * asynchronous and synchronous, each in a plain and an https variant. Each request method takes a
 * BRMHttpRequest and builds its final URL with getUrlWithGetParams. It then picks a client by the
 * URL's scheme prefix and hands the request to the library, together with the JSON handler wrapped
 * by a BRMHttpResponseHandler. The https clients are built on the registry from getSchemeRegistry,
 * while the plain ones use the library defaults. All four are created in the constructor and
 * reused for every request made on this instance.
 */
package com.baidu.map.busrichman.framework.network;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 网络请求总线，所有联网请求应该由此类
 * 用于APP前台使用.
 * Using AsyncHttpClient
 */
public class BRMHttpClient {
    /**
     * These four clients are set only in the constructors and afterwards only read, by
     * getHttpClient and getSyncHttpClient.
     */
    private AsyncHttpClient httpClient;
    private AsyncHttpClient httpsClient;
    private SyncHttpClient syncHttpClient;
    private SyncHttpClient syncHttpsClient;

    private static final String TAG = "BRMHttpClient";
    //TrustAnyHostnameVerifier中会被拒绝的主机名
    private static final String[] VERIFY_HOST_NAME_ARRAY = new String[]{"busjiucuo.map.baidu.com"};

    public class TrustAnyHostnameVerifier implements X509HostnameVerifier {
        public void verify(String host, String[] cns,
                           String[] subjectAlts) throws SSLException {
        }

        public void verify(String host, X509Certificate cert) throws SSLException {
        }

        public void verify(String host, SSLSocket ssl) throws IOException {
        }

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            Log.d("HostnameVerifier:", "host: " + s);
            if(TextUtils.isEmpty(s)){
                return false;
            }
            return !Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(s);
        }
    }

    /**
     * Builds a registry mapping http to plain sockets on port 80 and https to the library's
     * default SSL socket factory on port 443; the constructors call it once per https client, so
     * each of the two gets its own registry.
     */
    public SchemeRegistry getSchemeRegistry() {
        try {
            // 使用系统默认的证书校验与主机名校验
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", socketFactory, 443));
            return registry;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Every client times out after 15000 ms (15 s), since the loopj setTimeout value is in
     * milliseconds.
     */
    public BRMHttpClient() {
        httpClient = new AsyncHttpClient();
        httpClient.setTimeout(15000);

        httpsClient = new AsyncHttpClient(getSchemeRegistry());
        httpsClient.setTimeout(15000);

        syncHttpClient = new SyncHttpClient();
        syncHttpClient.setTimeout(15000);

        syncHttpsClient = new SyncHttpClient(getSchemeRegistry());
        syncHttpsClient.setTimeout(15000);
    }

    /**
     * Creates all four clients with the given timeout: async and sync, each in a plain and an
     * https variant.
     */
    public BRMHttpClient(int timeout) {
        httpClient = new AsyncHttpClient();
        httpClient.setTimeout(timeout);

        httpsClient = new AsyncHttpClient(getSchemeRegistry());
        httpsClient.setTimeout(timeout);

        syncHttpClient = new SyncHttpClient();
        syncHttpClient.setTimeout(timeout);

        syncHttpsClient = new SyncHttpClient(getSchemeRegistry());
        syncHttpsClient.setTimeout(timeout);
    }

    /**
     * Logs the full URL and sends it as an asynchronous GET; getUrlWithGetParams runs twice here,
     * once for the log and once for the request, and each run rebuilds the string from the
     * request's current fields.
     */
    public void get(BRMHttpRequest httpRequest, BRMHttpResponseHandler handler) {
        BRMLog.d(TAG, "get请求，请求详情:\n" + httpRequest.getUrlWithGetParams());
        getHttpClient(httpRequest).get(httpRequest.getUrlWithGetParams(), handler.getHandler());
    }

    /**
     * Query parameters go into the URL while postParams are copied into a RequestParams body,
     * where postParamsConvertToRequestParams drops any entry with a null key.
     */
    public void post(BRMHttpRequest httpRequest, BRMHttpResponseHandler handler) {
        BRMLog.d(TAG, "post请求，请求详情:\n" + "url：" + httpRequest.getUrlWithGetParams() + "\npost参数:\n" + httpRequest.postParams);
        getHttpClient(httpRequest).post(httpRequest.getUrlWithGetParams(), httpRequest.postParamsConvertToRequestParams(), handler.getHandler());
    }

    /**
     * Passes postFileParams unchanged as the body, so whatever files or fields it holds are posted
     * as they are; postParams is not used here.
     */
    public void postWithFile(BRMHttpRequest httpRequest, BRMHttpResponseHandler handler) {
        BRMLog.d(TAG, "postWithFile请求，请求详情:\n" + "url：" + httpRequest.getUrlWithGetParams() + "\npostFile参数:\n" + httpRequest.postFileParams);
        getHttpClient(httpRequest).post(httpRequest.getUrlWithGetParams(), httpRequest.postFileParams, handler.getHandler());
    }

    /**
     * Same as postWithFile but through a SyncHttpClient, which runs the request on the calling
     * thread, so the handler's callbacks fire before this method returns.
     */
    public void syncPostWithFile(BRMHttpRequest httpRequest, BRMHttpResponseHandler handler) {
        BRMLog.d(TAG, "postWithFile请求，请求详情:\n" + "url：" + httpRequest.getUrlWithGetParams() + "\npostFile参数:\n" + httpRequest.postFileParams);
        getSyncHttpClient(httpRequest).post(httpRequest.getUrlWithGetParams(), httpRequest.postFileParams, handler.getHandler());
    }

    /**
     * Issues the same asynchronous GET as get, but without logging the URL; the response still
     * goes through the JSON handler.
     */
    public void downLoadFile(BRMHttpRequest httpRequest, BRMHttpResponseHandler handler) {
        getHttpClient(httpRequest).get(httpRequest.getUrlWithGetParams(), handler.getHandler());
    }

    public AsyncHttpClient getHttpClient(BRMHttpRequest httpRequest) {
        if (httpRequest.url.startsWith("https")) {
            Log.d("getHttpClient: ", "https");
            return httpsClient;
        }
        return httpClient;
    }

    /**
     * Declared as AsyncHttpClient because SyncHttpClient extends it; the same https prefix rule as
     * getHttpClient picks between the two synchronous clients.
     */
    public AsyncHttpClient getSyncHttpClient(BRMHttpRequest httpRequest) {
        if (httpRequest.url.startsWith("https")) {
            Log.d("getHttpClient: ", "https");
            return syncHttpsClient;
        }
        return syncHttpClient;
    }

}
