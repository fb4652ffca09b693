/*
 * Restarts the server with a short or negative link lifetime, so the link in the checked
 * VersionData has expired by the time the download starts.
 */
package cn.dradaria.upgrade;

import static org.junit.Assert.assertEquals;

import cn.dradaria.upgrade.model.VersionData;

import org.junit.Test;

/** An expired download link makes the downloader check the version again. */
public class ExpiredLinkTest extends UpgradeTestBase {

    @Test
    public void expiredLinkIsRenewed() throws Exception {
        server.stop();
        startServer(AUTH_KEY, 1500);
        byte[] newest = release(2);
        VersionData data = (VersionData) checkVersion();
        // 1600 ms is longer than the 1500 ms lifetime, so the first request meets an expired link.
        Thread.sleep(1600);
        assertDownloaded(download(data), data, newest);
    }

    @Test
    public void linkThatExpiresAgainIsAnError() throws Exception {
        server.stop();
        // With -1 every link has already expired, so the renewed link fails too and 2005 is the
        // last event.
        startServer(AUTH_KEY, -1);
        release(2);
        assertEquals("error:2005", download((VersionData) checkVersion()).last());
    }
}
