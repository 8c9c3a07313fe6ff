/*
 * A WebView subclass whose open forwards the URL and headers to the inherited two-argument
 * loadUrl.
 */
package com.example.sample;

import android.content.Context;
import android.webkit.WebView;
import java.util.Map;

/** Its loadUrl calls meet the regex rule; only loadUrl(String) meets the method rule after it. */
public class SampleWebView extends WebView {
    public SampleWebView(Context context) {
        super(context);
    }

    public void open(String url, Map<String, String> headers) {
        loadUrl(url, headers);
    }
}
