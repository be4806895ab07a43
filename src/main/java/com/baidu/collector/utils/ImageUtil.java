/*
 * Shrinks photo files for storage. imageWriteTo moves small images unchanged and re-encodes larger
 * ones as subsampled JPEGs at destPath, deleting the source once written. ensureFileDir and
 * delFile swallow their own errors.
 */
package com.baidu.collector.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageUtil {
	
	/**
	 * 将图片压缩后保存至新的路径
	 */
	public static boolean imageWriteTo(String srcPath, String destPath) {
		boolean result = false;
		
		// Creates parent directories and an empty placeholder at destPath before any decoding.
		ensureFileDir(destPath);
		
		try {
			 BitmapFactory.Options opts = new BitmapFactory.Options();
			 // A bounds-only decode fills outWidth/outHeight without loading pixels, so bm stays
			 // null here.
			 opts.inJustDecodeBounds =true;
			 Bitmap bm = BitmapFactory.decodeFile(srcPath,opts);
			 
			 final int maxLength = 640;
			 double fs =1.0;
			 int realWidth;
			 int realHeight;

			 // fs is the longer side divided by 640; for 3264x2448 it is 5.1, and the shorter side
			 // maps to 480.
			 if(opts.outWidth > opts.outHeight) {
			  fs = (double)opts.outWidth / (double)maxLength;
			  
			  realWidth = maxLength; 
			  realHeight = (int)Math.rint((double)opts.outHeight/fs);
			 } else {
			  fs = (double)opts.outHeight / (double)maxLength;  
			  
			  realHeight = maxLength; 
			  realWidth = (int)Math.rint((double)opts.outWidth/fs);
			 }
		
			 
			 // Below 1.2 (longer side under 768 pixels) the file is only moved, so the source path
			 // no longer exists.
			 if (fs < 1.2){
				 File fileSrc = new File(srcPath);
				 File fileDest =  new File(destPath);
				 result = fileSrc.renameTo(fileDest);
			 } else {
				 opts = new BitmapFactory.Options();
				 // fs truncated plus one: 6 for fs 5.1.
				 opts.inSampleSize = (int)fs+1;
				 opts.inJustDecodeBounds = false;
				 opts.inPurgeable = true;

				 opts.outHeight = realHeight;
				 opts.outWidth = realWidth;
				 bm = BitmapFactory.decodeFile(srcPath,opts); 
				 
				 if (bm == null) {
					 result = false;
				 } else {
					// create a file to write bitmap data
					File destFile = new File(destPath);

					// write the bytes in file
					OutputStream os = new FileOutputStream(destFile);
					bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
					os.close();
					
					bm.recycle();

					// The source is deleted only after the JPEG stream is closed.
					delFile(srcPath);
					
					result = true;
				 }
			 }
			}catch (Exception e) {
					// Any exception, such as an unreadable source, yields false.
					result = false;
			}  
		
		return result;
	}
	
	public static void ensureFileDir(String path) {
		File destFile = new File(path);
		
		if (!destFile.exists()) {
			try {
				// For a path with no parent, getParent returns null and the File constructor
				// throws; the catch swallows this and nothing is created.
				File fileDir = new File(destFile.getParent());
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				destFile.createNewFile();
			} catch (Exception e) {
			}
		}
	}
	
	public static void delFile(String strFileName) {
		try {
			File myFile = new File(strFileName);
			if (myFile.exists()) {
				myFile.delete();
			}
		} catch (Exception e) {
		}
	}
}
