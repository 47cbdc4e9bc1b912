/*
 * Each task callback only appends its name and arguments to NativeHost.calls; Receipt and Payment
 * leave the Context argument out of the record.
 */
package nativehost;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.renlarix.ndk.asynctask.SnwNdkAsyncByteArrayTask;
import jp.renlarix.ndk.asynctask.SnwNdkAsyncPaymentTask;
import jp.renlarix.ndk.asynctask.SnwNdkAsyncReceiptTask;

/**
 * STAND-IN for the native callbacks of the asynctask classes (see NativeHost).
 */
public class ShadowAsyncTasks {

    @Implements(SnwNdkAsyncByteArrayTask.class)
    public static class ByteArray {
        @Implementation
        protected void callback(int statusCode, byte[] result, int responseLength, String requestTag, String urlAndHeadersSerialized) {
            NativeHost.record("SnwNdkAsyncByteArrayTask.callback", statusCode, result, responseLength, requestTag, urlAndHeadersSerialized);
        }
    }

    @Implements(SnwNdkAsyncReceiptTask.class)
    public static class Receipt {
        @Implementation
        protected void callback(Context context, int statusCode, String result, String url) {
            NativeHost.record("SnwNdkAsyncReceiptTask.callback", statusCode, result, url);
        }
    }

    @Implements(SnwNdkAsyncPaymentTask.class)
    public static class Payment {
        @Implementation
        protected void callback(Context context, int statusCode, String result, int paymentType, String productId, boolean limitPendingUser) {
            NativeHost.record("SnwNdkAsyncPaymentTask.callback", statusCode, result, paymentType, productId, limitPendingUser);
        }
    }
}
