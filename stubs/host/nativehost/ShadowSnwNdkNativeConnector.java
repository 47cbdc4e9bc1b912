/*
 * Each method only appends its name and arguments to NativeHost.calls, without any Context
 * argument; the two getters answer from NativeHost.commonSettings and NativeHost.accessToken, so a
 * missing key or unset token gives null.
 */
package nativehost;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.renlarix.ndk.SnwNdkNativeConnector;

/**
 * STAND-IN for the native side of SnwNdkNativeConnector (see NativeHost).
 */
@Implements(SnwNdkNativeConnector.class)
public class ShadowSnwNdkNativeConnector {

    @Implementation
    protected String getFirstCommonSetting(String key) {
        NativeHost.record("getFirstCommonSetting", key);
        return NativeHost.commonSettings.get(key);
    }

    @Implementation
    protected String getAccessToken() {
        NativeHost.record("getAccessToken");
        return NativeHost.accessToken;
    }

    @Implementation
    protected void callWebViewErrorCallback(int errorCode, String message) {
        NativeHost.record("callWebViewErrorCallback", errorCode, message);
    }

    @Implementation
    protected void callWebViewCloseCallback() {
        NativeHost.record("callWebViewCloseCallback");
    }

    @Implementation
    protected void callResignCallback() {
        NativeHost.record("callResignCallback");
    }

    @Implementation
    protected void callLoginCallback(Context context, boolean isSuccess) {
        NativeHost.record("callLoginCallback", isSuccess);
    }

    @Implementation
    protected void callLogoutCallback(Context context, boolean isSuccess) {
        NativeHost.record("callLogoutCallback", isSuccess);
    }

    @Implementation
    protected void callBackupCallback(Context context, boolean isSuccess) {
        NativeHost.record("callBackupCallback", isSuccess);
    }

    @Implementation
    protected void callInviteCallback(Context context, boolean isSuccess, String inviteId, String resultCode, String message) {
        NativeHost.record("callInviteCallback", isSuccess, inviteId, resultCode, message);
    }

    @Implementation
    protected void callRemoveAuthInfo() {
        NativeHost.record("callRemoveAuthInfo");
    }

    @Implementation
    protected void cancelAuthCode() {
        NativeHost.record("cancelAuthCode");
    }

    @Implementation
    protected void setAuthCode(Context context, String authCode) {
        NativeHost.record("setAuthCode", authCode);
    }
}
