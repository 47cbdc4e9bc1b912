/*
 * Runs a request through the shared task base and hands the response body to native code as UTF-8
 * bytes instead of a string. The asynchronous path converts the string result inside callback and
 * passes the byte count alongside it. synchronizedExecute calls main() directly and returns a JSON
 * object whose "result" field holds those bytes as a number array.
 */
package jp.renlarix.ndk.asynctask;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnwNdkAsyncByteArrayTask extends SnwNdkAsyncTaskBase {

    private native void callback(int statusCode, byte[] result, int responseLength, String requestTag, String urlAndHeadersSerialized);

    public SnwNdkAsyncByteArrayTask(Context context, String url, String requestTag, String headersSerialized) {
        super(context, url, requestTag, headersSerialized);
    }

    @Override
    protected void callback(int statusCode, String result, String requestTag, String urlAndHeadersSerialized) {
        byte[] bytes = stringToByteArray(result);
        // A null or empty body reaches native code as a null array with length 0; "abc" arrives as
        // 3 bytes.
        this.callback(statusCode, bytes, bytes != null ? bytes.length : 0, requestTag, urlAndHeadersSerialized);
    }

    private byte[] stringToByteArray(String from) {
        // Empty and null input both map to null, so native code never receives a zero-length
        // array.
        if (from == null || from.isEmpty()) return null;

        try {
            return from.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is reported unsupported.
            return from.getBytes();
        }
    }

    public String synchronizedExecute() {
        String result = main();
        byte[] bytes = stringToByteArray(result);

         JSONObject obj = new JSONObject();
        try {
            obj.accumulate("statusCode", statusCode);
            // Each byte becomes a signed JSON number, so "é" (0xC3 0xA9) is written as [-61,-87].
            obj.accumulate("result", bytes != null ? new JSONArray(bytes) : null);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return obj.toString();
    }
}
