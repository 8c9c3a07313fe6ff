/*
 * Creates a WebView in onCreate, loads a page from the app's assets with loadUrl(String) and makes
 * that view the content.
 */
package com.example.sample;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Extends android.app.Activity (a class rule) and calls WebView.loadUrl(String) (a method rule). */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView view = new WebView(this);
        view.loadUrl("file:///android_asset/index.html");
        setContentView(view);
    }
}
