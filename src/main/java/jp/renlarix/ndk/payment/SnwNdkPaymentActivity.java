package jp.renlarix.ndk.payment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.renlarix.ndk.SnwNdkNativeConnector;
import jp.renlarix.ndk.SnwNdkValue;
import jp.renlarix.ndk.common.SnwNdkLog;
import jp.renlarix.ndk.webview.SnwNdkViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the shared web view activity with a payment client; all billing state below is per
 * activity instance and is touched from the WebView client, billing listeners and a background
 * task.
 */
public class SnwNdkPaymentActivity extends SnwNdkViewActivity {

    // payment type from intent
    public static final int INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING = 0;
    public static final int INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN = 10;
    public static final int INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_POINT = 20;
    /**
     * Besides coin top-up, this is the default paymentType at coin selection when the intent has
     * no type, and restorePurchase picks it for payloads that are empty or start with
     * PAYLOAD_PREFIX_COIN.
     */
    public static final int INTENT_VALUE_PAYMENT_TYPE_COIN = 99;
    /**
     * With this type, checkPendingItems restores the first cached unconsumed purchase as soon as
     * billing is initialized; restorePurchase then replaces the type with a coin or item type.
     */
    public static final int INTENT_VALUE_PAYMENT_TYPE_UNCONSUMED = 999;

    // response status
    public static final int STATUS_USER_CANCEL = 0;
    public static final int STATUS_ITEM_UNAVAILABLE = 1;
    /**
     * Sent when billing reports the purchase as pending rather than completed.
     */
    public static final int STATUS_PENDING_PURCHASE = 10;
    /**
     * Sent by purchase when limitPendingUser is set and the last unconsumed query found items.
     */
    public static final int STATUS_PENDING_ITEMS_REMAIN = 11;
    public static final int STATUS_REQUIRED_CHECK = 99;
    /**
     * Catch-all code for a missing billing client, missing purchase data, a missing complete URL,
     * a failed item-complete lookup and any other billing error.
     */
    public static final int STATUS_UNKNOWN = 999;

    // intent keys
    public static final String INTENT_KEY_PAYMENT_TYPE = "paymentType";
    /**
     * Read in onCreate and again on each onStart; when true, the next onPageFinished marks the
     * payment completed and consumes a coin token.
     */
    public static final String INTENT_KEY_PAYMENT_FINISHED = "isPaymentFinished";
    public static final String INTENT_KEY_TRANSACTION_ID = "transactionId";
    public static final String INTENT_KEY_PRODUCT_ID = "productId";
    /**
     * When true, purchase refuses to start while unconsumed purchases are known to exist.
     */
    public static final String INTENT_KEY_LIMIT_PENDING_USER = "limitPendingUser";

    // url callback for coin
    private static final String APP_COIN_SELECT_CALLBACK = "app://coin_select_callback";     // コイン選択
    private static final String APP_COIN_COMPLETE_CALLBACK = "app://coin_complete_callback"; // コイン購入完了

    // url callback for item
    private static final String APP_ITEM_CONFIRM_CALLBACK = "app://item_confirm_callback";   // アイテム確認
    private static final String APP_ITEM_COMPLETE_CALLBACK = "app://item_complete_callback"; // アイテム購入完了

    // common setting keys
    public static final String COMMON_SETTING_COIN_COMPLETE_URL = "coin_complete_url";
    public static final String COMMON_SETTING_ITEM_COMPLETE_URL = "item_complete_url";

    // purchase data
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_PRODUCT_ID = "productId";
    public static final String KEY_TRANSACTION_ID_FOR_WEB_PARAM = "transaction_id";
    public static final String KEY_CHECK_RESULT = "check_result";
    public static final String VALUE_CHECK_RESULT_OK = "OK";
    private static final String VALUE_CHECK_RESULT_NG = "NG";

    protected static final String KEY_APPLICATION_ID = "appid";

