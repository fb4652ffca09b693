/*
 * Drives one full upgrade under Robolectric: it writes two releases into a temporary folder served
 * by UpdateServer, installs the first as the app's current release, then asks the upgrade manager
 * for a newer version, downloads it and asks for the install. Each manager call answers through a
 * listener, so every step stores its answer in an AtomicReference and the host is idled until that
 * reference is set or the timeout passes. The order matters: the download needs the VersionData
 * from the version check, and the install needs the finished download.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidhost.AndroidHost;

import cn.dradaria.upgrade.api.NubiaUpdateConfiguration;
import cn.dradaria.upgrade.api.NubiaUpgradeManager;
import cn.dradaria.upgrade.http.IDownLoadListener;
import cn.dradaria.upgrade.http.IGetVersionListener;
import cn.dradaria.upgrade.model.VersionData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updateserver.UpdateServer;

/**
 * The SDK used as an app would use it, with Robolectric as the Android host and the stand-in
 * update server from stubs/. It prints what happens and asserts nothing. Run it with
 * mvn -B test -Dtest=UpgradeExample
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {
    /**
     * Must match the pair given to addApp below, or the server won't know the manager built from
     * them.
     */
    private static final String AUTH_ID = "example-app";
    private static final String AUTH_KEY = "example-key";
    /**
     * Names both the server's release subfolder and the key the app is installed under.
     */
    private static final int UNIQUE_KEY = 1001;

    @Test
    public void run() throws Exception {
        // The server's side: two releases of the app.
        File releases = Files.createTempDirectory("releases").toFile();
        // The server reads releases as folder/key/code.apk, so 1.apk and 2.apk are releases 1 and
        // 2.
        new File(releases, String.valueOf(UNIQUE_KEY)).mkdirs();
        // Kept because the installed app must hold the same bytes as release 1 on the server.
        byte[] release1 = apk("1.0");
        Files.write(new File(releases, UNIQUE_KEY + "/1.apk").toPath(), release1);
        Files.write(new File(releases, UNIQUE_KEY + "/2.apk").toPath(), apk("2.0"));
        // The second argument is how long a download link lives in milliseconds, so 60000 gives a
        // minute.
        UpdateServer server = new UpdateServer(releases, 60000).addApp(AUTH_ID, AUTH_KEY);
        server.start();
        server.useAsProxy();

        // The host's side: release 1 is installed, Wi-Fi is on.
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.installApp(app, 1, UNIQUE_KEY, release1);
        AndroidHost.setNetwork(app, ConnectivityManager.TYPE_WIFI);

        // The app's side.
        NubiaUpgradeManager manager = NubiaUpgradeManager.getInstance(app, AUTH_ID, AUTH_KEY);
        manager.setConfiguration(NubiaUpdateConfiguration.Builder.getConfiguration(
                new NubiaUpdateConfiguration.Builder().setAppName("Example").setShowNotification(true)
                        .setIcon(android.R.drawable.stat_sys_download)));
        // Set to the file name on completion and to "error" on failure, so the wait below ends
        // either way; an AtomicReference because the callbacks may run off the test's thread.
        AtomicReference<String> downloaded = new AtomicReference<String>();
        manager.addDownLoadListener(new IDownLoadListener() {
            public void onStartDownload() {
                System.out.println("download started");
            }

            public void onResumeDownload() {
                System.out.println("download resumed");
            }

            public void onDownloadError(int errorCode) {
                System.out.println("download error " + errorCode);
                downloaded.set("error");
            }

            public void onDownloadPause() {
                System.out.println("download paused");
            }

            public void onDownloadComplete(String fileName) {
                System.out.println("downloaded to " + fileName);
                downloaded.set(fileName);
            }

            public void onDownloadProgress(int progress) {
                System.out.println("progress " + progress + "%");
            }
        });

        AtomicReference<VersionData> found = new AtomicReference<VersionData>();
        manager.getVersion(app, new IGetVersionListener() {
            public void onGetNewVersion(VersionData versionData) {
                System.out.println("new version " + versionData.getVersion() + ": "
                        + versionData.getUpgradeContent() + ", " + versionData.getApkUrl()
                        + (versionData.getCheckSumPatch() != null ? " (a patch)" : ""));
                found.set(versionData);
            }

            public void onGetNoVersion() {
                System.out.println("no new version");
            }

            public void onError(int errorCode) {
                System.out.println("version check error " + errorCode);
            }
        });
        // found stays null when the check answers no version or an error, and then nothing in the
        // block below runs.
        AndroidHost.idleUntil(() -> found.get() != null, 20000);
        if (found.get() != null) {
            // startApkDown only asks for UpgradeService; runStartedService must run it under
            // Robolectric, or no download happens.
            manager.startApkDown(app, found.get());
            AndroidHost.runStartedService(app);
            AndroidHost.idleUntil(() -> downloaded.get() != null, 30000);

            // The install also goes through the service, so the service is run again before
            // waiting for an activity.
            manager.install(app, found.get());
            AndroidHost.runStartedService(app);
            // peek leaves the intent queued so that getNextStartedActivity below can still take
            // it.
            AndroidHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
            Intent install = shadowOf(app).getNextStartedActivity();
            System.out.println("install intent: " + install);
        }
        server.stop();
    }

    /**
     * Gives bytes that start with a zip's "PK" magic followed by 500 lines naming the version, so
     * two versions differ on every line.
     */
    private static byte[] apk(String version) {
        StringBuilder text = new StringBuilder("PK example app " + version + "\n");
        for (int i = 0; i < 500; i++) {
            text.append("resource ").append(i).append(" of version ").append(version).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }
}
