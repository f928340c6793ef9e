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
        host.tenant.users.put(username, password);

        host.init();
        host.ask("hasValidCredentials");
        host.ask("checkIfValidCredentials");
        host.call("loginWithUsernamePassword", "username", username, "password", password);
        host.next();
        host.ask("hasValidCredentials");
        host.ask("checkIfValidCredentials");
        host.tenant.close();
    }
}
