/*
 * Drives a panorama camera over HTTP with JSON command bodies: every command is a POST to
 * /osc/commands/execute, and shooting progress is polled at /osc/commands/status. The preview and
 * shooting paths each begin with camera.startSession, while getImage needs only the file URI.
 * takePicture blocks its calling thread, sleeping between polls for up to a minute, and reports
 * through HttpEventListener and a returned ShootResult. Each request opens its own connection and
 * disconnects after reading, except the live preview, whose open stream goes to the caller.
 */
package com.baidu.map.busrichman.basicwork.panorama.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 全景相机的 HTTP 控制接口（OSC 命令）：开启会话、实时预览（MJPEG）、拍照并轮询进度、下载图片。
 * cameraIp 为相机地址 "host" 或 "host:port"。
 */
public class HttpConnector {
    /**
     * Milliseconds; applied by post to every connection opened here.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;
    /**
     * Milliseconds between status polls, so a full 60 s shoot makes at most about 60000 / 500 =
     * 120 polls.
     */
    private static final long STATUS_INTERVAL = 500;
    // 与拍照时加载框的 60 秒上限一致
    private static final long SHOOT_TIMEOUT = 60000;

    /**
     * FAIL_DEVICE_BUSY covers camera error replies and the shoot timeout; FAIL_CAMERA_DISCONNECTED
     * covers I/O, JSON and interrupt failures.
     */
    public enum ShootResult {
        SUCCESS, FAIL_CAMERA_DISCONNECTED, FAIL_STORE_FULL, FAIL_DEVICE_BUSY
    }

    private final String cameraIp;

    public HttpConnector(String cameraIp) {
        this.cameraIp = cameraIp;
    }

