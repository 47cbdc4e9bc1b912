/*
 * Sends the SDK's debug, warning and error messages to android.util.Log under one shared tag.
 */
package jp.renlarix.ndk.common;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log with one tag.
 */
public class SnwNdkLog {
    private static final String TAG = "SnwNdk";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    /**
     * The detail is appended after " : " so both parts go out as a single message.
     */
    public static void d(String message, String detail) {
        Log.d(TAG, message + " : " + detail);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
