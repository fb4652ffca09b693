/*
 * Outcome of HttpRequestManager's asynchronous version check; at most one method fires per
 * request.
 */
package cn.dradaria.upgrade.http;

import cn.dradaria.upgrade.model.VersionData;

/**
 * @ClassName: IGetVersionListener
 * @Description: 获取版本接口
 */
public interface IGetVersionListener {
    public void onGetNewVersion(VersionData versionData);
    public void onGetNoVersion();
    public void onError(int errorCode);
}
