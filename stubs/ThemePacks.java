/*
 * Installs each file in target/themepacks as a package named after it, with the widget theme
 * permission granted, and registers Resources loaded from that file under that name.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.dorriro.plugmusic.Manifest;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for installed theme pack apps: each package of stubs/themepacks/, built by aapt into
 * target/themepacks/, installed granted the widget theme permission, with its resources served to
 * getResourcesForApplication.
 */
public final class ThemePacks {
    private ThemePacks() {
    }

    public static List<String> install(Context context) {
        List<String> packages = new ArrayList<>();
        File[] apks = new File("target/themepacks").listFiles();
        for (File apk : apks) {
            String name = apk.getName().replace(".apk", "");
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.sourceDir = apk.getAbsolutePath();
            info.requestedPermissions = new String[]{Manifest.permission.WIDGET_THEME};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
            shadowOf(context.getPackageManager()).installPackage(info);

            AssetManager assets = new AssetManager();
            assets.addAssetPath(apk.getAbsolutePath());
            Resources app = context.getResources();
            ShadowPackageManager.resources.put(name, new Resources(assets, app.getDisplayMetrics(), app.getConfiguration()));
            packages.add(name);
        }
        return packages;
    }
}
