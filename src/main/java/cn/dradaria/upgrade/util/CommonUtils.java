/*
 * Collects helpers for the upgrade flow: checking the active network type, choosing a cache
 * directory and measuring its free space, verifying a downloaded APK by MD5, building the
 * encrypted POST body, decrypting server replies, and running a command. getCachePath and
 * getCacheFreeSize both call checkSDCard, so they always look at the same volume: external storage
 * when it is mounted, otherwise the app's internal cache directory. initParam and decodeResult
 * both build an AesFormatDataImpl and pass authId as the IV, matching the four-argument
 * ClientHttpRequestor constructor.
 */
package cn.dradaria.upgrade.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import cn.dradaria.upgrade.http.DownloadRequest;
import cn.dradaria.upgrade.model.PostApkInfo;
import cn.dradaria.upgrade.util.encode.InterceptorClientException;
import cn.dradaria.upgrade.util.encode.format.AesFormatDataImpl;
import cn.dradaria.upgrade.util.encode.format.FormatData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 工具类
 */
public class CommonUtils {
	private final static String TAG = "CommonUtils";

	private static CommonUtils mCommonUtils = null;

	/**
	 * Returns the shared instance, creating it on the first call. The class keeps no per-instance
	 * fields, so every method behaves the same whichever instance it is called on.
	 */
	public static CommonUtils getInstance() {
		if (mCommonUtils == null) {
			synchronized (CommonUtils.class) {
				mCommonUtils = new CommonUtils();
			}
		}
		return mCommonUtils;
	}

