/*
 * Drives SnwNdkViewActivity pages under Robolectric the way the game does. setUp resets
 * process-wide state through Sdk.reset and gives NativeHost an access token and a trusted domain.
 * open loads a URL from the game activity and builds the started SnwNdkPaymentActivity, and each
 * test then feeds navigations or WebView client callbacks through Sdk. The tests check the loaded
 * URL, request headers, started intents, finishing state and the host calls recorded by
 * NativeHost. Tests that check close callbacks destroy the page's controller before reading
 * host().
 */
package jp.renlarix.ndk.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.renlarix.ndk.SnwNdkValue;
import jp.renlarix.ndk.payment.SnwNdkPaymentActivity;
import nativehost.NativeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import support.Sdk;

/** SnwNdkViewActivity's pages, opened by load as the game does. */
@RunWith(RobolectricTestRunner.class)
public class SnwNdkViewActivityTest {
    /**
     * Its host equals the trusted domain put into commonSettings in setUp, so pages opened on it
     * count as trusted.
     */
    private static final String TOP = "http://127.0.0.1:8080/top";
    /**
     * A host outside the trusted domain, used for pages that open as untrusted once an auth code
     * is stored.
     */
    private static final String OUT = "https://outside.example/page";
    private Activity game;
    private SnwNdkValue value;
    /**
     * Controller of the page last opened through open; tests destroy it so the page's teardown can
     * report to NativeHost, and some tests replace it when a second page is opened.
     */
    private ActivityController<SnwNdkPaymentActivity> ctl;

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        game = Sdk.game();
        value = SnwNdkValue.getInstance();
        // The bearer header is built from this token; tests set it to null or to a new value to
        // reach the error and refresh paths.
        NativeHost.accessToken = "T";
        // Marks the host of TOP as trusted, so TOP and OUT land on opposite sides of the trust
        // check.
        NativeHost.commonSettings.put(SnwNdkViewActivity.COMMON_SETTING_TRUSTED_DOMAIN, "127.0.0.1");
    }

    private SnwNdkPaymentActivity open(String url) {
        // Sdk.open settles the first page before the recorded calls are cleared, so calls made
        // while the page starts are not counted by host().
        ctl = Sdk.open(Sdk.load(game, url, null));
        NativeHost.calls.clear();
        return ctl.get();
    }

    /**
     * Joins the recorded calls with single spaces, skipping any whose name starts with "get" so
     * lookups such as token reads don't show; two calls give "callRemoveAuthInfo[]
     * callResignCallback[]", none gives "".
     */
    private static String host() {
        StringBuilder calls = new StringBuilder();
        for (NativeHost.Call call : NativeHost.calls.toArray(new NativeHost.Call[0])) {
            if (!call.name.startsWith("get")) calls.append(' ').append(call);
        }
        return calls.toString().trim();
    }

    /**
     * The last URL loaded into the page's WebView, or null when the page loaded nothing.
     */
    private static String loaded(Activity page) {
        return shadowOf(Sdk.webView(page)).getLastLoadedUrl();
    }

    /**
     * The extra headers passed with that last load; an empty map means the load carried none.
     */
    private static Map<String, String> headers(Activity page) {
        return shadowOf(Sdk.webView(page)).getLastAdditionalHttpHeaders();
    }

    /**
     * Takes the next intent the page started off Robolectric's queue, so a second call returns a
     * later one.
     */
    private static Intent started(Activity page) {
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * Each case is {url, expected host calls} and runs on a fresh page at TOP: the client must
     * handle the navigation, make exactly those calls (the url is the assertion message), and
     * finish the page.
     */
    private void assertCallbacks(String[]... cases) {
        for (String[] c : cases) {
            Activity page = open(TOP);
            assertTrue(Sdk.navigate(page, c[0]));
            assertEquals(c[0], c[1], host());
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void loadOpensPageWithHeaderWhileNoAuthCode() {
        // Without an auth code even OUT is loaded with the bearer header. The query is appended in
        // the map's order, which LinkedHashMap keeps: a=1 then b=2 gives "?a=1&b=2".
        Map<String, String> query = new LinkedHashMap<>();
        query.put("a", "1");
        query.put("b", "2");
        Intent intent = Sdk.load(game, OUT, query);
        assertEquals(SnwNdkPaymentActivity.class.getName(), intent.getComponent().getClassName());
        SnwNdkPaymentActivity page = Sdk.open(intent).get();
        assertEquals(OUT + "?a=1&b=2", loaded(page));
        assertEquals(Collections.singletonMap("Authorization", "Bearer T"), headers(page));
        // The WebView must be the first child of the content view.
        assertSame(Sdk.webView(page), ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void noTokenReportsErrorAndClosesAll() {
        // With no token the page reports error -1, loads nothing and finishes.
        NativeHost.accessToken = null;
        SnwNdkPaymentActivity page = Sdk.open(Sdk.load(game, TOP, null)).get();
        assertEquals("callWebViewErrorCallback[-1, failed to get accessToken.]", host());
        assertNull(loaded(page));
        assertTrue(page.isFinishing());
    }

    @Test
    public void withAuthCodeTrustedDomainDecides() {
        // Once an auth code is stored, OUT loads with no header, and a "close" button sits before
        // the WebView in its parent; pressing it finishes the page and the close callback shows
        // after destroy.
        value.setAuthCode("A");
        SnwNdkPaymentActivity page = open(OUT);
        assertEquals(OUT, loaded(page));
        assertEquals(Collections.emptyMap(), headers(page));
        Button close = (Button) ((ViewGroup) Sdk.webView(page).getParent()).getChildAt(0);
        assertEquals("close", close.getText().toString());
        close.performClick();
        assertTrue(page.isFinishing());
        ctl.destroy();
        assertEquals("callWebViewCloseCallback[]", host());

        // A trusted page still gets the bearer header while the auth code is set.
        assertEquals(Collections.singletonMap("Authorization", "Bearer T"), headers(open(TOP)));
    }

    @Test
    public void browserModeOpensOutsideBrowser() {
        // mode=browser hands the whole URL, query included, to an ACTION_VIEW intent instead of
        // the WebView.
        SnwNdkPaymentActivity page = open(TOP + "?mode=browser");
        Intent browser = started(page);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(TOP + "?mode=browser"), browser.getData());
        assertNull(loaded(page));
    }

    @Test
    public void authcodeCallback() {
        // cancel=1 reports cancelAuthCode; a callback with neither cancel nor authorized_code
        // makes no host call; neither stores a code, while authorized_code=C stores C and reports
        // setAuthCode.
        assertCallbacks(new String[] {"app://authcode_callback?cancel=1", "cancelAuthCode[]"},
                new String[] {"app://authcode_callback", ""});
        assertNull(value.getAuthCode());
        assertCallbacks(new String[] {"app://authcode_callback?authorized_code=C", "setAuthCode[C]"});
        assertEquals("C", value.getAuthCode());
    }

    @Test
    public void loginCallback() {
        // Cancel wins even when both values are present, and ident_code alone is not enough; both
        // report false and store nothing, while both values report true and store them.
        assertCallbacks(new String[] {"app://login_callback?cancel=1&ident_code=I&secret_key=S", "callLoginCallback[false]"},
                new String[] {"app://login_callback?ident_code=I", "callLoginCallback[false]"});
        assertNull(value.getIdentCode());
        assertCallbacks(new String[] {"app://login_callback?ident_code=I&secret_key=S", "callLoginCallback[true]"});
        assertEquals("I", value.getIdentCode());
        assertEquals("S", value.getSecretKey());
    }

    @Test
    public void logoutCallbackRemovesAuthInfo() {
        // Logout clears the ident and auth codes and resets the stored app version to -1.
        value.setIdentCode("I");
        value.setAuthCode("A");
        assertCallbacks(new String[] {"app://logout_callback", "callLogoutCallback[true]"});
        assertNull(value.getIdentCode());
        assertNull(value.getAuthCode());
        assertEquals(-1, value.getStoredAppVersion());
    }

    @Test
    public void backupCallback() {
        // An empty secret_key or a missing ident_code reports false; a full pair reports true but
        // leaves the ident code unset until executeBackup applies it.
        assertCallbacks(new String[] {"app://backup_callback?ident_code=I&secret_key=", "callBackupCallback[false]"},
                new String[] {"app://backup_callback?secret_key=S", "callBackupCallback[false]"},
                new String[] {"app://backup_callback?ident_code=I&secret_key=S", "callBackupCallback[true]"});
        assertNull(value.getIdentCode());
        value.executeBackup();
        assertEquals("I", value.getIdentCode());
        assertEquals("S", value.getSecretKey());
    }

    @Test
    public void snsLoginLoadsRebuiltUrlAsUntrusted() {
        SnwNdkPaymentActivity page = open(TOP);
        // The url parameter is decoded and the other parameters appended to it; from then on the
        // page counts as untrusted, so even a TOP link opens a new page with the force-untrusted
        // extra while this one stays open.
        assertTrue(Sdk.navigate(page, "app://sns_login_callback?url=http%3A%2F%2F127.0.0.1%3A8080%2Fsns&p=x&b=2"));
        assertEquals("http://127.0.0.1:8080/sns?p=x&b=2", loaded(page));
        assertTrue(Sdk.navigate(page, TOP + "/next"));
        Intent next = started(page);
        assertEquals(TOP + "/next", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra(SnwNdkViewActivity.INTENT_KEY_FORCE_UNTRUSTED, false));
        assertFalse(page.isFinishing());
    }

    @Test
    public void resignCallbackRedirectsThenResignsAtClose() {
        SnwNdkPaymentActivity page = open(TOP);
        // The decoded redirect_url gets r=1 appended and loads in place; webview_close then makes
        // destroy report removal of auth info before the resign callback, in that order.
        assertTrue(Sdk.navigate(page, "app://resign_callback?redirect_url=http%3A%2F%2F127.0.0.1%3A8080%2Fbye&r=1"));
        assertEquals("http://127.0.0.1:8080/bye?r=1", loaded(page));
        assertFalse(page.isFinishing());
        assertTrue(Sdk.navigate(page, "app://webview_close"));
        ctl.destroy();
        assertEquals("callRemoveAuthInfo[] callResignCallback[]", host());
    }

    @Test
    public void inviteCallback() {
        assertCallbacks(new String[] {"app://invite_callback?inviteId=V&code=0&detail=ok", "callInviteCallback[true, V, 0, ok]"},
                new String[] {"app://invite_callback?code=9&detail=ng", "callInviteCallback[false, null, 9, ng]"});
    }

    @Test
    public void retryCallbackReloadsWithFreshHeader() {
        // The cookie is set before opening so the retry can be seen clearing it; the token changes
        // after opening to show the header is rebuilt from the current token.
        CookieManager.getInstance().setCookie(TOP, "s=1");
        SnwNdkPaymentActivity page = open(TOP);
        NativeHost.accessToken = "T2";
        assertTrue(Sdk.navigate(page, "app://retry_callback?url=http%3A%2F%2F127.0.0.1%3A8080%2Fp&x=2&y=3"));
        assertNull(CookieManager.getInstance().getCookie(TOP));
        assertEquals("http://127.0.0.1:8080/p?x=2&y=3", loaded(page));
        assertEquals(Collections.singletonMap("Authorization", "Bearer T2"), headers(page));

        // A retry with no token reports error -1 and finishes the page instead of loading.
        NativeHost.accessToken = null;
        assertTrue(Sdk.navigate(page, "app://retry_callback?url=http%3A%2F%2F127.0.0.1%3A8080%2Fq"));
        assertEquals("callWebViewErrorCallback[-1, failed to get accessToken.]", host());
        assertTrue(page.isFinishing());
    }

    @Test
    public void closeAndOtherAppUrls() {
        SnwNdkPaymentActivity page = open(TOP);
        // An app URL with an unknown host and a redirect_url loads that URL and keeps the page;
        // without one the page closes, and the close callback shows after destroy.
        assertTrue(Sdk.navigate(page, "app://other?redirect_url=" + TOP + "/r"));
        assertEquals(TOP + "/r", loaded(page));
        assertFalse(page.isFinishing());
        assertTrue(Sdk.navigate(page, "app://other"));
        assertTrue(page.isFinishing());
        ctl.destroy();
        assertEquals("callWebViewCloseCallback[]", host());

        // webview_close alone makes no host call before destroy.
        assertCallbacks(new String[] {"app://webview_close", ""});
    }

    @Test
    public void trustedAndUntrustedPagesHandOver() {
        // With an auth code a trusted page keeps TOP links (returns false, so the WebView loads
        // them) and sends OUT to a new page carrying it as the "url" extra.
        value.setAuthCode("A");
        SnwNdkPaymentActivity trusted = open(TOP);
        ActivityController<SnwNdkPaymentActivity> trustedCtl = ctl;
        assertFalse(Sdk.navigate(trusted, TOP + "/next"));
        assertTrue(Sdk.navigate(trusted, OUT));
        Intent next = started(trusted);
        assertEquals(OUT, next.getStringExtra("url"));

        // ctl now points at the untrusted page's controller, so the destroy below tears that page
        // down while trustedCtl keeps the first.
        SnwNdkPaymentActivity untrusted = (ctl = Sdk.open(next)).get();
        assertFalse(Sdk.navigate(untrusted, OUT + "/2"));
        // The untrusted page keeps OUT links, hands TOP links back to the trusted page, which
        // loads them, and finishes; its destroy reports nothing.
        assertTrue(Sdk.navigate(untrusted, TOP + "/back"));
        assertEquals(TOP + "/back", loaded(trusted));
        assertTrue(untrusted.isFinishing());
        ctl.destroy();
        assertEquals("", host());

        // closeAll finishes the trusted page, and only its destroy reports the close callback.
        SnwNdkViewActivity.closeAll();
        assertTrue(trusted.isFinishing());
        trustedCtl.destroy();
        assertEquals("callWebViewCloseCallback[]", host());

        // An untrusted page opened while no trusted page exists starts a new activity for TOP and
        // finishes itself.
        untrusted = open(OUT);
        assertTrue(Sdk.navigate(untrusted, TOP));
        assertEquals(TOP, started(untrusted).getStringExtra("url"));
        assertTrue(untrusted.isFinishing());
    }

    @Test
    public void untrustedPageOutlivingTheTrustedOneIsClosedByCloseAll() {
        // The trusted page is destroyed first with no host call; closeAll still finishes the
        // untrusted page, and its destroy reports the close callback.
        value.setAuthCode("A");
        SnwNdkPaymentActivity trusted = open(TOP);
        assertTrue(Sdk.navigate(trusted, OUT));
        ActivityController<SnwNdkPaymentActivity> untrusted = Sdk.open(started(trusted));
        ctl.pause().stop().destroy();
        assertEquals("", host());
        SnwNdkViewActivity.closeAll();
        assertTrue(untrusted.get().isFinishing());
        untrusted.pause().stop().destroy();
        assertEquals("callWebViewCloseCallback[]", host());
    }

    @Test
    public void otherSchemesGoToOutsideBrowser() {
        SnwNdkPaymentActivity page = open(TOP);
        // Schemes other than the page's own go to an ACTION_VIEW intent and finish the page.
        assertTrue(Sdk.navigate(page, "market://details?id=x"));
        Intent browser = started(page);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("market://details?id=x"), browser.getData());
        assertTrue(page.isFinishing());
    }

    /**
     * A GET request for TOP whose only varying property is whether it targets the main frame.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(TOP); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void loadAndSslErrorsReportAndClose() {
        // On a trusted and an untrusted page alike, a subframe error is ignored, a main-frame
        // error reports its code and description and finishes, and an SSL error reports -1 and
        // cancels the handler, giving two cancels over the two URLs.
        value.setAuthCode("A");
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net down"; }
        };
        List<String> cancelled = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void cancel() { cancelled.add("cancel"); }
        };
        for (String url : new String[] {TOP, OUT}) {
            SnwNdkPaymentActivity page = open(url);
            WebView webView = Sdk.webView(page);
            Sdk.client(page).onReceivedError(webView, request(false), error);
            assertEquals("", host());
            Sdk.client(page).onReceivedError(webView, request(true), error);
            assertEquals("callWebViewErrorCallback[-2, net down]", host());
            assertTrue(page.isFinishing());

            page = open(url);
            Sdk.client(page).onReceivedSslError(Sdk.webView(page), handler, null);
            assertEquals("callWebViewErrorCallback[-1, ssl verification error.]", host());
            assertTrue(page.isFinishing());
        }
        assertEquals(2, cancelled.size());
    }

    /**
     * Open-mode chooser parameters accepting the single given MIME type.
     */
    private static WebChromeClient.FileChooserParams params(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** The WebView provider's parseResult, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent intent) {
            // RESULT_OK yields the intent's data as the only URI; any other result code yields
            // null.
            return resultCode == Activity.RESULT_OK ? new Uri[] {intent.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserHandsResultToPage() {
        SnwNdkPaymentActivity page = open(TOP);
        WebChromeClient chrome = shadowOf(Sdk.webView(page)).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        List<Uri> outputs = new ArrayList<>();
        Uri doc = Uri.parse("content://docs/1");
        // Each case is accept type, expected capture action, request code, result code and result
        // intent; image types use 1002 and image capture, video uses 1003 and video capture.
        Object[][] cases = {
            {"image/*", MediaStore.ACTION_IMAGE_CAPTURE, 1002, Activity.RESULT_OK, new Intent().setData(doc)},
            {"video/mp4", MediaStore.ACTION_VIDEO_CAPTURE, 1003, Activity.RESULT_CANCELED, null},
            {"image/png", MediaStore.ACTION_IMAGE_CAPTURE, 1002, Activity.RESULT_OK, null},
        };
        for (Object[] c : cases) {
            assertTrue(chrome.onShowFileChooser(Sdk.webView(page), got::add, params((String) c[0])));
            ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
            assertEquals(c[2], chooser.requestCode);
            Intent capture = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(c[1], capture.getAction());
            // The capture intent's output URI is kept for the third case, where an OK result with
            // no intent must hand that URI to the page.
            outputs.add(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            Intent document = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
            assertEquals(((String) c[0]).split("/")[0] + "/*", document.getType());
            shadowOf(page).receiveResult(chooser.intent, (Integer) c[3], (Intent) c[4]);
        }
        // A picked document reaches the page as is, and a cancel hands back null.
        assertArrayEquals(new Uri[] {doc}, got.get(0));
        assertNull(got.get(1));
        assertNotNull(outputs.get(2));
        assertArrayEquals(new Uri[] {outputs.get(2)}, got.get(2));
    }
}
