/*
 * Walks the plug-in through one whole session as a Flutter app would, printing every answer and
 * event: init, a password login between two credential checks, then browser sign-in, reauth, MFA
 * and logout.
 */
package com.sollario.feedapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Flutter host's part, start to end: run with the README's example command. */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() throws Exception {
        FlutterHost host = new FlutterHost();
        String username = System.getProperty("auth0.username", "reader@example.com");
        String password = System.getProperty("auth0.password", "reader-password");
        // Registers the user with the tenant, so that the password login and the browser form
        // below can accept these credentials.
        host.tenant.users.put(username, password);

        host.init();
        host.ask("hasValidCredentials");
        host.ask("checkIfValidCredentials");
        // Sent with call rather than ask, because the outcome comes as an event, which next() then
        // waits for.
        host.call("loginWithUsernamePassword", "username", username, "password", password);
        host.next();
        host.ask("hasValidCredentials");
        host.ask("checkIfValidCredentials");

        // Browser sign-in: the plug-in logs out first, then opens the sign-in page.
        host.call("loginWithAuth0", "auth0audience", "https://api.feedapp.example.com/", "auth0scheme", host.scheme,
                "auth0Issuer", "");
        // Each browser step pairs with the next event. The first step follows the logout's
        // returnTo, and the second signs in at the form.
        host.browser(username, password);
        host.next();
        host.browser(username, password);
        host.next();
        host.ask("reauth");
        host.next();
        host.call("loginWithMFA", "auth0MFAAudience", "https://api.feedapp.example.com/mfa", "uuid", "device-1234");
        host.browser(username, password);
        host.next();
        host.call("logoutWithAuth0", "auth0clientid", host.clientId, "auth0domain", host.tenant.domain,
                "auth0scheme", host.scheme);
        host.browser(username, password);
        host.next();
        host.ask("hasValidCredentials");
        host.tenant.close();
    }
}
