/*
 * Runs the download-and-install step of an upgrade as a started service. onCreate starts a worker
 * thread whose Looper hosts ServiceHandler. onStartCommand waits for that handler, reads the
 * configuration, request, credentials and a binder callback from the intent extras, then posts
 * MSG_CHECK_INSTALL. The worker either installs an APK already on disk or starts
 * HttpDownloadManager, whose DownloadCallback relays events to the binder proxy and posts progress
 * to UIHandler on the main thread for the notification. On completion the worker checks MD5 sums,
 * rebuilds the APK with Bsdiff for patch requests, reports the result and stops the service two
 * seconds later.
 */
package cn.dradaria.upgrade.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.dradaria.upgrade.api.NubiaUpdateConfiguration;
import cn.dradaria.upgrade.constants.ErrorCode;
import cn.dradaria.upgrade.constants.HttpConstants;
import cn.dradaria.upgrade.http.DownloadRequest;
import cn.dradaria.upgrade.http.HttpDownloadManager;
import cn.dradaria.upgrade.http.IDownLoadListener;
import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.MD5Util;
import cn.dradaria.upgrade.util.Ulog;

import com.zupgrade.sdk.util.Bsdiff;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implements Runnable so the service itself is the body of the worker thread started in onCreate;
 * run() creates the looper that ServiceHandler is bound to.
 */
