package com.baidu.map.busrichman.framework.utils;

import android.content.Context;
import android.os.Environment;

import com.baidu.map.busrichman.framework.location.BRMPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's folders (each path ends in "/") and plain file helpers. The root is the app's own
 * external files folder (what Context.getExternalFilesDir(null) gives on the primary storage),
 * named without a Context because the paths are read before the application has one.
 */
public class BRMSDCardUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Every folder constant ends in "/", so a file name can be appended directly.
     */
    public static final String APP_SD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/com.baidu.map.busrichman/files/";
    public static final String APP_TRACK_PATH = APP_SD_ROOT_PATH + "track/";
    public static final String APP_BUS_STATION_PATH = APP_SD_ROOT_PATH + "busstation/";
    public static final String APP_SUBWAY_PATH = APP_SD_ROOT_PATH + "subway/";
    public static final String APP_REPORT_PATH = APP_SD_ROOT_PATH + "report/";
    public static final String APP_CRASH_PATH = APP_SD_ROOT_PATH + "crash/";
    public static final String APP_ANR_PATH = APP_SD_ROOT_PATH + "anr/";
    public static final String APP_LOG_PATH = APP_SD_ROOT_PATH + "log/";

    /**
     * Writes content to dir + fileName, creating the folder; append adds to an existing file.
     */
    public static boolean saveToSDCard(String dir, String fileName, String content, boolean append) {
        File folder = new File(dir);
        // False when the folder is missing and cannot be created; no file is written then.
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        Writer writer = null;
        try {
            // With append false an existing file is replaced. The text is always written as UTF-8.
            writer = new OutputStreamWriter(new FileOutputStream(new File(folder, fileName), append), UTF8);
            writer.write(content);
            writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The whole text of the file, or null when it cannot be read.
     */
    public static String txt2String(Context context, File file) {
        // Folders and missing files give null without trying to open them.
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            StringBuilder sb = new StringBuilder();
            InputStreamReader reader = new InputStreamReader(in, UTF8);
            char[] buffer = new char[4096];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // False for a folder or a missing path as well as when the delete fails.
        return file.isFile() && file.delete();
    }

    /**
     * Deletes the folder with everything in it (or a single file).
     */
    public static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        // listFiles is null for a plain file, so a file is deleted directly. A folder is emptied
        // depth-first, because only empty folders can be deleted. Failed deletes are not reported.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }

    /**
     * Copies src to dst, creating dst's folder; an existing dst is kept unless overwrite.
     */
    public static void copyFile(File src, File dst, boolean overwrite) {
        // Nothing is copied when src is not a regular file, or when dst exists and overwrite is
        // false.
        if (src == null || !src.isFile() || (dst.exists() && !overwrite)) {
            return;
        }
        if (dst.getParentFile() != null && !dst.getParentFile().exists()) {
            dst.getParentFile().mkdirs();
        }
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            // writeToFile replaces any existing content; the input stream is closed here, not by
            // it.
            IOUitls.writeToFile(dst.getAbsolutePath(), in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Reads a recorded track file into its points (Mercator, as written). Each line is
     * "time,x,y,radius,..." either plain or AES-encrypted; unreadable lines are skipped. Never null
     * (the callers emit it through RxJava): empty when there is no track yet.
     */
    public static List<BRMPoint> getUserLine(String trackFilePath) {
        File file = new File(trackFilePath);
        List<BRMPoint> points = new ArrayList<>();
        // No file yet gives an empty list, never null.
        if (!file.isFile()) {
            return points;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF8));
            String line;
            while ((line = reader.readLine()) != null) {
                BRMPoint point = parseTrackLine(line.trim());
                if (point != null) {
                    points.add(point);
                }
            }
        } catch (IOException e) {
            // Points read before a read error are still returned.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return points;
    }

    private static BRMPoint parseTrackLine(String line) {
        if (line.isEmpty()) {
            return null;
        }
        try {
            String[] fields = line.split(",");
            // A line with fewer than four comma fields is taken as encrypted and decrypted. A
            // plain line with four or more fields is used as it is.
            if (fields.length < 4) {
                fields = AES.decryptString(line).split(",");
            }
            if (fields.length < 4) {
                return null;
            }
            BRMPoint point = new BRMPoint();
            point.time = fields[0];
            // Casting truncates toward zero, so "123.9" becomes 123. Extra fields after the radius
            // are ignored.
            point.longitude = (int) Double.parseDouble(fields[1]);
            point.latitude = (int) Double.parseDouble(fields[2]);
            point.radius = (int) Double.parseDouble(fields[3]);
            return point;
        } catch (Exception e) {
            return null;
        }
    }
}