    // InAppBilling Error code
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    protected static final String KEY_CANCEL = "cancel";
    protected static final String KEY_RECEIPT_DATA = "receipt_data";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    /**
     * Prefix of the payload generated for coin purchases; restorePurchase uses it to tell coin
     * purchases from item purchases.
     */
    public static final String PAYLOAD_PREFIX_COIN = "coin_";
    static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";
    private static final String KEY_PURCHASE_TOKEN = "purchaseToken";
    private static final String KEY_PURCHASE_TOKEN_FOR_WEB_PARAM = "token";
    private static final String KEY_ITEM_ID = "item_id";
    private static final String KEY_PURCHASE_STATE = "purchaseState";
    private static final String KEY_ORDER_ID = "orderId";
    private static final String KEY_PURCHASE_TIME = "purchaseTime";

    /**
     * Limit for consecutive Error_ReconnectFailed results; with 3 the counter reaches 4 on the
     * fourth failure in a row and reconnecting stops, while Error_Disconnected resets it to 0.
     */
    private static final int BILLING_CONNECTION_RETRY_COUNT_MAX = 3;

    /**
     * -1 when the intent has no type; handleUrl and restorePurchase overwrite it, and onStart
     * re-reads the intent with the current value as default.
     */
    private int paymentType;
    /**
     * Set when coin selection happens without a payment type in the intent; closing then uses the
     * base close callback instead of reporting success or cancel.
     */
    private boolean isThroughMypage;
    /**
     * Set by onPageFinished once isPaymentFinished is true; at close it chooses onSuccessPayment
     * over a user-cancel failure.
     */
    private boolean isPaymentCompleted;

    /**
     * Created on the first finished page that is trusted and has an auth code, and terminated in
     * onDestroy; null until then.
     */
    private SnwPurchase snwPurchase = null;
    private int billingConnectionRetryCount = 0;
    /**
     * Holds the unconsumed list found for the unconsumed payment type; restorePurchase clears it
     * for coin restores.
     */
    private List unconsumedDataList = null;

    /**
     * Result of the last successful unconsumed query; stays false until a query has succeeded with
     * items.
     */
    private boolean isPendingItemExists = false;

    private boolean firstLoadFlg = true;
    /**
     * Set by the intent, by finishPurchase for coin top-up, or by FinishPurchaseItemTask when
     * closing returns 201; the next onPageFinished then treats the loaded page as the completion
     * page.
     */
    private boolean isPaymentFinished = false;
    /**
     * Once native code has been told the outcome, this keeps callWebViewCloseCallback from
     * reporting again.
     */
    private boolean isNotified = false;
    private boolean limitPendingUser = false;
    /**
     * Token of the last finished purchase, kept until consumePurchase clears it; also the trigger
     * for consumption in onPageFinished.
     */
    private String purchaseToken = null;
    /**
     * True while an unconsumed purchase is being restored; finishPurchase then uses
     * checkReceiptForRestore and FinishPurchaseItemTask neither records nor reports its result.
     */
    private boolean isRecovery = false;
    /**
     * While true, handleUrl swallows every navigation; purchase sets it, and a user cancel,
     * onActivityResult or a completion page load clears it.
     */
    private boolean untouchableFlg = false;

    /**
     * Runs native closeTransaction off the UI thread and then, on the UI thread, loads the
     * item-complete page or closes the view; the weak reference lets a destroyed activity be
     * collected, and each step returns early when it is gone.
     */
    private static class FinishPurchaseItemTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<SnwNdkPaymentActivity> contextRef;
        private String transactionId;

