package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.Map;

import jp.renlarix.ndk.SnwNdkValue;
import jp.renlarix.ndk.payment.SnwNdkPaymentActivity;
import jp.renlarix.ndk.payment.SnwPurchase;
import jp.renlarix.ndk.webview.SnwNdkViewActivity;
import nativehost.NativeHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper: opens pages as the game does and runs them as a WebView would.
 */
public final class Sdk {

    /** Clears the process-wide state a previous test left, and runs AsyncTasks' background work inline. */
    public static void reset() throws Exception {
        NativeHost.reset();
        setStatic(SnwNdkValue.class, "instance", null);
        setStatic(SnwNdkViewActivity.class, "trustedActivity", null);
        setStatic(SnwNdkViewActivity.class, "untrustedActivity", null);
        ((Map<?, ?>) getStatic(SnwPurchase.class, "unconsumed")).clear();
        SnwPurchase.setNextPurchaseResult(SnwPurchase.Result.Error_PurchaseCancelled);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The game's activity, with SnwNdkValue initialized on it. */
    public static Activity game() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SnwNdkValue.init(game);
        return game;
    }

    /** The intent that SnwNdkViewActivity.load starts from the game's activity. */
    public static Intent load(Activity game, String url, Map query) {
        SnwNdkViewActivity.load(game, url, query);
        return shadowOf(game).getNextStartedActivity();
    }

    /** Creates the started activity, and settles its first page. */
    public static ActivityController<SnwNdkPaymentActivity> open(Intent intent) {
        ActivityController<SnwNdkPaymentActivity> controller = Robolectric.buildActivity(SnwNdkPaymentActivity.class, intent).setup();
        settle(webView(controller.get()));
        return controller;
    }

    public static WebView webView(Activity activity) {
        return findWebView(activity.getWindow().getDecorView());
    }

    public static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** A page navigates to url: the activity's own client decides; true when it handled it. */
    public static boolean navigate(Activity activity, String url) {
        WebView webView = webView(activity);
        boolean handled = client(activity).shouldOverrideUrlLoading(webView, url);
        settle(webView);
        return handled;
    }

    /** Runs the UI thread, and finishes each page the WebView has loaded since. */
    public static void settle(WebView webView) {
        String finished = (String) webView.getTag();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String last = shadowOf(webView).getLastLoadedUrl();
            if (last != null && !last.equals(finished)) {
                finished = last;
                webView.setTag(last);
                shadowOf(webView).getWebViewClient().onPageFinished(webView, last);
            }
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
