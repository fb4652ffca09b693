package cn.dradaria.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.util.CommonUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Job 2: the full APK through UpgradeService, with resume and errors. */
public class DownloadTest extends UpgradeTestBase {

    @Test
    public void fullApkIsDownloadedAndChecked() throws Exception {
        byte[] newest = release(2);
        VersionData data = (VersionData) checkVersion();
        Events events = download(data);
        assertEquals("start", events.list.get(0));
        assertTrue(events.list.toString(), events.list.contains("progress:100"));
        assertDownloaded(events, data, newest);
    }

    @Test
    public void partLeftByAnInterruptedDownloadResumes() throws Exception {
        byte[] newest = release(2);
        VersionData data = (VersionData) checkVersion();
        String dir = CommonUtils.getInstance().getCachePath(app, "upgrade");
        Files.write(new File(dir, data.getCheckSumNew() + ".temp").toPath(),
                Arrays.copyOf(newest, newest.length / 3));
        Events events = download(data);
        assertEquals("resume", events.list.get(0));
        assertDownloaded(events, data, newest);
    }

    @Test
    public void badChecksumAndMissingFileAreErrors() throws Exception {
        release(2);
        VersionData data = (VersionData) checkVersion();
        String rightSum = data.getCheckSumNew();
        data.setCheckSumNew("0123456789abcdef0123456789abcdef");
        assertEquals("error:1005", download(data).last());
        assertFalse(new File(CommonUtils.getInstance().getCachePath(app, "upgrade"), data.getCheckSumNew() + ".temp").exists());

        data.setCheckSumNew(rightSum);
        data.setApkUrl(data.getApkUrl().replace("/2.apk", "/9.apk"));
        assertEquals("error:1004", download(data).last());
    }

    @Test
    public void emptyUrlStartsNoService() throws Exception {
        release(2);
        VersionData data = (VersionData) checkVersion();
        data.setApkUrl("");
        Events events = new Events();
        manager().addDownLoadListener(events);
        manager().startApkDown(app, data);
        assertEquals("[error:1003]", events.list.toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void removedListenerHearsNothing() throws Exception {
        release(2);
        VersionData data = (VersionData) checkVersion();
        Events removed = new Events();
        manager().addDownLoadListener(removed);
        manager().removeDownloadListener(removed);
        assertTrue(download(data).ended());
        assertTrue(removed.list.isEmpty());
    }
}