    /**
     * 开启会话后请求实时预览，返回 multipart MJPEG 流；相机拒绝时抛出 IOException
     */
    public InputStream getLivePreview() throws IOException, JSONException {
        // Each preview request opens a fresh session; an error reply to startSession throws
        // IOException before the preview command is sent.
        JSONObject params = new JSONObject().put("sessionId", startSession());
        HttpURLConnection conn = post("/osc/commands/execute", command("camera._getLivePreview", params));
        // The error body is parsed into a message, and the finally disconnects even though the
        // throw leaves the method.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            try {
                throw new IOException(errorMessage(readJson(conn)));
            } finally {
                conn.disconnect();
            }
        }
        // The connection is not disconnected here so the stream stays readable; the caller must
        // close it.
        return conn.getInputStream();
    }

    /**
     * 拍照：先查剩余张数，再发拍照命令并轮询进度，完成时把文件 id 交给 listener；
     * 每种失败都会调用 listener.onError
     */
    public ShootResult takePicture(HttpEventListener listener) {
        try {
            String sessionId = startSession();
            JSONObject optionParams = new JSONObject().put("sessionId", sessionId)
                    .put("optionNames", new JSONArray().put("remainingPictures"));
            JSONObject options = execute("camera.getOptions", optionParams);
            if (isError(options)) {
                listener.onError(errorMessage(options));
                return ShootResult.FAIL_DEVICE_BUSY;
            }
            // A reply without the results/options/remainingPictures path throws JSONException and
            // ends as FAIL_CAMERA_DISCONNECTED; a zero or negative count stops before shooting.
            if (options.getJSONObject("results").getJSONObject("options").getInt("remainingPictures") <= 0) {
                listener.onError("storage full");
                return ShootResult.FAIL_STORE_FULL;
            }
            JSONObject reply = execute("camera.takePicture", new JSONObject().put("sessionId", sessionId));
            // The id from this first reply is reused for every status poll.
            String commandId = reply.optString("id");
            long deadline = System.currentTimeMillis() + SHOOT_TIMEOUT;
            // Loops while the newest reply is not an error and still says "inProgress"; e.g.
            // "inProgress" then "done" gives one poll, and a non-error reply without a state key
            // throws JSONException.
            while (!isError(reply) && "inProgress".equals(reply.getString("state"))) {
                // Checked before each sleep, so the total wait can pass 60 s by one interval plus
                // one request.
                if (System.currentTimeMillis() > deadline) {
                    listener.onError("shooting timed out");
                    return ShootResult.FAIL_DEVICE_BUSY;
                }
                Thread.sleep(STATUS_INTERVAL);
                reply = status(commandId);
                // Passes true once the polled state is no longer "inProgress", false while
                // shooting continues.
                listener.onCheckStatus(!"inProgress".equals(reply.optString("state")));
            }
            if (isError(reply)) {
                listener.onError(errorMessage(reply));
                return ShootResult.FAIL_DEVICE_BUSY;
            }
            // The camera's fileUri is what getImage later sends back as its fileUri parameter.
            listener.onObjectChanged(reply.getJSONObject("results").getString("fileUri"));
            listener.onCompleted();
            return ShootResult.SUCCESS;
        } catch (IOException | JSONException e) {
            listener.onError(e.toString());
            return ShootResult.FAIL_CAMERA_DISCONNECTED;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so code further up still sees the
            // interrupt.
            Thread.currentThread().interrupt();
            listener.onError(e.toString());
            return ShootResult.FAIL_CAMERA_DISCONNECTED;
        }
    }

    /**
     * 下载图片，先报告总大小（未知时为 0），再报告每次收到的字节数
     */
    public ImageData getImage(String fileId, HttpDownloadListener listener) throws IOException, JSONException {
        // No session is opened for a download; the file URI alone names the image.
        HttpURLConnection conn = post("/osc/commands/execute", command("camera.getImage", new JSONObject().put("fileUri", fileId)));
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(errorMessage(readJson(conn)));
            }
            // -1 when the server sends no length, so the listener gets 0 and the buffer starts at
            // 16 KB; a 5 MB reply presizes it to 5 MB.
            int total = conn.getContentLength();
            listener.onTotalSize(Math.max(total, 0));
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(total, 16 * 1024));
            InputStream in = conn.getInputStream();
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    // Each call reports only this chunk's size, not a running total.
                    listener.onDataReceived(n);
                }
            } finally {
                in.close();
            }
            return new ImageData(out.toByteArray());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * An error reply becomes IOException, so callers handle it like a lost connection.
     */
    private String startSession() throws IOException, JSONException {
        JSONObject reply = execute("camera.startSession", new JSONObject());
        if (isError(reply)) {
            throw new IOException(errorMessage(reply));
        }
        return reply.getJSONObject("results").getString("sessionId");
    }

    private JSONObject execute(String name, JSONObject params) throws IOException, JSONException {
        return exchange("/osc/commands/execute", command(name, params));
    }

    private JSONObject status(String commandId) throws IOException, JSONException {
        return exchange("/osc/commands/status", new JSONObject().put("id", commandId));
    }

    /**
     * Sends, reads the whole JSON reply, and disconnects even when reading or parsing throws.
     */
    private JSONObject exchange(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection conn = post(path, body);
        try {
            return readJson(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Builds the command body {"name": name, "parameters": params}.
     */
    private static JSONObject command(String name, JSONObject params) throws JSONException {
        return new JSONObject().put("name", name).put("parameters", params);
    }

    /**
     * cameraIp is inserted as is, so "host:port" works. The body is written here; the reply is
     * read later by the caller.
     */
    private HttpURLConnection post(String path, JSONObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + cameraIp + path).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The length comes from the UTF-8 bytes, not the string, because non-ASCII characters take
        // several bytes, and fixed-length streaming needs the exact byte count.
        byte[] bytes = body.toString().getBytes("UTF-8");
        conn.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return conn;
    }

    private static JSONObject readJson(HttpURLConnection conn) throws IOException, JSONException {
        int code = conn.getResponseCode();
        // Codes of 400 and up read the error stream, so JSON error replies from the camera still
        // parse; a null stream means no body and becomes IOException.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) {
            throw new IOException("HTTP " + code);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The whole body must be one JSON object, else JSONException.
        return new JSONObject(out.toString("UTF-8"));
    }

    private static boolean isError(JSONObject reply) {
        return "error".equals(reply.optString("state"));
    }

    /**
     * Gives "code: message" from the error object, or the whole reply text when there is none.
     */
    private static String errorMessage(JSONObject reply) {
        JSONObject error = reply.optJSONObject("error");
        return error == null ? reply.toString() : error.optString("code") + ": " + error.optString("message");
    }
}
