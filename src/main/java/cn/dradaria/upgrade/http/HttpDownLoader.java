/*
 * Runs one upgrade download at a time on an AsyncTask and reports each stage to an
 * IDownLoadListener. It resumes from a ".temp" file, checks the MD5, then renames the file.
 * doDownLoad cancels any earlier task and starts a DownLoadTask, whose doInBackground calls
 * handleDownload. handleDownload calls doApkDownLoad and retries after I/O errors, depending on
 * how the network changed since the start. When the server answers with a JSON body carrying
 * SIGN_KEY_USELESS, the task fetches fresh version data through HttpRequestManager and downloads
 * once more. All along, the task writes the shared DownloadRequest.mState that HttpDownloadManager
 * reads.
 */
package cn.dradaria.upgrade.http;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.dradaria.upgrade.constants.ErrorCode;
import cn.dradaria.upgrade.constants.HttpConstants;
import cn.dradaria.upgrade.model.PostApkInfo;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.InfoCollect;
import cn.dradaria.upgrade.util.MD5Util;
import cn.dradaria.upgrade.util.Ulog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownLoader {

    public static final String TAG = "HttpDownLoader";

    /**
     * Holds only the latest task; cancel and doDownLoad act on it alone.
     */
    private DownLoadTask mDownLoadTask;
    private Context mContext;
    /**
     * Retries after I/O errors are counted per task, because mReconnectTime is never reset. A task
     * therefore makes at most three doApkDownLoad calls for I/O failures: the first attempt plus
     * two retries.
     */
    private static final int RECONNECT_TIME = 2;
    /**
     * Milliseconds handleDownload sleeps before each retry, which gives a changing network time to
     * settle.
     */
    private static final int IO_TIME_OUT = 3500;// 网络变化等待时间
    /**
     * Internal result codes returned by doApkDownLoad, separate from the ErrorCode values sent to
     * the listener; 0 means the file was downloaded and renamed.
     */
    private static final int ERROR_SPACE_NOTENOUGH = 1;
    private static final int ERROR_DNSHIJACK_DOUBT = 2;
    private static final int ERROR_SIGNKEY_USELESS = 3;
    private static final int ERROR_NET = 4;
    private static final int ERROR_HTTP_OTHER = 5;
    private static final int ERROR_IO_EXCEPTION = 6;
    private static final int ERROR_CANCEL_PAUSE = 7;
    private static final int ERROR_CHECKSUM = 8;

    /**
     * Used only for the version re-check after the server rejects the signing key.
     */
    HttpRequestManager mHttpRequestManager = new HttpRequestManager();

    public HttpDownLoader(Context context) {
        mContext = context;
    }

    /**
     * cancel(true) also interrupts the worker thread. The read loops and handleDownload poll
     * isCancelled, and doInBackground then reports a pause.
     */
    public void cancel() {
        if (mDownLoadTask != null) {
            mDownLoadTask.cancel(true);
        }
    }

    /**
     * authId and authKey are not used for the download itself; they are kept for a possible
     * version re-check.
     */
    public void doDownLoad(DownloadRequest request,
            IDownLoadListener downLoadlistener,String authId,String authKey) {
        // Cancelling first means the old task's listener can still receive onDownloadPause while
        // the new task starts.
        if (mDownLoadTask != null) {
            mDownLoadTask.cancel(true);
        }

        mDownLoadTask = new DownLoadTask(request, downLoadlistener,authId,authKey);
        mDownLoadTask.execute();
    }

    // 下载任务
    private class DownLoadTask extends AsyncTask<Object, Object, Object> {
        private DownloadRequest mRequest;
        // 下载进度监听
        private IDownLoadListener mListener;

        // 判断是否需要重连网络 (0: 移动网络, 1: wifi)
        private int mNetWork = -1;
        /**
         * Starts true and is recomputed after every I/O error in handleDownload. A case that none
         * of the conditions there covers keeps the previous value.
         */
        private boolean mNeedReconnect = true;
        /**
         * Shared by the first handleDownload call and the one made after a key renewal, so
         * together they get only RECONNECT_TIME retries.
         */
        private int mReconnectTime = 0;
        // 签名过期重新检查所携带的参数
        private String mAuthId;
        private String mAuthKey;

        public DownLoadTask(DownloadRequest downRequest,
                IDownLoadListener downLoadlistener,String authId,String authKey) {
            mRequest = downRequest;
            mListener = downLoadlistener;
            mAuthId = authId;
            mAuthKey = authKey;
        }

        /**
         * Runs on the worker thread, so every listener callback from this task arrives off the
         * main thread. It always returns null; results reach the caller only through the listener
         * and mState.
         */
        @Override
        protected Object doInBackground(Object... params) {

            String downLoadUrl = mRequest.getUrl();
            // Mobile is tested first, so when both checks report connected, mNetWork is 0.
            if (CommonUtils.getInstance().isMobileConnected(mContext)) {
                mNetWork = 0;
            } else if (CommonUtils.getInstance().isWifiConnected(mContext)) {
                mNetWork = 1;
            } else {
                mNetWork = -1;
            }
            int res = handleDownload(downLoadUrl);
            Ulog.e(TAG, "downloader res:" + res);
            // A renewal follows only an ERROR_SIGNKEY_USELESS result from a task that was not
            // cancelled, and it runs at most once per task.
            if (!isCancelled() && res == ERROR_SIGNKEY_USELESS) {
                tryDownSignKeyUseless();
            }
            // Any cancellation, whatever the last result, sets PAUSE and calls onDownloadPause,
            // overwriting the state the download left.
            if (isCancelled()) {
                mRequest.mState = DownloadRequest.State.PAUSE;
                if (mListener != null) {
                    mListener.onDownloadPause();
                }
            }
            return null;
        }

        /**
         * Makes one HTTP attempt and returns 0 or one of the ERROR_ codes. The resume argument
         * only chooses between onStartDownload and onResumeDownload, and an existing ".temp" file
         * forces it to true. An IOException produces no listener call, so handleDownload can
         * decide whether to retry.
         */
        private int doApkDownLoad(String downLoadUrl, boolean resume) {
            int code = 0;
            Ulog.e(TAG,
                    "wifiConnected:"
                            + CommonUtils.getInstance().isWifiConnected(
                                    mContext));
            Ulog.e(TAG,
                    "mobileConnected:"
                            + CommonUtils.getInstance().isMobileConnected(
                                    mContext));
            // With no network it fails at once with ERROR_NET; handleDownload retries only
            // ERROR_IO_EXCEPTION, so this case is never retried.
            if (CommonUtils.getInstance().isMobileConnected(mContext) == false
                    && CommonUtils.getInstance().isWifiConnected(mContext) == false) {
                mRequest.mState = DownloadRequest.State.ERROR;
                code = ERROR_NET;// 无网络
                if (mListener != null) {
                    mListener.onDownloadError(ErrorCode.NET_ERROR);
                }
                Ulog.e(TAG, "begin download net error");
                return code;
            }
            URL url = null;
            HttpURLConnection httpClient = null;
            long downSize = 0;
            try {

                boolean breakContinue = false;
                // The partial file is the download path plus the checksum plus ".temp", for
                // example "/cache/up/" + "abc" gives "/cache/up/abc.temp".
                File file = new File(mRequest.getDownloadPath()
                        + mRequest.getSaveFileName() + ".temp");
                // An existing partial file makes this a resume, whatever the caller passed in
                // resume.
                if (file.exists()) {
                    breakContinue = true;
                    resume = true;
                } else {// 不存在创建目录 break continue 不需要创建
                    Ulog.e(TAG,
                            "path:" + mRequest.getDownloadPath()
                                    + mRequest.getSaveFileName() + ".temp");
                    if (file.getParentFile() == null) {
                        Ulog.e(TAG, "ParentFile NULL Error!!!");
                    }
                    if (file.getParentFile().exists() == false) {
                        file.getParentFile().mkdirs();
                    }

                }
                url = new URL(downLoadUrl);
                httpClient = (HttpURLConnection) url.openConnection();
                httpClient.setDoOutput(false);
                httpClient.setDoInput(true);
                httpClient.setRequestMethod("GET");
                httpClient.setUseCaches(false);
                httpClient.setConnectTimeout(HttpConstants.HTTP_TIME_OUT);
                httpClient.setReadTimeout(HttpConstants.HTTP_READ_TIME_OUT);

                // Asks for the bytes after what is already on disk; a 3,000,000-byte temp file
                // sends "bytes=3000000-".
                if (breakContinue) {
                    long currentFileSize = file.length();
                    downSize = currentFileSize;
                    // 设置从上次中断位置开始下载
                    httpClient.setRequestProperty("RANGE", "bytes="
                            + currentFileSize + "-");
                }
                // getResponseCode sends the request. A 200 with the file content type means the
                // server ignored the range and sent the whole file, so the partial file is dropped
                // and the fresh-download branch below handles the body.
                if (breakContinue && httpClient.getResponseCode() == 200
                        && HttpConstants.FILE_CONTENT_TYPE.equals(httpClient
                                .getHeaderField(
                                        HttpConstants.HTTP_HEADER_CONTENT_TYPE))) {// 服务器忽略断点, 发来整个文件: 重新下载
                    file.delete();
                    downSize = 0;
                    breakContinue = false;
                }
                // Only a 206 with the file content type is appended. A plain 200 here is taken to
                // be a JSON error body.
                if (breakContinue) {// 判断是否断点续传
                    if (httpClient.getResponseCode() == 206
                            && HttpConstants.FILE_CONTENT_TYPE.equals(httpClient
                                    .getHeaderField(
                                            HttpConstants.HTTP_HEADER_CONTENT_TYPE))) {// 判断是否为断点续传
                        // 文件大小+15MB>剩余空间，返回空间不足错误
                        long contentLengtth = httpClient.getContentLength();
                        // The comparison treats getCacheFreeSize() as megabytes. Remaining content
                        // of 41,943,040 bytes gives 40 + 15 = 55, so at least 55 free units are
                        // needed.
                        if (getCacheFreeSize() < contentLengtth / 1024 / 1024
                                + 15L) {
                            // Returns without notifying the listener and without changing mState.
                            httpClient.disconnect();
                            Ulog.e(TAG, "break continue down space not enough");
                            return ERROR_SPACE_NOTENOUGH;// 空间不足
                        }

                        // In a 206 reply the content length is only the remaining part, so
                        // downSize is added back to get the size of the whole file. The RUNNING
                        // checks below keep a retry of an already running download from announcing
                        // start or resume a second time.
                        long totalSize = contentLengtth + downSize;// 文件的总大小
                        // 通知开始下载
                        if (mListener != null
                                && mRequest.mState != DownloadRequest.State.RUNNING
                                && !resume) {
                            mListener.onStartDownload();

                        }

                        // 通知重新开始下载
                        if (mListener != null
                                && mRequest.mState != DownloadRequest.State.RUNNING
                                && resume) {
                            mListener.onResumeDownload();

                        }
                        // Set before any bytes arrive. An IOException leaves it RUNNING, so
                        // retries skip the announcements above.
                        mRequest.mState = DownloadRequest.State.RUNNING;
                        RandomAccessFile fileOutputStream = new RandomAccessFile(
                                file, "rw");
                        // "rw" mode does not truncate, and the seek appends after the bytes
                        // already on disk.
                        fileOutputStream.seek(downSize);
                        InputStream iStream = httpClient.getInputStream();
                        byte[] buff = new byte[4096];
                        int numRead = -1;
                        float hasRead = 0;
                        int lastProgress = 0;
                        try {
                            // Cancellation is checked once per buffer. An IOException that happens
                            // after cancel is mapped to ERROR_CANCEL_PAUSE in the catch below.
                            while (!isCancelled() && (numRead = iStream.read(buff)) != -1) {
                                fileOutputStream.write(buff, 0, numRead);
                                hasRead = hasRead + numRead;
                                if (mListener != null && !isCancelled()) {
                                    // hasRead is a float, so the division is fractional. With
                                    // downSize 3,000,000, hasRead 1,000,000 and totalSize
                                    // 8,000,000 the value is 50. A value is sent only when it
                                    // changes.
                                    int progress = (int) (((downSize + hasRead) / totalSize) * 100);
                                    if (lastProgress != progress) {
                                        lastProgress = progress;
                                        mListener.onDownloadProgress(progress);
                                    }
                                }
                            }
                        } finally {
                            fileOutputStream.close();
                            iStream.close();
                        }
                        // The partial file is kept, so the next run resumes from it.
                        if (isCancelled()) {
                            return ERROR_CANCEL_PAUSE;
                        }
                        // Patch downloads are checked against the patch checksum and full
                        // downloads against the new-package checksum.
                        String expectedSum = mRequest.getIspatch() ? mRequest
                                .getCheckSumPatch() : mRequest.getCheckSumNew();
                        // On a mismatch the temp file is deleted, so the next attempt starts from
                        // zero. checkFileMd5 also fails when no checksum was given.
                        if (!checkFileMd5(file, expectedSum)) {
                            file.delete();
                            mRequest.mState = DownloadRequest.State.ERROR;
                            Ulog.e(TAG, "break continue down checksum error");
                            if (mListener != null) {
                                mListener.onDownloadError(ErrorCode.DOWNLOAD_CHECKSUM_ERROR);
                            }
                            return ERROR_CHECKSUM;
                        }
                        mRequest.mState = DownloadRequest.State.COMPLETE;
                        // A patch gets a ".patch" suffix on the same base name; a full package is
                        // stored under the bare checksum. The listener receives the target path.
                        String pathName = null;
                        if (mRequest.getIspatch()) {
                            pathName = mRequest.getDownloadPath()
                                    + mRequest.getSaveFileName()
                                    + ".patch";
                            File newFile = new File(pathName);
                            file.renameTo(newFile);
                        } else {
                            pathName = mRequest.getDownloadPath()
                                    + mRequest.getSaveFileName();
                            File newFile = new File(pathName);
                            file.renameTo(newFile);
                        }

                        // 通知下载完成
                        if (mListener != null) {
                            mListener.onDownloadComplete(pathName);
                        }

                    } else if (httpClient.getResponseCode() == 200) {

                        // A 200 without the file content type is read as text and parsed as JSON
                        // that carries an integer "code".
                        String httpContent = null;
                        InputStream iStrem = httpClient.getInputStream();
                        BufferedInputStream bufferedStream = new BufferedInputStream(
                                iStrem);
                        StringBuilder contentBuilder = new StringBuilder();
                        BufferedReader bReader = new BufferedReader(
                                new InputStreamReader(bufferedStream));
                        String temp;
                        while ((temp = bReader.readLine()) != null) {
                            contentBuilder.append(temp);
                            contentBuilder.append("\n");

                        }

                        httpContent = contentBuilder.toString();
                        iStrem.close();
                        try {
                            JSONObject jsonObject = new JSONObject(httpContent);
                            int resCode = jsonObject
                                    .getInt("code");
                            // No listener error is sent for this code; handleDownload passes it
                            // up, and doInBackground then tries a key renewal.
                            if (resCode == ErrorCode.SIGN_KEY_USELESS) {
                                Ulog.e(TAG, "patch down sign key usless");
                                code = ERROR_SIGNKEY_USELESS;
                            } else {
                                Ulog.e(TAG, "patch down server code:" + resCode);
                                mRequest.mState = DownloadRequest.State.ERROR;
                                code = ERROR_HTTP_OTHER;
                                if (mListener != null) {
                                    mListener.onDownloadError(ErrorCode.DOWNLOAD_HTTP_CODE_OTHER);
                                }
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON returns ERROR_DNSHIJACK_DOUBT internally,
                            // but the listener sees only NET_ERROR.
                            e.printStackTrace();
                            mRequest.mState = DownloadRequest.State.ERROR;
                            Ulog.e(TAG, "ERROR_DNSHIJACK_DOUBT");
                            code = ERROR_DNSHIJACK_DOUBT;// DNS劫持
                            if (mListener != null) {
                                mListener
                                        .onDownloadError(ErrorCode.NET_ERROR);
                            }
                        }

                    } else {
                        // Any other status fails with DOWNLOAD_HTTP_CODE_OTHER, and the partial
                        // file stays on disk.
                        Ulog.e(TAG,"HTTP_RESPONSE_CODE_ERROR:"+ httpClient.getResponseCode());
                        mRequest.mState = DownloadRequest.State.ERROR;
                        code = ERROR_HTTP_OTHER;
                        if (mListener != null) {
                            mListener.onDownloadError(ErrorCode.DOWNLOAD_HTTP_CODE_OTHER);
                        }
                    }
                } else if (httpClient.getResponseCode() == 200
                        && HttpConstants.FILE_CONTENT_TYPE.equals(httpClient
                                .getHeaderField(
                                        HttpConstants.HTTP_HEADER_CONTENT_TYPE))) {
                    // Fresh download. It is reached when no temp file existed or when the server
                    // ignored the range above.
                    long contentLengtth = httpClient.getContentLength();
                    if (getCacheFreeSize() < contentLengtth / 1024 / 1024
                            + 15L) {
                        httpClient.disconnect();
                        Ulog.e(TAG, "down complete apk space not enough");
                        return ERROR_SPACE_NOTENOUGH;// 空间不足
                    }

                    // downSize is 0 on this path, so the total is just the content length.
                    long totalSize = contentLengtth + downSize;// 文件的总大小
                    // 通知开始下载
                    if (mListener != null
                            && mRequest.mState != DownloadRequest.State.RUNNING
                            && !resume) {
                        mListener.onStartDownload();

                    }

                    // 通知重新开始下载
                    if (mListener != null
                            && mRequest.mState != DownloadRequest.State.RUNNING
                            && resume) {
                        mListener.onResumeDownload();

                    }
                    mRequest.mState = DownloadRequest.State.RUNNING;
                    // No seek is made, so writing starts at position 0 of a file that did not
                    // exist before or was just deleted.
                    RandomAccessFile fileOutputStream = new RandomAccessFile(
                            file, "rw");
                    InputStream iStream = httpClient.getInputStream();
                    // Uses a 40 KiB buffer, against 4 KiB in the resume branch; progress and
                    // cancellation are handled the same way.
                    byte[] buff = new byte[4096 * 10];
                    int numRead = -1;
                    float hasRead = 0;
                    int latProgress = 0;
                    try {
                        while (!isCancelled() && (numRead = iStream.read(buff)) != -1) {
                            fileOutputStream.write(buff, 0, numRead);
                            hasRead = hasRead + numRead;
                            if (mListener != null && !isCancelled()) {
                                int progress = (int) (((downSize + hasRead) / totalSize) * 100);
                                if (progress != latProgress) {
                                    latProgress = progress;
                                    mListener.onDownloadProgress(progress);
                                }

                            }
                        }
                    } finally {
                        fileOutputStream.close();
                        iStream.close();
                    }
                    if (isCancelled()) {
                        return ERROR_CANCEL_PAUSE;
                    }
                    String expectedSum = mRequest.getIspatch() ? mRequest
                            .getCheckSumPatch() : mRequest.getCheckSumNew();
                    if (!checkFileMd5(file, expectedSum)) {
                        file.delete();
                        mRequest.mState = DownloadRequest.State.ERROR;
                        Ulog.e(TAG, "down complete apk checksum error");
                        if (mListener != null) {
                            mListener.onDownloadError(ErrorCode.DOWNLOAD_CHECKSUM_ERROR);
                        }
                        return ERROR_CHECKSUM;
                    }
                    mRequest.mState = DownloadRequest.State.COMPLETE;
                    String pathName = null;
                    if (mRequest.getIspatch()) {
                        pathName = mRequest.getDownloadPath()
                                + mRequest.getSaveFileName()
                                + ".patch";
                        File newFile = new File(pathName);
                        file.renameTo(newFile);
                    } else {
                        pathName = mRequest.getDownloadPath()
                                + mRequest.getSaveFileName();
                        File newFile = new File(pathName);
                        file.renameTo(newFile);
                    }

                    // 通知下载完成
                    if (mListener != null) {
                        mListener.onDownloadComplete(pathName);
                    }

                }

                else if (httpClient.getResponseCode() == 200) {

                    // Same JSON handling as in the resume branch, reached when no partial file
                    // existed.
                    String httpContent = null;
                    InputStream iStrem = httpClient.getInputStream();
                    BufferedInputStream bufferedStream = new BufferedInputStream(
                            iStrem);
                    StringBuilder contentBuilder = new StringBuilder();
                    BufferedReader bReader = new BufferedReader(
                            new InputStreamReader(bufferedStream));
                    String temp;
                    while ((temp = bReader.readLine()) != null) {
                        contentBuilder.append(temp);
                        contentBuilder.append("\n");

                    }

                    httpContent = contentBuilder.toString();
                    iStrem.close();
                    try {
                        JSONObject jsonObject = new JSONObject(httpContent);
                        int resCode = jsonObject
                                .getInt("code");
                        if (resCode == ErrorCode.SIGN_KEY_USELESS) {
                            Ulog.e(TAG, "sign key usless");
                            code = ERROR_SIGNKEY_USELESS;
                        } else {
                            Ulog.e(TAG, "down server code:" + resCode);
                            mRequest.mState = DownloadRequest.State.ERROR;
                            code = ERROR_HTTP_OTHER;
                            if (mListener != null) {
                                mListener.onDownloadError(ErrorCode.DOWNLOAD_HTTP_CODE_OTHER);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mRequest.mState = DownloadRequest.State.ERROR;
                        Ulog.e(TAG, "ERROR_DNSHIJACK_DOUBT");
                        code = ERROR_DNSHIJACK_DOUBT;// DNS劫持
                        if (mListener != null) {
                            mListener
                                    .onDownloadError(ErrorCode.NET_ERROR);
                        }
                    }

                } else {
                    // The status is logged and the request fails with DOWNLOAD_HTTP_CODE_OTHER.
                    Ulog.e(
                            TAG,
                            "Complete Down HTTP_RESPONSE_CODE_ERROR:"
                                    + httpClient.getResponseCode());
                    mRequest.mState = DownloadRequest.State.ERROR;
                    code = ERROR_HTTP_OTHER;
                    if (mListener != null) {
                        mListener.onDownloadError(ErrorCode.DOWNLOAD_HTTP_CODE_OTHER);
                    }
                }
            } catch (MalformedURLException e) {
                // A bad URL is reported as a network error and is not retried, because the code is
                // ERROR_NET.
                e.printStackTrace();
                code = ERROR_NET;// 无网络
                mRequest.mState = DownloadRequest.State.ERROR;
                if (mListener != null) {
                    mListener.onDownloadError(ErrorCode.NET_ERROR);
                }
            } catch (IOException e) {
                // No listener call and no state change here, so handleDownload can retry without
                // the listener seeing an error.
                e.printStackTrace();
                Ulog.e(TAG, "download apk io exception");

                if (isCancelled()) {
                    code = ERROR_CANCEL_PAUSE;
                } else {
                    code = ERROR_IO_EXCEPTION;
                }
            } finally {
                // Runs on every path, including the early space-check return.
                if (httpClient != null)
                    httpClient.disconnect();
            }
            Ulog.d(TAG, "doapkDownLoad return:" + code);
            return code;
        }

        // 签名过期尝试重新下载
        private void tryDownSignKeyUseless() {
            // Asks HttpRequestManager for current version data with the stored authId and authKey.
            // It downloads again only if the answer still names the same package, identified by
            // the new-package checksum; in every other case it ends with SIGN_KEY_USELESS.
            Ulog.d(TAG, " TryDown SignKey Useless---");
            PostApkInfo postApkInfo = InfoCollect
                    .getPostApkInfo(mContext);
            HttpRequestManager.ResultInfo info = mHttpRequestManager
                    .getVersion(postApkInfo, mAuthId, mAuthKey);
            if (info == null) {
                Ulog.e(TAG, " SignKey Useless PostApkInfo NULL");
                mRequest.mState = DownloadRequest.State.ERROR;
                if (mListener != null) {
                    mListener.onDownloadError(ErrorCode.SIGN_KEY_USELESS);
                }
                return;
            } else if (info.erorCode == 0) {
                VersionData versionData = info.versionData;

                DownloadRequest request = new DownloadRequest();

                request.setApkUrl(versionData.getApkUrl());
                // A non-empty patch checksum makes the rebuilt request a patch; otherwise the full
                // package is expected.
                if (versionData.getCheckSumPatch() != null
                        && !TextUtils.isEmpty(versionData.getCheckSumPatch())) {
                    request.setCheckSumPatch(versionData.getCheckSumPatch());
                    request.setIsPatch(true);

                } else {
                    request.setIsPatch(false);

                }
                request.setCheckSumNew(versionData.getCheckSumNew());
                request.setDstVersion(versionData.getToVersionCode());
                request.setFromVersion(versionData.getFromVersionCode());
                request.setAppName(mRequest.getAppName());

                // Equal checksums mean the same target file and the same ".temp" name. Only the
                // patch flag, the patch checksum and the URL are copied into mRequest, and the
                // download path is kept.
                if (request.getSaveFileName().equalsIgnoreCase(
                        mRequest.getSaveFileName())) {
                    mRequest.setIsPatch(request.getIspatch());
                    mRequest.setCheckSumPatch(request.getCheckSumPatch());
                    mRequest.setApkUrl(request.getUrl());
                    // This second call shares mReconnectTime with the first. A second
                    // SIGN_KEY_USELESS result ends in an error rather than another renewal.
                    int res = handleDownload(mRequest.getUrl());
                    if (res == ERROR_SIGNKEY_USELESS) {
                        mRequest.mState = DownloadRequest.State.ERROR;
                        if (mListener != null) {
                            mListener
                                    .onDownloadError(ErrorCode.SIGN_KEY_USELESS);
                        }
                    }
                } else {
                    // The server now points to a different package, so this request cannot
                    // continue.
                    mRequest.mState = DownloadRequest.State.ERROR;
                    if (mListener != null) {
                        mListener.onDownloadError(ErrorCode.SIGN_KEY_USELESS);
                    }

                }
            } else {
                // The version check failed.
                Ulog.e(TAG, "info errorCode!=0");
                mRequest.mState = DownloadRequest.State.ERROR;
                if (mListener != null) {
                    mListener.onDownloadError(ErrorCode.SIGN_KEY_USELESS);
                }
            }
        }

        /**
         * Repeats doApkDownLoad while it returns ERROR_IO_EXCEPTION and returns the first other
         * result. Each round sleeps, checks for cancellation, and decides from the current network
         * whether one more attempt is worth making.
         */
        private int handleDownload(String downLoadUrl) {
            int res = doApkDownLoad(downLoadUrl, false);
            // Every other code, including 0 and ERROR_SIGNKEY_USELESS, is returned unchanged.
            while (res == ERROR_IO_EXCEPTION) {

                if (isCancelled()) {
                    res = ERROR_CANCEL_PAUSE;
                    break;
                }

                try {
                    Ulog.e(TAG, "wait network change!!!");
                    // cancel(true) interrupts this sleep, and the catch then ends the loop as a
                    // pause.
                    Thread.sleep(IO_TIME_OUT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (isCancelled()) {
                        res = ERROR_CANCEL_PAUSE;
                        break;
                    }
                }
                // Decision, traced: no network now gives no retry; a start on wifi (mNetWork 1)
                // never retries; a start on mobile that is still on mobile gives no retry. A start
                // on mobile with wifi now up retries, because the block below runs second and
                // overrides the first, even when mobile is also reported.
                boolean isMobile = CommonUtils.getInstance()
                        .isMobileConnected(mContext);
                boolean isWifi = CommonUtils.getInstance().isWifiConnected(
                        mContext);
                Ulog.e(TAG, "handle IoException:isWifi:" + isWifi
                        + ":isMobile" + isMobile);
                // 如果当前无网络或者wifi->wifi切换，不需要重连
                if ((isMobile == false && isWifi == false)
                        || (mNetWork == 1)
                        || (mNetWork == 0 && isMobile == true)) {
                    mNeedReconnect = false;
                }

                // 移动网络->wifi
                if ((mNetWork == 0)
                        && isWifi == true) {
                    mNeedReconnect = true;
                }
                // Stopping here sets ERROR and sends NET_ERROR; the partial file remains for a
                // later resume.
                if (mNeedReconnect == false) {
                    mRequest.mState = DownloadRequest.State.ERROR;
                    res = ERROR_NET;
                    if (mListener != null) {
                        mListener.onDownloadError(ErrorCode.NET_ERROR);
                    }
                    break;// 网络断开退出
                }
                // After two retries, the next I/O error ends the task with NET_ERROR.
                if (mReconnectTime < RECONNECT_TIME) {
                    mReconnectTime++;
                    Ulog.e(TAG, "ReconnectTime---" + mReconnectTime);
                    // resume is passed as false, but the existing ".temp" file turns the attempt
                    // into a ranged resume anyway.
                    res = doApkDownLoad(mRequest.getUrl(), false);

                } else {// 重连次数用完,网络断开退出
                    mRequest.mState = DownloadRequest.State.ERROR;
                    res = ERROR_NET;
                    if (mListener != null) {
                        mListener.onDownloadError(ErrorCode.NET_ERROR);
                    }

                    break;
                }
            }
            return res;
        }
    }

    /**
     * doApkDownLoad compares this value with megabytes plus a 15 margin.
     */
    public long getCacheFreeSize() {
        return CommonUtils.getInstance().getCacheFreeSize(mContext);
    }

    /**
     * Fails when the expected sum is null or empty, or when the file's MD5 cannot be computed. The
     * expected value is trimmed and compared without regard to case.
     */
    private boolean checkFileMd5(File file, String expected) {
        if (TextUtils.isEmpty(expected)) {
            return false;
        }
        String md5 = MD5Util.getFileMD5(file.getPath());
        return md5 != null && md5.equalsIgnoreCase(expected.trim());
    }
}
