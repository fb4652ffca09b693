/*
 * Each test starts from a cleared manager singleton, an app installed as release 1, Wi-Fi, and a
 * server reading releases from a folder inside the JUnit temporary folder. Tests write releases
 * with release, call checkVersion to get the server's answer and pass the VersionData to download,
 * which runs UpgradeService and returns the recorded Events. The helpers wait by idling the
 * Robolectric host until a condition holds or a timeout passes. A timeout therefore shows up as a
 * null answer or an unfinished event list rather than a hang.
 */
package cn.dradaria.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.ConnectivityManager;

import androidhost.AndroidHost;

import cn.dradaria.upgrade.api.NubiaUpgradeManager;
import cn.dradaria.upgrade.http.IDownLoadListener;
import cn.dradaria.upgrade.http.IGetVersionListener;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.util.CommonUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updateserver.UpdateServer;

/** A fresh app, manager and stand-in update server for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class UpgradeTestBase {
    /**
     * The server knows the app only by this id and key, which manager() also uses.
     */
    protected static final String AUTH_ID = "app-1";
    protected static final String AUTH_KEY = "key-of-app-1";
    /**
     * Names both the server's release subfolder and the installed app's key.
     */
    protected static final int UNIQUE_KEY = 77;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Application app;
    protected UpdateServer server;
    /**
     * The file AndroidHost installed as the current APK; PatchTest rewrites it so that the patch
     * fails.
     */
    protected File installedApk;

    @Before
    public void setUpHost() throws Exception {
        // Clears the static instance by reflection, so each test's manager is built anew for the
        // current Application.
        Field instance = NubiaUpgradeManager.class.getDeclaredField("sUpgradeManager");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        installedApk = AndroidHost.installApp(app, 1, UNIQUE_KEY, apk(1));
        AndroidHost.setNetwork(app, ConnectivityManager.TYPE_WIFI);
        startServer(AUTH_KEY, 60000);
    }

    /** Starts a stand-in server that knows the app by authKey and gives links that long a life. */
    protected void startServer(String authKey, long linkLifetimeMillis) throws Exception {
        // Releases are read from temp/releases/key/code.apk, the same place release writes to.
        server = new UpdateServer(new File(temp.getRoot(), "releases"), linkLifetimeMillis)
                .addApp(AUTH_ID, authKey);
        server.start();
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        manager().debug(false);
        server.stop();
    }

    /**
     * Every helper goes through this, so a listener added in one helper and a call made in another
     * reach the same instance, created after the reset in setUpHost.
     */
    protected NubiaUpgradeManager manager() {
        return NubiaUpgradeManager.getInstance(app, AUTH_ID, AUTH_KEY);
    }

    /** Writes release code of the app into the server's folder and returns its bytes. */
    protected byte[] release(int code) throws Exception {
        byte[] bytes = apk(code);
        // code is both the file name and the version written into the content.
        File file = new File(temp.getRoot(), "releases/" + UNIQUE_KEY + "/" + code + ".apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** The bytes of release code: a zip's magic, then lines that differ a little by release. */
    protected static byte[] apk(int code) {
        StringBuilder text = new StringBuilder("PK release " + code + "\n");
        for (int i = 0; i < 2000; i++) {
            text.append("line ").append(i).append(i % 7 == code ? " changed" : "").append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Runs getVersion and waits for its answer: a VersionData, "none", or the error code. */
    protected Object checkVersion() {
        // A thread-safe list because the listener may answer off the test's thread.
        List<Object> answers = new CopyOnWriteArrayList<Object>();
        manager().getVersion(app, new IGetVersionListener() {
            @Override
            public void onGetNewVersion(VersionData versionData) {
                answers.add(versionData);
            }

            @Override
            public void onGetNoVersion() {
                answers.add("none");
            }

            @Override
            public void onError(int errorCode) {
                answers.add(errorCode);
            }
        });
        // Only the first answer is returned, and null means none came before the timeout.
        AndroidHost.idleUntil(() -> !answers.isEmpty(), 20000);
        return answers.isEmpty() ? null : answers.get(0);
    }

    /** Writes down each download event, as "start", "progress:N", "complete:path", "error:N"... */
    protected static class Events implements IDownLoadListener {
        /**
         * Thread-safe for the same reason as the list in checkVersion.
         */
        public final List<String> list = new CopyOnWriteArrayList<String>();

        /**
         * True once a completion or an error has been recorded, whatever came after it.
         */
        public boolean ended() {
            for (String event : list) {
                if (event.startsWith("complete") || event.startsWith("error")) {
                    return true;
                }
            }
            return false;
        }

        public String last() {
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }

        @Override
        public void onStartDownload() {
            list.add("start");
        }

        @Override
        public void onResumeDownload() {
            list.add("resume");
        }

        @Override
        public void onDownloadError(int errorCode) {
            list.add("error:" + errorCode);
        }

        @Override
        public void onDownloadPause() {
            list.add("pause");
        }

        @Override
        public void onDownloadComplete(String fileName) {
            list.add("complete:" + fileName);
        }

        @Override
        public void onDownloadProgress(int progress) {
            list.add("progress:" + progress);
        }
    }

    /** Asserts that the download ended at <cache>/upgrade/<check_sum_new> holding expected. */
    protected File assertDownloaded(Events events, VersionData data, byte[] expected) throws Exception {
        // The file must be named by the new checksum inside the cache's "upgrade" folder, and the
        // last event must name exactly that path.
        File file = new File(CommonUtils.getInstance().getCachePath(app, "upgrade"), data.getCheckSumNew());
        assertEquals(events.list.toString(), "complete:" + file, events.last());
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        return file;
    }

    /** Starts the download of data, runs the service that was asked for and waits for its end. */
    protected Events download(VersionData data) {
        Events events = new Events();
        // The listener is never removed, so it also hears later downloads in the same test; each
        // call uses a new Events so that it reads only its own events.
        manager().addDownLoadListener(events);
        manager().startApkDown(app, data);
        AndroidHost.runStartedService(app);
        // Waits until a completion or an error arrives, or until the timeout passes.
        AndroidHost.idleUntil(events::ended, 30000);
        return events;
    }
}
