package cn.dradaria.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.util.CommonUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 4: an expired download link makes the downloader check the version again. */
public class ExpiredLinkTest extends UpgradeTestBase {

    @Test
    public void expiredLinkIsRenewed() throws Exception {
        server.stop();
        startServer(AUTH_KEY, 1500);
        byte[] newest = release(2);
        VersionData data = (VersionData) checkVersion();
        Thread.sleep(1600);
        Events events = download(data);
        File file = new File(CommonUtils.getInstance().getCachePath(app, "upgrade"), data.getCheckSumNew());
        assertEquals(events.list.toString(), "complete:" + file, events.last());
        assertArrayEquals(newest, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void linkThatExpiresAgainIsAnError() throws Exception {
        server.stop();
        startServer(AUTH_KEY, -1);
        release(2);
        assertEquals("error:2005", download((VersionData) checkVersion()).last());
    }
}
