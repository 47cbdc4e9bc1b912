package jp.renlarix.ndk.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.renlarix.ndk.SnwNdkActivityBase;
import jp.renlarix.ndk.SnwNdkNativeConnector;
import jp.renlarix.ndk.SnwNdkValue;
import jp.renlarix.ndk.common.SnwNdkLog;
import jp.renlarix.ndk.common.SnwNdkProgressDialogFragment;
import jp.renlarix.ndk.payment.SnwNdkPaymentActivity;

import org.json.JSONObject;

/**
 * @brief WebViewを表示するActivityです。<br>
 */
public class SnwNdkViewActivity extends SnwNdkActivityBase {

    private static final String APP_LOGIN_CALLBACK = "app://login_callback";
    public static final String APP_LOGOUT_CALLBACK = "app://logout_callback";
    public static final String APP_BACKUP_CALLBACK = "app://backup_callback";
    public static final String APP_SNS_LOGIN_CALLBACK = "app://sns_login_callback";
    public static final String APP_RESIGN_CALLBACK = "app://resign_callback";
    public static final String APP_INVITE_CALLBACK = "app://invite_callback";
    private static final String APP_AUTH_CALLBACK = "app://authcode_callback";
    public static final String APP_RETRY_CALLBACK = "app://retry_callback";
    public static final String APP_PUSHNOTIFY_CALLBACK = "app://pushnotify_callback";

    /**
     * Set to false just before an external app is opened; nothing in this class reads it.
     */
    public static boolean isAuthlink = false;
    public static final String PROGRESS_DLG_TAG = "PROGRESS_DIALOG";

    /**
     * Intent extra that forces the untrusted client and the close-button layout whatever
     * isTrustedDomain says. The SNS login callback sets it on the current intent, and both
     * handleUrl methods clear it.
     */
    public static final String INTENT_KEY_FORCE_UNTRUSTED = "isForceUntrustedDomain";

    private static final String KEY_MODE = "mode";
    private static final String KEY_ACTION = "action";

    private static final String VALUE_BROWSER = "browser";

    public static final String COMMON_SETTING_TRUSTED_DOMAIN = "trusted_domain";

    /**
     * Holds the last URL the untrusted client finished loading.
     */
    protected String prevUrl = null;
    /**
     * MediaStore entry created for a camera shot. It is returned as the result when the chooser
     * comes back without data, then reset to null.
     */
    protected Uri mPictureUri = null;
    /**
     * Set by the resign callback. When the last screen closes, callWebViewCloseCallback then calls
     * callResignCallback instead of the normal close callback.
     */
    private boolean resignFlg = false;

    protected WebView webView = null;

    /**
     * Pending single-Uri callback from the openFileChooser overloads. It is answered once in
     * onActivityResult and then nulled.
     */
    private ValueCallback uploadUri = null;
    /**
     * Pending Uri-array callback from onShowFileChooser, answered and nulled in the same way.
     */
    private ValueCallback uploadUris = null;

    protected SnwNdkWebViewClient trustedClient = new SnwNdkWebViewClient();

    private static final String KEY_IDENT_CODE = "ident_code";
    private static final String KEY_SECRET_KEY = "secret_key";
    private static final String KEY_AUTHORIZED_CODE = "authorized_code";
    /**
     * The two request codes tell image and video choosers apart, but onActivityResult handles them
     * the same way.
     */
    private static final int REQUEST_CODE_FILE_CHOOSE = 1002;
    private static final int REQUEST_CODE_FILE_CHOOSE_VIDEO = 1003;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Latest trusted and untrusted screens. They are shared across instances so that the clients
     * can hand a URL to the other kind of screen and closeAll can reach both.
     */
    protected static SnwNdkViewActivity trustedActivity;
    protected static SnwNdkViewActivity untrustedActivity;

