/*
 * Each test checks the version against the server, runs a download through the base class's helper
 * and then asserts on the recorded events and on the files left in the cache's "upgrade" folder.
 * The helper starts UpgradeService and records every listener event in order. A finished download
 * is named by the new checksum, and a partial one by that name plus ".temp".
 */
package cn.dradaria.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidhost.AndroidHost;

import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.service.UpgradeService;
import cn.dradaria.upgrade.util.CommonUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

/** The full APK through UpgradeService, with resume and errors. */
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
        // A third of the file under the part's name makes the service report resume instead of
        // start.
        Files.write(new File(dir, data.getCheckSumNew() + ".temp").toPath(),
                Arrays.copyOf(newest, newest.length / 3));
        Events events = download(data);
        assertEquals("resume", events.list.get(0));
        File file = assertDownloaded(events, data, newest);

        // a server that ignores Range sends the whole file again
        file.delete();
        Files.write(new File(dir, data.getCheckSumNew() + ".temp").toPath(),
                Arrays.copyOf(newest, newest.length / 3));
        // The server then sends the full file in spite of the Range header, and the result must
        // still match byte for byte.
        server.honourRange(false);
        assertDownloaded(download(data), data, newest);
    }

    @Test
    public void destroyingTheServicePausesAndKeepsThePart() throws Exception {
        release(2);
        VersionData data = (VersionData) checkVersion();
        CountDownLatch destroyed = new CountDownLatch(1);
        // Blocks the download on every progress event until the service has been destroyed, so the
        // destroy lands mid-download.
        Events events = new Events() {
            @Override
            public void onDownloadProgress(int progress) {
                super.onDownloadProgress(progress);
                try {
                    destroyed.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // the service's cancel interrupts the download
                }
            }
        };
        manager().addDownLoadListener(events);
        manager().startApkDown(app, data);
        ServiceController<UpgradeService> service = AndroidHost.runStartedService(app);
        // More than one event means that start and at least one progress event have arrived.
        AndroidHost.idleUntil(() -> events.list.size() > 1, 10000);
        service.destroy();
        // The latch is released only after destroy, so the download can't finish first.
        destroyed.countDown();
        AndroidHost.idleUntil(() -> events.list.contains("pause"), 10000);
        assertEquals("pause", events.last());
        File dir = new File(CommonUtils.getInstance().getCachePath(app, "upgrade"));
        // The part stays for a later resume, and no finished file appears.
        assertTrue(new File(dir, data.getCheckSumNew() + ".temp").exists());
        assertFalse(new File(dir, data.getCheckSumNew()).exists());
    }

    @Test
    public void badChecksumAndMissingFileAreErrors() throws Exception {
        release(2);
        VersionData data = (VersionData) checkVersion();
        String rightSum = data.getCheckSumNew();
        // The file can't match this checksum, so the download ends in error 1005 and the part is
        // removed.
        data.setCheckSumNew("0123456789abcdef0123456789abcdef");
        assertEquals("error:1005", download(data).last());
        assertFalse(new File(CommonUtils.getInstance().getCachePath(app, "upgrade"), data.getCheckSumNew() + ".temp").exists());

        data.setCheckSumNew(rightSum);
        // Release 9 was never written, so the server has no such file and the download ends in
        // error 1004.
        data.setApkUrl(data.getApkUrl().replace("/2.apk", "/9.apk"));
        assertEquals("error:1004", download(data).last());

        // the server answers with its own error code instead of the file
        data.setApkUrl(data.getApkUrl().replace("/" + UNIQUE_KEY + "/", "/0/"));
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
        // The error is reported at once and is the only event, and no service is asked for.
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
        // The removed listener stays empty while a fresh one sees the download end.
        assertTrue(download(data).ended());
        assertTrue(removed.list.isEmpty());
    }
}
