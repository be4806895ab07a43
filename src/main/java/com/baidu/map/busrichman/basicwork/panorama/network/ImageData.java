/*
 * Holds downloaded image bytes; the array is stored and returned as is, without a copy.
 */
package com.baidu.map.busrichman.basicwork.panorama.network;

/**
 * 从相机下载的图片数据
 */
public class ImageData {
    private final byte[] rawData;

    public ImageData(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] getRawData() {
        return rawData;
    }
}
