/*
 * Integer codes passed to IDownLoadListener.onDownloadError and compared with server replies: the
 * 1000 range reports download failures and the 2000 range reports version-check results.
 * SIGN_KEY_USELESS is also matched against the "code" field of a JSON reply, and that match starts
 * a fresh version check instead of failing at once.
 */
package cn.dradaria.upgrade.constants;

public class ErrorCode {
    // Downloader Error Start
    public static final int NET_ERROR = 1000;
    public static final int CHECK_VERSION_PARSE_ERROR = 1001;
    public static final int DOWNLOAD_HASRUNNING_ERROR = 1002;
    public static final int DOWNLOAD_URL_EMPTY = 1003;
    public static final int DOWNLOAD_HTTP_CODE_OTHER = 1004;
    public static final int DOWNLOAD_CHECKSUM_ERROR = 1005;
    public static final int DOWNLOAD_TASK_EXIST = 1006;

    // Downloader Error End
    // Check error Start
    public static final int SIGN_KEY_USELESS = 2005;
    public static final int CHECK_NO_UPDATE = 2004;
    public static final int CHECK_NO_UNIQUE_KEY_EMPTY = 2001;
    public static final int CHECK_NO_VERSIONCODE_EMPTY = 2002;
    public static final int CHECK_NO_CHECKSUM_EMPTY = 2003;

}
