/*
 * Admits a new download only when the last accepted request is not RUNNING or PREPARE, and passes
 * it to a single HttpDownLoader. It decides by reading that request's mState, which the downloader
 * updates from its worker thread. Pausing and cancelling are the same call.
 */
package cn.dradaria.upgrade.http;

import android.content.Context;

import cn.dradaria.upgrade.constants.ErrorCode;

public class HttpDownloadManager {


    private Context mContext;
    private HttpDownLoader mDownLoader = null;
    private DownloadRequest mRequest;


    public HttpDownloadManager(Context context) {

        mDownLoader = new HttpDownLoader(context);
        mContext = context;
    }

    /**
     * The first request is always accepted. Later ones are refused with DOWNLOAD_HASRUNNING_ERROR
     * while the last one is RUNNING, or with DOWNLOAD_TASK_EXIST while it is PREPARE. After PAUSE,
     * COMPLETE or ERROR a new request is accepted and reset to PREPARE.
     */
    public synchronized void startDownload(Context context,
            DownloadRequest request, IDownLoadListener downLoadlistener,String authId,String authKey) {
        if (request == null) {
            return;
        }
        if (mRequest == null) {
            mRequest = request;
            mDownLoader.doDownLoad(request, downLoadlistener,authId,authKey);

        } else if (mRequest.getState() == DownloadRequest.State.RUNNING) {
            if (downLoadlistener != null) {
                downLoadlistener.onDownloadError(ErrorCode.DOWNLOAD_HASRUNNING_ERROR);
            }

        } else if (mRequest.getState() == DownloadRequest.State.PREPARE) {
            if (downLoadlistener != null) {

                downLoadlistener.onDownloadError(ErrorCode.DOWNLOAD_TASK_EXIST);
            }

        } else {
            // The new request replaces the stored one, so later checks follow its state.
            mRequest = request;
            mRequest.mState = DownloadRequest.State.PREPARE;
            mDownLoader.doDownLoad(request, downLoadlistener,authId,authKey);

        }
    }

    public void cancel() {
        if (mDownLoader != null) {
            mDownLoader.cancel();
        }
    }
    /**
     * pause work
     */
    public void pauseDownload() {
        // The cancelled task ends in PAUSE and calls onDownloadPause, which lets the next
        // startDownload through.
        cancel();
    }
    
    

    
    private static final String TAG = "HttpDownloadManager";

}
