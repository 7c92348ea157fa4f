package net.dalrezo.aidetect.interfaces;

/**
 * Progress and outcome of a review page (js) update.
 */
public interface UpdateListener {
    void jsUpdateFail(String msg);

    void jsUpdateComplete();

    void jsDownloadProcess(int progress);
}
