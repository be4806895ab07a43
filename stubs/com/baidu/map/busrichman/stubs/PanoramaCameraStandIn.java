// Stands in for the 360-degree panorama camera that SubwayExitPanoramaPage drives over Wi-Fi: a small HTTP server
// on 127.0.0.1 answering the camera's OSC-style control commands (camera.startSession, camera._getLivePreview as
// generated MJPEG frames, camera.getOptions remainingPictures, camera.takePicture polled through
// /osc/commands/status, camera.getImage), with errors while a picture is being taken. Start it by hand with
//   java -cp <classes> com.baidu.map.busrichman.stubs.PanoramaCameraStandIn [port]      (default 18080)
// and point the string resource theta_ip_address at 127.0.0.1:<port>.
package com.baidu.map.busrichman.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PanoramaCameraStandIn {
    public static final int DEFAULT_PORT = 18080;
    private static final String BOUNDARY = "---osclivepreview---";
    private static final int PREVIEW_FRAMES = 8;
    private static final long FRAME_INTERVAL = 100;
    private static final long CAPTURE_MILLIS = 1500;
    private static final int CAPACITY = 50;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[][] previewFrames = new byte[PREVIEW_FRAMES][];
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Map<String, Capture> captures = new HashMap<>();
    private volatile boolean running = true;
    private String sessionId;
    private int sessionCount;
    private int shotCount;
    private long busyUntil;

    private static class Capture {
        final String fileUri;
        final long startedAt;

        Capture(String fileUri, long startedAt) {
            this.fileUri = fileUri;
            this.startedAt = startedAt;
        }
    }

    /** Starts the camera on 127.0.0.1; port 0 picks a free one (see getPort). */
    public static PanoramaCameraStandIn start(int port) throws IOException {
        return new PanoramaCameraStandIn(port);
    }

    private PanoramaCameraStandIn(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        for (int i = 0; i < PREVIEW_FRAMES; i++) {
            previewFrames[i] = jpeg(scene(640, 320, i * 640 / PREVIEW_FRAMES));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/osc/commands/execute", this::execute);
        server.createContext("/osc/commands/status", this::status);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        PanoramaCameraStandIn camera = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("panorama camera stand-in listening on 127.0.0.1:" + camera.getPort());
    }

    private void execute(HttpExchange exchange) throws IOException {
        try {
            String body = readBody(exchange);
            String name = field(body, "name");
            String session = field(body, "sessionId");
            if ("camera.startSession".equals(name)) {
                // The requested timeout is ignored and 180 seconds is always reported. Sessions
                // here never expire, unlike the camera's, which end after the reported timeout.
                // Each new session makes the previous id invalid at once.
                reply(exchange, 200, "{\"name\":\"" + name + "\",\"state\":\"done\",\"results\":{\"sessionId\":\""
                        + startSession() + "\",\"timeout\":180}}");
            } else if ("camera._getLivePreview".equals(name)) {
                livePreview(exchange, name, session);
            } else if ("camera.getOptions".equals(name)) {
                if (!isCurrent(session)) {
                    error(exchange, name, "invalidSessionId", "no such session");
                } else if (!body.contains("\"remainingPictures\"")) {
                    // Any other option name gets an error in this stub, whereas the camera's
                    // getOptions answers many options.
                    error(exchange, name, "invalidParameterName", "only remainingPictures is known");
                } else {
                    reply(exchange, 200, "{\"name\":\"" + name + "\",\"state\":\"done\",\"results\":{\"options\":{\"remainingPictures\":"
                            + remainingPictures() + "}}}");
                }
            } else if ("camera.takePicture".equals(name)) {
                takePicture(exchange, name, session);
            } else if ("camera.getImage".equals(name)) {
                byte[] picture;
                synchronized (this) {
                    picture = pictures.get(field(body, "fileUri"));
                }
                if (picture == null) {
                    error(exchange, name, "invalidParameterValue", "no such file");
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                    exchange.sendResponseHeaders(200, picture.length);
                    exchange.getResponseBody().write(picture);
                }
            } else {
                error(exchange, name, "unknownCommand", "unknown command");
            }
        } finally {
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        try {
            String id = field(readBody(exchange), "id");
            Capture capture;
            boolean stored;
            synchronized (this) {
                capture = captures.get(id);
                stored = capture != null && pictures.containsKey(capture.fileUri);
            }
            if (capture == null) {
                error(exchange, "camera.takePicture", "invalidParameterValue", "no such command");
                return;
            }
            long elapsed = System.currentTimeMillis() - capture.startedAt;
            if (elapsed < CAPTURE_MILLIS || !stored) {
                reply(exchange, 200, String.format(Locale.US,
                        "{\"name\":\"camera.takePicture\",\"state\":\"inProgress\",\"id\":\"%s\",\"progress\":{\"completion\":%.2f}}",
                        id, Math.min(elapsed / (double) CAPTURE_MILLIS, 0.99)));
            } else {
                reply(exchange, 200, "{\"name\":\"camera.takePicture\",\"state\":\"done\",\"id\":\"" + id
                        + "\",\"results\":{\"fileUri\":\"" + capture.fileUri + "\"}}");
            }
        } finally {
            exchange.close();
        }
    }

    private void livePreview(HttpExchange exchange, String name, String session) throws IOException {
        if (!isCurrent(session)) {
            error(exchange, name, "invalidSessionId", "no such session");
            return;
        }
        if (isBusy()) {
            error(exchange, name, "disabledCommand", "camera is busy taking a picture");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            // The preview runs until its session is replaced or a picture is being taken.
            for (int i = 0; running && isCurrent(session) && !isBusy(); i++) {
                // The live preview loops eight fixed generated frames at about ten per second
                // instead of showing a live view.
                byte[] frame = previewFrames[i % PREVIEW_FRAMES];
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(frame);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(FRAME_INTERVAL);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the camera stopped
        }
    }

    private void takePicture(HttpExchange exchange, String name, String session) throws IOException {
        String commandId;
        String fileUri;
        int shot;
        synchronized (this) {
            if (!isCurrent(session)) {
                error(exchange, name, "invalidSessionId", "no such session");
                return;
            }
            if (isBusy()) {
                error(exchange, name, "disabledCommand", "camera is busy taking a picture");
                return;
            }
            if (remainingPictures() <= 0) {
                error(exchange, name, "disabledCommand", "storage is full");
                return;
            }
            shot = ++shotCount;
            commandId = String.valueOf(shot);
            fileUri = String.format(Locale.US, "100PANO/P%07d.JPG", shot);
            busyUntil = System.currentTimeMillis() + CAPTURE_MILLIS;
            captures.put(commandId, new Capture(fileUri, System.currentTimeMillis()));
        }
        reply(exchange, 200, "{\"name\":\"" + name + "\",\"state\":\"inProgress\",\"id\":\"" + commandId
                + "\",\"progress\":{\"completion\":0}}");
        // The picture is a generated scene, drawn only after the inProgress reply. Status keeps
        // reporting inProgress until this put runs, even once CAPTURE_MILLIS has passed.
        byte[] picture = jpeg(scene(2048, 1024, (shot * 331) % 2048));
        synchronized (this) {
            pictures.put(fileUri, picture);
        }
    }

    private synchronized String startSession() {
        sessionId = "SID_" + (++sessionCount);
        return sessionId;
    }

    private synchronized boolean isCurrent(String session) {
        return session != null && session.equals(sessionId);
    }

    private synchronized boolean isBusy() {
        return System.currentTimeMillis() < busyUntil;
    }

    private synchronized int remainingPictures() {
        // The count is a fixed capacity of 50 minus the shots taken so far, not a value derived
        // from free storage. Nothing ever removes an entry from captures or pictures, so after 50
        // shots every takePicture reports full storage.
        return CAPACITY - captures.size();
    }

    /** An equirectangular scene: sky, ground, a meridian every 30 degrees and a red marker at markerX. */
    private static BufferedImage scene(int width, int height, int markerX) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(70, 130, 200), 0, height / 2f, new Color(200, 225, 245)));
        g.fillRect(0, 0, width, height / 2);
        g.setPaint(new GradientPaint(0, height / 2f, new Color(120, 110, 100), 0, height, new Color(60, 55, 50)));
        g.fillRect(0, height / 2, width, height - height / 2);
        g.setColor(Color.WHITE);
        for (int i = 0; i < 12; i++) {
            g.drawLine(i * width / 12, 0, i * width / 12, height);
        }
        int r = height / 10;
        g.setColor(Color.RED);
        g.fillOval(markerX - r, height / 2 - r, 2 * r, 2 * r);
        g.dispose();
        return image;
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The first string value of key in a flat JSON request ("\/" as written by org.json is read as "/"). */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/") : null;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void error(HttpExchange exchange, String name, String code, String message) throws IOException {
        reply(exchange, 400, "{\"name\":\"" + name + "\",\"state\":\"error\",\"error\":{\"code\":\"" + code
                + "\",\"message\":\"" + message + "\"}}");
    }
}
