/*
 * Supplies the HTTP timeouts, the content type that marks a real file download, and the
 * version-check address. A static debug flag, set through debug(), decides which of the two
 * domains getCheckVersionURL puts in front of the service path.
 */
package cn.dradaria.upgrade.constants;

public class HttpConstants {
    /**
     * Stays false until debug(true) is called, so by default the release domain is used.
     */
    private static boolean sDebug = false;

    public static void debug(boolean debug) {
        sDebug = debug;
    }

    /**
     * Both values are milliseconds: 15 s to connect and 5 s between reads.
     */
    public static final int HTTP_TIME_OUT = 15 * 1000;
    public static final int HTTP_READ_TIME_OUT = 5 * 1000;

    public static final String HTTP_DOMAIN_TEST = "https://upgrade-dev.example/";
    public static final String HTTP_DOMAI_RELEASE = "https://upgrade.example/";

    public static final String GETVERSION = "service/get_version.do";

    /**
     * A response counts as file content only when Content-Type equals this string exactly;
     * otherwise the body is read as a JSON error.
     */
    public static final String FILE_CONTENT_TYPE = "application/ausp";
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

    public static String getCheckVersionURL() {
        if (sDebug) {
            return HTTP_DOMAIN_TEST + GETVERSION;
        } else {
            return HTTP_DOMAI_RELEASE + GETVERSION;
        }
    }

    public static String getDownloadUrl() {
        return null;
    }
}
