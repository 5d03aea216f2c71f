// Stand-in for the host platform: application parameters (defaults in parameters.properties as <app>.<key>).
package kd.bos.servicehelper.parameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SystemParamServiceHelper {
    private static final Properties DEFAULTS = new Properties();
    private static final Map<String, Object> VALUES = new HashMap<>();

    static {
        try (InputStream in = SystemParamServiceHelper.class.getResourceAsStream("/parameters.properties")) {
            if (in != null) {
                DEFAULTS.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The value set for the app, else its default ("true"/"false" as Boolean), else null. */
    public static Object getAppParameter(String app, String key) {
        String name = app + "." + key;
        if (VALUES.containsKey(name)) {
            return VALUES.get(name);
        }
        String value = DEFAULTS.getProperty(name);
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
    }

    public static void setAppParameter(String app, String key, Object value) {
        VALUES.put(app + "." + key, value);
    }

    public static void reset() {
        VALUES.clear();
    }
}