public class UpgradeService extends Service implements Runnable{
    private static final String TAG = "UpgradeService";
    /**
     * One id is shared by startNotification, the progress updates and the cancel in onDestroy, so
     * each update replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 3;
    /**
     * START_NOTIFICATION and DOWNLOAD_PROGRESS_MSG go to UIHandler, while the codes from 100 up go
     * to ServiceHandler; each set only needs distinct values within its own handler.
     */
    private static final int START_NOTIFICATION = 10000;
    private static final int DOWNLOAD_PROGRESS_MSG = 2;
    private static final int MSG_CHECK_INSTALL = 100;
    private static final int MSG_KILL_SERVICE = 101;
    private static final int MSG_DOWNLOAD_COMPLETE = 102;    
    
    
    private Context mContext;
    private String mAuthId = null;
    private String mAuthKey = null;
    private boolean mDebug = false;
    /**
     * Volatile because run() writes these on the worker thread while onStartCommand and onDestroy
     * poll them from the main thread.
     */
    private volatile Looper mServiceLooper;
    private volatile Handler mServiceHandler;
    private UIHandler mHandler;
    /**
     * Set while handling MSG_CHECK_INSTALL; handleDownComplete writes the rebuilt APK to this
     * path, so the check message must run before any completion.
     */
    private String mDstApkFilePath;
    /**
     * The component that starts the service must put its extras under these keys.
     */
    public static final String KEY_CONFIGURATION_DATA = "ConfigurationData";
    public static final String KEY_VERSION_DATA  = "versionData";
    public static final String KEY_DOWNLOAD_REQUEST = "downloadRequest";
    public static final String KEY_DOWNLOAD_PROXY = "downLoadBinderProxy";
    public static final String KEY_DEBUG = "debug";
    public static final String KEY_AUTHID = "authid";
    public static final String KEY_AUTHKEY = "authkey";
    public static final String DOWNLOAD_ACTION = "cn.dradaria.upgrade.download_action";
    private NotificationManager mNotificationManager;
    private Notification.Builder mBuilder;
    private Notification mNotification;
    private PackageManager mPackageManager;
    private DownloadRequest mRequest;
    private HttpDownloadManager mHttpDownloadManager;
    private DownloadCallback mDownloadCallback;
    private NubiaUpdateConfiguration mUpdateConfiguration;
    private DownloadBinderProxy mDownloadBinderProxy;
    private Bitmap mAppIconBitmap;
    
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mPackageManager = mContext.getPackageManager();
        mDownloadCallback = new DownloadCallback(this);
        mHttpDownloadManager = new HttpDownloadManager(UpgradeService.this);
        mHandler = new UIHandler(this);
        Thread thr = new Thread(null, this, "DownAndInstall");
        thr.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Waits in 100 ms steps on the main thread until run() has created the handler, since
        // nothing can be posted before that.
        while (mServiceHandler == null) {
            synchronized (this) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // A null intent means the system restarted the sticky service without the original extras,
        // so the service stops itself instead of running with empty state.
        if(intent != null){
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                mUpdateConfiguration = bundle.getParcelable(KEY_CONFIGURATION_DATA);
                // Bundle.getBinder exists from API 18; older releases reach getIBinder by
                // reflection. Any reflection failure leaves mDownloadBinderProxy null, which every
                // callback site checks.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                    mDownloadBinderProxy = DownloadBinderProxy.Stub.asInterface(bundle.getBinder(KEY_DOWNLOAD_PROXY));  
                } else {
                    Ulog.d(TAG, "onstartCommand sdk<18");
                    try {
                        Class<?> bundleReflect = Class.forName("android.os.Bundle");
                        Method method = bundleReflect.getMethod("getIBinder", String.class);
                        mDownloadBinderProxy = DownloadBinderProxy.Stub.asInterface((IBinder)(method.invoke(bundle, KEY_DOWNLOAD_PROXY))); 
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
                mRequest = bundle.getParcelable(KEY_DOWNLOAD_REQUEST);
                mDebug = bundle.getBoolean(KEY_DEBUG);
                // The debug flag is copied into process-wide statics, so it affects all
                // HttpConstants and Ulog users.
                HttpConstants.debug(mDebug);
                Ulog.debug = mDebug;
                mAuthId = bundle.getString(KEY_AUTHID);
                mAuthKey = bundle.getString(KEY_AUTHKEY);
                mRequest.mState = DownloadRequest.State.PREPARE;
                
                // The icon is loaded once per service instance. Only a BitmapDrawable yields a
                // large icon; any other drawable leaves it null, and startNotification then omits
                // it.
                if(mAppIconBitmap == null){
                    try {
                        Drawable d = mPackageManager.getApplicationIcon(getPackageName());
                        if(d instanceof BitmapDrawable){
                            mAppIconBitmap = ((BitmapDrawable)d).getBitmap();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                
                // The install check is posted to the worker thread because it touches files and
                // may start a download.
                Message msg = mServiceHandler.obtainMessage(MSG_CHECK_INSTALL);
                mServiceHandler.sendMessage(msg);
            }
        } else {
            Ulog.e(TAG, ":UpgradeService Restart!!!");
            mServiceHandler.sendEmptyMessage(MSG_KILL_SERVICE);
        }
        // START_STICKY lets the system restart the service with a null intent, which the branch
        // above turns into a stop.
        return START_STICKY;
    }
    
    private void startNotification() {
        // Runs on the main thread via START_NOTIFICATION. It creates mBuilder, which every
        // progress update needs; updates that arrive earlier are dropped.
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(UpgradeService.this);
        mBuilder.setSmallIcon(mUpdateConfiguration.getIconId());
        // A recycled bitmap cannot be drawn, so the large icon is left out in that case.
        if(mAppIconBitmap != null && mAppIconBitmap.isRecycled() == false){
            mBuilder.setLargeIcon(mAppIconBitmap);
        }
        mBuilder.setAutoCancel(true);
        String title = mUpdateConfiguration.getNotificationTitle();
        // An empty configured title falls back to the app name.
        if(!TextUtils.isEmpty(title)){
            mBuilder.setContentTitle(title);
        } else {
            mBuilder.setContentTitle(mUpdateConfiguration.getAppName());
        }
        mBuilder.setWhen(System.currentTimeMillis());

        mNotification = mBuilder.build();
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    private static class UIHandler extends Handler {
        /**
         * Holds the service weakly so messages queued on the main looper do not keep a destroyed
         * service reachable.
         */
        private WeakReference<UpgradeService> mReference = null;
        
        public UIHandler(UpgradeService service){
            mReference = new WeakReference<UpgradeService>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case START_NOTIFICATION:
                // A notification is shown only when notifications are enabled and the download is
                // not silent.
                if(mReference.get().mUpdateConfiguration.isShowNotification() && !mReference.get().mUpdateConfiguration.isSlientDownload()){
                    mReference.get().startNotification();                
                }
                break;
            case DOWNLOAD_PROGRESS_MSG:
                if(mReference != null && mReference.get() != null){
                    if(mReference.get().mUpdateConfiguration.isShowNotification()){
                        // Progress arriving before startNotification has built the builder is
                        // dropped.
                        if(mReference.get().mBuilder == null){
                            return;
                        }
                        // msg.obj carries a boxed percentage; for example, 42 shows "42%" and
                        // fills the bar to 42 of 100.
                        int progress = (Integer)msg.obj;
                        mReference.get().mBuilder.setContentText(progress + "%");
                        mReference.get().mBuilder.setProgress(100, progress, false);
                        mReference.get().mBuilder.setWhen(System.currentTimeMillis());
                        mReference.get().mNotification = mReference.get().mBuilder.build();
                        mReference.get().mNotificationManager.notify(NOTIFICATION_ID, mReference.get().mNotification);
                    }
                }
                break;
            default:
                break;
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mHttpDownloadManager != null){
            mHttpDownloadManager.cancel();
        }
        while (mServiceLooper == null) {
            synchronized (this) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
        
        // Quitting the looper discards pending messages, including any delayed MSG_KILL_SERVICE.
        mServiceLooper.quit();
        if(mNotificationManager != null){
            mNotificationManager.cancel(NOTIFICATION_ID);
        } else {
            mNotificationManager =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
        Ulog.e(TAG, ":UpgradeService onDestroy over");
    }

    @Override
    public void run() {
        Looper.prepare();
                
        mServiceLooper = Looper.myLooper();
        mServiceHandler = new ServiceHandler();
        
        Looper.loop();
    }
    
    /**
     * Runs on the worker thread, so file checks, installs, MD5 sums and patching all run one after
     * another, in message order.
     */
    private class ServiceHandler extends Handler {   
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_CHECK_INSTALL:
                // The target path joins the download directory and the file name without a
                // separator, so getDownloadPath is expected to end with one.
                boolean isFileExist = CommonUtils.getInstance().isNewVersionApkExist(mContext, mRequest);
                mDstApkFilePath = mRequest.getDownloadPath() + mRequest.getSaveFileName();
                Ulog.d(TAG, "MSG_CHECK_INSTALL->mDstApkFilePath:" + mDstApkFilePath);                
                // Both branches act the same way. An existing target is installed; otherwise the
                // download starts. For a patch request, an existing target is the full APK rebuilt
                // earlier.
                if(mRequest.getIspatch() == false){
                    if(isFileExist){
                        // When the pm install fails, the service falls back to the system
                        // installer. Either way the stop is scheduled two seconds later rather
                        // than at once.
                        if(!mUpdateConfiguration.isSlientInstaller()){
                            installApk(mContext, mDstApkFilePath);
                        } else {
                            boolean res = slientInstall(mDstApkFilePath);
                            if(!res){
                                Ulog.e(TAG, "SlientInstall PACH ERROR!!!");
                                installApk(mContext, mDstApkFilePath);
                            }
                        }
                        mServiceHandler.sendEmptyMessageDelayed(MSG_KILL_SERVICE, 2000);
                    } else {
                        // The result comes back through mDownloadCallback; completion reaches this
                        // handler as MSG_DOWNLOAD_COMPLETE.
                        mHttpDownloadManager.startDownload(UpgradeService.this, mRequest, mDownloadCallback, mAuthId, mAuthKey);
                    }
                } else {
                    //增量更新
                    if(isFileExist){
                        if(!mUpdateConfiguration.isSlientInstaller()){
                            installApk(mContext, mDstApkFilePath);
                        } else {
                            boolean res = slientInstall(mDstApkFilePath);
                            if(!res){
                                Ulog.e(TAG, "SlientInstall PACH ERROR!!!");
                                installApk(mContext, mDstApkFilePath);
                            }
                        }
                        mServiceHandler.sendEmptyMessageDelayed(MSG_KILL_SERVICE, 2000);
                    } else {
                        mHttpDownloadManager.startDownload(UpgradeService.this, mRequest, mDownloadCallback, mAuthId, mAuthKey);
                    }
                }
                break;
            case MSG_KILL_SERVICE:
                UpgradeService.this.stopSelf();
                break;
            case MSG_DOWNLOAD_COMPLETE:
                handleDownComplete((String) msg.obj);
                break;                
            }
        }
    }
    
    /**
     * Opens the package installer through ACTION_VIEW on a file URI. NEW_TASK is required because
     * the start comes from a Service context. Does nothing if the file is gone.
     */
    private void installApk(Context context, String apkPath) {
        File file = new File(apkPath);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }
    
    /**
     * Runs "pm install -r" through CommonUtils.doExec and counts any output containing "Success"
     * as installed. The path is checked first because it is joined into a command line.
     */
    private boolean slientInstall(String apkPath){
        if(!isPlainShellWord(apkPath)){
            Ulog.e(TAG, "SlientInstall PACH ERROR!!!<path>");
            return false;
        }
        String cmd = "pm install -r " + apkPath;
        String res = CommonUtils.doExec(cmd);
        Ulog.d(TAG, "doExec:" + res);
        if(!TextUtils.isEmpty(res) && res.contains("Success")){
            Ulog.e(TAG, "SlientInstall PACH Success!!!<installApk>");
            return true;
        }
        Ulog.e(TAG, "SlientInstall PACH ERROR!!!<installApk>");
        return false;
    }

    /**
     * Accepts only a non-empty value that does not start with '-' (which pm would read as an
     * option) and has no control character, DEL, whitespace, quote or shell metacharacter. For
     * example, "/sdcard/a.apk" passes, while "/sdcard/my app.apk" fails on the space, and the
     * caller then falls back to installApk.
     */
    private static boolean isPlainShellWord(String value){
        if(TextUtils.isEmpty(value) || value.startsWith("-")){
            return false;
        }
        final String shellSpecial = " \t\r\n;&|<>$`\\\"'(){}[]*?!#~";
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            if(c < 0x20 || c == 0x7f || shellSpecial.indexOf(c) >= 0){
                return false;
            }
        }
        return true;
    }

    /**
     * On a patch request, checks the patch's MD5 against getCheckSumPatch, rebuilds the full APK
     * from the installed one into mDstApkFilePath, deletes the patch, then checks the result
     * against getCheckSumNew. For a full download it checks the file against getCheckSumNew
     * directly. Every path ends by scheduling MSG_KILL_SERVICE.
     */
    private void handleDownComplete(String downLoadPath){
        if(mRequest.getIspatch()){
            String md5Patch = MD5Util.getFileMD5(downLoadPath);
            // A null MD5 stops the service without any report to the proxy.
            if(md5Patch == null){
                mServiceHandler.sendEmptyMessageDelayed(MSG_KILL_SERVICE, 2000);  
                return;
            }
            // The comparison ignores case, so upper- or lower-case hex from the server both match.
            if (md5Patch.equalsIgnoreCase(mRequest.getCheckSumPatch())) {
                try {
                    ApplicationInfo app = mPackageManager.getApplicationInfo(mContext.getPackageName(), 0);
                    // sourceDir is the currently installed APK, used as the old input for the
                    // patch.
                    String oldApk = app.sourceDir;
                    
                    Bsdiff bsdiff = new Bsdiff();
                    bsdiff.applyPatchToOldApk(oldApk, mDstApkFilePath, downLoadPath);
                    
                    // The patch is removed once applied, whatever the outcome of the later check.
                    File patchFile = new File(downLoadPath);
                    if(patchFile.exists()){
                        patchFile.delete();
                    }
                    
                    String md5Apk = MD5Util.getFileMD5(mDstApkFilePath);
                    if(md5Apk == null){
                        mServiceHandler.sendEmptyMessageDelayed(MSG_KILL_SERVICE, 2000);  
                        return;
                    }
                    if(md5Apk.equalsIgnoreCase(mRequest.getCheckSumNew())){
                        if(mDownloadBinderProxy != null){
                            mDownloadBinderProxy.onDownloadComplete(mDstApkFilePath);
                        }
                    } else {
                        // A rebuilt APK that fails the check is deleted, so a later
                        // MSG_CHECK_INSTALL will not find it and install it.
                        File errorApkFile = new File(mDstApkFilePath);
                        if(errorApkFile.exists()){
                            errorApkFile.delete();
                        }
                        try {
                            if(mDownloadBinderProxy != null){
                                mDownloadBinderProxy.onDownloadError(ErrorCode.DOWNLOAD_CHECKSUM_ERROR);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Any exception here, including a patch failure or a RemoteException from
                    // onDownloadComplete, is reported as DOWNLOAD_CHECKSUM_ERROR.
                    e.printStackTrace();
                    try {
                        if(mDownloadBinderProxy != null){
                            mDownloadBinderProxy.onDownloadError(ErrorCode.DOWNLOAD_CHECKSUM_ERROR);
                        }
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                // A patch with a wrong checksum is deleted so it is fetched again next time.
                File patchFile = new File(downLoadPath);
                if(patchFile.exists()){
                    patchFile.delete();
                }
                if(mDownloadBinderProxy != null){
                    try {
                        mDownloadBinderProxy.onDownloadError(ErrorCode.DOWNLOAD_CHECKSUM_ERROR);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
       } else {
           String md5Apk = MD5Util.getFileMD5(downLoadPath);
           if(md5Apk == null){
               mServiceHandler.sendEmptyMessageDelayed(MSG_KILL_SERVICE, 2000);  
               return;
           }
           if(md5Apk.equalsIgnoreCase(mRequest.getCheckSumNew())){
               try {                        
                   if(mDownloadBinderProxy != null){
                       // For a full download, the proxy receives the downloaded file's own path.
                       mDownloadBinderProxy.onDownloadComplete(downLoadPath);
                   }
               } catch (RemoteException e) {
                   e.printStackTrace();
               }
           } else {
               File errorApkFile = new File(downLoadPath);
               if(errorApkFile.exists()){
                   errorApkFile.delete();
               }
               try {
                   if(mDownloadBinderProxy != null){
                       mDownloadBinderProxy.onDownloadError(ErrorCode.DOWNLOAD_CHECKSUM_ERROR);
                   }
               } catch (RemoteException e) {
                   e.printStackTrace();
               }
           }
       }
       
       // Reached after every reported outcome, so the service always stops two seconds after a
       // completion it has checked.
       mServiceHandler.sendEmptyMessageDelayed(MSG_KILL_SERVICE, 2000);
    }
    
    /**
     * Receives HttpDownloadManager events and forwards them to the binder proxy. RemoteExceptions
     * are logged and swallowed, so a lost client does not interrupt the download.
     */
    private static class DownloadCallback implements IDownLoadListener{
        private WeakReference<UpgradeService> mReference;
        
        public DownloadCallback(UpgradeService service){
            mReference = new WeakReference<UpgradeService>(service);
        }
        @Override
        public void onStartDownload() {
            if(mReference != null && mReference.get() != null){
                // Building the notification is handed to UIHandler on the main thread.
                mReference.get().mHandler.sendEmptyMessage(START_NOTIFICATION);
                if(mReference.get().mDownloadBinderProxy != null){
                    try {
                        mReference.get().mDownloadBinderProxy.onStartDownload();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onResumeDownload() {
            if(mReference != null && mReference.get() != null) {
                if(mReference.get().mDownloadBinderProxy != null){
                    try {
                        mReference.get().mDownloadBinderProxy.onResumeDownload();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onDownloadError(int errorCode) {
            if(mReference != null && mReference.get() != null){
                if(mReference.get().mDownloadBinderProxy != null){
                    try {
                        mReference.get().mDownloadBinderProxy.onDownloadError(errorCode);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Only these four codes stop the service; any other error code leaves it running.
                if(errorCode == ErrorCode.DOWNLOAD_CHECKSUM_ERROR || errorCode == ErrorCode.NET_ERROR || errorCode == ErrorCode.DOWNLOAD_HTTP_CODE_OTHER || errorCode == ErrorCode.SIGN_KEY_USELESS){
                    mReference.get().stopSelf();  
                }
            }
        }

        @Override
        public void onDownloadPause() {
            if(mReference != null && mReference.get() != null){
                if(mReference.get().mDownloadBinderProxy != null){
                    try {
                        mReference.get().mDownloadBinderProxy.onDownloadPause();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onDownloadComplete(String downLoadPath) {
            if(mReference != null && mReference.get() != null){
                // Completion is passed to the worker thread rather than handled here, so checksum
                // and patch work stay in order with the other ServiceHandler messages.
                Message message = new Message();
                message.what = MSG_DOWNLOAD_COMPLETE;
                message.obj = downLoadPath; 
                mReference.get().mServiceHandler.sendMessage(message);
            }
        }

        @Override
        public void onDownloadProgress(int progress) {
            if(mReference != null && mReference.get() != null){
                // Progress reaches the notification only when it is enabled and the download is
                // not silent, while the proxy receives every value.
                if(mReference.get().mUpdateConfiguration != null && mReference.get().mUpdateConfiguration.isShowNotification() && !mReference.get().mUpdateConfiguration.isSlientDownload()){
                    Message msg = mReference.get().mHandler.obtainMessage(DOWNLOAD_PROGRESS_MSG, progress);
                    mReference.get().mHandler.sendMessage(msg);
                }
                
                if(mReference.get().mDownloadBinderProxy != null){
                    try {
                        mReference.get().mDownloadBinderProxy.onDownloadProgress(progress);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
