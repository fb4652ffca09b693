/*
 * With release 1 both installed and on the server, the check offers a patch from release 1 to
 * release 2, and UpgradeService rebuilds the new APK from the installed file.
 */
package cn.dradaria.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.util.CommonUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A bsdiff patch from the installed release, applied by UpgradeService. */
public class PatchTest extends UpgradeTestBase {

    @Test
    public void patchRebuildsTheNewApk() throws Exception {
        release(1);
        byte[] newest = release(2);
        VersionData data = (VersionData) checkVersion();
        assertNotNull(data.getCheckSumPatch());
        File file = assertDownloaded(download(data), data, newest);
        // The patch file must be gone once the APK is rebuilt.
        assertFalse(new File(file + ".patch").exists());
    }

    @Test
    public void rebuiltApkThatDoesNotMatchIsAnError() throws Exception {
        byte[] installed = release(1);
        release(2);
        VersionData data = (VersionData) checkVersion();
        // One flipped bit in the installed APK makes the rebuilt file miss the checksum, so the
        // download ends in 1005 and no file is kept.
        installed[10] ^= 1;
        Files.write(installedApk.toPath(), installed);
        Events events = download(data);
        assertEquals(events.list.toString(), "error:1005", events.last());
        assertFalse(new File(CommonUtils.getInstance().getCachePath(app, "upgrade"), data.getCheckSumNew()).exists());
    }
}
