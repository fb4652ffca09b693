/*
 * Builds the PostApkInfo that describes the installed app to the upgrade server: its version code,
 * the MD5 of its installed APK file, the integer unique_key manifest meta-data, and a JSON patch
 * value holding the device IMEI, a ROM build property and the model. The result is null only when
 * the package lookup fails. Failures while gathering device details leave the three base fields
 * set and the patch value unset.
 */
package cn.dradaria.upgrade.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import cn.dradaria.upgrade.model.PostApkInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收集当前的应用的信息
 */
public class InfoCollect {
	
	public static PostApkInfo getPostApkInfo(Context context) {
		ApplicationInfo appInfo = null;
		PackageInfo packageInfo = null;
		PostApkInfo postApkInfo = null;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			 packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			 
			// unique_key must be stored as integer meta-data, since getInt is used. An absent key
			// reads as 0 and becomes "0".
			String uni_key = String.valueOf(appInfo.metaData
					.getInt("unique_key"));
			int versionCode = packageInfo.versionCode;
			String checkSum = MD5Util
					.getFileMD5(packageInfo.applicationInfo.sourceDir);

			postApkInfo = new PostApkInfo();
			postApkInfo.setCheckSum(checkSum);
			postApkInfo.setUniqueKey(uni_key);
			postApkInfo.setVersionCode(versionCode);

			//收集手机的一些信息
			String rom = null;
			String mobileType = null;
			String imei = null;

			// android.os.SystemProperties is a hidden class, so its static get(String) is looked
			// up by reflection and invoked with a null receiver.
			try {
				 Class<?> system = Class.forName("android.os.SystemProperties");
				 Method method = system.getMethod(("get"), String.class);
				 rom = (String) method
				 .invoke(null, "ro.build.rom.internal.id");
				mobileType = (String) method.invoke(null, "ro.product.model");
				TelephonyManager manager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// getDeviceId requires the READ_PHONE_STATE permission.
				imei = manager.getDeviceId();

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("imei", imei);
				jsonObject.put("rom", rom);
				jsonObject.put("mobile_type", mobileType);
				postApkInfo.setPatchValue(jsonObject.toString());
				Ulog.d("InfoCollect", jsonObject.toString());
				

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
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			postApkInfo = null;
		} 
		return postApkInfo;
	}
}