    public static void load(Activity activity, String url, Map query) {
        // The network check only logs. The screen is opened whether or not a network is available.
        if (!SnwNdkNativeConnector.getInstance().isNetworkAvailable(activity)) {
            SnwNdkLog.d("SnwNdkViewActivity.load : network is not available.");
        }

        // append query
        if (query == null || query.isEmpty()) {
            // NOP
        } else {
            StringBuilder params = new StringBuilder("?");
            boolean isFirst = true;
            for (Object key : query.keySet()) {
                // Only the first pair skips the & separator, because the "?" is already in the
                // builder.
                if (isFirst) {
                    isFirst = false;
                } else {
                    params.append("&");
                }
                params.append(String.format("%s=%s", key, query.get(key)));
            }

            url += params.toString();
        }

        // The URL travels in the "url" extra, which onCreate and setupWebView read back.
        Intent intent = new Intent(activity, SnwNdkPaymentActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * @fn protected void load(String url, Map header, boolean isForceExternalBrowser)
     * @brief ターゲットのURLページを表示する<br>
     * 
     * @param url 表示するURL
     * @param header 接続ヘッダ
     * @param isForceExternalBrowser 外部ブラウザを強制的に表示するフラグ
     */
    protected void load(String url, Map header, boolean isForceExternalBrowser) {
        // With the external flag set, the URL goes to whatever app handles ACTION_VIEW and the
        // header is ignored. Otherwise it loads in webView, so setupWebView must have run first.
        if (isForceExternalBrowser) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else {
            webView.loadUrl(url, header);
        }
    }

    /**
     * 立ち上がっているActivityを全て閉じる
     */
    public static void closeAll() {
        // Calls finishWebView on each static screen that is set, the untrusted one first.
        if (untrustedActivity != null) {
            untrustedActivity.finishWebView();
        }
        if (trustedActivity != null) {
            trustedActivity.finishWebView();
        }
    }

    /**
     * Runs script in the current page by loading it as a javascript: URL.
     */
    private void evaluateJavaScript(WebView webView, String script) {
        String code = String.format("javascript:%s", script);
        SnwNdkLog.d("evaluate JS code : " + code);
        webView.loadUrl(code);
    }

    /**
     * 自作webviewのClient用クラス
     */
    public class SnwNdkWebViewClient extends WebViewClient {

        /**
         * Older error callback. It reports every error it receives, while the newer overload below
         * filters to the main frame.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            SnwNdkLog.d("############# SnwNdkViewActivity$SnwNdkWebViewClient#onReceivedError(BeforeM) #############");
            handleReceivedError(errorCode, description);
        }

        /**
         * API 24+ navigation hook. Both overloads go through handleUrl, so routing is the same on
         * every version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            SnwNdkLog.d("shouldOverrideUrlLoading : " + url);

            return handleUrl(view, url);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures close the screen. Errors on images, scripts and other
            // subresources are ignored.
            if (request.isForMainFrame()) {
                SnwNdkLog.d("############# SnwNdkViewActivity$SnwNdkWebViewClient#onReceivedError #############");
                handleReceivedError(error.getErrorCode(), error.getDescription().toString());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SnwNdkLog.d("shouldOverrideUrlLoading(BeforeN) : " + url);
            return handleUrl(view, url);
        }

        protected SnwNdkWebViewClient() {
        }

        /**
         * Closes the screen first, then passes the WebView error code and text to native code.
         */
        private void handleReceivedError(int errorCode, String description) {
            finishWebView();

            SnwNdkNativeConnector.getInstance().callWebViewErrorCallback(errorCode, description);
        }

        private boolean handleUrl(WebView view, String url) {

            SnwNdkNativeConnector connector = SnwNdkNativeConnector.getInstance();
            SnwNdkValue value = SnwNdkValue.getInstance();
            if (url.startsWith("app://")) {
                // アプリ呼び出し

                if (url.startsWith(APP_AUTH_CALLBACK)) {
                    // WebViewスタートから認可後のURLを受け取る
                    Uri uri = Uri.parse(url);

                    // 認可APIキャンセル
                    if (uri.getQueryParameter("cancel") != null) {
                        // ユーザキャンセルの返却
                        connector.cancelAuthCode();
                        // A "cancel" parameter with any value, even an empty one, counts as a user
                        // cancel.
                        return finishWebView();
                    }
                    // The code is saved to SnwNdkValue at once, and that also changes
                    // isTrustedDomain from always-true to the connector's check. The connector
                    // call runs on a background thread. The screen closes whether or not a code
                    // came back.
                    final String authCode = uri.getQueryParameter(KEY_AUTHORIZED_CODE);
                    if (authCode != null) {
                        SnwNdkLog.d("認可コード取得完了");
                        value.setAuthCode(authCode);

                        new AsyncTask<String, Void, Void>() {

                            @Override
                            protected Void doInBackground(String... params) {
                                connector.setAuthCode(SnwNdkViewActivity.this, params[0]);
                                return null;
                            }

                        }.execute(authCode);
                    }

                    return finishWebView();

                } else if (url.startsWith(APP_LOGIN_CALLBACK)) {
                    // WebViewスタートから認可後のURLを受け取る
                    Uri uri = Uri.parse(url);

                    // Success needs both ident_code and secret_key. A cancel or a missing value
                    // reports false and closes the screen.
                    boolean isSuccess = false;

                    // ログインAPIキャンセル
                    if (uri.getQueryParameter("cancel") != null) {
                        // ユーザキャンセルの返却
                        SnwNdkLog.d("user canceled");
                        connector.callLoginCallback(getBaseContext(), isSuccess);
                        return finishWebView();
                    }

                    String identCode = uri.getQueryParameter(KEY_IDENT_CODE);
                    String secretKey = uri.getQueryParameter(KEY_SECRET_KEY);
                    if (identCode == null || secretKey == null) {
                        connector.callLoginCallback(getBaseContext(), isSuccess);
                        return finishWebView();
                    }
                    SnwNdkLog.d("login successful. identCode=" + identCode);
                    isSuccess = true;

                    // SAVE
                    value.setIdentCode(identCode);
                    value.setSecretKey(secretKey);

                    // This branch does not return. Control falls to the redirect_url check after
                    // the chain, so a successful login loads redirect_url if present and otherwise
                    // closes the screen.
                    connector.callLoginCallback(getBaseContext(), isSuccess);
                } else if (url.startsWith("app://webview_close")) {
                    return finishWebView();
                } else if (url.startsWith(APP_LOGOUT_CALLBACK)) {
                    // Local auth info is removed before native code is told that logout succeeded.
                    SnwNdkValue.getInstance().removeAuthInfo();
                    connector.callLogoutCallback(SnwNdkViewActivity.this, true);
                    return finishWebView();
                } else if (url.startsWith(APP_BACKUP_CALLBACK)) {
                    // WebViewスタートから認可後のURLを受け取る
                    Uri uri = Uri.parse(url);

                    String identCode = uri.getQueryParameter(KEY_IDENT_CODE);
                    String secretKey = uri.getQueryParameter(KEY_SECRET_KEY);
                    // Unlike login, an empty string counts as missing here. Only two non-empty
                    // values are passed to prepareBackup and reported as success.
                    if (identCode == null || identCode.length() == 0 || secretKey == null || secretKey.isEmpty()) {
                        connector.callBackupCallback(SnwNdkViewActivity.this, false);
                    } else {
                        value.prepareBackup(identCode, secretKey);
                        connector.callBackupCallback(SnwNdkViewActivity.this, true);
                    }

                    return finishWebView();
                } else if (url.startsWith(APP_SNS_LOGIN_CALLBACK)) {
                    Uri uri = Uri.parse(url);

                    StringBuilder returnUrl = new StringBuilder(uri.getQueryParameter("url"));
                    String query = uri.getQuery();
                    String[] queries = query.split("&");

                    boolean isFirst = true;
                    for (String q : queries) {
                        if (q.startsWith("url=")) {
                            continue;
                        }

                        if (isFirst) {
                            returnUrl.append("?");
                            isFirst = false;
                        } else {
                            returnUrl.append("&");
                        }
                        returnUrl.append(q);
                    }

                    SnwNdkLog.d("url : " + returnUrl);

                    // Marks this screen as forced-untrusted, so the http(s) branch below sends the
                    // next page navigation this client sees to a separate untrusted screen.
                    getIntent().putExtra(INTENT_KEY_FORCE_UNTRUSTED, true);
                    view.loadUrl(returnUrl.toString());
                    return true;
                } else if (url.startsWith(APP_RESIGN_CALLBACK)) {
                    // Auth info is removed and resignFlg set before redirecting. The resign
                    // callback then fires when the last screen is destroyed, not here.
                    SnwNdkNativeConnector.getInstance().callRemoveAuthInfo();
                    resignFlg = true;
                    Uri uri = Uri.parse(url);

                    StringBuilder returnUrl = new StringBuilder(uri.getQueryParameter("redirect_url"));
                    String query = uri.getQuery();
                    String[] queries = query.split("&");

                    boolean isFirst = true;
                    for (String q : queries) {
                        if (q.startsWith("redirect_url=")) {
                            continue;
                        }

                        if (isFirst) {
                            returnUrl.append("?");
                            isFirst = false;
                        } else {
                            returnUrl.append("&");
                        }
                        returnUrl.append(q);
                    }

                    SnwNdkLog.d("url : " + returnUrl);
                    view.loadUrl(returnUrl.toString());
                    return true;
                } else if (url.startsWith(APP_INVITE_CALLBACK)) {
                    SnwNdkLog.d("invite callback");

                    Uri uri = Uri.parse(url);

                    // Success means only that inviteId is present. code and detail are passed on
                    // as they are, including null.
                    String inviteId = uri.getQueryParameter("inviteId");
                    String resultCode = uri.getQueryParameter("code");
                    String message = uri.getQueryParameter("detail");
                    boolean isSuccess = false;
                    if (inviteId != null) {
                        isSuccess = true;
                    }

                    connector.callInviteCallback(getBaseContext(), isSuccess, inviteId, resultCode, message);
                    return finishWebView();

                } else if (url.startsWith(APP_RETRY_CALLBACK)) {
                    // Session cookies are cleared before fresh headers are fetched. The page then
                    // reloads retryUrl with the other query pairs added.
                    final Uri uri = Uri.parse(url);
                    final String retryUrl = uri.getQueryParameter("url");
                    if (retryUrl != null) {
                        CookieManager.getInstance().removeSessionCookies(null);
                        new AsyncTask<Void, Void, Map>() {

                            @Override
                            protected Map doInBackground(Void... params) {
                                // ヘッダ設定
                                return createHeader();
                            }

                            @Override
                            protected void onPostExecute(Map header) {
                                // A null header map means no access token was obtained. Native
                                // code gets code -1, and every screen closes.
                                if (header == null) {
                                    SnwNdkNativeConnector.getInstance().callWebViewErrorCallback(-1,
                                            "failed to get accessToken.");
                                    SnwNdkViewActivity.closeAll();
                                    return;
                                }

                                StringBuilder url = new StringBuilder(retryUrl);
                                String query = uri.getQuery();

                                boolean isFirst = !retryUrl.contains("?");

                                for (String q : query.split("&")) {
                                    if (q.startsWith("url=")) {
                                        continue;
                                    }
                                    if (isFirst) {
                                        url.append("?");
                                        isFirst = false;
                                    } else {
                                        url.append("&");
                                    }
                                    url.append(q);
                                }
                                SnwNdkLog.d("retry url : " + url);

                                SnwNdkLog.d("header : " + new JSONObject(header));
                                view.loadUrl(url.toString(), header);
                            }

                        }.execute();
                    }
                    // Consumed even without a url parameter, in which case nothing loads.
                    return true;
                }

                String redirectUrl = Uri.parse(url).getQueryParameter("redirect_url");
                if (redirectUrl != null) {
                    view.loadUrl(redirectUrl);
                } else {
                    // 未補足のアプリコールが得られた場合はvewViewを閉じる
                    finishWebView();
                }
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                // Stays in this WebView (returns false) when the URL is trusted and not forced, or
                // when an untrusted screen already exists. Otherwise the URL opens in a new
                // screen.
                boolean isForceUntrustedFlg = getIntent().getBooleanExtra(INTENT_KEY_FORCE_UNTRUSTED, false);
                final boolean isTrusted = isTrustedDomain(url);

                if (!(isForceUntrustedFlg || !isTrusted) || untrustedActivity != null) {
                    return false;
                }

                // The flag is cleared on this screen and copied to the new one, so only the new
                // screen runs in forced-untrusted mode.
                getIntent().putExtra(INTENT_KEY_FORCE_UNTRUSTED, false);
                Intent intent = new Intent(getApplicationContext(), SnwNdkPaymentActivity.class);
                intent.putExtra("url", url);
                intent.putExtra(INTENT_KEY_FORCE_UNTRUSTED, isForceUntrustedFlg);
                startActivity(intent);
                return true;
            } else {
                // ExternalBrowser
                Uri uri = Uri.parse(url);
                // Other schemes go to an external app, and this screen finishes only if one is
                // found. If none is, the failure is logged and the navigation is still consumed.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    isAuthlink = false;
                    startActivity(intent);
                    finish();

                } catch (ActivityNotFoundException e) {
                    SnwNdkLog.e(e.getMessage());
                }
                return true;
            }

            return true;
        }

        @SuppressWarnings("deprecation")
        private void removeSessionCookiesDeprecated() {
            CookieManager cookieManager = CookieManager.getInstance();
            // Uses the older whole-store session cookie removal.
            cookieManager.removeSessionCookie();
        }

        /*
         * (非 Javadoc)
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Closes the progress dialog that onCreate shows for the first load.
            super.onPageFinished(view, url);
            dismissProgressDialog();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            SnwNdkLog.w("### onReceivedSslError ###");
            // The base implementation cancels the request. The screen then closes, and native code
            // gets code -1 with a fixed message.
            super.onReceivedSslError(view, handler, error);

            finishWebView();

            String message = "ssl verification error.";
            SnwNdkLog.e(message);
            SnwNdkNativeConnector.getInstance().callWebViewErrorCallback(-1, message);
        }
    }

    protected WebViewClient untrustedClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            SnwNdkLog.d("############# SnwNdkViewActivity$WebViewClient#onReceivedError(BeforeM) #############");
            // Same error handling as the trusted client: close the screen, then notify native
            // code.
            handleReceivedError(errorCode, description);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrl(request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource errors are ignored, as in the trusted client.
            if (request.isForMainFrame()) {
                SnwNdkLog.d("############# SnwNdkViewActivity$WebViewClient#onReceivedError #############");
                handleReceivedError(error.getErrorCode(), error.getDescription().toString());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return this.handleUrl(url);
        }

        private void handleReceivedError(int errorCode, String description) {
            finishWebView();

            SnwNdkNativeConnector.getInstance().callWebViewErrorCallback(errorCode, description);
        }

        // Example: a screen opened with the forced flag keeps trusted links in place while the
        // flag is set. The first untrusted URL clears the flag, and after that a trusted link is
        // handed back to a trusted screen.
        private boolean handleUrl(String url) {
            final boolean isForceUntrustedFlg = getIntent().getBooleanExtra(INTENT_KEY_FORCE_UNTRUSTED, false);
            final boolean isTrusted = isTrustedDomain(url);
            SnwNdkLog.d("isForceUntrustedFlg : " + isForceUntrustedFlg + ", isTrusted : " + isTrusted);

            // 信頼ドメインの場合は信頼側のWebViewで表示する
            if (!isForceUntrustedFlg && isTrusted) {
                if (trustedActivity != null) {
                    // The existing trusted screen loads with no headers, unlike the
                    // header-carrying first load in onCreate.
                    trustedActivity.load(url, null, false);
                } else {
                    Intent intent = new Intent(getApplicationContext(), SnwNdkPaymentActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }

                // This untrusted screen closes in both cases, once the URL has been handed over.
                finish();

                return true;
            }

            if (!isTrusted) {
                // Trusted URLs never clear the flag; only untrusted ones do.
                getIntent().putExtra(INTENT_KEY_FORCE_UNTRUSTED, false);
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgressDialog();
            // Saves the last finished URL.
            prevUrl = url;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // After the base call cancels the request, the screen closes and native code gets code
            // -1.
            super.onReceivedSslError(view, handler, error);

            finishWebView();

            SnwNdkLog.e("ssl verification error.");
            SnwNdkNativeConnector.getInstance().callWebViewErrorCallback(-1, "ssl verification error.");
        }
    };

    /**
     * Static accessors for the upload callbacks and resign flag, called with an explicit instance,
     * as the chrome client does.
     */
    static ValueCallback getUploadUris(SnwNdkViewActivity viewActivity) {
        return viewActivity.uploadUris;
    }

    static void setResignFlg(SnwNdkViewActivity viewActivity, boolean resignFlg) {
        viewActivity.resignFlg = resignFlg;
    }

    static void setUploadUri(SnwNdkViewActivity viewActivity, ValueCallback vc) {
        viewActivity.uploadUri = vc;
    }

    // after Android5.0
    static void setUploadUris(SnwNdkViewActivity viewActivity, ValueCallback vc) {
        viewActivity.uploadUris = vc;
    }

    /**
     * While no authorization code is stored, every URL counts as trusted. Once setAuthCode stores
     * one, the decision goes to SnwNdkNativeConnector.
     */
    protected static boolean isTrustedDomain(String url) {
        // 認可コードが未設定の場合は強制的にTrusted扱いとする
        String authCode = SnwNdkValue.getInstance().getAuthCode();
        if (authCode == null) {
            return true;
        }

        return SnwNdkNativeConnector.getInstance().isTrustedDomain(url);
    }

    /**
     * Fires one of two native callbacks. onDestroy calls it only after both static screens have
     * been cleared.
     */
    protected void callWebViewCloseCallback() {
        if (resignFlg) {
            SnwNdkNativeConnector.getInstance().callResignCallback();
        } else {
            SnwNdkNativeConnector.getInstance().callWebViewCloseCallback();
        }
    }

    /**
     * Returns the fragment it dismissed, or null when no added progress fragment of the expected
     * type is found under PROGRESS_DLG_TAG.
     */
    protected Fragment dismissProgressDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(PROGRESS_DLG_TAG);
        if (fragment != null && fragment.isAdded() && fragment instanceof SnwNdkProgressDialogFragment) {
            SnwNdkProgressDialogFragment progress = (SnwNdkProgressDialogFragment) fragment;

            progress.dismiss();

            return fragment;
        }

        return null;
    }

    /**
     * @fn protected boolean isForceExternalBrowser(String url)
     * @brief 外部ブラウザを強制的に利用する判定を行う
     * <p>
     * mode=browserが指定された場合、外部ブラウザ表示モードとなる
     * </p>
     * 
     * @param url 解析対象のURL
     * @return true：外部ブラウザを利用する / false：内部ブラウザを利用する
     */
    protected boolean isForceExternalBrowser(String url) {
        // Matches the mode parameter exactly. "?mode=browser" gives true, while "?mode=Browser" or
        // no mode gives false.
        Uri checkUri = Uri.parse(url);
        String param = checkUri.getQueryParameter(KEY_MODE);

        return param != null && param.equals(VALUE_BROWSER);
    }

    protected void setWebViewChromeClient(WebView webView) {
        // The three openFileChooser overloads all reach the three-argument form, with empty
        // strings for a missing accept type or capture value.
        webView.setWebChromeClient(new WebChromeClient() {
            public void openFileChooser(ValueCallback callback) {
                openFileChooser(callback, "", "");
            }

            public void openFileChooser(ValueCallback callback, String acceptType) {
                openFileChooser(callback, acceptType, "");
            }

            public void openFileChooser(ValueCallback callback, String acceptType, String capture) {
                SnwNdkLog.d("WebChromeClient#openFileChooser");
                SnwNdkLog.d("acceptType : " + acceptType);
                setUploadUri(SnwNdkViewActivity.this, callback);

                // A null accept type means image. Any type containing "video" gives the video
                // chooser, so "video/mp4" selects video and "" selects image.
                boolean isImageType = (acceptType != null) ? !acceptType.contains("video") : true;
                showFileChooseDialog(isImageType);
            }

            /**
             * ユーザーにファイルを選択させるダイアログを表示する。カメラで撮影するIntentと、ファイル選択用のIntentを
             * 選択肢として表示する
             * 
             * @param isImage 画像を選択させる場合はtrue 動画を選択させる場合はfalse
             */
            @SuppressLint("InlinedApi")
            private void showFileChooseDialog(boolean isImage) {
                SnwNdkLog.d("### showFileChooseDialog ###");

                // For images, a MediaStore row named <millis>.jpg is created first, and the camera
                // is told to write the photo there.
                Intent capture_intent = null;
                if (isImage) { // 画像の場合
                    // 撮影画像の保存先を登録
                    String fileName = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    mPictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    // キャプチャさせるIntentを設定
                    capture_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    capture_intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);

                } else { // 動画の場合
                    // キャプチャさせるIntentを設定
                    capture_intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                }

                // ファイル選択用Intent
                Intent content_intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams.
                content_intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (isImage) {
                    content_intent.setType("image/*");
                } else {
                    content_intent.setType("video/*");
                }

                // Intentのセット
                Intent intent = Intent.createChooser(capture_intent, ((isImage) ? "画像" : "動画") + "を選択");
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {
                    content_intent
                });
                // The request code is later read by onActivityResult to route the result back to
                // the pending callback.
                startActivityForResult(intent, ((isImage) ? REQUEST_CODE_FILE_CHOOSE : REQUEST_CODE_FILE_CHOOSE_VIDEO));
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                SnwNdkLog.d("### onShowFileChooser ###");

                // A callback still waiting from an earlier request is answered with null before
                // being replaced, so it is not left pending.
                if (getUploadUris(SnwNdkViewActivity.this) != null) {
                    getUploadUris(SnwNdkViewActivity.this).onReceiveValue(null);
                }
                setUploadUris(SnwNdkViewActivity.this, filePathCallback);

                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                boolean isImageType = true;
                // Any accept type containing "video" switches to the video chooser, even if images
                // are also accepted.
                if (null != acceptTypes) {
                    for (String acceptType : acceptTypes) {
                        if (acceptType.contains("video")) {
                            isImageType = false;
                            break;
                        }
                    }
                }

                showFileChooseDialog(isImageType);
                // Returning true tells the WebView this class will answer filePathCallback itself.
                return true;
            }
        });

    }

    /**
     * WebView初期化
     * <p>
     * JavaScriptとDOM Storageを有効にし、表示するURLが信頼ドメインかどうかでWebViewClientを切り替えます。
     * </p>
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView() {
        // Must run before load. It creates webView, picks the client with the same trust test
        // onCreate uses for layout, and registers this screen in the matching static field,
        // replacing any earlier one.
        SnwNdkLog.d("setupWebView for NormalView");

        webView = new WebView(this);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(false);

        // Enable Local Storage
        webView.getSettings().setDomStorageEnabled(true);

        setWebViewChromeClient(webView);

        boolean isForceUntrustedFlg = getIntent().getBooleanExtra(INTENT_KEY_FORCE_UNTRUSTED, false);
        // The intent must carry extras with a "url" string, or getExtras() returns null here.
        String url = getIntent().getExtras().getString("url");
        if (isForceUntrustedFlg || (!isTrustedDomain(url))) {
            // untrust
            webView.setWebViewClient(untrustedClient);
            untrustedActivity = this;
        } else {
            // trust
            webView.setWebViewClient(this.trustedClient);
            trustedActivity = this;
        }
    }

    /**
     * Shows a circular dialog under PROGRESS_DLG_TAG, which dismissProgressDialog looks up to
     * close it.
     */
    protected void showProgressDialog() {
        SnwNdkProgressDialogFragment fragment = SnwNdkProgressDialogFragment
                .newInstance(SnwNdkProgressDialogFragment.STYLE.CIRCLE);
        fragment.setMessage("now loading...");

        fragment.show(getSupportFragmentManager(), PROGRESS_DLG_TAG);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトル非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Clears a progress fragment that came back with restored state before a new one is shown.
        Fragment progress = dismissProgressDialog();
        if (progress != null) {
            getSupportFragmentManager().beginTransaction().remove(progress).commit();
        }

        String url = getIntent().getExtras().getString("url");

        boolean isForceExternalBrowser = isForceExternalBrowser(url);

        // No dialog is shown for external-browser URLs, because no page will finish loading in
        // this WebView to dismiss it.
        if (!isForceExternalBrowser) {
            showProgressDialog();
        }

        setupWebView();
        // The same condition setupWebView used, so the close-button layout always goes with the
        // untrusted client.
        if ((getIntent().getBooleanExtra(INTENT_KEY_FORCE_UNTRUSTED, false)) || (isTrustedDomain(url) == false)) {
            SnwNdkLog.d("untrusted domain mode : " + url);
            // セーフドメインに含まれない場合
            // close用のボタンを表示する
            LinearLayout linearLayout = new LinearLayout(this);
            // A white column with a black "close" button above the WebView.
            linearLayout.setBackgroundColor(0xFFFFFFFF);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            setContentView(linearLayout);

            Button button = new Button(this);
            button.setText("close");
            button.setTextColor(0xFF000000);
            button.setOnClickListener(onClickCloseButton);
            linearLayout.addView(button);
            linearLayout.addView(this.webView);

            // Untrusted pages load at once with an empty header map.
            load(url, new HashMap(), isForceExternalBrowser);

        } else {

            SnwNdkLog.d("trusted domain mode : " + url);

            // セーフドメインの場合
            setContentView(webView);
            // Trusted pages wait for createHeader on a background thread. The URL is passed in as
            // a parameter and kept in a field for onPostExecute.
            new AsyncTask<String, Void, Map>() {

                private String url;

                @Override
                protected Map doInBackground(String... params) {

                    Map header = createHeader();

                    url = params[0];

                    return header;
                }

                @Override
                protected void onPostExecute(Map header) {
                    // Without headers, the page is not loaded. Native code gets code -1, and every
                    // screen closes.
                    if (header == null) {
                        SnwNdkNativeConnector.getInstance().callWebViewErrorCallback(-1, "failed to get accessToken.");
                        SnwNdkViewActivity.closeAll();
                        return;
                    }
                    SnwNdkLog.d("header : " + new JSONObject(header).toString());

                    load(url, header, isForceExternalBrowser);
                }

            }.execute(url);
        }
    }

    /**
     * The close button on untrusted screens ends the screen through finishWebView.
     */
    private View.OnClickListener onClickCloseButton = new View.OnClickListener() {

        public void onClick(View v) {
            finishWebView();
        }
    };

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Clears this screen's static entry only if it still points here. Example: a trusted
        // screen opens an untrusted one; closing the untrusted one leaves trustedActivity set, so
        // no callback fires until the trusted screen is destroyed too, and none fires if the
        // "is_authenticate" extra is true.
        dismissProgressDialog();

        if (untrustedActivity == this) {
            untrustedActivity = null;
        } else if (trustedActivity == this) {
            trustedActivity = null;
        }

        if ((trustedActivity == null) && (untrustedActivity == null)
                && getIntent().getExtras().getBoolean("is_authenticate", false) == false) {

            this.callWebViewCloseCallback();
        }

        super.onDestroy();
    }

    /**
     * Delivers chooser results to whichever upload callback is pending. Other request codes go to
     * the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        SnwNdkLog.d("SnwNdkViewActivity#onActivityResult");
        String log =
                String.format(Locale.getDefault(), "requestCode : %d, resultCode : %d, intent : %s", requestCode,
                        resultCode, intent);
        SnwNdkLog.d(log);
        if (requestCode == REQUEST_CODE_FILE_CHOOSE || requestCode == REQUEST_CODE_FILE_CHOOSE_VIDEO) {
            Uri[] results = null;
            try {
                // On cancel, both callbacks get null and are nulled. The finally block still
                // resets mPictureUri, but the return skips dismissProgressDialog.
                if (resultCode != RESULT_OK) { // キャンセルされた
                    if (uploadUri != null) {
                        uploadUri.onReceiveValue(null);
                        uploadUri = null;
                    }
                    if (uploadUris != null) {
                        uploadUris.onReceiveValue(null);
                        uploadUris = null;
                    }
                    return;
                }

                // データがセットされていない場合はカメラで撮影したものとして扱う
                boolean isCapture = true;
                if (intent != null) {
                    if (intent.getData() != null) {
                        isCapture = false;
                    }
                }

                if (isCapture) { // カメラで撮影
                    results = new Uri[] {
                        mPictureUri
                    };
                } else { // ファイル選択
                    // With data, the platform helper turns the result into a Uri array.
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                }
            } finally {
                // The single-file callback gets the first Uri or null, and the array callback gets
                // the whole array. Each is answered once, then nulled.
                if (uploadUri != null) {
                    uploadUri.onReceiveValue((results != null) ? results[0] : null);
                    uploadUri = null;
                }
                if (uploadUris != null) {
                    uploadUris.onReceiveValue(results);
                    uploadUris = null;
                }
                // Cleared so a later chooser never returns an old photo.
                mPictureUri = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
        // Any progress dialog still open is closed once a result has been handled.
        dismissProgressDialog();
    }
}
