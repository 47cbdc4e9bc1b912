/*
 * Routes the Java side's requests into the native core. A lazily created singleton exposes native
 * methods for common settings, the access token and the callbacks the views report. It also holds
 * two checks done in Java: one on connectivity, and one matching a url's host against a domain
 * read from the common settings.
 */
package jp.renlarix.ndk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import jp.renlarix.ndk.webview.SnwNdkViewActivity;

/**
 * The Java side's calls into the SDK's native core.
 */
public class SnwNdkNativeConnector {
    private static SnwNdkNativeConnector instance;

    /**
     * synchronized so that two threads calling first at the same moment cannot each create an
     * instance; every later call returns the same object.
     */
    public static synchronized SnwNdkNativeConnector getInstance() {
        if (instance == null) {
            instance = new SnwNdkNativeConnector();
        }
        return instance;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * True when the url's host is the trusted domain of the common settings or one of its
     * subdomains.
     */
    public boolean isTrustedDomain(String url) {
        String domain = getFirstCommonSetting(SnwNdkViewActivity.COMMON_SETTING_TRUSTED_DOMAIN);
        String host = Uri.parse(url).getHost();
        // An unset or empty domain makes every url fail, as does a url with no host, such as a
        // relative path.
        if (domain == null || domain.isEmpty() || host == null) {
            return false;
        }
        // The leading dot keeps look-alike hosts out: with pay.example.test, shop.pay.example.test
        // passes but otherpay.example.test fails, because it ends with the domain but not with
        // .pay.example.test.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    public native String getFirstCommonSetting(String key);

    public native String getAccessToken();

    public native void callWebViewErrorCallback(int errorCode, String message);

    public native void callWebViewCloseCallback();

    public native void callResignCallback();

    public native void callLoginCallback(Context context, boolean isSuccess);

    public native void callLogoutCallback(Context context, boolean isSuccess);

    public native void callBackupCallback(Context context, boolean isSuccess);

    public native void callInviteCallback(Context context, boolean isSuccess, String inviteId, String resultCode, String message);

    public native void callRemoveAuthInfo();

    public native void cancelAuthCode();

    public native void setAuthCode(Context context, String authCode);
}
