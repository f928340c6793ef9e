/* Stand-in for Flutter's engine (not served by any registry here): the messenger it hands plug-ins, seen from the Dart side. */
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the handler that each channel sets, hands Dart's calls to it, and keeps the calls that
 * the platform side sends to Dart, in the order they arrive.
 */
public class DartSide implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public final List<MethodCall> received = new CopyOnWriteArrayList<>();

    /** The answer to one call, which may come from another thread; none while no handler serves the channel. */
    public static class Answer implements MethodChannel.Result {
        public volatile boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            answered = true;
        }

        @Override
        public String toString() {
            return !answered ? "(no answer)" : errorCode != null ? "error " + errorCode + ": " + errorMessage : "" + value;
        }
    }

    /** Sends a call from Dart on the channel. */
    public Answer call(String channel, String method, Map<String, ?> arguments) {
        Answer answer = new Answer();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method, arguments), answer);
        }
        return answer;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, MethodCall call) {
        received.add(call);
    }
}
