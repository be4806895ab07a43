package com.baidu.commons;

import com.baidu.map.busrichman.framework.utils.IOUitls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plain file helpers; each answers false when it fails.
 */
public class FileUtil {

	/**
	 * Creates an empty file, its folders too when makeDirs; true when the file is there.
	 */
	public static boolean createNewFile(String path, boolean makeDirs) {
		File file = new File(path);
		if (makeDirs) {
			// With makeDirs, the path needs a folder part. Otherwise getParentFile is null and
			// this throws NullPointerException.
			file.getParentFile().mkdirs();
		}
		try {
			// An existing file counts as success. A folder at the path gives false.
			return file.createNewFile() || file.isFile();
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean removeFile(String path) {
		// This is false for a missing file or a non-empty folder.
		return new File(path).delete();
	}

	public static boolean copy(String src, String dst) {
		// The input stream is closed on every path. A missing source gives false.
		try (InputStream in = new FileInputStream(src)) {
			IOUitls.writeToFile(dst, in);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
