/*
 * Each method only appends its name and arguments to NativeHost.calls, without the Activity
 * argument; closeTransaction returns NativeHost.closeTransactionStatus, which is 0 after reset.
 */
package nativehost;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import jp.renlarix.ndk.payment.SnwNdkPaymentActivity;

/**
 * STAND-IN for the native side of SnwNdkPaymentActivity (see NativeHost).
 */
@Implements(SnwNdkPaymentActivity.class)
public class ShadowSnwNdkPaymentActivity extends ShadowActivity {

    @Implementation
    protected int closeTransaction(String transactionId) {
        NativeHost.record("closeTransaction", transactionId);
        return NativeHost.closeTransactionStatus;
    }

    @Implementation
    protected void checkReceipt(Activity activity, String packageName, String productId, String token, String transactionId) {
        NativeHost.record("checkReceipt", packageName, productId, token, transactionId);
    }

    @Implementation
    protected void checkReceiptForRestore(Activity activity, String packageName, String productId, String token, String transactionId) {
        NativeHost.record("checkReceiptForRestore", packageName, productId, token, transactionId);
    }

    @Implementation
    protected void onSuccessPayment() {
        NativeHost.record("onSuccessPayment");
    }

    @Implementation
    protected void onFailurePayment(int code, String message) {
        NativeHost.record("onFailurePayment", code, message);
    }
}