        @Override
        protected Void doInBackground(Void... voids) {
            SnwNdkPaymentActivity activity = contextRef.get();
            if (activity == null) {
                return null;
            }
            SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchaseItem transactionId : " + transactionId);

            // Only a result of 201 counts as a closed transaction; any other value is forwarded as
            // the failure code.
            int result = activity.closeTransaction(transactionId);
            SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchaseItem isRecovery : " + activity.isRecovery);
            // During recovery the result is neither stored in isPaymentFinished nor reported to
            // native code.
            if (!activity.isRecovery) {
                if (201 == result) {
                    activity.isPaymentFinished = true;
                } else {
                    // isNotified is set before the failure callback so the later close does not
                    // add a user-cancel report.
                    activity.isNotified = true;
                    activity.onFailurePayment(result, "close transaction failed");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            final SnwNdkPaymentActivity activity = contextRef.get();
            if (activity == null) {
                return;
            }
            // Example: a setting value u and transaction id T1 give the loaded URL
            // u?transaction_id=T1, whose load onPageFinished then treats as the completion page.
            if (activity.isPaymentFinished) {
                SnwNdkNativeConnector connector = SnwNdkNativeConnector.getInstance();
                String url = connector.getFirstCommonSetting(COMMON_SETTING_ITEM_COMPLETE_URL);
                if (url == null || url.isEmpty()) {
                    activity.isNotified = true;
                    activity.onFailurePayment(STATUS_UNKNOWN, "item confirm url is not found.");
                    activity.finishWebView();
                } else {
                    url += "?transaction_id=" + transactionId;
                    activity.webView.loadUrl(url);
                }
            } else if (!activity.isRecovery) {
                activity.finishWebView();
            }
        }

        FinishPurchaseItemTask(SnwNdkPaymentActivity activity, String transactionId) {
            this.contextRef = new WeakReference<>(activity);
            this.transactionId = transactionId;
        }
    }

    /**
     * Uses the payment client only for trusted URLs; the url extra is read through getExtras
     * without a null check, so the intent must carry extras.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView() {
        SnwNdkLog.d("setupWebView for PaymentView");

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);               // JavaScript有効化
        webView.getSettings().setUseWideViewPort(true);                 // override width
        webView.getSettings().setLoadWithOverviewMode(true);            // override height
        webView.getSettings().setBuiltInZoomControls(false);            // disable zoom
        webView.getSettings().setDomStorageEnabled(true);               // enable localStorage
        // Passing false clears only the in-memory cache; disk cache files stay.
        webView.clearCache(false);                                      // キャッシュクリア
        setWebViewChromeClient(webView);
        setContentView(webView);

        // Either condition attaches untrustedClient instead of paymentViewClient, so handleUrl and
        // the billing setup in onPageFinished do not run for this view.
        boolean isForceUntrustedDomain = getIntent().getBooleanExtra("isForceUntrustedDomain", false);
        boolean trustedDomain = SnwNdkViewActivity.isTrustedDomain(getIntent().getExtras().getString("url"));
        if (isForceUntrustedDomain || !trustedDomain) {
            // untrusted
            webView.setWebViewClient(untrustedClient);
            untrustedActivity = this;
            // The forced flag is cleared only when the URL itself is untrusted; a forced view of a
            // trusted URL keeps the flag in the intent.
            if (!trustedDomain) {
                getIntent().putExtra("isForceUntrustedDomain", false);
            }
        } else {
            // trusted
            webView.setWebViewClient(paymentViewClient);
            trustedActivity = this;
        }
    }

    /**
     * paymentType and isPaymentFinished are read from the intent again on every start; without
     * an extra, the values set by handleUrl or finishPurchase stay.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        paymentType = intent.getIntExtra(INTENT_KEY_PAYMENT_TYPE, paymentType);
        SnwNdkLog.d("paymentType : " + paymentType);
        isPaymentFinished = intent.getBooleanExtra(INTENT_KEY_PAYMENT_FINISHED, isPaymentFinished);
    }

    /**
     * The intent is read before super.onCreate, so the flags already hold intent values while the
     * base creation runs; -1 marks a missing payment type.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        paymentType = intent.getIntExtra(INTENT_KEY_PAYMENT_TYPE, -1);
        isThroughMypage = false;
        isPaymentFinished = intent.getBooleanExtra(INTENT_KEY_PAYMENT_FINISHED, false);
        isPaymentCompleted = false;
        limitPendingUser = intent.getBooleanExtra(INTENT_KEY_LIMIT_PENDING_USER, false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity result unlocks the page so navigation is accepted again.
        untouchableFlg = false;
    }

    @Override
    protected void onDestroy() {
        // Releases the billing client created in onPageFinished before the base teardown.
        if (snwPurchase != null) {
            snwPurchase.Terminate();
            snwPurchase = null;
        }
        super.onDestroy();
    }

    @Override
    protected void callWebViewCloseCallback() {
        // Reports at most once: recovery or mypage entry defers to the base callback, otherwise
        // isPaymentCompleted chooses success or user cancel. Example: coin type, no recovery,
        // completion page never loaded, so onFailurePayment(0, "canceled by user.") is sent.
        if (!isNotified) {
            switch (paymentType) {
                case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING:
                case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN:
                case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_POINT:
                case INTENT_VALUE_PAYMENT_TYPE_COIN:
                    SnwNdkLog.d("isPaymentCompleted : " + isPaymentCompleted);

                    if (isRecovery || isThroughMypage) {
                        super.callWebViewCloseCallback();
                    } else {
                        if (isPaymentCompleted) {
                            onSuccessPayment();
                        } else {
                            onFailurePayment(STATUS_USER_CANCEL, "canceled by user.");
                        }
                    }

                    // Coin top-up has no item transaction, so only the three item types remove the
                    // payment options stored under the intent's transaction id.
                    if (paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING
                            || paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_POINT
                            || paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN) {
                        String transactionId = getIntent().getStringExtra(INTENT_KEY_TRANSACTION_ID);
                        SnwNdkValue.getInstance().removePaymentOptions(transactionId);
                    }

                    break;
                // Unset types (-1) and the unconsumed type fall through to the base close
                // callback.
                default:
                    super.callWebViewCloseCallback();
            }
        }
    }

    /**
     * Uses the transaction id kept in SnwNdkValue, which handleUrl stores at item confirmation,
     * not the intent extra.
     */
    public void finishPurchaseItem() {
        SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchaseItem start");
        String transactionId = SnwNdkValue.getInstance().getTransactionId();
        new FinishPurchaseItemTask(this, transactionId).execute();
    }

    /**
     * Native call returning a status code; FinishPurchaseItemTask calls it on a background thread.
     */
    public native int closeTransaction(String transactionId);

    /**
     * Sets isNotified before closing; true makes any later callWebViewCloseCallback report
     * nothing.
     */
    protected boolean finishWebView(boolean isNotified) {
        this.isNotified = isNotified;
        return finishWebView();
    }

    /**
     * Native receipt check for app-billing item purchases; finishPurchase uses the restore variant
     * below when isRecovery is set.
     */
    public native void checkReceipt(Activity activity, String packageName, String productId, String token, String transactionId);

    public native void checkReceiptForRestore(Activity activity, String packageName, String productId, String token, String transactionId);

    public native void onSuccessPayment();

    /**
     * Every call outside callWebViewCloseCallback sets isNotified first, so the close callback
     * does not report a second outcome.
     */
    public native void onFailurePayment(int code, String message);

    private void purchase(String productId, String transactionId) {
        SnwNdkLog.d("SnwNdkPaymentActivity: purchase sequence started");
        // Set first; the early-return paths below close the view rather than clearing it.
        untouchableFlg = true;

        // SnwPurchase初期化完了チェック
        if (snwPurchase == null) {
            isNotified = true;
            onFailurePayment(STATUS_UNKNOWN, "error billing client is null.");
            finishWebView();
            return;
        }

        // 保留中アイテム存在チェック：制限ユーザの場合
        if (limitPendingUser) {
            // isPendingItemExists comes from checkPendingItems after initialization; if that query
            // has not finished yet it is still false and the purchase proceeds.
            if (isPendingItemExists) {
                SnwNdkLog.d("SnwNdkPaymentActivity: pending items remain.");
                isNotified = true;
                onFailurePayment(STATUS_PENDING_ITEMS_REMAIN, "pending items remain.");
                finishWebView();
                return;
            }
        }

        // Coin selection passes null, so coin purchases get a payload such as coin_ followed by a
        // random UUID, which restorePurchase later recognises by its prefix.
        if (transactionId == null) {
            transactionId = PAYLOAD_PREFIX_COIN + UUID.randomUUID().toString();
        }
        snwPurchase.Purchase(productId, false, transactionId, null, new SnwPurchase.PurchaseListener() {
            @Override
            public void onPurchased(final SnwPurchase.Result result, final SnwPurchase.PurchaseData data) {
                // The branches touch the WebView and the activity, so each result is handled on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == SnwPurchase.Result.Success) {
                            SnwNdkLog.d("SnwNdkPaymentActivity#onPurchased succeeded.");
                            finishPurchase(data);
                        } else if (result == SnwPurchase.Result.Error_PurchaseCancelled) {
                            SnwNdkLog.d("SnwNdkPaymentActivity#onPurchased canceled by user.");
                            // A user cancel only unlocks the page so another choice can be made;
                            // nothing is reported now, and a later close may report
                            // STATUS_USER_CANCEL.
                            untouchableFlg = false;
                        } else if (result == SnwPurchase.Result.Error_PurchaseItemUnavailable) {
                            SnwNdkLog.d("SnwNdkPaymentActivity#onPurchased item is unavailable.");
                            isNotified = true;
                            onFailurePayment(STATUS_ITEM_UNAVAILABLE, "item is unavailable.");
                            finishWebView();
                        } else if (result == SnwPurchase.Result.Error_PurchasePending) {
                            SnwNdkLog.d("SnwNdkPaymentActivity#onPurchased purchase is pending.");
                            isNotified = true;
                            onFailurePayment(STATUS_PENDING_PURCHASE, "purchase is pending.");
                            finishWebView();
                        } else {
                            SnwNdkLog.d("SnwNdkPaymentActivity#onPurchased error. code = " + result.name());
                            isNotified = true;
                            onFailurePayment(STATUS_UNKNOWN, "in app billing purchase error.");
                            finishWebView();
                        }
                    }
                });
            }
        });
    }

    /**
     * Consumes the stored token once; the token is cleared as soon as the request is issued,
     * whether or not the client exists, so a repeat call does nothing and the consume result is
     * only logged.
     */
    public void consumePurchase() {
        if (purchaseToken != null && !purchaseToken.isEmpty()) {
            // check from local.
            if (snwPurchase != null) {
                snwPurchase.Consume(purchaseToken, false, new SnwPurchase.ConsumeListener() {
                    @Override
                    public void onConsumed(SnwPurchase.Result result, String purchaseToken) {
                        if (result == SnwPurchase.Result.Success) {
                            SnwNdkLog.d("SnwNdkPaymentActivity: snwPurchase.Consume succeeded. token = " + purchaseToken);
                        } else {
                            SnwNdkLog.d("SnwNdkPaymentActivity: snwPurchase.Consume failed. token = " + purchaseToken + ", errorCode=" + result.name());
                        }
                    }
                });
            } else {
                SnwNdkLog.d("SnwNdkPaymentActivity#consumePurchase failed. snwPurchase is null.");
            }
            purchaseToken = null;
        }
    }

    /**
     * snwPurchase must already exist; the call in the initialize callback satisfies this.
     */
    public void checkPendingItems() {
        snwPurchase.QueryUnconsumedFromCache(false, new SnwPurchase.QueryUnconsumedListener() {
            @Override
            public void onQueriedUnconsumed(SnwPurchase.Result result, List unfinishedList, List unconsumedList) {
                String message;
                if (result == SnwPurchase.Result.Success) {
                    // Only the unconsumed list counts; the unfinished list is not inspected.
                    isPendingItemExists = unconsumedList != null && unconsumedList.size() > 0;
                    message = "SnwNdkPaymentActivity: pending items = " + (isPendingItemExists ? "found." : "not found.");
                    // Posting through the WebView runs the restore on the UI thread, where
                    // finishPurchase loads pages; only the first cached purchase is restored here.
                    if (paymentType == INTENT_VALUE_PAYMENT_TYPE_UNCONSUMED && isPendingItemExists) {
                        unconsumedDataList = unconsumedList;
                        isRecovery = true;
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                restorePurchase((SnwPurchase.PurchaseData) unconsumedList.get(0));
                            }
                        });
                    }
                } else {
                    message = "SnwNdkPaymentActivity: query unconsumed item failed. errorCode = " + result.name();
                    SnwNdkLog.d(message);
                    message = "SnwNdkPaymentActivity: isPendingItemExists is set [false].";
                }
                SnwNdkLog.d(message);
            }
        });
    }

    /**
     * Routes a completed purchase by paymentType: coin flows POST a JSON receipt to the
     * coin-complete page, app-billing items go to native receipt checking, and other types only
     * keep the token.
     */
    private void finishPurchase(final SnwPurchase.PurchaseData data) {
        if (data == null) {
            isNotified = true;
            onFailurePayment(STATUS_UNKNOWN, "purchase data not found.");
            finishWebView();
            return;
        }
        SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchase data = " + data.toString());

        final String packageName = getPackageName();
        final String productId = data.GetProductId();
        // Stored for consumePurchase, which runs when a later page finishes loading.
        purchaseToken = data.GetPurchaseToken();
        switch (paymentType) {
            case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN:
            case INTENT_VALUE_PAYMENT_TYPE_COIN:
                SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchase finished purchase coin...");

                String params;
                final Map<String, String> purchaseData = new HashMap<>();
                purchaseData.put(KEY_PRODUCT_ID, productId);
                purchaseData.put(KEY_PACKAGE_NAME, packageName);
                purchaseData.put(KEY_PURCHASE_TOKEN_FOR_WEB_PARAM, purchaseToken);

                // param
                try {
                    // Example body:
                    // {"receipt_data":{"productId":P,"packageName":N,"token":T},"transaction_id":X},
                    // where transaction_id is added only for item by coin and X is the intent's
                    // transaction id.
                    JSONObject json = new JSONObject(purchaseData);
                    JSONObject param = new JSONObject();
                    param.accumulate(KEY_RECEIPT_DATA, json);
                    if (paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN) {
                        Bundle bundle = getIntent().getExtras();
                        String transactionId = bundle.getString(INTENT_KEY_TRANSACTION_ID);
                        param.accumulate(KEY_TRANSACTION_ID_FOR_WEB_PARAM, transactionId);
                    }
                    params = param.toString();
                    SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchase params=" + params);
                } catch (JSONException e) {
                    SnwNdkLog.d("SnwNdkPaymentActivity#finishPurchase purchase error.", e.getMessage());
                    // A JSON failure only logs and returns, so nothing is posted or reported from
                    // here.
                    return;
                }

                // finish post coin API.
                String url = SnwNdkNativeConnector.getInstance().getFirstCommonSetting(COMMON_SETTING_COIN_COMPLETE_URL);
                if (url == null || url.isEmpty()) {
                    isNotified = true;
                    onFailurePayment(STATUS_UNKNOWN, "item complete url does not exist.");
                    return;
                }

                // Only coin top-up marks the payment finished here; item by coin is consumed
                // through its own branch in onPageFinished once the posted page loads.
                if (paymentType == INTENT_VALUE_PAYMENT_TYPE_COIN) {
                    isPaymentFinished = true;
                }

                try {
                    // getBytes with a charset name declares UnsupportedEncodingException; the
                    // catch falls back to the platform default charset.
                    webView.postUrl(url, params.getBytes("UTF-8"));  // JSON文字列をPOST
                } catch (UnsupportedEncodingException e) {
                    webView.postUrl(url, params.getBytes());
                }
                break;
            case INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING:
                SnwNdkLog.d("finished purchase item...");
                // The transaction id comes from the purchase's first extra data and is stored in
                // SnwNdkValue before the native check runs.
                final String transactionId = data.GetExtraData1();
                SnwNdkValue snwValue = SnwNdkValue.getInstance();
                snwValue.storeTransactionId(transactionId);
                if (isRecovery) {
                    checkReceiptForRestore(this, packageName, productId, purchaseToken, transactionId);
                } else {
                    checkReceipt(this, packageName, productId, purchaseToken, transactionId);
                }
                break;
        }
    }

    /**
     * Decides the type of an unconsumed purchase from its payload, then finishes it as if just
     * bought. Example: payload coin_abc or empty gives coin top-up and drops the transaction id
     * extra; payload T1 gives item by app billing, checked through checkReceiptForRestore since
     * isRecovery is set.
     */
    private void restorePurchase(final SnwPurchase.PurchaseData data) {
        String extraData = data.GetExtraData1();
        if (!extraData.isEmpty() && !extraData.startsWith(SnwNdkPaymentActivity.PAYLOAD_PREFIX_COIN)) {
            // アイテム課金
            paymentType = INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING;
            SnwNdkLog.d("SnwNdkPaymentActivity: paymentType : item by billing");
        } else {
            // コイン購入
            paymentType = INTENT_VALUE_PAYMENT_TYPE_COIN;
            SnwNdkLog.d("SnwNdkPaymentActivity: paymentType : coin");
            // コイン復旧の場合はトランザクションID不要なので、インテントからも削除する
            getIntent().removeExtra(INTENT_KEY_TRANSACTION_ID);

            // 未処理アイテム情報をクリア
            unconsumedDataList = null;
        }
        finishPurchase(data);
    }

    // start of subclass
    protected class SnwNdkPaymentViewClient extends SnwNdkWebViewClient {

        /**
         * 「Android OS < 6」用のエラー受取処理
         *
         * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Reports every error received through this older callback, with no main-frame filter.
            SnwNdkLog.d("############# SnwNdkPaymentActivity$WebViewClient#onReceivedError(BeforeM) #############");
            handleReceivedError(errorCode, description, failingUrl);
        }

        /**
         * 「Android OS < 7」用のURL処理
         *
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SnwNdkLog.d("shouldOverrideUrlLoading(BeforeN) url = " + url);
            if (handleUrl(view, url)) return true;
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * 「Android OS >= 6」用のエラー受取処理
         *
         * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceError)
         */
        @TargetApi(23)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures close the view; subresource errors such as a failed image
            // are ignored.
            if (request.isForMainFrame()) {
                SnwNdkLog.d("############# SnwNdkPaymentActivity$WebViewClient#onReceivedError #############");
                handleReceivedError(error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        }

        /**
         * 「Android OS >= 7」用のURL処理
         *
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, android.webkit.WebResourceRequest)
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            SnwNdkLog.d("shouldOverrideUrlLoading url = " + url);
            if (handleUrl(view, url)) return true;
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Reports the error to native code through the connector and closes with isNotified set,
         * so no success or cancel report follows.
         */
        private void handleReceivedError(int errorCode, String description, String failingUrl) {
            SnwNdkLog.d(String.format(Locale.getDefault(), "errorCode : %d\ndescription : %s\nfailingUrl : %s", errorCode, description, failingUrl));
            SnwNdkNativeConnector.getInstance().callWebViewErrorCallback(errorCode, description);
            isNotified = true;
            finishWebView();
        }

        /**
         * Returns true when the URL is consumed by the app and false to let the base client handle
         * it. Example: a coin select callback with item_id=X and no cancel parameter calls
         * purchase(X, null).
         */
        private boolean handleUrl(WebView view, String url) {
            // 処理中は操作不能にする
            if (untouchableFlg) {
                SnwNdkLog.d("untouchable mode.");
                return true;
            }

            if (url.startsWith(APP_COIN_SELECT_CALLBACK)) {
                // コイン選択
                Uri uri = Uri.parse(url);
                if (uri.getQueryParameter(KEY_CANCEL) != null) {
                    finishWebView();
                    return true;
                }
                // -1 means the activity was opened without a payment type, which marks entry
                // through mypage before the type defaults to coin.
                if (paymentType == -1) {
                    isThroughMypage = true;
                }
                paymentType = getIntent().getIntExtra(INTENT_KEY_PAYMENT_TYPE, INTENT_VALUE_PAYMENT_TYPE_COIN);
                // コイン選択の場合は復旧ではない
                isRecovery = false;
                String itemId = uri.getQueryParameter(KEY_ITEM_ID);
                // purchase
                purchase(itemId, null);
                return true;
            } else if (url.startsWith(APP_COIN_COMPLETE_CALLBACK)) {
                // 公式側でコインを付与して完了した場合
                return finishWebView();
            } else if (url.startsWith(APP_ITEM_CONFIRM_CALLBACK)) {
                // アイテム選択
                Uri uri = Uri.parse(url);
                if (uri.getQueryParameter(KEY_CANCEL) != null) {
                    finishWebView();
                    return true;
                }
                // The type is read afresh from the intent; with -1 neither branch below runs, yet
                // the URL is still consumed.
                paymentType = getIntent().getIntExtra(INTENT_KEY_PAYMENT_TYPE, -1);
                String transactionId = getIntent().getStringExtra(INTENT_KEY_TRANSACTION_ID);
                SnwNdkValue snwValue = SnwNdkValue.getInstance();
                snwValue.storeTransactionId(transactionId);
                // アイテム選択の場合は復旧ではない
                isRecovery = false;
                // Item by coin only needs its transaction closed; item by app billing starts a
                // billing purchase with the product id and transaction id from the intent.
                if (paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN) {
                    finishPurchaseItem();  // close transaction
                } else if (paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING) {
                    String productId = getIntent().getStringExtra(INTENT_KEY_PRODUCT_ID);
                    purchase(productId, transactionId);
                }
                return true;
            } else if (url.startsWith(APP_ITEM_COMPLETE_CALLBACK)) {
                // 公式側でアイテムを付与して完了した場合
                finishWebView();
                return true;
            }

            // Any other URL, including ordinary pages, loads normally in the WebView.
            return false;
        }

        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Each finished page may create the billing client (once, on a trusted page with an
            // auth code) and then decides whether this load completes the payment.
            SnwNdkLog.d("onPageFinished : " + url);

            if (snwPurchase == null) {
                SnwNdkValue snwValue = SnwNdkValue.getInstance();
                // 信頼できるドメインであれば
                if (snwValue.getAuthCode() != null && isTrustedDomain(url)) {
                    // Initialization is asynchronous; checkPendingItems runs only after it
                    // succeeds, and a failed initialization is only logged.
                    snwPurchase = new SnwPurchase(SnwNdkPaymentActivity.this);
                    snwPurchase.Initialize(new SnwPurchase.InitializeListener() {
                        @Override
                        public void onInitialized(SnwPurchase.Result result) {
                            if (result == SnwPurchase.Result.Success) {
                                SnwNdkLog.d("SnwNdkPaymentActivity: SnwPurchase initialize succeeded.");
                                // 保留済チェック
                                checkPendingItems();
                            } else {
                                SnwNdkLog.d("SnwNdkPaymentActivity: SnwPurchase initialize failed.");
                            }
                        }

                        @Override
                        public void onConnectionError(SnwPurchase.Result result) {
                            // Error_Disconnected starts a fresh retry sequence,
                            // Error_ReconnectFailed counts toward the limit, and any other error
                            // stops reconnecting.
                            if (result == SnwPurchase.Result.Error_Disconnected) {
                                billingConnectionRetryCount = 0;
                            } else if (result == SnwPurchase.Result.Error_ReconnectFailed) {
                                billingConnectionRetryCount++;
                                if (billingConnectionRetryCount > BILLING_CONNECTION_RETRY_COUNT_MAX) {
                                    SnwNdkLog.d("SnwNdkPayment: SnwPurchase connection failed : retry count over.");
                                    return;
                                }
                            } else {
                                SnwNdkLog.d("SnwNdkPayment: SnwPurchase connection error occurred : " + result.name());
                                return;
                            }
                            // reconnect
                            snwPurchase.Reconnect();
                        }
                    });
                }
            }

            dismissProgressDialog();
            // A finished payment makes this load the completion page: the close callback will
            // report success, and non-app-billing tokens are consumed here.
            if(isPaymentFinished){
                SnwNdkLog.d("loading page after payment finished.");
                isPaymentCompleted = true;
                // アイテム課金以外の場合は消費
                if (paymentType != INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_APP_BILLING && purchaseToken != null) {
                    consumePurchase();  // 消費アイテムを消費
                }
            } else if(paymentType == INTENT_VALUE_PAYMENT_TYPE_ITEM_BY_COIN && purchaseToken != null){
                SnwNdkLog.d("loading page after payment finished.");
                consumePurchase();  // 消費アイテムを消費
            } else {
                // Any other load leaves untouchableFlg as it is.
                return;
            }
            untouchableFlg = false;
        }

        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SnwNdkLog.d("onPageStarted : " + url);

        }
    } // end of subclass

    /**
     * Created with the activity; setupWebView attaches it only for trusted, non-forced URLs.
     */
    private SnwNdkPaymentViewClient paymentViewClient = new SnwNdkPaymentViewClient();
}
