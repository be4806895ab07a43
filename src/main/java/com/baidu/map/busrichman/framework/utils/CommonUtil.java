/*
 * Names the folder used for cached images; the name is fixed.
 */
package com.baidu.map.busrichman.framework.utils;

public class CommonUtil {

    public static String getImageCacheFolderName() {
        return "imageCache";
    }
}
