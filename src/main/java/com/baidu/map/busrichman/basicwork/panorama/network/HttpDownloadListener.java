/*
 * Progress callbacks from getImage: total size once, then each chunk.
 */
package com.baidu.map.busrichman.basicwork.panorama.network;

/**
 * 图片下载进度回调
 */
public interface HttpDownloadListener {
    void onTotalSize(long totalSize);

    void onDataReceived(int size);
}
