/*
 * Streams bytes from any InputStream into a file; BRMSDCardUtils.copyFile uses it and closes its
 * own input afterwards.
 */
package com.baidu.map.busrichman.framework.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUitls {

    /**
     * Copies the stream into the file at path, creating its folder; the stream is left open.
     */
    public static void writeToFile(String path, InputStream in) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // Any existing content is replaced. A failed read or write throws after finally closes the
        // file, so part of the data may already be written.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            out.close();
        }
    }
}
