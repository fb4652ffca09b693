/*
 * Stand-in for the Android host's part, on Robolectric: what the device and the app that embeds
 * the SDK would provide. The installed package (version code, the installed APK's sourceDir,
 * the unique_key meta-data, the app's icon), READ_PHONE_STATE, free space on the cache path, the
 * network type, and running the UpgradeService that the SDK asked Android to start. Nothing more.
 */
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import cn.dradaria.upgrade.service.UpgradeService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

public final class AndroidHost {
    private AndroidHost() {
    }

    /**
     * Installs the app at versionCode, its APK written from apk, with an icon (a solid square),
     * grants READ_PHONE_STATE and registers free space on the cache paths; returns the APK file.
     */
    public static File installApp(Application app, int versionCode, int uniqueKey, byte[] apk)
            throws IOException {
        File sourceDir = new File(app.getFilesDir(), "installed/base.apk");
        sourceDir.getParentFile().mkdirs();
        Files.write(sourceDir.toPath(), apk);
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = app.getPackageName();
        info.applicationInfo.sourceDir = sourceDir.getPath();
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("unique_key", uniqueKey);
        shadowOf(app.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.rgb(0x1e, 0x88, 0xe5));
        shadowOf(app.getPackageManager()).setApplicationIcon(info.packageName,
                new BitmapDrawable(app.getResources(), icon));
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        for (File path : new File[] {Environment.getExternalStorageDirectory(), app.getCacheDir()}) {
            // Free space here is a fixed figure registered for these two paths only, half of 1 <<
            // 20 blocks free and available, whereas a device's StatFs reports its real storage.
            ShadowStatFs.registerStats(path, 1 << 20, 1 << 19, 1 << 19);
        }
        return sourceDir;
    }

    /** Makes the active network Wi-Fi or mobile (ConnectivityManager.TYPE_*). */
    public static void setNetwork(Application app, int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Runs the service that the SDK asked to start, as Android would; null when none was asked. */
    public static ServiceController<UpgradeService> runStartedService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        ServiceController<UpgradeService> controller =
                Robolectric.buildService(UpgradeService.class, intent);
        controller.create().startCommand(0, 1);
        return controller;
    }

    /** Runs the main looper until done holds or the time is up; tells whether it holds. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return done.getAsBoolean();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
