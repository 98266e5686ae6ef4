/*
 * Fills the screen with a WebView built in code; the plain WebViewClient makes followed links load
 * inside this view instead of being handed to another app.
 */
package com.misabex.econtact;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the FAQ page given in the extra "FaqUrl".
 */
public class FAQWebview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("FaqUrl"));
    }
}
