package com.sollario.feedapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.flutter.embedding.engine.DartSide;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Does what a Flutter app does with the plug-in, under Robolectric: its engine creates and
 * attaches it, its Dart code calls the "Auth0SDK" channel and hears the events that come back.
 */
public class FlutterHost {
    public final DartSide dart = new DartSide();
    public final Auth0ServicePlugin plugin = new Auth0ServicePlugin();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final String clientId = System.getProperty("auth0.clientId", "feedapp-client");
    public final String domain = System.getProperty("auth0.domain", "feedapp.example.com");
    public final String scheme = System.getProperty("auth0.scheme", "demo");
    private final FlutterPlugin.FlutterPluginBinding engine;
    private int heard;

    public FlutterHost() {
        engine = new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), dart);
        plugin.onAttachedToEngine(engine);
        plugin.onAttachedToActivity(() -> activity);
    }

    public void detachFromEngine() {
        plugin.onDetachedFromEngine(engine);
    }

    /** Sends a call from Dart, with arguments given as name, value, ...; prints the answer. */
    public DartSide.Answer call(String method, String... arguments) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < arguments.length; i += 2) {
            map.put(arguments[i], arguments[i + 1]);
        }
        DartSide.Answer answer = dart.call("Auth0SDK", method, map);
        System.out.println(method + " " + map.keySet() + " -> " + answer);
        return answer;
    }

    public DartSide.Answer init() {
        return call("init", "auth0clientid", clientId, "auth0domain", domain, "auth0scheme", scheme);
    }

    public MethodCall next() throws InterruptedException {
        return next(20000);
    }

    /** Waits for the next event that the plug-in sends to Dart, and prints it; null if none comes in time. */
    public MethodCall next(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (dart.received.size() > heard) {
                MethodCall event = dart.received.get(heard++);
                System.out.println("  event " + event.method + " " + event.arguments);
                return event;
            }
        }
        return null;
    }
}
