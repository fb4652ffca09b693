/*
 * Asks the upgrade server whether a newer build exists and reports the answer. The caller's
 * context yields a PostApkInfo whose encrypted parameters HttpUtils.post sends. The decoded reply
 * is parsed into VersionData and wrapped in a ResultInfo. The listener-based getVersion does this
 * work in an AsyncTask and hands the result to IGetVersionListener on the main thread. The
 * protected overload does the same post-and-parse synchronously on the caller's thread. The only
 * shared state is the current task field, which the synchronized getVersion replaces on each call.
 */
package cn.dradaria.upgrade.http;

import android.content.Context;
import android.os.AsyncTask;

import cn.dradaria.upgrade.constants.ErrorCode;
import cn.dradaria.upgrade.constants.HttpConstants;
import cn.dradaria.upgrade.model.PostApkInfo;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.parser.VersionDataParser;
import cn.dradaria.upgrade.util.InfoCollect;
import cn.dradaria.upgrade.util.Ulog;

import java.io.IOException;

/**
 * @ClassName: HttpRequestManager
 * @Description: http业务接口
 */
public  class HttpRequestManager {
    public static final String TAG = "HttpRequestManager";
    /**
     * Holds the most recent task so that the next call can cancel it before starting a new one.
     */
    private AsyncTask<Object, Object, ResultInfo> mHttpRequesTask;

    /**
     *  用于异步获取结果时传递结果
     */
    public class ResultInfo{
        /**
         * 0 means success; any other value is an ErrorCode constant that is passed on to onError.
         */
        public int erorCode = 0;
        /**
         * Set only when parsing succeeded, so an erorCode of 0 always comes with a non-null
         * versionData.
         */
        public VersionData versionData = null;
    }
    
    /**
     * @Function: getVersion
     * @Description: 获取升级数据
     * @param applicationContext ApplicationContext
     * @param authId applicationID
     * @param authKey applicationKey
     * @param listener 结果回调
     */
    public synchronized void getVersion(final Context applicationContext, final String authId, final String authKey,
            final IGetVersionListener listener) {
        // 已经有请求任务取消当前任务
        if(null != mHttpRequesTask) {
            // cancel(true) may interrupt the running request. A cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so the superseded listener receives no
            // callback.
            mHttpRequesTask.cancel(true);
        }
        
        mHttpRequesTask = new AsyncTask<Object, Object, ResultInfo>() {
            
            @Override
            protected void onPostExecute(ResultInfo result) {
                super.onPostExecute(result);
                // A null result, from missing PostApkInfo or early cancellation, produces no
                // callback at all.
                if(null != result && null != listener) {
                    // Safe to dereference here because doInBackground leaves erorCode at 0 only
                    // after it has stored a parsed VersionData.
                    if(result.erorCode == 0 
                            && result.versionData.isUpdate()) {
                        listener.onGetNewVersion(result.versionData);
                    }else if(result.erorCode == 0) {
                        listener.onGetNoVersion();
                    }else {
                        listener.onError(result.erorCode);
                    }
                }
            };
            
            @Override
            protected void onCancelled() {
                super.onCancelled();
            };

            @Override
            protected ResultInfo doInBackground(Object... params) {
                String jsonResult = null;
                ResultInfo resultInfo = new ResultInfo();
                // Collecting the device info happens on the background thread, together with the
                // network call.
                PostApkInfo info = InfoCollect.getPostApkInfo(applicationContext);
                if(null == info) {
                    Ulog.e(TAG, "PostApkInfo NULL!!!");
                    return null;
                }
                
                // Cancellation is checked only here, before the request starts; once the post has
                // begun it runs to completion or failure.
                if(isCancelled()) {
                    return null;
                }
                
                try {
                    // If encryption fails, getEncryptParams returns an empty string and that empty
                    // body is still posted. Only an IOException turns into NET_ERROR.
                    jsonResult = HttpUtils.post(HttpConstants.getCheckVersionURL(), 
                            info.getEncryptParams(authId, authKey), 
                            authId, 
                            authKey);
                    Ulog.d(TAG, "getVersionJsonResult:" + jsonResult);
                } catch (IOException e) {
                    e.printStackTrace();
                    resultInfo.erorCode = ErrorCode.NET_ERROR;
                    return resultInfo;
                }
                
                // A null parse result becomes CHECK_VERSION_PARSE_ERROR, which the listener sees
                // through onError.
                VersionData versionData = VersionDataParser.parse(jsonResult);
                if(null == versionData) {
                    resultInfo.erorCode = ErrorCode.CHECK_VERSION_PARSE_ERROR;
                    Ulog.e(TAG, "cheversion json parse error");
                }else {
                    resultInfo.versionData = versionData;
                }
                
                return resultInfo;
            }
        };
        
        // Runs with no arguments; everything it needs is captured from the final parameters of
        // getVersion.
        mHttpRequesTask.execute();
    }
    
    /**
     * @Function: getVersion
     * @Description: 获取升级数据
     * @param postApkInfo PostApkInfo
     * @return ResultInfo
     */
    protected  ResultInfo getVersion(PostApkInfo postApkInfo, 
            String authId, 
            String authKey) {
        // Blocks the calling thread on the network, so it must not run on the main thread. A null
        // PostApkInfo returns null rather than a ResultInfo carrying an error code.
        if(null == postApkInfo) {
            return null;
        }
        
        String jsonResult = null;
        ResultInfo resultInfo = new ResultInfo();
        try {
            jsonResult = HttpUtils.post(HttpConstants.getCheckVersionURL(), 
                    postApkInfo.getEncryptParams(authId, authKey), 
                    authId, 
                    authKey);
            Ulog.d(TAG, "JsonResult:" + jsonResult);
        } catch (IOException e) {
            e.printStackTrace();
            resultInfo.erorCode = ErrorCode.NET_ERROR;
            return resultInfo;
        }
        
        VersionData versionData = VersionDataParser.parse(jsonResult);
        if(null == versionData) {
            resultInfo.erorCode = ErrorCode.CHECK_VERSION_PARSE_ERROR;
        }else {
            resultInfo.versionData = versionData;
        }
        
        return resultInfo;
    }
}
