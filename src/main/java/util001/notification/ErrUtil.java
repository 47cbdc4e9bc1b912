package util001.notification;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.system.Os;

/**
 * Options and checks for ErrReport. Option values come from the process environment, as
 * ErrReport's own do, under getClassName(): "<name>.OPTION.FLAGS" (hex bits of the options
 * below), "<name>.OPTION.OLDFINMETHODS" (0, 1 or 2), "<name>.OPTION.TOASTMESSAGE" and
 * "<name>.OPTION.ERRLOG".
 */
public class ErrUtil {
    /**
     * Lowest API levels: the report itself (notification visibility, Lollipop), the finish by app
     * status (Android 10, where background activity starts are restricted), and the notification
     * by app status (Android 13, where posting notifications needs the user's consent).
     */
    public static final int minApiNotif = Build.VERSION_CODES.LOLLIPOP;
    public static final int minApiNewFinMethods = Build.VERSION_CODES.Q;
    public static final int minApiNewNotif = Build.VERSION_CODES.TIRAMISU;

    /**
     * Option bits.
     */
    public static final int useDirectNotif =     0x0001;  // visible app: show the report chooser at once
    public static final int useToast =           0x0002;  // notifications off: show a toast instead
    public static final int useBackGroundNotif = 0x0004;  // background app: still post the notification
    public static final int useCustomToast =     0x0008;  // the toast shows the custom message
    public static final int addErrLog =          0x0010;  // the report carries the custom log text

    private static final int DEFAULT_OPTIONS = useToast;

    private static int options = DEFAULT_OPTIONS;

    /**
     * How a visible app is ended: 0 home and kill, 1 as 0 unless a chooser was shown, 2 by an
     * exception.
     */
    public static int useOldFinMethodsPartly = 0;

    private static String customToastMessage = null;
    private static String errLogString = null;

    private static String getEnvValue(String name) {
        return Os.getenv(ErrReport.getClassName() + name);
    }

    /**
     * Reads the options from the environment. Unset values keep their defaults.
     */
    public static void setOption() {
        String value = getEnvValue(".OPTION.FLAGS");
        options = (value != null && value.length() != 0) ? Integer.parseInt(value, 16) : DEFAULT_OPTIONS;
        value = getEnvValue(".OPTION.OLDFINMETHODS");
        useOldFinMethodsPartly = (value != null && value.length() != 0) ? Integer.parseInt(value) : 0;
        customToastMessage = getEnvValue(".OPTION.TOASTMESSAGE");
        errLogString = getEnvValue(".OPTION.ERRLOG");
    }

    public static boolean isErrorReportInit(int minApi) {
        return Build.VERSION.SDK_INT >= minApi;
    }

    public static boolean isNewFinishMethods(int minApi) {
        return Build.VERSION.SDK_INT >= minApi;
    }

    public static boolean isNewNotification(int minApi) {
        return Build.VERSION.SDK_INT >= minApi;
    }

    /**
     * 0: alive with nothing shown (Invisible Life), 1: visible (Visible Life), 2: cached in the
     * background (Background Life).
     */
    public static int isAppStatus() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            return 1;
        } else if (info.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) {
            return 0;
        }
        return 2;
    }

    public static boolean isNotification() {
        Context context = ErrReport.getApplicationContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm.areNotificationsEnabled();
    }

    public static boolean isOptionEnable(int option) {
        return (options & option) != 0;
    }

    public static String callGetCustomToastMessage() {
        return customToastMessage;
    }

    public static String callGetErrLogString() {
        return errLogString;
    }
}
