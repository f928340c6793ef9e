/*
 * Drives loginWithAuth0, reauth, loginWithMFA and logoutWithAuth0 through the browser against the
 * tenant. Each test gets a fresh host whose user has signed up and which has already run init.
 * Each flow is a call, one or two browser steps and an event read with next(), and the tenant's
 * lastAuthorize shows what the SDK sent.
 */
package com.sollario.feedapp;

import static com.sollario.feedapp.Auth0ServicePluginTest.payload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserSignInTest {
    private static final String USER = "reader@example.com";
    private FlutterHost host;

    @Before
    public void signUpAndInit() throws Exception {
        host = new FlutterHost();
        host.tenant.users.put(USER, "secret");
        host.init();
    }

    /** loginWithAuth0 through the logout that comes first; at the sign-in page the user gives the password, or closes the browser with null. */
    private MethodCall login(String audience, String issuer, String password) throws Exception {
        host.call("loginWithAuth0", "auth0audience", audience, "auth0scheme", host.scheme, "auth0Issuer", issuer);
        // This first step meets the logout page, whose returnTo the browser follows. The user must
        // be non-null here, because a null one would close the browser and fail the logout.
        host.browser(USER, "secret");
        assertEquals("Auth0LogoutSuccess", host.next().method);
        // A null password also gives a null username, which closes the sign-in page.
        host.browser(password == null ? null : USER, password);
        return host.next();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> tokens(MethodCall event) {
        assertEquals("Auth0LoginSuccess", event.method);
        return (Map<String, String>) event.arguments;
    }

    @Test
    public void aBrowserLoginLogsOutFirstThenGivesAndStoresTheTokens() throws Exception {
        Map<String, String> tokens = tokens(login("https://api.example.com", "", "secret"));
        assertEquals("https://api.example.com", host.tenant.lastAuthorize.get("audience"));
        assertTrue(payload(tokens.get("accessToken")).contains("\"aud\":\"https://api.example.com\""));
        assertEquals(Map.of("hasValidCredentials", "true"), host.ask("hasValidCredentials").value);
    }

    @Test
    public void aTrailingSlashAudienceGetsUserinfoAndAnEmptyOneIsNotSent() throws Exception {
        tokens(login("https://api.example.com/", "", "secret"));
        assertEquals("https://api.example.com/userinfo", host.tenant.lastAuthorize.get("audience"));
        tokens(login("", "", "secret"));
        // An empty audience leaves the parameter out of the authorize request.
        assertFalse(host.tenant.lastAuthorize.containsKey("audience"));
    }

    @Test
    public void aWrongIssuerOrPasswordGivesLoginFailureAndAClosedBrowserUserCancelled() throws Exception {
        // An issuer that is not the tenant's fails the login even with the right password.
        assertEquals("Auth0LoginFailure", login("", "https://other.example.com/", "secret").method);
        MethodCall wrongPassword = login("", "", "wrong");
        assertEquals("Auth0LoginFailure", wrongPassword.method);
        assertEquals("Wrong email or password.", wrongPassword.arguments);
        assertEquals("Auth0UserCancelled", login("", "", null).method);
    }

    @Test
    public void reauthAnswersTrueThenGivesTheStoredTokens() throws Exception {
        Map<String, String> tokens = tokens(login("", "", "secret"));
        // reauth answers true at once, and its tokens come afterwards as an event marked
        // fromReauth.
        assertEquals(true, host.ask("reauth").value);
        Map<String, String> again = tokens(host.next());
        assertEquals("true", again.get("fromReauth"));
        // The login's tokens had not expired, so reauth gives them back unchanged.
        assertEquals(tokens.get("accessToken"), again.get("accessToken"));
        assertEquals(tokens.get("refreshToken"), again.get("refreshToken"));
    }

    @Test
    public void reauthRenewsExpiredTokensThroughTheRefreshToken() throws Exception {
        // A lifetime of 0 makes the login's tokens expire at once, which forces a renewal. Setting
        // it back to 3600 before reauth keeps the renewed tokens valid.
        host.tenant.lifetime = 0;
        Map<String, String> tokens = tokens(login("", "", "secret"));
        host.tenant.lifetime = 3600;
        host.ask("reauth");
        Map<String, String> renewed = tokens(host.next());
        assertEquals("true", renewed.get("fromReauth"));
        assertNotEquals(tokens.get("accessToken"), renewed.get("accessToken"));
    }

    @Test
    public void reauthWithARevokedRefreshTokenGivesLoginFailure() throws Exception {
        host.tenant.lifetime = 0;
        tokens(login("", "", "secret"));
        // Forgetting every refresh token makes the renewal fail. Even so, reauth still answers
        // true and reports the failure as an event.
        host.tenant.refreshTokens.clear();
        assertEquals(true, host.ask("reauth").value);
        assertEquals("Auth0LoginFailure", host.next().method);
    }

    @Test
    public void mfaSendsGauuidAndTheExtraScopeAndGivesTheExpiryInSeconds() throws Exception {
        host.call("loginWithMFA", "auth0MFAAudience", "https://api.example.com/mfa", "uuid", "device-1");
        host.browser(USER, "secret");
        MethodCall mfa = host.next();
        assertEquals("Auth0MFASuccess", mfa.method);
        assertEquals("device-1", host.tenant.lastAuthorize.get("gauuid"));
        assertTrue(host.tenant.lastAuthorize.get("scope").endsWith(" ShortLivedTokenPermissions"));
        // expiresIn is an absolute time in epoch seconds, one day (86400 s) past now, matched
        // within 5 seconds.
        assertEquals(System.currentTimeMillis() / 1000 + 86400, Long.parseLong(mfa.argument("expiresIn")), 5);
        // An MFA login stores no credentials.
        assertEquals(Map.of("hasValidCredentials", "false"), host.ask("hasValidCredentials").value);

        host.call("loginWithMFA", "auth0MFAAudience", "https://api.example.com/mfa", "uuid", "device-1");
        host.browser(null, null);
        assertEquals("Auth0MFAFailure", host.next().method);
    }

    @Test
    public void logoutClearsTheStoredCredentialsAndAClosedBrowserGivesLogoutFailure() throws Exception {
        tokens(login("", "", "secret"));
        String[] logout = {"auth0clientid", host.clientId, "auth0domain", host.tenant.domain, "auth0scheme", host.scheme};
        host.call("logoutWithAuth0", logout);
        host.browser(USER, "secret");
        assertEquals("Auth0LogoutSuccess", host.next().method);
        assertEquals(Map.of("hasValidCredentials", "false"), host.ask("hasValidCredentials").value);

        host.call("logoutWithAuth0", logout);
        host.browser(null, null);
        // This logout's browser closed without data, so the logout fails.
        assertEquals("Auth0LogoutFailure", host.next().method);
    }
}
