/*
 * Zips a list of files and folders into one archive and extracts an archive into a folder.
 * zipFiles hands each item to the recursive zipFile, which builds entry names by prefixing the
 * parent path and "/", and both directions stream bytes through copy with an 8 KB buffer.
 * Extraction checks each entry's resolved path against the target folder before writing it.
 */
package com.baidu.map.busrichman.basicwork.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs files and folders into a zip and unpacks a zip into a folder.
 */
public class ZipUtil {
    private static final int BUFFER_SIZE = 8192;

    /**
     * Zips each file or folder (recursively) under its own name at the root of zipFile, with the
     * given comment. Returns false when writing fails.
     */
    public static boolean zipFiles(List<File> files, File zipFile, String comment) {
        // Closing the stream through try-with-resources finishes the archive, and the comment is
        // written at that point, so setting it after the entries still works.
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            for (File file : files) {
                // Each top item starts with an empty parent, so a folder "logs" becomes the entry
                // "logs/" at the archive root.
                zipFile(file, "", zos);
            }
            zos.setComment(comment);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException, including one from a file that can't be read, stops the whole
            // archive and turns into false.
            return false;
        }
    }

    private static void zipFile(File file, String parent, ZipOutputStream zos) throws IOException {
        String name = parent + file.getName();
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // Folder entries end in "/" so readers treat them as directories, and writing one even
            // for an empty folder keeps that folder in the archive.
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            // listFiles returns null when the folder can't be listed; the folder entry then stays,
            // with no children.
            if (children != null) {
                for (File child : children) {
                    // Children take the folder path as prefix: "logs/a.txt", then "logs/sub/b.txt"
                    // one level deeper.
                    zipFile(child, name + "/", zos);
                }
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            copy(in, zos);
        }
        zos.closeEntry();
    }

    /**
     * Unpacks every entry of zip under the folder destDir, keeping the entries' paths.
     */
    public static void upZipFile(File zip, String destDir) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(destDir, entry.getName());
                // Canonical paths resolve "..", so an entry named "../x" resolves outside destDir
                // and is refused with an IOException before anything is written for it.
                String destPath = new File(destDir).getCanonicalPath();
                String outPath = out.getCanonicalPath();
                // Comparing against destPath plus the separator keeps a sibling such as
                // "/data/out2" from passing as inside "/data/out".
                if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created here because an archive need not list a folder entry
                // before the files inside it.
                out.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry);
                     OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                    copy(in, os);
                }
            }
        }
    }

    /**
     * Leaves both streams open, since for zipFile the ZipOutputStream must stay open for later
     * entries and callers close the rest.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        // read returns -1 at the end of the stream; only the len bytes read are written, because
        // the last read seldom fills the buffer.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
