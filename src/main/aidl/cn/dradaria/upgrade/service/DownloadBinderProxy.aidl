package cn.dradaria.upgrade.service;

/** Download events that UpgradeService hands back to NubiaUpgradeManager. */
interface DownloadBinderProxy {
    void onStartDownload();
    void onResumeDownload();
    void onDownloadPause();
    void onDownloadError(int errorCode);
    void onDownloadComplete(String downloadPath);
    void onDownloadProgress(int progress);
}
