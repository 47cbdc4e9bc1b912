/*
 * Reports a stored error and then ends the process. init records the context, builds the option
 * holders and, when a report is already waiting, sends it at once on the calling thread; start
 * otherwise launches a ReportSender thread that polls once a second. Report data is read from a
 * packed environment variable, or is made up after forceNotify. Further environment variables
 * override notification options and pick a Callback (Mail, Web or App) that builds the report
 * intent. sendReport writes log output, posts a notification or shows a chooser or toast, then
 * calls terminateApp. The option holders exist only after initOptions, so option accessors need
 * init to have reached it.
 */
package util001.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.system.Os;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class ErrReport {
    /**
     * Builds the name lazily and uses it as the prefix of every environment key, the channel ID
     * and the group key. Because className is public, assigning it before first use changes all of
     * those keys together.
     */
    public static String getClassName() { if (className == null) className = "util001.notification.ErrReport"; return className; }
    public static String className = null;

    /**
     * オプションフラグ
     */
    public static final int FLAG_OVERWRITE =     0x0001;  // ID上書き
    /**
     * The low bits are display options for one notification. The 0x…<<16 values sit in the upper
     * half, so FLAG_NO_NOTIFICATION is 0x10000 and FLAG_DUMP_PUBLIDDIR is 0x01000000, and they
     * never overlap the display bits.
     */
    public static final int FLAG_GROUP =         0x0002;  // 通知をグループ化
    public static final int FLAG_BIGTEXT =       0x0004;  // Bigテキストを使用
    public static final int FLAG_HEADSUP =       0x0008;  // Heads up表示
    public static final int FLAG_NO_CLEAR =      0x0010;  // 消せない通知
    public static final int FLAG_DUMP_PUBLIDDIR = 0x0100 << 16;
    public static final int FLAG_LOGCAT =        0x0200 << 16;

    /**
     * Checked in notifyUser only after the app-status handling and after file and logcat output,
     * so setting it still leaves those outputs in place.
     */
    public static final int FLAG_NO_NOTIFICATION =  0x0001 << 16;  // 通知しない
    /**
     * Read only in the pre-Q branch of terminateApp. On Q and later, going home is decided by
     * ErrUtil settings instead.
     */
    public static final int FLAG_NO_START_HOME = 0x0002 << 16;  // Homeの起動をしません（Android 9以下）

    /**
     * Resolves on every call, so a value stored later through set takes effect at once.
     */
    public static int getFlags() { return flagsOption.resolve(); }

    /**
     * Only adds bits. With the default 0x000D, setFlags(FLAG_GROUP) stores 0x000F. The result
     * becomes a stored value, which replaces the default from then on.
     */
    public static int setFlags(int flags) { flags |= flagsOption.resolve(); return flagsOption.set(flags); }

    /**
     * Stores 0 as an explicit value. resolve then returns 0 instead of falling back to the default
     * 0x000D, because a stored value counts even when it is zero.
     */
    public static int resetFlags() { return flagsOption.set(0); }

    /**
     * True only when every bit in the argument is set. An argument of 0 therefore always returns
     * true.
     */
    public static boolean isSetFlags(int flags) { return ((flagsOption.resolve() & flags) == flags); }

    /**
     * Clears only the given bits. From 0x000D, unsetFlags(FLAG_HEADSUP) leaves 0x0005, which keeps
     * overwrite and big text.
     */
    public static int unsetFlags(int flags) { flags = flagsOption.resolve() & ~flags; return flagsOption.set(flags); }

    private static FlagsOption flagsOption;

    /**
     * The default is FLAG_OVERWRITE | FLAG_BIGTEXT | FLAG_HEADSUP = 0x000D. It applies until set,
     * setFlags, resetFlags or an environment FLAGS value stores something.
     */
    private static class FlagsOption extends IntOption {
        public int getDefault(boolean[] provided) {
            provided[0] = true;
            int flags = 0;
            flags |= FLAG_OVERWRITE;
            flags |= FLAG_BIGTEXT;
            flags |= FLAG_HEADSUP;
            return flags;
        }
    }

    /**
     * Idempotent once it has succeeded. If init finds a pending report, that report is sent inside
     * init and the process normally ends before the poller thread is created.
     */
    public static boolean start(Context context) {
        if (started) {
            return true;
        }
        if (! init(context)) {
            return false;
        }
        // The poller starts before started is set. started also decides, in terminateApp on Q and
        // later, between SIGKILL and throwing, and it makes showErrorToast prepare a Looper for
        // this thread.
        new Thread(new ReportSender()).start();
        markStarted();
        started = true;
        return true;
    }

    public static void forceNotify() {
        forceNotify(1);
    }

    /**
     * The code is written before the flag, and both fields are volatile. A poller that sees forced
     * as true therefore also sees the matching code. The fabricated report is picked up on the
     * next one-second poll.
     */
    public static void forceNotify(int errorCode) {
        forcedErrorCode = errorCode;
        forced = true;
    }

    /**
     * Set by init and read by every method that needs a Context. Most of those methods return
     * early when it is null.
     */
    private static Context appContext;
    private static volatile int forcedErrorCode = 0;
    private static volatile boolean forced = false;
    private static boolean started = false;
    private static boolean initialized = false;//初期化済みフラグ
    /**
     * Set by notifyUser when a chooser is opened or a notification is posted although
     * notifications are reported off. terminateApp reads it to choose between throwing and going
     * home.
     */
    private static boolean notificationShown = false;
    /**
     * logcatEnabled and logTag are set together by setupLogcatNotification. logFileName and
     * fileMode are set together by setupFileNotification.
     */
    private static boolean logcatEnabled = false;
    private static String logTag = null;
    private static String logFileName = null;
    private static int fileMode = 0;

    /**
     * Bits of fileMode. loadNotificationOptions builds them from OPTION_SDCARD and
     * OPTION_PUBLICDIR, and writeNotificationData tests them.
     */
    public static final int FILEMODE_SDCARD =    0x0001;
    public static final int FILEMODE_PUBLICDIR = 0x0002;

    public static Context getApplicationContext() { return appContext; }
    public static void setApplicationContext(Context context) { appContext = context; }

    /**
     * A forced report takes precedence over stored data. Environment overrides are applied only
     * when stored data exists, so the options stay at their defaults until a real report is found.
     * Returns null when there is nothing to send.
     */
    private static Data loadReportData() {
        Data data;
        if (forced) {
            data = createFakeData(forcedErrorCode);
        } else {
            // 設定された情報を優先して取得
            data = readStoredData();
            if (data != null) {
                loadNotificationOptions();
            }
        }
        return data;
    }

    /**
     * Loops until a report appears. sendReport normally ends the process, so the break only
     * matters if it returns. An interrupt is swallowed and the loop keeps polling.
     */
    private static class ReportSender implements Runnable {
        @Override
        public void run() {
            //- エラーデータの取得
            while (true) {
                try {
                    Data data = loadReportData();
                    if (data != null) {
                        sendReport(data);
                        break;
                    }
                    // データが取得できなかったら待ちに入る
                    Thread.sleep(1000);
                } catch (InterruptedException exception) {
                }
            }
        }
    }

    /**
     * The intent is built first because notifyUser needs it as the content intent or the chooser
     * target. System.exit(1) runs only if terminateApp returns, for example right after it has
     * sent SIGKILL on Q or later.
     */
    private static void sendReport(Data data) {
        Intent intent = buildReportIntent(data);
        notifyUser(data, intent);
        terminateApp();
        System.exit(1);
    }

    /**
     * The first block runs only when ErrUtil.isNewFinishMethods accepts its minimum API. Status 0
     * does nothing here and falls through to the version-based ending. On Q and later that ending
     * throws when no poller was started, which is the path reached from init, so the exception
     * goes back to init's caller.
     */
    private static void terminateApp() {
        if (ErrUtil.isNewFinishMethods(ErrUtil.minApiNewFinMethods)) {
            switch (ErrUtil.isAppStatus()) {
            case 0: //Invisible Life
                break;
            case 1: //Visible Life
                // useOldFinMethodsPartly picks the visible-life ending. With 0 the launcher is
                // shown and the process is killed. With 1 it throws if a chooser or notification
                // was shown, and otherwise goes home and kills. With 2 it always throws.
                switch (ErrUtil.useOldFinMethodsPartly) {
                case 0:
                    goToHome();
                    Process.sendSignal(Process.myPid(), SIGKILL);
                    break;
                case 1:
                    if (notificationShown) {
                        throw new RuntimeException();
                    } else {
                        goToHome();
                        Process.sendSignal(Process.myPid(), SIGKILL);
                    }
                    break;
                case 2:
                    throw new RuntimeException();
                }
                break;
            case 2: // Background Life?
                Process.sendSignal(Process.myPid(), SIGKILL);
                break;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (started) {
                Process.sendSignal(Process.myPid(), SIGKILL);
            } else {
                throw new RuntimeException();
            }
        } else {
            // Before Q, the launcher is brought to the front unless FLAG_NO_START_HOME is set, and
            // System.exit(0) follows either way.
            if (! isSetFlags(FLAG_NO_START_HOME)) {
                goToHome();
            }
            System.exit(0);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context, not from an Activity. This throws if init never set the context.
     */
    private static void goToHome() {
        Intent intent;
        intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        getApplicationContext().startActivity(intent);
    }

    /**
     * File and logcat output happen before any status check, so they are written even when no
     * notification follows. Any exception is caught and printed, so sendReport still goes on to
     * terminateApp.
     */
    private static void notifyUser(Data data, Intent intent) {
        try {
            writeNotificationData(data);
            logcatNotificationData(data);
            Context context;

            context = getApplicationContext();

            // Status gating applies only when ErrUtil.isNewNotification accepts its minimum API.
            // Status 0 posts nothing. Status 1 opens the chooser, shows a toast or posts. Status 2
            // posts only when useBackGroundNotif is enabled.
            if (ErrUtil.isNewNotification(ErrUtil.minApiNewNotif)) {
                switch (ErrUtil.isAppStatus()) {
                case 0: //Invisible Life
                    return;
                case 1: //Visible Life
                    if (ErrUtil.isOptionEnable(ErrUtil.useDirectNotif)) {
                        notificationShown = true;
                        startReportChooser(intent);
                        return;
                    } else if (! ErrUtil.isNotification()) {
                        if (ErrUtil.isOptionEnable(ErrUtil.useToast)) {
                            showErrorToast();
                            return;
                        }
                        notificationShown = true;
                    }
                    break;
                case 2: // Background Life?
                    if (ErrUtil.isOptionEnable(ErrUtil.useBackGroundNotif)) {
                        // 何があってもとりあえず通知を試みる
                    } else {
                        // 通知を行わず、戻る
                        return;
                    }
                }
            }

            if (isSetFlags(FLAG_NO_NOTIFICATION)) {
                return;
            }

            boolean grouping = isSetFlags(FLAG_GROUP);
            boolean bigText = isSetFlags(FLAG_BIGTEXT);
            boolean overwrite = isSetFlags(FLAG_OVERWRITE);
            boolean headsup = isSetFlags(FLAG_HEADSUP);
            boolean noclear = isSetFlags(FLAG_NO_CLEAR);

            // Overwrite wins over grouping. Under the default flags 0x000D grouping is therefore
            // off even if FLAG_GROUP is added, until FLAG_OVERWRITE is cleared.
            if (overwrite)  {
                grouping = false;
            }

            // smallIconId is public and may have been set to 0, so it is restored to the alert
            // icon before any builder uses it.
            if (smallIconId == 0) {
                smallIconId = android.R.drawable.ic_dialog_alert;
            }

            // This must run before the builders, because on O and later they use CHANNEL_ID, which
            // this call fills in when it is null.
            setupErrorReportChannel();

            // The summary and the child share this key, so the system groups them under the
            // summary.
            final String GROUP_KEY = getClassName() + ".GROUP_KEY";

            if (grouping) {
                // The summary is built only on N and later. Below N the child still gets the group
                // key, but no summary is posted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // ここから Notification の基本設定
                    Notification.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder = new Notification.Builder(context, CHANNEL_ID);
                    } else {
                        builder = new Notification.Builder(context);
                    }
                    builder.setSmallIcon(smallIconId);
                    builder.setAutoCancel(true);

                    String title = titleOption.resolve();
                    if (title != null) {
                        builder.setContentTitle(title);
                    }

                    builder.setGroupSummary(true);
                    builder.setGroup(GROUP_KEY);

                    Notification notification;
                    notification = builder.build();

                    notification.visibility = visibility;

                    if (noclear) {
                        notification.flags |= Notification.FLAG_NO_CLEAR;
                    }

                    // The summary posts under its own ID from summaryIdOption. Grouping implies
                    // overwrite is off, so the child gets a random ID from getNotificationId.
                    int notificationId = summaryIdOption.resolve();

                    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.notify(notificationId, notification);
                }
            }

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(smallIconId);
            builder.setAutoCancel(true);

            String title = titleOption.resolve();
            if (title != null) {
                builder.setContentTitle(title);
            }

            String text = textOption.resolve();
            if (text != null) {
                builder.setContentText(text);
            }

            PendingIntent pendingIntent;
            if (intent != null) {
                // From S, a PendingIntent has to declare its mutability, so FLAG_IMMUTABLE is
                // added there. Request code 0 with FLAG_UPDATE_CURRENT makes a later report
                // refresh the extras of the same pending intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            } else {
                pendingIntent = null;
            }
            if (pendingIntent != null) {
                builder.setContentIntent(pendingIntent);
            }

            // BigTextOption has no default, so the long text falls back to the normal text unless
            // a BIGTEXT value was stored.
            if (bigText) {
                Notification.BigTextStyle style;
                String longText = bigTextOption.resolve();
                if (longText == null) {
                    longText = textOption.resolve();
                }
                style = new Notification.BigTextStyle();
                if (title != null) {
                    style.setBigContentTitle(title);
                }
                style.bigText(longText);
                builder.setStyle(style);
            }

            // The group key is set even without grouping, so all posted reports share one group.
            builder.setGroup(GROUP_KEY);

            // 現在の時間
            builder.setShowWhen(true);
            builder.setWhen(System.currentTimeMillis());

            if (headsup) {
                // Before O, heads-up display is requested through priority and vibration. From O
                // it follows the channel importance that setupErrorReportChannel picks from the
                // same flag.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Heads Up 表示（バナー表示）とする
                    builder.setPriority(Notification.PRIORITY_HIGH);
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                } else {
                    // O以上の場合にはヘッドアップ通知を承認するか設定できるので、指定しない
                }
            }

            Notification notification;
            notification = builder.build();

            notification.visibility = visibility;

            if (noclear) {
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }

            // 一応念のためnotification_idを生成しておく
            int notificationId = notificationIdOption.getNotificationId(overwrite);

            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(notificationId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no callback is registered or the callback throws. notifyUser then posts
     * the notification without a content intent.
     */
    private static Intent buildReportIntent(Data data) {
        Intent intent = null;
        try {
            if (callback != null) {
                // The callback comes from registerCallback, either called directly or through the
                // setup methods that loadNotificationOptions calls.
                intent = callback.createErrorReportIntent(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    private static String getEnvValue(String name) {
        // The report and its options travel through this process's environment. markStarted writes
        // to the same environment with Os.setenv.
        return Os.getenv(name);
    }

    private static Data readStoredData() {
        // The key is the class name plus ".ERRORDATA". A missing variable returns null, which
        // keeps ReportSender polling.
        String packedData = getEnvValue(getClassName() + ".ERRORDATA");
        if (packedData == null) {
            return null;
        }
        return parseData(packedData);
    }

    /**
     * Replaces every holder, which discards stored values. init calls it once, before the first
     * loadReportData.
     */
    private static void initOptions() {
        flagsOption = new FlagsOption();
        titleOption = new TitleOption();
        textOption = new TextOption();
        bigTextOption = new BigTextOption();
        notificationIdOption = new NotificationIdOption();
        summaryIdOption = new SummaryIdOption();
        channelNameOption = new ChannelNameOption();
    }

    private static void loadNotificationOptions() {
        String value;
        // FLAGS is parsed as hex, so "f" stores 0x000F in place of the current flags, not ORed
        // with them. A value of 0 is ignored, so this key cannot clear all flags. Text that is not
        // hex makes Integer.parseInt throw NumberFormatException out of this method.
        value = getEnvValue(getClassName() + ".NOTIFICATION.FLAGS");
        if (value != null && value.length() != 0) {
            int flags = Integer.parseInt(value, 16);
            if (flags != 0) {
                flagsOption.set(flags);
            }
        }
        value = getEnvValue(getClassName() + ".NOTIFICATION.TITLE");
        if (value != null && value.length() != 0) {
            titleOption.set(value);
        }
        value = getEnvValue(getClassName() + ".NOTIFICATION.TEXT");
        if (value != null && value.length() != 0) {
            textOption.set(value);
        }
        value = getEnvValue(getClassName() + ".NOTIFICATION.BIGTEXT");
        if (value != null && value.length() != 0) {
            bigTextOption.set(value);
        }
        int notificationId;
        // Both IDs are parsed as decimal, and a zero is ignored so the defaults remain.
        value = getEnvValue(getClassName() + ".NOTIFICATION.NOTIFICATIONID");
        if (value != null && value.length() != 0) {
            notificationId = Integer.parseInt(value);
            if (notificationId != 0) {
                notificationIdOption.set(notificationId);
            }
        }
        value = getEnvValue(getClassName() + ".NOTIFICATION.SUMMARYID");
        if (value != null && value.length() != 0) {
            notificationId = Integer.parseInt(value);
            if (notificationId != 0) {
                summaryIdOption.set(notificationId);
            }
        }
        value = getEnvValue(getClassName() + ".NOTIFICATION.CHANNELNAME");
        if (value != null && value.length() != 0) {
            channelNameOption.set(value);
        }
        // A callback registered in code takes precedence. Otherwise the first of the MAIL, WEB and
        // APP bits in setupFlags wins, and setupFlags was filled by parseData just before. A
        // missing address or package makes the callback's constructor throw
        // IllegalArgumentException.
        if (callback == null) {
            if ((setupFlags & OPTION_MAIL) != 0) {
                setupMailNotification(getEnvValue(getClassName() + ".MAIL.ADDRESS"),
                                      getEnvValue(getClassName() + ".MAIL.SUBJECT"));
            } else if ((setupFlags & OPTION_WEB) != 0) {
                setupWebNotification(getEnvValue(getClassName() + ".WEB.ADDRESS"));
            } else if ((setupFlags & OPTION_APP) != 0) {
                setupAppNotification(getEnvValue(getClassName() + ".APP.PACKAGENAME"),
                                     getEnvValue(getClassName() + ".APP.ACTIVITY"));
            }
        }
        // This local shadows the static fileMode, which setupFileNotification stores. For example,
        // setupFlags 0x300 gives mode 3, which writes to both locations.
        int fileMode = 0;
        if ((setupFlags & OPTION_SDCARD) != 0) {
            fileMode |= FILEMODE_SDCARD;
        }
        if ((setupFlags & OPTION_PUBLICDIR) != 0) {
            fileMode |= FILEMODE_PUBLICDIR;
        }
        if (fileMode != 0) {
            setupFileNotification(getEnvValue(getClassName() + ".FILE.LOG_FILENAME"), fileMode);
        }
        // A null tag makes setupLogcatNotification use the package name as the tag.
        if ((setupFlags & OPTION_LOGCAT) != 0) {
            setupLogcatNotification(null);
        }
    }

    // Format: repeated "<tag hex>:<length>:<value>" entries, each followed by one separator character
    private static Data parseData(String buff) {
        // Trace for "1:2:42;3:1:1;4:6:stack\n;". Tag 1 sets errorCode to 42, tag 3 sets errorCount
        // to 1, and tag 4 keeps "stack\n", whose six characters include the newline. Tags are hex
        // and lengths are decimal. Every entry, including the last, needs its trailing separator,
        // or the substring past the value throws.
        Data data = new Data();
        int end;
        int tag;
        int len;
        String str;
        String detailText = null;

        while (true) {
            if (buff.length() == 0) {
                break;
            }
            end = buff.indexOf(":");
            if (end < 0) {
                break;
            }
            tag = Integer.parseInt(buff.substring(0, end), 16);
            buff = buff.substring(end + 1);
            end = buff.indexOf(":");
            if (end < 0) {
                break;
            }
            len = Integer.parseInt(buff.substring(0, end));
            if (len < 0) {
                break;
            }
            // The value is cut by its length, not by a delimiter, so values may contain ':' or
            // newlines. A length longer than what remains makes substring throw.
            str = buff.substring(end + 1, end + 1 + len);
            buff = buff.substring(end + 1 + len + 1);
            // Unknown tags are skipped. Tag 0x0100 sets the static setupFlags, not a Data field,
            // so it also decides the callback and log targets chosen later in
            // loadNotificationOptions.
            switch (tag) {
            case 0x0001:
                data.errorCode = Integer.parseInt(str);
                break;

            case 0x0002:
                // The timestamp goes through Integer.parseInt, so it must fit in an int even
                // though the field is a long.
                data.timestamp = Integer.parseInt(str);
                break;

            case 0x0003:
                data.errorCount = Integer.parseInt(str);
                break;

            case 0x0004:
                detailText = str;
                break;

            case 0x0010:
                data.packageName = str;
                break;
            case 0x0011:
                data.manufacturer = str;
                break;
            case 0x0012:
                data.model = str;
                break;
            case 0x0013:
                data.osVersion = str;
                break;
            case 0x0014:
                data.fingerprint = str;
                break;
            case 0x0100:
                setupFlags = Integer.parseInt(str, 16);
                break;
            }
        }
        // Precondition: an errorCount above zero needs a tag 4 entry with at least that many
        // newline-terminated lines. "a\nb\n" with a count of 2 gives {"a", "b"}.
        data.errorDetails = new String[data.errorCount];
        String detail = detailText;
        for (int i = 0; i < data.errorCount; i++) {
            int newLinePos = detail.indexOf("\n");
            data.errorDetails[i] = detail.substring(0, newLinePos);
            detail = detail.substring(newLinePos + 1);
        }
        return data;
    }

    /**
     * Seven entries, as many as appendLogText lists. The first entry is fixed and the others are
     * three random 8-digit hex groups.
     */
    private static Data createFakeData(int errorCode) {
        int i;
        Data data = new Data();
        // Stored in seconds, which matches the multiplication by 1000 in appendLogText.
        data.timestamp = System.currentTimeMillis() / 1000L;
        data.errorCode = errorCode;
        data.errorCount = 7;
        data.errorDetails = new String[data.errorCount];
        Random rand = new Random();
        for (i = 0; i < data.errorCount; i++) {
            if (i == 0) {
                data.errorDetails[i] = "000f4240-012C9985-00000000";
            } else {
                data.errorDetails[i] = String.format("%08x", rand.nextInt()) + "-" + String.format("%08x", rand.nextInt()) + "-" + String.format("%08x", rand.nextInt());
            }
        }
        // Needs the context from init, so forceNotify only works once init has run.
        data.packageName = getApplicationContext().getPackageName();
        data.manufacturer = Build.MANUFACTURER;
        data.model = Build.MODEL;
        data.osVersion = Build.VERSION.RELEASE;
        data.fingerprint = Build.FINGERPRINT;
        return data;
    }

    /**
     * Sends every detail as error1 to errorN, while appendLogText stops at seven. The fingerprint
     * is not included. The custom log is added only when addErrLog is enabled, with null sent as
     * an empty value.
     */
    public static Uri.Builder appendLogQueryParameter(Data data, Uri.Builder builder) {

        builder.appendQueryParameter("error_code", String.valueOf(data.errorCode));
        builder.appendQueryParameter("error_time", String.valueOf(data.timestamp));
        builder.appendQueryParameter("package_name", data.packageName);
        builder.appendQueryParameter("manufacturer", data.manufacturer);
        builder.appendQueryParameter("model", data.model);
        builder.appendQueryParameter("version", data.osVersion);
        for (int i = 0; i < data.errorCount; i++) {
            builder.appendQueryParameter("error" + (i + 1), data.errorDetails[i]);
        }
        if (ErrUtil.isOptionEnable(ErrUtil.addErrLog)) {
            String logText = ErrUtil.callGetErrLogString(); // Acquire custom log
            if (logText == null) {
                logText = "";
            }
            builder.appendQueryParameter("custom", logText);
        }

        return builder;
    }

    public static Uri appendLogQueryParameter(Data data, Uri uri) {
        // Works on a builder copied from the URI and returns a new URI with the parameters
        // appended.
        return appendLogQueryParameter(data, uri.buildUpon()).build();
    }

    public static Intent appendLogExtra(Data data, Intent intent) {

        intent.putExtra("error_code", data.errorCode);
        // error_time is narrowed to int, which keeps the seconds value as it is when it fits in an
        // int.
        intent.putExtra("error_time", (int)data.timestamp);
        intent.putExtra("package_name", data.packageName);
        intent.putExtra("manufacturer", data.manufacturer);
        intent.putExtra("model", data.model);
        intent.putExtra("version", data.osVersion);
        for (int i = 0; i < data.errorCount; i++) {
            intent.putExtra("error" + (i + 1), data.errorDetails[i]);
        }
        return intent;
    }

    /**
     * Starts from an empty prefix, so the result is never null.
     */
    public static String convertLogText(Data data) { return appendLogText(data, ""); }

    /**
     * Lists up to seven details. The timestamp is in seconds and is multiplied to milliseconds, so
     * 60 becomes 60000. Formatting uses the default time zone.
     */
    public static String appendLogText(Data data, String logText) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // quoted literals fix the separators, for example "2/3/4" becomes "2/3/4" in output as
        // yyyy/MM/dd HH:mm:ss.
        Format format = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss");
        logText += "ErrorCode = " + data.errorCode + "\n";
        logText += format.format(data.timestamp * 1000) + "\n";
        logText += data.packageName + "\n";
        logText += data.manufacturer + "\n";
        logText += data.model + "\n";
        logText += data.osVersion + "\n";
        for (int i = 0; i < data.errorCount && i < 7; i++) {
            logText += data.errorDetails[i] + "\n";
        }
        if (ErrUtil.isOptionEnable(ErrUtil.addErrLog)) {
            String customLogText = ErrUtil.callGetErrLogString(); // Acquire custom log
            if (customLogText == null) {
                customLogText = "";
            }
            logText += customLogText + "\n";
        }
        return logText;
    }

    public static boolean writeTextFile(String filename, String text) {
        return writeTextFile(new File(filename), text);
    }

    public static boolean writeTextFile(File file, String text) {
        boolean result;
        // Opening with append false replaces any earlier file. Closing the BufferedWriter flushes
        // the UTF-8 text. Any failure, such as a missing directory, returns false.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
            OutputStreamWriter outputStreamWriter;
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            BufferedWriter bufferedWriter;
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(text);
            bufferedWriter.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static boolean writeNotificationData(Data data) {
        boolean result;
        // Returns false when no file name was configured. Each selected target is tried, and
        // because the write call comes before the && it still runs after an earlier failure. The
        // result is true only when every attempted write succeeded.
        if (logFileName == null) {
            return false;
        }
        result = true;
        if ((fileMode & FILEMODE_PUBLICDIR) != 0) {
            result = writePublicDirLogFile(logFileName, data) && result;
        }
        if ((fileMode & FILEMODE_SDCARD) != 0) {
            result = writeSDCardLogFile(logFileName, data) && result;
        }
        return result;
    }

    public static boolean writePublicDirLogFile(String localFileName, Data data) {
        if (localFileName == null) {
            return false;
        }
        Context context = getApplicationContext();
        if (context == null) {
            return false;
        }
        // Writes to the app's own Documents directory. A null directory, for example when storage
        // is not available, returns false.
        File documentsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        String dir = documentsDir != null ? documentsDir.toString() : null;
        if (dir == null) {
            return false;
        }
        String filePath = dir + File.separator + localFileName;
        // The path is logged to logcat when the report asks for it. logTag is set by the same
        // loadNotificationOptions call, which finishes before notifyUser writes.
        if ((setupFlags & OPTION_LOGCAT) != 0) {
            Log.e(logTag, filePath);
        }
        return writeLogFile(filePath, data);
    }

    public static boolean writeSDCardLogFile(String fileName, Data data) {
        if (fileName == null) {
            return false;
        }
        String mediaPath;
        // Writes at the root of external storage and uses the same logging rule as
        // writePublicDirLogFile.
        if ((mediaPath = Environment.getExternalStorageDirectory().getPath()) == null) {
            return false;
        }
        String filePath = mediaPath + File.separator + fileName;
        if ((setupFlags & OPTION_LOGCAT) != 0) {
            Log.e(logTag, filePath);
        }
        return writeLogFile(filePath, data);
    }

    public static boolean writeLogFile(String filePath, Data data) {
        // Both file targets write the same text that convertLogText builds.
        return writeTextFile(filePath, appendLogText(data, ""));
    }

    public static void logcatNotificationData(Data data) {
        // Does nothing until setupLogcatNotification has enabled it. The whole report goes out as
        // one error-level entry.
        if (logcatEnabled) {
            Log.e(logTag, convertLogText(data));
        }
    }

    /**
     * The public defaults are read in notifyUser. CHANNEL_ID stays null until
     * setupErrorReportChannel derives it, unless it is assigned first.
     */
    public static int smallIconId = android.R.drawable.ic_dialog_alert;
    public static String CHANNEL_ID = null;

    public static int visibility = -1;

    private static SummaryIdOption summaryIdOption;
    private static ChannelNameOption channelNameOption;

    private static class SummaryIdOption extends IntOption {
        public int getDefault(boolean[] provided) {
            provided[0] = true;
            // Used as the summary notification ID when no SUMMARYID is stored.
            return 0x4c6f674e;
        }
    }

    /**
     * The importance is HIGH when heads-up is on, DEFAULT otherwise, and 0 below N_MR1, where the
     * value only names the ID. CHANNEL_ID is fixed after the first call, so later flag changes
     * keep the first channel. The channel is created only on O and later, and re-creating an
     * existing ID does not change its importance.
     */
    public static NotificationChannel setupErrorReportChannel() {
        Context context = getApplicationContext();
        if (context == null) {
            return null;
        }
        boolean headsup = isSetFlags(FLAG_HEADSUP);
        NotificationChannel channel = null;
        int importance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (headsup) {
                importance =NotificationManager.IMPORTANCE_HIGH;
            } else {
                importance =NotificationManager.IMPORTANCE_DEFAULT;
            }
        } else {
            importance = 0;
        }
        if (CHANNEL_ID == null) {
            CHANNEL_ID = getClassName() + ".CHANNEL_ID.IMPORTANCE_" + importance;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = channelNameOption.resolve();
            channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);
        }
        return channel;
    }

    private static class ChannelNameOption extends StringOption {
        /**
         * Used as the channel name when no CHANNELNAME value is stored.
         */
        public String getDefault(boolean[] provided) {
            provided[0] = true;
            return "ErrorReport";
        }
    }

    /**
     * Sets the target name and the FILEMODE bits that writeNotificationData uses. A null name
     * turns file output off.
     */
    public static void setupFileNotification(String filename, int mode) {
        logFileName = filename;
        fileMode = mode;
    }

    public static void setupLogcatNotification(String tag) {
        // With a null tag the package name is used, which needs the context from init.
        logcatEnabled = true;
        logTag = (tag != null) ? tag : getApplicationContext().getPackageName();
    }

    /**
     * Acts only in visible life with a non-null intent. setFlags replaces the callback's flags
     * with NEW_TASK and CLEAR_TASK. A missing handler is ignored. The two-second sleep runs
     * whenever startActivity was reached, and it delays sendReport's move on to terminateApp.
     */
    private static void startReportChooser(Intent baseIntent) {
        Context context;
        if (baseIntent == null) {
            return;
        }
        switch (ErrUtil.isAppStatus()) {
        case 0: //Invisible Life
            return;
        case 1: //Visible Life
            break;
        case 2: // Background Life?
            return;
        }
        context = getApplicationContext();
        if (context == null) {
            return;
        }
        baseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent chooser = Intent.createChooser(baseIntent, "ErrorNotifChooser");
        if (chooser == null) {
            return;
        }
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
    }

    private static void showErrorToast() {
        String message;
        Context context;
        Locale locale;
        String language;
        switch (ErrUtil.isAppStatus()) {
        case 0: //Invisible Life
            return;
        case 1: //Visible Life
            break;
        case 2: // Background Life?
            return;
        }
        context = getApplicationContext();
        if (context == null) {
            return;
        }
        // On the ReportSender thread there is no Looper, and Toast needs one. On the init path the
        // calling thread is used as it is.
        if (started) {
            // called from ReportSender
            Looper.prepare();
        }
        message = "";
        // A null custom message means no toast. An empty message means the built-in text for
        // Japanese or English is shown.
        if (ErrUtil.isOptionEnable(ErrUtil.useCustomToast)) {
            message = ErrUtil.callGetCustomToastMessage();
        }
        if (message == null) {
            return;
        } else if (message.equals("")) {
            locale = Locale.getDefault();
            if (locale == null) {
                return;
            }
            language = locale.getLanguage();
            if (language == null) {
                return;
            } else if (language.equals("ja")) {
                message = "セキュリティエラーが発生しました。\n通知を有効に設定してください。";
            } else {
                message = "A security error has occurred.\nPlease enable notification.";
            }
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Filled only by tag 0x0100 in parseData. The bits are mail 1, web 2, app 4, SD card 0x100,
     * public dir 0x200 and logcat 0x10000.
     */
    private static int setupFlags = 0;
    private static final int OPTION_MAIL = 1;
    private static final int OPTION_WEB = 2;
    private static final int OPTION_APP = 4;
    private static final int OPTION_SDCARD = 256;
    private static final int OPTION_PUBLICDIR = 512;
    private static final int OPTION_LOGCAT = 0x10000;

    /**
     * Records this process's PID under the class name plus ".START", replacing any earlier value.
     * A failure is printed and gives false, and start ignores the result.
     */
    private static boolean markStarted() {
        boolean result = false;
        try {
            String pid = String.valueOf(Process.myPid());
            Os.setenv(getClassName() + ".START", pid, true);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Filled by parseData or createFakeData. errorDetails always has errorCount entries, and
     * timestamp is in seconds.
     */
    public static class Data {
        /*package*/ int errorCode;
        /*package*/ long timestamp;
        /*package*/ int errorCount;
        /*package*/ String[] errorDetails;
        /*package*/ String packageName;
        /*package*/ String manufacturer;
        /*package*/ String model;
        /*package*/ String osVersion;
        /*package*/ String fingerprint;
    }

    /**
     * Each setup method and registerCallback replaces the single callback, so only the most recent
     * one is used.
     */
    public static void setupMailNotification(Uri uri, String subject) {
        registerCallback(new Mail(uri, subject));
    }

    public static void setupMailNotification(String address, String subject) {
        registerCallback(new Mail(address, subject));
    }

    public static void setupWebNotification(Uri uri) {
        registerCallback(new Web(uri));
    }

    public static void setupWebNotification(String address) {
        registerCallback(new Web(address));
    }

    public static void setupAppNotification(String packageName, String activity) {
        registerCallback(new App(packageName, activity));
    }

    public static void registerCallback(Callback cb) {
        callback = cb;
    }

    /**
     * With no callback, buildReportIntent returns null and the notification has no content intent.
     */
    public static void cancelCallback() {
        callback = null;
    }

    public interface Callback {
        Intent createErrorReportIntent(Data data);
    }

    private static Callback callback = null;

    /**
     * The String constructor sends to "mailto:" and puts the address in EXTRA_EMAIL. The Uri
     * constructor leaves addresses null, so the recipient comes only from the URI. A null subject
     * becomes "ErrorReport".
     */
    public static class Mail implements Callback {
        public int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        public Uri uri = null;
        public String[] addresses = null;
        public String subject = null;

        public Mail(String address, String subject) {
            if (address == null) {
                throw new IllegalArgumentException();
            }
            uri = Uri.parse("mailto:");  // スキーマ名
            if (addresses == null) {
                addresses = new String[1];
            }
            addresses[0] = address;
            if (subject == null) {
                subject = "ErrorReport";
            }
            this.subject = subject;
        }

        public Mail(Uri uri, String subject) {
            if (uri == null) {
                throw new IllegalArgumentException();
            }
            this.uri = uri;
            if (subject == null) {
                subject = "ErrorReport";
            }
            this.subject = subject;
        }

        @Override
        public Intent createErrorReportIntent(Data data) {
            Intent intent;
            if (uri == null) {
                return null;
            }
            intent  = new Intent();
            intent.setFlags(flags);
            intent.setAction(Intent.ACTION_SENDTO);

            // アドレスとメッセージを送信し、メーラーを起動（インテント型の場合）
            intent.setData(uri);
            String logText = ErrReport.convertLogText(data);
            if (addresses != null)  {
                intent.putExtra(Intent.EXTRA_EMAIL, addresses);
            }
            if (subject != null)  {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if(logText != null)  {
                intent.putExtra(Intent.EXTRA_TEXT, logText);
            }
            return intent;
        }
    }

    /**
     * uri and flags are static, so every Web instance shares them and the newest constructor sets
     * the address. Each createErrorReportIntent stores the URI with parameters back into uri, so a
     * later call starts from that extended URI.
     */
    public static class Web implements Callback {
        public static int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        public static Uri uri;

        public Web(String address) {
            if (address == null) {
                throw new IllegalArgumentException();
            }
            uri = Uri.parse(address);
        }

        public Web(Uri uri) {
            if (uri == null) {
                throw new IllegalArgumentException();
            }
            Web.uri = uri;
        }

        @Override
        public Intent createErrorReportIntent(Data data) {
            Intent intent;
            if (uri == null) {
                return null;
            }
            intent  = new Intent();
            intent.setFlags(flags);
            intent.setAction(Intent.ACTION_VIEW);

            // クエリに情報を追加する
            uri = appendLogQueryParameter(data, uri);

            // アドレスを送信し、ブラウザーを起動
            intent.setData(uri);
            return intent;
        }
    }

    /**
     * An activity name starting with '.' is prefixed with the package, so "pkg" and ".Report" give
     * "pkg.Report". An empty activity name makes charAt throw.
     */
    public static class App implements Callback {
        public int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        public String package_name = null;
        public String activity = null;

        public App(String packageName , String activity) {
            if (packageName == null || activity == null) {
                throw new IllegalArgumentException();
            }
            this.package_name = packageName;
            if (activity.charAt(0) != '.') {
                this.activity = activity;
            } else {
                this.activity = packageName + activity;
            }
        }

        @Override
        public Intent createErrorReportIntent(Data data) {
            if (package_name == null || activity == null) {
                return null;
            }
            Intent intent  = new Intent();
            intent.setFlags(flags);
            intent.setAction(Intent.ACTION_MAIN);

            // アプリ情報をセット
            intent.setClassName(package_name, activity);
            // 情報を追加し、アプリを起動（インテント型の場合）
            appendLogExtra(data, intent);
            return intent;
        }
    }

    // Value lookup order: stored value, then integer resource, then default
    private static abstract class IntOption {
        /**
         * An implementation sets provided[0] to true when it supplies a value. resolve uses the
         * one-element array as an out parameter.
         */
        public abstract int getDefault(boolean[] provided);
        private int value = 0;
        private boolean hasValue = false;
        private String resourceName = null;
        /**
         * hasValue marks a stored value as present even when it is 0. That is how resetFlags beats
         * the default.
         */
        public int store(int value) { this.hasValue = true; this.value = value; return value; }
        public int set(int value) { store(value); return value; }
        public int getStored(boolean[] provided) { provided[0] = hasValue; return value; }
        /**
         * resourceName starts null and is private to this class, so while it stays null this
         * returns 0 without marking anything provided. A name that is not found gives an ID of 0
         * and has the same effect.
         */
        public int getFromResources(boolean[] provided) {
            int value = 0;
            String name = resourceName;
            if (name == null) {
                return 0;
            }
            Context context = getApplicationContext();
            Resources res = context.getResources();
            int id = res.getIdentifier(name, "integer", context.getPackageName());
            if (id != 0) {
                value = res.getInteger(id);
                provided[0] = true;
            }
            return value;
        }
        /**
         * Checks the stored value, then the resource, then the default. For FlagsOption with
         * nothing stored, this gives 0x000D.
         */
        public int resolve() {
            boolean[] provided = {false};
            int result;

            result = getStored(provided);
            if (! provided[0]) {
                result = getFromResources(provided);
            }
            if (! provided[0]) {
                result = getDefault(provided);
            }
            return result;
        }
    }
    // Value lookup order: stored value, then string resource, then default
    private static abstract class StringOption {
        /**
         * Same contract as IntOption. A default that leaves provided false makes resolve return
         * null.
         */
        public abstract String getDefault(boolean[] provided);
        private String value = null;
        private boolean hasValue = false;
        private String resourceName = null;
        public String set(String value) { return store(value); }
        /**
         * Storing null still counts as a value, so resolve then returns null instead of the
         * default.
         */
        public String store(String value) { this.hasValue = true; this.value = value; return value; }
        public String getStored(boolean[] provided) { provided[0] = hasValue; return value; }
        /**
         * The same rule as the int version, but it looks up string resources and returns null when
         * no value is found.
         */
        public String getFromResources(boolean[] provided) {
            String value = null;
            String name = resourceName;
            if (name == null) {
                return null;
            }
            Context context = getApplicationContext();
            Resources res = context.getResources();
            int id = res.getIdentifier(name, "string", context.getPackageName());
            if (id != 0) {
                value = res.getString(id);
                provided[0] = true;
            }
            return value;
        }
        public String resolve() {
            boolean[] provided = {false};
            String result;

            result = getStored(provided);
            if (! provided[0]) {
                result = getFromResources(provided);
            }
            if (! provided[0]) {
                result = getDefault(provided);
            }
            return result;
        }
    }

    private static TitleOption titleOption;
    private static class TitleOption extends StringOption {
        public String getDefault(boolean[] provided) {
            // Used as both the title and the big-text title when no TITLE value is stored.
            provided[0] = true;
            return "ErrorReport";
        }
    }
    private static TextOption textOption;
    private static class TextOption extends StringOption {
        public String getDefault(boolean[] provided) {
            String result;
            // Checked on each resolve, so the text follows the current default locale.
            Locale locale = Locale.getDefault();
            if (locale.getLanguage().equals("ja")) {
                result = "アプリを停止しました。タップしてエラーレポートを表示します。";
            } else {
                result = "Application has stopped. Tap to view error report.";
            }
            provided[0] = true;
            return result;
        }
    }
    private static BigTextOption bigTextOption;
    private static class BigTextOption extends StringOption {
        /**
         * Leaves provided false, so resolve returns null and notifyUser falls back to the normal
         * text.
         */
        public String getDefault(boolean[] provided) { return null; }
    }

    private static NotificationIdOption notificationIdOption;
    private static class NotificationIdOption extends IntOption {
        public int getDefault(boolean[] provided) {
            provided[0] = true;
            // The fixed ID used when overwrite is on and no NOTIFICATIONID is stored.
            return 0x4c6f674e;
        }
        public int getNotificationId(boolean overwrite) {
            int notificationId;
            if (overwrite) {
                // これはIDの上書きを行う場合
                notificationId = resolve();
            } else {
                // This is an arithmetic shift of an int. A hash of 9 gives 5, and -1 gives 0.
                // Integer.MAX_VALUE wraps to MIN_VALUE and gives -1073741824. Results fall in
                // [-2^30, 2^30-1].
                notificationId = (UUID.randomUUID().hashCode() + 1) >> 1;
            }
            return notificationId;
        }
    }

    public static boolean init(Context context) {

        // initialized is set before any check. A second call therefore returns true even after a
        // first call that threw or returned false.
        if (initialized) {
            return true;
        }
        initialized = true;

        if(context == null) {
            throw new IllegalArgumentException();
        }

        setApplicationContext(context);

        // ErrUtil.setOption runs before isErrorReportInit. When that check fails, the option
        // holders are never created and init returns false.
        ErrUtil.setOption();

        if (ErrUtil.isErrorReportInit(ErrUtil.minApiNotif)) {
            initOptions();
            Data data = loadReportData();
            // A report that is already waiting is sent right here on the calling thread, which
            // normally ends the process. The return false after it runs only if sendReport comes
            // back.
            if (data != null) {
                sendReport(data);
                return false; // 通常ありえない
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * The signal that terminateApp sends to this process's own PID with Process.sendSignal.
     */
    private static final int SIGKILL = 9;
}