	/**
	 * Returns true only when an active network exists, its type is TYPE_WIFI and it reports
	 * connected. With no active network it returns false.
	 */
	public boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			if (networkInfo.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does the same check as isWifiConnected but for TYPE_MOBILE. Both methods read the single
	 * active network, so they cannot both return true from one snapshot.
	 */
	public boolean isMobileConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null
				&& networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			if (networkInfo.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取文件缓存的路径
	 * 
	 * @param context
	 * @param savefolder
	 *            存储的文件夹名称
	 * @return
	 */
	public String getCachePath(Context context, String savefolder) {
		// Both paths end with a separator, so callers can append a file name directly. For
		// savefolder "upgrade", cachePath is "<root>/upgrade/" and tmpPath is "<root>/upgrade"
		// followed by the current millisecond count and "/".
		String cachePath = null;
		String tmpPath = null;

		if (checkSDCard()) {
			cachePath = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + savefolder + File.separator;
			tmpPath = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + savefolder + System.currentTimeMillis()
					+ File.separator;
		} else {
			cachePath = context.getCacheDir().getPath() + File.separator
					+ savefolder + File.separator;
			tmpPath = context.getCacheDir().getPath() + File.separator
					+ savefolder + System.currentTimeMillis() + File.separator;
		}
		// When the final directory is missing, a timestamped sibling is created and renamed onto
		// cachePath. If mkdirs fails, the rename is still attempted, and the following exists
		// check decides the result. The method returns null only when the directory still does not
		// exist afterwards.
		File dir = new File(tmpPath);
		File file = new File(cachePath);
		if (!file.exists()) {
			if (!dir.mkdirs()) {
				Ulog.e(TAG, "tmp Mkdir Failure!!!");
			}
			dir.renameTo(file);
			if (!file.exists()) {
				Ulog.e(TAG, "ReName PathDir Failure!!!");
				return null;
			}
		}
		// An existing directory is returned as is, and no temporary directory is made.
		return cachePath;
	}

	/**
	 * 返回的值是MB的单位
	 * 
	 * @param context
	 * @return
	 */
	public long getCacheFreeSize(Context context) {
		// Uses the same storage choice as getCachePath, but measures the volume root rather than
		// the savefolder.
		String cachePath = null;
		if (checkSDCard()) {
			cachePath = Environment.getExternalStorageDirectory().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		StatFs statFs = new StatFs(cachePath);
		long blockSize = statFs.getBlockSize();
		long freeBlocks = statFs.getFreeBlocks();
		// Multiplication binds tighter than the shift, so the full byte count is computed first.
		// Example: block size 4096 and 262144 free blocks give 1073741824 bytes, which shifts to
		// 1024; any partial megabyte is dropped.
		return blockSize * freeBlocks >> 20; //右移20位是 除以1048576(1024 * 1024)，也就是MB的单位
	}

	/**
	 * Only MEDIA_MOUNTED counts. Every other state, including a read-only mount, falls back to the
	 * internal cache directory.
	 */
	private boolean checkSDCard() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Builds the file path by concatenating getDownloadPath and getSaveFileName, so the download
	 * path must end with a separator, as getCachePath's result does. The file's MD5 is compared
	 * case-insensitively with getCheckSumNew. A match returns true. A null MD5 returns false and
	 * keeps the file. A mismatch deletes the file and returns false. A null request or a missing
	 * file also returns false.
	 */
	public boolean isNewVersionApkExist(Context context,
			DownloadRequest result) {
		boolean exist = false;
		if (result != null) {
			String downLoadFilePath = result.getDownloadPath()
					+ result.getSaveFileName();
			if (isFileExist(downLoadFilePath)) {
				String md5File = MD5Util.getFileMD5(downLoadFilePath);
				if (md5File==null) {
					return false;
				}
				if (md5File.equalsIgnoreCase(result.getCheckSumNew())) {
					return true;
				}else if (!exist) {
					File file =new File(downLoadFilePath);
					file.delete();
				}
			}
		}
		return exist;
	}

	public boolean isFileExist(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * 接受到后台加密返回过来的字符串，然后进行解密，并返回解密后的字符串
	 * 
	 * @param result
	 * @return
	 */
	public String decodeResult(String result, String authId, String authKey) {
		// A null input returns null. A decryption failure is printed and returns the empty string,
		// so callers can tell "no reply" apart from "undecodable reply".
		if (result == null) {
			return null;
		}
		String temp = "";
		FormatData formatData = new AesFormatDataImpl();
		String authIv = authId;
		try {
			temp = formatData.decodeOuput(result, authKey, authIv);
		} catch (InterceptorClientException e) {
			e.printStackTrace();
		}
		return temp;
	}

	/**
	 * post请求初始化参数
	 * 
	 * @param info
	 */
	public String initParam(PostApkInfo info, String authId, String authKey)
			throws InterceptorClientException, UnsupportedEncodingException {
		// The return value of encodeParms is not read; genParmsString serializes parameterMap
		// itself after the call. auth_token_id is put in before encoding, together with the four
		// app fields.
		FormatData formatData = new AesFormatDataImpl();
		String authIv = authId;
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put("version_code", info.getVersionCode());
		parameterMap.put("check_sum", info.getCheckSum());
		parameterMap.put("unique_key", info.getUniqueKey());
		parameterMap.put("patch_value", info.getJsonPatchValue());
		parameterMap.put("auth_token_id", authId);
		formatData.encodeParms(parameterMap, authKey, authIv);
		// false means no URL-encoding is applied, because the string is used as a POST body.
		return genParmsString(false, parameterMap);
	}

	/**
	 * Joins the entries as key=value pairs separated by "&", in HashMap iteration order. A
	 * Collection or array value repeats its key for each element, so key "a" holding [1, 2]
	 * becomes "a=1&a=2". With isGet, values are URL-encoded as UTF-8, but keys never are. A null
	 * map gives "".
	 */
	private String genParmsString(boolean isGet, Map<String, Object> parmsMap)
			throws UnsupportedEncodingException {
		StringBuffer parameterBuffer = new StringBuffer();
		if (parmsMap != null) {
			Iterator<Map.Entry<String, Object>> iterator = parmsMap.entrySet()
					.iterator();
			Map.Entry<String, Object> element = null;
			while (iterator.hasNext()) {
				element = iterator.next();
				String key = element.getKey();
				Object value = element.getValue();
				if (value instanceof Collection<?>) {
					value = ((Collection<?>) value).toArray();
				}

				// Values must not be null, because getClass is called on every value.
				if (value.getClass().isArray()) {
					Object[] valueArray = (Object[]) value;
					for (int i = 0; i < valueArray.length; i++) {
						String valueItem = valueArray[i].toString();
						if (isGet) {
							valueItem = URLEncoder.encode(valueItem, "utf-8");
						}
						parameterBuffer.append(key).append("=")
								.append(valueItem);
						if ((i + 1) < valueArray.length) {
							parameterBuffer.append("&");
						}
					}// for
				} else { // ! Arrays
					if (isGet) {
						value = URLEncoder
								.encode(value.toString(), "utf-8");
					}
					parameterBuffer.append(key).append("=").append(value);
				}
				// An "&" is added only when another entry follows, so the result never ends with a
				// separator.
				if (iterator.hasNext()) {
					parameterBuffer.append("&");
				}
			}// while
		}
		return parameterBuffer.toString();
	}
	
	/**
	 * 执行命令，并将执行结果返回
	 * @param cmd
	 * @return
	 */
	public static String doExec(String cmd){
        // The command is split on whitespace and started directly, without a shell, so quotes,
        // pipes and redirects are passed through as plain arguments. The output starts with "\n",
        // and each line read is followed by "\n". redirectErrorStream merges stderr into the input
        // stream. All output is read before waitFor, so a full pipe cannot stall the wait. On
        // IOException the exception message is appended. On interruption, the output gathered so
        // far is returned.
        String s = "\n";
		try {
            Process p = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String line = null;   
            while ((line = in.readLine()) != null) {   
            	s += (line + "\n");
            }
            
            while ((line = error.readLine()) != null){
            	s += (line + "\n");
            }
            in.close();
            error.close();
            p.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            s += e.getMessage();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    	return s;
    }

}
