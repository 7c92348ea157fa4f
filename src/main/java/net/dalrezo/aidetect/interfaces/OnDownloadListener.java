/*
 * Callbacks for one download: progress, the saved file's path, or the error.
 */
package net.dalrezo.aidetect.interfaces;

public interface OnDownloadListener {
    // 下载成功，path 为保存的文件路径
    void onDownloadSuccess(String path);

    // 下载进度 0-100
    void onDownloading(int progress);

    void onDownloadFailed(Exception e);
}
