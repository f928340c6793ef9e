/*
 * Extends WebView to forward its scroll-position changes and over-scroll notifications to at most
 * one listener each, set through the setters. Each override lets WebView do its own handling first
 * and then calls the listener if one is set. Passing null to a setter stops the forwarding.
 */
package com.sollario.feedapp;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {

    public interface OnScrollChangedCallback {
        /**
         * Receives the new horizontal and vertical offsets first, then the old ones.
         */
        void onScroll(int l, int t, int oldl, int oldt);
    }

    public interface OnOverScrollCallback {
        /**
         * clampedX and clampedY report whether that axis was held at an over-scroll boundary.
         */
        void onOverScroll(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // The base handling runs first, so the listener sees the already-applied scroll.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (mOnOverScrollCallback != null){
            mOnOverScrollCallback.onOverScroll(scrollX, scrollY, clampedX, clampedY);
        }
    }

    private OnScrollChangedCallback mOnScrollChangedCallback;
    private OnOverScrollCallback mOnOverScrollCallback;

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl,
                                   final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Fires on every scroll position change, including programmatic scrolls.
        if (mOnScrollChangedCallback != null) mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }

    /**
     * Implement in the activity/fragment/view that you want to listen to the
     * webview
     */
    public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    public OnOverScrollCallback getOnOverScrollCallback() {
        return mOnOverScrollCallback;
    }

    public void setOnOverScrollCallback(OnOverScrollCallback onOverScrollCallback) {
        this.mOnOverScrollCallback = onOverScrollCallback;
    }

}
