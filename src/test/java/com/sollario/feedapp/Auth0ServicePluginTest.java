package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import io.flutter.embedding.engine.DartSide;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Auth0ServicePluginTest {
    @Test
    public void servesCallsOnceAnActivityIsAttachedAndAgainAfterAConfigChange() {
        DartSide dart = new DartSide();
        Auth0ServicePlugin plugin = new Auth0ServicePlugin();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), dart));
        Map<String, String> init = Map.of("auth0clientid", "client", "auth0domain", "feedapp.example.com");
        assertFalse(dart.call("Auth0SDK", "init", init).answered);

        plugin.onAttachedToActivity(() -> activity);
        assertEquals(true, dart.call("Auth0SDK", "init", init).value);

        plugin.onDetachedFromActivityForConfigChanges();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onReattachedToActivityForConfigChanges(() -> recreated);
        assertEquals(true, dart.call("Auth0SDK", "init", init).value);
    }

    @Test
    public void initAnswersTrueAndBuildsTheClientOnlyWithClientIdAndDomain() {
        FlutterHost host = new FlutterHost();
        assertEquals(true, host.call("init", "auth0scheme", host.scheme).value);
        assertEquals("IOException encountered", host.call("hasValidCredentials").errorCode);

        assertEquals(true, host.init().value);
        assertEquals(Map.of("hasValidCredentials", "false"), host.call("hasValidCredentials").value);
    }

    @Test
    public void withNothingStoredTheCredentialsAreNotValid() {
        FlutterHost host = new FlutterHost();
        host.init();
        assertEquals(Map.of("hasValidCredentials", "false"), host.call("hasValidCredentials").value);
        assertEquals(Map.of("hasValidCredentials", "false", "errorMessage", "No valid credentials found"),
                host.call("checkIfValidCredentials").value);
    }

    @Test
    public void aCallThatThrowsAnswersTheChannelErrorWithTheMethodsName() {
        DartSide.Answer answer = new FlutterHost().call("checkIfValidCredentials");
        assertEquals("IOException encountered", answer.errorCode);
        assertEquals("checkIfValidCredentials", answer.errorMessage);
    }

    @Test
    public void afterDetachingFromTheEngineNoEventReachesDart() throws Exception {
        FlutterHost host = new FlutterHost();
        host.init();
        // No browser is installed, so the logout fails at once and its event is posted.
        host.call("logoutWithAuth0", "auth0clientid", host.clientId, "auth0domain", host.domain,
                "auth0scheme", host.scheme);
        host.detachFromEngine();
        assertNull(host.next(100));
    }
}
