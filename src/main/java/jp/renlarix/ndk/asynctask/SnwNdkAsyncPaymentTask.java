/*
 * Runs a request through the shared task base and forwards the status and body to native code. The
 * call also carries the context plus the payment type, product id and pending-user flag stored at
 * construction. The request tag and the URL and headers string supplied by the base are not
 * forwarded.
 */
package jp.renlarix.ndk.asynctask;

import android.app.Activity;
import android.content.Context;

import jp.renlarix.ndk.common.SnwNdkLog;

public class SnwNdkAsyncPaymentTask extends SnwNdkAsyncTaskBase {

    private native void callback(Context context, int statusCode, String result, int paymentType, String productId, boolean limitPendingUser);

    private int paymentType;
    private String productId;
    private boolean limitPendingUser;

    public SnwNdkAsyncPaymentTask(Activity activity, String url, String requestTag, String headersSerialized, int paymentType, String productId, boolean limitPendingUser) {
        super(activity, url, requestTag, headersSerialized);
        this.paymentType = paymentType;
        this.productId = productId;
        this.limitPendingUser = limitPendingUser;
    }

    @Override
    protected void callback(int statusCode, String result, String requestTag, String urlAndHeadersSerialized) {
        SnwNdkLog.d("SnwNdkAsyncPaymentTask#callback : " + result);
        // The context is the one held by the base, which here is the Activity passed to the
        // constructor.
        this.callback(this.context, statusCode, result, this.paymentType, this.productId, this.limitPendingUser);
    }

    public void execute() {
        super.execute();
    }
}
