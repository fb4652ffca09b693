/*
 * Runs the SDK's version check end to end against the update server prepared by UpgradeTestBase
 * and checks what comes back. A newer release yields a VersionData, no newer release yields the
 * string "none", and a refused or unreachable server yields an integer error code. The installed
 * app is at version code 1, as the fromVersionCode assertion shows, and release(n) publishes build
 * n on the server before the check runs. The class also calls ClientHttpRequestor directly to see
 * an encrypted POST round-trip, and feeds VersionDataParser replies written by hand.
 */
package cn.dradaria.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.dradaria.upgrade.constants.HttpConstants;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.parser.VersionDataParser;
import cn.dradaria.upgrade.util.MD5Util;
import cn.dradaria.upgrade.util.encode.ClientHttpRequestor;
import cn.dradaria.upgrade.util.encode.InterceptorClientException;
import cn.dradaria.upgrade.util.encode.format.AesFormatDataImpl;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The version check, and the encrypted API call. */
public class VersionCheckTest extends UpgradeTestBase {

    @Test
    public void newerReleaseIsReported() throws Exception {
        // Both 2 and 3 are published, but the server offers only the highest code it finds, so
        // to_version_code is 3 while from_version_code stays at the installed 1.
        release(2);
        byte[] newest = release(3);
        VersionData data = (VersionData) checkVersion();
        assertTrue(data.isUpdate());
        assertEquals("3", data.getToVersionCode());
        assertEquals("1", data.getFromVersionCode());
        // The checksum is recomputed by MD5Util from the bytes release(3) returned, written to a
        // temp file, so check_sum_new must be the MD5 of exactly the newest build.
        File file = temp.newFile();
        java.nio.file.Files.write(file.toPath(), newest);
        assertEquals(MD5Util.getFileMD5(file.getPath()), data.getCheckSumNew());
        // The URL is the assertion message so a failure shows it; the server builds apk_url from
        // the request's Host, so this prefix proves the check went to the release domain.
        assertTrue(data.getApkUrl(), data.getApkUrl().startsWith(HttpConstants.HTTP_DOMAI_RELEASE + "download/"));
    }

    @Test
    public void noNewerReleaseIsReported() {
        // With nothing published above version 1, the server's newest code stays at -1, which is
        // not above 1, so it answers code 2004, and the check reports that as "none".
        assertEquals("none", checkVersion());
    }

    @Test
    public void failuresGiveTheirErrorCodes() throws Exception {
        release(2);
        server.stop();
        // The restarted server holds a key other than the client's, so the two sides no longer
        // agree on the AES key and the check ends in 1001.
        startServer("another-key", 60000);
        assertEquals(1001, checkVersion());
        // After stop the proxy setting still names the closed tunnel port, so the connection is
        // refused and the check gives 1000.
        server.stop();
        assertEquals(1000, checkVersion());
        // a server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // This socket only listens and never reads or writes, so the request waits for an
            // answer until the client gives up; that outcome must also come out as 1000.
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            assertEquals(1000, checkVersion());
        }
    }

    @Test
    public void debugSendsTheCheckToTheTestDomain() throws Exception {
        release(2);
        // The server takes apk_url's host from the request, so the URL's prefix shows that debug
        // mode sent the check to the test domain.
        manager().debug(true);
        VersionData data = (VersionData) checkVersion();
        assertTrue(data.getApkUrl(), data.getApkUrl().startsWith(HttpConstants.HTTP_DOMAIN_TEST));
    }

    @Test
    public void clientHttpRequestorPostsEncrypted() throws Exception {
        release(2);
        // These are the fields the server reads from the decrypted form; unique_key goes as a
        // string, and doPost returns the reply already decrypted, which is why plain JSON parsing
        // works on it.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("version_code", "1");
        // "abc" matches the MD5 of no published build, so the server offers the full APK of
        // release 2 rather than a patch.
        params.put("check_sum", "abc");
        params.put("unique_key", String.valueOf(UNIQUE_KEY));
        String reply = new ClientHttpRequestor(HttpConstants.HTTP_DOMAI_RELEASE, new AesFormatDataImpl(),
                AUTH_ID, AUTH_KEY).doPost(HttpConstants.GETVERSION, params);
        JSONObject json = new JSONObject(reply);
        assertEquals(0, json.getInt("code"));
        assertEquals("2", json.getJSONObject("data").getString("to_version_code"));
        try {
            // An id the server does not know is refused before any parameter is read, so an empty
            // map is enough; the server's "refused: unknown auth_token_id" text must reach the
            // exception message with EXCEPTION_REQUEST_ERROR.
            new ClientHttpRequestor(HttpConstants.HTTP_DOMAI_RELEASE, new AesFormatDataImpl(),
                    "unknown-app", AUTH_KEY).doPost(HttpConstants.GETVERSION, new HashMap<String, Object>());
            fail("no InterceptorClientException");
        } catch (InterceptorClientException e) {
            assertEquals(InterceptorClientException.EXCEPTION_REQUEST_ERROR, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("unknown auth_token_id"));
        }
    }

    @Test
    public void parserBranches() {
        // Code 0 with update false still parses to a VersionData, whereas a non-zero code or text
        // that is not JSON gives null instead of throwing.
        assertFalse(VersionDataParser.parse("{\"code\":0,\"data\":{\"update\":false,\"apk_url\":\"u\"}}").isUpdate());
        assertNull(VersionDataParser.parse("{\"code\":2001,\"message\":\"unique_key is empty\"}"));
        assertNull(VersionDataParser.parse("not json"));
    }
}
