/*
 * Checks SnwNdkValue under Robolectric, starting each test from Sdk.reset() and Sdk.game(). The
 * tests read app settings from resources, and write and read values kept in the private_config
 * shared preferences. They also stage, swap and clear the auth values, extract a code from an
 * opened uri, and build the user agent string.
 */
package jp.renlarix.ndk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Sdk;

/** SnwNdkValue: app settings, kept preferences and auth values. */
@RunWith(RobolectricTestRunner.class)
public class SnwNdkValueTest {
    private Context game;
    private SnwNdkValue value;

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        game = Sdk.game();
        value = SnwNdkValue.getInstance();
    }

    @Test
    public void appSettingsComeFromResources() {
        assertEquals("1001", value.getAppId());
        assertEquals("snwsample", value.getApplicationScheme());
        assertEquals("SnwNdkSample", value.getAppName());
        assertEquals("http://127.0.0.1:8080/pay_tran", value.getPaytranUrl());
        assertEquals("http://127.0.0.1:8080/ident_code/get", value.getGetIdentCodeUrl());
        assertEquals("http://127.0.0.1:8080/ident_code/update", value.getUpdateIdentCodeUrl());
        assertEquals("snw_push", value.getNotificationChannelId());
        assertEquals("Notifications", value.getNotificationChannelName());
        assertEquals("android.app.NativeActivity", value.getMainActivityName());
        assertEquals("", value.getLicenseKey());
        assertFalse(value.getIgnorePushSetting());
        assertEquals(1, value.getTargetHost());
    }

    @Test
    public void targetHostIsMinusOneWithoutANumber() throws Exception {
        // The wrapper returns itself as its application context and reports a package name that is
        // not installed; with that context, getTargetHost is expected to fall back to -1.
        Sdk.reset();
        Context other = new ContextWrapper(game) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public String getPackageName() {
                return "no.such.app";
            }
        };
        assertEquals(-1, SnwNdkValue.init(other).getTargetHost());
    }

    @Test
    public void valuesAreKeptInPrivateConfig() {
        assertNull(value.getTransactionId());
        assertNull(value.getRegistrationId());
        assertEquals(0, value.getStoredAppVersion());
        value.storeTransactionId("T-1");
        value.storeRegistrationId("R-1");
        // T-2 is stored and then removed, so only T-1's options remain; a removed entry reads back
        // as "" rather than null.
        value.storePaymentOptions("T-1", "{\"a\":1}");
        value.storePaymentOptions("T-2", "{\"b\":2}");
        value.removePaymentOptions("T-2");
        // Gives the installed package a long version code of 5 so storeAppVersion() has a known
        // value; storeAppVersion(7) later sets the value directly.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).setLongVersionCode(5);
        value.storeAppVersion();

        // Reads the preferences file directly, which pins both the file name and the key the
        // transaction id is kept under.
        assertEquals("T-1", game.getSharedPreferences("private_config", 0).getString("transactionId", null));
        assertEquals("T-1", value.getTransactionId());
        assertEquals("R-1", value.getRegistrationId());
        assertEquals("{\"a\":1}", value.getPaymentOptions("T-1"));
        assertEquals("", value.getPaymentOptions("T-2"));
        assertEquals(5, value.getStoredAppVersion());
        value.storeAppVersion(7);
        assertEquals(7, value.getStoredAppVersion());
    }

    @Test
    public void authValuesBackupAndRemoval() {
        value.setIdentCode("I-1");
        value.setSecretKey("S-1");
        value.setAuthCode("A-1");
        // prepareBackup only stages the new pair, so the ident code is still I-1 until
        // executeBackup runs. Neither step touches the auth code.
        value.prepareBackup("I-2", "S-2");
        assertEquals("I-1", value.getIdentCode());
        value.executeBackup();
        assertEquals("I-2", value.getIdentCode());
        assertEquals("S-2", value.getSecretKey());
        assertEquals("A-1", value.getAuthCode());

        value.removeAuthInfo();
        assertNull(value.getIdentCode());
        assertNull(value.getSecretKey());
        assertNull(value.getAuthCode());
        // After removal the stored app version reads -1, unlike the 0 that a fresh start gives in
        // valuesAreKeptInPrivateConfig.
        assertEquals(-1, value.getStoredAppVersion());
    }

    @Test
    public void authlinkCodeOfTheOpenedUri() {
        // A code comes back only when the path is authlink and type=auth; each of the next two
        // uris breaks one of those conditions and gives "".
        assertEquals("", value.getAuthlinkCode());
        value.setTmpOpenUri(Uri.parse("snwsample://host/authlink?type=auth&code=C-1"));
        assertEquals("C-1", value.getAuthlinkCode());
        value.setTmpOpenUri(Uri.parse("snwsample://host/authlink?type=other&code=C-1"));
        assertEquals("", value.getAuthlinkCode());
        value.setTmpOpenUri(Uri.parse("snwsample://host/other?type=auth&code=C-1"));
        assertEquals("", value.getAuthlinkCode());
        value.removeTmpOpenUri();
        assertNull(value.getTmpOpenUri());
    }

    @Test
    public void userAgentNamesAppDeviceAndScale() {
        // Expected format: package/versionName (model; Android release; Scale/ with two decimals);
        // the default display is expected to give 1.00.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionName = "1.2.3";
        assertEquals(game.getPackageName() + "/1.2.3 (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; Scale/1.00)",
                value.getUserAgent());
    }
}
