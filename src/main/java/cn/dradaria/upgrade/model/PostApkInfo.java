/*
 * Describes the installed build (version code, checksum, unique key and patch value) that is sent
 * in the version-check request. HttpRequestManager fills it through InfoCollect and calls
 * getEncryptParams with the app id and key. That method hands the whole object to
 * CommonUtils.initParam, and the string that comes back is posted as the request body.
 */
package cn.dradaria.upgrade.model;

import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.Ulog;
import cn.dradaria.upgrade.util.encode.InterceptorClientException;

import java.io.UnsupportedEncodingException;

/**
 * @ClassName: PostApkInfo
 * @Description: 手机当前版本信息
 */
public class PostApkInfo {
    private static final String TAG = "PostApkInfo";
    private int mVersionCode;
    private String mCheckSum;
    private String mUniqueKey;
    private String mJsonPatchValue;

    private String mEncryptParams;

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getCheckSum() {
        return mCheckSum;
    }

    public String getUniqueKey() {
        return mUniqueKey;
    }

    public String getJsonPatchValue() {
        return mJsonPatchValue;
    }

    public void setVersionCode(int versionCode) {
        this.mVersionCode = versionCode;
    }

    public void setCheckSum(String checkSum) {
        this.mCheckSum = checkSum;
    }

    public void setUniqueKey(String uniqueKey) {
        this.mUniqueKey = uniqueKey;
    }

    public void setPatchValue(String patchValue) {
        this.mJsonPatchValue = patchValue;
    }

    /**
     * @Function: getEncryptParams
     * @Description: 对检查升级请求参数加密
     * @return 加密后的参数，加密失败时为空字符串
     */
    public String getEncryptParams(String appId, String appKey){
        // This plain query string is only logged; the encrypted value is built by initParam from
        // this object. For example, version 12 gives "version_code=12&check_sum=…". A null field
        // is concatenated as the text "null".
        String encryptBefore = "version_code=" + mVersionCode 
                + "&check_sum=" + mCheckSum 
                + "&unique_key=" + mUniqueKey
                + "&patch_value=" + mJsonPatchValue;
        Ulog.d(TAG, "before Encrypt:" +encryptBefore);

        // Stays empty when either exception is caught, so the request goes out with an empty body
        // instead of failing here.
        String params = "";
        try {
            // initParam receives this object, not encryptBefore, so changing the string above does
            // not change what is sent.
            params = CommonUtils.getInstance().initParam(this, appId, appKey);
            Ulog.d(TAG, "after Encrypt:" +params);
        } catch (InterceptorClientException e) {
            e.printStackTrace();
            Ulog.e(TAG,"PostApkInfo InterceptorClientException");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Ulog.e(TAG,"PostApkInfo UnsupportedEncodingException");
        }
        
        return params;
    }

    public void setEncryptParams(String encryptParams) {
        mEncryptParams = encryptParams;
    }
}
