/*
 * Turns a server JSON reply into a VersionData, or returns null when the text is empty, malformed
 * or carries an error code. The top-level "code" picks the branch. A value of 0 reads the "data"
 * object, CHECK_NO_UPDATE yields an object with update false, and any other value logs "message"
 * and returns null. Optional fields are read only when their key is present, so absent keys leave
 * the matching setters uncalled.
 */
package cn.dradaria.upgrade.parser;

import android.text.TextUtils;

import cn.dradaria.upgrade.constants.ErrorCode;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.util.Ulog;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionDataParser {
    public static final String TAG = "VersionDataParser";
    
    /**
     * Never throws. Every JSONException, such as a missing "code" or "data" or a wrongly typed
     * value, is caught and logged. Because data is assigned before the optional fields are read, a
     * failure while reading them still returns the partly filled object.
     */
    public static VersionData parse(String json){
        if(json == null || TextUtils.isEmpty(json)){
            Ulog.e(TAG, "Json Null or Empty!!!");
            return null;
        }
        VersionData data = null;
        try {
            JSONObject infoObject = new JSONObject(json);
            int code = infoObject.getInt("code");
            if(code == 0){
                JSONObject dataObject  = infoObject.getJSONObject("data");  
                data = new VersionData();
                // Update defaults to false when the key is missing, so {"code":0,"data":{}} gives
                // a VersionData with update false and nothing else set.
                boolean update = false;
                if(dataObject.has("update")){
                    update = dataObject.getBoolean("update");
                }
                data.setUpdate(update);
                // The download fields are read only when an update is offered; with update false
                // they stay unset even if the server sent them.
                if(update){
                    if(dataObject.has("upgrade_time")){
                        String upgradeTime = dataObject.getString("upgrade_time");
                        data.setUpgradeTime(upgradeTime);
                    }
                    if(dataObject.has("upgrade_content")){
                        String content = dataObject.getString("upgrade_content");
                        data.setUpgradeContent(content);                    
                    }
                    // A missing "apk_url" is logged but does not fail the parse, so the caller can
                    // receive update true with no URL.
                    if(dataObject.has("apk_url")){
                        String url = dataObject.getString("apk_url");
                        data.setApkUrl(url);                    
                    } else {
                        Ulog.e(TAG, "parse no url");
                    }
                    if(dataObject.has("version")){
                        String version = dataObject.getString("version");
                        data.setVersion(version);
                    }
                    if(dataObject.has("check_sum_new")){
                        String checkSum = dataObject.getString("check_sum_new");
                        data.setCheckSumNew(checkSum);
                    }
                    
                    if(dataObject.has("from_version_code")){
                        String fromCode = dataObject.getString("from_version_code");
                        data.setFromVersionCode(fromCode);
                    }
                    if(dataObject.has("to_version_code")){
                        String toCode = dataObject.getString("to_version_code");
                        data.setToVersionCode(toCode);
                    }
                    if(dataObject.has("is_force")){
                        boolean isForce = dataObject.getBoolean("is_force");
                        data.setIsForce(isForce);
                    }
                    if(dataObject.has("check_sum_patch")){
                        String checkSumPatch = dataObject.getString("check_sum_patch");
                        data.setCheckSumPatch(checkSumPatch);
                    }
                }
            } else if (code == ErrorCode.CHECK_NO_UPDATE){
                data = new VersionData();
                data.setUpdate(false);
            } else {
                // If "message" is missing, getString throws and control lands in the catch; either
                // way null is returned.
                Ulog.e(TAG, "code is " + code + "," +infoObject.getString("message"));
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
            Ulog.e(TAG, "ParseJson Error!!!");
        }
        return data;
    }
    
}
