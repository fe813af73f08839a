/*
 * Holds process-wide static state and device queries: an application context, a wrapped bitmap
 * pool and injected device utilities. init wraps the injected BitmapPool, so static injection is
 * expected to run before it, and close clears that wrapper and drops the context. Memory helpers
 * reach ActivityManager through the stored context, so they rely on init having run. The
 * preference setters store nothing, and the getters return fixed values.
 */
package com.adobe.reader;

import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.image.BitmapPool;
import bravimex.hub.utils.DeviceUtils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

public class ARApp {

    /**
     * Fractions of the memory class kept as the app's own heap budget, picked by API level in
     * getMaxHeapLimit.
     */
    private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = 0.7;
    private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = 0.8;

    private static Context _context;

    private static ARBitmapPool _arBitmapPool = null;

    @Inject
    static BitmapPool _bitmapPool;
    @Inject
    static DeviceUtils _deviceUtils;

    // gets initialized lazily
    private static double sMaxHeapLimit = 0;

    // Build version constants
    private static final int ICE_CREAM_SANDWICH = 14;
    private static final int HONEYCOMB = 11;

    // Devices
    private static final String NEXUS_7 = "Nexus 7";

    static {
        _context = null;
    }

    /**
     * A repeat call replaces the context and builds a new wrapper around the current _bitmapPool,
     * without clearing the previous wrapper.
     */
    public static void init(Context context) {
        _context = context;

        _arBitmapPool = new ARBitmapPool(_bitmapPool);
    }

    /**
     * Needs a prior init, since _arBitmapPool starts null; the wrapper stays referenced after
     * clearing.
     */
    public static void close() {
        _arBitmapPool.clear();
        _context = null;
    }

    /**
     * Logs and returns null before init or after close; otherwise unwraps to the application-level
     * context.
     */
    public static final Context getAppContext() {
        if (_context == null) {
            Log.e("ARApp", "NULL context");
            return null;
        }
        return _context.getApplicationContext();
    }

    public static boolean checkAndUpdateFirstLaunch() {
        return false;
    }

    /**
     * Asks for PSS of this process only, so memInfoArr has exactly one entry; values are in
     * kilobytes.
     */
    public static int getCurrentMemoryUsage() {
        int memUsage;
        int[] memPid = new int[1];
        memPid[0] = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memInfoArr = activityManager.getProcessMemoryInfo(memPid);
        if (runningOnICSOrAbove()) {
            memUsage = memInfoArr[0].dalvikPss;
        } else {
            // Before API 14, Dalvik usage is approximated as total PSS minus native PSS, which
            // still counts other PSS.
            memUsage = memInfoArr[0].getTotalPss() - memInfoArr[0].nativePss;
        }
        Log.d("ARApp.getCurrentMemoryUsage", "memUsage = " + memUsage + "  dalvikPss = " + memInfoArr[0].dalvikPss
                        + "  otherPss = " + memInfoArr[0].otherPss + "  nativePss = " + memInfoArr[0].nativePss
                        + "  totalPss = " + memInfoArr[0].getTotalPss());
        return memUsage;
    }

    public static boolean runningOnHoneycombOrAbove() {
        return (android.os.Build.VERSION.SDK_INT >= HONEYCOMB);
    }

    /**
     * Exact case-insensitive match on the model string, not a prefix match.
     */
    public static boolean isNexus7() {
        return android.os.Build.MODEL.equalsIgnoreCase(NEXUS_7);
    }

    /**
     * Memory class is in megabytes and the result is in kilobytes; for example, a class of 256 on
     * API 11+ gives 0.8 * 256 * 1024 = 209715.2. The value is cached once computed, but a result
     * of 0 is recomputed on each call.
     */
    public static double getMaxHeapLimit() {
        if (sMaxHeapLimit == 0) {
            int actualHeapLimit = getMemoryClass();

            // the max-heap-limit we state ourselves which is different from actual heap limit
            // this is so that we can decide on the size of cache based on our implementation dynamics rather than Android SDK's 'dynamics'
            if (runningOnHoneycombOrAbove()) {
                sMaxHeapLimit = POST_HONEYCOMB_MAX_HEAP_LIMIT * actualHeapLimit * 1024;
            } else {
                sMaxHeapLimit = PRE_HONEYCOMB_MAX_HEAP_LIMIT * actualHeapLimit * 1024;
            }
            Log.d("MemoryLog ARApp.getMaxHeapLimit","Actual heap limit = " + actualHeapLimit + "  maxHeapLimit = " + sMaxHeapLimit + "  API level = " + android.os.Build.VERSION.SDK_INT);
        }

        return sMaxHeapLimit;
    }
    /**
     * Feeds getMaxHeapLimit with a value in megabytes, preferring the large memory class when one
     * can be read.
     */
    private static int getMemoryClass() {
        // Get the Activity Manager
        ActivityManager activityManager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();

        int largeMemoryClass = memoryClass;
        // getLargeMemoryClass is looked up by reflection; it falls back to the normal memory class
        if (ARApp.runningOnHoneycombOrAbove()) {
            try {
                Method m = ActivityManager.class.getMethod("getLargeMemoryClass");
                // The Integer result is unboxed, and any reflection exception below leaves the
                // normal memory class in place.
                largeMemoryClass = (Integer) m.invoke(activityManager);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalArgumentException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
        Log.d("MemoryLog ARApp.getMemoryClass", "Memory class = " + memoryClass + "  Large memory class = " + largeMemoryClass);
        return largeMemoryClass;
    }

    /**
     * Chooses which PSS formula getCurrentMemoryUsage uses.
     */
    public static boolean runningOnICSOrAbove() {
        return (android.os.Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH);
    }

    public static void setViewModePreference(int viewMode) {
    }

    public static int getViewModePreference() {
        // Always 2, because setViewModePreference keeps nothing.
        return 2;
    }

    public static void setNightModePreference(boolean mode) {
    }

    public static boolean getNightModePreference() {
        return false;
    }

    /**
     * Null until init runs.
     */
    public static ARBitmapPool getBitmapPool() {
        return _arBitmapPool;
    }

    public static Dimension getDeviceScreenDimension() {
        // Works only after static injection has set _deviceUtils.
        return _deviceUtils.getUsableScreenDimensions();
    }
}
