/* Stand-in for Flutter's engine (not served by any registry here): only the members the plug-in uses. */
package io.flutter.plugin.common;

import java.util.Map;

/** A call from the Dart side: the method's name and its arguments, a map or null. */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<String, Object>) arguments).get(key);
    }
}
