/*
 * Checks ErrReport end to end under Robolectric: a report is written into process environment
 * variables prefixed with ErrReport.getClassName(), ErrReport either notices it after start or
 * meets it during init, and the tests check the notification, mail, web or activity intent, log
 * file, logcat entry, toast and return to the home screen that follow. ErrReport keeps its state
 * in static fields and the environment, so setUp resets those fields by reflection and tearDown
 * unsets every variable set. After start, delivery ends the process with status 1, which trapExit
 * catches.
 */
package util001.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.system.Os;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import util001.notification.ErrReport.Data;

/** ErrReport: delivery of a security-error report from the environment, its forms and options. */
@RunWith(RobolectricTestRunner.class)
public class ErrReportTest {
    /**
     * Prefix of every environment key the tests set or read.
     */
    static final String N = ErrReport.getClassName();
    /**
     * Notification id under which the report's main or summary notification is posted.
     */
    static final int FIXED_ID = 0x4c6f674e;
    /**
     * Written by the exit trap, possibly from another thread, hence volatile; null means no exit
     * yet.
     */
    static volatile Integer exitStatus;
    /**
     * Full names of the environment variables to unset in tearDown.
     */
    final List<String> keys = new ArrayList<>();
    Application app;
    NotificationManager nm;
    SecurityManager saved;
    /**
     * True only when trapExit replaced the SecurityManager, so tearDown restores saved just in
     * that case.
     */
    boolean trapped;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        // start sets N.START itself without going through env, so it is added here to be unset as
        // well.
        keys.add(N + ".START");
        unsetAll();
        if (trapped) System.setSecurityManager(saved);
        exitStatus = null;
        // Puts the process importance back to foreground (100) after tests that change it.
        status(100);
    }

    void resetStatics() throws Exception {
        // Clears the state flags and names left by an earlier test before options are re-read.
        for (String f : new String[] {"initialized", "started", "forced", "notificationShown", "logcatEnabled"}) set(f, false);
        for (String f : new String[] {"callback", "logTag", "logFileName", "CHANNEL_ID"}) set(f, null);
        set("setupFlags", 0);
        set("fileMode", 0);
        ErrUtil.setOption();
    }

    static void set(String name, Object value) throws Exception {
        Field f = ErrReport.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    void unsetAll() throws Exception {
        for (String k : keys) Os.unsetenv(k);
        keys.clear();
    }

    /**
     * Takes suffix/value pairs, prefixes each key with N, overwrites any existing value and
     * records the key for cleanup.
     */
    void env(String... kv) throws Exception {
        for (int i = 0; i < kv.length; i += 2) {
            Os.setenv(N + kv[i], kv[i + 1], true);
            keys.add(N + kv[i]);
        }
    }

    /**
     * Lets one test deliver several reports in a row; the empty loop drains queued started intents
     * so wentHome sees only the next delivery's.
     */
    void clearEnv() throws Exception {
        unsetAll();
        resetStatics();
        nm.cancelAll();
        ShadowToast.reset();
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    /**
     * One field as hex tag, value length, value and ';': entry(0x100, "204") gives "100:3:204;".
     */
    static String entry(int tag, String value) {
        return Integer.toHexString(tag) + ":" + value.length() + ":" + value + ";";
    }

    /**
     * Tags 1, 3 and 4 hold "1", "7" and seven newline-ended detail lines; the setup value goes
     * under tag 0x100. The text form shows tag 1 as "ErrorCode = 1" and ends with tag 4's lines.
     */
    static String report(String setup) {
        return entry(1, "1") + entry(3, "7") + entry(4, "d0\nd1\nd2\nd3\nd4\nd5\nd6\n") + entry(0x100, setup);
    }

    /**
     * Reports one running process with the given importance, so tests can make the app look
     * backgrounded.
     */
    void status(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /**
     * Both checkPermission overrides allow everything, so only exit is blocked; checkExit records
     * the status and throws, keeping System.exit from ending the test JVM.
     */
    void trapExit() {
        saved = System.getSecurityManager();
        trapped = true;
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkPermission(Permission p, Object context) { }
            @Override public void checkExit(int status) { exitStatus = status; throw new SecurityException("exit"); }
        });
    }

    void awaitExit() throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds, because the exit may come from
        // another thread, then requires status 1.
        for (int i = 0; i < 100 && exitStatus == null; i++) Thread.sleep(100);
        assertEquals(Integer.valueOf(1), exitStatus);
    }

    void deliverByInit(String... kv) throws Exception {
        clearEnv();
        env(kv);
        // init must not return normally while a report is stored; any RuntimeException it throws
        // counts as the delivery.
        try {
            ErrReport.init(app);
            fail("init returned although a report was stored");
        } catch (RuntimeException expected) {
        }
    }

    /**
     * Consumes the next started intent and tells whether it targets the home screen.
     */
    boolean wentHome() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i != null && i.hasCategory(Intent.CATEGORY_HOME);
    }

    static String text(Notification n, String key) {
        CharSequence s = n.extras.getCharSequence(key);
        return s == null ? null : s.toString();
    }

    @Test
    public void startDeliversReportLeftInEnvironment() throws Exception {
        // start sets N.START to "0" and returns before any report exists; the report is written
        // afterwards and delivery is awaited through the exit trap. The result is one
        // high-importance notification under FIXED_ID whose tap sends mail to the configured
        // address, with the same text logged under the package name, then a return home.
        trapExit();
        env(".MAIL.ADDRESS", "sec@example.test", ".NOTIFICATION.TITLE", "Security");
        assertTrue(ErrReport.start(app));
        assertEquals("0", Os.getenv(N + ".START"));
        env(".ERRORDATA", report("10001"));
        awaitExit();

        Notification n = nm.getActiveNotifications()[0].getNotification();
        assertEquals(1, nm.getActiveNotifications().length);
        assertSame(n, shadowOf(nm).getNotification(FIXED_ID));
        assertEquals(N + ".CHANNEL_ID.IMPORTANCE_4", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(n.getChannelId()).getImportance());
        assertEquals("Security", text(n, Notification.EXTRA_TITLE));
        assertEquals("Application has stopped. Tap to view error report.", text(n, Notification.EXTRA_TEXT));
        assertEquals(text(n, Notification.EXTRA_TEXT), text(n, Notification.EXTRA_BIG_TEXT));
        Intent mail = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"sec@example.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("ErrorReport", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String log = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(log, log.startsWith("ErrorCode = 1\n") && log.endsWith("\nd0\nd1\nd2\nd3\nd4\nd5\nd6\n"));
        assertEquals(log, ShadowLog.getLogsForTag(app.getPackageName()).get(0).msg);
        assertTrue(wentHome());
    }

    @Test
    public void forceNotifySendsFakeDataShapedByFlagsSetInCode() throws Exception {
        trapExit();
        // init leaves flags at 0xD; the flag calls return the resulting set, and isSetFlags needs
        // every given bit, so GROUP|NO_CLEAR passes while GROUP|HEADSUP fails without HEADSUP.
        assertTrue(ErrReport.init(app));
        assertEquals(0xD, ErrReport.getFlags());
        assertEquals(0, ErrReport.resetFlags());
        assertEquals(0, ErrReport.getFlags());
        assertEquals(ErrReport.FLAG_GROUP | ErrReport.FLAG_OVERWRITE, ErrReport.setFlags(ErrReport.FLAG_GROUP | ErrReport.FLAG_OVERWRITE));
        assertEquals(ErrReport.FLAG_GROUP, ErrReport.unsetFlags(ErrReport.FLAG_OVERWRITE));
        ErrReport.setFlags(ErrReport.FLAG_NO_CLEAR);
        assertTrue(ErrReport.isSetFlags(ErrReport.FLAG_GROUP | ErrReport.FLAG_NO_CLEAR));
        assertFalse(ErrReport.isSetFlags(ErrReport.FLAG_GROUP | ErrReport.FLAG_HEADSUP));
        Data[] got = new Data[1];
        ErrReport.registerCallback(d -> { got[0] = d; return new Intent("report.VIEW"); });
        assertTrue(ErrReport.start(app));
        // forceNotify(5) delivers generated data with code 5 and seven details; the registered
        // callback's intent becomes the tap target, and GROUP yields a summary under FIXED_ID plus
        // the report's own grouped notification.
        ErrReport.forceNotify(5);
        awaitExit();

        assertEquals(5, got[0].errorCode);
        assertEquals(7, got[0].errorDetails.length);
        assertEquals("000f4240-012C9985-00000000", got[0].errorDetails[0]);
        assertEquals(app.getPackageName(), got[0].packageName);
        assertEquals(2, nm.getActiveNotifications().length);
        Notification summary = shadowOf(nm).getNotification(FIXED_ID);
        assertNotEquals(0, summary.flags & Notification.FLAG_GROUP_SUMMARY);
        Notification own = nm.getActiveNotifications()[0].getId() == FIXED_ID
                ? nm.getActiveNotifications()[1].getNotification() : nm.getActiveNotifications()[0].getNotification();
        assertEquals(N + ".GROUP_KEY", own.getGroup());
        assertEquals(N + ".CHANNEL_ID.IMPORTANCE_3", own.getChannelId());
        assertNotEquals(0, own.flags & Notification.FLAG_NO_CLEAR);
        assertNull(text(own, Notification.EXTRA_BIG_TEXT));
        assertEquals("report.VIEW", shadowOf(own.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void storedOptionsChooseFileOutputAndNoNotification() throws Exception {
        // Flags 10000 with a log file name leave no notification and write the report to err.txt
        // in the Documents files directory.
        deliverByInit(".ERRORDATA", report("204"), ".APP.PACKAGENAME", "com.example.report", ".APP.ACTIVITY", ".Report",
                ".FILE.LOG_FILENAME", "err.txt", ".NOTIFICATION.FLAGS", "10000");
        assertEquals(0, nm.getActiveNotifications().length);
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "err.txt");
        String log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(log, log.startsWith("ErrorCode = 1\n") && log.endsWith("\nd6\n"));
        assertTrue(wentHome());

        // Flags 3 with a summary id give one notification whose tap opens the configured activity,
        // its relative name joined to the package, with report fields as extras.
        deliverByInit(".ERRORDATA", report("4"), ".APP.PACKAGENAME", "com.example.report", ".APP.ACTIVITY", ".Report",
                ".NOTIFICATION.FLAGS", "3", ".NOTIFICATION.SUMMARYID", "7");
        assertEquals(1, nm.getActiveNotifications().length);
        Intent target = shadowOf(shadowOf(nm).getNotification(FIXED_ID).contentIntent).getSavedIntent();
        assertEquals("com.example.report.Report", target.getComponent().getClassName());
        assertEquals(1, target.getIntExtra("error_code", 0));
        assertEquals("d6", target.getStringExtra("error7"));
    }

    @Test
    public void reportWithTwoErrorsReachesFileLogcatAndMail() throws Exception {
        // A count of 2 with two detail lines; the file text, the last logcat entry and the mail
        // body must all match.
        String two = entry(1, "1") + entry(3, "2") + entry(4, "d0\nd1\n");
        deliverByInit(".ERRORDATA", two + entry(0x100, "10200"), ".FILE.LOG_FILENAME", "two.txt");
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "two.txt");
        String log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(log, log.startsWith("ErrorCode = 1\n") && log.endsWith("\nd0\nd1\n"));
        List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag(app.getPackageName());
        assertEquals(log, logcat.get(logcat.size() - 1).msg);

        deliverByInit(".ERRORDATA", two + entry(0x100, "1"), ".MAIL.ADDRESS", "sec@example.test");
        Intent mail = shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        assertEquals(log, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationsOffOrAppNotVisibleFollowOptions() throws Exception {
        // With notifications disabled a default toast asks to enable them; option a with
        // TOASTMESSAGE replaces its text; 0 shows none yet still posts a notification opening the
        // web address with details as query parameters; 1 with OLDFINMETHODS starts only a chooser
        // around a view intent.
        String[] report = {".ERRORDATA", report("2"), ".WEB.ADDRESS", "https://example.test/report"};
        shadowOf(nm).setNotificationsEnabled(false);
        deliverByInit(report);
        assertEquals("A security error has occurred.\nPlease enable notification.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, nm.getActiveNotifications().length);

        deliverByInit(concat(report, ".OPTION.FLAGS", "a", ".OPTION.TOASTMESSAGE", "Turn notifications on"));
        assertEquals("Turn notifications on", ShadowToast.getTextOfLatestToast());

        deliverByInit(concat(report, ".OPTION.FLAGS", "0"));
        assertEquals(0, ShadowToast.shownToastCount());
        Uri web = shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent().getData();
        assertEquals("example.test", web.getHost());
        assertEquals("d0", web.getQueryParameter("error1"));

        deliverByInit(concat(report, ".OPTION.FLAGS", "1", ".OPTION.OLDFINMETHODS", "1"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_VIEW, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(nm).setNotificationsEnabled(true);
        // A cached process gets no notification unless option 4 is set, and no return home
        // follows.
        status(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        deliverByInit(report);
        assertEquals(0, nm.getActiveNotifications().length);
        deliverByInit(concat(report, ".OPTION.FLAGS", "4"));
        assertEquals(1, nm.getActiveNotifications().length);
        assertFalse(wentHome());
    }

    /**
     * Returns a new array holding a's elements followed by b's.
     */
    static String[] concat(String[] a, String... b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void reportFormsCarryEveryField() throws Exception {
        // One Data with every field set; options 12 with ERRLOG add "custom=trace" to the query
        // and the text.
        Data d = new Data();
        d.errorCode = 3;
        d.timestamp = 60;
        d.errorCount = 7;
        d.errorDetails = new String[] {"e1", "e2", "e3", "e4", "e5", "e6", "e7"};
        d.packageName = "pkg";
        d.manufacturer = "maker";
        d.model = "model";
        d.osVersion = "15";
        env(".OPTION.FLAGS", "12", ".OPTION.ERRLOG", "trace");
        ErrUtil.setOption();

        // Existing query parameters stay first, then the fields in a fixed order, then custom.
        Uri uri = ErrReport.appendLogQueryParameter(d, Uri.parse("https://example.test/r?k=v"));
        assertEquals("k=v&error_code=3&error_time=60&package_name=pkg&manufacturer=maker&model=model&version=15"
                + "&error1=e1&error2=e2&error3=e3&error4=e4&error5=e5&error6=e6&error7=e7&custom=trace", uri.getEncodedQuery());

        Intent extras = ErrReport.appendLogExtra(d, new Intent());
        assertEquals(3, extras.getIntExtra("error_code", 0));
        assertEquals(60, extras.getIntExtra("error_time", 0));
        assertEquals("pkg", extras.getStringExtra("package_name"));
        assertEquals("15", extras.getStringExtra("version"));
        assertEquals("e7", extras.getStringExtra("error7"));

        // The default zone is forced to UTC and restored in finally, so timestamp 60 renders as
        // 1970/01/01 00:01:00, one minute after the epoch, without affecting other tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("ErrorCode = 3\n1970/01/01 00:01:00\npkg\nmaker\nmodel\n15\ne1\ne2\ne3\ne4\ne5\ne6\ne7\ntrace\n",
                    ErrReport.convertLogText(d));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
