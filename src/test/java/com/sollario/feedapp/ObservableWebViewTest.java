/*
 * Checks that ObservableWebView passes scroll positions and over-scroll arguments to its two
 * listeners, in the order the events happen.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObservableWebViewTest {
    @Test
    public void scrollAndOverScrollPositionsReachTheListeners() {
        ObservableWebView webView = new ObservableWebView(Robolectric.buildActivity(Activity.class).setup().get());
        List<Object> heard = new ArrayList<>();
        webView.setOnScrollChangedCallback((l, t, oldl, oldt) -> heard.add(new int[]{l, t, oldl, oldt}));
        webView.setOnOverScrollCallback((x, y, clampedX, clampedY) -> heard.add(new Object[]{x, y, clampedX, clampedY}));

        webView.scrollTo(5, 120);
        webView.onOverScrolled(5, 120, false, true);

        // The first scroll starts at the origin, so the old position is 0,0. assertArrayEquals
        // compares the nested arrays element by element.
        assertArrayEquals(new Object[]{new int[]{5, 120, 0, 0}, new Object[]{5, 120, false, true}}, heard.toArray());
    }
}
