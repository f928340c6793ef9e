/*
 * Checks the plug-in's channel answers and events through FlutterHost. It covers when calls are
 * served across Activity attach, detach and reattach, and what init needs. It also covers how
 * credential checks answer with nothing stored or no client built, that detaching from the engine
 * stops events, and what a password login gives and stores.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.flutter.embedding.engine.DartSide;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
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
        // DartSide runs the handler at once, so answered being false here means the plug-in gave
        // no answer while no Activity was attached.
        assertFalse(dart.call("Auth0SDK", "init", init).answered);

        plugin.onAttachedToActivity(() -> activity);
        // The value is read without waiting, so this answer comes back synchronously.
        assertEquals(true, dart.call("Auth0SDK", "init", init).value);

        // A configuration change drops the old Activity and hands over a new one, and calls must
        // still be answered afterwards.
        plugin.onDetachedFromActivityForConfigChanges();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onReattachedToActivityForConfigChanges(() -> recreated);
        assertEquals(true, dart.call("Auth0SDK", "init", init).value);
    }

    @Test
    public void initAnswersTrueAndBuildsTheClientOnlyWithClientIdAndDomain() throws Exception {
        FlutterHost host = new FlutterHost();
        // Init with only the scheme still answers true. With no client built, though, the
        // credential check then fails with the IOException error code.
        assertEquals(true, host.ask("init", "auth0scheme", host.scheme).value);
        assertEquals("IOException encountered", host.ask("hasValidCredentials").errorCode);

        assertEquals(true, host.init().value);
        assertEquals(Map.of("hasValidCredentials", "false"), host.ask("hasValidCredentials").value);
    }

    @Test
    public void withNothingStoredTheCredentialsAreNotValid() throws Exception {
        FlutterHost host = new FlutterHost();
        host.init();
        assertEquals(Map.of("hasValidCredentials", "false"), host.ask("hasValidCredentials").value);
        assertEquals(Map.of("hasValidCredentials", "false", "errorMessage", "No valid credentials found"),
                host.ask("checkIfValidCredentials").value);
    }

    @Test
    public void aCallThatThrowsAnswersTheChannelErrorWithTheMethodsName() throws Exception {
        // This host never ran init, so the check throws, and the error carries the method's name
        // as its message.
        DartSide.Answer answer = new FlutterHost().ask("checkIfValidCredentials");
        assertEquals("IOException encountered", answer.errorCode);
        assertEquals("checkIfValidCredentials", answer.errorMessage);
    }

    @Test
    public void afterDetachingFromTheEngineNoEventReachesDart() throws Exception {
        FlutterHost host = new FlutterHost();
        host.init();
        // The user closes the browser, so the logout fails at once and its event is posted.
        host.call("logoutWithAuth0", "auth0clientid", host.clientId, "auth0domain", host.tenant.domain,
                "auth0scheme", host.scheme);
        host.browser(null, null);
        host.detachFromEngine();
        // next idles the main looper for up to 100 ms, so anything queued before the detach would
        // have run by then; null means nothing reached Dart.
        assertNull(host.next(100));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPasswordLoginGivesAndStoresTheTenantsTokens() throws Exception {
        FlutterHost host = loggedIn("secret");
        MethodCall login = host.next();
        assertEquals("Auth0LoginSuccess", login.method);
        Map<String, String> tokens = (Map<String, String>) login.arguments;
        // Both tokens are JWTs whose claims name the signed-in user as subject.
        assertTrue(payload(tokens.get("token")).contains("\"sub\":\"reader@example.com\""));
        assertTrue(payload(tokens.get("accessToken")).contains("\"sub\":\"reader@example.com\""));

        assertEquals(Map.of("hasValidCredentials", "true"), host.ask("hasValidCredentials").value);
        Map<String, String> stored = (Map<String, String>) host.ask("checkIfValidCredentials").value;
        assertEquals("true", stored.get("hasValidCredentials"));
        // The stored credentials must match the event's tokens field by field, including
        // expiresAt.
        assertEquals(tokens.get("token"), stored.get("auth0IdToken"));
        assertEquals(tokens.get("accessToken"), stored.get("auth0AccessToken"));
        assertEquals(tokens.get("expiresAt"), stored.get("expiresAt"));
    }

    @Test
    public void aWrongPasswordGivesTheTenantsDescriptionAndStoresNothing() throws Exception {
        FlutterHost host = loggedIn("wrong");
        MethodCall failure = host.next();
        assertEquals("Auth0LoginFailure", failure.method);
        assertEquals("Wrong email or password.", failure.arguments);
        assertEquals(Map.of("hasValidCredentials", "false"), host.ask("hasValidCredentials").value);
    }

    /**
     * Registers the user with password "secret" and logs in with the given password. The outcome
     * event is left for the caller to read with next().
     */
    private static FlutterHost loggedIn(String password) throws Exception {
        FlutterHost host = new FlutterHost();
        host.tenant.users.put("reader@example.com", "secret");
        host.init();
        host.call("loginWithUsernamePassword", "username", "reader@example.com", "password", password);
        return host;
    }

    /** The claims of a JWT, as JSON. */
    static String payload(String jwt) {
        // Splits the JWT on its dots and base64url-decodes the second of the three parts, the
        // claims; the decoder needs no padding. For example, "h.eyJhIjoxfQ.s" gives {"a":1}.
        return new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
    }
}
