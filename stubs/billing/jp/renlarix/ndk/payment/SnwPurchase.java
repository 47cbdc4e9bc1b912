package jp.renlarix.ndk.payment;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the in-app billing client (Google Play's billing service, which is not served
 * here and is not rebuilt). Only the members SnwNdkPaymentActivity calls.
 * It answers unpaid: a purchase comes back Error_PurchaseCancelled unless a test's own call to
 * setNextPurchaseResult chose the next purchase's outcome. A paid purchase gets a fresh token and
 * stays unconsumed (QueryUnconsumedFromCache lists it) until Consume removes it.
 */
public class SnwPurchase {

    public enum Result {
        Success,
        Error_PurchaseCancelled,
        Error_PurchaseItemUnavailable,
        Error_PurchasePending,
        Error_Disconnected,
        Error_ReconnectFailed,
        Error_Other
    }

    public interface InitializeListener {
        void onInitialized(Result result);

        void onConnectionError(Result result);
    }

    public interface PurchaseListener {
        void onPurchased(Result result, PurchaseData data);
    }

    public interface ConsumeListener {
        void onConsumed(Result result, String purchaseToken);
    }

    public interface QueryUnconsumedListener {
        void onQueriedUnconsumed(Result result, List unfinishedList, List unconsumedList);
    }

    public static class PurchaseData {
        private final String productId;
        private final String purchaseToken;
        private final String extraData1;

        PurchaseData(String productId, String purchaseToken, String extraData1) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.extraData1 = extraData1;
        }

        public String GetProductId() { return productId; }

        public String GetPurchaseToken() { return purchaseToken; }

        public String GetExtraData1() { return extraData1; }

        @Override
        public String toString() {
            return "PurchaseData{productId=" + productId + ", purchaseToken=" + purchaseToken + ", extraData1=" + extraData1 + "}";
        }
    }

    /** The unconsumed purchases of the account, by token. */
    private static final Map<String, PurchaseData> unconsumed = new LinkedHashMap<>();
    private static Result nextPurchaseResult = Result.Error_PurchaseCancelled;

    private boolean connected = false;

    /**
     * For tests only: the outcome of the next purchase (Success makes it paid). Later purchases
     * answer unpaid again.
     */
    public static synchronized void setNextPurchaseResult(Result result) {
        nextPurchaseResult = result;
    }

    public SnwPurchase(Activity activity) {
    }

    public void Initialize(InitializeListener listener) {
        connected = true;
        listener.onInitialized(Result.Success);
    }

    public void Reconnect() {
        connected = true;
    }

    public void Terminate() {
        connected = false;
    }

    public void Purchase(String productId, boolean isSubscription, String extraData1, String extraData2, PurchaseListener listener) {
        Result result;
        PurchaseData data = null;
        synchronized (SnwPurchase.class) {
            result = connected ? nextPurchaseResult : Result.Error_Disconnected;
            nextPurchaseResult = Result.Error_PurchaseCancelled;
            if (result == Result.Success) {
                data = new PurchaseData(productId, UUID.randomUUID().toString(), extraData1);
                unconsumed.put(data.GetPurchaseToken(), data);
            }
        }
        listener.onPurchased(result, data);
    }

    public void Consume(String purchaseToken, boolean isSubscription, ConsumeListener listener) {
        Result result;
        synchronized (SnwPurchase.class) {
            result = unconsumed.remove(purchaseToken) != null ? Result.Success : Result.Error_Other;
        }
        listener.onConsumed(result, purchaseToken);
    }

    public void QueryUnconsumedFromCache(boolean isSubscription, QueryUnconsumedListener listener) {
        List<PurchaseData> list;
        synchronized (SnwPurchase.class) {
            list = new ArrayList<>(unconsumed.values());
        }
        listener.onQueriedUnconsumed(connected ? Result.Success : Result.Error_Disconnected, new ArrayList(), list);
    }
}
