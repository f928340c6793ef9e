/* Stand-in for Flutter's engine (not served by any registry here): only the members the plug-in uses. */
package io.flutter.plugin.common;

public class EventChannel {
    public interface EventSink {
    }
}
