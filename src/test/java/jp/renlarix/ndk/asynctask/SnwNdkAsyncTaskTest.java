/*
 * Runs the request tasks against a com.sun.net.httpserver server on a local port chosen by the
 * system. The handler records each request's headers in seen, answers /missing with 404 and
 * "gone", holds /gate until the released latch opens, and answers every other path with BODY.
 * Results of execute() are read from NativeHost's recorded callback calls, which await collects by
 * idling the main looper. Results of synchronizedExecute() are parsed from the JSON string it
 * returns.
 */
package jp.renlarix.ndk.asynctask;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nativehost.NativeHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GET requests for the native side against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SnwNdkAsyncTaskTest {
    /**
     * Contains a non-ASCII character, so UTF-8 decoding and byte counts are both exercised: é
     * takes two bytes, making 6 bytes for 5 characters.
     */
    private static final String BODY = "h\u00e9llo";
    /**
     * Holds the /gate handler until the test counts down, for at most five seconds; on timeout the
     * body is "blocked" instead of BODY.
     */
    private final CountDownLatch released = new CountDownLatch(1);
    /**
     * volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile Headers seen;
    private HttpServer server;
    private String base;
    private Activity activity;

    @Before
    public void start() throws Exception {
        NativeHost.reset();
        activity = Robolectric.buildActivity(Activity.class).get();
        // Port 0 lets the system pick a free port, so base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen = ex.getRequestHeaders();
            String path = ex.getRequestURI().getPath();
            boolean free = true;
            try {
                // Only /gate waits on the latch; any other path is answered at once.
                free = !path.equals("/gate") || released.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = (path.equals("/missing") ? "gone" : free ? BODY : "blocked").getBytes(UTF_8);
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void byteArrayExecuteRequestsOffTheUiThreadAndCallsBackWithBytesTagUrlAndHeaders() throws Exception {
        new SnwNdkAsyncByteArrayTask(activity, base + "/gate", "tag1", "{\"X-Token\":\"t1\"}").execute();
        // The gate opens right away, yet after 300 ms no callback is expected: onPostExecute is
        // posted to the main looper, which runs it only when await idles that looper.
        released.countDown();
        Thread.sleep(300);
        assertTrue(NativeHost.calls("SnwNdkAsyncByteArrayTask.callback").isEmpty());
        List<Object> args = await("SnwNdkAsyncByteArrayTask.callback");
        byte[] bytes = BODY.getBytes(UTF_8);
        assertEquals(200, args.get(0));
        // The byte-array callback gets the bytes and their length as separate arguments, followed
        // by the tag and the url/headers echo.
        assertArrayEquals(bytes, (byte[]) args.get(1));
        assertEquals(bytes.length, args.get(2));
        assertEquals("tag1", args.get(3));
        assertEquals("t1", seen.getFirst("X-Token"));
        JSONObject sent = new JSONObject((String) args.get(4));
        assertEquals(base + "/gate", sent.getString("url"));
        assertEquals("t1", sent.getJSONObject("headers").getString("X-Token"));
    }

    @Test
    public void receiptExecuteCallsBackWithBodyAndTagAsUrl() throws Exception {
        new SnwNdkAsyncReceiptTask(activity, base + "/ok", "tag2", null).execute();
        // The receipt callback gets the status, the body as text and the tag, with no url echo.
        assertEquals(Arrays.asList(200, BODY, "tag2"), await("SnwNdkAsyncReceiptTask.callback"));
    }

    @Test
    public void paymentExecuteCallsBackWithBodyAndPaymentFields() throws Exception {
        new SnwNdkAsyncPaymentTask(activity, base + "/ok", "tag3", "", 10, "coin_100", true).execute();
        // The payment task's extra constructor values, 10, "coin_100" and true, come back after
        // the body in the same order.
        assertEquals(Arrays.asList(200, BODY, 10, "coin_100", true), await("SnwNdkAsyncPaymentTask.callback"));
    }

    @Test
    public void synchronizedExecuteGivesStatusAndResultAsJson() throws Exception {
        JSONObject bytes = new JSONObject(new SnwNdkAsyncByteArrayTask(activity, base + "/ok", "t", null).synchronizedExecute());
        assertEquals(200, bytes.getInt("statusCode"));
        // The byte result arrives as a JSON array of numbers, and each number is cast back to byte
        // before the arrays are compared.
        JSONArray numbers = bytes.getJSONArray("result");
        byte[] expected = BODY.getBytes(UTF_8);
        byte[] got = new byte[numbers.length()];
        for (int i = 0; i < got.length; i++) {
            got[i] = (byte) numbers.getInt(i);
        }
        assertArrayEquals(expected, got);
        JSONObject receipt = new JSONObject(new SnwNdkAsyncReceiptTask(activity, base + "/ok", "t", "{\"X-A\":\"1\"}").synchronizedExecute());
        assertEquals(200, receipt.getInt("statusCode"));
        assertEquals(BODY, receipt.getString("result"));
        assertEquals("1", seen.getFirst("X-A"));
    }

    @Test
    public void errorStatusKeepsItsBody() throws Exception {
        // A 404 is not treated as a failure: the real status is kept and the error body is
        // returned as the result.
        JSONObject json = new JSONObject(new SnwNdkAsyncReceiptTask(activity, base + "/missing", "t", null).synchronizedExecute());
        assertEquals(404, json.getInt("statusCode"));
        assertEquals("gone", json.getString("result"));
    }

    @Test
    public void refusedConnectionOrBadHeadersGiveRequestFailedAndNoResult() throws Exception {
        int port;
        // Binds a socket and then closes it, leaving a port with nothing listening, so the
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + port + "/ok";
        new SnwNdkAsyncByteArrayTask(activity, refused, "tag4", null).execute();
        List<Object> args = await("SnwNdkAsyncByteArrayTask.callback");
        // A refused connection gives status -1, a null result and a length of 0, while the tag is
        // still passed through.
        assertEquals(Arrays.asList(-1, null, 0, "tag4"), args.subList(0, 4));
        assertEquals(refused, new JSONObject((String) args.get(4)).getString("url"));
        JSONObject json = new JSONObject(new SnwNdkAsyncReceiptTask(activity, refused, "t", null).synchronizedExecute());
        assertEquals(SnwNdkAsyncTaskBase.STATUS_REQUEST_FAILED, json.getInt("statusCode"));
        assertTrue(json.isNull("result"));
        seen = null;
        // Headers that are not JSON fail before the request is sent, so seen stays null.
        json = new JSONObject(new SnwNdkAsyncReceiptTask(activity, base + "/ok", "t", "not json").synchronizedExecute());
        assertEquals(-1, json.getInt("statusCode"));
        assertTrue(json.isNull("result"));
        assertNull(seen);
    }

    private static List<Object> await(String name) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds in all, idling the main looper each
        // round so posted callbacks get to run.
        for (int i = 0; i < 500 && NativeHost.calls(name).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<NativeHost.Call> calls = NativeHost.calls(name);
        // Exactly one call is expected; a second one would mean the callback fired twice.
        assertEquals(1, calls.size());
        return calls.get(0).args;
    }
}
