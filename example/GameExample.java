import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;

import jp.renlarix.ndk.SnwNdkValue;
import jp.renlarix.ndk.payment.SnwNdkPaymentActivity;
import jp.renlarix.ndk.webview.SnwNdkViewActivity;
import nativehost.NativeHost;
import support.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The example: plays the game's part. It inits the SDK's values, opens a page with
 * SnwNdkViewActivity.load, lets Robolectric create the activity that load started, hands the
 * page's urls to that activity's own WebViewClient as a page would, and prints what the native
 * side received. Run: mvn -q -Pexample test [-Dpage=URL] [-Dsteps="URL URL ..."] [-DaccessToken=T, empty for none]
 * [-Dsettings="key=value,..."] [-DauthCode=C] [-DpaymentType=N -DtransactionId=T -DproductId=P]
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        String page = System.getProperty("page", "http://127.0.0.1:8080/login");
        String steps = System.getProperty("steps", "app://login_callback?ident_code=IDENT-42&secret_key=SECRET-7");
        String accessToken = System.getProperty("accessToken", "token-1");
        NativeHost.accessToken = accessToken.isEmpty() ? null : accessToken;
        for (String setting : System.getProperty("settings", "").split(",")) {
            if (setting.contains("=")) {
                NativeHost.commonSettings.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
            }
        }

        // The game's activity.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SnwNdkValue.init(game);
        SnwNdkValue.getInstance().setAuthCode(System.getProperty("authCode"));
        SnwNdkViewActivity.load(game, page, Collections.emptyMap());

        Intent intent = shadowOf(game).getNextStartedActivity();
        if (System.getProperty("paymentType") != null) {
            intent.putExtra(SnwNdkPaymentActivity.INTENT_KEY_PAYMENT_TYPE, Integer.parseInt(System.getProperty("paymentType")));
            intent.putExtra(SnwNdkPaymentActivity.INTENT_KEY_TRANSACTION_ID, System.getProperty("transactionId"));
            intent.putExtra(SnwNdkPaymentActivity.INTENT_KEY_PRODUCT_ID, System.getProperty("productId"));
        }
        ActivityController<SnwNdkPaymentActivity> controller = Robolectric.buildActivity(SnwNdkPaymentActivity.class, intent).setup();
        SnwNdkPaymentActivity view = controller.get();
        WebView webView = Sdk.webView(view);
        ShadowWebView shadowWebView = shadowOf(webView);
        String loaded = settle(webView);
        System.out.println("opened " + intent.getStringExtra("url") + " -> loaded " + loaded);

        for (String url : steps.trim().split("\\s+")) {
            WebViewClient client = shadowWebView.getWebViewClient();
            boolean handled = client.shouldOverrideUrlLoading(webView, url);
            if (!handled) {
                webView.loadUrl(url);
            }
            loaded = settle(webView);
            System.out.println("page -> " + url + (handled ? " (handled by the SDK)" : " (loaded)") + ", now at " + loaded);
        }

        // As Android does, a finishing view is destroyed, which sends its close callback.
        if (view.isFinishing()) {
            controller.pause().stop().destroy();
        }
        System.out.println("native side received:");
        for (NativeHost.Call call : NativeHost.calls.toArray(new NativeHost.Call[0])) {
            System.out.println("  " + call);
        }
        SnwNdkValue value = SnwNdkValue.getInstance();
        System.out.println("SnwNdkValue: identCode=" + value.getIdentCode() + ", secretKey=" + value.getSecretKey()
                + ", authCode=" + value.getAuthCode() + ", view closed=" + view.isDestroyed());
    }

    /** Lets the background work and the UI thread run; each page the WebView loads finishes. */
    private static String settle(WebView webView) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Sdk.settle(webView);
            Thread.sleep(25);
        }
        return shadowOf(webView).getLastLoadedUrl();
    }
}
