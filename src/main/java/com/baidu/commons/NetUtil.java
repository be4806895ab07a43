/*
 * Static HTTP helper built on the Apache HttpClient that ships with Android. init stores a
 * Context, and get or post then build a fresh client for each request, send it and turn the reply
 * into a Response. get appends URL-encoded parameters to the query string. post sends either a
 * URL-encoded form or a multipart body holding the parameters followed by one file part. Both
 * return null for a URL not starting with "http" or on an I/O failure, and on such a failure the
 * listener's onError runs; readResponse decodes the body as text only for status 200.
 */
package com.baidu.commons;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetUtil {
    private static Context mContext;
    /**
     * Timeouts are in milliseconds: 50 s to connect and 200 s of socket inactivity.
     */
    private static final int SET_CONNECTION_TIMEOUT = 50000;
    private static final int SET_SOCKET_TIMEOUT = 200000;
    private static final String BOUNDARY = "7cd4a6d158c";
    /**
     * Each multipart part opens with "--" plus the boundary, and the body closes with the same
     * text followed by "--".
     */
    private static final String MP_BOUNDARY = "--" + BOUNDARY;
    private static final String END_MP_BOUNDARY = "--" + BOUNDARY + "--";
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";

    /**
     * Must run before any request, since getHttpClient reads Wi-Fi state and the APN provider
     * through this Context.
     */
    public static void init(Context context) {
        mContext = context;
    }

    /**
     * Builds a new client on every call, so cookies do not carry over from one request to the
     * next. When Wi-Fi is off, it reads the proxy column of the preferred APN row and routes
     * through that host on port 80; if there is no row or the column is blank, it connects
     * directly.
     */
    private static HttpClient getHttpClient() {

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                SET_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SET_SOCKET_TIMEOUT);
        HttpClient client = new DefaultHttpClient(httpParameters);
        client.getParams().setParameter(ClientPNames.COOKIE_POLICY,
                CookiePolicy.NETSCAPE);

        WifiManager wifi = (WifiManager) mContext.getSystemService(
                Context.WIFI_SERVICE);
        // 判断是否使用代理
        if (!wifi.isWifiEnabled()) {
            final String CURRENT_APN_URI = "content://telephony/carriers/preferapn";
            Uri PREFERRED_APN_URI = Uri.parse(CURRENT_APN_URI);
            Cursor mCursor = mContext.getContentResolver().query(
                    PREFERRED_APN_URI, null, null, null, null);
            if (mCursor != null && mCursor.moveToFirst()) {
                String proxyStr = mCursor.getString(mCursor
                        .getColumnIndex("proxy"));
                if (proxyStr != null && proxyStr.trim().length() > 0) {
                    HttpHost proxy = new HttpHost(proxyStr, 80);
                    client.getParams().setParameter(
                            ConnRoutePNames.DEFAULT_PROXY, proxy);
                }
            }
        }
        return client;
    }

    /**
     * get and post call onError after a protocol or I/O failure while executing the request.
     */
    public interface HttpListener {
        public void onFinish();

        public void onError();
    }

    /**
     * readResponse fills only responseCode, plus strContent on status 200 or responseMessage
     * otherwise.
     */
    public static class Response {
        public int responseCode;

        public String responseMessage;

        public int contentType;

        public String encoding;

        public String strContent;

        public byte[] bContent;

        public String getTextContent() {

            return strContent;
        }

        public byte[] getByteContent() {
            return bContent;
        }
    }

    public static Response get(String url, HashMap<String, String> params,
            HttpListener l) {

        Response ret = null;
        // A null or empty URL, or one without an http/https prefix, yields null without calling
        // the listener.
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return ret;
        }

        HttpClient client = getHttpClient();
        if (params != null && !params.isEmpty()) {
            StringBuilder temp = new StringBuilder(url);
            // 如果url 没 ？, 先加一个 ？
            if (!url.contains("?")) {
                temp.append("?");
            }
            // 如果url 最后一个字符为 ？, 不需要加 &
            if (temp.charAt(temp.length() - 1) != '?') {
                temp.append('&');
            }

            temp.append(encodeParameters(params));
            url = temp.toString();
            LogUtil.printLog("...........url:" + url);
        }

        HttpGet get = new HttpGet(url);

        try {
            HttpResponse response = client.execute(get);
            // Any status code produces a non-null Response; only exceptions leave ret null.
            ret = readResponse(response);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            if (l != null) {
                l.onError();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (l != null) {
                l.onError();
            }
        }

        return ret;
    }

    /**
     * A non-empty filePath selects multipart, and params must then be non-null because
     * paramToUpload iterates its keys. Otherwise the body is a URL-encoded form, where a null or
     * empty map gives an empty body.
     */
    public static Response post(String url, HashMap params, String filePath,
            String argName, HttpListener l) {

        Response ret = null;
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return ret;
        }

        HttpClient client = getHttpClient();
        HttpPost post = new HttpPost(url);

        // Starts at 50 KiB capacity and grows as needed, so the whole body, file included, is held
        // in memory before sending.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(50 * 1024);
        try {
            byte[] byteArr = null;
            if (!TextUtils.isEmpty(filePath)) {
                // The parameter parts must be written before the file part, because
                // imageContentToUpload ends the body with the closing boundary.
                paramToUpload(bos, params);

                post.setHeader("Content-Type", MULTIPART_FORM_DATA
                        + "; boundary=" + BOUNDARY);

                File picFile = new File(filePath);
                imageContentToUpload(bos, picFile, argName);
            } else {
                post.setHeader("Content-Type",
                        "application/x-www-form-urlencoded");

                // 构建字符串
                String paramers = encodeParameters(params);
                byte[] bytes = paramers.getBytes("UTF-8");
                bos.write(bytes);
            }

            byteArr = bos.toByteArray();
            bos.close();

            ByteArrayEntity formEntity = new ByteArrayEntity(byteArr);

            post.setEntity(formEntity);

            ret = readResponse(client.execute(post));

        }

        catch (IOException e) {
            e.printStackTrace();
            LogUtil.printLog("exception");
            if (l != null) {
                l.onError();
            }
        }

        return ret;
    }

    /**
     * Reads the entire body in 256-byte chunks, stopping once read returns 0 or -1, then picks a
     * charset. The default is utf-8, a non-empty Content-Encoding header replaces it, and the text
     * after the first '=' in the lowercased Content-Type wins over both. For example, "text/html;
     * charset=GBK" gives "gbk". An exception while reading leaves strContent null but keeps
     * responseCode.
     */
    private static Response readResponse(HttpResponse httpResponse) {

        StatusLine status = httpResponse.getStatusLine();
        Response ret = new Response();

        ret.responseCode = status.getStatusCode();

        if (ret.responseCode == HttpStatus.SC_OK) {

            HttpEntity entity = httpResponse.getEntity();

            try {
                InputStream is = entity.getContent();
                byte[] temp = new byte[256];
                int bytesRead;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while ((bytesRead = is.read(temp)) > 0) {
                    buffer.write(temp, 0, bytesRead);
                }
                byte[] bytes = buffer.toByteArray();
                LogUtil.print("response.str:" + new String(bytes));
                String contentEncoding = "";
                String contentType = "";
                Header hContentEncoding = entity.getContentEncoding();
                Header hContentType = entity.getContentType();
                if (hContentEncoding != null) {
                    contentEncoding = hContentEncoding.getValue();
                }

                if (hContentType != null) {
                    contentType = hContentType.getValue().toLowerCase();
                }

                LogUtil.print(contentEncoding + "|" + contentType);
                String encoding = "utf-8";
                if (!TextUtils.isEmpty(contentEncoding)) {
                    encoding = contentEncoding;
                }

                int index = contentType.indexOf("=");
                if (index > -1) {
                    encoding = contentType.substring(index + 1).trim();
                }
                ret.strContent = new String(bytes,
                        encoding);

                LogUtil.print(encoding + " " + contentType);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            LogUtil.printLog("...........not 200" + ret.responseCode);
            ret.responseMessage = status.getReasonPhrase();
        }
        return ret;
    }

    /**
     * Writes one part per key: the boundary line, a content-disposition header, a blank line, then
     * the value and CRLF. The value goes through StringBuilder.append(Object), so a non-String
     * value is written via toString and null as "null". Parts follow HashMap iteration order.
     */
    private static void paramToUpload(OutputStream baos, HashMap params)
            throws IOException {
        Iterator<String> keys = params.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            StringBuilder temp = new StringBuilder();
            temp.append(MP_BOUNDARY).append("\r\n");
            temp.append("content-disposition: form-data; name=\"").append(key)
                    .append("\"\r\n\r\n");
            temp.append(params.get(key)).append("\r\n");
            byte[] res = temp.toString().getBytes("utf-8");
            LogUtil.print("post:" + temp.toString());
            try {
                baos.write(res);
            } catch (IOException e) {
                throw e;
            }

        }
    }

    /**
     * Joins URL-encoded key=value pairs with '&' and drops the trailing '&'; for example, {a="1",
     * b=null} gives "a=1&b=" (pair order follows the HashMap). Values are cast to String, so a
     * non-String value throws ClassCastException. A null or empty map returns "".
     */
    public static String encodeParameters(HashMap paramters) {
        if (paramters != null && !paramters.isEmpty()) {
            StringBuilder temp = new StringBuilder();
            Iterator<String> keys = paramters.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = (String) paramters.get(key);
                if (value == null) {
                    value = "";
                }
                temp.append(URLEncoder.encode(key)).append("=")
                        .append(URLEncoder.encode((String) value)).append('&');
            }

            temp.deleteCharAt(temp.length() - 1);

            return temp.toString();
        }

        return "";
    }

    /**
     * Writes a single file part whose form field is always "images". The filename sent is
     * fileArgName rather than the file's own name, and the type is fixed as image/jpg. The file is
     * read into a buffer sized by available() with one read call, and the closing boundary is
     * written after it, so this must be the last part.
     */
    private static void imageContentToUpload(OutputStream out, File file,
            String fileArgName) throws IOException {

        StringBuilder temp = new StringBuilder();
        String name = file.getName();

        temp.append(MP_BOUNDARY).append("\r\n");
        temp.append("Content-Disposition: form-data; name=\"").append("images")
                .append("\"; filename=\"").append(fileArgName)
                .append("\"\r\n");
        String filetype = "image/jpg";
        temp.append("Content-Type: ").append(filetype).append("\r\n\r\n");
        LogUtil.print(temp.toString());

        // The header uses the platform default charset, unlike paramToUpload, which encodes its
        // parts as UTF-8.
        byte[] res = temp.toString().getBytes();// 头字符串
        BufferedInputStream bis = null;
        try {
            out.write(res);

            FileInputStream fin = new FileInputStream(file);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            out.write(buffer);
            out.write("\r\n".getBytes());
            out.write(("\r\n" + END_MP_BOUNDARY).getBytes());

        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                throw e;
            }
        }
    }
}
