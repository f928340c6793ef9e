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
        host.init();
        host.call("hasValidCredentials");
        host.call("checkIfValidCredentials");
    }
}
