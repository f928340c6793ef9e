/* Stand-in for Flutter's engine (not served by any registry here): only the members the plug-in uses. */
package io.flutter.plugin.common;

/** Carries channel traffic between the platform side and the Dart side. */
public interface BinaryMessenger {
    /** Sets (or, with null, removes) the handler that serves Dart's calls on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call from the platform side to Dart. */
    void invokeMethod(String channel, MethodCall call);
}
