package jp.renlarix.ndk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.renlarix.ndk.SnwNdkValue;
import nativehost.NativeHost;
import support.Sdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Payments through SnwNdkPaymentActivity's own client, with billing and the native side stood in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SnwNdkPaymentActivityTest.ShadowPostingWebView.class)
public class SnwNdkPaymentActivityTest {

    /**
     * Replaces postUrl so that each receipt post can be read back as a pair of url and UTF-8 body.
     */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Static, so setUp clears it before each test and before each looped case.
         */
        static final List<String[]> posts = new ArrayList<>();

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            posts.add(new String[] {url, new String(postData, StandardCharsets.UTF_8)});
        }
    }

    private static final String PAGE = "https://pay.example.test/shop";
    private static final String COIN_URL = "https://pay.example.test/coin/complete";
    private static final String ITEM_URL = "https://pay.example.test/item/complete";
    private static final String COIN_SELECT = "app://coin_select_callback?item_id=coin.100";
    private Activity game;
    private String pkg;

    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        ShadowPostingWebView.posts.clear();
        game = Sdk.game();
        pkg = game.getPackageName();
        // With an auth code and an access token set, purchases get as far as billing;
        // purchaseIsRefused clears the auth code to get the "billing client is null" failure.
        SnwNdkValue.getInstance().setAuthCode("AUTH");
        NativeHost.accessToken = "TOKEN";
        // The page and both complete urls use this domain.
        NativeHost.commonSettings.put("trusted_domain", "pay.example.test");
        NativeHost.commonSettings.put("coin_complete_url", COIN_URL);
        NativeHost.commonSettings.put("item_complete_url", ITEM_URL);
    }

    /**
     * A type of -1 leaves paymentType out of the intent, which the mypage tests rely on;
     * transactionId TX1 and productId gem.10 are always added.
     */
    private ActivityController<SnwNdkPaymentActivity> open(int type, boolean limitPendingUser) {
        Intent intent = Sdk.load(game, PAGE, null);
        if (type != -1) {
            intent.putExtra("paymentType", type);
        }
        intent.putExtra("transactionId", "TX1").putExtra("productId", "gem.10").putExtra("limitPendingUser", limitPendingUser);
        return Sdk.open(intent);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, SnwPurchase.PurchaseData> unconsumed() throws Exception {
        // Reads SnwPurchase's private static unconsumed map by reflection; the tests use its keys
        // as purchase tokens.
        Field field = SnwPurchase.class.getDeclaredField("unconsumed");
        field.setAccessible(true);
        return (Map<String, SnwPurchase.PurchaseData>) field.get(null);
    }

    /** The last post as "url productId,packageName,token,receiptKeys transaction_id". */
    private static String lastPost() throws Exception {
        String[] post = ShadowPostingWebView.posts.get(ShadowPostingWebView.posts.size() - 1);
        JSONObject json = new JSONObject(post[1]);
        // r.length() counts the keys in receipt_data, and the tests expect 3. A missing
        // transaction_id prints as "-", so a post without a transaction ends in " -".
        JSONObject r = json.getJSONObject("receipt_data");
        return post[0] + " " + r.getString("productId") + "," + r.getString("packageName") + ","
                + r.getString("token") + "," + r.length() + " " + json.optString("transaction_id", "-");
    }

    private static void pageFinished(ActivityController<SnwNdkPaymentActivity> c, String url) {
        // Calls onPageFinished on the view's own client directly, as the WebView would once a page
        // has loaded.
        Sdk.client(c.get()).onPageFinished(Sdk.webView(c.get()), url);
    }

    private static String reports() {
        List<String> found = new ArrayList<>();
        for (NativeHost.Call call : new ArrayList<>(NativeHost.calls)) {
            // Keeps only payment results, WebView callbacks and receipt checks, so other recorded
            // native calls don't affect the comparisons.
            if (call.name.matches("on.*Payment|callWebView.*Callback|checkReceipt.*")) {
                found.add(call.toString());
            }
        }
        return found.toString();
    }

    private static void close(ActivityController<SnwNdkPaymentActivity> c) {
        // The final report only appears once the view is destroyed, so reports() is read after
        // this call.
        c.pause().stop().destroy();
    }

    private static void assertReportedOnce(ActivityController<SnwNdkPaymentActivity> c, String failure) {
        // The view must already be finishing by itself; after destroy, exactly one failure is
        // expected.
        assertTrue(c.get().isFinishing());
        close(c);
        assertEquals("[onFailurePayment[" + failure + "]]", reports());
    }

    @Test
    public void coinPurchasePostsReceiptConsumesAfterNextPageAndReportsSuccess() throws Exception {
        // With type 99 the receipt is posted to the coin complete url with no transaction id, and
        // the coin stays unconsumed until that page finishes.
        ActivityController<SnwNdkPaymentActivity> c = open(99, false);
        SnwPurchase.setNextPurchaseResult(SnwPurchase.Result.Success);
        assertTrue(Sdk.navigate(c.get(), COIN_SELECT));
        SnwPurchase.PurchaseData paid = unconsumed().values().iterator().next();
        assertTrue(paid.GetExtraData1().startsWith("coin_"));
        assertEquals(COIN_URL + " coin.100," + pkg + "," + paid.GetPurchaseToken() + ",3 -", lastPost());
        // Cancelling coin select after a paid purchase keeps the view open, unlike the unpaid
        // case, where cancel reports a user cancel.
        Sdk.navigate(c.get(), "app://coin_select_callback?cancel=1");
        assertFalse(c.get().isFinishing());
        pageFinished(c, COIN_URL);
        assertTrue(unconsumed().isEmpty());
        close(c);
        assertEquals("[onSuccessPayment[]]", reports());
    }

    @Test
    public void itemByCoinConsumesBoughtCoinsThenClosesTransactionAndLoadsCompletePage() throws Exception {
        // With type 10 the coin post carries TX1. item_confirm then closes TX1, loads the item
        // complete url with ?transaction_id=TX1 and clears the stored options for TX1.
        ActivityController<SnwNdkPaymentActivity> c = open(10, false);
        SnwPurchase.setNextPurchaseResult(SnwPurchase.Result.Success);
        Sdk.navigate(c.get(), COIN_SELECT);
        String token = unconsumed().keySet().iterator().next();
        assertEquals(COIN_URL + " coin.100," + pkg + "," + token + ",3 TX1", lastPost());
        pageFinished(c, COIN_URL);
        assertTrue(unconsumed().isEmpty());
        // This test treats 201 as success; the next test expects 409 to be reported as "409, close
        // transaction failed".
        NativeHost.closeTransactionStatus = 201;
        SnwNdkValue.getInstance().storePaymentOptions("TX1", "options");
        assertTrue(Sdk.navigate(c.get(), "app://item_confirm_callback"));
        assertEquals("[closeTransaction[TX1]]", NativeHost.calls("closeTransaction").toString());
        assertEquals(ITEM_URL + "?transaction_id=TX1", shadowOf(Sdk.webView(c.get())).getLastLoadedUrl());
        close(c);
        assertEquals("[onSuccessPayment[]]", reports());
        assertEquals("", SnwNdkValue.getInstance().getPaymentOptions("TX1"));
    }

    @Test
    public void failedCloseTransactionIsReportedOnceAndCloses() {
        NativeHost.closeTransactionStatus = 409;
        ActivityController<SnwNdkPaymentActivity> c = open(10, false);
        Sdk.navigate(c.get(), "app://item_confirm_callback");
        assertReportedOnce(c, "409, close transaction failed");
    }

    @Test
    public void itemByBillingPurchasesWithTransactionIdThenChecksReceipt() throws Exception {
        // Type 0 buys the item itself: the transaction id becomes the purchase's extra data, and
        // the receipt goes to checkReceipt instead of a page post.
        ActivityController<SnwNdkPaymentActivity> c = open(0, false);
        SnwPurchase.setNextPurchaseResult(SnwPurchase.Result.Success);
        assertTrue(Sdk.navigate(c.get(), "app://item_confirm_callback"));
        SnwPurchase.PurchaseData paid = unconsumed().values().iterator().next();
        assertEquals("TX1", paid.GetExtraData1());
        assertEquals("[checkReceipt[" + pkg + ", gem.10, " + paid.GetPurchaseToken() + ", TX1]]", reports());
        assertTrue(ShadowPostingWebView.posts.isEmpty());
    }

    @Test
    public void unpaidPurchaseUnlocksThePageReportsNothingAndCancelReportsUserCancel() throws Exception {
        // Both cancel forms, cancel=1 and an empty cancel=, report a user cancel. Without
        // setNextPurchaseResult, COIN_SELECT is expected to report nothing.
        String[][] cases = {{"99", "app://coin_select_callback?cancel=1"}, {"10", "app://item_confirm_callback?cancel="}};
        for (String[] k : cases) {
            setUp();
            ActivityController<SnwNdkPaymentActivity> c = open(Integer.parseInt(k[0]), false);
            Sdk.navigate(c.get(), COIN_SELECT);
            assertEquals("[]", reports());
            assertTrue(Sdk.navigate(c.get(), k[1]));
            assertReportedOnce(c, "0, canceled by user.");
        }
    }

    @Test
    public void unconsumedPurchaseIsRecoveredByItsPayload() throws Exception {
        // An unconsumed purchase whose payload is a transaction id is checked for restore when the
        // view opens, and its id is stored. A payload starting with coin_ is posted to the coin
        // url instead and consumed once that page finishes.
        unconsumed().put("T-ITEM", new SnwPurchase.PurchaseData("gem.10", "T-ITEM", "TX9"));
        open(999, false);
        assertEquals("[checkReceiptForRestore[" + pkg + ", gem.10, T-ITEM, TX9]]", reports());
        assertEquals("TX9", SnwNdkValue.getInstance().getTransactionId());

        setUp();
        unconsumed().put("T-COIN", new SnwPurchase.PurchaseData("coin.100", "T-COIN", "coin_1"));
        ActivityController<SnwNdkPaymentActivity> c = open(999, false);
        assertEquals(COIN_URL + " coin.100," + pkg + ",T-COIN,3 -", lastPost());
        assertEquals(1, unconsumed().size());
        pageFinished(c, COIN_URL);
        assertTrue(unconsumed().isEmpty());
        close(c);
        assertEquals("[callWebViewCloseCallback[]]", reports());
    }

    @Test
    public void purchaseIsRefusedBeforeBillingAndForLimitedUserWithPendingItems() throws Exception {
        SnwNdkValue.getInstance().setAuthCode(null);
        ActivityController<SnwNdkPaymentActivity> c = open(99, false);
        Sdk.navigate(c.get(), COIN_SELECT);
        assertReportedOnce(c, "999, error billing client is null.");

        setUp();
        // With limitPendingUser true, a single leftover unconsumed purchase is enough to refuse
        // the purchase with code 11.
        unconsumed().put("T-OLD", new SnwPurchase.PurchaseData("coin.100", "T-OLD", "coin_1"));
        c = open(99, true);
        Sdk.navigate(c.get(), COIN_SELECT);
        assertReportedOnce(c, "11, pending items remain.");
    }

    @Test
    public void billingErrorsAreReportedOnceAndClose() throws Exception {
        // Each billing result maps to its own code and message; every case reruns setUp and opens
        // a fresh view.
        Object[][] cases = {
            {SnwPurchase.Result.Error_PurchaseItemUnavailable, "1, item is unavailable."},
            {SnwPurchase.Result.Error_PurchasePending, "10, purchase is pending."},
            {SnwPurchase.Result.Error_Other, "999, in app billing purchase error."}};
        for (Object[] k : cases) {
            setUp();
            ActivityController<SnwNdkPaymentActivity> c = open(99, false);
            SnwPurchase.setNextPurchaseResult((SnwPurchase.Result) k[0]);
            Sdk.navigate(c.get(), COIN_SELECT);
            assertReportedOnce(c, (String) k[1]);
        }
    }

    @Test
    public void missingCompleteUrlsAreReportedOnce() throws Exception {
        // Without coin_complete_url nothing is posted, and the failure shows up after close.
        NativeHost.commonSettings.remove("coin_complete_url");
        ActivityController<SnwNdkPaymentActivity> c = open(99, false);
        SnwPurchase.setNextPurchaseResult(SnwPurchase.Result.Success);
        Sdk.navigate(c.get(), COIN_SELECT);
        assertTrue(ShadowPostingWebView.posts.isEmpty());
        close(c);
        assertEquals("[onFailurePayment[999, item complete url does not exist.]]", reports());

        setUp();
        NativeHost.commonSettings.remove("item_complete_url");
        NativeHost.closeTransactionStatus = 201;
        c = open(10, false);
        Sdk.navigate(c.get(), "app://item_confirm_callback");
        assertReportedOnce(c, "999, item confirm url is not found.");
    }

    @Test
    public void coinPurchaseThroughMypageClosesWithTheGenericCallback() {
        // With no payment type, a coin purchase still posts to the coin url, but closing sends the
        // generic close callback instead of a payment result.
        ActivityController<SnwNdkPaymentActivity> c = open(-1, false);
        SnwPurchase.setNextPurchaseResult(SnwPurchase.Result.Success);
        Sdk.navigate(c.get(), COIN_SELECT);
        assertEquals(COIN_URL, ShadowPostingWebView.posts.get(0)[0]);
        close(c);
        assertEquals("[callWebViewCloseCallback[]]", reports());
    }

    @Test
    public void coinPurchaseThroughMypageIsConsumedAfterARestart() throws Exception {
        ActivityController<SnwNdkPaymentActivity> c = open(-1, false);
        SnwPurchase.setNextPurchaseResult(SnwPurchase.Result.Success);
        Sdk.navigate(c.get(), COIN_SELECT);
        // A pause, stop and restart between the post and the page finishing must not lose the
        // pending consumption.
        c.pause().stop().restart().resume();
        pageFinished(c, COIN_URL);
        assertTrue(unconsumed().isEmpty());
        assertTrue(Sdk.navigate(c.get(), "app://coin_select_callback?cancel=1"));
        assertTrue(c.get().isFinishing());
    }
}
