package com.sollario.feedapp;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ObservableWebView in an Activity, with both listeners set: run with the README's example command. */
@RunWith(RobolectricTestRunner.class)
public class WebViewExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObservableWebView webView = new ObservableWebView(activity);
        activity.setContentView(webView);
        webView.setOnScrollChangedCallback((l, t, oldl, oldt) ->
                System.out.println("scrolled to " + l + "," + t + " from " + oldl + "," + oldt));
        webView.setOnOverScrollCallback((scrollX, scrollY, clampedX, clampedY) ->
                System.out.println("over-scrolled at " + scrollX + "," + scrollY + " clamped " + clampedX + "," + clampedY));
        webView.scrollTo(0, 120);
        webView.scrollTo(0, 300);
        // What the WebView's fling does at the page's end.
        webView.onOverScrolled(0, 300, false, true);
    }
}
