/*
 * Manages app upgrades as one shared instance. It asks a server for a newer version and, when
 * silent download is enabled and Wi-Fi is up, starts the download at once. A download is described
 * by a DownloadRequest built from the VersionData response. That request is sent to UpgradeService
 * in an Intent, along with the current configuration, a binder callback, the debug flag and the
 * auth values. The service reports back through the DownloadBinderProxy stub, which updates the
 * tracked request's state and passes each event on to every registered listener.
 */
package cn.dradaria.upgrade.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.dradaria.upgrade.constants.ErrorCode;
import cn.dradaria.upgrade.constants.HttpConstants;
import cn.dradaria.upgrade.http.DownloadRequest;
import cn.dradaria.upgrade.http.HttpRequestManager;
import cn.dradaria.upgrade.http.IDownLoadListener;
import cn.dradaria.upgrade.http.IGetVersionListener;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.service.DownloadBinderProxy;
import cn.dradaria.upgrade.service.UpgradeService;
import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.Ulog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class NubiaUpgradeManager {
    private static final String TAG = "NubiaUpgradeManager";
    private Context mContext;
    private HttpRequestManager mRequestManager;
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static NubiaUpgradeManager sUpgradeManager = null;
    /**
     * Listeners are notified in the order they were added; add skips duplicates and nulls.
     */
    private ArrayList<IDownLoadListener> mDownLoadListeners = new ArrayList<IDownLoadListener>();
    /**
     * Starts as the defaults set in the constructor. It is read each time a download starts, so
     * changes apply only to later downloads.
     */
    private NubiaUpdateConfiguration mUpdateConfiguration;
    /**
     * Holds the first request passed to startApkDown; later requests do not replace it, so the
     * stub's state updates always target that first request.
     */
    private DownloadRequest mDownloadRequest;

    /**
     * Fixed on first getInstance; later calls with other values get the existing instance and
     * these stay unchanged.
     */
    private String mAuthId;
    private String mAuthKey;

    private boolean mDebug = false;//控制调试开关


    /**
     * Passing null is ignored, and the previous configuration stays in place.
     */
    public void setConfiguration(NubiaUpdateConfiguration configuration) {
        if (configuration != null) {
            mUpdateConfiguration = configuration;
        }
    }

    /**
     * Sets debug mode in three places: the static flags in HttpConstants and Ulog, and mDebug,
     * which is later put into the service Intent.
     */
    public void debug(boolean debug) {
        mDebug = debug;
        HttpConstants.debug(debug);
        Ulog.debug = debug;
    }

    /**
     * Passed to UpgradeService as a binder. Each callback first updates mDownloadRequest's state
     * when one is tracked, then calls the same method on every listener. Progress events change no
     * state.
     */
    private DownloadBinderProxy.Stub mDownloadProxy = new DownloadBinderProxy.Stub() {

        @Override
        public void onStartDownload() throws RemoteException {
            if (mDownloadRequest != null) mDownloadRequest.mState = DownloadRequest.State.RUNNING;
            if (mDownLoadListeners != null && mDownLoadListeners.size() > 0) {
                for (IDownLoadListener listener : mDownLoadListeners) {
                    listener.onStartDownload();
                }
            }

        }

        @Override
        public void onResumeDownload() throws RemoteException {
            if (mDownloadRequest != null) mDownloadRequest.mState = DownloadRequest.State.RUNNING;
            if (mDownLoadListeners != null && mDownLoadListeners.size() > 0) {
                for (IDownLoadListener listener : mDownLoadListeners) {
                    listener.onResumeDownload();
                }
            }
        }

        @Override
        public void onDownloadPause() throws RemoteException {
            if (mDownloadRequest != null) mDownloadRequest.mState = DownloadRequest.State.PAUSE;
            if (mDownLoadListeners != null && mDownLoadListeners.size() > 0) {
                for (IDownLoadListener listener : mDownLoadListeners) {
                    listener.onDownloadPause();
                }
            }
        }

        @Override
        public void onDownloadError(int errorCode) throws RemoteException {
            Ulog.e(TAG, "onDownLoadError Code:" + errorCode);
            // a download already running or queued leaves the request state untouched
            if (mDownloadRequest != null && errorCode != ErrorCode.DOWNLOAD_HASRUNNING_ERROR && errorCode != ErrorCode.DOWNLOAD_TASK_EXIST)
                mDownloadRequest.mState = DownloadRequest.State.ERROR;
            if (mDownLoadListeners != null && mDownLoadListeners.size() > 0) {
                for (IDownLoadListener listener : mDownLoadListeners) {
                    listener.onDownloadError(errorCode);
                }
            }
        }

        @Override
        public void onDownloadComplete(String downloadPath) throws RemoteException {
            if (mDownloadRequest != null) mDownloadRequest.mState = DownloadRequest.State.COMPLETE;
            if (mDownLoadListeners != null && mDownLoadListeners.size() > 0) {
                for (IDownLoadListener listener : mDownLoadListeners) {
                    listener.onDownloadComplete(downloadPath);
                }
            }
        }

        @Override
        public void onDownloadProgress(int progress) throws RemoteException {
            if (mDownLoadListeners != null && mDownLoadListeners.size() > 0) {
                for (IDownLoadListener listener : mDownLoadListeners) {
                    listener.onDownloadProgress(progress);
                }
            }
        }
    };

    /**
     * Keeps the application context rather than the caller's. The defaults turn off the
     * notification, mobile data and silent download and install, which overrides the Builder's
     * default of showing a notification.
     */
    private NubiaUpgradeManager(Context context,String authId,String authKey) {
        mAuthId = authId;
        mAuthKey = authKey;
        mRequestManager = new HttpRequestManager();
        mContext = context.getApplicationContext();
        NubiaUpdateConfiguration.Builder builder = new NubiaUpdateConfiguration.Builder();
        builder.setAllowMobileNetwork(false).setAppName("Upgrade").setShowNotification(false).setSlientDownload(false).setSlientInstall(false);
        mUpdateConfiguration = NubiaUpdateConfiguration.Builder.getConfiguration(builder);
    }

    /**
     * Locking on the class ensures that calls racing on first use create only one instance.
     * Context and credentials matter only on that first call.
     */
    public static NubiaUpgradeManager getInstance(Context context,String authId,String authKey) {
        synchronized (NubiaUpgradeManager.class) {
            if (sUpgradeManager == null) {
                sUpgradeManager = new NubiaUpgradeManager(context,authId,authKey);
            }
            return sUpgradeManager;
        }
    }

    protected void startForceUpgrade(Context context, final IDownLoadListener downLoadListener) {

    }

    /**
     * 1 getVersion
     * 2 slient download
     * 3 listener
     *
     * @param context
     * @param listener
     */
    public void getVersion(final Context context, final IGetVersionListener listener) {
        // The caller's listener, which may be null, is told the result before any silent download
        // begins.
        Ulog.d(TAG, "getVersion() start");
        mRequestManager.getVersion(context, mAuthId, mAuthKey, new IGetVersionListener() {
            @Override
            public void onGetNewVersion(VersionData response) {
                if (listener != null) listener.onGetNewVersion(response);

                // A download starts by itself only when all three conditions hold: silent download
                // is on, the response reports an update and Wi-Fi is connected. Otherwise only the
                // listener is told, and the caller can start it with startApkDown.
                if (mUpdateConfiguration.isSlientDownload() && response.isUpdate() && CommonUtils.getInstance().isWifiConnected(context)) {
                    Ulog.d(TAG, "SlientDownload...");
                    startApkDown(context, response);
                }
            }

            @Override
            public void onGetNoVersion() {
                if (listener != null) listener.onGetNoVersion();
            }

            @Override
            public void onError(int errorCode) {
                Ulog.e(TAG, "getversion Error:" + errorCode);
                if (listener != null) listener.onError(errorCode);
            }
        });
    }


    /**
     * Turns a version response into a DownloadRequest whose files go under the "upgrade" cache
     * directory of the stored application context.
     */
    public void startApkDown(final Context context, VersionData response) {

        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.setApkUrl(response.getApkUrl());
        downloadRequest.setAppName(mUpdateConfiguration.getAppName());
        String downloadApkPath = CommonUtils.getInstance().getCachePath(mContext, "upgrade");
        // When the cache path cannot be obtained, the method returns before the service is started
        // and only a log line records it.
        if (downloadApkPath == null) {
            Ulog.e(TAG, "CreatePath Failure!!!");
            return;
        }
        downloadRequest.setDownLoadPath(downloadApkPath);
        downloadRequest.setDstVersion(response.getToVersionCode());
        downloadRequest.setFromVersion(response.getFromVersionCode());

        downloadRequest.setCheckSumNew(response.getCheckSumNew());
        downloadRequest.setCheckSumPatch(response.getCheckSumPatch());

        // The patch checksum decides the mode: null or "" means a full APK, any other value means
        // a patch. TextUtils.isEmpty already covers null.
        if (response.getCheckSumPatch() == null || TextUtils.isEmpty(response.getCheckSumPatch())) {
            downloadRequest.setIsPatch(false);
        } else {
            downloadRequest.setIsPatch(true);

        }

        startApkDown(context, downloadRequest, mDownloadProxy);
    }

    /**
     * Shared by both public entry points: it checks the URL, records the first request, packs the
     * extras and starts the service.
     */
    private void startApkDown(Context context, DownloadRequest downloadRequest, DownloadBinderProxy.Stub downloadProxy) {
        if (downloadRequest == null || TextUtils.isEmpty(downloadRequest.getUrl())) {
            try {
                Ulog.e(TAG, "Start ApkDown error Url empty");
                // The error goes through mDownloadProxy, so every listener receives
                // DOWNLOAD_URL_EMPTY, and a request already tracked is marked ERROR.
                mDownloadProxy.onDownloadError(ErrorCode.DOWNLOAD_URL_EMPTY);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        if (mDownloadRequest == null) {
            mDownloadRequest = downloadRequest;
        }

        Intent downIntent = new Intent(context, UpgradeService.class);
        Bundle bundle = new Bundle();
        // Parcels the configuration as it stands now; a later setConfiguration does not affect
        // this download.
        bundle.putParcelable(UpgradeService.KEY_CONFIGURATION_DATA, mUpdateConfiguration);
        bundle.putParcelable(UpgradeService.KEY_DOWNLOAD_REQUEST, downloadRequest);

        // Bundle.putBinder is public from API 18 (JELLY_BEAN_MR2) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bundle.putBinder(UpgradeService.KEY_DOWNLOAD_PROXY, downloadProxy);
        } else {
            Ulog.d(TAG, "startApkDown sdk<18");
            // Bundle.putBinder is not public before API 18; use the hidden putIBinder instead
            try {
                Class<?> bundleReflect = Class.forName("android.os.Bundle");
                Method method = bundleReflect.getMethod("putIBinder", String.class, IBinder.class);
                method.invoke(bundle, UpgradeService.KEY_DOWNLOAD_PROXY, downloadProxy);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // The service receives the same debug flag and credentials that this manager holds.
        bundle.putBoolean(UpgradeService.KEY_DEBUG, mDebug);
        bundle.putString(UpgradeService.KEY_AUTHID, mAuthId);
        bundle.putString(UpgradeService.KEY_AUTHKEY, mAuthKey);

        downIntent.putExtras(bundle);

        // When the service is already running, each call delivers a new Intent to that same
        // instance.
        context.startService(downIntent);
    }

    /**
     * Registers a listener for download events; a listener already added is ignored.
     * @param downLoadListener
     */
    public void addDownLoadListener(IDownLoadListener downLoadListener) {
        // indexOf compares with equals, so a listener equal to one already registered is not added
        // again.
        if (downLoadListener != null && mDownLoadListeners.indexOf(downLoadListener) == -1) {
            mDownLoadListeners.add(downLoadListener);
        }
    }

    /**
     * Removes the first entry equal to the argument; nothing happens when it is not registered.
     */
    public void removeDownloadListener(IDownLoadListener downLoadListener) {
        if (downLoadListener != null) {
            mDownLoadListeners.remove(downLoadListener);
        }
    }
    /**
     * Builds the same kind of DownloadRequest as the public startApkDown, including the
     * patch-or-full choice, and passes it to the service through the shared private overload.
     */
    public void install(Context context,VersionData response){
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.setApkUrl(response.getApkUrl());
        downloadRequest.setAppName(mUpdateConfiguration.getAppName());
        String downloadApkPath = CommonUtils.getInstance().getCachePath(mContext, "upgrade");
        downloadRequest.setDownLoadPath(downloadApkPath);
        downloadRequest.setDstVersion(response.getToVersionCode());
        downloadRequest.setFromVersion(response.getFromVersionCode());
        downloadRequest.setCheckSumNew(response.getCheckSumNew());
        downloadRequest.setCheckSumPatch(response.getCheckSumPatch());
        if (response.getCheckSumPatch() == null || TextUtils.isEmpty(response.getCheckSumPatch())) {
            downloadRequest.setIsPatch(false);
        } else {
            downloadRequest.setIsPatch(true);
        }
        startApkDown(context,downloadRequest, mDownloadProxy);
    }
}
