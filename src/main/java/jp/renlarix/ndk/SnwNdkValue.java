/*
 * Holds app-wide configuration and session state for the library through one lazily created
 * instance. The transaction id, registration id, stored app version and payment options are
 * persisted in one private SharedPreferences file. The auth values, the pending open URI and the
 * backup pair are kept only in fields and are lost with the process. Fixed settings such as the
 * scheme, URLs, license key and channel names are read from app resources by name on every call.
 * init(Context) must run before getInstance() returns anything but null.
 */
package jp.renlarix.ndk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

import jp.renlarix.ndk.common.SnwNdkLog;

public class SnwNdkValue {
    /**
     * Set once by the first init call and shared by every later caller.
     */
    private static SnwNdkValue instance;
    /**
     * The context exactly as passed to init; only getUserAgent reads it, while the other resource
     * and package lookups go through application.
     */
    private Context context;
    private Context application;
    /**
     * Backs every persisted value below, all in the single "private_config" file opened in
     * MODE_PRIVATE.
     */
    private SharedPreferences sharedPref;
    private static final String PREF_KEY_COMMON = "private_config";
    public static final String RES_NAME_APP_SCHEME = "snw_app_scheme";
    private static final String RES_NAME_APP_ID = "snw_app_id";
    private static final String RES_NAME_APP_NAME = "app_name";
    private static final String RES_NAME_PAY_TRAN_URL = "snw_app_url_pay_tran";
    private static final String RES_NAME_APP_URL_GET_IDENT_CODE = "snw_app_url_get_ident_code";
    private static final String RES_NAME_APP_URL_UPDATE_IDENT_CODE = "snw_app_url_update_ident_code";
    private static final String RES_NAME_PUSH_ID = "snw_push_notification_id";
    private static final String RES_NAME_PUSH_NAME = "snw_push_notification_name";
    private static final String RES_NAME_MAIN_ACTIVITY = "snw_main_activity";
    private static final String RES_NAME_LICENSE_KEY = "snw_license_key";
    private static final String RES_NAME_IGNORE_PUSH = "snw_ignore_push_notification";
    private static final String RES_NAME_TARGET_HOST = "snw_target_host";
    public static final String PROPERTY_REG_ID = "snw_registration_id";
    private static final String PROPERTY_APP_VERSION = "snw_app_version";
    /**
     * Holds the URI the app was opened with until it is cleared; getAuthlinkCode parses it.
     */
    private Uri tmpOpenUri;
    private String identCode;
    private String secretKey;
    private String authCode;
    /**
     * Staged by prepareBackup and copied into identCode and secretKey only when executeBackup
     * runs.
     */
    private String backupIdentCode;
    private String backupSecretKey;

    public String getTransactionId() {
        return sharedPref.getString("transactionId",null);
    }

    public void storeTransactionId(String transactionId) {
        // commit writes synchronously and its boolean result is ignored, so a failed write goes
        // unnoticed apart from the log line.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("transactionId", transactionId);
        editor.commit();
        SnwNdkLog.d("transactionId is stored: "+transactionId);
    }

    public String getRegistrationId() {
        SnwNdkLog.d("get registrationId");
        return sharedPref.getString(PROPERTY_REG_ID, null);
    }

