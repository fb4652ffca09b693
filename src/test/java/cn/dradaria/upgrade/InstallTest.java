/*
 * Downloads a release and then installs it through UpgradeService, or checks what the download
 * shows while it runs. configure rebuilds the manager's configuration with the app name set.
 * downloadAndInstall waits until an activity starts or the service stops itself, and returns null
 * in the second case.
 */
package cn.dradaria.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidhost.AndroidHost;

import cn.dradaria.upgrade.api.NubiaUpdateConfiguration;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.service.UpgradeService;
import cn.dradaria.upgrade.util.CommonUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

/** Install, silent download, the progress notification. */
public class InstallTest extends UpgradeTestBase {

    /**
     * Replaces the whole configuration, so each test states every option it needs.
     */
    private void configure(NubiaUpdateConfiguration.Builder builder) {
        manager().setConfiguration(NubiaUpdateConfiguration.Builder.getConfiguration(builder.setAppName("App")));
    }

    /** Downloads data, then installs it; returns the activity started, or null once the service stopped. */
    private Intent downloadAndInstall(VersionData data) {
        assertTrue(download(data).last().startsWith("complete:"));
        manager().install(app, data);
        ServiceController<UpgradeService> service = AndroidHost.runStartedService(app);
        // Either event ends the wait: an installer activity, or the service stopping itself after
        // a silent install.
        AndroidHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null
                || shadowOf(service.get()).isStoppedBySelf(), 10000);
        // get takes the intent off the queue, so a later call sees only its own.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void installStartsThePackageInstaller() throws Exception {
        release(2);
        VersionData data = (VersionData) checkVersion();
        Intent intent = downloadAndInstall(data);
        // The installer must get the finished file as a file URI, with the APK MIME type and the
        // new-task flag.
        File file = new File(CommonUtils.getInstance().getCachePath(app, "upgrade"), data.getCheckSumNew());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void silentInstallFallsBackToTheIntentOnFailure() throws Exception {
        configure(new NubiaUpdateConfiguration.Builder().setSlientInstall(true));
        release(2);
        // The silent install of release 2 succeeds, so no activity is started.
        assertNull(downloadAndInstall((VersionData) checkVersion()));

        // Release 3 is not a zip, so the silent install fails and the installer intent is started
        // instead.
        byte[] noZip = "not an apk".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(temp.getRoot(), "releases/" + UNIQUE_KEY + "/3.apk").toPath(), noZip);
        assertNotNull(downloadAndInstall((VersionData) checkVersion()));
    }

    @Test
    public void silentDownloadStartsOnWifiOnly() throws Exception {
        configure(new NubiaUpdateConfiguration.Builder().setSlientDownload(true));
        release(2);
        // On mobile data the check still finds the version, but no download service is started.
        AndroidHost.setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        assertTrue(checkVersion() instanceof VersionData);
        assertNull(shadowOf(app).getNextStartedService());
        // On Wi-Fi the same check starts the service without a call to startApkDown.
        AndroidHost.setNetwork(app, ConnectivityManager.TYPE_WIFI);
        assertTrue(checkVersion() instanceof VersionData);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationShowsTitleAndProgress() throws Exception {
        configure(new NubiaUpdateConfiguration.Builder().setShowNotification(true)
                .setNotificationTitle("Updating").setIcon(android.R.drawable.stat_sys_download));
        release(2);
        download((VersionData) checkVersion());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read by the id the service posts it under; after the download it
        // must show the configured title and "100%".
        Notification notification = shadowOf(nm).getNotification(3);
        assertEquals("Updating", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("100%", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void appWithAnAdaptiveIconDownloads() throws Exception {
        configure(new NubiaUpdateConfiguration.Builder().setShowNotification(true)
                .setIcon(android.R.drawable.stat_sys_download));
        // The app's own icon is an AdaptiveIconDrawable, and the download must still complete
        // while the notification is built with it.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
        release(2);
        assertTrue(download((VersionData) checkVersion()).last().startsWith("complete:"));
    }
}
