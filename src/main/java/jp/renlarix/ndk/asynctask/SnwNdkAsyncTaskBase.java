/*
 * Performs a GET request for the native side and passes the outcome to a subclass's callback.
 * main() does the request on the calling thread and fills statusCode along the way. execute() runs
 * main() on an AsyncTask worker, then hands statusCode, the body, the tag and a JSON echo of the
 * url and headers to callback on the UI thread. The header JSON is parsed twice: once when
 * sending, and again when building that echo.
 */
package jp.renlarix.ndk.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import jp.renlarix.ndk.common.SnwNdkLog;

/**
 * A GET request for the native side. headersSerialized is a JSON object of header names to
 * values; null or empty means no headers.
 */
public abstract class SnwNdkAsyncTaskBase {

    /**
     * The status of a request that failed before any HTTP status came back.
     */
    public static final int STATUS_REQUEST_FAILED = -1;

    protected Context context;
    /**
     * Set by main() before it returns, to the HTTP status or to STATUS_REQUEST_FAILED; callback
     * reads it only after main() has finished.
     */
    protected int statusCode;
    private String url;
    private String requestTag;
    private String headersSerialized;

    public SnwNdkAsyncTaskBase(Context context, String url, String requestTag, String headersSerialized) {
        this.context = context;
        this.url = url;
        this.requestTag = requestTag;
        this.headersSerialized = headersSerialized;
    }

    protected abstract void callback(int statusCode, String result, String requestTag, String urlAndHeadersSerialized);

    /**
     * Runs the request on the calling thread. An error status still returns its body.
     */
    protected String main() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            JSONObject headers = headers();
            // Each key of the header object becomes one request property; null or empty
            // headersSerialized yields an empty object, so no extra headers are sent.
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                connection.setRequestProperty(key, headers.getString(key));
            }
            statusCode = connection.getResponseCode();
            // A status of 400 or higher reads the error stream, so a 404 still returns its body.
            // getErrorStream can give null, and that case returns "".
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? "" : read(in);
        } catch (IOException | JSONException e) {
            // Headers that are not JSON fail in headers() before getResponseCode sends anything,
            // so the server never sees the request; the caller gets a null result and status -1.
            SnwNdkLog.e("request failed : " + url + " : " + e);
            statusCode = STATUS_REQUEST_FAILED;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs main() off the UI thread, then the callback on the UI thread.
     */
    public void execute() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return main();
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread after doInBackground has returned, so the statusCode it
                // reads is the one main() set.
                callback(statusCode, result, requestTag, urlAndHeadersSerialized());
            }
        }.execute();
    }

    private JSONObject headers() throws JSONException {
        if (headersSerialized == null || headersSerialized.isEmpty()) {
            return new JSONObject();
        }
        return new JSONObject(headersSerialized);
    }

    private String urlAndHeadersSerialized() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("url", url);
            obj.put("headers", headers());
        } catch (JSONException e) {
            // If the headers don't parse, the echo still carries the url, because url was put
            // first; only the headers key is missing.
            SnwNdkLog.e("headers are not a JSON object : " + headersSerialized);
        }
        return obj.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
