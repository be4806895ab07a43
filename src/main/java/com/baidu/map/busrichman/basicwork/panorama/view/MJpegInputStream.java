/*
 * Splits a multipart MJPEG stream into single frames: each call scans the part header up to the
 * JPEG start marker, then takes the frame either by the header's Content-Length or by scanning to
 * the end marker. The start marker is consumed with the header, so it is written back to the frame
 * before the rest is read. Each frame is decoded to a Bitmap with BitmapFactory.
 */
package com.baidu.map.busrichman.basicwork.panorama.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * 读取实时预览的 multipart MJPEG 流，一次取出一帧 JPEG
 */
public class MJpegInputStream extends DataInputStream {
    private static final byte[] SOI_MARKER = {(byte) 0xFF, (byte) 0xD8};
    private static final byte[] EOI_MARKER = {(byte) 0xFF, (byte) 0xD9};
    /**
     * A part header longer than 1000 bytes before the start marker fails the read with
     * IOException.
     */
    private static final int HEADER_MAX_LENGTH = 1000;
    /**
     * Caps the end-marker scan at 8 MB so a stream lacking the marker cannot grow the frame buffer
     * without limit.
     */
    private static final int FRAME_MAX_LENGTH = 8 * 1024 * 1024;
    private static final String CONTENT_LENGTH = "content-length:";

    public MJpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    /**
     * 读取下一帧；帧数据无法解码时返回 null，流结束时抛出 EOFException
     */
    public Bitmap readMJpegFrame() throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        readPast(SOI_MARKER, header, HEADER_MAX_LENGTH);
        int length = contentLength(header.toString("ISO-8859-1"));
        ByteArrayOutputStream frame = new ByteArrayOutputStream(length > 0 ? length : 64 * 1024);
        frame.write(SOI_MARKER, 0, SOI_MARKER.length);
        // Content-Length counts the whole JPEG, including the two marker bytes already read, so a
        // length of 5000 reads 4998 more; a missing or invalid length falls back to the marker
        // scan.
        if (length > SOI_MARKER.length) {
            byte[] rest = new byte[length - SOI_MARKER.length];
            readFully(rest);
            frame.write(rest, 0, rest.length);
        } else {
            readPast(EOI_MARKER, frame, FRAME_MAX_LENGTH);
        }
        byte[] data = frame.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * 读到 marker 为止（含 marker），读过的字节写入 out
     */
    private void readPast(byte[] marker, ByteArrayOutputStream out, int limit) throws IOException {
        int matched = 0;
        for (int count = 0; count < limit; count++) {
            int b = read();
            if (b < 0) {
                throw new EOFException();
            }
            out.write(b);
            if ((byte) b == marker[matched]) {
                matched++;
                if (matched == marker.length) {
                    return;
                }
            } else {
                // A byte that breaks a match but equals the marker's first byte starts a new match
                // of length 1, so FF FF D8 still finds FF D8.
                matched = (byte) b == marker[0] ? 1 : 0;
            }
        }
        throw new IOException("no JPEG marker within " + limit + " bytes");
    }

    /**
     * Matches the header name in any case; -1 means absent or not a number.
     */
    private static int contentLength(String header) {
        for (String line : header.split("\r?\n")) {
            if (line.toLowerCase(Locale.US).startsWith(CONTENT_LENGTH)) {
                try {
                    return Integer.parseInt(line.substring(CONTENT_LENGTH.length()).trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
