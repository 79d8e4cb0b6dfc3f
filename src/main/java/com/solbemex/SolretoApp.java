/*
 * Application subclass that publishes itself as a static singleton in onCreate, so static helpers
 * can reach settings, resources, storage folders and system services without a Context. Every
 * static method dereferences that singleton, so none of them can be used before onCreate runs. It
 * also owns the in-memory cache that the stores share, which starts empty in each new process.
 */
package com.solbemex;

import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.Hashtable;

public class SolretoApp extends Application {
    private Hashtable<String, Object> cache;
    /**
     * The one and only SolretoApp object.
     */
    private static SolretoApp singleton;
    private String homeFolder;
    private String externalFolder;

    @Override
    public final void onCreate() {
        super.onCreate();

        // The singleton is set before anything else so that code running during startup finds it.
        singleton = this;
        cache = new Hashtable<String, Object>();

        /* Get relative global file folder */
        homeFolder = singleton.getFilesDir().getAbsolutePath();
    }

    /**
     * Static singleton instance of SolretoApp.
     */
    public static SolretoApp getInstance() {
        return singleton;
    }

    public static void setSetting(String key, String value) {
        SharedPreferences settings = singleton.getSharedPreferences("Edicota", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a getSetting right afterwards sees the value; a null
        // value removes the key, and later reads return null.
        editor.commit();
    }

    public static String getSetting(String key) {
        SharedPreferences settings = singleton.getSharedPreferences("Edicota", MODE_PRIVATE);
        // The null default lets callers tell an unset key from an empty value.
        return settings.getString(key, null);
    }

    public static String getUrl(int resId) {
        String url = singleton.getString(resId);
        if (!url.startsWith("http://")) {
            url = singleton.getString(R.string.url_base) + url;
        }
        return url;
    }

    public static String getAppName() {
        return singleton.getString(R.string.app_name);
    }

    public static String getHomeFolder() {
        return singleton.homeFolder;
    }

    public static String getExternalFolder() {
        if (singleton.externalFolder == null) {
            File dir = singleton.getExternalFilesDir(null);
            // Unmounted or missing external storage gives no folder: the home folder serves
            // meanwhile, and the next call asks again.
            if (dir == null) {
                return singleton.homeFolder;
            }
            singleton.externalFolder = dir.getAbsolutePath();
        }
        return singleton.externalFolder;
    }

    public static Hashtable<String, Object> getCache() {
        return singleton.cache;
    }

    public static int getMemorySize() {
        ActivityManager am = ((ActivityManager) singleton.getSystemService(ACTIVITY_SERVICE));
        // The memory class is the per-app heap limit in megabytes.
        return am.getMemoryClass();
    }

    public static boolean hasLargeMemory() {
        return getMemorySize() >= 32;
    }

    public static boolean hasLargeScreen() {
        WindowManager wm = ((WindowManager) singleton.getSystemService(WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        // Taking min and max makes the check independent of orientation; for example 800×480 in
        // landscape gives min 480 and max 800, which counts as large.
        int min = Math.min(display.getWidth(), display.getHeight());
        int max = Math.max(display.getWidth(), display.getHeight());
        return min >= 480 && max >= 800; // pixel size
    }

    public static boolean hasSmallScreen() {
        WindowManager wm = ((WindowManager) singleton.getSystemService(WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        int min = Math.min(display.getWidth(), display.getHeight());
        int max = Math.max(display.getWidth(), display.getHeight());
        // Either dimension alone can make a screen small; for example 320×480 is small, while
        // 480×800 is not.
        return min <= 320 || max <= 480;
    }

    public static boolean hasInternetConnection() {
        ConnectivityManager conMgr = (ConnectivityManager) singleton.getSystemService(CONNECTIVITY_SERVICE);
        // A network must exist, be available and be connected or connecting for this to be true.
        return (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnectedOrConnecting());
    }
}
