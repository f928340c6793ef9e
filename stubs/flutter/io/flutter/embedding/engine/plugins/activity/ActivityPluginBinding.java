/* Stand-in for Flutter's engine (not served by any registry here): only the members the plug-in uses. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** What the engine hands a plug-in when the app's Activity attaches. */
public interface ActivityPluginBinding {
    Activity getActivity();
}
