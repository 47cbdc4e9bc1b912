/*
 * Runs a request through the shared task base and hands its outcome to native code. The result
 * arrives either through callback after execute() or as a JSON string returned from
 * synchronizedExecute().
 */
package jp.renlarix.ndk.asynctask;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SnwNdkAsyncReceiptTask extends SnwNdkAsyncTaskBase {

    private native void callback(Context context, int statusCode, String result, String url);

    public SnwNdkAsyncReceiptTask(Context context, String url, String requestTag, String headersSerialized) {
        super(context, url, requestTag, headersSerialized);
    }

    @Override
    protected void callback(int statusCode, String result, String requestTag, String urlAndHeadersSerialized) {
        this.callback(this.context, statusCode, result, requestTag);
    }

    public void execute() {
        super.execute();
    }

    public String synchronizedExecute() {
        // main() runs synchronously on the calling thread, and the status code it leaves in the
        // base field is read right after.
        String result = main();

         JSONObject obj = new JSONObject();
        // Any JSONException is ignored and whatever fields were accumulated so far are returned;
        // the byte-array task rethrows in the same case.
        try {
            obj.accumulate("statusCode", statusCode);
            obj.accumulate("result", result);
        } catch (JSONException e) {
        }
        return obj.toString();
    }
}
