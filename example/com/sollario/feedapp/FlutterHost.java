package com.sollario.feedapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.flutter.embedding.engine.DartSide;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.AndroidKeyStore;
import stubs.Browser;
import stubs.Tenant;

/**
 * Does what a Flutter app does with the plug-in, under Robolectric: its engine creates and
 * attaches it, its Dart code calls the "Auth0SDK" channel and hears the events that come back.
 * The tenant, the browser and the AndroidKeyStore are the stand-ins in stubs/.
 */
public class FlutterHost {
    public final Tenant tenant;
    public final DartSide dart = new DartSide();
    public final Auth0ServicePlugin plugin = new Auth0ServicePlugin();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final String clientId = System.getProperty("auth0.clientId", "feedapp-client");
    public final String scheme = System.getProperty("auth0.scheme", "demo");
    private final FlutterPlugin.FlutterPluginBinding engine;
    private int heard;

    public FlutterHost() throws IOException, GeneralSecurityException {
        Security.addProvider(new AndroidKeyStore());
        tenant = new Tenant();
        Browser.install(activity);
        engine = new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), dart);
        plugin.onAttachedToEngine(engine);
        plugin.onAttachedToActivity(() -> activity);
    }

    public void detachFromEngine() {
        plugin.onDetachedFromEngine(engine);
    }

    /** Sends a call from Dart, with arguments given as name, value, ...; does not wait for an answer. */
    public DartSide.Answer call(String method, String... arguments) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < arguments.length; i += 2) {
            map.put(arguments[i], arguments[i + 1]);
        }
        System.out.println(method + " " + map.keySet());
        return dart.call("Auth0SDK", method, map);
    }

    /** Sends a call from Dart and waits for its answer, as Dart's await does; prints it. */
    public DartSide.Answer ask(String method, String... arguments) throws InterruptedException {
        DartSide.Answer answer = call(method, arguments);
        waitFor(() -> answer.answered, 20000);
        System.out.println("  answer " + answer);
        return answer;
    }

    public DartSide.Answer init() throws InterruptedException {
        return ask("init", "auth0clientid", clientId, "auth0domain", tenant.domain, "auth0scheme", scheme);
    }

    public MethodCall next() throws InterruptedException {
        return next(20000);
    }

    /** Waits for the next event that the plug-in sends to Dart, and prints it; null if none comes in time. */
    public MethodCall next(long millis) throws InterruptedException {
        if (!waitFor(() -> dart.received.size() > heard, millis)) {
            return null;
        }
        MethodCall event = dart.received.get(heard++);
        System.out.println("  event " + event.method + " " + event.arguments);
        return event;
    }

    /** The user at the browser page that the plug-in opened: signs in, or closes it with a null username. */
    public void browser(String username, String password) throws InterruptedException {
        if (!waitFor(() -> Browser.open(activity, username, password), 20000)) {
            throw new IllegalStateException("no browser page was opened");
        }
    }

    /** Runs the main looper, as Android does, until done or the time is up. */
    private static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }
}
