package com.baidu.commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
			file.getParentFile().mkdirs();
		}
		try {
			return file.createNewFile() || file.isFile();
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean removeFile(String path) {
		return new File(path).delete();
	}

	public static boolean copy(String src, String dst) {
		new File(dst).getParentFile().mkdirs();
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
