package nativehost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the native side (the game and the SDK's native core), which is a host program not
 * in this repo. The shadows beside this class answer the project's native methods: each call is
 * recorded here with its arguments, and the answers are what a run has set here, nothing more.
 */
public class NativeHost {

    public static class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    /** Every native call, in order. */
    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    /** The common settings that getFirstCommonSetting answers from. */
    public static final Map<String, String> commonSettings = new ConcurrentHashMap<>();
    /** What getAccessToken answers; null means the native side has no token. */
    public static volatile String accessToken = null;
    /** What closeTransaction answers. */
    public static volatile int closeTransactionStatus = 0;

    static void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    /** The recorded calls of one name, in order. */
    public static List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.name.equals(name)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    public static void reset() {
        calls.clear();
        commonSettings.clear();
        accessToken = null;
        closeTransactionStatus = 0;
    }
}
