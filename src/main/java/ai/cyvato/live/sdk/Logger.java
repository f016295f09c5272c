/*
 * Puts all SDK logging behind one static switch that starts off, so nothing reaches Logcat until
 * debugEnable(true) is called; every level writes under the fixed tag, with the caller's tag and
 * message joined by a tilde.
 */
package ai.cyvato.live.sdk;

import android.util.Log;

public class Logger {

    // 控制是否输出日志
    private static boolean logFlag = false;
    private static String TAG = "LiveSDK";


    public static void debugEnable(boolean enable) {
        logFlag = enable;
    }

    public static void e(String message) {
        // The one-argument forms pass an empty tag, so the logged text reads "~message".
        e("", message);
    }

    public static void e(String tag, String message) {
        if (logFlag) {
            Log.e(TAG, tag + "~" + message);
        }
    }

    public static void i(String message) {
        i("", message);
    }

    public static void i(String tag, String message) {
        if (logFlag) {
            Log.i(TAG, tag + "~" + message);
        }
    }

    public static void d(String message) {
        d("", message);
    }

    public static void d(String tag, String message) {
        if (logFlag) {
            Log.d(TAG, tag + "~" + message);
        }
    }

    public static void w(String message) {
        w("", message);
    }

    public static void w(String tag, String message) {
        if (logFlag) {
            Log.w(TAG, tag + "~" + message);
        }
    }
}
