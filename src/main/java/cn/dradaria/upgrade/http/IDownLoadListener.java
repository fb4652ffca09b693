/*
 * Callback contract for an APK download: start, resume, pause, progress, error code and the
 * completed file name.
 */
package cn.dradaria.upgrade.http;

/**
 * @ClassName: IDownLoadListener
 * @Description: 下载回调接口
 */
public interface IDownLoadListener {
    public void onStartDownload();
    public void onResumeDownload();
    public void onDownloadError(int errorCode);
    public void onDownloadPause();
    public void onDownloadComplete(String fileName);
    public void onDownloadProgress(int progress);
}
