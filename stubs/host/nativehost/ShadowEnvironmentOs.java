package nativehost;

import android.system.Os;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the process environment that the native security library writes for ErrReport:
 * under Robolectric Os.getenv gives null and Os.setenv does nothing, so this keeps them in a map.
 */
@Implements(Os.class)
public class ShadowEnvironmentOs {
    private static final Map<String, String> environment = new ConcurrentHashMap<>();

    @Implementation
    protected static String getenv(String name) {
        return environment.get(name);
    }

    @Implementation
    protected static void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !environment.containsKey(name)) {
            environment.put(name, value);
        }
    }

    @Implementation
    protected static void unsetenv(String name) {
        environment.remove(name);
    }
}