    public void storeRegistrationId(String registrationId) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.commit();
        SnwNdkLog.d("registrationId is stored:"+registrationId);
    }

    public void setTmpOpenUri(Uri uri) { this.tmpOpenUri = uri; }

    public Uri getTmpOpenUri() { return this.tmpOpenUri; }

    public void removeTmpOpenUri(){ this.tmpOpenUri = null;}

    public void setAuthCode(String authCode) {
        SnwNdkLog.d("authCode is stored");
        this.authCode = authCode;
    }

    public String getAuthCode() {
        SnwNdkLog.d("get authCode");
        return this.authCode;
    }

    public void setIdentCode(String identCode) { this.identCode = identCode; }

    public String getIdentCode() { return this.identCode; }

    public void setSecretKey(String secretKey) { this.secretKey = secretKey; }

    public String getSecretKey() { return this.secretKey; }

    public String getAppId(){
        return getResourceString(SnwNdkValue.RES_NAME_APP_ID);
    }

    // Authlinkのcodeを返却
    public String getAuthlinkCode(){
        String code = "";
        Uri uri = tmpOpenUri;
        if(uri == null) return code;

        String path = uri.getPath();
        if(path!=null && path.equals("/authlink")){
            String type = uri.getQueryParameter("type");
            if(type != null && type.equals("auth")){
                code = uri.getQueryParameter("code");
            }
        }
        return code;
    }

    public String getPaymentOptions(String key) {
        // Returns "" rather than null when the key is absent. Keys share the file with the fixed
        // keys, so a caller key equal to "transactionId" would overwrite that entry.
        return sharedPref.getString(key, "");
    }

    public void removePaymentOptions(String key) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.commit();
        SnwNdkLog.d("payment options removed : " + key);
    }

    public void storePaymentOptions(String key, String options) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, options);
        editor.commit();
        SnwNdkLog.d(String.format("payment options stored :\n%s => %s", key, options));
    }

    public void storeAppVersion() {
        int appVersion = getCurrentAppVersion();
        storeAppVersion(appVersion);
    }

    public void storeAppVersion(int appVersion) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
        SnwNdkLog.d("appVersion is stored: "+appVersion);
    }

    /**
     * Clears only the in-memory credentials; the registration and transaction ids stay in
     * preferences.
     */
    public void removeAuthInfo() {
        setIdentCode(null);
        setSecretKey(null);
        setAuthCode(null);
        // Writes -1, which differs from both the 0 that getStoredAppVersion returns when nothing
        // was ever stored and any real version code.
        storeAppVersion(-1);
    }

    public String getApplicationScheme() {
        return getResourceString(RES_NAME_APP_SCHEME);
    }

    public String getPaytranUrl() {
        return getResourceString(RES_NAME_PAY_TRAN_URL);
    }

    public String getGetIdentCodeUrl() {
        return getResourceString(RES_NAME_APP_URL_GET_IDENT_CODE);
    }

    public String getUpdateIdentCodeUrl() {
        return getResourceString(RES_NAME_APP_URL_UPDATE_IDENT_CODE);
    }

    public String getAppName() {
        return getResourceString(RES_NAME_APP_NAME);
    }

    public int getStoredAppVersion() {
        return sharedPref.getInt(PROPERTY_APP_VERSION, 0);
    }

    public String getNotificationChannelId() {
        return getResourceString(RES_NAME_PUSH_ID);
    }

    public String getNotificationChannelName() {

        return getResourceString(RES_NAME_PUSH_NAME);
    }

    public int getCurrentAppVersion() {

        PackageManager pm;
        String packageName = application.getPackageName();
        int version = 0;
        try {
            pm = application.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version = (int) pInfo.getLongVersionCode();
            } else {
                version = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;

    }

    public String getLicenseKey() {
        return getResourceString(RES_NAME_LICENSE_KEY);
    }

    public String getMainActivityName() {
        return getResourceString(RES_NAME_MAIN_ACTIVITY);
    }

    /**
     * The bool resource is looked up by name at call time. If it is missing, getIdentifier gives 0
     * and getBoolean throws Resources.NotFoundException, which is not caught here.
     */
    public boolean getIgnorePushSetting() {

        Resources resources = application.getResources();
        int resourceId = resources.getIdentifier(RES_NAME_IGNORE_PUSH, "bool", application.getPackageName());
        return resources.getBoolean(resourceId);
    }

    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Every string setting goes through this by-name lookup in the app's own package. A missing
     * name yields id 0, and getString then throws Resources.NotFoundException.
     */
    private String getResourceString(String resourceName) {
        Resources resources = application.getResources();
        int resourceId = resources.getIdentifier(resourceName, "string", application.getPackageName());
        return application.getString(resourceId);
    }

    @SuppressLint("InlinedApi")
    private SnwNdkValue(Context context) {
        this.context = context;
        this.application = context.getApplicationContext();
        this.sharedPref = context.getApplicationContext().getSharedPreferences(
                PREF_KEY_COMMON, Context.MODE_PRIVATE);
    }

    public static SnwNdkValue getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; the context passed to any later call is ignored.
     */
    public static SnwNdkValue init(Context context) {
        if(instance == null) {
            instance = new SnwNdkValue(context);
        }
        return instance;
    }

    public void prepareBackup(String identCode, String secretKey) {
        this.backupIdentCode = identCode;
        this.backupSecretKey = secretKey;
    }

    /**
     * Restores whatever prepareBackup last staged, including null if it was never called.
     */
    public void executeBackup() {
        setIdentCode(this.backupIdentCode);
        setSecretKey(this.backupSecretKey);
    }

    public String getUserAgent() {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Failure to read the app's own package info is rethrown unchecked instead of being
            // reported to the caller.
            throw new RuntimeException(e);
        }
        // ex) XXX/1.0.0 (Nexus 6; Android 7.1.1; Scale/2.00)
        return String.format(Locale.getDefault(), "%s/%s (%s; Android %s; Scale/%.2f)",
                context.getPackageName(),
                packageInfo.versionName,
                android.os.Build.MODEL,
                Build.VERSION.RELEASE,
                context.getResources().getDisplayMetrics().density);
    }

    public int getTargetHost() {
        // Any failure, either a missing resource or a non-numeric string, becomes -1; for example
        // "2" gives 2 and "abc" gives -1.
        try {
            return Integer.valueOf(getResourceString(RES_NAME_TARGET_HOST));
        } catch (Exception e) {
            SnwNdkLog.d("getTargetHost():" + e.getMessage());
            return -1;
        }
    }
}
