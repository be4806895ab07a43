/*
 * Callbacks takePicture makes on its own calling thread: poll results, captured file id,
 * completion, errors.
 */
package com.baidu.map.busrichman.basicwork.panorama.network;

/**
 * 拍照过程的回调：轮询状态、新文件、完成、出错
 */
public interface HttpEventListener {
    void onCheckStatus(boolean newStatus);

    void onObjectChanged(String latestCapturedFileId);

    void onCompleted();

    void onError(String errorMessage);
}
